/*
 * Keeps the process-wide session and sends the app's HTTP requests. The login reply is held in
 * memory and saved as JSON text in a private preferences file next to per-user flags, while the
 * other caches last only as long as the process. executeTask registers a builder's map under its
 * type and listener and runs it on AsyncTask's thread pool. send form-encodes the fields, adds
 * token and user_id from the login reply, and sets the maintenance flag and last message that
 * callers read afterwards. Most profile getters read the current user, which is the default
 * student for student and parent accounts.
 */
package hk.welrolor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.bean.DailyConfig;
import hk.welrolor.ApiTask.TaskType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in session and the request layer. The static builders make the params map that
 * ApiTask reads ("taskType" plus one "params_<name>" entry per request field), executeTask starts
 * the task, and sendRequest/sendRequest2 send it on ApiTask's worker thread. The cached login
 * reply and the user's settings are kept in SharedPreferences. There is one instance per process;
 * TaskParams is the same object under its other name.
 */
public class UserSession {

    /**
     * Every persisted value of this class lives in this one file: the login reply under "info"
     * plus the school, push, first-use, location and coupon keys.
     */
    private static final String PREFS_NAME = "UserSession";
    /** Reply status that marks the server as under maintenance. */
    private static final int HTTP_MAINTENANCE = 503;

    /** Intent kept while the lock screen is shown; VerifyLockActivity starts and clears it. */
    public static Intent pendingIntent;

    /**
     * Set once by getInstance and kept for the life of the process; access goes through that
     * synchronized method.
     */
    private static UserSession instance;

    /** Diary cell types the diary board can draw (DiaryCellFactory). */
    public int[] taskCodes = {0, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19};

    /**
     * The application context given by getInstance, so the singleton holds no activity.
     */
    protected final Context context;
    private final SharedPreferences prefs;
    /**
     * Registry keyed by task type text plus listener hash. It is concurrent because requests start
     * here while tasks run on pool threads, and the live map is also handed out by
     * getRunningTasks.
     */
    private final Map<String, ApiTask> runningTasks = new ConcurrentHashMap<>();
    /**
     * Null means logged out; saveUserInfo replaces it as a whole.
     */
    private JSONObject info;
    /**
     * Built lazily from the current user and dropped whenever the login reply changes.
     */
    private DailyConfig dailyConfig;
    /**
     * Volatile because send writes these on a worker thread and screens read them afterwards on
     * the main thread.
     */
    private volatile boolean maintenance;
    private volatile String lastMessage = "";
    private String platformTag = "";
    private JSONObject extraInfo, notice, settings, channel, payData;
    private JSONArray langs;
    private Bitmap avatar;

    protected UserSession(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing or unreadable stored reply gives null, which the rest of the class treats as
        // logged out.
        this.info = parse(prefs.getString("info", null));
    }

    public static synchronized UserSession getInstance(Context context) {
        if (instance == null) {
            // Creates the TaskParams subclass so that TaskParams.getInstance can cast the shared
            // object. The first caller's application context is used for all later calls.
            instance = new TaskParams(context.getApplicationContext());
        }
        return instance;
    }

    // ---- requests ----

