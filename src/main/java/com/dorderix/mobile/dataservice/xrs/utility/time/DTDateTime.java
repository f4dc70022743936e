package com.dorderix.mobile.dataservice.xrs.utility.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date and time held as epoch milliseconds (UTC). Its string form is "yyyy-MM-dd HH:mm:ss".
 */
public class DTDateTime {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private long mTime;

    public DTDateTime(final long time) {
        mTime = time;
    }

    /**
     * Month is 1-based (1..12); fields out of range roll over into the next larger one.
     */
    public DTDateTime(final int year, final int month, final int day,
                      final int hour, final int minute, final int second) {
        final Calendar calendar = utcCalendar();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        mTime = calendar.getTimeInMillis();
    }

    /**
     * @throws IllegalArgumentException if the text is not in the "yyyy-MM-dd HH:mm:ss" form
     */
    public DTDateTime(final String dateTime) {
        if (!fromString(dateTime))
            throw new IllegalArgumentException("Not a date and time: " + dateTime);
    }

    public static DTDateTime now() {
        return new DTDateTime(System.currentTimeMillis());
    }

    /**
     * This clock follows the system time, which may be set back, so it is not monotonic.
     */
    public static boolean isUseMonotonicClock() {
        return false;
    }

    public long getTime() {
        return mTime;
    }

    public int getYear() {
        return get(Calendar.YEAR);
    }

    /**
     * @return the month, 1-based (1..12)
     */
    public int getMonth() {
        return get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return get(Calendar.MINUTE);
    }

    public int getSecond() {
        return get(Calendar.SECOND);
    }

    public boolean isLess(final DTDateTime other) {
        return mTime < other.mTime;
    }

    public boolean isGreater(final DTDateTime other) {
        return mTime > other.mTime;
    }

    public boolean isGreaterEq(final DTDateTime other) {
        return mTime >= other.mTime;
    }

    public DTDateTime getDateOffsetByDays(final int days) {
        return new DTDateTime(mTime + days * DTUtils.MILLIS_PER_DAY);
    }

    public DTDateTime getNextDay() {
        return getDateOffsetByDays(1);
    }

    /**
     * Returns the start of the day that holds this time, where a day starts at the hour
     * desiredDayStart. For example, with 6, 2024-03-05 04:00:00 gives 2024-03-04 06:00:00.
     */
    public DTDateTime getDayStart(final int desiredDayStart) {
        final DTDateTime dayStart = new DTDateTime(getYear(), getMonth(), getDay(), desiredDayStart, 0, 0);
        return isLess(dayStart) ? dayStart.getDateOffsetByDays(-1) : dayStart;
    }

    /**
     * Sets this value from text in the "yyyy-MM-dd HH:mm:ss" form.
     *
     * @return false, leaving the value as it was, if the text could not be parsed
     */
    public boolean fromString(final String dateTime) {
        try {
            mTime = utcFormat().parse(dateTime).getTime();
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return utcFormat().format(mTime);
    }

    private int get(final int field) {
        final Calendar calendar = utcCalendar();
        calendar.setTimeInMillis(mTime);
        return calendar.get(field);
    }

    private static Calendar utcCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone(DTUtils.UTC_TIMEZONE), Locale.US);
    }

    private static SimpleDateFormat utcFormat() {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(DTUtils.UTC_TIMEZONE));
        return format;
    }
}
