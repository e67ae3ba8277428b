/*
 * Parses ISO 8601 style date strings into Date values, choosing the layout only from the string's
 * length and, for time forms, whether it ends in 'Z'. parse calls detectFormat, then either
 * parseWithPattern with a fixed UTC pattern or parseWithOffset. parseWithOffset parses the local
 * part as UTC and shifts it by the hh:mm offset read by parseOffset. Every failure inside parse,
 * runtime exceptions included, surfaces as DateParseException.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IsoDateParser {

    interface DatePattern {
        String YEAR_PATTERN = "yyyy";
        String YEAR_MONTH_PATTERN = "yyyy-MM";
        String DATE_PATTERN = "yyyy-MM-dd";
        String UTC_SECONDS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        String UTC_MINUTES_PATTERN = "yyyy-MM-dd'T'HH:mm'Z'";
    }


    /**
     * Each constant holds the exact character count of its layout. ZONE is the length of an hh:mm
     * offset, is used only in arithmetic and is never returned by detectFormat.
     */
    enum DateFormatKind {
        YYYY(4),
        YYYY_MM(7),
        YYYY_MM_DD(10),
        YYYY_MM_DD_T_HH_MM_Z(17),
        YYYY_MM_DD_T_HH_MM_SS_Z(20),
        YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS(22),
        YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS(25),
        ZONE(5);

        public final int length;

        DateFormatKind(int length) {
            this.length = length;
        }
    }

    private static final long SECONDS_PER_HOUR = 60 * 60;
    private static final long SECONDS_PER_MINUTE = 60;

    private Date parseWithOffset(DateFormatKind kind, String text) throws DateParseException, ParseException {
        DateFormat format;
        if(kind == DateFormatKind.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS) {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

        }
        // Index of the sign character: the layout length minus five offset characters minus one
        // for the sign. For "2013-09-23T17:22-07:00" (length 22) pos is 16, so the parsed part is
        // "2013-09-23T17:22"; the seconds form gives 19.
        int pos = kind.length - DateFormatKind.ZONE.length - 1;
        // Parsing in UTC yields the wall-clock time as if it were UTC, and the offset correction
        // below turns that into the real instant.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = format.parse(text.substring(0, pos));

        long time = date.getTime();
        // UTC is local time minus the offset, so a '+' offset is subtracted and any other sign
        // character is added back: 17:22-07:00 adds 25,200,000 ms, giving 00:22 UTC the next day.
        if(text.charAt(pos) == '+') {
            long offsetInMillis = parseOffset(text.substring(++pos));
            time -= offsetInMillis;
        } else {
            long offsetInMillis = parseOffset(text.substring(++pos));
            time += offsetInMillis;
        }
        return new Date(time);
    }

    private Date parseWithPattern(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    /**
     * Only the three date-only lengths are matched exactly. Any other length falls into a time
     * kind and fails later if the text does not fit it, and an empty string fails on charAt(-1).
     */
    private DateFormatKind detectFormat(String text) {
        int length = text.length();
        if(length == DateFormatKind.YYYY.length) {
            return DateFormatKind.YYYY;
        }
        if(length == DateFormatKind.YYYY_MM.length) {
            return DateFormatKind.YYYY_MM;
        }
        if(length == DateFormatKind.YYYY_MM_DD.length) {
            return DateFormatKind.YYYY_MM_DD;
        }
        if(text.charAt(length -1) == 'Z') {
            // UTC time, with or without seconds
            // 2011-08-22T06:01Z format
            if(length == DateFormatKind.YYYY_MM_DD_T_HH_MM_SS_Z.length) {
                return DateFormatKind.YYYY_MM_DD_T_HH_MM_SS_Z;
            }
            return DateFormatKind.YYYY_MM_DD_T_HH_MM_Z;
        } else {
            // timezone format varies
            // 2013-09-23T17:22-07:00
            if(length == DateFormatKind.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS.length) {
                return DateFormatKind.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS;
            }
            return DateFormatKind.YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS;
        }
    }

    private static int digitValue(char c) {
        return c - 48; // '0' is 48
    }
    /**
     * Accepts only 00:00 through 23:59 with two-digit fields, so the fixed character positions
     * read in parseOffset always hold digits.
     */
    private static final String OFFSET_PATTERN = "^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";

    /**
     * Used to parse offset in the format of hh:mm
     * For instance 07:00
     */
    private long parseOffset(String hhmm) throws DateParseException {
        if(hhmm == null) {
            throw new IllegalArgumentException("hh:mm is null bro");
        }
        if(hhmm.matches(OFFSET_PATTERN)) {
            try {
                char hourTens = hhmm.charAt(0);
                char hourOnes = hhmm.charAt(1);
                char minuteTens = hhmm.charAt(3);
                char minuteOnes = hhmm.charAt(4);
                long offsetInSeconds = 0;
                // converts hour part
                offsetInSeconds += (digitValue(hourTens) * 10 + digitValue(hourOnes)) * SECONDS_PER_HOUR;
                // converts minute part
                offsetInSeconds += (digitValue(minuteTens) * 10 + digitValue(minuteOnes)) * SECONDS_PER_MINUTE;
                // Example: "07:30" gives 7*3600 + 30*60 = 27,000 seconds, returned as 27,000,000
                // ms.
                return offsetInSeconds * 1000; // MILLISECONDS
            } catch (Exception t) {
                throw new DateParseException("Failed to parse hour and minutes offset. Is it in the " +
                        "form 'hh:mm'? = " + hhmm + ", exception: " + t.getMessage());
            }
        }
        throw new DateParseException("Failed to parse hour and minutes offset. Is it in the " +
                "form 'hh:mm'? = " + hhmm);
    }

    /**
     * A checked exception carrying only a message; parse builds it from the underlying exception's
     * message, so the original stack trace is not kept.
     */
    public static class DateParseException extends Exception {
        public DateParseException(String reason) {
            super(reason);
        }
    }

    public Date parse(String text) throws DateParseException {
        try {
            DateFormatKind format = detectFormat(text);
            switch (format) {
                case YYYY:
                    // 2012
                    return parseWithPattern(text, DatePattern.YEAR_PATTERN);
                case YYYY_MM:
                    // 2012-10
                    return parseWithPattern(text, DatePattern.YEAR_MONTH_PATTERN);
                case YYYY_MM_DD:
                    // 2012-10-30
                    return parseWithPattern(text, DatePattern.DATE_PATTERN);
                case YYYY_MM_DD_T_HH_MM_SS_Z:
                    // 2011-08-22T06:01:59Z
                    return parseWithPattern(text, DatePattern.UTC_SECONDS_PATTERN);
                case YYYY_MM_DD_T_HH_MM_Z:
                    // 2011-08-22T06:01Z
                    return parseWithPattern(text, DatePattern.UTC_MINUTES_PATTERN);
                case YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS:
                    // 2013-09-23T17:22-07:00
                    return parseWithOffset(format, text);
                case YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS:
                    // 2013-09-23T17:22:59-07:00
                    return parseWithOffset(format, text);
            }
        } catch (Exception t) {
            // The catch also covers detectFormat, so null text and lengths that fit no layout end
            // up here as well.
            throw new DateParseException("Opps!!! " + t.getMessage());
        }
        // Not reached for any kind detectFormat returns, since the switch handles all seven it can
        // produce.
        return null;
    }

}
