/*
 * Keeps one process-wide clock correction in seconds, plus the times it was derived from and a
 * flag that asks for diagnostic information to be sent. The public setCorrectionFix turns a pair
 * of times into a span in seconds and hands it to a private overload. That overload takes one of
 * two paths, depending on whether DTDateTime uses a monotonic clock. All state is static, so every
 * caller shares one correction.
 */
package com.dorderix.mobile.dataservice.xrs.utility.time;

public class TimeCorrection {

    private static final long CORRECTION_ADJUST_LIMIT_IN_S = 15;

    public static final int ADJUST_CLOCK_NONE = 0;
    public static final int ADJUST_CLOCK_SERVER = 1;
    public static final int ADJUST_CLOCK_OBC_GPS = 2;
    public static final int ADJUST_CLOCK_MOBILE_GPS = 4;


    @SuppressWarnings("CanBeFinal")
    private static DTDateTime mAvlTime,
            mHostTime,
            mAvlTimeObtainedAtTime,
            mCorrectionFixAppliedAtTime;

    @SuppressWarnings("CanBeFinal")
    private static int mAdjustClockMethod = ADJUST_CLOCK_NONE;


    private static volatile long mCorrectionFixInS = 0;


    @SuppressWarnings("CanBeFinal")
    private static volatile boolean mSendDiagnosticInformation;


    public static void setCorrectionFix(DTDateTime avlTime,
                                        DTDateTime avlTimeObtainedAtTime,
                                        int adjustClockMethod,
                                        boolean overrideMethodCheck) {
        // Only an OBC GPS fix records the time pair that the getters for AVL time and its
        // obtained-at time return.
        if (adjustClockMethod == ADJUST_CLOCK_OBC_GPS) {
            mAvlTime = avlTime;
            mAvlTimeObtainedAtTime = avlTimeObtainedAtTime;
        }

        // The span between the two times becomes the candidate correction, in whole seconds.
        final DTTimeSpan offset = new DTTimeSpan(avlTime, avlTimeObtainedAtTime);

        setCorrectionFix(offset.getTotalSeconds(), adjustClockMethod, overrideMethodCheck);
    }

    private static void setCorrectionFix(long correctionInS,
                                         int adjustClockMethod,
                                         boolean overrideMethodCheck) {
        if (DTDateTime.isUseMonotonicClock()) {
            if (adjustClockMethod != ADJUST_CLOCK_OBC_GPS) {
                // mAdjustClockMethod holds the OR of the flags applied so far. After SERVER (1),
                // MOBILE_GPS (4 > 1) is applied and the value becomes 5. A later SERVER (1 <= 5)
                // is then skipped unless overrideMethodCheck is set.
                if (adjustClockMethod <= mAdjustClockMethod && !overrideMethodCheck)
                    return;

                setCorrectionFix(correctionInS);
                mCorrectionFixAppliedAtTime = DTDateTime.now();
                mAdjustClockMethod |= adjustClockMethod;
            }
        } else {
            if (adjustClockMethod != ADJUST_CLOCK_MOBILE_GPS) {
                // Without a monotonic clock, OBC GPS and server fixes are applied only when they
                // differ from the current correction by more than 15 s. From 10, a new value of 30
                // is applied (difference 20), but 20 is ignored (difference 10).
                if (Math.abs(mCorrectionFixInS - correctionInS) > CORRECTION_ADJUST_LIMIT_IN_S)
                    setCorrectionFix(correctionInS);
            }
        }
    }

    private static void setCorrectionFix(long correctionFixInS) {
        // Each applied correction raises the diagnostic flag, which stays set until it is cleared
        // through setSendDiagnosticInformationFlag.
        mCorrectionFixInS = correctionFixInS;
        mSendDiagnosticInformation = true;
    }

    public static boolean getSendDiagnosticInformationFlag() {
        return mSendDiagnosticInformation;
    }

    public static void setSendDiagnosticInformationFlag(boolean sendDiagnosticInformation) {
        mSendDiagnosticInformation = sendDiagnosticInformation;
    }

    public static long getCorrectionFix() {
        return mCorrectionFixInS;
    }

    public static DTDateTime getHostTime() {
        return mHostTime;
    }

    public static void setHostTime(DTDateTime hostTime) {
        mHostTime = hostTime;
    }

    public static DTDateTime getAvlTime() {
        return mAvlTime;
    }

    public static DTDateTime getAvlTimeObtainedAtTime() {
        return mAvlTimeObtainedAtTime;
    }

    public static int getAdjustClockMethod() {
        return mAdjustClockMethod;
    }

    public static DTDateTime getCorrectionFixAppliedAtTime() {
        return mCorrectionFixAppliedAtTime;
    }
}
