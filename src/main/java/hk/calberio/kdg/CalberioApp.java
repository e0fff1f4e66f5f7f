/*
 * Application object that sets up process-wide services at start-up and holds global state shared
 * by the activities. onCreate sets the WebView data-directory suffix and stores the singleton. It
 * then initialises app services, image loaders, the Tencent IM login with its message listener,
 * and Umeng push. Last, it registers lifecycle callbacks that count started activities, and the IM
 * listener uses that count to choose between a system notification and a toast. Activities
 * register in activityStack through addActivity and removeActivity, and the finish and exit
 * helpers walk that list. startHeartbeat runs a self-rescheduling poll whose interval and hash are
 * refreshed from each changed server response.
 */
package hk.calberio.kdg;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuicore.CenterConfig;
import com.tencent.qcloud.tuicore.TUILogin;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import hk.calberio.fcm.MyFirebaseMessagingService;
import hk.calberio.fcm.UmengNotificationService;
import hk.calberio.kdg.bean.AdvertiseBean;
import hk.calberio.kdg.config.GlideHelper;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.AppServices;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.AnalyticsUtils;
import hk.beldelix.Logger;
import hk.beldelix.ToastUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalberioApp extends MultiDexApplication {
    private static final String PACKAGE_NAME = "hk.calberio.kdg";
    private static CalberioApp instance;
    public static final String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";

    /**
     * Activities in the order addActivity added them; add skips duplicates and removeActivity
     * drops an entry, while the finish helpers leave entries in place.
     */
    private List<Activity> activityStack = new LinkedList<>();
    public boolean pendingRestart = false;
    public static boolean isNetworkReady;
    public static boolean isBackgroundLaunch;
    public static boolean isPushRegistered;
    public static boolean isUpdateChecked;

    public static String sessionToken;
    public static AdvertiseBean advertise;

    public static Locale currentLocale;

    public int badgeCount = 0;

    public static String defaultTabKey = "community_index";

    /**
     * Epoch milliseconds that isHeartbeatStale compares with the current time; this class reads it
     * but never writes it.
     */
    public static long lastHeartbeatTime;
    public static boolean isSessionValid;
    public static boolean heartbeatReceived;
    public static boolean isImInitialized;
    public static boolean needShowAd, skipTips;

    public boolean isActive = true;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so it holds the
     * number of started activities; zero or less is treated as background by the IM listener.
     */
    int startedActivityCount = 0;
    public static String umengToken;
    public static String deviceToken;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Registering a second time adds another callback, so each start and stop would change the
     * count by two.
     */
    public void registerLifecycleCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
            }


            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Returns true only when Google Play services reports SUCCESS; any other status returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            apiAvailability.isUserResolvableError(resultCode);
            return false;
        }
        return true;
    }


    /**
     * The singleton is assigned in onCreate, so this returns null until Application.onCreate has
     * run.
     */
    public static CalberioApp getInstance() {
        return instance;
    }

    /**
     * Package-private accessor for the same singleton as getInstance, with no null check.
     */
    static CalberioApp requireInstance() {
        return instance;
    }

    /**
     * Only in test mode does it point the app config at the environment stored for this app type;
     * otherwise nothing changes.
     */
    private void initServices() {
        if (UserSession.isTestMode()) {
            hk.welrolor.AppConfig.setEnvironment(AppState.getAppTypeVersion(this));
        }
    }

    /**
     * Turns on Firebase Messaging auto-init only when Play services are available; any exception
     * is printed and ignored.
     */
    private void enableFirebaseAutoInit() {
        if (checkPlayServices()) {
            try {
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                boolean isAutoInitEnabled = firebaseMessaging.isAutoInitEnabled();
                if (!isAutoInitEnabled) {
                    firebaseMessaging.setAutoInitEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both register callbacks broadcast UPDATE_STATUS_ACTION, so listeners hear the outcome either
     * way, and only onSuccess persists the device token through AppState.
     */
    private void initUmengPush() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", 1, "YOUR_UMENG_MESSAGE_SECRET");
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDisplayNotificationNumber(0);
        mPushAgent.setNotificationPlaySound(1);
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                Logger.debug("umeng_push_id", "umeng_push_id:=" + deviceToken);
                AppState.saveDeviceToken(getApplicationContext(), deviceToken);
                sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
            }

            @Override
            public void onFailure(String s, String s1) {
                Logger.debug("umeng_push_id", "umeng_push_id:=" + s + "," + s1);
                sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
            }
        });
        // Push messages are routed to UmengNotificationService; this is set after register has
        // been called.
        mPushAgent.setPushIntentServiceClass(UmengNotificationService.class);
    }

    /**
     * Since Android 9 a WebView data directory cannot be shared between processes, and the suffix
     * must be set before any WebView is created in the process. Only the main process keeps the
     * default directory. A null or blank process name falls back to "calberio".
     */
    private void setWebViewDataDirSuffix() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String process = getCurrentProcessName(this);
            if (!PACKAGE_NAME.equals(process)) {
                WebView.setDataDirectorySuffix(defaultIfBlank(process, "calberio"));
            }
        }
    }

    /**
     * Short-circuits on null, so isFinishing and isDestroyed are only called on a real activity.
     */
    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Alias of isActivityInvalid with identical behaviour.
     */
    public static boolean isActivityGone(Activity activity) {
        return isActivityInvalid(activity);
    }

    /**
     * True when at least five minutes have passed since {@link #lastHeartbeatTime}.
     */
    public static boolean isHeartbeatStale() {
        // 300000 ms is 5 × 60 × 1000. While lastHeartbeatTime is still 0 the difference is the
        // whole epoch time, so this reports stale.
        return System.currentTimeMillis() - lastHeartbeatTime >= 300000L;
    }

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        currentLocale = Locale.getDefault();
        // Must run before any WebView exists in this process, so it comes ahead of every SDK
        // initialised below.
        setWebViewDataDirSuffix();
        // Calls to getInstance or requireInstance before this line return null, which is why the
        // service set-up follows it.
        instance = this;
        initServices();
        AppServices.getInstance().init(getApplicationContext());
        ImageLoaderHelper.initImageLoader(this);
        GlideHelper.setupGlideCache(this);

        // IM is initialised before registerImListener adds its listener to the V2TIM message
        // manager.
        TUILogin.init(this, 20002675, null, null);

        registerImListener();
        // Starts as an empty AdvertiseBean rather than null.
        advertise = new AdvertiseBean();

        initUmengPush();
        // Counting starts here; Application.onCreate runs before any activity starts, so no start
        // is missed.
        registerLifecycleCallbacks();
    }

    /**
     * Looks for the process whose name equals the package name; it is foreground only with
     * IMPORTANCE_FOREGROUND, and a null process list gives false.
     */
    public boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(packageName)) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created by startHeartbeat; while it or heartbeatRunnable is null, restartHeartbeat does
     * nothing.
     */
    public Handler heartbeatHandler;
    public Runnable heartbeatRunnable;
    private Handler handler;

    /**
     * Clearing the hash makes the next response count as new, so its data is saved and its
     * appHeartbeatTime replaces the 3-second fallback. Any pending run is removed before one is
     * posted at once, so two loops never run side by side.
     */
    public void restartHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            try {
                heartbeatHash = "";
                heartbeatInterval = 3;
                heartbeatHandler.removeCallbacks(heartbeatRunnable);
                heartbeatHandler.postDelayed(heartbeatRunnable, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Seconds between heartbeat runs; the runnable multiplies by 1000, so 10 gives a 10000 ms
     * delay.
     */
    public int heartbeatInterval = 10;
    /**
     * Hash of the last heartbeat data saved; it is sent with each request and compared with
     * appHeartbeatHash to avoid saving unchanged data.
     */
    public String heartbeatHash = "";
    public ApiTask.ResponseListener heartbeatCallback;

    /**
     * Each call replaces the handler and runnable. Only user type 0 posts the first run here; for
     * other types the runnable exists but runs only once restartHeartbeat posts it.
     */
    public void startHeartbeat() {
        heartbeatHandler = new Handler();
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // The request carries the current hash, so the server's reply can be compared
                // against the data already saved.
                UserSession.getInstance(CalberioApp.this)
                        .executeTask(
                                UserSession.buildHeartbeatParams(2, heartbeatHash),
                                heartbeatCallback = new ApiTask.ResponseListener() {
                                    @Override
                                    public void onTaskStart(ApiTask.TaskType taskType) {
                                    }

                                    @Override
                                    public void onTaskEnd(ApiTask.TaskType taskType) {
                                    }

                                    @Override
                                    public void onTaskProgress(ApiTask.TaskType taskType, int progress, int total) {
                                    }

                                    @Override
                                    public void onTaskSuccess(ApiTask.TaskType taskType, Object data, Object originalData) {
                                    }

                                    @Override
                                    public void onTaskResult(ApiTask.TaskType taskType, Object data) {
                                        JSONObject response = null;
                                        // Results that are not a JSONObject are ignored entirely.
                                        if (data instanceof JSONObject) {
                                            response = (JSONObject) data;
                                        }
                                        if (response != null) {
                                            // Set on any JSON reply, even when its hash matches
                                            // and nothing is saved.
                                            heartbeatReceived = true;
                                            String hash = response.optString("appHeartbeatHash");
                                            // Example: stored hash "a" and reply hash "b" differ,
                                            // so the reply is saved and its appHeartbeatTime
                                            // becomes the new interval; a reply without the key
                                            // reads as "" via optString.
                                            if (TextUtils.isEmpty(heartbeatHash) || !heartbeatHash.equals(hash)) {
                                                AppState.saveHeartbeatData(CalberioApp.requireInstance(), response);
                                                heartbeatInterval = response.optInt("appHeartbeatTime");
                                                heartbeatHash = hash;
                                            }
                                        }
                                    }
                                });
                // Reposts itself, so polling continues until removeCallbacks; the delay uses
                // heartbeatInterval as it stands when this line runs.
                heartbeatHandler.postDelayed(this, 1000 * heartbeatInterval);
            }
        };
        // Seeds the interval and hash from what AppState persisted, so a reply matching the stored
        // hash is not saved again.
        if (UserSession.getInstance(this).getUserType() == 0) {
            heartbeatInterval = AppState.getHeartbeatTime(CalberioApp.getInstance());
            heartbeatHash = AppState.getHeartbeatHash(CalberioApp.getInstance());
            heartbeatHandler.postDelayed(heartbeatRunnable, 0);
        }
    }

    /**
     * A new message is shown only if IM push is on for the user and its cloud custom data parses
     * as JSON with imPush equal to 1. For custom elements, it must also have a businessID other
     * than user_ban.
     */
    public void registerImListener() {
        V2TIMManager.getMessageManager().addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
            @Override
            public void onRecvNewMessage(V2TIMMessage msg) {
                if (!UserSession.getInstance(requireInstance()).isImPushOn()) {
                    return;
                }
                try {
                    String cloudCustomData = msg.getCloudCustomData();
                    // Cloud custom data that fails to parse throws, and the catch returns, so such
                    // messages never notify.
                    JSONObject cloudCustomDataJsonObject = new JSONObject(cloudCustomData);
                    int imPush = cloudCustomDataJsonObject.optInt("imPush");
                    if (imPush != 1) return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (msg.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
                    byte[] data = msg.getCustomElem().getData();
                    String payloadData = new String(data);
                    try {
                        JSONObject jsonObject = new JSONObject(payloadData);
                        String businessID = jsonObject.optString("businessID");
                        if (businessID.equals("user_ban"))
                            return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // In background: show a system notification; in foreground: show a toast unless the chat shows it
                if (startedActivityCount <= 0) {
                    // Uses the message's offline push description as the notification text.
                    MyFirebaseMessagingService.showImNotification(requireInstance(), "Calberio", msg.getOfflinePushInfo().getDesc(), "", null);
                } else if (!CenterConfig.getInstance().isShowNotice()) {
                    ToastUtils.showNewMsgToast();
                }
                super.onRecvNewMessage(msg);
            }
        });
    }

    /**
     * Starts the launcher intent with CLEAR_TOP from the given activity, finishes it, then ends
     * the process with System.exit.
     */
    public void restartApp(Activity activity, boolean forceRestart) {
        Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(launchIntent);
        activity.finish();
        System.exit(0);
    }

    /**
     * Compares fully qualified class names, so a subclass instance does not count as a match; an
     * empty or null list gives false.
     */
    public boolean isActivityOpen(Class<?> cls) {
        if (null == activityStack || activityStack.size() == 0) {
            return false;
        }
        for (Activity activity : activityStack) {
            System.out.println(cls.getName() + "<---->" + activity.getClass().getName());
            if (activity.getClass().getName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves cls to a component and checks whether it is the base activity of any of at most 10
     * running tasks; since Android 5.0 getRunningTasks reports only the caller's own tasks.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public boolean isActivityInTask(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        if (componentName != null) {
            ActivityManager am = (ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> listTaskInfo;
            listTaskInfo = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo taskInfo : listTaskInfo) {
                if (taskInfo.baseActivity.equals(componentName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the stored IM notification ids, then cancels every notification this app has posted.
     */
    public void clearNotificationState() {
        UserSession.getInstance(this).setImNoticeIds(null);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    /**
     * Operate to remove Activity
     */
    public void removeActivity(Activity activity) {
        if (activityStack != null) {
            if (activityStack.size() > 0 && activityStack.contains(activity)) {
                activityStack.remove(activity);
            }
        }
    }

    /**
     * add Activity
     */
    public void addActivity(Activity act) {
        if (activityStack == null) {
            activityStack = new LinkedList<>();
        }
        if (activityStack != null && activityStack.size() > 0) {
            if (!activityStack.contains(act)) {
                activityStack.add(act);
            }
        } else {
            activityStack.add(act);
        }
    }

    /**
     * Exit application logic
     */
    public void exitApp() {
        if (activityStack != null && activityStack.size() > 0) {
            for (Activity activity : activityStack) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Finishes without removing; entries stay until removeActivity is called for each one.
     */
    public void finishAllActivities() {
        if (activityStack != null && activityStack.size() > 0) {
            for (Activity activity : activityStack) {
                activity.finish();
            }
        }
    }

    /**
     * The instanceof check spares MainActivity and any subclass of it.
     */
    public void finishAllExceptMain() {
        if (activityStack != null && activityStack.size() > 0) {
            for (Activity activity : activityStack) {
                if (activity instanceof MainActivity)
                    continue;
                activity.finish();
            }
        }
    }

    /**
     * Get Activity instance
     */
    public Activity findActivityByName(String name) {
        for (int i = 0; i < activityStack.size(); i++) {
            Activity activity = activityStack.get(i);
            if (activity == null) {
                continue;
            }
            ComponentName componentName = activity.getComponentName();
            if (TextUtils.equals(name, componentName.getClassName().toString())) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Kill assign activity
     */
    public void finishActivityByName(String name) {
        for (int i = 0; i < activityStack.size(); i++) {
            Activity activity = activityStack.get(i);
            if (activity == null) {
                continue;
            }
            ComponentName componentName = activity.getComponentName();
            if (TextUtils.equals(name, componentName.getClassName().toString())) {
                activity.finish();
            }
        }
    }

    /**
     * @return 返回activityStack
     */
    public List<Activity> getActivityStack() {
        return activityStack;
    }

    /**
     * Only forwards the five values to AnalyticsUtils.logEvent; no notification is shown.
     */
    public void showNotification(Context context, String category, String action, String label, String value) {
        AnalyticsUtils.logEvent(context, category, action, label, value);
    }

    /**
     * Matches this process by pid among running processes; returns null for a null context, a null
     * process list or no match.
     */
    public String getCurrentProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getRunningAppProcesses() == null) return null;
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) return processInfo.processName;
        }
        return null;
    }

    /**
     * Returns true if the string is null or contains only whitespace.
     *
     * @param cs the string, may be null
     * @return {@code true} if the string is null or blank
     */
    public boolean isBlank(String cs) {
        return cs == null || cs.trim().length() == 0;
    }

    /**
     * For example, defaultIfBlank("  ", "calberio") and defaultIfBlank(null, "calberio") both return
     * "calberio".
     */
    public String defaultIfBlank(String str, String defaultStr) {
        return isBlank(str) ? defaultStr : str;
    }
}
