package app.utils;

import android.util.Log;

/**
 * Debug log of the payment SDK.
 */
public class LogUtils {
    public static void log(String msg) {
        Log.d("TapNGoSdk", msg);
    }
}