    /**
     * Starts the request. A task of the same type still running for the same listener is
     * cancelled first. The task is registered under "" + type + listener.hashCode() before it
     * runs; ApiTask delivers the result only while that key is present.
     */
    public void executeTask(HashMap<String, Object> params, ApiTask.ResponseListener listener) {
        // The task is built first because the registry key uses the task's own taskType.
        ApiTask task = new ApiTask(context, listener, params);
        // Without a listener, the task is neither registered nor able to cancel an earlier one, so
        // it runs untracked.
        if (listener != null) {
            String key = "" + task.taskType + listener.hashCode();
            ApiTask running = runningTasks.get(key);
            if (running != null) {
                // The older task is cancelled and then replaced in the map, so only the newest
                // request of this type for this listener stays tracked.
                running.cancelRequest();
            }
            runningTasks.put(key, task);
        }
        // The shared thread pool lets several requests run at once instead of queuing on
        // AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Like executeTask, but leaves a running request of the same type and listener alone. */
    public void executeNotForceTask(HashMap<String, Object> params, ApiTask.ResponseListener listener) {
        // Skips only when a task of that type and listener is registered; a null listener always
        // starts a new task.
        if (listener == null || !runningTasks.containsKey("" + params.get("taskType") + listener.hashCode())) {
            executeTask(params, listener);
        }
    }

    public void sendRequest(HashMap<String, Object> params, ApiTask.ResponseListener listener) {
        // Starts the task exactly as executeTask does; execute and request below do the same.
        executeTask(params, listener);
    }

    public void execute(HashMap<String, Object> params, ApiTask.ResponseListener listener) {
        executeTask(params, listener);
    }

    public void request(HashMap<String, Object> params, ApiTask.ResponseListener listener) {
        executeTask(params, listener);
    }

    public Map<String, ApiTask> getRunningTasks() {
        // The live map, not a copy, so changes made through it affect which tasks stay registered.
        return runningTasks;
    }

    public void cancelRequest(TaskType taskType, ApiTask.ResponseListener listener) {
        // The listener must not be null, since its hash forms the key.
        String key = "" + taskType + listener.hashCode();
        ApiTask task = runningTasks.get(key);
        if (task != null) {
            task.cancelRequest();
            // Removing the key after cancelling takes the task out of the registry that delivery
            // depends on.
            runningTasks.remove(key);
        }
    }

    public void cancelAll() {
        // Cancels a snapshot of the tasks, then empties the registry so none of them stays
        // registered.
        for (ApiTask task : new ArrayList<>(runningTasks.values())) {
            task.cancelRequest();
        }
        runningTasks.clear();
    }

    /** Upload path (ApiTask worker thread): always a POST, with the progress of the body sent. */
    public Object sendRequest(HashMap<String, Object> params, ApiTask task, boolean withSession) {
        return send(params, task, true, withSession);
    }

    /** Every other request (ApiTask worker thread): POST when "isPost" is true, else GET. */
    public Object sendRequest2(HashMap<String, Object> params, ApiTask task, boolean withSession) {
        // Only a Boolean true selects POST; a missing key or the string "true" gives GET.
        return send(params, task, Boolean.TRUE.equals(params.get("isPost")), withSession);
    }

    /**
     * Sends the "params_" fields form-encoded to the "url" of the map and returns the reply
     * JSONObject as a whole. A reply that cannot be read, or an HTTP error, gives an Error with the
     * message to show. No connection, or the maintenance status, gives null with isMaintenance and
     * getLastMessage set. The open connection is kept under "connection" so that the task can be
     * cancelled.
     */
    private Object send(HashMap<String, Object> params, ApiTask task, boolean post, boolean withSession) {
        String text;
        int status;
        HttpURLConnection connection = null;
        try {
            // Encoding runs inside the try, so its failures take the same null path as network
            // errors.
            String body = encodeFields(params, withSession);
            String url = (String) params.get("url");
            // GET puts the form on the query: "notice?x=1" with body "page=2" becomes
            // "notice?x=1&page=2". An empty body leaves the URL unchanged.
            if (!post && body.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + body;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Stored in the caller's map before any data moves, so the task can reach the
            // connection to cancel it.
            params.put("connection", connection);
            // Allows 15 seconds to connect and 60 seconds between reads; running out of either
            // throws into the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Tells the server the language from getLocaleTag, so replies and their "msg" can
            // follow the user's choice.
            connection.setRequestProperty("Accept-Language", getLocaleTag());
            if (post) {
                byte[] data = body.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends the body without buffering it whole, so the
                // reported progress follows the bytes actually written.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    // Progress comes in 8 KiB steps: a 20,000-byte body reports 8192, 16384, then
                    // 20000, each against the total.
                    for (int done = 0; done < data.length; ) {
                        int n = Math.min(8192, data.length - done);
                        out.write(data, done, n);
                        done += n;
                        task.reportProgress(done, data.length);
                    }
                } finally {
                    // Closed in finally, so a failed write still releases the stream before the
                    // catch handles it.
                    out.close();
                }
            }
            status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so the server's JSON error
            // text can supply "msg".
            text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (Exception e) {
            // Any failure, such as a timeout or an unknown host, ends as null with the maintenance
            // flag cleared. An exception with no message leaves the text "null".
            if (connection != null) connection.disconnect();
            maintenance = false;
            lastMessage = "" + e.getMessage();
            return null;
        }
        JSONObject reply = parse(text);
        // The reply's "msg" is used when present; otherwise the text is "HTTP " plus the status,
        // such as "HTTP 500".
        String msg = reply != null && reply.has("msg") ? reply.optString("msg") : "HTTP " + status;
        // Checked before the 400-and-up branch, so 503 yields null with the maintenance flag set
        // instead of an Error.
        if (status == HTTP_MAINTENANCE) {
            maintenance = true;
            lastMessage = msg;
            return null;
        }
        // Any other answer clears the flag, so it reflects only the most recent request.
        maintenance = false;
        if (status >= 400) {
            return new Error(msg);
        }
        // A success status whose body is not a JSON object becomes an Error carrying the raw text.
        return reply != null ? reply : new Error("Unreadable reply: " + text);
    }

    private String encodeFields(HashMap<String, Object> params, boolean withSession) throws Exception {
        HashMap<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Only "params_" entries with non-null values are sent; a null argument leaves its
            // field out instead of sending "null".
            if (e.getKey().startsWith("params_") && e.getValue() != null) {
                // A list of reply beans (NoticeReplyData ...) travels as its JSON text, as collectAnswers logs it.
                fields.put(e.getKey().substring(7), e.getValue() instanceof java.util.Collection ? new com.google.gson.Gson().toJson(e.getValue()) : e.getValue());
            }
        }
        // Session fields are added only when asked for and a login reply is held. A non-null
        // builder value under the same name takes their place.
        if (withSession && info != null) {
            if (!fields.containsKey("token")) fields.put("token", getToken());
            if (!fields.containsKey("user_id")) fields.put("user_id", getUserId());
        }
        // Pairs follow HashMap order, not the builder's order, and each name and value is
        // URL-encoded as UTF-8.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws Exception {
        // A null stream, which getErrorStream can return, reads as empty text.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        // Always decoded as UTF-8, whatever charset the reply declares.
        return out.toString("UTF-8");
    }

    private static JSONObject parse(String text) {
        try {
            // Null in gives null out; text that is not a JSON object also gives null rather than
            // an exception.
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    // ---- the login reply ----

    public JSONObject getInfo() {
        // The held object itself; edits made to it are not stored until saveUserInfo runs again.
        return info;
    }

    public JSONObject getLoginInfo() {
        return getInfo();
    }

    public JSONObject getUserInfo() {
        // Null when logged out or when the reply has no "user" object, unlike the private user(),
        // which gives an empty object.
        return info == null ? null : info.optJSONObject("user");
    }

    /** Saves the login reply; null logs out. */
    public void saveUserInfo(JSONObject json) {
        info = json;
        // Dropped so that the next getDailyConfig is rebuilt from the new user.
        dailyConfig = null;
        SharedPreferences.Editor editor = prefs.edit();
        if (json == null) {
            editor.remove("info");
        } else {
            editor.putString("info", json.toString());
        }
        // apply writes in the background, but the in-memory reply has already changed, so readers
        // in this process see it at once.
        editor.apply();
    }

    public void saveLoginInfo(JSONObject json) {
        saveUserInfo(json);
    }

    private JSONObject user() {
        JSONObject user = info == null ? null : info.optJSONObject("user");
        // An empty object lets every opt reader fall back to its default, 0 or "", when logged
        // out.
        return user == null ? new JSONObject() : user;
    }

    /** 0 guest, 1 teacher, 2 student, 3 parent, 5 general user. */
    public int getUserType() {
        // Logged out reads as 0, the guest code.
        return user().optInt("type");
    }

    public int getLoginType() {
        return getUserType();
    }

    public int getAccountType() {
        return getUserType();
    }

    /** The user the screens act for: the default student of a student or parent account, else the account's user. */
    public JSONObject getCurrentUser() {
        if (info == null) return null;
        JSONArray students = info.optJSONArray("students");
        int type = getUserType();
        // Student and parent accounts act for a student: the first one flagged default 1, else the
        // first in the list. For students [{id 5}, {id 7, default 1}], the second is used.
        if ((type == 2 || type == 3) && students != null && students.length() > 0) {
            for (int i = 0; i < students.length(); i++) {
                JSONObject student = students.optJSONObject(i);
                if (student != null && student.optInt("default") == 1) return student;
            }
            return students.optJSONObject(0);
        }
        // Other account types, and student or parent replies without students, act as the
        // account's own user.
        return info.optJSONObject("user");
    }

    private JSONObject current() {
        JSONObject user = getCurrentUser();
        return user == null ? new JSONObject() : user;
    }

    /** Id of the current (student) user. */
    public String getUserId() {
        JSONObject user = current();
        // "userid" is preferred over "id": {userid "s1", id 9} gives "s1". With neither field, the
        // result is "".
        return user.has("userid") ? user.optString("userid") : user.optString("id");
    }

    public String getStudentOrUserId() {
        return getUserId();
    }

    public int getUserId2() {
        return getLoginUserId();
    }

    /** Id of the signed-in account. */
    public int getLoginUserId() {
        // The account's own id even when a student is current; 0 when logged out.
        return user().optInt("id");
    }

    public String getToken() {
        // Empty text when logged out; send adds no session fields then, because it checks the
        // reply first.
        return info == null ? "" : info.optString("token");
    }

    public String getDisplayName() {
        return current().optString("name");
    }

    public String getUserName() {
        return getDisplayName();
    }

    public String getHeadImg() {
        return current().optString("head_img");
    }

    public String getUserHeadImg() {
        return getHeadImg();
    }

    /** The language chosen in the login reply's "langs" (opt 1), else the device language. */
    public String getLocaleTag() {
        JSONArray langs = info == null ? null : info.optJSONArray("langs");
        // The first entry flagged opt 1 with a known code decides. An opt 1 entry with another
        // code is passed over and the search goes on.
        for (int i = 0; langs != null && i < langs.length(); i++) {
            JSONObject lang = langs.optJSONObject(i);
            if (lang != null && lang.optInt("opt") == 1) {
                String code = lang.optString("lang_code");
                // cht maps to zh-HK, zh to zh-CN and en to en, compared without regard to case.
                if (code.equalsIgnoreCase("cht")) return "zh-HK";
                if (code.equalsIgnoreCase("zh")) return "zh-CN";
                if (code.equalsIgnoreCase("en")) return "en";
            }
        }
        // Falls back to the device locale's tag, such as "en-US".
        return Locale.getDefault().toLanguageTag();
    }

    /** The school chosen with setSchoolId, else the current user's school. */
    public String getSchoolCode() {
        String schoolId = prefs.getString("school_id", null);
        // A school chosen with setSchoolId outlasts a logout, since saveUserInfo does not remove
        // it.
        return schoolId != null ? schoolId : current().optString("school_code");
    }

    public void setSchoolId(String schoolId) {
        // Passing null removes the key, as SharedPreferences does for null strings, which brings
        // back the current user's school.
        prefs.edit().putString("school_id", schoolId).apply();
    }

    /** The school's group id, which the recipient picker reads as an int extra. */
    public int getSchoolGroupId() {
        // 0 when logged out or when the field is missing.
        return info == null ? 0 : info.optInt("school_groups_id");
    }

    /** IM user id of the signed-in account. */
    public String getCacheKey() {
        // Environment prefix plus account id: "prod_" and 123 give "prod_123", and logged out
        // gives "prod_0".
        return getEnvironmentPrefix() + getLoginUserId();
    }

    public DailyConfig getDailyConfig() {
        // Built on first use from the current user. A flag of 1 reads as true; anything else, or a
        // missing field, reads as false.
        if (dailyConfig == null) {
            JSONObject user = current();
            dailyConfig = new DailyConfig();
            dailyConfig.setHasDaily(user.optInt("has_daily") == 1);
            dailyConfig.setHasDailyInterested(user.optInt("has_daily_interested") == 1);
            dailyConfig.setHasTags(user.optInt("has_tags") == 1);
            dailyConfig.setCloseDaily(user.optInt("close_daily") == 1);
        }
        return dailyConfig;
    }

    // ---- feature flags of the current user ----

    public boolean hasIm() {
        // has_im, has_video, has_charge and student_reply default to off when missing.
        return current().optInt("has_im") == 1;
    }

    public boolean isImOn() {
        // A missing imStatus counts as on, as do a missing is_share and modify_photo below.
        return current().optInt("imStatus", 1) == 1;
    }

    public boolean hasVideo() {
        return current().optInt("has_video") == 1;
    }

    public boolean isShareOn() {
        return current().optInt("is_share", 1) == 1;
    }

    public boolean canModifyPhoto() {
        return current().optInt("modify_photo", 1) == 1;
    }

    public boolean isChargeable() {
        return current().optInt("has_charge") == 1;
    }

    public boolean hasStudentReply() {
        return current().optInt("student_reply") == 1;
    }

    public boolean isMasterStudent() {
        // optString turns a number 1 into "1" too, so both a numeric and a text flag count.
        return current().optString("ismaster").equals("1");
    }

    public boolean isTeacherSchoolRelated() {
        return current().optString("is_relation").equals("1");
    }

    // ---- base data and client config ----

    /** The base data reply (years, prizeinfo, parentRelas, expres, phone_codes). */
    public JSONObject getConfig() {
        // Reads the stored base data on each call through a new AppPrefsCache. Callers always get
        // an object, which is empty when nothing is stored.
        JSONObject data = new AppPrefsCache().getBaseData(context);
        return data == null ? new JSONObject() : data;
    }

    public JSONObject getBaseData() {
        return getConfig();
    }

    public JSONArray getPhoneCodes() {
        // Null when the base data has no phone_codes array.
        return getConfig().optJSONArray("phone_codes");
    }

    public JSONArray getPhoneCodeList() {
        return getPhoneCodes();
    }

    public String getParentRelaName(int code) {
        JSONArray relas = getConfig().optJSONArray("parentRelas");
        for (int i = 0; relas != null && i < relas.length(); i++) {
            JSONObject rela = relas.optJSONObject(i);
            // The first entry with a matching code decides; the result is "" when none matches or
            // no list is stored.
            if (rela != null && rela.optInt("code") == code) return rela.optString("name");
        }
        return "";
    }

    public String getStripeKey() {
        JSONObject config = new AppPrefsCache().getConfigData(context);
        // "" when no client config is stored or the key is missing.
        return config == null ? "" : config.optString("stripe_key");
    }

    /** The ClientConfig "env"; it selects the server only in test mode, as at start-up. */
    public void setEnv(int env) {
        // The value is always saved, but the server changes only in test builds.
        AppPrefsCache.saveAppTypeVersion(context, env);
        if (isTestMode()) {
            AppConfig.setEnvironment(env);
        }
    }

    public void setPlatformTag(String tag) {
        // Null becomes "", so callers can use the tag without a null check.
        platformTag = tag == null ? "" : tag;
    }

    public String getPlatformTag() {
        return platformTag;
    }

    // ---- push settings ----

    /** 1 on, 2 off. */
    public int getPushSetting() {
        // Defaults to 1 (on) until a setting is stored.
        return prefs.getInt("push_setting", 1);
    }

    public void setPushEnabled(int status) {
        prefs.edit().putInt("push_setting", status).apply();
    }

    /** 1 on, 2 off. */
    public int getImPushStatus() {
        return prefs.getInt("im_push", 1);
    }

    public void setImPush(int status) {
        prefs.edit().putInt("im_push", status).apply();
    }

    public boolean isImPushOn() {
        return getImPushStatus() == 1;
    }

    public JSONArray getImNoticeIds() {
        try {
            // Unreadable stored text falls back to an empty array.
            return new JSONArray(prefs.getString("im_notice_ids", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void setImNoticeIds(JSONArray ids) {
        // Null stores an empty array, which is how onReset forgets the ids.
        prefs.edit().putString("im_notice_ids", ids == null ? "[]" : ids.toString()).apply();
    }

    /** Routes a notification payload: its link, or the page its type names. */
    public void handlePushClick(Context ctx, JSONObject data, boolean fromNotification) {
        if (data == null) return;
        // A non-empty link wins over the type-based page.
        if (!TextUtils.isEmpty(data.optString("link"))) {
            CommonEventUtil.handleLink(ctx, data.optString("link"));
        } else {
            // From a context that is no BaseActivity (SplashActivity of a tapped notification) the
            // payload goes through the app's current BaseActivity, the newest on CalberioApp's stack.
            List<Activity> stack = CalberioApp.getInstance().getActivityStack();
            // Walks the stack newest first and stops at the first BaseActivity; a BaseActivity
            // passed in is kept as it is.
            for (int i = stack.size() - 1; !(ctx instanceof BaseActivity) && i >= 0; i--) ctx = stack.get(i);
            // With no BaseActivity in the context or on the stack, the payload is dropped.
            if (ctx instanceof BaseActivity) CommonEventUtil.handleBannerData(ctx, data);
        }
    }

    public void openJumpPage(Context ctx, JSONObject content) {
        handlePushClick(ctx, content, false);
    }

    /** After IM login: the shown IM notifications are forgotten. */
    public void onReset() {
        setImNoticeIds(null);
    }

    /** The requests made after a login: school terms and diary categories. */
    public void loadInitialData(Context ctx) {
        // Both requests go without a listener, so they are not registered, and a later call does
        // not cancel them.
        executeTask(buildSchoolTermsParams(), null);
        executeTask(buildDiaryCategoryParams(), null);
    }

    public void onLoginComplete(Context ctx) {
        loadInitialData(ctx);
    }

    public String buildFingerprint() {
        // The device ANDROID_ID, an underscore, then the account id, so the value differs for each
        // account on the same device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + getLoginUserId();
    }

    // ---- first-use flags ----

    public boolean isFirstAppLaunch() {
        // False until setFirstApp stores a value.
        return prefs.getBoolean("first_app", false);
    }

    public void setFirstApp(boolean launched) {
        prefs.edit().putBoolean("first_app", launched).apply();
    }

    public void setAgreedUseStatement(boolean agreed) {
        prefs.edit().putBoolean("agreed_use_statement", agreed).apply();
    }

    /** True while no login reply is held (before the first login, and after a logout or the login screen cleared it). */
    public boolean isFirstLogin() {
        // Reads the in-memory reply, not the preferences.
        return info == null;
    }

    public boolean isFirstVerify() {
        return prefs.getBoolean("first_verify", false);
    }

    public void setFirstVerify(boolean first) {
        prefs.edit().putBoolean("first_verify", first).apply();
    }

    public boolean isFirstOpenPush() {
        // These first-time flags start true until a setter stores false.
        return prefs.getBoolean("first_open_push", true);
    }

    public void setFirstOpenPush(boolean first) {
        prefs.edit().putBoolean("first_open_push", first).apply();
    }

    public boolean isFirstEShopTncShown() {
        return prefs.getBoolean("first_eshop_tnc", true);
    }

    public void setFirstEShopTnc(boolean first) {
        prefs.edit().putBoolean("first_eshop_tnc", first).apply();
    }

    public int getLocationVersion() {
        // 0 until a version is stored.
        return prefs.getInt("location_version", 0);
    }

    public void setLocationVersion(int version) {
        prefs.edit().putInt("location_version", version).apply();
    }

    public void saveCouponCode(String code) {
        prefs.edit().putString("coupon_code", code).apply();
    }

    public String getCouponDiscountCode() {
        // "" until a code is saved.
        return prefs.getString("coupon_code", "");
    }

    // ---- cache slots (this process only) ----

    /** Daily banner cache (ApiTask). */
    public JSONObject getExtraInfo() {
        // These slots live only in memory and are empty again after the process restarts.
        return extraInfo;
    }

    public void setExtraInfo2(JSONObject json) {
        // Fills the slot that getExtraInfo reads; setExtraInfo below fills a different slot.
        extraInfo = json;
    }

    /** The notice or agenda handed to NoticeDetail/NoticeReply. */
    public void setExtraInfo(JSONObject json) {
        // Stored in the notice slot that getNoticeSettings reads, not in the slot that
        // getExtraInfo returns.
        notice = json;
    }

    public void setNotice(JSONObject json) {
        setExtraInfo(json);
    }

    public JSONObject getNoticeSettings() {
        return notice;
    }

    /** The last ClientRemind/AgendaRead reply (remind counts). */
    public void setSettings(JSONObject json) {
        settings = json;
    }

    public JSONObject getTempData() {
        // Never null: an empty object comes back until a reply is stored.
        return settings == null ? new JSONObject() : settings;
    }

    /** The diary schools of the last DiaryList request. */
    public void setLangs(JSONArray schools) {
        // Shares its slot with getImNotices, which returns these schools.
        langs = schools;
    }

    public JSONArray getImNotices() {
        return langs;
    }

    public JSONObject getChannel() {
        return channel;
    }

    public void setChannel(JSONObject json) {
        channel = json;
    }

    public void setPayData(JSONObject json) {
        payData = json;
    }

    public void setAvatar(Bitmap bitmap) {
        avatar = bitmap;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    // ---- static helpers ----

    public static boolean isChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Compares only the language, so zh-HK and zh-CN both count as Chinese.
        return locale != null && locale.getLanguage().equals("zh");
    }

    public static boolean isChinese(Context context) {
        return isChineseLocale(context);
    }

    public static boolean isTestMode() {
        // A build flag; setEnv switches servers only while it is true.
        return hk.calberio.kdg.AppConfig.IS_TEST_SERVER;
    }

    public static boolean isTablet(Context context) {
        // Large and xlarge screens count as tablets, since the masked size values rise with screen
        // size.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNotificationsEnabled(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    /** Prefix of IM ids in the current environment. */
    public static String getEnvironmentPrefix() {
        // The test flag is checked first, then UAT; with neither set, the prefix is "prod_".
        return AppConfig.isAlternateEnvironment ? "test_" : AppConfig.isStagingEnvironment ? "uat_" : "prod_";
    }

    public static String getChatIdPrefix() {
        return getEnvironmentPrefix();
    }

    /** Hex SHA-256 of the value with the app's salt; the form in which passwords are sent and kept. */
    public static String saltedHash(String value) {
        try {
            // SHA-256 over the salted UTF-8 text gives 32 bytes, written out as 64 lowercase hex
            // digits.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("calberio:" + value).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // %02x keeps a leading zero, so byte 0x0a becomes "0a"; negative bytes print as their
            // unsigned value, so -1 gives "ff".
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Java platforms are required to provide SHA-256 and UTF-8, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String encryptPassword(String password) {
        // Same hash as saltedHash, so a password hashed through either name matches.
        return saltedHash(password);
    }

    /** Agenda data types the agenda list can show. */
    public static boolean isKnownType(int dataType) {
        // Types 1 through 11 inclusive; 0 and 12 fall outside.
        return dataType >= 1 && dataType <= 11;
    }

    /** The unread rows (is_read != 1) up to the last visible one; group rows are searched through their "items". */
    public static ArrayList<JSONObject> filterUnreadNotices(JSONArray rows, int lastVisible) {
        ArrayList<JSONObject> unread = new ArrayList<>();
        // lastVisible counts inclusively from row 0; a negative value or null rows give an empty
        // list.
        for (int i = 0; rows != null && i < rows.length() && i <= lastVisible; i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            JSONArray items = row.optJSONArray("items");
            // A plain row is treated as a group holding only itself.
            if (items == null) items = new JSONArray().put(row);
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                // An is_read other than 1, including a missing one, counts as unread.
                if (item != null && item.optInt("is_read") != 1) unread.add(item);
            }
        }
        return unread;
    }

    /** Marks the rows whose id is in the comma-separated ids as read. */
    public static void markItemsRead(String ids, List<JSONObject> rows) throws Exception {
        // Ids are compared as exact text: "3,4" marks rows 3 and 4, but "3, 4" yields " 4", which
        // matches nothing.
        List<String> read = Arrays.asList(ids.split(","));
        for (JSONObject row : rows) {
            // Changes the given objects in place; ids stored as numbers still match through
            // optString.
            if (read.contains(row.optString("id"))) row.put("is_read", 1);
        }
    }

    // ---- request builders ----

    /** The request map: the type, and one "params_<name>" entry for each name/value pair given. */
    protected static HashMap<String, Object> params(TaskType taskType, Object... fields) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("taskType", taskType);
        // Reads name/value pairs and ignores an odd trailing name, so (T, "a", 1, "b") gives
        // taskType plus params_a only.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // A repeated name keeps the later value.
            params.put("params_" + fields[i], fields[i + 1]);
        }
        return params;
    }

    /** Adds the entries of a Map or JSONObject of request fields. */
    protected static HashMap<String, Object> putFields(HashMap<String, Object> params, Object fields) {
        if (fields instanceof Map) {
            // Map keys become text by concatenation. A value of any other type, or null, adds
            // nothing.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) fields).entrySet()) params.put("params_" + e.getKey(), e.getValue());
        } else if (fields instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) fields).keys(); it.hasNext(); ) {
                String key = it.next();
                params.put("params_" + key, ((JSONObject) fields).opt(key));
            }
        }
        return params;
    }

    /** needHash: the password was typed and is hashed here; a kept password is already hashed. */
    public static HashMap<String, Object> buildUserLoginParams(Object schoolCode, Object account, String pwd, boolean needHash, Object userType, Object phoneCode, Object address) {
        // needHash true hashes the typed password; false sends a kept hash unchanged, so it is not
        // hashed twice.
        return params(TaskType.TaskType_UserLogin, "school_code", schoolCode, "account", account, "pwd", needHash ? saltedHash(pwd) : pwd,
                "type", userType, "phone_code", phoneCode, "address", address);
    }

    /** Login with a third-party (th_type) account code. */
    public static HashMap<String, Object> getUserLoginParams(Object thType, Object thCode, Object userType, Object thToken) {
        // Third-party login sends no password; th_token goes as given.
        return params(TaskType.TaskType_UserLogin, "th_type", thType, "th_code", thCode, "type", userType, "th_token", thToken);
    }

    public static HashMap<String, Object> buildUserLoginOnlyVerifyParams(Object schoolCode, Object account, Object pwd, Object qrCode, Object userType, Object phoneCode) {
        // pwd goes as given here, with no hashing, unlike buildUserLoginParams.
        return params(TaskType.TaskType_UserLoginOnlyVerify, "school_code", schoolCode, "account", account, "pwd", pwd, "qr_code", qrCode,
                "type", userType, "phone_code", phoneCode);
    }

    public static HashMap<String, Object> loginParams(Object schoolCode, Object account, Object pwd, Object qrCode, Object userType, Object phoneCode) {
        // Returns the map of buildUserLoginOnlyVerifyParams, so both names send one request type.
        return buildUserLoginOnlyVerifyParams(schoolCode, account, pwd, qrCode, userType, phoneCode);
    }

    public static HashMap<String, Object> activityOptionParams() {
        // No fields of its own; the body holds at most the session token and user_id.
        return params(TaskType.TaskType_ActivityOption);
    }

    public static HashMap<String, Object> activityRecommendParams(Object page, Object pageSize, Object areaCode, Object type) {
        // A null areaCode or type drops that filter instead of sending "null".
        return params(TaskType.TaskOrMethod_Activity_Recommend_Activity, "page", page, "page_size", pageSize, "area_code", areaCode, "type", type);
    }

    public static HashMap<String, Object> activitySearchConditionParams() {
        // Carries only the task type, so the server gets nothing but what send adds from the
        // session.
        return params(TaskType.TaskOrMethod_Activity_Search_Condition);
    }

    public static HashMap<String, Object> activitySearchParams(Object page, Object priceTypeId, Object areaCode, Object dateIds, Object ageIds, Object classIds, Object characterIds) {
        // A null filter is left out, and a List of ids is sent as its JSON text.
        return params(TaskType.TaskOrMethod_Activity_Search, "page", page, "price_type_id", priceTypeId, "area_code", areaCode, "date_ids", dateIds, "age_ids", ageIds, "class_ids", classIds, "character_ids", characterIds);
    }

    public static HashMap<String, Object> activitySubareaListParams(Object areaCode) {
        // area_code is the only field and is omitted when null.
        return params(TaskType.TaskOrMethod_Artivity_Subarea_List, "area_code", areaCode);
    }

    public static HashMap<String, Object> activityUserPageParams(Object page, Object channelId) {
        // Same page and channel_id pair as buildCommunityUserPageListParams, under another task
        // type.
        return params(TaskType.TaskOrMethod_Activity_User_Page_List, "page", page, "channel_id", channelId);
    }

    public static HashMap<String, Object> albumFileGet(Object id) {
        // A null id leaves the request with no field of its own.
        return params(TaskType.TaskType_Album_File_Get, "id", id);
    }

    public static HashMap<String, Object> albumFileSetMe(Object id) {
        return params(TaskType.TaskType_Album_File_Set_Me, "id", id);
    }

    public static HashMap<String, Object> assetCycleItemPageParams(Object cycleCountId, Object pageNumber, Object pageSize) {
        // Paging here uses page_number, not page, as in cyclePageParams.
        return params(TaskType.TaskType_Asset_Page_Cycle_Count_Item, "cycle_count_id", cycleCountId, "page_number", pageNumber, "page_size", pageSize);
    }

    public static HashMap<String, Object> assetCyclePageParams(Object pageNumber, Object pageSize) {
        // Same page_number and page_size naming as the item page builder above.
        return params(TaskType.TaskType_Asset_Page_Cycle_Count, "page_number", pageNumber, "page_size", pageSize);
    }

    public static HashMap<String, Object> assetPageParams(Object selectedClassId, Object filterType, Object keyword, Object pageIndex, Object pageSize) {
        // Pages with page_index rather than page; a null keyword is not sent.
        return params(TaskType.TaskType_Asset_Page_Asset, "selected_class_id", selectedClassId, "filter_type", filterType, "keyword", keyword, "page_index", pageIndex, "page_size", pageSize);
    }

    public static HashMap<String, Object> barrageListParams(Object videoId, Object startPosition, Object endPosition) {
        // start_position and end_position go as given, so their units are whatever the caller
        // passes.
        return params(TaskType.TaskType_Video_Barrage_list, "video_id", videoId, "start_position", startPosition, "end_position", endPosition);
    }

    public static HashMap<String, Object> batchSignInParams(Object groupId) {
        // Only group_id; buildSingleSignInParams takes a record_id instead.
        return params(TaskType.TaskType_Admissions_Sign_In_Batch_Sign_In, "group_id", groupId);
    }

    public static HashMap<String, Object> borrowerApplicationParams(Object selectedType, Object selectedTab, Object selectedStatus, Object keyword, Object page, Object pageSize) {
        // Six fields, each left out of the form when null.
        return params(TaskType.TaskType_Asset_Page_Borrower_Application, "selected_type", selectedType, "selected_tab", selectedTab, "selected_status", selectedStatus, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildActivityAreaListParams() {
        // Carries only its task type.
        return params(TaskType.TaskOrMethod_Activity_Area_List);
    }

    public static HashMap<String, Object> buildActivityAuthorRelatedListParams(Object classId) {
        // class_id only, left out when null.
        return params(TaskType.TaskOrMethod_Activity_Author_Related_List, "class_id", classId);
    }

    public static HashMap<String, Object> buildActivityBatchCollectParams(Object activityId, Object type, Object ids, Object isCollect) {
        // ids given as a List travel as JSON text; ids given as a String are sent unchanged.
        return params(TaskType.TaskType_DSLA_Activity_Batch_Collect, "activity_id", activityId, "type", type, "ids", ids, "is_collect", isCollect);
    }

    public static HashMap<String, Object> buildActivityCollectListParams(Object pageIndex, Object pageSize) {
        // Two-argument overload: the collected-activities type, paged with page_index.
        return params(TaskType.TaskType_DSLA_Activity_Collect_Activitys, "page_index", pageIndex, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildActivityCollectListParams(Object activityId, Object type, Object page, Object pageSize) {
        // Four-argument overload with a different task type and page rather than page_index; the
        // number of arguments picks the request.
        return params(TaskType.TaskType_DSLA_Activity_Collect_List, "activity_id", activityId, "type", type, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildActivityCollectParams(Object activityId, Object type, Object sourceId, Object isCollect) {
        // Same type and fields as collectMedia, which takes its arguments under other names.
        return params(TaskType.TaskType_DSLA_Activity_Collect, "activity_id", activityId, "type", type, "source_id", sourceId, "is_collect", isCollect);
    }

    public static HashMap<String, Object> buildActivityCommentDeleteParams(Object commentId) {
        return params(TaskType.TaskType_DSLA_Activity_Comment_Delete, "comment_id", commentId);
    }

    public static HashMap<String, Object> buildActivityCommentListParams(Object activityId, Object dynamicId, Object page, Object pageSize) {
        // A null dynamic_id is left out, so only activity_id and paging are sent.
        return params(TaskType.TaskType_DSLA_Activity_Comment_List, "activity_id", activityId, "dynamic_id", dynamicId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildActivityCommentSaveParams(Object userActivityId, Object selectedLessonId, Object commentId, Object content) {
        // A null comment_id is not sent.
        return params(TaskType.TaskType_DSLA_Activity_Comment_Save, "user_activity_id", userActivityId, "selected_lesson_id", selectedLessonId, "comment_id", commentId, "content", content);
    }

    public static HashMap<String, Object> buildActivityCurriculumParams(Object page, Object areaCode, Object type) {
        // No page_size field goes with this request.
        return params(TaskType.TaskOrMethod_Activity_Activity_Curriculum, "page", page, "area_code", areaCode, "type", type);
    }

    public static HashMap<String, Object> buildActivityDynamicDeleteParams(Object dynamicId) {
        // dynamic_id only; a null value leaves it out.
        return params(TaskType.TaskType_DSLA_Activity_Dynamic_Delete, "dynamic_id", dynamicId);
    }

    public static HashMap<String, Object> buildActivityDynamicDetailParams(Object id) {
        return params(TaskType.TaskType_DSLA_Activity_Dynamic_Detail, "id", id);
    }

    public static HashMap<String, Object> buildActivityFieldsParams(Object type) {
        // type is the only field.
        return params(TaskType.TaskType_ActivityFields, "type", type);
    }

    public static HashMap<String, Object> buildActivityHomeParams(Object areaCode, Object type) {
        // area_code and type are each left out when null.
        return params(TaskType.TaskOrMethod_Activity_Home, "area_code", areaCode, "type", type);
    }

    public static HashMap<String, Object> buildActivityInfoParams(Object id) {
        return params(TaskType.TaskType_ActivityInfo, "id", id);
    }

    public static HashMap<String, Object> buildAdClickCountParams(Object adId, Object adPosition, Object bannerPosition) {
        // The three positions go as given.
        return params(TaskType.TaskType_Api_Advertising_SaveAdvertisingClickCount, "ad_id", adId, "ad_position", adPosition, "banner_position", bannerPosition);
    }

    public static HashMap<String, Object> buildAddCartParams(Object goodsId, Object skuId, Object nums, Object cartId, Object buyNow) {
        // A null cart_id or buy_now is left out.
        return params(TaskType.TaskType_Add_Cart, "goods_id", goodsId, "sku_id", skuId, "nums", nums, "cart_id", cartId, "buy_now", buyNow);
    }

    public static HashMap<String, Object> buildAlbumBaseDataParams() {
        return params(TaskType.TaskType_Album_BaseData);
    }

    public static HashMap<String, Object> buildAlbumFileApprovalParams(Object ids, Object status) {
        // ids given as a List become JSON text; status goes as given.
        return params(TaskType.TaskType_Album_File_Approval, "ids", ids, "status", status);
    }

    public static HashMap<String, Object> buildAlbumFileDeleteParams(Object ids) {
        // ids given as a List become JSON text.
        return params(TaskType.TaskType_Album_File_Delete, "ids", ids);
    }

    public static HashMap<String, Object> buildAlbumFilePageParams(Object albumId, Object albumType, Object page, Object pageSize) {
        // A null album_type leaves that filter out.
        return params(TaskType.TaskType_Album_File_Page, "album_id", albumId, "album_type", albumType, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildAlbumFileSaveParams(Object albumId, Object content) {
        // content goes as given; a Collection becomes JSON text.
        return params(TaskType.TaskType_Album_File_Save, "album_id", albumId, "content", content);
    }

    public static HashMap<String, Object> buildAlbumGetParams(Object editAlbumId) {
        // The id goes under edit_album_id, not id.
        return params(TaskType.TaskType_Album_Get, "edit_album_id", editAlbumId);
    }

    public static HashMap<String, Object> buildAlbumListParams(Object yearId, Object mineOnly) {
        // A Boolean mine_only is sent as "true" or "false".
        return params(TaskType.TaskType_Album_List, "year_id", yearId, "mine_only", mineOnly);
    }

    public static HashMap<String, Object> buildAlbumSaveParams(Object albumId, Object albumName, Object albumType, Object downloadAuth, Object coverUrl, Object selectCodes, Object selectUserIds, Object scheduled, Object schedule, Object text) {
        // Ten fields; select_codes and select_user_ids given as Lists are sent as JSON text.
        return params(TaskType.TaskType_Album_Save, "album_id", albumId, "album_name", albumName, "album_type", albumType, "download_auth", downloadAuth, "cover_url", coverUrl, "select_codes", selectCodes, "select_user_ids", selectUserIds, "scheduled", scheduled, "schedule", schedule, "text", text);
    }

    public static HashMap<String, Object> buildAlbumSelectListParams(Object baseUrl) {
        // base_url is a form field, URL-encoded like every value and separate from the map's own
        // "url" key.
        return params(TaskType.TaskType_Album_SelectList, "base_url", baseUrl);
    }

    public static HashMap<String, Object> buildApiSearchParams(Object type, Object keyword, Object page, Object pageSize) {
        // page and page_size under the search type.
        return params(TaskType.TaskType_Api_Search, "type", type, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildApplicationPageParams(Object userId, Object assetType, Object recordType, Object status, Object keyword, Object page, Object pageSize) {
        // A non-null userId is sent as user_id and replaces the session's user_id; null lets send
        // add the session's.
        return params(TaskType.TaskType_Asset_Page_Application, "user_id", userId, "asset_type", assetType, "record_type", recordType, "status", status, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildApplyLostParams(Object source, Object applyId, Object borrowId, Object applyCount, Object positionId, Object applyRemark, Object fileArr) {
        // file_arr given as a List is sent as JSON text.
        return params(TaskType.TaskType_Asset_Apply_Lost, "source", source, "apply_id", applyId, "borrow_id", borrowId, "apply_count", applyCount, "position_id", positionId, "apply_remark", applyRemark, "file_arr", fileArr);
    }

    public static HashMap<String, Object> buildAssetApplicationPositionStockParams(Object recordId) {
        // record_id only.
        return params(TaskType.TaskType_Asset_List_Application_Position_Stock, "record_id", recordId);
    }

    public static HashMap<String, Object> buildAssetApplicationStatusParams(Object applicationId, Object status) {
        // application_id and status, each left out when null.
        return params(TaskType.TaskType_Asset_Update_Application_Status, "application_id", applicationId, "status", status);
    }

    public static HashMap<String, Object> buildAssetApplicationStockQuery(Object type, Object applicationId, Object label, Object userId) {
        // A non-null userId takes the place of the session's user_id.
        return params(TaskType.TaskType_Asset_Query_Application_Stock, "type", type, "application_id", applicationId, "label", label, "user_id", userId);
    }

    public static HashMap<String, Object> buildAssetApplyApplicationParams(Object applicationId, Object assetId, Object userId, Object applyCount, Object locationId, Object selectedType, Object useDate, Object selectedStartClass, Object selectedEndClass, Object startDate, Object endDate, Object remark, Object otherInfo) {
        // Thirteen fields; a given user_id overrides the session's, and nulls are left out.
        return params(TaskType.TaskType_Asset_Apply_Application, "application_id", applicationId, "asset_id", assetId, "user_id", userId, "apply_count", applyCount, "location_id", locationId, "selected_type", selectedType, "use_date", useDate, "selected_start_class", selectedStartClass, "selected_end_class", selectedEndClass, "start_date", startDate, "end_date", endDate, "remark", remark, "other_info", otherInfo);
    }

    public static HashMap<String, Object> buildAssetBorrowerApplicationParams(Object assetId) {
        return params(TaskType.TaskType_Asset_Get_Borrower_Application, "asset_id", assetId);
    }

    public static HashMap<String, Object> buildAssetBorrowParams(Object recordId, Object borrowerId, Object jsonArray) {
        // json_array goes as given; a JSONArray is sent as its JSON text through String.valueOf.
        return params(TaskType.TaskType_Asset_Borrow, "record_id", recordId, "borrower_id", borrowerId, "json_array", jsonArray);
    }

    public static HashMap<String, Object> buildAssetCheckAuthParams() {
        // A check request with no fields of its own.
        return params(TaskType.TaskType_Asset_Check_Auth);
    }

    public static HashMap<String, Object> buildAssetPageApplicationParams(Object userId, Object assetType, Object recordType, Object status, Object keyword, Object page, Object pageSize) {
        // Returns the map of buildApplicationPageParams.
        return buildApplicationPageParams(userId, assetType, recordType, status, keyword, page, pageSize);
    }

    public static HashMap<String, Object> buildAssetPositionStockParams(Object assetId) {
        // asset_id only.
        return params(TaskType.TaskType_Asset_List_Position_Stock, "asset_id", assetId);
    }

    public static HashMap<String, Object> buildAssetReturnParams(Object recordId, Object borrowerId, Object jsonArray) {
        // Same field set as buildAssetBorrowParams, under the return type.
        return params(TaskType.TaskType_Asset_Return, "record_id", recordId, "borrower_id", borrowerId, "json_array", jsonArray);
    }

    public static HashMap<String, Object> buildAssetStatsParams(Object type) {
        // type only.
        return params(TaskType.TaskType_Asset_Stats, "type", type);
    }

    public static HashMap<String, Object> buildAssetTreeClassificationParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Asset_List_Tree_Classification);
    }

    public static HashMap<String, Object> buildAssetTreePositionParams() {
        return params(TaskType.TaskType_Asset_List_Tree_Position);
    }

    public static HashMap<String, Object> buildAtteAbsenceCauseListParams() {
        // No fields of its own.
        return params(TaskType.TaskType_AtteAbsenceCauseList);
    }

    public static HashMap<String, Object> buildBaseDataParams() {
        // No fields of its own; the body holds at most the session fields.
        return params(TaskType.TaskType_BaseData);
    }

    public static HashMap<String, Object> buildBaseGoodsTypesParams(Object id) {
        // id only.
        return params(TaskType.TaskType_Get_Base_Goods_Types, "id", id);
    }

    public static HashMap<String, Object> buildBaseSubjectsParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_BaseSubjects);
    }

    public static HashMap<String, Object> buildBelvaRiaShareParams(Object account, Object title, Object content, Object createTime, Object shareUrl, Object cateName) {
        // Six share fields, each left out when null.
        return params(TaskType.TaskType_BelvaRiaShare, "account", account, "title", title, "content", content, "create_time", createTime, "share_url", shareUrl, "cate_name", cateName);
    }

    public static HashMap<String, Object> buildBindAccountParams(Object thType, Object thCode, Object opType, Object account, Object pwd, Object pwdNeedFormat, Object userType) {
        // pwd goes as given; pwd_need_format and user_type are sent as separate fields.
        return params(TaskType.TaskType_Bind_Account_th_user, "th_type", thType, "th_code", thCode, "op_type", opType, "account", account, "pwd", pwd, "pwd_need_format", pwdNeedFormat, "user_type", userType);
    }

    public static HashMap<String, Object> buildBindingAudiParams(Object psId, Object status) {
        // ps_id and status.
        return params(TaskType.TaskType_BindingAudi, "ps_id", psId, "status", status);
    }

    public static HashMap<String, Object> buildBorrowPageParams(Object assetId, Object page, Object pageSize) {
        // Three-argument overload: asset borrow records by asset_id.
        return params(TaskType.TaskType_Asset_Page_Return_Borrow, "asset_id", assetId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildBorrowPageParams(Object userId, Object childType, Object pageNum, Object pageSize) {
        // Four-argument overload: library borrow records; a given user_id replaces the session's.
        return params(TaskType.TaskType_Library_Page_Borrow, "user_id", userId, "child_type", childType, "page_num", pageNum, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildCalendarDeleteParams(Object eventId) {
        // event_id only.
        return params(TaskType.TaskType_Calendar_Delete, "event_id", eventId);
    }

    public static HashMap<String, Object> buildCalendarDetailParams(Object id, Object date) {
        // id together with a date.
        return params(TaskType.TaskType_Calendar_Detail, "id", id, "date", date);
    }

    public static HashMap<String, Object> buildCalendarGetParams(Object id) {
        return params(TaskType.TaskType_Calendar_Get, "id", id);
    }

    public static HashMap<String, Object> buildCalendarManageListParams(Object filterType, Object type, Object categoryFilter, Object subjectId, Object page, Object pageSize) {
        // Six filter and paging fields; nulls are left out.
        return params(TaskType.TaskTye_Calendar_Manage_List, "filter_type", filterType, "type", type, "category_filter", categoryFilter, "subject_id", subjectId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildCalendarMeetingAnalysisParams(Object url) {
        // The meeting link goes in the form as "url", separate from the map's own "url" key, which
        // send uses as the address.
        return params(TaskType.TaskType_Calendar_Analysis_Meeting_Info, "url", url);
    }

    public static HashMap<String, Object> buildCalendarMessageSaveParams(Object text, Object eventId) {
        // text and event_id.
        return params(TaskType.TaskType_Calendar_Messsage_Save, "text", text, "event_id", eventId);
    }

    public static HashMap<String, Object> buildCalendarSaveParams(Object name, Object subjectId, Object hostIds, Object type, Object userCodes, Object userIdsDefault, Object selectObjectDes) {
        // Seven fields; host_ids and user_codes given as Lists go as JSON text.
        return params(TaskType.TaskType_Calendar_Save, "name", name, "subject_id", subjectId, "host_ids", hostIds, "type", type, "user_codes", userCodes, "user_ids_default", userIdsDefault, "select_object_des", selectObjectDes);
    }

    public static HashMap<String, Object> buildCalendarStatusParams(Object eventId, Object isActive) {
        // is_active goes as given; a Boolean becomes "true" or "false".
        return params(TaskType.TaskType_Calendar_Update_Status, "event_id", eventId, "is_active", isActive);
    }

    public static HashMap<String, Object> buildCancelApplyParams(Object id) {
        // id under the cancel-lost type.
        return params(TaskType.TaskType_Asset_Cancel_Lost, "id", id);
    }

    public static HashMap<String, Object> buildCancelApprovalParams(Object id, Object status) {
        // id and status.
        return params(TaskType.TaskType_Asset_Update_Cancel_Status, "id", id, "status", status);
    }

    public static HashMap<String, Object> buildCardListParams() {
        // No fields; the body holds at most the session token and user_id.
        return params(TaskType.TaskType_Card_List);
    }

    public static HashMap<String, Object> buildCartCountParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Cart_count);
    }

    public static HashMap<String, Object> buildCartParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Cart);
    }

    public static HashMap<String, Object> buildChangeStudentPermissionsParams(Object studentId, Object type, Object switchValue) {
        // The switchValue argument is sent under the field name "switch".
        return params(TaskType.TaskType_User_ChangeStudentPermissions, "student_id", studentId, "type", type, "switch", switchValue);
    }

    public static HashMap<String, Object> buildChannelListParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_Channel_List, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildChannelNewParams(Object page, Object pageSize) {
        // page and page_size, as in the channel list above.
        return params(TaskType.TaskType_Channel_New, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildCheckBindMasterCardParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_CheckBindMasterCard);
    }

    public static HashMap<String, Object> buildCheckPayPwdParams(Object password) {
        // The pay password goes exactly as passed; no hashing happens here.
        return params(TaskType.TaskOrMethod_Check_Pay_Pwd, "password", password);
    }

    public static HashMap<String, Object> buildClassListParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Class_List);
    }

    public static HashMap<String, Object> buildClearVideoHistoryParams(Object recordType) {
        // record_type only.
        return params(TaskType.TaskType_Video_Clear_History, "record_type", recordType);
    }

    public static HashMap<String, Object> buildClientConfigParams() {
        // No fields of its own; its reply's "env" is what setEnv takes.
        return params(TaskType.TaskType_ClientConfig);
    }

    public static HashMap<String, Object> buildClientRemindParams() {
        // No fields of its own; its reply is what setSettings keeps.
        return params(TaskType.TaskType_ClientRemind);
    }

    public static HashMap<String, Object> buildCollectActivityParams(Object id) {
        // id only.
        return params(TaskType.TaskOrMethod_Activity_Collect, "id", id);
    }

    public static HashMap<String, Object> buildCollectCurriculumActivityParams(Object page) {
        // page with no page_size.
        return params(TaskType.TaskOrMethod_Activity_Collect_Curriculum, "page", page);
    }

    public static HashMap<String, Object> buildCommentGoodListParams(Object dataType, Object orderNumber) {
        // data_type and order_number.
        return params(TaskType.TaskType_Comment_Good_List, "data_type", dataType, "order_number", orderNumber);
    }

    public static HashMap<String, Object> buildCommentGuessLikeListParams() {
        return params(TaskType.TaskType_Comment_Guess_Like_List);
    }

    public static HashMap<String, Object> buildCommentReplyParams(Object content, Object dataId, Object dataType, Object eshopOrderItemId, Object replyId, Object starRating, Object isAnonymous, Object guessIds, Object imageIds) {
        // Nine fields; guess_ids and image_ids given as Lists go as JSON text.
        return params(TaskType.TaskType_Comment_Reply, "content", content, "data_id", dataId, "data_type", dataType, "eshop_order_item_id", eshopOrderItemId, "reply_id", replyId, "star_rating", starRating, "is_anonymous", isAnonymous, "guess_ids", guessIds, "image_ids", imageIds);
    }

    public static HashMap<String, Object> buildCommunityHotParams(Object page, Object pageSize, Object areaCode, Object type) {
        // Same fields as activityRecommendParams, under a community type.
        return params(TaskType.TaskType_GetCommunityLocalHot, "page", page, "page_size", pageSize, "area_code", areaCode, "type", type);
    }

    public static HashMap<String, Object> buildCommunityUserPageListParams(Object page, Object channelId) {
        // Same page and channel_id pair as activityUserPageParams.
        return params(TaskType.TaskType_GetCommunityUserPageList, "page", page, "channel_id", channelId);
    }

    public static HashMap<String, Object> buildCompaignListParams(Object classId, Object keyword, Object paramName) {
        // param_name is sent as an ordinary field like the others.
        return params(TaskType.TaskType_CompaignList, "class_id", classId, "keyword", keyword, "param_name", paramName);
    }

    public static HashMap<String, Object> buildCompaignMemberListParams(Object keyword, Object page) {
        // keyword and page, each left out when null.
        return params(TaskType.TaskType_CompaignMemberList, "keyword", keyword, "page", page);
    }

    public static HashMap<String, Object> buildConfirmEmailParams(Object email) {
        // email only.
        return params(TaskType.TaskType_UserConfirmEmail, "email", email);
    }

    public static HashMap<String, Object> buildConfirmPhoneParams(Object number, Object code, Object areaCode) {
        // number, code and area_code; confirmPhoneParams sends the number as tel_phone under the
        // registration type.
        return params(TaskType.TaskType_UserConfirmPhone, "number", number, "code", code, "area_code", areaCode);
    }

    public static HashMap<String, Object> buildCosTmpTokenParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Cos_Tmp_Token);
    }

    public static HashMap<String, Object> buildCouponActivityListParams(Object page, Object pageSize, Object userid) {
        // "userid" is a different name from the session's "user_id", so with session fields both
        // are sent.
        return params(TaskType.TaskType_Coupon_Activity_List, "page", page, "page_size", pageSize, "userid", userid);
    }

    public static HashMap<String, Object> buildCouponActivityParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Coupon_Activity);
    }

    public static HashMap<String, Object> buildCouponGroupListParams(Object userId, Object page, Object pageSize) {
        // user_id overrides the session's value only when not null.
        return params(TaskType.TaskType_Coupon_User_Coupon_Group_List, "user_id", userId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildCouponListNewParams(Object userId, Object status, Object pageIndex, Object pageSize) {
        // Pages with page_index rather than page; a non-null userId replaces the session's
        // user_id.
        return params(TaskType.TaskType_Coupon_User_Coupon_List_New, "user_id", userId, "status", status, "page_index", pageIndex, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildCreateCardParams(Object cardNumVal, Object expDate, Object cardCvc) {
        // Card number, expiry and CVC go as given, as form fields.
        return params(TaskType.TaskType_Create_Card, "card_num_val", cardNumVal, "exp_date", expDate, "card_cvc", cardCvc);
    }

    public static HashMap<String, Object> buildCurrentSchoolYearParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Get_Current_School_Year);
    }

    public static HashMap<String, Object> buildCurriculumNewParams(Object page, Object pageSize, Object areaCode) {
        // page, page_size and area_code.
        return params(TaskType.TaskType_Curriculum_New, "page", page, "page_size", pageSize, "area_code", areaCode);
    }

    public static HashMap<String, Object> buildDailyArticleCollectParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetDailyArticleCollect, "id", id);
    }

    public static HashMap<String, Object> buildDailyArticleDetailsParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetDailyArticleDetails, "id", id);
    }

    public static HashMap<String, Object> buildDailyAuthorListParams(Object page, Object keyword, Object classId, Object isFav, Object isSearch) {
        // Five fields; is_fav and is_search go as given, and nulls are left out.
        return params(TaskType.TaskType_GetDailyAuthorListParams, "page", page, "keyword", keyword, "class_id", classId, "is_fav", isFav, "is_search", isSearch);
    }

    public static HashMap<String, Object> buildDailyClassFilterParams(Object page, Object useCache, Object forceRefresh) {
        // Shares its task type with buildDailyClassListParams but sends page, use_cache and
        // force_refresh instead of the search fields.
        return params(TaskType.TaskType_GetDailyClassListParams, "page", page, "use_cache", useCache, "force_refresh", forceRefresh);
    }

    public static HashMap<String, Object> buildDailyClassListParams(Object page, Object keyword, Object classId, Object isFav, Object isTopic) {
        // The search form of the same type; is_topic is sent only when not null.
        return params(TaskType.TaskType_GetDailyClassListParams, "page", page, "keyword", keyword, "class_id", classId, "is_fav", isFav, "is_topic", isTopic);
    }

    public static HashMap<String, Object> buildDailyFavArticleParams(Object page, Object type) {
        // Uses the same task type as dailyFavArticleTypedParams, with only page and type.
        return params(TaskType.TaskType_GetDailyFavArticleListParams, "page", page, "type", type);
    }

    public static HashMap<String, Object> buildDailyHomeListParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_GetDailyHomeList);
    }

    public static HashMap<String, Object> buildDailyInterestSubmitParams() {
        // A submit with no fields of its own.
        return params(TaskType.TaskType_GetDailyInterestSubmit);
    }

    public static HashMap<String, Object> buildDailySettingParams(Object closeDailyFlag) {
        // close_daily_flag goes as given.
        return params(TaskType.TaskType_GetDailySetting, "close_daily_flag", closeDailyFlag);
    }

    public static HashMap<String, Object> buildDailyTagsParams(Object isAll, Object isUser) {
        // is_all and is_user.
        return params(TaskType.TaskType_GetDailyTagsParams, "is_all", isAll, "is_user", isUser);
    }

    public static HashMap<String, Object> buildDeleteBarrageParams(Object id) {
        // id only.
        return params(TaskType.TaskType_Video_DeleteBarrage, "id", id);
    }

    public static HashMap<String, Object> buildDevicesLogParams(Object studentId) {
        // student_id only; no user_id field is set here.
        return params(TaskType.TaskType_DevicesLog, "student_id", studentId);
    }

    public static HashMap<String, Object> buildDiaryCategoryCreateParams(Object activityCode, Object content, Object encodeImage) {
        // encode_image travels as text in the form body, URL-encoded like the other fields.
        return params(TaskType.TaskType_DiaryCategoryCreate, "activity_code", activityCode, "content", content, "encode_image", encodeImage);
    }

    public static HashMap<String, Object> buildDiaryCategoryParams() {
        // No fields of its own; loadInitialData sends it after login.
        return params(TaskType.TaskType_DiaryCategory);
    }

    public static HashMap<String, Object> buildDiaryCommentParams(Object diaryId, Object text, Object replyId) {
        // A null reply_id leaves it out.
        return params(TaskType.TaskType_DiaryComment, "diary_id", diaryId, "text", text, "reply_id", replyId);
    }

    public static HashMap<String, Object> buildDiaryConfirmParams(Object diaryId) {
        // diary_id only.
        return params(TaskType.TaskType_DiaryConfirm, "diary_id", diaryId);
    }

    public static HashMap<String, Object> buildDiaryCreateParams(Object hashMap) {
        // Fields come from a Map or JSONObject through putFields; any other object adds nothing.
        return putFields(params(TaskType.TaskType_DiaryCreate), hashMap);
    }

    public static HashMap<String, Object> buildDiaryDeleteParams(Object diaryId) {
        // diary_id only.
        return params(TaskType.TaskType_DiaryDelete, "diary_id", diaryId);
    }

    public static HashMap<String, Object> buildDiaryDetailParams(Object diaryId) {
        // diary_id only.
        return params(TaskType.TaskType_DiaryDetail, "diary_id", diaryId);
    }

    public static HashMap<String, Object> buildDiaryListParams(Object date, Object userId) {
        // A non-null userId becomes user_id and replaces the session's.
        return params(TaskType.TaskType_DiaryList, "date", date, "user_id", userId);
    }

    public static HashMap<String, Object> buildDiaryMoodAddParams(Object id, Object userId) {
        // id and user_id; a given user_id overrides the session's.
        return params(TaskType.TaskType_DiaryMoodAdd, "id", id, "user_id", userId);
    }

    public static HashMap<String, Object> buildDiaryQuestionDelParams(Object deletingId, Object userId) {
        // deleting_id with user_id.
        return params(TaskType.TaskType_DiaryQuestionDel, "deleting_id", deletingId, "user_id", userId);
    }

    public static HashMap<String, Object> buildDiaryQuestionEditParams(Object questionId, Object questionCateId, Object instId, Object question, Object userId) {
        // Five fields, with user_id among them.
        return params(TaskType.TaskType_DiaryQuestionEdit, "question_id", questionId, "question_cate_id", questionCateId, "inst_id", instId, "question", question, "user_id", userId);
    }

    public static HashMap<String, Object> buildDiaryQuestionMarkParams(Object userId, Object markingId, Object mark) {
        // marking_id and mark, with a user_id that overrides the session's when not null.
        return params(TaskType.TaskType_DiaryQuestionMark, "user_id", userId, "marking_id", markingId, "mark", mark);
    }

    public static HashMap<String, Object> buildDiaryQuestionsParams(Object userId, Object categoryId) {
        // category_id with user_id.
        return params(TaskType.TaskType_DiaryQuestions, "user_id", userId, "category_id", categoryId);
    }

    public static HashMap<String, Object> buildDiaryUpdateBgParams(Object userId, Object name) {
        // name and user_id.
        return params(TaskType.TaskType_DiaryUpdateBg, "user_id", userId, "name", name);
    }

    public static HashMap<String, Object> buildDiaryWeekScoreParams(Object userid, Object id) {
        // "userid" rather than "user_id", so the session's user_id is still added beside it.
        return params(TaskType.TaskType_DiaryWeekScore, "userid", userid, "id", id);
    }

    public static HashMap<String, Object> buildDslaActivityDynamicsParams(Object id) {
        // id only.
        return params(TaskType.TaskType_DSLA_Activity_Dynamics, "id", id);
    }

    public static HashMap<String, Object> buildDslaActivityGroupsParams(Object pageType) {
        // page_type only.
        return params(TaskType.TaskType_DSlA_Activity_Groups, "page_type", pageType);
    }

    public static HashMap<String, Object> buildDslaActivityLikeParams(Object type, Object sourceId, Object isLike) {
        // is_like goes as given.
        return params(TaskType.TaskType_DSLA_Activity_Like, "type", type, "source_id", sourceId, "is_like", isLike);
    }

    public static HashMap<String, Object> buildDslaActivityListParams(Object groupsId, Object status, Object pageIndex, Object pageSize) {
        // Pages with page_index and page_size.
        return params(TaskType.TaskType_DSLA_Activity_List, "groups_id", groupsId, "status", status, "page_index", pageIndex, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildDslaDynamicReleaseParams(Object dynamicId) {
        // dynamic_id only.
        return params(TaskType.TaskType_DSLA_Activity_Dynamic_Release, "dynamic_id", dynamicId);
    }

    public static HashMap<String, Object> buildDslaDynamicSaveParams(Object activityDynamicId, Object userActivityId, Object selectedLessonId, Object saveStatus, Object content, Object resources) {
        // resources given as a List go as JSON text; a null activity_dynamic_id is left out.
        return params(TaskType.TaskType_DSLA_Activity_Dynamic_Save, "activity_dynamic_id", activityDynamicId, "user_activity_id", userActivityId, "selected_lesson_id", selectedLessonId, "save_status", saveStatus, "content", content, "resources", resources);
    }

    public static HashMap<String, Object> buildDslaPlaySignParams(Object id) {
        // id only.
        return params(TaskType.TaskType_DSLA_Activity_getDslaPlaySign, "id", id);
    }

    public static HashMap<String, Object> buildDslaUploadSignParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_DSLA_Activity_getDslaUploadSign);
    }

    public static HashMap<String, Object> buildEShopBannerParams(Object position, Object schoolCode, Object type) {
        // position, school_code and type, each left out when null.
        return params(TaskType.TaskType_EShop_Banner, "position", position, "school_code", schoolCode, "type", type);
    }

    public static HashMap<String, Object> buildEShopChannelDataParams(Object id) {
        // Returns the map of getEShopChannelDataParams, with the id sent as channel_id.
        return getEShopChannelDataParams(id);
    }

    public static HashMap<String, Object> buildEShopCountParams(Object cartIds, Object expressId) {
        // cart_ids given as a List go as JSON text.
        return params(TaskType.TaskType_EShop_Count, "cart_ids", cartIds, "express_id", expressId);
    }

    public static HashMap<String, Object> buildEShopGoodsDetailsParams(Object id) {
        // id only.
        return params(TaskType.TaskType_EShopGoodsDetails, "id", id);
    }

    public static HashMap<String, Object> buildEShopGoodsListParams(Object channelId, Object goodsClassCodes, Object keyword, Object sortFilter, Object sortOrder, Object page, Object pageSize) {
        // Seven fields; goods_class_codes given as a List becomes JSON text.
        return params(TaskType.TaskType_V3_EShop_GoodsList, "channel_id", channelId, "goods_class_codes", goodsClassCodes, "keyword", keyword, "sort_filter", sortFilter, "sort_order", sortOrder, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildEShopIndexModulesParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_EShopIndexModules);
    }

    public static HashMap<String, Object> buildEShopIndexParams() {
        // No fields of its own; buildExternalEShopIndexParams below uses a different index task
        // type.
        return params(TaskType.TaskType_V3_EShop_Index);
    }

    public static HashMap<String, Object> buildExternalEShopIndexParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_EShopIndex);
    }

    public static HashMap<String, Object> buildEShopMenuParams(Object channelId) {
        // channel_id only.
        return params(TaskType.TaskType_V3_EShop_Memu, "channel_id", channelId);
    }

    public static HashMap<String, Object> buildEShopMerchantGoodsTypesParams(Object channelId) {
        // channel_id only.
        return params(TaskType.TaskType_V3_EShop_Merchant_Goods_Types, "channel_id", channelId);
    }

    public static HashMap<String, Object> buildEShopMoreParams(Object moduleId, Object type, Object page, Object pageSize) {
        // module_id, type and paging.
        return params(TaskType.TaskType_EShop_MORE, "module_id", moduleId, "type", type, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildEshopOrderDetailParams(Object tradeNo) {
        // trade_no only.
        return params(TaskType.TaskType_ShowEshopOrderDetail, "trade_no", tradeNo);
    }

    public static HashMap<String, Object> buildEShopPaySuccessRecommendParams(Object page, Object pageSize, Object code) {
        // Returns the map of getRecommendGoodsParams, so the code argument is sent as order_id.
        return getRecommendGoodsParams(page, pageSize, code);
    }

    public static HashMap<String, Object> buildEShopRecommendGoodsParams(Object pageNo, Object pageSize) {
        // Pages with page_no rather than page.
        return params(TaskType.TaskType_V3_EShop_Recommend_Goods_List, "page_no", pageNo, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildEshopReOrderParams(Object orderNumber) {
        // order_number only.
        return params(TaskType.TaskType_Eshop_ReOrder, "order_number", orderNumber);
    }

    public static HashMap<String, Object> buildExperienceParams(Object fromDiary, Object eid, Object userId, Object type, Object name, Object sdate, Object edate, Object params) {
        // Eight fields; the last argument is sent under ext_json, and a non-null userId replaces
        // the session's user_id.
        return params(TaskType.TaskType_ExperienceAdd, "from_diary", fromDiary, "eid", eid, "user_id", userId, "type", type, "name", name, "sdate", sdate, "edate", edate, "ext_json", params);
    }

    public static HashMap<String, Object> buildFavoriteAddOrDelParams(Object id, Object type) {
        // id and type.
        return params(TaskType.TaskType_V3_Favorite_Addordel, "id", id, "type", type);
    }

    public static HashMap<String, Object> buildFavoriteCancelActivityParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_V3_Favorite_Cannel_Activity, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildFavoriteCancelArticlesParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_V3_Favorite_Cannel_Articles, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildFavoriteCancelCurriculumParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_V3_Favorite_Cannel_Curriculum, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildFavoriteGoodsParams(Object pageNum, Object pageSize) {
        // Pages with page_num rather than page.
        return params(TaskType.TaskType_V3_Favorite_GOODS, "page_num", pageNum, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildFavUsersParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetDailySubmitFavUsersParams, "id", id);
    }

    public static HashMap<String, Object> buildFingerprintCheckParams(Object fingerprint) {
        // The fingerprint text, such as one from buildFingerprint, goes as given.
        return params(TaskType.TaskOrMethod_User_Check_Fingerprint, "fingerprint", fingerprint);
    }

    public static HashMap<String, Object> buildGetAuthParams(Object authCode) {
        // auth_code only.
        return params(TaskType.TaskType_User_GetAuth, "auth_code", authCode);
    }

    public static HashMap<String, Object> buildGetRatDataParams(Object userId) {
        // user_id overrides the session's when given.
        return params(TaskType.TaskType_Rat_Get_Rat_Data, "user_id", userId);
    }

    public static HashMap<String, Object> buildGetUsersParams(Object json) {
        // Returns the map of buildImUsersParams, with json sent under user_ids.
        return buildImUsersParams(json);
    }

    public static HashMap<String, Object> buildGoodsTypesParams(Object id) {
        // id only.
        return params(TaskType.TaskType_Get_Goods_Types, "id", id);
    }

    public static HashMap<String, Object> buildGoodsUrlParams(Object code) {
        // code only.
        return params(TaskType.TaskType_Get_Goods_Url, "code", code);
    }

    public static HashMap<String, Object> buildGradeListParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Grade_List);
    }

    public static HashMap<String, Object> buildGroupsListParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_GroupsList);
    }

    public static HashMap<String, Object> buildGroupsMembersParams(Object groupId, Object isAll, Object userType) {
        // group_id, is_all and user_type.
        return params(TaskType.TaskType_GroupsMembers, "group_id", groupId, "is_all", isAll, "user_type", userType);
    }

    public static HashMap<String, Object> buildHeartbeatParams(Object platform, Object hash) {
        // platform and hash go as given.
        return params(TaskType.TaskType_Api_AppHeartbeat, "platform", platform, "hash", hash);
    }

    public static HashMap<String, Object> buildHomeworkCreateParams(Object uploadBuffer, Object groupid, Object count) {
        // upload_buffer, groupid and count.
        return params(TaskType.TaskType_HomeworkCreate, "upload_buffer", uploadBuffer, "groupid", groupid, "count", count);
    }

    public static HashMap<String, Object> buildHomeworkDetailsParams(Object date, Object groupsId) {
        // date and groups_id.
        return params(TaskType.TaskType_Homework_Details, "date", date, "groups_id", groupsId);
    }

    public static HashMap<String, Object> buildImAgendaListParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_IM_Agenda_List, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildImAuthParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_IM_Get_Im_Auth);
    }

    public static HashMap<String, Object> buildImEndMessageParams(Object messageId) {
        // message_id only.
        return params(TaskType.TaskType_IM_End_Message_IM, "message_id", messageId);
    }

    public static HashMap<String, Object> buildImGroupListParams(Object messageId, Object pageType, Object keyword) {
        // message_id, page_type and keyword, each left out when null.
        return params(TaskType.TaskType_IM_Group_List, "message_id", messageId, "page_type", pageType, "keyword", keyword);
    }

    public static HashMap<String, Object> buildImListParams(Object lastId, Object page) {
        // Pages with last_id and page.
        return params(TaskType.TaskType_IM, "last_id", lastId, "page", page);
    }

    public static HashMap<String, Object> buildImMsgReadParams(Object messageId, Object destUser) {
        // message_id and dest_user.
        return params(TaskType.TaskType_IM_Msg_Read, "message_id", messageId, "dest_user", destUser);
    }

    public static HashMap<String, Object> buildImMuserContextGroupParams(Object page, Object pageSize, Object keyword) {
        // page, page_size and keyword.
        return params(TaskType.TaskType_IM_Muser_Context_Group, "page", page, "page_size", pageSize, "keyword", keyword);
    }

    public static HashMap<String, Object> buildImPushStatusParams(Object newPushStatus, Object token) {
        // A non-null token replaces the session token that send would add.
        return params(TaskType.TaskType_Update_Im_Push_Status, "new_push_status", newPushStatus, "token", token);
    }

    public static HashMap<String, Object> buildImReplySettingParams(Object ids, Object hours, Object hasAutoReply, Object replyContent) {
        // ids given as a List go as JSON text; hours and has_auto_reply go as given.
        return params(TaskType.TaskType_IM_Save_User_Reply_Setting, "ids", ids, "hours", hours, "has_auto_reply", hasAutoReply, "reply_content", replyContent);
    }

    public static HashMap<String, Object> buildImReplyTimePeriodParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_IM_List_Reply_Time_Period);
    }

