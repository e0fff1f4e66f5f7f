/*
 * Converts between Date and the server's fixed date texts through the private format and parse
 * pair. A failed parse yields null, and each public converter then returns the input text
 * unchanged. Relative-time texts build on the same parsers and on string resources, counting
 * minutes within the last day and calendar days beyond it. The JSON, URL, keyboard and package
 * helpers share no state with the date code.
 */
package hk.beldelix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import hk.calberio.kdg.R;

/**
 * Date texts of the server ("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"), relative times, JSON array
 * joining and small system helpers.
 */
public class MiscUtils {

    /**
     * Patterns of the server's date texts, all numeric with a two-digit 24-hour clock.
     */
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_MINUTE = "yyyy-MM-dd HH:mm";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME = "HH:mm";

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe, so no
     * instance is shared.
     */
    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Returns null when the text does not start with the pattern.
     */
    private static Date parse(String pattern, String text) {
        try {
            // SimpleDateFormat.parse reads only a leading match, so parseDate also accepts a full
            // "yyyy-MM-dd HH:mm:ss" text and drops its time.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return format(DATE, date);
    }

    public static Date parseDate(String text) {
        return parse(DATE, text);
    }

    public static String formatDateMinute(Date date) {
        return format(DATE_MINUTE, date);
    }

    public static Date parseDateMinute(String text) {
        return parse(DATE_MINUTE, text);
    }

    public static Date parseDateTime(String text) {
        return parse(DATE_TIME, text);
    }

    public static String formatTime(Date date) {
        return format(TIME, date);
    }

    public static Date parseTime(String text) {
        return parse(TIME, text);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd HH:mm"; other text is returned as it is.
     */
    public static String toShortDateTime(String text) {
        Date date = parseDateTime(text);
        return date == null ? text : formatDateMinute(date);
    }

    /**
     * The hour and minute of a "yyyy-MM-dd HH:mm:ss" text.
     */
    public static String formatTimeOfDay(String text) {
        Date date = parseDateTime(text);
        // Example: a text ending in "14:30:05" gives "14:30".
        return date == null ? text : formatTime(date);
    }

    public static String reformatDate(String text, String fromPattern, String toPattern) {
        Date date = parse(fromPattern, text);
        return date == null ? text : format(toPattern, date);
    }

    /**
     * 0 for Sunday to 6 for Saturday, for "yyyy-MM-dd" texts; 0 when the text is no date.
     */
    public static int getWeekdayFromString(String text) {
        Date date = parseDate(text);
        if (date == null) return 0;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Just now, minutes or hours ago, yesterday, days ago within a week, else the date.
     */
    public static String formatRelativeMillis(Context context, long millis) {
        // Integer division floors to whole minutes; a time in the future gives a negative count
        // and falls into "just now".
        long minutes = (System.currentTimeMillis() - millis) / 60000;
        if (minutes < 1) return context.getString(R.string.time_just_now);
        if (minutes < 60) return context.getString(R.string.time_minutes_ago, (int) minutes);
        // Example: 150 minutes gives hours ago with 2; from 1440 minutes on, the text is chosen by
        // calendar day instead.
        if (minutes < 24 * 60) return context.getString(R.string.time_hours_ago, (int) (minutes / 60));
        return formatRelativeDay(context, new Date(millis));
    }

    public static String formatRelativeTimestamp(Context context, String text) {
        Date date = parseDateTime(text);
        return date == null ? text : formatRelativeMillis(context, date.getTime());
    }

    /**
     * Another name for formatRelativeTimestamp, with the same result.
     */
    public static String formatRelativeMinute(Context context, String text) {
        return formatRelativeTimestamp(context, text);
    }

    /**
     * Unlike formatTime(Date), this overload gives a relative text, not a clock time.
     */
    public static String formatTime(Context context, String text) {
        return formatRelativeTimestamp(context, text);
    }

    /**
     * Today, yesterday, days ago within a week, else the date.
     */
    public static String formatRelativeDay(Context context, String text) {
        Date date = parseDate(text);
        return date == null ? text : formatRelativeDay(context, date);
    }

    private static String formatRelativeDay(Context context, Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Cutting the date back to local midnight makes the day count compare days, not times of
        // day.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Today's midnight, obtained by formatting now with the date pattern and parsing it back.
        Date today = parseDate(formatDate(new Date()));
        // Example: a time yesterday at 23:00 starts at yesterday's midnight, exactly one day
        // before today's, so days is 1 and "yesterday" is shown; future dates give 0 or less and
        // show "today".
        long days = (today.getTime() - day.getTimeInMillis()) / (24 * 3600 * 1000L);
        if (days <= 0) return context.getString(R.string.time_today);
        if (days == 1) return context.getString(R.string.time_yesterday);
        if (days < 7) return context.getString(R.string.time_days_ago, (int) days);
        return formatDate(date);
    }

    /**
     * A new array with the items of first and then of second; either may be null.
     */
    public static JSONArray mergeJsonArrays(JSONArray first, JSONArray second) {
        JSONArray result = new JSONArray();
        for (JSONArray array : new JSONArray[]{first, second}) {
            // The null check in the loop condition skips a missing array instead of throwing.
            for (int i = 0; array != null && i < array.length(); i++) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    public static JSONArray concatArrays(JSONArray first, JSONArray second) {
        return mergeJsonArrays(first, second);
    }

    public static JSONArray appendArray(JSONArray first, JSONArray second) {
        return mergeJsonArrays(first, second);
    }

    /**
     * The value of a query parameter of the url, or "" when it has none.
     */
    public static String extractUrlParam(String url, String name) {
        // Uri.getQueryParameter throws for non-hierarchical URIs such as "mailto:" ones, and that
        // case also gives "".
        try {
            String value = Uri.parse(url).getQueryParameter(name);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // The window token comes from the focused view, so with nothing focused there is no
        // keyboard to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package it cannot find, which
            // serves as the not-installed answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
