package com.dorderix.mobile.dataservice.xrs.utility.text;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * String helpers of the data-service library.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static String notNullStr(final String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Formats with grouping, for example 12345 as "12,345".
     */
    public static String longToPretty(final long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Replaces every occurrence of target in value.
     */
    public static String replace(final String value, final String target, final String replacement) {
        return value.replace(target, replacement);
    }

    /**
     * Finds the entry of values that starts with start and returns the rest of it, up to the next
     * end or the end of values. For example, ("a=1;b=2", "b=", ";", "") gives "2". An entry starts
     * at the beginning of values or right after an end; defaultValue is returned when none starts
     * with start.
     */
    public static String getValueStartingWith(final String values, final String start,
                                              final String end, final String defaultValue) {
        if (values == null)
            return defaultValue;

        int from = 0;
        while (from <= values.length()) {
            int to = values.indexOf(end, from);
            if (to < 0)
                to = values.length();
            if (values.startsWith(start, from))
                return values.substring(from + start.length(), to);
            from = to + end.length();
        }
        return defaultValue;
    }

    /**
     * @return true if value holds more than white space
     */
    public static boolean hasContent(final String value) {
        return value != null && value.trim().length() > 0;
    }
}
