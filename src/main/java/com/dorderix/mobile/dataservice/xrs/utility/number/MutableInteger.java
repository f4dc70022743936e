package com.dorderix.mobile.dataservice.xrs.utility.number;

/**
 * An int that can be changed in place, such as a read position passed to ByteConverter.
 */
public class MutableInteger {

    private int mValue;

    public MutableInteger(final int value) {
        mValue = value;
    }

    /**
     * Returns the value, then adds one to it, as value++ does.
     */
    public int plusOneAfterUse() {
        return mValue++;
    }
}
