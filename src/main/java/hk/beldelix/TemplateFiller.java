/*
 * Fills a URL's placeholder query parameters with values from the current session and device.
 * getKeys gives the fixed list of parameter names. For each name that appears in the original URL,
 * fillParams picks a value and calls replaceParam. replaceParam rewrites every "name=..." segment,
 * up to the next '&', to "name=value". Names without a mapped value get an empty value.
 */
package hk.beldelix;

import android.content.Context;
import android.text.TextUtils;

import com.prirario.AndroidUtils;

import java.util.ArrayList;

import hk.welrolor.TaskParams;

public class TemplateFiller {

    private static final String KEY_LANGUAGE = "grwthwap_language";
    private static final String KEY_VERSION = "grwthwap_version";
    private static final String KEY_DEVICE_TOKEN = "grwthwap_deviceToken";
    private static final String KEY_SCHOOL_CODE = "grwthwap_schoolCode";
    private static final String KEY_AREA_CODE = "grwthwap_areaCode";
    private static final String KEY_USER_ID = "grwthwap_userId";
    private static final String KEY_USER_NAME = "grwthwap_userName";
    private static final String KEY_STUDENT_ID = "grwthwap_studentId";
    private static final String KEY_STUDENT_NAME = "grwthwap_studentName";
    private static final String KEY_PLATFORM = "grwthwap_platform";
    private static final String KEY_TOKEN = "grwthwap_token";

    // Replaces every "k=..." occurrence (up to the next '&') with "k=v"
    private static String replaceParam(String src, String k, String v) {
        // A null or empty src or key returns src unchanged.
        if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(k)) {
            // The key is used as a regex without escaping; these keys hold only letters and
            // underscores, so they match literally. Example: "a?grwthwap_platform=x&b=1" with
            // value Android gives "a?grwthwap_platform=Android&b=1".
            return src.replaceAll("(" + k + "=[^&]*)", k + "=" + v);
        }
        return src;
    }

    /**
     * Returns a new list on every call, so callers may change it without affecting later calls.
     */
    public static ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(KEY_LANGUAGE);
        keys.add(KEY_VERSION);
        keys.add(KEY_DEVICE_TOKEN);
        keys.add(KEY_SCHOOL_CODE);
        keys.add(KEY_AREA_CODE);
        keys.add(KEY_USER_ID);
        keys.add(KEY_USER_NAME);
        keys.add(KEY_STUDENT_ID);
        keys.add(KEY_STUDENT_NAME);
        keys.add(KEY_PLATFORM);
        keys.add(KEY_TOKEN);
        return keys;
    }

    public static String fillParams(Context context, String targetUrl) {
        TaskParams taskParams = TaskParams.getInstance(context);
        ArrayList<String> maps = getKeys();
        String result = targetUrl;
        for (int i = 0; i < maps.size(); i++) {
            String key = maps.get(i);
            // Presence is checked against the original targetUrl, not the partly filled result. A
            // key that appears without a following '=' still reaches replaceParam, but nothing
            // changes.
            if (targetUrl.contains(key)) {
                // Stays empty for user name and student name, so those parameters are always
                // blanked.
                String value = "";
                switch (key) {
                    case KEY_LANGUAGE:
                        value = taskParams.getLocaleTag();
                        break;
                    case KEY_VERSION:
                        // The version code is turned into its decimal string by concatenation.
                        value = AndroidUtils.getVersionCode(context) + "";
                        break;
                    case KEY_PLATFORM:
                        value = "Android";
                        break;
                    case KEY_DEVICE_TOKEN:
                        value = AndroidUtils.getUniqueDeviceId(context);
                        break;
                    case KEY_TOKEN:
                        value = taskParams.getToken();
                        break;
                    case KEY_USER_ID:
                        value = taskParams.getUserId();
                        break;
                    case KEY_SCHOOL_CODE:
                        value = taskParams.getSchoolCode();
                        break;
                    case KEY_AREA_CODE:
                        value = taskParams.getCurrentUser().optString("school_region_code");
                        break;
                    case KEY_STUDENT_ID:
                        // Reads the user type from a second getInstance call. The student id is
                        // the user id only when the type is 3; for any other type it is left
                        // empty.
                        if (TaskParams.getInstance(context).getUserType() == 3) {
                            value = taskParams.getUserId();
                        }
                        break;
                    case KEY_USER_NAME:
                    case KEY_STUDENT_NAME:
                    default:
                        break;
                }
                result = replaceParam(result, key, value);
            }
        }
        return result;
    }
}
