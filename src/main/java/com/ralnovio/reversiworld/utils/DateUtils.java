/*
 * Static date and time helpers: UTC formatting and parsing with three fixed patterns, month
 * lengths, whole-day differences, elapsed-time checks against an epoch-millisecond timestamp, and
 * short "time ago" labels. Every formatter is built per call and set to UTC, except the second
 * formatter in toLocalDateTimeString, which reformats a parsed UTC value in the device's default
 * zone. The string helpers daysSince, minutesSince and timeAgo parse "yyyy-MM-dd HH:mm:ss" UTC
 * text through parseDateTime and compare it with the current time. When parsing fails, they return
 * 0 or an empty string instead of throwing. Log output in the elapsed-time checks depends on the
 * shared AppConstants.LOGGING_ENABLED flag.
 */
package com.ralnovio.reversiworld.utils;

import android.util.Log;

import com.ralnovio.reversiworld.AppConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Log tag for hasMinutesPassed and hasSecondsPassed; isOlderThanHours logs under its own
     * literal tag instead.
     */
    private static String TAG = "b";

    /**
     * Patterns use 24-hour HH, so "13:05" and "01:05" stay distinct without an AM/PM marker.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_TIME_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String UTC_ZONE = "UTC";
    /**
     * Both label patterns are used only by timeAgo: whole minutes below one hour, hours with one
     * decimal from then on.
     */
    private static final String MINUTES_FORMAT = "%d m";
    private static final String HOURS_FORMAT = "%.1f h";
    /**
     * Used by timeAgo to turn a locale decimal comma from String.format into a dot.
     */
    static private final CharSequence COMMA = ",";
    static private final CharSequence DOT = ".";

    /**
     * month is a 0-based index as in Calendar.MONTH (0 = January); February is always 28 here, and
     * any month outside 0..11 throws ArrayIndexOutOfBoundsException.
     */
    public static int daysInMonth(int month) {
        final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31,
                30, 31, 30, 31};
        return daysInMonth[month];
    }

    public static int daysBetween(Date startDate, Date endDate) {
        long diffInMs = endDate.getTime() - startDate.getTime();
        // 1000 * 60 * 60 * 24 = 86,400,000 fits in an int, so the int arithmetic does not overflow
        // before widening to long.
        long oneDayInMs = 1000 * 60 * 60 * 24;
        // Long division truncates toward zero: 47 hours apart gives 1, and an end 30 hours before
        // the start gives -1, not -2.
        long days = diffInMs / oneDayInMs;
        return (int) days;
    }

    public static int daysInMonth(GregorianCalendar date) {
        final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31,
                30, 31, 30, 31};
        // Adds the leap day to February only when the calendar's own year is a leap year, e.g. 29
        // for February 2024.
        daysInMonth[1] += date
                .isLeapYear(date.get(Calendar.YEAR)) ? 1 : 0;
        return daysInMonth[date.get(Calendar.MONTH)];
    }

    public static String formatDate(Date date) {
        // A new SimpleDateFormat per call keeps its mutable parsing state out of reach of other
        // callers and threads.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        return sdf.format(date);
    }

    public static Calendar utcCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone(UTC_ZONE));
    }

    public static Date parseDate(String s) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        // Throws ParseException when the text does not match; the formatter is lenient by default,
        // so "2021-13-01" rolls over to January of the next year.
        return sdf.parse(s);
    }

    public static void validateDate(int year, int month, int day) {
        final Calendar utcCalendar = utcCalendar();
        final int givenYear = utcCalendar.get(Calendar.YEAR);
        final int givenMonth = utcCalendar.get(Calendar.MONTH);
        final int givenDay = utcCalendar.get(Calendar.DATE);
    }

    public static void validateDateTime(int year, int month, int day, int hour,
                                        int minute) {
        final Calendar utcCalendar = utcCalendar();
        final int givenYear = utcCalendar.get(Calendar.YEAR);
        final int givenMonth = utcCalendar.get(Calendar.MONTH);
        final int givenDay = utcCalendar.get(Calendar.DATE);
        final int givenHour = utcCalendar.get(Calendar.HOUR_OF_DAY);
        final int givenMinute = utcCalendar.get(Calendar.MINUTE);
    }

    public static boolean isOlderThanHours(long time, int hours) {

        // A non-positive timestamp counts as older than any threshold, so an unset time of 0
        // returns true.
        if (time <= 0) {
            return true;
        }

        final Date laterDate = new Date(time);

        // Example: a time 90 minutes ago gives 5,400,000 / 3,600,000 = 1.5 hours, so hours = 1
        // returns true; a future time gives a negative value.
        final double diffInHours = ((System.currentTimeMillis() - laterDate
                .getTime()) / 3600000.0);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d("DateHandler", "hours: " + diffInHours + " >= " + hours);
        }

        return diffInHours >= hours;

    }

    public static String currentDateString() {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        // The UTC formatter and UTC calendar agree, so this is today's date in UTC, which can
        // differ from the local date near midnight.
        return format.format(utcCalendar().getTime());
    }

    public static String formatDateTime(Date date) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        return sdf.format(date);
    }

    public static Date parseDateTime(String s) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        return sdf.parse(s);
    }

    public static boolean hasMinutesPassed(long time, int minutes) {

        if (time <= 0) {
            return true;
        }

        final Date laterDate = new Date(time);
        // Example: 150 seconds ago gives 150,000 / 60,000 = 2.5 minutes, so minutes = 2 returns
        // true and minutes = 3 returns false.
        final double diffInMinutes = ((System.currentTimeMillis() - laterDate
                .getTime()) / 60000.0);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(TAG, "Minutes: " + diffInMinutes + " >= " + minutes);
        }

        return diffInMinutes >= minutes;

    }

    public static String nowUtcDateTime() {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        return sdf.format(utcCalendar().getTime());
    }

    /**
     * 
     * @param time
     *            - date time string (yyyy-MM-dd HH:mm:ss)(utc)
     * @return date time string (yyyy-MM-dd HH:mm)(local time zone), or null
     *         if the input cannot be parsed
     */
    public static String toLocalDateTimeString(final String time) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        String localDateTimeString = null;
        Date date;
        try {
            date = sdf.parse(time);
            final SimpleDateFormat localTime = new SimpleDateFormat(
                    DATE_TIME_MINUTE_FORMAT);
            // Uses whatever default zone is set when this runs, so the same input can give
            // different output on devices in different zones.
            localTime.setTimeZone(TimeZone.getDefault());
            localDateTimeString = localTime.format(date);
        } catch (ParseException e) {

        }
        return localDateTimeString;
    }

    public static String formatTime(Date date) {
        final SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        return sdf.format(date);
    }

    public static boolean hasSecondsPassed(long time, int seconds) {

        // Same rule as the other elapsed checks: time of 0 or below always counts as passed.
        if (time <= 0) {
            return true;
        }

        final Date laterDate = new Date(time);

        // Example: a time 2,500 ms ago gives 2.5 seconds, enough for seconds = 2.
        final double diffInSeconds = ((System.currentTimeMillis() - laterDate
                .getTime()) / 1000.0);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(TAG, "Seconds: " + diffInSeconds + " >= " + seconds);
        }

        return diffInSeconds >= seconds;

    }

    public static int currentDayOfMonth() {
        return utcCalendar().get(Calendar.DAY_OF_MONTH);
    }

    // Whole days from a "yyyy-MM-dd HH:mm:ss" UTC time to now; 0 when it does not parse.
    public static int daysSince(final String dateTimeString) {
        try {
            // A time in the future gives a negative count here; unlike minutesSince, nothing
            // clamps it to 0.
            return daysBetween(parseDateTime(dateTimeString), new Date());
        } catch (ParseException e) {
            return 0;
        }
    }

    public static int minutesSince(final String dateTimeString) {
        int minutes = 0;
        try {
            final Date date = DateUtils.parseDateTime(dateTimeString);
            // The current time is formatted to whole seconds and parsed back, so its milliseconds
            // are dropped and both sides have second precision.
            final long now = DateUtils
                    .parseDateTime(DateUtils.nowUtcDateTime()).getTime();
            final long then = date.getTime();
            // The cast comes after long division, so 119 seconds gives 1 minute, not 2.
            minutes = (int) ((now - then) / (1000 * 60));
            // Times slightly in the future, such as from clock skew, give 0 instead of a negative
            // count.
            if (minutes < 0) {
                minutes = 0;
            }
        } catch (ParseException e) {
            // A parse failure leaves minutes at 0, so callers cannot tell it apart from "just
            // now".
            e.printStackTrace();
        }
        return minutes;
    }

    public static int currentHour() {
        return utcCalendar().get(Calendar.HOUR_OF_DAY);
    }

    public static String timeAgo(String mysqlDateTimeString) {
        String timeAgoString = "";
        try {
            final Date date = DateUtils.parseDateTime(mysqlDateTimeString);
            final long now = DateUtils
                    .parseDateTime(DateUtils.nowUtcDateTime()).getTime();
            final long then = date.getTime();
            final long diffInMs = now - then;
            // Float hours keep the fraction for the hour label, while the minute count below is
            // truncated.
            final float diffInHours = (diffInMs / (1000 * 60 * 60f));
            int minutes = (int) (diffInMs / (1000 * 60));
            if (minutes < 0) {
                minutes = 0;
            }
            // Example: 59 minutes gives "59 m"; 90 minutes gives 1.5 hours and "1.5 h"; 182
            // minutes gives 3.033 and "3.0 h".
            if (minutes < 60) {
                timeAgoString = String.format(MINUTES_FORMAT, minutes);
                timeAgoString = timeAgoString.replace(COMMA, DOT);
            } else {
                // String.format uses the default locale, so a device whose locale uses a decimal
                // comma first yields "1,5 h", which the replace turns into "1.5 h".
                timeAgoString = String.format(HOURS_FORMAT, diffInHours);
                timeAgoString = timeAgoString.replace(COMMA, DOT);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stays empty when the input does not parse.
        return timeAgoString;
    }

    public static int currentMinute() {
        return utcCalendar().get(Calendar.MINUTE);
    }

    public static int currentMonth() {
        // 0-based like Calendar.MONTH, so it can be passed straight to daysInMonth(int).
        return utcCalendar().get(Calendar.MONTH);
    }

    public static int currentYear() {
        return utcCalendar().get(Calendar.YEAR);
    }

}