    public static HashMap<String, Object> buildImUserContextListParams(Object page, Object pageSize, Object sendUserId, Object userId, Object message, Object dateFilter, Object keyword) {
        // Seven fields; a non-null userId replaces the session's user_id, and send_user_id is a
        // separate field.
        return params(TaskType.TaskType_IM_User_Context_List, "page", page, "page_size", pageSize, "send_user_id", sendUserId, "user_id", userId, "message", message, "date_filter", dateFilter, "keyword", keyword);
    }

    public static HashMap<String, Object> buildImUserListParams(Object messageId, Object type, Object keyword, Object groupId, Object userType, Object page, Object pageSize) {
        // Seven fields, paged with page.
        return params(TaskType.TaskType_IM_User_List, "message_id", messageId, "type", type, "keyword", keyword, "group_id", groupId, "user_type", userType, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildImUserMapsParams(Object users) {
        // users given as a List become JSON text.
        return params(TaskType.TaskType_IM_Get_User_Maps, "users", users);
    }

    public static HashMap<String, Object> buildImUserParams(Object messageId, Object userId) {
        // user_id overrides the session's when given.
        return params(TaskType.TaskType_IM_Get_User, "message_id", messageId, "user_id", userId);
    }

    public static HashMap<String, Object> buildImUserSigParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_IM_Get_User_Sig);
    }

