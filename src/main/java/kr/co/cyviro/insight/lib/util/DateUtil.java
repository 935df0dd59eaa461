/*
 * Static helpers for times, numbers and referrer texts. Expiry times start from a time in seconds
 * and drop to midnight in the device's default time zone. They then move to the next day, to the
 * first day of the next week, or to the first of the next month, and are returned in milliseconds.
 * Number parsing trims and falls back to 0, while referrer texts are URL-decoded and split into
 * key-value pairs.
 */
package kr.co.cyviro.insight.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Times, numbers and referrer texts. The expiry times are the start of the next day, week or
 * month in ms, for a time given in seconds.
 */
public class DateUtil {

    public static String toDateString(long epochSeconds) {
        return formatDate(epochSeconds * 1000);
    }

    public static String formatDate(long millis) {
        // A new formatter on each call, since SimpleDateFormat is not safe to share between
        // threads; it uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static long getWeeklyExpireTime(long epochSeconds) {
        return getExpireTime(epochSeconds, 2);
    }

    // period 1 = daily, 2 = weekly, 3 = monthly.
    public static long getExpireTime(long epochSeconds, int period) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochSeconds * 1000);
        // Clearing the time of day first makes every result a midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (period == 1) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else if (period == 2) {
            // Moves back to the week's first day for the default locale (Sunday in a US locale)
            // and then one week on, so a Wednesday gives the next Sunday's midnight.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            cal.add(Calendar.WEEK_OF_YEAR, 1);
        } else {
            // Day 1 is set before adding a month, so Jan 31 goes to Feb 1 instead of being clamped
            // to the end of February.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    // Unparsable text reads as 0.
    public static int toInt(String text) {
        try {
            // A null text throws NullPointerException and gives 0 like any other failure; " 42 "
            // gives 42, while "4.2" and out-of-range numbers give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String decodeReferrer(String referrer) {
        try {
            // "a%3Db" becomes "a=b", and "+" becomes a space.
            return URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return referrer;
        }
    }

    // "a=b&c=d" to {a=b, c=d}; a pair without "=" gets "".
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        // Only the first "=" splits, so "a=1=2" maps a to "1=2"; a later duplicate key overwrites,
        // and an empty query gives one entry "" to "".
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) map.put(pair, "");
            else map.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return map;
    }

    // Whole seconds from fromMs to nowMs.
    public static long getInterval(long nowMs, long fromMs) {
        // Integer division truncates toward zero: 2999 ms gives 2, and -1500 ms gives -1.
        return (nowMs - fromMs) / 1000;
    }
}
