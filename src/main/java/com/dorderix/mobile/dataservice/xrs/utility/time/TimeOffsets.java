/*
 * Holds a standard offset and a DST offset, which DTUtils multiplies by MILLIS_PER_MINUTE,
 * together with the DST start and end times. DTUtils compares a time against this window to choose
 * which offset to apply. The fields are set only in the constructor.
 */
package com.dorderix.mobile.dataservice.xrs.utility.time;

public class TimeOffsets {

    private int m_stdOffset;
    private DTDateTime m_startOfDst;
    private int m_dstOffset;
    private DTDateTime m_endOfDst;

    public TimeOffsets(final int stdOffset,
                       final DTDateTime startOfDst,
                       final int dstOffset,
                       final DTDateTime endOfDst) {
        m_stdOffset = stdOffset;
        m_startOfDst = startOfDst;
        m_dstOffset = dstOffset;
        m_endOfDst = endOfDst;
    }

    public int getStdOffset() {
        return m_stdOffset;
    }

    public DTDateTime getStartOfDst() {
        return m_startOfDst;
    }

    public int getDstOffset() {
        return m_dstOffset;
    }

    public DTDateTime getEndOfDst() {
        return m_endOfDst;
    }
}