    public static HashMap<String, Object> buildImUsersParams(Object userIds) {
        // user_ids only.
        return params(TaskType.TaskType_IM_Get_Users, "user_ids", userIds);
    }

    public static HashMap<String, Object> buildImUserTopParams(Object userId, Object isPinned) {
        // A given user_id replaces the session's; is_pinned goes as given.
        return params(TaskType.TaskType_IM_User_Top, "user_id", userId, "is_pinned", isPinned);
    }

    public static HashMap<String, Object> buildKeywordDeleteParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Keyword_Delete);
    }

    public static HashMap<String, Object> buildKeywordSaveParams(Object keyword) {
        // keyword only.
        return params(TaskType.TaskType_Keyword_Save, "keyword", keyword);
    }

    public static HashMap<String, Object> buildLibraryBorrowCheckParams(Object userId, Object bookCode, Object scanType) {
        // user_id, book_code and scan_type.
        return params(TaskType.TaskType_Library_Teacher_Check_Borrow, "user_id", userId, "book_code", bookCode, "scan_type", scanType);
    }

    public static HashMap<String, Object> buildLibraryBorrowPageParams(Object userId, Object childType, Object pageNo, Object pageSize) {
        // Returns the map of the four-argument buildBorrowPageParams, with pageNo sent as
        // page_num.
        return buildBorrowPageParams(userId, childType, pageNo, pageSize);
    }

    public static HashMap<String, Object> buildLibraryClassificationPageParams(Object childId, Object keyword, Object page, Object pageSize) {
        // child_id and keyword, with paging.
        return params(TaskType.TaskType_Library_Page_By_Classification, "child_id", childId, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildLibraryFavoriteParams(Object bookId, Object isFavorite) {
        // book_id and is_favorite.
        return params(TaskType.TaskType_Library_Favorite, "book_id", bookId, "is_favorite", isFavorite);
    }

    public static HashMap<String, Object> buildLibraryHomeParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Library_Home);
    }

    public static HashMap<String, Object> buildLibraryMyStatsParams(Object userId) {
        // user_id overrides the session's when given.
        return params(TaskType.TaskType_Library_My_Stats, "user_id", userId);
    }

    public static HashMap<String, Object> buildLibraryRankPageParams(Object selectedClassId, Object page, Object pageSize) {
        // selected_class_id with paging.
        return params(TaskType.TaskType_Library_Page_By_Rank, "selected_class_id", selectedClassId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildLibraryReturnBookParams(Object stockIdArray) {
        // stock_id_array given as a List travels as JSON text.
        return params(TaskType.TaskType_Library_Teacher_Return_Book, "stock_id_array", stockIdArray);
    }

    public static HashMap<String, Object> buildLibraryReturnCheckParams(Object userId) {
        // user_id only, replacing the session's when not null.
        return params(TaskType.TaskType_Library_Teacher_Check_Return, "user_id", userId);
    }

    public static HashMap<String, Object> buildLibraryUpdateSingleCycleParams(Object cycleCountItemId, Object userId) {
        // Same fields as buildSingleCycleParams, under the library type.
        return params(TaskType.TaskType_Library_Update_Single_Cycle, "cycle_count_item_id", cycleCountItemId, "user_id", userId);
    }

    public static HashMap<String, Object> buildLibraryUserMessageListParams(Object classType, Object pageNo, Object pageSize) {
        // Pages with page_no.
        return params(TaskType.TaskType_Library_User_Message_List, "class_type", classType, "page_no", pageNo, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildLikeOrCollectParams(Object operType, Object programmeId) {
        // oper_type and programme_id.
        return params(TaskType.TaskType_Video_Save_Programme_Like_Or_Collect, "oper_type", operType, "programme_id", programmeId);
    }

    public static HashMap<String, Object> buildLostApprovalParams(Object id, Object status) {
        // id and status.
        return params(TaskType.TaskType_Asset_Update_Lost_Status, "id", id, "status", status);
    }

    public static HashMap<String, Object> buildLostPageParams(Object userId, Object childType, Object pageNum, Object pageSize) {
        // Pages with page_num; a given user_id replaces the session's.
        return params(TaskType.TaskType_Library_Page_Lost, "user_id", userId, "child_type", childType, "page_num", pageNum, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildMasterCardPaySubmitParams(Object amount, Object subject, Object orderNo, Object cardNo, Object expiry, Object cvv) {
        // Card details go as given, as form fields.
        return params(TaskType.TaskType_MasterCard_Pay_Submit, "amount", amount, "subject", subject, "order_no", orderNo, "card_no", cardNo, "expiry", expiry, "cvv", cvv);
    }

    public static HashMap<String, Object> buildMasterParentResetParams(Object parentUserId, Object childId) {
        // parent_user_id and child_id.
        return params(TaskType.TaskType_userMasterParentReset, "parent_user_id", parentUserId, "child_id", childId);
    }

    public static HashMap<String, Object> buildMeetingStatusParams(Object meetingId) {
        // meeting_id only.
        return params(TaskType.TaskType_Meeting_Status, "meeting_id", meetingId);
    }

    public static HashMap<String, Object> buildMeetingUpdateParams(Object meetingId) {
        // meeting_id only.
        return params(TaskType.TaskTYpe_Meeting_Update, "meeting_id", meetingId);
    }

    public static HashMap<String, Object> buildMerchantIndexParams(Object merchantsCode, Object schoolCode) {
        // merchants_code and school_code, the pair getMerchantsInfoParams sends under another
        // type.
        return params(TaskType.TaskType_MerchantIndex, "merchants_code", merchantsCode, "school_code", schoolCode);
    }

    public static HashMap<String, Object> buildMyAttendanceListParams(Object userId, Object dateFrom, Object dateTo) {
        // user_id, date_from and date_to.
        return params(TaskType.TaskType_My_Atte_List, "user_id", userId, "date_from", dateFrom, "date_to", dateTo);
    }

    public static HashMap<String, Object> buildMyCalendarParams(Object startDate, Object endDate) {
        // start_date and end_date.
        return params(TaskType.TaskType_Calendar_My, "start_date", startDate, "end_date", endDate);
    }

    public static HashMap<String, Object> buildMyCalendarSearchParams(Object keyword, Object page, Object pageSize) {
        // keyword with paging.
        return params(TaskType.TaskType_Calendar_Search_My, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildMyStatsParams(Object userId) {
        // user_id overrides the session's when given.
        return params(TaskType.TaskType_Asset_My_Stats, "user_id", userId);
    }

    public static HashMap<String, Object> buildNewActivityParams(Object page, Object pageSize, Object areaCode) {
        // page, page_size and area_code.
        return params(TaskType.TaskType_Activity_New, "page", page, "page_size", pageSize, "area_code", areaCode);
    }

    public static HashMap<String, Object> buildNoticeGoodsParams(Object goodsIds) {
        // goods_ids only.
        return params(TaskType.TaskType_Notice_Goods, "goods_ids", goodsIds);
    }

    public static HashMap<String, Object> buildNoticeParams(Object tabType, Object groupsId, Object lastId) {
        // Pages with last_id rather than page.
        return params(TaskType.TaskType_Notice, "tab_type", tabType, "groups_id", groupsId, "last_id", lastId);
    }

    public static HashMap<String, Object> buildNoticeQuestionParams(Object noticeId) {
        // notice_id only.
        return params(TaskType.TaskType_NoticeQuestion, "notice_id", noticeId);
    }

    public static HashMap<String, Object> buildNoticeReplyParams(Object noticeId, Object replyAnswers, Object replyCode, Object annexFiles) {
        // reply_answers given as a list of reply beans is sent as its JSON text by encodeFields.
        return params(TaskType.TaskType_NoticeReply, "notice_id", noticeId, "reply_answers", replyAnswers, "reply_code", replyCode, "annex_files", annexFiles);
    }

    public static HashMap<String, Object> buildOrderActivitySubmitParams(Object id, Object priceId, Object dataList, Object addressId, Object username, Object address, Object phone, Object email, Object remark) {
        // Nine fields; data_list given as a List becomes JSON text.
        return params(TaskType.TaskType_OrderActivitySubmit, "id", id, "price_id", priceId, "data_list", dataList, "address_id", addressId, "username", username, "address", address, "phone", phone, "email", email, "remark", remark);
    }

    public static HashMap<String, Object> buildOrderAmountParams(Object orderId, Object payCode, Object couponId) {
        // coupon_id is left out when null.
        return params(TaskType.TaskType_Order_Amount, "order_id", orderId, "pay_code", payCode, "coupon_id", couponId);
    }

    public static HashMap<String, Object> buildOrderCancelParams(Object tradeNo, Object reason, Object remark) {
        // trade_no, reason and remark.
        return params(TaskType.TaskType_Order_Cancel, "trade_no", tradeNo, "reason", reason, "remark", remark);
    }

    public static HashMap<String, Object> buildOrderCauseParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Order_Cause);
    }

    public static HashMap<String, Object> buildOrderCheckinParams(Object cardNum) {
        // card_num only.
        return params(TaskType.TaskType_Order_Checkiin, "card_num", cardNum);
    }

    public static HashMap<String, Object> buildOrderSubmitParams(Object cartIds, Object orderSource, Object userEmail, Object userPhone, Object userId, Object userName, Object userAddress, Object cabinetCode, Object expressId, Object remark) {
        // Ten fields; a non-null userId replaces the session's user_id.
        return params(TaskType.TaskType_Order_Submit, "cart_ids", cartIds, "order_source", orderSource, "user_email", userEmail, "user_phone", userPhone, "user_id", userId, "user_name", userName, "user_address", userAddress, "cabinet_code", cabinetCode, "express_id", expressId, "remark", remark);
    }

    public static HashMap<String, Object> buildParentStudentsNumParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_UserParentStudentsNum);
    }

    public static HashMap<String, Object> buildPayChannelParams(Object orderId) {
        // order_id only.
        return params(TaskType.TaskType_Pay_Channel, "order_id", orderId);
    }

    public static HashMap<String, Object> buildPayQueryPagedParams(Object pageType, Object page) {
        // page_type and page.
        return params(TaskType.TaskType_Pay_Query, "page_type", pageType, "page", page);
    }

    public static HashMap<String, Object> buildPayQueryParams(Object orderId) {
        // order_id only.
        return params(TaskType.TaskType_Order_Pay_Query, "order_id", orderId);
    }

    public static HashMap<String, Object> buildPhoneVcodeParams(Object phoneCode, Object phone, Object type) {
        // phone_code, phone and type.
        return params(TaskType.TaskType_UserPhoneVcode, "phone_code", phoneCode, "phone", phone, "type", type);
    }

    public static HashMap<String, Object> buildPlaySignParams(Object url) {
        // The video url is a form field, separate from the map's own "url" key.
        return params(TaskType.TaskType_Video_V2_GetPlaySign, "url", url);
    }

    public static HashMap<String, Object> buildPushMsgReadStatusParams(Object ids) {
        // ids only.
        return params(TaskType.TaskType_Pushmsg_Update_Msg_Read_Status, "ids", ids);
    }

    public static HashMap<String, Object> buildPushStatusParams(Object pushStatus) {
        // push_status only.
        return params(TaskType.TaskType_Update_Push_Status, "push_status", pushStatus);
    }

    public static HashMap<String, Object> buildQrCodeParams(Object userId, Object relationType) {
        // user_id overrides the session's when given.
        return params(TaskType.TaskType_GenQrCode, "user_id", userId, "relation_type", relationType);
    }

    public static HashMap<String, Object> buildRegionListParams(Object areaCode, Object parentCode, Object level) {
        // Three fields; regionListParams returns the same map.
        return params(TaskType.TaskType_User_RegionList, "area_code", areaCode, "parent_code", parentCode, "level", level);
    }

    public static HashMap<String, Object> buildRelatedVideoListParams(Object videoId, Object pageSize, Object pageIndex) {
        // Pages with page_size and page_index.
        return params(TaskType.TaskType_Video_Related_Video_List, "video_id", videoId, "page_size", pageSize, "page_index", pageIndex);
    }

    public static HashMap<String, Object> buildRelieveCardParams(Object cardId) {
        // card_id only.
        return params(TaskType.TaskType_Relieve_Card, "card_id", cardId);
    }

    public static HashMap<String, Object> buildRenewPageParams(Object userId, Object childType, Object pageNum, Object pageSize) {
        // Pages with page_num; a given user_id replaces the session's.
        return params(TaskType.TaskType_Library_Page_Renew, "user_id", userId, "child_type", childType, "page_num", pageNum, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildReservePageParams(Object userId, Object childType, Object pageNum, Object pageSize) {
        // Pages with page_num; a given user_id replaces the session's.
        return params(TaskType.TaskType_Library_Page_Reserve, "user_id", userId, "child_type", childType, "page_num", pageNum, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildResetPwdVcodeParams(Object schoolCode, Object username, Object phone, Object userType, Object areaCode) {
        // Five fields, with the name sent as username rather than account.
        return params(TaskType.TaskType_ResetPwdVcode, "school_code", schoolCode, "username", username, "phone", phone, "user_type", userType, "area_code", areaCode);
    }

    public static HashMap<String, Object> buildSaveLangParams(Object pendingLangCode, Object userId) {
        // A given user_id overrides the session's.
        return params(TaskType.TaskType_Save_Lang, "pending_lang_code", pendingLangCode, "user_id", userId);
    }

    public static HashMap<String, Object> buildSaveSkillLevelParams(Object tagClassId, Object tagClassGroupId, Object skillLevelId, Object largeTagId) {
        // Four ids, each left out when null.
        return params(TaskType.TaskType_Tags_Save_User_Skill_Level, "tag_class_id", tagClassId, "tag_class_group_id", tagClassGroupId, "skill_level_id", skillLevelId, "large_tag_id", largeTagId);
    }

    public static HashMap<String, Object> buildSaveUserAddressParams(Object addressId, Object email, Object phone, Object address, Object name, Object isDefualt) {
        // Six address fields, each left out when null.
        return params(TaskType.TaskType_Save_Or_Update_User_Address, "address_id", addressId, "email", email, "phone", phone, "address", address, "name", name, "is_defualt", isDefualt);
    }

    public static HashMap<String, Object> buildSchoolClassesParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_SchoolClzs);
    }

    public static HashMap<String, Object> buildSchoolDeptsChangeParams(Object id) {
        // id only.
        return params(TaskType.TaskType_UserSchoolDeptsChange, "id", id);
    }

    public static HashMap<String, Object> buildSchoolDeptsParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_UserSchoolDepts);
    }

    public static HashMap<String, Object> buildSchoolIconParams(Object type, Object schoolCode) {
        // type and school_code.
        return params(TaskType.TaskType_School_Icon, "type", type, "school_code", schoolCode);
    }

    public static HashMap<String, Object> buildSchoolSubjectsParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_School_Subjects);
    }

    public static HashMap<String, Object> buildSchoolTeachersParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_School_Teachers);
    }

    public static HashMap<String, Object> buildSchoolTermParams(Object baseSchoolYearId) {
        // base_school_year_id only.
        return params(TaskType.TaskType_SchoolTerm, "base_school_year_id", baseSchoolYearId);
    }

    public static HashMap<String, Object> buildSchoolTermsParams() {
        // No fields of its own; loadInitialData sends it.
        return params(TaskType.TaskType_SchoolTerms);
    }

    public static HashMap<String, Object> buildSearchGroupsMembersParams(Object groupsId, Object isAll, Object searchName) {
        // groupsId is sent as group_id, as in buildGroupsMembersParams.
        return params(TaskType.TaskType_SearchGroupsMembers, "group_id", groupsId, "is_all", isAll, "search_name", searchName);
    }

    public static HashMap<String, Object> buildSearchIndexParams(Object keyword) {
        // keyword only.
        return params(TaskType.TaskType_Api_Search_Index, "keyword", keyword);
    }

    public static HashMap<String, Object> buildSetCompleteStateParams(Object orderId) {
        // order_id only.
        return params(TaskType.TaskType_Set_Complete_State, "order_id", orderId);
    }

    public static HashMap<String, Object> buildSetReadUserParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_SetReadUser);
    }

    public static HashMap<String, Object> buildSignInGroupListParams(Object groupId, Object page, Object pageSize) {
        // signInGroupListParams returns this same map.
        return params(TaskType.TaskType_Admissions_Sign_In_Group_List, "group_id", groupId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildSignInInfoParams(Object recordId) {
        // record_id only.
        return params(TaskType.TaskType_Admissions_Sign_In_Info, "record_id", recordId);
    }

    public static HashMap<String, Object> buildSignInSearchParams(Object keyword, Object date, Object page, Object pageSize) {
        // keyword, date and paging.
        return params(TaskType.TaskType_Admissions_Sign_In_Search, "keyword", keyword, "date", date, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildSingleCycleParams(Object cycleCountItemId, Object userId) {
        // cycle_count_item_id with user_id, under the asset type.
        return params(TaskType.TaskType_Asset_Update_Single_Cycle, "cycle_count_item_id", cycleCountItemId, "user_id", userId);
    }

    public static HashMap<String, Object> buildSingleSignInParams(Object recordId) {
        // record_id only.
        return params(TaskType.TaskType_Admissions_Sign_In_Single_Sign_In, "record_id", recordId);
    }

    public static HashMap<String, Object> buildStudentDreamSaveParams(Object stuId, Object dreamName, Object picUrl) {
        // The student is sent as stu_id rather than student_id.
        return params(TaskType.TaskType_UserSaveStudentDream, "stu_id", stuId, "dream_name", dreamName, "pic_url", picUrl);
    }

    public static HashMap<String, Object> buildSubmitOrderParams(Object buyNoticeId, Object snapupCode, Object addressId) {
        // buy_notice_id, snapup_code and address_id.
        return params(TaskType.TaskType_Submit_Order, "buy_notice_id", buyNoticeId, "snapup_code", snapupCode, "address_id", addressId);
    }

    public static HashMap<String, Object> buildSubmitTagsParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetDailySubmitTagsParams, "id", id);
    }

    public static HashMap<String, Object> buildTagClassListParams(Object id) {
        // id only.
        return params(TaskType.TaskType_Tags_Class_List, "id", id);
    }

    public static HashMap<String, Object> buildTagDataListParams(Object tagClassId, Object tagClassGroupId, Object levelId, Object tagDirectoryId, Object type, Object page, Object pageSize) {
        // Seven fields, each left out when null.
        return params(TaskType.TaskType_Tags_Tag_Data_List, "tag_class_id", tagClassId, "tag_class_group_id", tagClassGroupId, "level_id", levelId, "tag_directory_id", tagDirectoryId, "type", type, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildTagHomeParams(Object tagClassId, Object levelId, Object directoryId) {
        // Uses directory_id, where buildTagDataListParams uses tag_directory_id.
        return params(TaskType.TaskType_Tags_Tag_Home, "tag_class_id", tagClassId, "level_id", levelId, "directory_id", directoryId);
    }

    public static HashMap<String, Object> buildTagLevelListParams(Object tagClassGroupId, Object tagClassId) {
        // tag_class_group_id and tag_class_id.
        return params(TaskType.TaskType_Tags_Tag_level_List, "tag_class_group_id", tagClassGroupId, "tag_class_id", tagClassId);
    }

    public static HashMap<String, Object> buildTapAndGoPayParams(Object tapAndGoOrderData) {
        // tap_and_go_order_data goes as given; a JSONObject is sent as its JSON text.
        return params(TaskType.TaskType_SubmitTapAndGoPay, "tap_and_go_order_data", tapAndGoOrderData);
    }

    public static HashMap<String, Object> buildTeacherReplyParams(Object noticeId, Object teacherReplies, Object replyType, Object studentId, Object noticeStudentId, Object annexFiles) {
        // teacher_replies given as a List of beans becomes JSON text.
        return params(TaskType.TaskType_TeacherReply, "notice_id", noticeId, "teacher_replies", teacherReplies, "reply_type", replyType, "student_id", studentId, "notice_student_id", noticeStudentId, "annex_files", annexFiles);
    }

    public static HashMap<String, Object> buildTopicCurriculumPageParams(Object topicId, Object page, Object pageSize) {
        // topic_id with paging.
        return params(TaskType.TaskType_Topic_Find_Topic_Curriculm_Page, "topic_id", topicId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildTopicPageParams(Object topicId, Object page, Object pageSize) {
        // topic_id with paging.
        return params(TaskType.TaskType_Find_Topic_Url_Page, "topic_id", topicId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildUnbindingParams(Object delParentId, Object childId) {
        // del_parent_id and child_id.
        return params(TaskType.TaskType_UserUnBinding, "del_parent_id", delParentId, "child_id", childId);
    }

    public static HashMap<String, Object> buildUpdateGroupsParams(Object groupId, Object admin, Object parent, Object student) {
        // admin, parent and student, each left out when null.
        return params(TaskType.TaskType_UpdateGroups, "group_id", groupId, "admin", admin, "parent", parent, "student", student);
    }

    public static HashMap<String, Object> buildUpdateLoginParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_UpdateLogin);
    }

    public static HashMap<String, Object> buildUpdateMsgReadStatusParams(Object messageId, Object userId, Object studentUserId) {
        // A given user_id overrides the session's; student_user_id is a separate field.
        return params(TaskType.TaskType_Update_Msg_Read_Status, "message_id", messageId, "user_id", userId, "student_user_id", studentUserId);
    }

    public static HashMap<String, Object> buildUpdateRegionParams(Object regionCode) {
        // region_code only.
        return params(TaskType.TaskType_User_UpdateUserRegion, "region_code", regionCode);
    }

    public static HashMap<String, Object> buildUploadFileParams(Object file, Object fileName) {
        // The name field is "fileName", in camel case.
        return params(TaskType.TaskType_Uploadfile, "file", file, "fileName", fileName);
    }

    public static HashMap<String, Object> buildDailyUploadFileParams(Object file, Object fileName) {
        // Same fields as buildUploadFileParams, under the daily upload type.
        return params(TaskType.TaskTYpe_UpLoadfileDialy, "file", file, "fileName", fileName);
    }

    public static HashMap<String, Object> buildUploadSignParams(Object type) {
        // type only.
        return params(TaskType.TaskType_Video_V2_GetUploadSign, "type", type);
    }

    public static HashMap<String, Object> buildUserAddressPageParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Query_User_Address_Page);
    }

    public static HashMap<String, Object> buildUserAuthParams(Object authCode) {
        // Returns the map of buildGetAuthParams.
        return buildGetAuthParams(authCode);
    }

    public static HashMap<String, Object> buildUserBindingParams(Object parentName, Object id, Object relateId, Object areaCode, Object parentPhone, Object pwd, Object isUser, Object phoneConfirmed) {
        // Eight fields; pwd is sent as passed.
        return params(TaskType.TaskType_UserBinding, "parent_name", parentName, "id", id, "relate_id", relateId, "area_code", areaCode, "parent_phone", parentPhone, "pwd", pwd, "is_user", isUser, "phone_confirmed", phoneConfirmed);
    }

    public static HashMap<String, Object> buildUserChangeStuParams(Object selectedUserId) {
        // selected_user_id only.
        return params(TaskType.TaskType_UserChangeStu, "selected_user_id", selectedUserId);
    }

    public static HashMap<String, Object> buildUserCodeParams(Object userType, Object userId) {
        // user_type and user_id.
        return params(TaskType.TaskType_User_Code, "user_type", userType, "user_id", userId);
    }

    public static HashMap<String, Object> buildUserFindSubAccountParams(Object selectedClassId, Object sponsorId, Object selectedTagIds, Object page, Object pageSize) {
        // selected_tag_ids given as a List go as JSON text.
        return params(TaskType.TaskType_User_Find_SubAccount, "selected_class_id", selectedClassId, "sponsor_id", sponsorId, "selected_tag_ids", selectedTagIds, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildUserGenVcodeParams(Object account) {
        // account only.
        return params(TaskType.TaskType_userGenVcode, "account", account);
    }

    public static HashMap<String, Object> buildUserInfoParams(Object userid, Object isDetail) {
        // "userid" and the session's "user_id" can both be sent.
        return params(TaskType.TaskType_UserInfo, "userid", userid, "is_detail", isDetail);
    }

    public static HashMap<String, Object> buildUserListParams(Object messageId, Object type, Object keyword, Object groupId, Object userType, Object pageIndex, Object pageSize) {
        // Returns the map of buildImUserListParams, with pageIndex sent as page.
        return buildImUserListParams(messageId, type, keyword, groupId, userType, pageIndex, pageSize);
    }

    public static HashMap<String, Object> buildUserLoginUnlockParams(Object account, Object code) {
        // account and code.
        return params(TaskType.TaskType_userLoginUnlock, "account", account, "code", code);
    }

    public static HashMap<String, Object> buildUserLogoutParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_UserLogout);
    }

    public static HashMap<String, Object> buildUserMaintainFlagParams() {
        // Carries only its task type.
        return params(TaskType.TaskOrMethod_User_Maintain_Flag);
    }

    public static HashMap<String, Object> buildUserMasterParentSetParams(Object parentId, Object childId) {
        // parent_id and child_id.
        return params(TaskType.TaskType_userMasterParentSet, "parent_id", parentId, "child_id", childId);
    }

    public static HashMap<String, Object> buildUserMessageListParams(Object type, Object pageNum, Object pageSize) {
        // type, paged with page_num.
        return params(TaskType.TaskType_Asset_User_Message_List, "type", type, "page_num", pageNum, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildUserReplySettingParams(Object userId) {
        // user_id overrides the session's when given.
        return params(TaskType.TaskType_IM_Get_User_Reply_Setting, "user_id", userId);
    }

    public static HashMap<String, Object> buildVideoBarrageReplyListParams(Object videoId, Object sortType, Object pageSize, Object pageIndex, Object meFilterType) {
        // Five fields, each left out when null.
        return params(TaskType.TaskType_Video_Barrage_Reply_List, "video_id", videoId, "sort_type", sortType, "page_size", pageSize, "page_index", pageIndex, "me_filter_type", meFilterType);
    }

    public static HashMap<String, Object> buildVideoCategoryListParams(Object ids) {
        // ids only.
        return params(TaskType.TaskType_Video_CategoryList, "ids", ids);
    }

    public static HashMap<String, Object> buildVideoHomeParams(Object phaseId, Object phaseCodes, Object page, Object pageSize) {
        // phase_id and phase_codes with paging.
        return params(TaskType.TaskType_Video_Home, "phase_id", phaseId, "phase_codes", phaseCodes, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildVideoListParams(Object type, Object keyword, Object page, Object pageSize) {
        // type, keyword and paging.
        return params(TaskType.TaskType_Video_List, "type", type, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildVideoMessageListParams(Object isRead, Object page, Object pageSize) {
        // A null is_read drops that filter.
        return params(TaskType.TaskType_Video_Message_List, "is_read", isRead, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildVideoMessageReadStatusParams(Object id, Object userId, Object studentUserId) {
        // A given user_id overrides the session's; student_user_id is separate.
        return params(TaskType.TaskType_Video_Message_Update_Msg_Read_Status, "id", id, "user_id", userId, "student_user_id", studentUserId);
    }

    public static HashMap<String, Object> buildVideoPhaseListParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Video_PhaseList);
    }

    public static HashMap<String, Object> buildVideoProgrammeHistoryParams(Object pageIndex, Object pageSize) {
        // Pages with page_index.
        return params(TaskType.TaskType_Video_Programme_History, "page_index", pageIndex, "page_size", pageSize);
    }

    public static HashMap<String, Object> buildVideoProgrammeInfoParams(Object programmeId, Object page, Object pageSize, Object sortOrder) {
        // Sends programme_id; videoInfoParams sends the same type with video_id.
        return params(TaskType.TaskType_Video_Programme_Info, "programme_id", programmeId, "page", page, "page_size", pageSize, "sort_order", sortOrder);
    }

    public static HashMap<String, Object> buildVideoQuestionListParams(Object questionId) {
        // Returns the map of questionListParams, with the argument sent as video_id.
        return questionListParams(questionId);
    }

    public static HashMap<String, Object> buildVideoShareListParams(Object id) {
        // id only.
        return params(TaskType.TaskType_Video_Share_List, "id", id);
    }

    public static HashMap<String, Object> buildVideoStatusParams() {
        // Same type as statusParams, but without video_id.
        return params(TaskType.TaskType_Video_FindVideoStatus);
    }

    public static HashMap<String, Object> buildVideoSubjectListParams(Object phaseCodes, Object schoolCode) {
        // phase_codes and school_code.
        return params(TaskType.TaskType_Video_SubjectList, "phase_codes", phaseCodes, "school_code", schoolCode);
    }

    public static HashMap<String, Object> buildVideoUnderstandParams(Object id, Object text) {
        // id and text.
        return params(TaskType.TaskType_Video_Understand, "id", id, "text", text);
    }

    public static HashMap<String, Object> buildVideoUnitListParams(Object ids) {
        // ids only.
        return params(TaskType.TaskType_Video_UnitList, "ids", ids);
    }

    public static HashMap<String, Object> buildVodConfigParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Video_GetSchoolVodConfig);
    }

    public static HashMap<String, Object> buildWipeoutParams(Object deviceId) {
        // device_id only.
        return params(TaskType.TaskType_UserWipeout, "device_id", deviceId);
    }

    public static HashMap<String, Object> buildZeroPayOrderParams(Object orderId, Object couponId, Object payCode) {
        // order_id, coupon_id and pay_code.
        return params(TaskType.TaskType_Order_SubmitZeroPay, "order_id", orderId, "coupon_id", couponId, "pay_code", payCode);
    }

    public static HashMap<String, Object> checkThirdUserParams(Object thType, Object thCode) {
        // th_type and th_code.
        return params(TaskType.TaskType_Check_th_user, "th_type", thType, "th_code", thCode);
    }

    public static HashMap<String, Object> collectMedia(Object activityId, Object mediaType, Object mediaId, Object isCollected) {
        // Same type and fields as buildActivityCollectParams: mediaType goes as type and mediaId
        // as source_id.
        return params(TaskType.TaskType_DSLA_Activity_Collect, "activity_id", activityId, "type", mediaType, "source_id", mediaId, "is_collect", isCollected);
    }

    public static HashMap<String, Object> collectParams(Object videoId) {
        // video_id only.
        return params(TaskType.TaskType_Video_Collect, "video_id", videoId);
    }

    public static HashMap<String, Object> communityActivityDetailParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetCommunityActivityDetail, "id", id);
    }

    public static HashMap<String, Object> communityArticleHotParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_GetCommunityArtcleHot, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> communityArticleNewParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_GetCommunityArtcleNew, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> communityAuthorHotParams(Object page, Object pageSize) {
        // page and page_size.
        return params(TaskType.TaskType_GetCommunityAuthorHOT, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> communityCollectParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetCommunityCollect, "id", id);
    }

    public static HashMap<String, Object> communityCurriculumDetailParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetCommunityCurriculumDetail, "id", id);
    }

    public static HashMap<String, Object> communityHomeListParams(Object areaCode) {
        // area_code only.
        return params(TaskType.TaskType_GetCommunityHomeList, "area_code", areaCode);
    }

    public static HashMap<String, Object> confirmPhoneParams(Object telPhone, Object code, Object areaCode) {
        // Sends the number as tel_phone under the registration type, unlike
        // buildConfirmPhoneParams.
        return params(TaskType.TaskType_RegUserConfirmPhone, "tel_phone", telPhone, "code", code, "area_code", areaCode);
    }

    public static HashMap<String, Object> cycleCountItemBookPageParams(Object cycleItemId, Object page, Object pageSize) {
        // cycle_item_id with paging.
        return params(TaskType.TaskType_Library_Cycle_Count_Item_Book_Page_Single_List, "cycle_item_id", cycleItemId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> cycleItemAssetSingleParams(Object cycleItemId, Object page, Object pageSize) {
        // cycle_item_id with paging.
        return params(TaskType.TaskType_Asset_Page_Cycle_Item_Asset_Single, "cycle_item_id", cycleItemId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> cycleItemPageParams(Object cycleCountId, Object pageNumber, Object pageSize) {
        // Pages with page_number.
        return params(TaskType.TaskType_Library_Cycle_Count_Item_Page_List, "cycle_count_id", cycleCountId, "page_number", pageNumber, "page_size", pageSize);
    }

    public static HashMap<String, Object> cyclePageParams(Object pageNumber, Object pageSize) {
        // Pages with page_number.
        return params(TaskType.TaskType_Library_Cycle_Count_Page_List, "page_number", pageNumber, "page_size", pageSize);
    }

    public static HashMap<String, Object> dailyFavArticleListParams(Object page, Object keyword, Object channelId, Object cateType, Object isFav) {
        // channelId is sent as class_id, and type is left out because it is passed as null.
        return dailyFavArticleTypedParams(page, keyword, channelId, cateType, isFav, null);
    }

    public static HashMap<String, Object> dailyFavArticleTypedParams(Object page, Object keyword, Object classId, Object cateType, Object isFav, Object type) {
        // Six fields; a null type leaves it out.
        return params(TaskType.TaskType_GetDailyFavArticleListParams, "page", page, "keyword", keyword, "class_id", classId, "cate_type", cateType, "is_fav", isFav, "type", type);
    }

    public static HashMap<String, Object> dailyFavSubmitUserParams(Object id) {
        // id only.
        return params(TaskType.TaskType_GetDailySubmitFavUserParams, "id", id);
    }

    public static HashMap<String, Object> dailyFavUsersParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_GetDailyFavUsersParams);
    }

    public static HashMap<String, Object> dailySubmitFavUserParams(Object channelId) {
        // Returns the map of dailyFavSubmitUserParams, with channelId sent as id.
        return dailyFavSubmitUserParams(channelId);
    }

    public static HashMap<String, Object> eShopChannelParams(Object channelId) {
        // channel_id only.
        return params(TaskType.TaskType_V3_EShop_Channel, "channel_id", channelId);
    }

    public static HashMap<String, Object> experienceDelParams(Object id) {
        // id only.
        return params(TaskType.TaskType_ExperienceDel, "id", id);
    }

    public static HashMap<String, Object> expressParams(Object cartIds) {
        // cart_ids given as a List become JSON text.
        return params(TaskType.TaskType_Express, "cart_ids", cartIds);
    }

    public static HashMap<String, Object> findSchoolClassParams(Object schoolcode) {
        // schoolcode is sent without an underscore.
        return params(TaskType.TaskType_FindSchoolClassByCode, "schoolcode", schoolcode);
    }

    public static HashMap<String, Object> getAdmissionsSignInWarnParams(Object date) {
        // date only.
        return params(TaskType.TaskType_Admissions_Sign_In_Warn_Home, "date", date);
    }

    public static HashMap<String, Object> getAgendaLabelParams(Object firstDate, Object lastDate, Object type) {
        // first_date, last_date and type.
        return params(TaskType.TaskType_AgendaLabel, "first_date", firstDate, "last_date", lastDate, "type", type);
    }

    public static HashMap<String, Object> getAgendaPageParams(Object endTime, Object isReaded, Object type) {
        // end_time, is_readed and type.
        return params(TaskType.TaskType_Agenda, "end_time", endTime, "is_readed", isReaded, "type", type);
    }

    public static HashMap<String, Object> getAttendanceCausesParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Atte_Causes);
    }

    public static HashMap<String, Object> getAttendanceSignParams(Object checkType, Object inputCode) {
        // check_type and input_code.
        return params(TaskType.TaskType_Atte_V2_Sign, "check_type", checkType, "input_code", inputCode);
    }

    public static HashMap<String, Object> getAttendanceUserIdParams(Object checkType, Object userIdCode) {
        // user_id_code is not user_id, so the session's user_id is still added.
        return params(TaskType.TaskType_Atte_V2_GetUserId, "check_type", checkType, "user_id_code", userIdCode);
    }

    public static HashMap<String, Object> getCheckOrderPayParams(Object orderId) {
        // order_id only.
        return params(TaskType.TaskType_CheckOrderPay, "order_id", orderId);
    }

    public static HashMap<String, Object> getCollectCouponParams(Object merchantsCode, Object redeemCode) {
        // merchants_code and redeem_code.
        return params(TaskType.TaskType_Coupon_OneClickCollection, "merchants_code", merchantsCode, "redeem_code", redeemCode);
    }

    public static HashMap<String, Object> getCommunityIndexParams(Object areaCode) {
        // area_code only.
        return params(TaskType.TaskType_V3_Community_Index, "area_code", areaCode);
    }

    public static HashMap<String, Object> getCommunityMenuParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_V3_Community_Menu);
    }

    public static HashMap<String, Object> getCouponQrcodeSettingParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_CouponSystem_Qrcode_Setting);
    }

    public static HashMap<String, Object> getCouponUseListParams(Object couponId, Object page, Object pageSize) {
        // coupon_id with paging.
        return params(TaskType.TaskType_Coupon_Use_List, "coupon_id", couponId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> getDailyFavArticleListParams(Object page, Object keyword, Object topicId, Object cateType, Object isFav) {
        // topicId is sent as class_id, and type is left out.
        return dailyFavArticleTypedParams(page, keyword, topicId, cateType, isFav, null);
    }

    public static HashMap<String, Object> getDailySubmitFavUserParams(Object tag) {
        // Returns the map of dailyFavSubmitUserParams, with tag sent as id.
        return dailyFavSubmitUserParams(tag);
    }

    public static HashMap<String, Object> getDailyTopicCollectParams(Object topicId) {
        // topic_id only.
        return params(TaskType.TaskType_GetDailyTopicCollect, "topic_id", topicId);
    }

    public static HashMap<String, Object> getDailyTopicDetailParams(Object topicId) {
        // topic_id only.
        return params(TaskType.TaskType_GetDailyTopicDetailParams, "topic_id", topicId);
    }

    public static HashMap<String, Object> getDailyTopicHeartParams(Object topicId) {
        // topic_id only.
        return params(TaskType.TaskType_GetDailyTopicHeart, "topic_id", topicId);
    }

    public static HashMap<String, Object> getDeleteCartParams(Object cartId) {
        // cart_id only.
        return params(TaskType.TaskType_Del_Cart, "cart_id", cartId);
    }

    public static HashMap<String, Object> getDeleteUserAddressParams(Object addressId) {
        // address_id only.
        return params(TaskType.TaskType_Delete_User_Address, "address_id", addressId);
    }

    public static HashMap<String, Object> getEShopChannelDataParams(Object channelId) {
        // channel_id only.
        return params(TaskType.TaskType_V3_EShop_Channel_Data, "channel_id", channelId);
    }

    public static HashMap<String, Object> getEShopChannelsParams(Object page) {
        // page with no page_size.
        return params(TaskType.TaskType_V3_EShop_Channels, "page", page);
    }

    public static HashMap<String, Object> getEShopGoodsTypeParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_V3_EShop_Base_Goods_Type);
    }

    public static HashMap<String, Object> getGiveCouponParams(Object code) {
        // code only.
        return params(TaskType.TaskType_CouponSystem_GiveCoupon, "code", code);
    }

    public static HashMap<String, Object> getGroupAttendanceListParams(Object date) {
        // date only.
        return params(TaskType.TaskType_Groups_GroupAtteList, "date", date);
    }

    public static HashMap<String, Object> getGroupsLayersParams(Object groupsId) {
        // groups_id only.
        return params(TaskType.TaskType_GroupsLayers, "groups_id", groupsId);
    }

    public static HashMap<String, Object> getGroupUpdateLogoParams(Object groupId, Object name) {
        // group_id and name.
        return params(TaskType.TaskType_GroupUpdateLogo, "group_id", groupId, "name", name);
    }

    public static HashMap<String, Object> getLibraryDetailParams(Object bookId) {
        // book_id only.
        return params(TaskType.TaskType_library_Detail, "book_id", bookId);
    }

    public static HashMap<String, Object> getLibraryFavoriteParams(Object selectedChildId, Object page, Object pageSize) {
        // selected_child_id with paging.
        return params(TaskType.TaskType_Library_Page_Favorite, "selected_child_id", selectedChildId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> getLibraryLostParams(Object userId, Object childType, Object pageNo, Object pageSize) {
        // Returns the map of buildLostPageParams, with pageNo sent as page_num.
        return buildLostPageParams(userId, childType, pageNo, pageSize);
    }

    public static HashMap<String, Object> getLibraryRenewParams(Object userId, Object childType, Object pageNo, Object pageSize) {
        // Returns the map of buildRenewPageParams, with pageNo sent as page_num.
        return buildRenewPageParams(userId, childType, pageNo, pageSize);
    }

    public static HashMap<String, Object> getLibraryReserveParams(Object bookId, Object isReserved) {
        // book_id and is_reserved.
        return params(TaskType.TaskType_Library_Reserve, "book_id", bookId, "is_reserved", isReserved);
    }

    public static HashMap<String, Object> getLibraryReserveStatusParams(Object userId, Object childType, Object pageNo, Object pageSize) {
        // Returns the map of buildReservePageParams, with pageNo sent as page_num.
        return buildReservePageParams(userId, childType, pageNo, pageSize);
    }

    public static HashMap<String, Object> getLibraryTeacherBorrowParams(Object userId, Object stockIdArray) {
        // A given user_id overrides the session's; stock_id_array given as a List becomes JSON
        // text.
        return params(TaskType.TaskType_Library_Teacher_Borrow, "user_id", userId, "stock_id_array", stockIdArray);
    }

    public static HashMap<String, Object> getMerchantCouponListParams(Object merchantsCode, Object goodIds) {
        // merchants_code and good_ids.
        return params(TaskType.TaskType_Coupon_Merchant_Coupon_List, "merchants_code", merchantsCode, "good_ids", goodIds);
    }

    public static HashMap<String, Object> getMerchantsInfoParams(Object merchantsCode, Object schoolCode) {
        // merchants_code and school_code.
        return params(TaskType.TaskType_Get_Merchants_Info, "merchants_code", merchantsCode, "school_code", schoolCode);
    }

    public static HashMap<String, Object> getMerchantsParams(Object goodsCode) {
        // goods_code only.
        return params(TaskType.TaskType_Get_Merchants, "goods_code", goodsCode);
    }

    public static HashMap<String, Object> getPayRecordParams(Object currentYear, Object page, Object lastOrderId) {
        // Pages with page and last_order_id.
        return params(TaskType.TaskType_Pay_Record, "current_year", currentYear, "page", page, "last_order_id", lastOrderId);
    }

    public static HashMap<String, Object> getPaySubmitParams(Object payCode, Object payPwd, Object orderId, Object cardId, Object amount, Object couponId) {
        // pay_pwd goes as given; coupon_id is left out when null.
        return params(TaskType.TaskType_Pay_Submit, "pay_code", payCode, "pay_pwd", payPwd, "order_id", orderId, "card_id", cardId, "amount", amount, "coupon_id", couponId);
    }

    public static HashMap<String, Object> getPushMessageListParams(Object msgType, Object msgSubType, Object keyword, Object pageNum, Object pageSize) {
        // Five fields, paged with page_num.
        return params(TaskType.TaskType_Pushmsg_List, "msg_type", msgType, "msg_sub_type", msgSubType, "keyword", keyword, "page_num", pageNum, "page_size", pageSize);
    }

    public static HashMap<String, Object> getPushMessageRemindNumParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Pushmsg_Remind_Num);
    }

    public static HashMap<String, Object> getQrcodeSettingParams() {
        // Returns the map of getCouponQrcodeSettingParams.
        return getCouponQrcodeSettingParams();
    }

    public static HashMap<String, Object> getRecommendGoodsParams(Object page, Object pageSize, Object orderId) {
        // order_id with paging.
        return params(TaskType.TaskType_V3_EShop_Pay_Success_Recommend_Goods_List, "page", page, "page_size", pageSize, "order_id", orderId);
    }

    public static HashMap<String, Object> getRecommendLibraryPageParams(Object selectedClassId, Object page, Object pageSize) {
        // selected_class_id with paging.
        return params(TaskType.TaskType_Library_Page_By_Recommend, "selected_class_id", selectedClassId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> getSaveAttendanceRemarkParams(Object atteId, Object causeId, Object remark, Object sessionNum) {
        // atte_id, cause_id, remark and session_num.
        return params(TaskType.TaskType_AtteSaveRemark, "atte_id", atteId, "cause_id", causeId, "remark", remark, "session_num", sessionNum);
    }

    public static HashMap<String, Object> getSubmitAttendanceCauseParams(Object id, Object causeId, Object remark) {
        // id, cause_id and remark.
        return params(TaskType.TaskType_Atte_Submit_Cause, "id", id, "cause_id", causeId, "remark", remark);
    }

    public static HashMap<String, Object> getSubmitFpsPayParams(Object orderId) {
        // order_id only.
        return params(TaskType.TaskType_SubmitFPSPay, "order_id", orderId);
    }

    public static HashMap<String, Object> getTeachRoomListParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_TeachRoomList);
    }

    public static HashMap<String, Object> getTimeStampParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Time_Stamp);
    }

    public static HashMap<String, Object> getTipsListParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Tips_List);
    }

    public static HashMap<String, Object> getTipsPageListParams(Object id, Object positionCode) {
        // id and position_code.
        return params(TaskType.TaskType_Tips_Page_List, "id", id, "position_code", positionCode);
    }

    public static HashMap<String, Object> getTopicActivityPageParams(Object topicId, Object page, Object pageSize) {
        // topic_id with paging.
        return params(TaskType.TaskType_Topic_Find_Topic_Activity_Page, "topic_id", topicId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> getVideoHistoryParams(Object pageIndex, Object pageSize) {
        // Pages with page_index.
        return params(TaskType.TaskType_Video_Video_History, "page_index", pageIndex, "page_size", pageSize);
    }

    public static HashMap<String, Object> getVideoPageParams(Object pageIndex, Object pageSize, Object keyword, Object phaseId, Object subjectIds, Object categoryIds, Object unitIds, Object sortType) {
        // Eight fields; id lists given as Lists go as JSON text.
        return params(TaskType.TaskType_Video_Video_Page, "page_index", pageIndex, "page_size", pageSize, "keyword", keyword, "phase_id", phaseId, "subject_ids", subjectIds, "category_ids", categoryIds, "unit_ids", unitIds, "sort_type", sortType);
    }

    public static HashMap<String, Object> getVideoProgrammePageParams(Object pageIndex, Object pageSize, Object keyword, Object phaseId, Object phaseCodes, Object subjectIds, Object categoryIds, Object unitIds, Object sortType) {
        // Nine fields; id lists given as Lists go as JSON text.
        return params(TaskType.TaskType_Video_Video_Programme_Page, "page_index", pageIndex, "page_size", pageSize, "keyword", keyword, "phase_id", phaseId, "phase_codes", phaseCodes, "subject_ids", subjectIds, "category_ids", categoryIds, "unit_ids", unitIds, "sort_type", sortType);
    }

    public static HashMap<String, Object> getVideoProgrammeVideoPageParams(Object page, Object pageSize, Object lastProgrammeId, Object lastVideoId, Object keyword, Object phaseIds, Object phaseCodes, Object subjectIds, Object categoryIds, Object unitIds) {
        // Ten fields, paged from last_programme_id and last_video_id.
        return params(TaskType.TaskType_Videoprogramme_Video_Page, "page", page, "page_size", pageSize, "last_programme_id", lastProgrammeId, "last_video_id", lastVideoId, "keyword", keyword, "phase_ids", phaseIds, "phase_codes", phaseCodes, "subject_ids", subjectIds, "category_ids", categoryIds, "unit_ids", unitIds);
    }

    public static HashMap<String, Object> getVideoSaveParams(Object pageIndex, Object pageSize, Object lastProgrammeId, Object lastVideoId, Object keyword, Object type) {
        // Six fields, each left out when null.
        return params(TaskType.TaskType_Video_Programme_Collect, "page_index", pageIndex, "page_size", pageSize, "last_programme_id", lastProgrammeId, "last_video_id", lastVideoId, "keyword", keyword, "type", type);
    }

    public static HashMap<String, Object> getWeixinUserInfoParams(Object code) {
        // code only.
        return params(TaskType.TaskType_Weixin_Get_User_Info, "code", code);
    }

    public static HashMap<String, Object> libraryApplyLostParams(Object userBorrowId, Object isApplyingLost, Object reason) {
        // user_borrow_id, is_applying_lost and reason.
        return params(TaskType.TaskType_Library_Apply_Lost, "user_borrow_id", userBorrowId, "is_applying_lost", isApplyingLost, "reason", reason);
    }

    public static HashMap<String, Object> libraryApplyRenewParams(Object userBorrowId, Object canApplyRenew) {
        // user_borrow_id and can_apply_renew.
        return params(TaskType.TaskType_Library_Apply_Renew, "user_borrow_id", userBorrowId, "can_apply_renew", canApplyRenew);
    }

    public static HashMap<String, Object> libraryCheckAuthParams() {
        // Carries only its task type.
        return params(TaskType.TaskType_Library_Check_Auth);
    }

    public static HashMap<String, Object> libraryClassificationPageParams(Object parentId, Object page, Object pageSize) {
        // parent_id with paging.
        return params(TaskType.TaskType_Library_Classification_Page_List, "parent_id", parentId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> likeParams(Object videoId) {
        // video_id only.
        return params(TaskType.TaskType_Video_Like, "video_id", videoId);
    }

    public static HashMap<String, Object> markAgendaReadParams(Object id) {
        // id only.
        return params(TaskType.TaskType_AgendaRead, "id", id);
    }

    public static HashMap<String, Object> modifyPayPasswordParams(Object pwdOld, Object password) {
        // pwd_old and password go as passed.
        return params(TaskType.TaskOrMethor_Pay_Modify_Pwd, "pwd_old", pwdOld, "password", password);
    }

    public static HashMap<String, Object> offSwitchParams(Object videoId, Object danmakuOn) {
        // video_id and danmaku_on.
        return params(TaskType.TaskType_Video_Off_Switch, "video_id", videoId, "danmaku_on", danmakuOn);
    }

    public static HashMap<String, Object> orderListParams(Object page) {
        // page with no page_size.
        return params(TaskType.TaskType_Order_List, "page", page);
    }

    public static HashMap<String, Object> orderLockCouponParams(Object orderId) {
        // order_id only.
        return params(TaskType.TaskType_OrderLockCoupon, "order_id", orderId);
    }

    public static HashMap<String, Object> orderPayToFpsParams(Object orderId, Object payCode) {
        // order_id and pay_code.
        return params(TaskType.TaskType_Order_PayToFPS, "order_id", orderId, "pay_code", payCode);
    }

    public static HashMap<String, Object> orderPrepayParams(Object payCode, Object orderId, Object amount, Object couponId) {
        // Four fields; a null coupon_id is left out.
        return params(TaskType.TaskType_Order_Prepay, "pay_code", payCode, "order_id", orderId, "amount", amount, "coupon_id", couponId);
    }

    public static HashMap<String, Object> orderRefundParams(Object no, Object sItemIds, Object reason, Object contact, Object phone, Object email, Object remark) {
        // Seven fields; s_item_ids given as a List becomes JSON text.
        return params(TaskType.TaskType_Order_Refund, "no", no, "s_item_ids", sItemIds, "reason", reason, "contact", contact, "phone", phone, "email", email, "remark", remark);
    }

    public static HashMap<String, Object> parentStudentSetParams(Object studentId, Object relatedUserId, Object relationType) {
        // student_id, related_user_id and relation_type.
        return params(TaskType.TaskType_UserParentStudentSet, "student_id", studentId, "related_user_id", relatedUserId, "relation_type", relationType);
    }

    public static HashMap<String, Object> parseQrcodeParams(Object type) {
        // type only.
        return params(TaskType.TaskType_User_ParseQrcodeInfo, "type", type);
    }

    public static HashMap<String, Object> phoneVcodeParams(Object areaCode, Object telPhoneNumber, Object smsType) {
        // tel_phone_number and sms_type, under the registration type.
        return params(TaskType.TaskType_RegUserPhoneVcode, "area_code", areaCode, "tel_phone_number", telPhoneNumber, "sms_type", smsType);
    }

    public static HashMap<String, Object> playRecordParams(Object playRecordId, Object currentTime, Object duration) {
        // play_record_id, current_time and duration go as given.
        return params(TaskType.TaskType_Video_Update_Play_Record, "play_record_id", playRecordId, "current_time", currentTime, "duration", duration);
    }

    public static HashMap<String, Object> playSignParams(Object fileId, Object isPublic) {
        // file_id and is_public, where buildPlaySignParams sends a url under the V2 type.
        return params(TaskType.TaskType_Video_GetPlaySign, "file_id", fileId, "is_public", isPublic);
    }

    public static HashMap<String, Object> questionListParams(Object videoId) {
        // video_id only.
        return params(TaskType.TaskType_Video_Question_List, "video_id", videoId);
    }

    public static HashMap<String, Object> receiveBorrowParams(Object assetId, Object page, Object pageSize) {
        // asset_id with paging.
        return params(TaskType.TaskType_Asset_Page_Receive_Borrow, "asset_id", assetId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> regionListParams(Object areaCode, Object parentCode, Object level) {
        // Returns the map of buildRegionListParams.
        return buildRegionListParams(areaCode, parentCode, level);
    }

    public static HashMap<String, Object> replyQuestionParams(Object correct, Object my) {
        // correct and my go as given.
        return params(TaskType.TaskType_Video_ReplyQuestion, "correct", correct, "my", my);
    }

    public static HashMap<String, Object> resetPayPasswordParams(Object password, Object code) {
        // password and code go as passed.
        return params(TaskType.TaskOrMethor_Pay_Change_Pwd, "password", password, "code", code);
    }

    public static HashMap<String, Object> savePayPasswordParams(Object password) {
        // password goes as passed.
        return params(TaskType.TaskOrMethod_Pay_Save_Pwd, "password", password);
    }

    public static HashMap<String, Object> sendBarrageParams(Object videoId, Object text, Object offset) {
        // video_id, text and offset.
        return params(TaskType.TaskType_Video_SendBarrage, "video_id", videoId, "text", text, "offset", offset);
    }

    public static HashMap<String, Object> signInGroupListParams(Object groupId, Object page, Object pageSize) {
        // Returns the map of buildSignInGroupListParams.
        return buildSignInGroupListParams(groupId, page, pageSize);
    }

    public static HashMap<String, Object> signInListParams(Object date) {
        // date only.
        return params(TaskType.TaskType_Admissions_Sign_In_List, "date", date);
    }

    public static HashMap<String, Object> signInOverviewParams(Object groupId, Object date) {
        // group_id and date.
        return params(TaskType.TaskType_Admissions_Sign_In_Overview, "group_id", groupId, "date", date);
    }

    public static HashMap<String, Object> sponsorCheckParams(Object id) {
        // id only.
        return params(TaskType.TaskType_Sponsor_CheckSponsor, "id", id);
    }

    public static HashMap<String, Object> sponsorDetailParams(Object sponsorId) {
        // sponsor_id only.
        return params(TaskType.TaskType_Sponsor_Detail, "sponsor_id", sponsorId);
    }

    public static HashMap<String, Object> sponsorFindParams(Object sponsorId, Object sponsorType, Object scIds, Object sscId, Object page, Object pageSize) {
        // Six fields; sc_ids given as a List becomes JSON text.
        return params(TaskType.TaskType_Sponsor_Find, "sponsor_id", sponsorId, "sponsor_type", sponsorType, "sc_ids", scIds, "ssc_id", sscId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> sponsorLikedParams(Object sponsorId) {
        // sponsor_id only.
        return params(TaskType.TaskType_Sponsor_liked, "sponsor_id", sponsorId);
    }

    public static HashMap<String, Object> statusParams(Object videoId) {
        // video_id under the status type.
        return params(TaskType.TaskType_Video_FindVideoStatus, "video_id", videoId);
    }

    public static HashMap<String, Object> studentRegParams(Object studentName, Object schoolCode, Object classId, Object number, Object relationCode, Object parentName) {
        // Six fields, each left out when null.
        return params(TaskType.TaskType_Student_Reg, "student_name", studentName, "school_code", schoolCode, "class_id", classId, "number", number, "relation_code", relationCode, "parent_name", parentName);
    }

    public static HashMap<String, Object> topicAuthorPageParams(Object topicId, Object page, Object pageSize) {
        // topic_id with paging.
        return params(TaskType.TaskType_Find_Topic_Author_Page, "topic_id", topicId, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> topicGoodsPageParams(Object topicId, Object pageNo, Object pageSize) {
        // Pages with page_no.
        return params(TaskType.TaskType_Find_Topic_Goods_Page, "topic_id", topicId, "page_no", pageNo, "page_size", pageSize);
    }

    public static HashMap<String, Object> uploadFileParams(Object file, Object fileName) {
        // Returns the map of buildUploadFileParams.
        return buildUploadFileParams(file, fileName);
    }

    public static HashMap<String, Object> userBindingParams(Object parentName, Object id, Object relateId, Object areaCode, Object parentPhone, Object pwd, Object isUser, Object phoneConfirmed) {
        // Returns the map of buildUserBindingParams.
        return buildUserBindingParams(parentName, id, relateId, areaCode, parentPhone, pwd, isUser, phoneConfirmed);
    }

    public static HashMap<String, Object> userModifyMapParams(Object userId, Object params) {
        // userid is put first, then the given fields; a "userid" among them replaces the
        // argument's value.
        return putFields(params(TaskType.TaskType_UserModify, "userid", userId), params);
    }

    public static HashMap<String, Object> userModifyParams(Object userid, Object name, Object email, Object sex, Object birthday, Object phone, Object address, Object summary, Object dream, Object headImg) {
        // Ten profile fields; nulls are left out, so only the fields given are sent.
        return params(TaskType.TaskType_UserModify, "userid", userid, "name", name, "email", email, "sex", sex, "birthday", birthday, "phone", phone, "address", address, "summary", summary, "dream", dream, "head_img", headImg);
    }

    public static HashMap<String, Object> userModifyPwdParams(Object newPwd, Object pwd, Object userId, Object vcode) {
        // new_pwd and pwd go as passed; a given user_id overrides the session's.
        return params(TaskType.TaskType_UserModifyPwd, "new_pwd", newPwd, "pwd", pwd, "user_id", userId, "vcode", vcode);
    }

    public static HashMap<String, Object> userParentsParams(Object userid) {
        // "userid" only, so the session's user_id can be sent beside it.
        return params(TaskType.TaskType_UserParents, "userid", userid);
    }

    public static HashMap<String, Object> videoFileParams(Object videoId) {
        // video_id only.
        return params(TaskType.TaskType_Video_GetVideoFile, "video_id", videoId);
    }

    public static HashMap<String, Object> videoInfoParams(Object videoId) {
        // Sends video_id under the programme info type, which buildVideoProgrammeInfoParams sends
        // with programme_id.
        return params(TaskType.TaskType_Video_Programme_Info, "video_id", videoId);
    }

    public static HashMap<String, Object> videoPublicListParams(Object type, Object keyword, Object page, Object pageSize) {
        // type, keyword and paging.
        return params(TaskType.TaskType_Video_Public_Video_list, "type", type, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> videoReceiveListParams(Object type, Object keyword, Object page, Object pageSize) {
        // type, keyword and paging.
        return params(TaskType.TaskType_Video_Receive_Video_List, "type", type, "keyword", keyword, "page", page, "page_size", pageSize);
    }

    public static HashMap<String, Object> videoReceiveParams(Object pageIndex, Object pageSize, Object phaseId, Object subjectIds) {
        // Pages with page_index.
        return params(TaskType.TaskType_Video_Receive_Video, "page_index", pageIndex, "page_size", pageSize, "phase_id", phaseId, "subject_ids", subjectIds);
    }

    public static HashMap<String, Object> videoReplyBarrageParams(Object id, Object text) {
        // id and text.
        return params(TaskType.TaskType_Video_ReplyBarrage, "id", id, "text", text);
    }
}
