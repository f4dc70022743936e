package com.dorderix.mobile.dataservice.xrs.utility.time;

import com.dorderix.mobile.dataservice.xrs.utility.text.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the process-wide offsets used to convert between UTC and local time. Every conversion
 * below reads mTimeOffsets, so setTimeOffsets changes the result of all later calls.
 */
public class DTUtils {

    public static final int SECONDS_PER_MINUTE = 60;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int HOURS_PER_DAY = 24;
    public static final int MINUTES_PER_DAY = MINUTES_PER_HOUR * HOURS_PER_DAY;
    public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
    public static final int SECONDS_PER_DAY = SECONDS_PER_MINUTE * MINUTES_PER_DAY;
    public static final int HOURS_PER_DAY_TO_DST_SWITCH = HOURS_PER_DAY - 1;
    public static final int HOURS_PER_DAY_FROM_DST_SWITCH = HOURS_PER_DAY + 1;
    public static final long MILLIS_PER_SECOND = 1000L;
    public static final long MILLIS_PER_HALF_SECOND = 1000L / 2L;
    public static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * SECONDS_PER_MINUTE;
    public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * MINUTES_PER_HOUR;
    public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * HOURS_PER_DAY;
    public static final String UTC_TIMEZONE = "UTC";


    private static TimeOffsets mTimeOffsets = null;


    static {
        // set some uniform offsets
        final DTDateTime farAwayDate = DTDateTime.now().getDateOffsetByDays(-30);
        // DST start and end are the same instant, so the DST window is empty and toLocal/fromLocal
        // always use the standard offset of 0 until real offsets are set.
        setTimeOffsets(0, farAwayDate, 0, farAwayDate);
    }


    private DTUtils() {
    }


    public static String notNullStr(final DTDateTime dateTime) {
        return (dateTime == null) ? "" : dateTime.toString();
    }

    public static DTDateTime notNull(final DTDateTime dateTime) {
        return (dateTime == null) ? DTDateTime.now() : dateTime;
    }

    public static DTDateTime getMinDate() {
        return new DTDateTime(1970, 1, 1, 0, 0, 0);
    }

    public static void setTimeOffsets(final int stdOffsetMinutes,
                                      final DTDateTime dstStart,
                                      final int dstOffsetMinutes,
                                      final DTDateTime dstEnd) {
        mTimeOffsets = new TimeOffsets(stdOffsetMinutes, dstStart, dstOffsetMinutes, dstEnd);
    }

    public static TimeOffsets getTimeOffsets() {
        return mTimeOffsets;
    }

    public static DTDateTime toLocal(final DTDateTime time) {
        final DTDateTime value = (time == null) ? DTDateTime.now() : time;
        final int timeZoneMinutes;

        // DST applies from startOfDst (inclusive) to endOfDst (exclusive). Both bounds are
        // compared against the UTC value.
        if (value.isLess(mTimeOffsets.getStartOfDst())
                || value.isGreaterEq(mTimeOffsets.getEndOfDst()))
            timeZoneMinutes = mTimeOffsets.getStdOffset();
        else
            timeZoneMinutes = mTimeOffsets.getDstOffset();

        // Minutes become milliseconds as a long. For example, -300 minutes gives -18,000,000 ms.
        final long offset = timeZoneMinutes * MILLIS_PER_MINUTE;

        return new DTDateTime(value.getTime() + offset);
    }

    public static DTDateTime fromLocal(final DTDateTime time) {
        return fromLocal(time, true);
    }

    public static DTDateTime fromLocal(final DTDateTime time, final boolean returnAmbiguousAsDst) {
        final DTDateTime value = (time == null) ? DTDateTime.now() : time;
        final int timeZoneMinutes;
        // The UTC bounds are moved onto the local clock. With std -300, dst -240 and a DST end at
        // 06:00 UTC, stdStart is 01:00 local and dstEnd is 02:00 local. Local times from 01:00 to
        // 02:00 occur twice.
        final DTDateTime dstStart =
                new DTDateTime(mTimeOffsets.getStartOfDst().getTime()
                        + mTimeOffsets.getStdOffset()
                        * MILLIS_PER_MINUTE);
        final DTDateTime stdStart =
                new DTDateTime(mTimeOffsets.getEndOfDst().getTime()
                        + mTimeOffsets.getStdOffset()
                        * MILLIS_PER_MINUTE);
        final DTDateTime dstEnd =
                new DTDateTime(mTimeOffsets.getEndOfDst().getTime()
                        + mTimeOffsets.getDstOffset()
                        * MILLIS_PER_MINUTE);

        // Ambiguous local times in [stdStart, dstEnd) are treated as DST unless
        // returnAmbiguousAsDst is false. Local times before dstStart always use the standard
        // offset.
        if (value.isLess(dstStart) || value.isGreaterEq(dstEnd)
                || (value.isGreaterEq(stdStart) && !returnAmbiguousAsDst))
            timeZoneMinutes = mTimeOffsets.getStdOffset();
        else
            timeZoneMinutes = mTimeOffsets.getDstOffset();

        final long offset = timeZoneMinutes * MILLIS_PER_MINUTE;

        return new DTDateTime(value.getTime() - offset);
    }

