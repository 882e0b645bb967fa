/*
 * Turns epoch milliseconds into Chinese display strings in the device's time zone and default
 * calendar. The relative form compares local midnights from startOfDay, so the hour of day never
 * shifts the day count. The full form always shows year, month, day and time.
 */
package com.syvevan.talkie.net;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch milliseconds for display.
 */
public class DateUtils {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Day and time of day, the day relative to today when near: "今天 19:00", "明天 19:00",
     * "昨天 19:00", else "3月8日 19:00" (with the year when it is not this year).
     */
    public static String formatRelativeDate(long millis) {
        Date date = new Date(millis);
        String time = new SimpleDateFormat("HH:mm", Locale.CHINESE).format(date);
        // Rounding the midnight difference, instead of truncating it, absorbs 23- or 25-hour days
        // at daylight-saving changes. For example, tomorrow 08:00 against now 23:00 gives
        // midnights one day apart, so days is 1.
        long days = Math.round((startOfDay(millis) - startOfDay(System.currentTimeMillis())) / (double) DAY_MILLIS);
        if (days == 0) {
            return "今天 " + time;
        } else if (days == 1) {
            return "明天 " + time;
        } else if (days == -1) {
            return "昨天 " + time;
        }
        Calendar calendar = Calendar.getInstance();
        // This year must be read before setTimeInMillis replaces the calendar's current time with
        // millis.
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(millis);
        String pattern = calendar.get(Calendar.YEAR) == thisYear ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm";
        return new SimpleDateFormat(pattern, Locale.CHINESE).format(date);
    }

    /**
     * Full date and time, e.g. "2024-03-08 19:00".
     */
    public static String formatDisplayTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE).format(new Date(millis));
    }

    /**
     * Returns local midnight at the start of the day holding millis.
     */
    private static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
