package com.dorderix.mobile.dataservice.xrs.utility.time;

/**
 * The span from one time to another: positive when end is later than start.
 */
public class DTTimeSpan {

    private final long mMillis;

    public DTTimeSpan(final DTDateTime end, final DTDateTime start) {
        mMillis = end.getTime() - start.getTime();
    }

    /**
     * Whole seconds, truncated toward zero.
     */
    public long getTotalSeconds() {
        return mMillis / DTUtils.MILLIS_PER_SECOND;
    }

    /**
     * Whole minutes, rounded as {@link DTUtils#getRoundedMinutes(int)} rounds.
     */
    public int getRoundedMinutes() {
        return DTUtils.getRoundedMinutes((int) getTotalSeconds());
    }
}