    /**
     * Returns whole hours, not minutes. Integer division truncates toward zero, so -330 minutes
     * yields -5.
     */
    public static int getCurrentTimeZone(final DTDateTime localTime) {
        final int timeZoneHours;

        if (localTime.isLess(mTimeOffsets.getStartOfDst())
                || localTime.isGreaterEq(mTimeOffsets.getEndOfDst()))
            timeZoneHours = mTimeOffsets.getStdOffset() / MINUTES_PER_HOUR;
        else
            timeZoneHours = mTimeOffsets.getDstOffset() / MINUTES_PER_HOUR;

        return timeZoneHours;
    }

    public static DTDateTime getDayStartInUtc(final DTDateTime time, final int desiredDayStart) {
        // The day boundary is found on the local clock, and the result is converted back to UTC.
        return fromLocal(toLocal(time).getDayStart(desiredDayStart));
    }

    public static DTDateTime getDayStartInUtc(final DTDateTime time, final int deltaDays, final int desiredDayStart) {
        // The day shift is applied in local time before converting back, so the offset is chosen
        // for the target day's own date.
        return fromLocal(toLocal(time).getDayStart(desiredDayStart).getDateOffsetByDays(deltaDays));
    }

    public static long millisecondsOfYear(final int year) {
        // One day is 86,400,000 ms, so a leap year is 31,622,400,000 ms.
        return MILLIS_PER_DAY * (DTUtils.isLeapYear(year) ? 366 : 365);
    }

    /**
     * Month is 1-based (1..12). Any other value yields 0 ms.
     */
    public static long millisecondsOfMonth(final int year, final int month) {
        long numDays = 0;

        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                numDays = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                numDays = 30;
                break;
            case 2:
                numDays = (DTUtils.isLeapYear(year) ? 29 : 28);
                break;
            default:
                ;
        }

