/*
 * Persists app state in Android SharedPreferences, with one private file per concern and a
 * matching save and get method for most of them. JSON payloads are stored as their string form and
 * parsed back with org.json, AppVersion goes through Gson, and beans such as LastUser, VerifyBean
 * and FirstUse are spread across typed keys. Each write goes through a synchronous commit(). Reads
 * fall back to a default, an empty object or null when nothing is stored or parsing fails, and
 * several savers clear their whole file when given null, or -1 for the time values. Five getters
 * share one stored heartbeat JSON, and the current VerifyBean is located by first reading the last
 * user's name.
 */
package hk.welrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import hk.calberio.kdg.bean.AppVersion;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.bean.VerifyBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存
 *
 */
public class AppPrefsCache {

    static final String CACHE_FILE_NAME = "calberio_cache_file";

    /**
     * Each *_PREFS_NAME constant names its own private SharedPreferences file, and a few of them
     * are also reused as the key inside that file.
     */
    static final String UMENG_PREFS_NAME = "UmengRegistrar";

    static final String LOCATION_ADDRESS_PREFS_NAME = "LocationAddress";

    static final String LOCATION_PREFS_NAME = "Location";

    static final String DIARY_CATEGORY_PREFS_NAME = "DiaryCategory";

    static final String DIARY_QUESTIONS_PREFS_NAME = "DiaryQuestions";

    static final String LAST_LOGIN_TIME_PREFS_NAME = "LastLoginTime";

    static final String PUSH_DATA_PREFS_NAME = "PushData";

    static final String APP_DATA_PREFS_NAME = "APPData";

    static final String APP_VERSION_PREFS_NAME = "APPVersionData";

    static final String APP_INTENT_PREFS_NAME = "APPIntentDetail";

    static final String APP_COLLECTION_PREFS_NAME = "APPCollection";

    static final String TIME_STAMP_PREFS_NAME = "TimeStamp";

    static final String APP_TIPS_PREFS_NAME = "AppTipsData";

    static final String APP_TYPE_VERSION_PREFS_NAME = "AppTypeVersion";

    // 心跳包 hash and data
    static final String HEARTBEAT_HASH_KEY = "appHeartbeatHash";
    /**
     * Names both the heartbeat file and the single key inside it that holds the whole heartbeat
     * JSON; HEARTBEAT_HASH_KEY is a field inside that JSON, not a preference key.
     */
    static final String HEARTBEAT_DATA_PREFS_NAME = "appHeartbeatHashData";

