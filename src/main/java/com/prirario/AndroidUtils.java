/*
 * Stateless static helpers for dialog window setup, soft keyboard control, package and device
 * values, URL encoding, date text conversion, JSON merging, asset reading, and bitmap shrinking
 * and encoding. Most methods catch failures and hand back a fallback, such as 0, empty text or the
 * input unchanged, instead of throwing. Some only forward to MiscUtils or DensityUtils.
 */
package com.prirario;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Helpers for dialogs, the soft keyboard, app and device info, date texts, JSON and bitmaps.
 */
public class AndroidUtils {

    /**
     * Sets the dialog window's width (px) and gravity; call it after show().
     */
    public static void setDialogWindowParams(Dialog dialog, Context context, int width, int gravity) {
        Window window = dialog.getWindow();
        // A dialog without a window is left as it is; the changed attributes take effect only
        // through setAttributes.
        if (window == null) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.gravity = gravity;
        window.setAttributes(lp);
    }

    public static void setDialogGravity(Dialog dialog, Context context, int gravity) {
        Window window = dialog.getWindow();
        if (window != null) window.setGravity(gravity);
    }

    public static void hideSoftInput(Activity activity) {
        hk.beldelix.MiscUtils.hideKeyboard(activity);
    }

    public static void toggleSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles: it shows the keyboard when it is hidden and hides it when it is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getUniqueDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int dipToPx(Context context, float dp) {
        return DensityUtils.dipToPx(context, dp);
    }

    public static boolean isBlankString(String text) {
        // True for null, empty and whitespace-only text.
        return text == null || text.trim().length() == 0;
    }

    /**
     * URL-encodes text (UTF-8) for a request field, e.g. Base64 upload data.
     */
    public static String urlEncode(String text) {
        try {
            // Spaces become '+'; a failure, such as null text, returns the input as it is.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String encodeText(String text) {
        return urlEncode(text);
    }

    /**
     * Re-formats a date text from one pattern to another (English month names); the text is
     * returned unchanged when it does not fit the first pattern.
     */
    public static String convertDateFormat(String text, String fromPattern, String toPattern) {
        try {
            // Parsing reads from the start of the text and ignores anything after a full match.
            // For example, formatTimeAmPm turns a time part of 14:07:00 into 02:07 PM.
            Date date = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(text);
            return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(date);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" → "hh:mm AM"; other text is returned unchanged.
     */
    public static String formatTimeAmPm(String text) {
        return convertDateFormat(text, "yyyy-MM-dd HH:mm:ss", "hh:mm a");
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    /**
     * 0 for Sunday to 6 for Saturday; month is 1-based.
     */
    public static int getWeekdayOfDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Calendar keeps the current time of day and is lenient, so month 13 rolls into January of
        // the next year. DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one.
        c.set(year, month - 1, day);
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Copies every key of source into target.
     */
    public static void mergeJsonObjects(JSONObject target, JSONObject source) {
        if (target == null || source == null) return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Existing keys in target are overwritten; a key that fails to copy is logged and
                // skipped.
                target.put(key, source.opt(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static org.json.JSONArray mergeJsonArrays(org.json.JSONArray first, org.json.JSONArray second) {
        return hk.beldelix.MiscUtils.mergeJsonArrays(first, second);
    }

    public static String readAssetFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the asset; a missing asset or a read error yields
            // empty text.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lowers the JPEG quality until the image takes at most maxKb kilobytes.
     */
    public static Bitmap compressBitmapToKb(Bitmap bitmap, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The size is compared in whole kilobytes, so 2047 bytes counts as 1. Quality steps down
        // by 10 from 100 and stops at 10 even if the image is still too large.
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        // The result is a new bitmap decoded from the JPEG bytes; the caller still owns the input.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Scales the bitmap down so that its longer side is at most maxSide pixels.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The same instance comes back when no scaling is needed, so a caller recycling the input
        // must check for that. Example: 4000×3000 with maxSide 1000 gives scale 0.25 and a
        // 1000×750 result.
        if (longer <= maxSide) return bitmap;
        float scale = (float) maxSide / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Guards against a null bitmap and against recycling twice.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // Base64.DEFAULT wraps lines, so the text holds line breaks; null input gives null.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
