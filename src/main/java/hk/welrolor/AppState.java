package hk.welrolor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app cache under the name some screens use; the names below are the ones those screens give
 * to AppPrefsCache's own members.
 */
public class AppState extends AppPrefsCache {

    public JSONArray getAccountList(Context context) {
        return getUserList(context);
    }

    public void saveAccountList(Context context, JSONArray accounts) {
        saveUserList(context, accounts);
    }

    /** The base data, which carries "advertising_list". */
    public JSONObject getAdvertiseData(Context context) {
        return getBaseData(context);
    }
}