        return MILLIS_PER_DAY * numDays;
    }

    /**
     * Milliseconds from the start of the year to the start of the given 1-based day. For example,
     * (2024, 3, 1) gives (31 + 29) days = 5,184,000,000 ms.
     */
    public static long millisecondsTillDate(final int year, final int month, final int day) {
        long millis = 0;
        int i;

        for (i = 1; i < month; i++)
            millis += millisecondsOfMonth(year, i);

        return millis + MILLIS_PER_DAY * (day - 1);
    }

    /**
     * No range checks are made, so hour 25 yields more than one day.
     */
    public static long millisecondsOfDay(final int hour, final int minute, final int second) {
        return MILLIS_PER_HOUR * hour
                + MILLIS_PER_MINUTE * minute
                + MILLIS_PER_SECOND * second;
    }

    public static boolean isLeapYear(final int year) {
        // Gregorian rule: 1900 is not a leap year, but 2000 is.
        return (year % 400 == 0) || (year % 100 != 0 && year % 4 == 0);
    }

    /**
     * Expects months 1..12. Anything else returns "???".
     */
    public static String monthName3Char(final int month) {
        String str;

        switch (month) {
            case 1:
                str = "Jan";
                break;
            case 2:
                str = "Feb";
                break;
            case 3:
                str = "Mar";
                break;
            case 4:
                str = "Apr";
                break;
            case 5:
                str = "May";
                break;
            case 6:
                str = "Jun";
                break;
            case 7:
                str = "Jul";
                break;
            case 8:
                str = "Aug";
                break;
            case 9:
                str = "Sep";
                break;
            case 10:
                str = "Oct";
                break;
            case 11:
                str = "Nov";
                break;
            case 12:
                str = "Dec";
                break;
            default:
                str = "???";
        }

        return str;
    }

    public static boolean isValidMonth(final int month) {
        return !(month < 1 || month > 12);
    }

    public static boolean isValidDay(final int day) {
        // Checks only 1..31, not the actual length of the month.
        return !(day < 1 || day > 31);
    }

    public static boolean isValidHour(final int hour) {
        return !(hour < 0 || hour > 23);
    }

    /**
     * Clips [usedStart, usedEnd) to [reviewedDay, reviewedDay.getNextDay()) and returns the
     * seconds of overlap. For example, 22:00 to 02:00 the next day gives 7,200 for the first day.
     * The result is 0 if any argument is null or the ranges only touch.
     */
    public static int extractDailySeconds(final DTDateTime usedStart, final DTDateTime usedEnd, final DTDateTime reviewedDay) {
        long daySeconds = 0;

        if ((reviewedDay != null) && (usedStart != null) && (usedEnd != null)) {
            final DTDateTime origReviewDayStart = reviewedDay;
            final DTDateTime origReviewDayEnd = reviewedDay.getNextDay();

            if (usedEnd.isGreater(origReviewDayStart)
                    && usedStart.isLess(origReviewDayEnd)) {

                final DTDateTime correctedDayStart =
                        usedStart.isLess(origReviewDayStart) ? origReviewDayStart : usedStart;
                final DTDateTime correctedDayEnd =
                        usedEnd.isGreater(origReviewDayEnd) ? origReviewDayEnd : usedEnd;
                final DTTimeSpan timeSpan =
                        new DTTimeSpan(correctedDayEnd, correctedDayStart);
                daySeconds = timeSpan.getTotalSeconds();
            }

        }

        return (int) daySeconds;
    }

    /**
     * Uses the same clipping as extractDailySeconds, but returns minutes rounded by DTTimeSpan.
     */
    public static int extractDailyMinutes(final DTDateTime usedStart, final DTDateTime usedEnd, final DTDateTime reviewedDay) {
        long dayMinutes = 0;

        if ((reviewedDay != null) && (usedStart != null) && (usedEnd != null)) {
            final DTDateTime origReviewDayStart = reviewedDay;
            final DTDateTime origReviewDayEnd = reviewedDay.getNextDay();

            if (usedEnd.isGreater(origReviewDayStart)
                    && usedStart.isLess(origReviewDayEnd)) {
                final DTDateTime correctedDayStart =
                        usedStart.isLess(origReviewDayStart) ? origReviewDayStart : usedStart;
                final DTDateTime correctedDayEnd =
                        usedEnd.isGreater(origReviewDayEnd) ? origReviewDayEnd : usedEnd;
                final DTTimeSpan timeSpan = new DTTimeSpan(correctedDayEnd, correctedDayStart);
                dayMinutes = timeSpan.getRoundedMinutes();
            }
        }

        return (int) dayMinutes;
    }

    /**
     * Creates a time string from a calendar object in yyyy-m-d h:m:s format
     *
     * @param cal calendar to convert
     * @return time string
     */
    public static String cal2Str(Calendar cal) {
        // Fields are not zero-padded, and Calendar.MONTH is 0-based, so the output looks like
        // "2024-3-5 7:4:9".
        final StringBuilder strCal = new StringBuilder();

        if (cal != null) {
            strCal.append(cal.get(Calendar.YEAR));
            strCal.append("-");
            strCal.append(cal.get(Calendar.MONTH) + 1);
            strCal.append("-");
            strCal.append(cal.get(Calendar.DAY_OF_MONTH));
            strCal.append(" ");
            strCal.append(cal.get(Calendar.HOUR_OF_DAY));
            strCal.append(":");
            strCal.append(cal.get(Calendar.MINUTE));
            strCal.append(":");
            strCal.append(cal.get(Calendar.SECOND));
        } else
            strCal.append("null");

        return strCal.toString();
    }

    /**
     * Creates a date time from a compact string
     *
     * @param strParam string to be parsed
     * @return date time
     */
    public static DTDateTime fromDTCompactString(final String strParam) {
        String str = strParam;
        DTDateTime dt = null;

        // Removing every separator leaves only digits. For example, "24-03-05 07:04:09" becomes 12
        // digits, gets the "20" century prefix and is rebuilt as "2024-03-05 07:04:09". Any length
        // other than 12 or 14 returns null.
        str = StringUtils.replace(str, " ", "");
        str = StringUtils.replace(str, "-", "");
        str = StringUtils.replace(str, ":", "");
        str = StringUtils.replace(str, "/", "");
        str = StringUtils.replace(str, "T", "");

        if (str.length() == 12)
            str = "20" + str;

        if (str.length() == 14) {
            final StringBuilder strDt = new StringBuilder();

            strDt.append(str.substring(0, 4));
            strDt.append("-");
            strDt.append(str.substring(4, 6));
            strDt.append("-");
            strDt.append(str.substring(6, 8));
            strDt.append(" ");
            strDt.append(str.substring(8, 10));
            strDt.append(":");
            strDt.append(str.substring(10, 12));
            strDt.append(":");
            strDt.append(str.substring(12, 14));

            System.out.println(strParam + " => " + strDt.toString());

            dt = new DTDateTime(strDt.toString());
        }

        return dt;
    }

    /**
     * <p>Parses a string value for a specified key name that has an <b>=</b> following
     * it and isn't followed by a character - this would normally indicate the defined
     * value.</p>
     *
     * @param values       String of all values from which to parse the desired value.
     * @param key          Key from which to obtain value.
     * @param defaultValue Default value to return if key isn't found.
     * @return Obtained value if found, otherwise default value.
     */
    public static DTDateTime getParseValue(String values, String key,
                                           DTDateTime defaultValue) {
        DTDateTime value = defaultValue;
        // The "=" is appended so that the key matches "key=" entries. Each entry ends at ";".
        if (!key.endsWith("=")) {
            key = key + "=";
        }

        String input = StringUtils.getValueStartingWith(values, key, ";", "");

        if (StringUtils.hasContent(input)) {
            // The current time is only a parse target. It is returned only when fromString
            // succeeds.
            DTDateTime temp = DTDateTime.now();
            if (temp.fromString(input)) {
                value = temp;
            }
        }

        return value;
    }

    /**
     * <p>Parses the given string value for datetime values and outputs a datetime object.</p>
     *
     * @param input        String to parse.
     * @param defaultValue Default value to return on invalid string.
     * @return Given date time value or default value.
     */
    public static DTDateTime toDateTime(String input, DTDateTime defaultValue) {
        DTDateTime value = defaultValue;

        try {
            DTDateTime temp = DTDateTime.now();
            if (temp.fromString(input)) {
                value = temp;
            }
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Calculates the remaining time in seconds for an event similar to a stop watch.
     *
     * @param start    Date and time the event was started.
     * @param duration Duration for the time event to be called.
     * @return Time left in seconds (can be negative).
     */
    public static int getSecondsLeft(DTDateTime start, int duration) {
        // Elapsed time is truncated to whole seconds. The result goes negative once duration has
        // passed. A null start throws NullPointerException.
        long used = (DTDateTime.now().getTime() - start.getTime()) / MILLIS_PER_SECOND;
        return (int) (duration - used);
    }

    /**
     * Takes specified seconds and returns full minutes rounded either up or down.
     *
     * @param seconds Seconds to convert to full minutes.
     * @return Rounded minutes.
     */
    public static int getRoundedMinutes(int seconds) {
        int minutes = seconds / SECONDS_PER_MINUTE;
        // Rounds half up for non-negative input: 89 becomes 1 and 90 becomes 2. For negative input
        // the remainder is negative, so -90 gives -1.
        if ((seconds % SECONDS_PER_MINUTE) >= 30) {
            minutes++;
        }
        return minutes;
    }

    /**
     * Takes specified seconds and returns full minutes which are always rounded down.
     *
     * @param seconds Seconds to convert to full minutes.
     * @return Truncated minutes.
     */
    public static int getTruncatedMinutes(int seconds) {
        return seconds / SECONDS_PER_MINUTE;
    }

    /**
     * Takes specified seconds and returns full minutes which are always rounded up.
     *
     * @param seconds Seconds to convert to full minutes.
     * @return Ceiling minutes.
     */
    public static int getCeilingMinutes(int seconds) {
        // This is a ceiling only for non-negative input: 60 becomes 1 and 61 becomes 2.
        return (seconds + SECONDS_PER_MINUTE - 1) / SECONDS_PER_MINUTE;
    }

    /**
     * <p>Determines whether the given DTDateTime is considered empty.</p>
     * <p/>
     * <p>This method determines if the given DTDateTime object is considered to have no value.  This is
     * true when the object is null or DTDateTime is set to the reference date (Jan 1st 1970).</p>
     *
     * @param input Date time to evaluate.
     * @return true if empty, false otherwise.
     */
    public static boolean isEmptyTime(DTDateTime input) {
        // Only exactly 0 epoch milliseconds counts as empty. Any other moment on 1 Jan 1970 does
        // not.
        return (input == null || input.getTime() == 0);
    }

    /**
     * <p>Parses the given date string and returns a date time value.</p>
     * <p/>
     * <p>Method will parse provided string in UTC with given pattern.</p>
     *
     * @param value   String to parse.
     * @param pattern Date time format to use in parsing.
     * @return Parsed date time or current date time on failure.
     */
    public static DTDateTime getDTDateTime(String value, String pattern) {
        // Blank input or a ParseException returns the current time, not null. A new
        // SimpleDateFormat is made for each call because the class is not thread-safe. An invalid
        // pattern throws IllegalArgumentException, which is not caught here.
        DTDateTime result = null;

        try {
            if (StringUtils.hasContent(value)) {
                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                formatter.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE));

                Date converted = formatter.parse(value);
                if (converted != null) {
                    result = new DTDateTime(converted.getTime());
                }
            } else {
                result = DTDateTime.now();
            }

        } catch (ParseException e) {
            result = DTDateTime.now();
        }

        return result;
    }

}