    /**
     * Returns the token written by saveDeviceToken under "device_token", or an empty string when
     * none has been saved.
     */
    public static String getDeviceToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                UMENG_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("device_token", "");
    }

    /**
     * A null object is stored as an empty string, which getHeartbeatData reads back as null, so
     * each heartbeat getter then takes its no-data branch.
     */
    public static void saveHeartbeatData(Context context, JSONObject data) {
        SharedPreferences prefs = context.getSharedPreferences(
                HEARTBEAT_DATA_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HEARTBEAT_DATA_PREFS_NAME, data != null ? data.toString() : "");
        editor.commit();
    }

    /**
     * The file name doubles as the key, and getAppTypeVersion reads 0 until this has been called.
     */
    public static void saveAppTypeVersion(Context context, int version) {
        SharedPreferences prefs = context.getSharedPreferences(
                APP_TYPE_VERSION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_TYPE_VERSION_PREFS_NAME, version);
        editor.commit();
    }

    /**
     * Null clears the file, after which getAppVersion finds an empty string and falls back to a
     * fresh default AppVersion.
     */
    public static void saveAppVersion(Context context, AppVersion version) {
        SharedPreferences prefs = context.getSharedPreferences(APP_VERSION_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (version == null) {
            editor.clear();
            editor.commit();
            return;
        }
        String jsonStr = new Gson().toJson(version);
        editor.putString("appVersion", jsonStr + "");
        editor.commit();

    }

    /**
     * The array is kept by its string form; after a null clears the file, getCollection fails to
     * parse the empty default and returns null.
     */
    public static void saveCollection(Context context, JSONArray jsonArray) {
        SharedPreferences prefs = context.getSharedPreferences(APP_COLLECTION_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (jsonArray == null) {
            editor.clear();
            editor.commit();
            return;
        }
        editor.putString("collectionData", jsonArray + "");
        editor.commit();

    }

    /**
     * Stored as given with no parsing; the same file also holds "schoolTerms", and only the
     * "diaryCategory" key is replaced here.
     */
    public static void saveDiaryCategory(Context context, String data) {
        SharedPreferences prefs = context.getSharedPreferences(DIARY_CATEGORY_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("diaryCategory", data);
        editor.commit();
    }

    public static void saveDiaryQuestions(Context context, String data) {
        SharedPreferences prefs = context.getSharedPreferences(DIARY_QUESTIONS_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("diaryQuestions", data);
        editor.commit();
    }

    /**
     * Null clears the file; getIntentDetail then tries to parse the empty default, catches the
     * failure and returns null. savePushData below follows the same pattern.
     */
    public static void saveIntentDetail(Context context, JSONObject data) {
        SharedPreferences prefs = context.getSharedPreferences(
                APP_INTENT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (data == null) {
            editor.clear();
            editor.commit();
            return;
        }
        editor.putString("intentDetailData", data + "");
        editor.commit();

    }

    /**
     * Plain string write; getLocationAddress returns an empty string while nothing is stored.
     */
    public static void saveLocationAddress(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_ADDRESS_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("address", address);
        editor.commit();
    }

    public static void savePushData(Context context, JSONObject pushData) {
        SharedPreferences prefs = context.getSharedPreferences(PUSH_DATA_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (pushData == null) {
            editor.clear();
            editor.commit();
            return;
        }
        editor.putString("pushData", pushData + "");
        editor.commit();
    }

    /**
     * Null clears the APPData file instead of storing null, and getAppAdFileName then returns null
     * because that is its default.
     */
    public static void saveAppAdFileName(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(APP_DATA_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (name == null) {
            editor.clear();
            editor.commit();
            return;
        }
        editor.putString("SchoolAdFileName", name);
        editor.commit();
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        SharedPreferences prefs = context.getSharedPreferences(UMENG_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_token", deviceToken);
        editor.commit();
    }

    /**
     * Reads the hash field out of the stored heartbeat JSON; optString gives an empty string when
     * the field is missing, the same result as when no heartbeat is stored.
     */
    public static String getHeartbeatHash(Context context) {
        JSONObject data = getHeartbeatData(context);
        if (data == null) {
            return "";
        }
        return data.optString(HEARTBEAT_HASH_KEY);

    }

    /**
     * Parses the stored string again on every call; an empty value or unparsable text yields null,
     * which each heartbeat getter checks before reading a field.
     */
    public static JSONObject getHeartbeatData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(HEARTBEAT_DATA_PREFS_NAME,
                Context.MODE_PRIVATE);
        String data = prefs.getString(HEARTBEAT_DATA_PREFS_NAME, "");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * With no heartbeat stored the result is 10, but a stored heartbeat without "appHeartbeatTime"
     * gives 0 from optInt, so callers can see either 10 or 0 when the time is unknown.
     */
    public static int getHeartbeatTime(Context context) {
        JSONObject data = getHeartbeatData(context);
        if (data == null) {
            return 10; // 默认值
        }
        return data.optInt("appHeartbeatTime");

    }

    /**
     * Returns the nested "appMaintenance" object, or null when the heartbeat is missing or that
     * field is absent or not an object; getNoticeInfo and getUpdateInfo do the same for their
     * fields.
     */
    public static JSONObject getMaintenanceInfo(Context context) {
        JSONObject data = getHeartbeatData(context);
        if (data == null) {
            return null;
        }
        return data.optJSONObject("appMaintenance");
    }

    public static JSONObject getNoticeInfo(Context context) {
        JSONObject data = getHeartbeatData(context);
        if (data == null) {
            return null;
        }
        return data.optJSONObject("appNotice");
    }

    public static int getAppTypeVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_TYPE_VERSION_PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getInt(APP_TYPE_VERSION_PREFS_NAME, 0);
    }

    public static JSONObject getUpdateInfo(Context context) {
        JSONObject data = getHeartbeatData(context);
        if (data == null) {
            return null;
        }
        return data.optJSONObject("appUpdateInfo");
    }

    /**
     * Never returns null: an empty stored string, a Gson failure or a null parse result all end in
     * a new default AppVersion.
     */
    public static AppVersion getAppVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_VERSION_PREFS_NAME,
                Context.MODE_PRIVATE);
        AppVersion version = null;
        try {
            String jsonStr = prefs.getString("appVersion", "");
            version = new Gson().fromJson(jsonStr, AppVersion.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (version == null) {
            version = new AppVersion();
        }
        return version;

    }

    public static String getDiaryCategory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DIARY_CATEGORY_PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getString("diaryCategory", "");
    }

    public static String getDiaryQuestions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DIARY_QUESTIONS_PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getString("diaryQuestions", "");
    }

    /**
     * Returns null when nothing is stored, since parsing the empty default throws and the catch
     * leaves data unset.
     */
    public static JSONObject getIntentDetail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_INTENT_PREFS_NAME,
                Context.MODE_PRIVATE);
        JSONObject data = null;
        try {
            data = new JSONObject(prefs.getString("intentDetailData", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String getLocationAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_ADDRESS_PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getString("address", "");
    }

    public static JSONObject getPushData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PUSH_DATA_PREFS_NAME,
                Context.MODE_PRIVATE);
        JSONObject pushData = null;
        try {
            pushData = new JSONObject(prefs.getString("pushData", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushData;
    }

    /**
     * Returns null when the key is absent; the try only guards getString, which throws if the key
     * holds a value of another type.
     */
    public static String getAppAdFileName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_DATA_PREFS_NAME,
                Context.MODE_PRIVATE);
        String name = null;
        try {
            name = prefs.getString("SchoolAdFileName", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Takes the user name from getLastUser and reads that user's own preference file, named after
     * the name; missing keys give 0, false or an empty gesture password.
     */
    public  VerifyBean getCurrentVerifyBean(Context context) {

        String userName = getLastUser(context).userName;
        SharedPreferences prefs = context.getSharedPreferences(userName,
                Context.MODE_PRIVATE);
        VerifyBean bean = new VerifyBean();
        bean.setUserName(userName);
        bean.setVerifyType(prefs.getInt("verifyType", 0));
        bean.setLogin(prefs.getBoolean("isLogin", false));
        bean.setStartUp(prefs.getBoolean("isStartUp", false));
        bean.setReplayNotice(prefs.getBoolean("isReplayNotice", false));
        bean.setCalberioPay(prefs.getBoolean("isCalberioPay", false));
        bean.setLeave(prefs.getBoolean("isLeave", false));
        bean.setGesturePassword(prefs.getString("gesturePassword", ""));
        bean.setGestureLock(prefs.getBoolean("isGestureLock", false));

        return bean;
    }

    /**
     * Same field mapping as getCurrentVerifyBean but for an explicit name; these keys must stay in
     * step with the ones saveVerifyBean writes.
     */
    public  VerifyBean getVerifyBeanByName(Context context, String name) {

        SharedPreferences prefs = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        VerifyBean bean = new VerifyBean();
        bean.setUserName(name);
        bean.setVerifyType(prefs.getInt("verifyType", 0));
        bean.setLogin(prefs.getBoolean("isLogin", false));
        bean.setStartUp(prefs.getBoolean("isStartUp", false));
        bean.setReplayNotice(prefs.getBoolean("isReplayNotice", false));
        bean.setCalberioPay(prefs.getBoolean("isCalberioPay", false));
        bean.setLeave(prefs.getBoolean("isLeave", false));
        bean.setGesturePassword(prefs.getString("gesturePassword", ""));
        bean.setGestureLock(prefs.getBoolean("isGestureLock", false));
        return bean;
    }

    /**
     * Null clears the file; getBaseData then returns an empty JSONObject rather than null.
     * saveConfigData repeats this pattern in the ConfigData file.
     */
    public  void saveBaseData(Context context, JSONObject data) {
        SharedPreferences prefs = context.getSharedPreferences("saveBaseData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (data == null) {
            editor.clear();
            editor.commit();
            return;
        }
        editor.putString("baseData", data + "");
        editor.commit();

    }

    public  void saveConfigData(Context context, JSONObject data) {
        SharedPreferences prefs = context.getSharedPreferences("ConfigData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (data == null) {
            editor.clear();
            editor.commit();
            return;
        }
        editor.putString("configData", data + "");
        editor.commit();

    }

    /**
     * firstUse must be non-null, as its userId picks the file by its decimal form, e.g. userId 42
     * writes to file "42"; getFirstUse reads the same file back.
     */
    public  void saveFirstUse(Context context, FirstUse firstUse) {
        SharedPreferences prefs = context.getSharedPreferences(firstUse.userId
                + "", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("teacherAtte", firstUse.teacherAtte);
        editor.putBoolean("firstAgenda", firstUse.firstAgenda);
        editor.putBoolean("firstDiary", firstUse.firstDiary);
        editor.putBoolean("firstMyAccount", firstUse.firstMyAccount);
        editor.putBoolean("firstLimit", firstUse.firstLimit);
        editor.putBoolean("firstDaily", firstUse.firstDaily);
        editor.putBoolean("firstCommunity", firstUse.firstCommunity);
        editor.putBoolean("firstAddCart", firstUse.firstAddCart);
        editor.putBoolean("firstPayment", firstUse.firstPayment);
        editor.putBoolean("firstCouponQr", firstUse.firstCouponQr);
        editor.putBoolean("firstCommunityPush", firstUse.firstCommunityPush);
        editor.putBoolean("firstShare", firstUse.firstShare);
        editor.putBoolean("firstIm", firstUse.firstIm);
        editor.putInt("userId", firstUse.userId);
        editor.commit();
    }

    /**
     * getDefaultIdentify returns -1 until this has been called.
     */
    public  void saveDefaultIdentify(Context context, int identify) {
        SharedPreferences prefs = context.getSharedPreferences(
                "defaultIdentify", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("identify", identify);
        editor.commit();
    }

    /**
     * -1 is a sentinel that clears the file instead of being stored, so getLastLoginTime then
     * returns its own default of -1.
     */
    public  void saveLastLoginTime(Context context, Long lastTime) {
        SharedPreferences prefs = context.getSharedPreferences(
                LAST_LOGIN_TIME_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (lastTime == -1L) {
            editor.clear();
        } else
            editor.putLong("LastLoginTime", lastTime);
        editor.commit();
    }

    /**
     * Null clears the file, after which getLastUser returns a bean with null strings and userType
     * 0; getCurrentVerifyBean relies on the userName written here.
     */
    public  void saveLastUser(Context context, LastUser lastUser) {
        SharedPreferences prefs = context.getSharedPreferences("LastUser",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (lastUser != null) {
            editor.putString("schoolCode", lastUser.schoolCode);
            editor.putString("schoolName", lastUser.schoolName);
            editor.putString("userName", lastUser.userName);
            editor.putString("pwd", lastUser.pwd);
            editor.putInt("userType", lastUser.userType);
            editor.putString("th_type", lastUser.th_type);
            editor.putString("th_code", lastUser.th_code);
            editor.putString("phoneCode", lastUser.phoneCode);
            editor.commit();
        } else {
            editor.clear();
            editor.commit();
        }

    }

    /**
     * Null clears the list; getUserList turns both a missing and an unparsable value into an empty
     * array.
     */
    public  void saveUserList(Context context, JSONArray userListArray) {
        SharedPreferences prefs = context.getSharedPreferences("UserList",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (userListArray != null)
            editor.putString("userlist", userListArray.toString());
        else
            editor.clear();
        editor.commit();
    }

    /**
     * Written into the diary category file under its own key, beside "diaryCategory" without
     * replacing it; users must be non-null because toString is called on it.
     */
    public  void saveSchoolTerms(Context context, JSONArray users) {
        SharedPreferences prefs = context.getSharedPreferences(
                DIARY_CATEGORY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("schoolTerms", users.toString());
        editor.commit();
    }

    /**
     * -1 clears the file, but getTimeStamp defaults to 0, so saving -1 and then reading gives 0,
     * not -1.
     */
    public  void saveTimeStamp(Context context, Long timeStamp) {
        SharedPreferences prefs = context.getSharedPreferences(
                TIME_STAMP_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (timeStamp == -1L) {
            editor.clear();
        } else {
            editor.putLong("TimeStamp", timeStamp);
        }
        editor.commit();
    }

    /**
     * Merges tips by positionCode: each object is written only when no tip is stored for its code
     * or its "updateTime" differs from the stored one. Puts are batched and committed once at the
     * end, so getAppTip inside the loop still sees the stored state, and duplicate codes in one
     * array each compare against it, with the later put winning.
     */
    public  void saveAppTips(Context context, JSONArray dataList) {
        SharedPreferences prefs = context.getSharedPreferences(APP_TIPS_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (dataList != null) {
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject obj = dataList.optJSONObject(i);
                if (obj == null) {
                    return;
                }
                // An object without a positionCode gets the empty string as its key from
                // optString.
                String positionCode = obj.optString("positionCode");
                JSONObject intentAppTip = getAppTip(context, positionCode);
                if (intentAppTip != null) {
                    // 更新 过
                    if (!obj.optString("updateTime").equals(intentAppTip.optString("updateTime"))) {
                        editor.putString(positionCode, obj.toString());
                    }
                } else {
                    // 新的 数据 保存
                    editor.putString(positionCode, obj.toString());
                }
            }
        }
        editor.commit();
    }

    /**
     * Unlike saveAppTips, this overwrites the tip for its positionCode without comparing
     * updateTime.
     */
    public  void saveAppTip(Context context, JSONObject obj) {
        if (obj == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(APP_TIPS_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String positionCode = obj.optString("positionCode");
        editor.putString(positionCode, obj.toString());
        editor.commit();
    }


    /**
     * bean must be non-null; the file is named by its user name, the same file
     * getCurrentVerifyBean and getVerifyBeanByName read.
     */
    public  void saveVerifyBean(Context context, VerifyBean bean) {
        SharedPreferences prefs = context.getSharedPreferences(bean
                .getUserName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("userId", bean.getUserId());
        editor.putString("userName", bean.getUserName());
        editor.putInt("verifyType", bean.getVerifyType());
        editor.putBoolean("isLogin", bean.isLogin());
        editor.putBoolean("isStartUp", bean.isStartUp());
        editor.putBoolean("isReplayNotice", bean.isReplayNotice());
        editor.putBoolean("isCalberioPay", bean.isCalberioPay());
        editor.putBoolean("isLeave", bean.isLeave());
        editor.putString("gesturePassword", bean.getGesturePassword());
        editor.putBoolean("isGestureLock", bean.isGestureLock());
        editor.commit();
    }

    /**
     * With no stored value getString returns null, the JSONObject constructor fails and the catch
     * runs; either way the method falls back to an empty object and never returns null.
     * getConfigData below does the same.
     */
    public  JSONObject getBaseData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "saveBaseData", Context.MODE_PRIVATE);
        JSONObject data = null;
        try {
            data = new JSONObject(prefs.getString("baseData", null));
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (data == null)
            data = new JSONObject();
        return data;
    }

    /**
     * Returns null rather than an empty array when nothing is stored or the text is not a JSON
     * array.
     */
    public  JSONArray getCollection(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_COLLECTION_PREFS_NAME,
                Context.MODE_PRIVATE);
        JSONArray data = null;
        try {
            data = new JSONArray(prefs.getString("collectionData", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public  JSONObject getConfigData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ConfigData",
                Context.MODE_PRIVATE);
        JSONObject data = null;
        try {
            data = new JSONObject(prefs.getString("configData", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null)
            data = new JSONObject();
        return data;
    }

    /**
     * Any flag never saved for this user reads true, meaning the feature counts as not yet used;
     * userId comes from the argument, not the file.
     */
    public  FirstUse getFirstUse(Context context, int userId) {
        SharedPreferences prefs = context.getSharedPreferences(userId + "", Context.MODE_PRIVATE);
        FirstUse firstUse = new FirstUse();
        firstUse.userId = userId;
        firstUse.firstAgenda = prefs.getBoolean("firstAgenda", true);
        firstUse.firstDiary = prefs.getBoolean("firstDiary", true);
        firstUse.firstMyAccount = prefs.getBoolean("firstMyAccount", true);
        firstUse.firstLimit = prefs.getBoolean("firstLimit", true);
        firstUse.teacherAtte = prefs.getBoolean("teacherAtte", true);
        firstUse.firstDaily = prefs.getBoolean("firstDaily", true);
        firstUse.firstCommunity = prefs.getBoolean("firstCommunity", true);
        firstUse.firstAddCart = prefs.getBoolean("firstAddCart", true);
        firstUse.firstPayment = prefs.getBoolean("firstPayment", true);
        firstUse.firstCouponQr = prefs.getBoolean("firstCouponQr", true);
        firstUse.firstCommunityPush = prefs.getBoolean("firstCommunityPush", true);
        firstUse.firstShare = prefs.getBoolean("firstShare", true);
        firstUse.firstIm = prefs.getBoolean("firstIm", true);
        return firstUse;
    }

    public  int getDefaultIdentify(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "defaultIdentify", Context.MODE_PRIVATE);
        return prefs.getInt("identify", -1);
    }

    public  Long getLastLoginTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LAST_LOGIN_TIME_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong("LastLoginTime", -1L);
    }

    /**
     * Always builds a new bean; strings missing from the file stay null and userType becomes 0.
     */
    public  LastUser getLastUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LastUser",
                Context.MODE_PRIVATE);
        LastUser lastUser = new LastUser();
        lastUser.schoolCode = prefs.getString("schoolCode", null);
        lastUser.schoolName = prefs.getString("schoolName", null);
        lastUser.userName = prefs.getString("userName", null);
        lastUser.pwd = prefs.getString("pwd", null);
        lastUser.userType = prefs.getInt("userType", 0);
        lastUser.th_type = prefs.getString("th_type", null);
        lastUser.th_code = prefs.getString("th_code", null);
        lastUser.phoneCode = prefs.getString("phoneCode", null);
        return lastUser;
    }

    /**
     * A missing key yields an empty array, and bad JSON is also replaced by one, so the result is
     * never null; the stored string is read a second time for parsing.
     */
    public  JSONArray getUserList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("UserList",
                Context.MODE_PRIVATE);
        JSONArray userListArray = null;
        try {
            if (prefs.getString("userlist", null) == null)
                userListArray = new JSONArray();
            else
                userListArray = new JSONArray(prefs.getString("userlist", null));
        } catch (JSONException e) {
            e.printStackTrace();
            userListArray = new JSONArray();
        }
        return userListArray;
    }

    /**
     * Only JSONException is caught; a missing key leaves the empty default, which fails to parse,
     * so null is returned.
     */
    public  JSONArray getSchoolTerms(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DIARY_CATEGORY_PREFS_NAME,
                Context.MODE_PRIVATE);
        JSONArray data = null;
        try {
            data = new JSONArray(prefs.getString("schoolTerms", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public  Long getTimeStamp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TIME_STAMP_PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getLong("TimeStamp", 0L);
    }

    /**
     * Returns null when positionCode has no stored tip or its text fails to parse; the empty check
     * skips parsing the empty default.
     */
    public  JSONObject getAppTip(Context context, String positionCode) {
        JSONObject obj = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(APP_TIPS_PREFS_NAME, Context.MODE_PRIVATE);
            if (!TextUtils.isEmpty(prefs.getString(positionCode, ""))) {
                obj = new JSONObject(prefs.getString(positionCode, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * A position with no stored tip counts as shown, returning true, while a stored tip lacking
     * "isShow" reads false from optBoolean.
     */
    public  boolean isAppTipShown(Context context, String positionCode) {
        JSONObject tip = getAppTip(context, positionCode);
        if (tip == null) {
            return true;
        }
        return tip.optBoolean("isShow");
    }


}
