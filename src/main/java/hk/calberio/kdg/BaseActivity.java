/*
 * Provides the behaviour shared by the app's screens: it picks the locale when the context is
 * attached, registers with EventBus, tracks the activity on the CalberioApp stack, and runs a
 * one-second poll. Each poll reads the cached notice, update and maintenance configs and passes
 * them through isConfigValid, which compares their hashes with per-process values stored on
 * CalberioApp. Notices become a banner window over the activity, and the other configs become
 * DialogHelper dialogs. The lifecycle hooks share state: onStop records a heartbeat time and
 * clears isForeground, onResume uses both to decide on the lock screen, and onPause and onResume
 * stop and restart the poll. API results arrive through the ApiTask.ResponseListener callbacks.
 * trackEvent appends analytics records to a stored collection and sends selected events to
 * Firebase.
 */
package hk.calberio.kdg;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.prirario.AndroidUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.biometrics.VerifyLockActivity;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.DialogHelper;
import hk.beldelix.CalberioContextWrapper;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the ApiTask.ResponseListener callbacks, only onTaskResult does any work here, so subclasses
 * override the others to react to task progress or success.
 */
public class BaseActivity extends FragmentActivity implements ApiTask.ResponseListener {

    /**
     * These ids are passed to showDialog and matched in onCreateDialog. DIALOG_LOADING can be
     * cancelled by the user, DIALOG_LOADING_FINISH finishes the activity if it is cancelled, and
     * DIALOG_PROGRESS has no cancel handling.
     */
    public static final int DIALOG_LOADING = 1000;
    public static final int DIALOG_LOADING_FINISH = 1002;
    public static final int DIALOG_PROGRESS = 1003;

    /**
     * showFragment gives this id to the FrameLayout it installs as the whole content view, and the
     * fragment transaction finds its container by this id.
     */
    private static final int CONTAINER_ID = 10000;

    /**
     * onCreateDialog reassigns this every time it builds one of the three dialog ids, so it holds
     * the most recently built progress dialog.
     */
    protected ProgressDialog progressDialog;
    /**
     * Built on the first showErrorDialog call and reused afterwards, so its buttons are fixed at
     * that point and later calls only change the message.
     */
    protected AlertDialog alertDialog;
    /**
     * A Handler created without a Looper binds to the thread that constructs the activity, which
     * is the main thread, so tasks posted through showLoadingDeferred run on the UI thread.
     */
    protected Handler mainHandler = new Handler();
    protected FragmentTransaction fragmentTransaction;
    protected FragmentManager fragmentManager;

    /**
     * Set by showFragment. onActivityResult forwards results to it.
     */
    private Fragment contentFragment;

    boolean isActive = true;

    /**
     * showLoadingDeferred reads this to choose DIALOG_LOADING when true and DIALOG_LOADING_FINISH
     * when false.
     */
    protected boolean loadingCancelable = true;
    /**
     * When true, DIALOG_LOADING is built with the Loading_Dialog style instead of the default
     * theme.
     */
    protected boolean useLoadingStyle = false;
    /**
     * onStop sets this to false only when the whole app leaves the foreground. onResume runs its
     * lock check while it is false and sets it back to true.
     */
    protected boolean isForeground = true;
    /**
     * Subclasses can set this to false so that onResume returns before the heartbeat check and
     * leaves lastHeartbeatTime untouched.
     */
    protected boolean lockCheckEnabled = true;
    /**
     * Assigned in onCreate and null before it. Dialogs, intents and the poll use it as their
     * context.
     */
    protected Context activityContext;
    /**
     * Read once in onCreate from the session's user type. isConfigValid hides notices for 0 and 5,
     * and trackEvent branches on 2 and 3.
     */
    public int userRole;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Inflated once in onCreate and reused on every poll. A non-null parent means it is currently
     * attached to the window manager.
     */
    private View noticeView;
    /**
     * These three hold the configs most recently read from AppPrefsCache by the poll task.
     */
    JSONObject noticeData;
    JSONObject versionData;
    JSONObject extraConfig;
    /**
     * Created by startPolling, the task reposts itself every second. onPause removes it, and
     * onResume removes it and then posts it to run at once, so at most one copy is left pending.
     */
    Runnable pollTask;
    Handler pollHandler = new Handler();
    /**
     * Binds the notice JSON to the banner views and attaches the banner as its own window the
     * first time. On later polls it only refreshes the text, colours and listeners.
     */
    private void showNotice(JSONObject noticeData_){

        if (noticeData_ != null) {
            final String content = noticeData_.optString("content");
            final  JSONObject data = noticeData_;
            String backgroundColor = noticeData_.optString("backgroundColor");
            String contentTextColor = noticeData_.optString("contentTextColor");
            // The button label comes from buttonName in a Chinese locale and from buttonNameEn
            // otherwise.
            final String buttonUrl = noticeData_.optString(UserSession.isChineseLocale(this) ? "buttonName" : "buttonNameEn");
            String buttonColor = noticeData_.optString("buttonColor");
            LinearLayout notice_layout = (LinearLayout)noticeView.findViewById(R.id.notice_layout);
            TextView notice_tv = (TextView) noticeView.findViewById(R.id.notice_tv);
            TextView notice_detail_tv = (TextView) noticeView.findViewById(R.id.notice_detail_tv);

            // Color.parseColor throws on an empty or unknown colour string. Because all three
            // calls share one try block, a bad backgroundColor also skips the two text colours,
            // and the text is still set after the catch.
            try {

                notice_layout.setBackgroundColor(Color.parseColor(backgroundColor));
                notice_tv.setTextColor(Color.parseColor(contentTextColor));
                notice_detail_tv.setTextColor(Color.parseColor(buttonColor));

            }catch (Exception e){
                e.printStackTrace();
            }
            notice_detail_tv.setText(buttonUrl);
            notice_tv.setText(content);
            // Tapping the notice text shows the full content in a message dialog, because the
            // banner may show it truncated.
            notice_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSimpleMessage(content);
                }
            });
            // Setting isImInitialized marks the current notice hash as closed, so isConfigValid
            // returns false for it on later polls. The posted Event_App_Notice makes every
            // registered activity remove its own banner through onEventMainThread.
            noticeView.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalberioApp.getInstance().isImInitialized=true;
                    removeNotice();
                    EventBus.getDefault().post(new EventMessage(EventType.Event_App_Notice,null));
                }
            });
            // The banner closes only when CommonEventUtil.handleLink reports that it handled the
            // buttonAppLink value. Otherwise it stays visible.
            noticeView.findViewById(R.id.notice_detail_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonEventUtil.handleLink(activityContext,data.optString("buttonAppLink"))) {
                        CalberioApp.getInstance().isImInitialized=true;
                        removeNotice();
                        EventBus.getDefault().post(new EventMessage(EventType.Event_App_Notice,null));
                    }
                }
            });
            // When the banner already has a parent it is already shown, so the method returns
            // before addView. Adding a view that already has a parent to the window manager fails.
            if (noticeView.getParent() != null) {
                return;
            }

        }
        WindowManager.LayoutParams params = createNoticeLayoutParams();
        getWindowManager().addView(noticeView, params);

    }
    /**
     * The banner is laid out full width and as tall as its content, pinned at the top-left corner
     * at offset 0,0. FLAG_NOT_FOCUSABLE keeps key input, including the back key, going to the
     * activity's own window.
     */
    private WindowManager.LayoutParams createNoticeLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        return params;
    }
    /**
     * Finds this package's entry among the running processes and returns true only when its
     * importance is exactly IMPORTANCE_BACKGROUND. A null process list or no matching entry gives
     * false.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
        ActivityManager.RunningAppProcessInfo appProcess;
        // The loop advances the iterator until a process name equals the package name. If the list
        // runs out first, it returns false.
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            appProcess = iterator.next();
        } while (!appProcess.processName.equals(context.getPackageName()));

        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                Log.i("----后台", appProcess.processName);
                return true;

        } else {
            Log.i("----前台", appProcess.processName);
            return false;
        }


    }
    /**
     * Compares the top activity of the first task that getRunningTasks reports with the given
     * class name. A null context, an empty name or an empty task list gives false.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean isActivityOnTop(Context context, String activityClassName) {
        if (context == null || TextUtils.isEmpty(activityClassName)) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
        if (taskInfoList != null && taskInfoList.size() > 0) {
            ComponentName topActivity = taskInfoList.get(0).topActivity;
            return activityClassName.equals(topActivity.getClassName());
        }

        return false;
    }

    /**
     * Does nothing when the banner is not attached, so the poll and the close handlers can call it
     * without checking first.
     */
    private void removeNotice() {
        if (noticeView.getParent() != null) {
            getWindowManager().removeView(noticeView);
        }

    }

    /**
     * Every call installs a new FrameLayout as the content view, dropping the previous views, and
     * replaces whatever occupies CONTAINER_ID. commit() is asynchronous, so the fragment is
     * attached on a later main-thread pass.
     */
    public void showFragment(Fragment fragment) {
        contentFragment = fragment;
        View view = new FrameLayout(this);
        view.setId(CONTAINER_ID);
        setContentView(view);

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(CONTAINER_ID, contentFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void checkGlobalFlags(String tag) {
        if (!AppConfig.isAlternateEnvironment) {
            if (!AppConfig.isStagingEnvironment) {

            }
        }
    }


    /**
     * When closeApp is true, both the update button and the close button also finish this
     * activity. The dialog cannot be dismissed by touching outside it.
     */
    protected void showUpdateDialog(boolean closeApp, String update_url, String desc_str) {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_update, null);
        final String URL_STR = update_url;
        final boolean needFinish = closeApp;
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) view.findViewById(R.id.desc_tv)).setText(desc_str);
        int radius = DensityUtils.dipToPx(this, 25);
        View update_btn = view.findViewById(R.id.update_btn);
        // The eight float values are one 25 dp radius repeated, which gives a button rounded
        // equally at every corner.
        update_btn.setBackground(ShapeDrawables.createColorGradient(new int[] { 0xFFEF9420, 0xFFE88406 }, new float[] { radius, radius, radius, radius, radius, radius, radius, radius }));
        view.findViewById(R.id.bg_view).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 6));
        // The dialog is shown one second later on the calling thread's Handler, and
        // CalberioApp.isActive is cleared only at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                CalberioApp.getInstance().isActive = false;
            }
        }, 1000);

        view.findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app can open the URL, startActivity throws, a url_error toast appears
                    // and the activity is not finished. The dialog is dismissed in both cases.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(URL_STR));
                    startActivity(intent);
                    if (needFinish) {
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(BaseActivity.this, getString(R.string.url_error), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (needFinish) {
                    BaseActivity.this.finish();
                }
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dipToPx(this, 270), 17);
    }

    /**
     * showDialog calls onCreateDialog only the first time it sees an id, and that call sets
     * progressDialog. setContentView runs after the dialog is shown and replaces the default
     * progress layout with loading_custom. Exceptions are caught and printed.
     */
    public void showLoadingDialog(int dialogId) {
        try {
            showDialog(dialogId);
            progressDialog.setContentView(R.layout.loading_custom);
            progressDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoading() {
    }

    /**
     * Expects a JSONObject carrying an "extra" object. For example,
     * {"extra":{"ps_id":"7","relation_type":"1"}} gains a top-level relation_type of "1", and
     * BlankActivity opens with psId "7". A wrong type or a missing extra throws inside the try,
     * and the method returns without opening anything.
     */
    public void openParentJoin(Object obj) {
        JSONObject dataObj;
        String psId;
        try {
            dataObj = (JSONObject) obj;
            psId = dataObj.optJSONObject("extra").optString("ps_id");
            dataObj.put("relation_type", dataObj.optJSONObject("extra").optString("relation_type"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(this, BlankActivity.class);
        intent.putExtra("type", BlankActivity.TYPE_PARENT_JOIN);
        intent.putExtra("psId", psId);
        intent.putExtra("dataObj", dataObj.toString());
        startActivity(intent);
    }

    /**
     * Builds the dialog inside runOnUiThread, so callers on any thread can use it. The only
     * visible button finishes every tracked activity and ends the process with System.exit, and
     * touching outside does not dismiss the dialog.
     */
    public void showMaintenanceDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_system_maintenance, null);
                ((TextView) view.findViewById(R.id.system_msg_text)).setText(msg);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CalberioApp app = (CalberioApp) getApplication();
                        app.finishAllActivities();
                        System.exit(0);
                    }
                };
                TextView textView = (TextView) view.findViewById(R.id.system_msg_certain_button);
                textView.setText(getString(R.string.system_single_msg));
                textView.setOnClickListener(listener);
                ((TextView) view.findViewById(R.id.system_msg_know_button)).setVisibility(View.GONE);
                try {
                    Dialog dialog = new Dialog(BaseActivity.this, R.style.AwardDialog);
                    dialog.setContentView(view);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    AndroidUtils.setDialogWindowParams(dialog, BaseActivity.this, DensityUtils.dipToPx(BaseActivity.this, 260), 17);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Null or empty messages are ignored. The confirm callback is empty, so confirming only closes
     * the dialog.
     */
    protected void showSimpleMessage(String msg) {
        if (msg != null && msg.length() > 0) {
            showMsgDialog(msg, new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {

                }
            }, null);
        }
    }

    /**
     * The retry button posts the loading dialog through showLoadingDeferred, and cancel only
     * closes the dialog. Null or empty messages show nothing.
     */
    protected void showErrorDialog(String msg) {
        if (msg != null && msg.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if(alertDialog == null) {
                alertDialog = builder.create();
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDeferred();
                    }
                });
            }
            alertDialog.setMessage(msg);
            alertDialog.show();
        }
    }


    public void showMsgDialog(String text, MsgDialog.ConfirmCallback callback, MsgDialog.CancelCallback cancelCallback) {
        MsgDialogHelper.showMsgDialog(this, text, callback, cancelCallback);
    }

    /**
     * Touching outside closes the dialog. The login button opens LoginActivity before dismissing
     * it.
     */
    protected void showLoginDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dipToPx(this, 320), 17);
    }


    /**
     * A null message is ignored, while an empty string still shows an empty toast.
     */
    public void showToast(String msg) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The locale is chosen before the base context exists, because resources are created from the
     * wrapped context. Entries in the user's langs array with opt equal to 1 override the app
     * locale, and later entries win. For example,
     * [{"lang_code":"en","opt":1},{"lang_code":"cht","opt":1}] ends on TRADITIONAL_CHINESE.
     * Unknown codes leave the locale unchanged.
     */
    @Override
    protected void attachBaseContext(Context context) {


        Locale locale = CalberioApp.currentLocale;
        // A tag such as "zh-TW" or "zh-Hans-CN" keeps the app locale, while any other language,
        // for example "fr-FR", falls back to English.
        if (!locale.toLanguageTag().startsWith("zh")) {
            locale = Locale.ENGLISH;
        }

        // Check if we need to change locale
        JSONObject userInfo = UserSession.getInstance(context).getInfo();
        if (userInfo != null) {
            JSONArray langs_array = UserSession.getInstance(BaseActivity.this).getInfo().optJSONArray("langs");
            if (langs_array != null && langs_array.length() > 0) {
                for (int y = 0; y < langs_array.length(); y++) {
                    JSONObject array_object = langs_array.optJSONObject(y);
                    if (array_object.optInt("opt") == 1) {
                        if (array_object.optString("lang_code").equalsIgnoreCase("cht")) {
                            locale = Locale.TRADITIONAL_CHINESE;
                        }
                        if (array_object.optString("lang_code").equalsIgnoreCase("zh")) {
                            locale = Locale.SIMPLIFIED_CHINESE;
                        }
                        if (array_object.optString("lang_code").equalsIgnoreCase("en")) {
                            locale = Locale.ENGLISH;

                        }
                    }
                }
            }
        }

        // super.attachBaseContext receives the context wrapped with the chosen locale, so every
        // resource lookup in this activity uses that language.
        final Context wrapped = CalberioContextWrapper.wrapWithLocale(context, locale);

        super.attachBaseContext(wrapped);
    }

    /**
     * A back key down finishes the activity at once and returns true. The key therefore never
     * reaches super, so onBackPressed and the fragment back stack are not used for back. The back
     * key up and all other keys go to super.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int keycode = e.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    finish();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void onTaskStart(ApiTask.TaskType type) {
    }

    @Override
    public void onTaskProgress(ApiTask.TaskType type, int progress, int total) {
    }

    @Override
    public void onTaskEnd(ApiTask.TaskType type) {
    }

    /**
     * A null result means the call failed. Except for the analytics-collection and
     * advertising-click tasks, it shows the maintenance dialog when the session reports
     * maintenance and a generic message otherwise. A JSONObject whose code is 310, 604 or 311
     * offers a forced logout, except for the 3D-source check.
     */
    @Override
    public void onTaskResult(final ApiTask.TaskType type, final Object result) {
        if (result == null) {
            if (type != ApiTask.TaskType.TaskType_Plat_Analysis_Api_Collection && type != ApiTask.TaskType.TaskType_Api_Advertising_SaveAdvertisingClickCount) {
                if (UserSession.getInstance(BaseActivity.this).isMaintenance()) {
                    showMaintenanceDialog(UserSession.getInstance(BaseActivity.this).getLastMessage());
                } else {
                    showMsgDialog(activityContext.getString(R.string.message_not_visit), null, null);
                }

            }


            return;
        }
        if (result instanceof JSONObject) {
            JSONObject json = (JSONObject) result;
            if (json.optInt("code") == 310 || json.optInt("code") == 604 || json.optInt("code") == 311) {
                if (type == ApiTask.TaskType.TaskType_Check_ThreeD_Source) {
                    return;
                }
                final String msg = json.optString("msg");

                // runOnUiThread builds the dialog on the main thread, whichever thread delivers
                // the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject userInfo = UserSession.getInstance(BaseActivity.this).getCurrentUser();
                        String text = "";
                        if (userInfo != null) {
                            String lastName = userInfo.optString("name");
                            // msg is used as a format pattern with the user's name as its only
                            // argument. For example, "Dear %s, please log in again" with the name
                            // Chan becomes "Dear Chan, please log in again". When there is no
                            // current user the text stays empty.
                            text = String.format(msg, lastName);

                        }
                        CustomerMsgDialog msgDialog = new CustomerMsgDialog(BaseActivity.this, null, null, null, text);
                        // The session's school id, user info and channel and the stored last user
                        // are cleared before every tracked activity is finished. LoginActivity is
                        // then started, so login becomes the screen that remains.
                        msgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                            @Override
                            public void onClick() {
                                UserSession.getInstance(BaseActivity.this).setSchoolId(null);
                                UserSession.getInstance(BaseActivity.this).saveUserInfo(null);
                                UserSession.getInstance(BaseActivity.this).setChannel( null);
                                AppPrefsCache appPrefsCache = new AppPrefsCache();
                                appPrefsCache.saveLastUser(BaseActivity.this, null);
                                ((CalberioApp)getApplication()).finishAllActivities();
                                Intent intent = new Intent(activityContext, LoginActivity.class);
                                startActivity(intent);
                            }
                        });
                        msgDialog.showCentered();
                    }
                });


            }
        }

    }

    @Override
    public void onTaskSuccess(ApiTask.TaskType type, Object result, Object param) {
    }




    /**
     * Forwards every result to the fragment placed by showFragment, so that fragment receives
     * results for requests made through this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (contentFragment != null) {
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBtnBackClick(View v) {
        finish();
    }

    /**
     * activityContext is set first because the poll and the dialogs depend on it. MainActivity is
     * kept off the app's activity stack. Registering as sticky delivers events posted before this
     * activity existed. noticeView must be inflated before startPolling because the first poll
     * already calls showNotice or removeNotice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        if (!(this instanceof MainActivity)) {
            CalberioApp.getInstance().addActivity(this);
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }

        fragmentManager = getSupportFragmentManager();
        userRole = UserSession.getInstance(this).getUserType();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        noticeView = LayoutInflater.from(this).inflate(R.layout.layout_system_notice, null);
        // When the activity is recreated from saved state, the app restarts through CalberioApp
        // unless a subclass returns false from needsRestoreCheck.
        if (savedInstanceState != null && needsRestoreCheck()) {
            CalberioApp.getInstance().restartApp(this, false);
        }
        startPolling();
    }

    /**
     * Subclasses that can restore their own saved state override this to return false, which skips
     * the restart in onCreate.
     */
    protected boolean needsRestoreCheck() {
        return true;
    }

    /**
     * Builds the dialog for each of the three ids and points progressDialog at it.
     * DIALOG_LOADING_FINISH and DIALOG_PROGRESS are not cancelable, so back does not cancel them,
     * and the finish listener runs only if code calls cancel(). Other ids are passed to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOADING:
                if (useLoadingStyle) {
                    progressDialog = new ProgressDialog(this, R.style.Loading_Dialog);
                } else {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissLoading();
                    }
                });
                return progressDialog;
            case DIALOG_LOADING_FINISH:
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                return progressDialog;
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Undoes what onCreate set up: the EventBus registration and the app's activity stack entry.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
        EventBus.getDefault().unregister(this);

        CalberioApp.getInstance().removeActivity(this);
    }

    /**
     * greenrobot EventBus calls onEventMainThread handlers on the main thread. The static
     * isBackgroundLaunch flag makes only the first activity that receives Event_MainParentJoin
     * open the join screen, even though the event is sticky and every new activity receives it.
     * Event_App_Notice removes the banner in every registered activity. Other types are ignored.
     */
    public void onEventMainThread(EventMessage message) {
        switch ((EventType) message.type) {

            case Event_MainParentJoin: {
                if (!CalberioApp.isBackgroundLaunch) {
                    CalberioApp.isBackgroundLaunch = true;
                    openParentJoin(message.extra);
                }
                break;
            }
            case Event_App_Notice:
                removeNotice();
                break;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Polling stops here and onResume starts it again.
        if (pollTask!=null){
            pollHandler.removeCallbacks(pollTask);
        }
    }

    /**
     * With startup lock enabled, an empty activity stack always opens VerifyLockActivity, and
     * otherwise it opens only when the heartbeat is stale. lastHeartbeatTime is reset to 0 in
     * every case, so a later onResume returns before its own lock check.
     */
    public void checkLockScreen() {
        AppPrefsCache appPrefsCache = new AppPrefsCache();
        if (appPrefsCache.getCurrentVerifyBean(this).isStartUp()) {
            if (CalberioApp.getInstance().getActivityStack().size() == 0) {
                Intent intent = new Intent(activityContext, VerifyLockActivity.class);
                startActivity(intent);
            } else {
                boolean isTimeOut = CalberioApp.isHeartbeatStale();
                if(isTimeOut == true){
                    Intent intent = new Intent(activityContext, VerifyLockActivity.class);
                    startActivity(intent);
                }
            }
        }
        CalberioApp.lastHeartbeatTime = 0;
    }

    /**
     * Restarts the poll at once. The lock check runs only on the first resume after the whole app
     * left the foreground. Because lastHeartbeatTime is static and reset to 0 after the check,
     * other activities resuming in the same return skip it. An early return for a disabled lock or
     * a zero heartbeat leaves the timestamp as it is.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (pollTask != null) {
            pollHandler.removeCallbacks(pollTask);
            pollHandler.postDelayed(pollTask, 0);
        }

        if (!isForeground) {
            isForeground = true;
            AppPrefsCache appPrefsCache = new AppPrefsCache();

            if (appPrefsCache.getCurrentVerifyBean(this).isStartUp()) {
                if (!lockCheckEnabled) {
                    return;
                }


                if (CalberioApp.lastHeartbeatTime == 0) {
                    return;
                }
                boolean isTimeOut = CalberioApp.isHeartbeatStale();
                if (isTimeOut == true) {
                    Intent intent = new Intent(activityContext, VerifyLockActivity.class);
                    startActivity(intent);
                }

                CalberioApp.lastHeartbeatTime = 0;
            }
        }
    }

    /**
     * onStop sets isNetworkReady when the process is in the background. On the next start, if more
     * than 28,800,000 ms (8 hours) have passed since the stored login time, the login update task
     * runs. For example, a login 9 hours ago gives 32,400,000 ms and triggers it. The flag is then
     * cleared whatever the outcome.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CalberioApp app = (CalberioApp) getApplication();

        if (app.isNetworkReady) {
            AppPrefsCache appPrefsCache = new AppPrefsCache();
            long time = appPrefsCache.getLastLoginTime(this);
            Date date = new Date();
            long dLong = date.getTime() - time;
            if (dLong > 60 * 60 * 8 * 1000) {

                UserSession.getInstance(this).executeTask(UserSession.buildUpdateLoginParams(), null);
            }
        }
        ((CalberioApp) getApplication()).isNetworkReady = false;
    }

    @Override
    protected void onStop() {


        // The heartbeat time is stamped only when the app as a whole is no longer in the
        // foreground, so moving between the app's own activities does not start the lock timer.
        if (!CalberioApp.getInstance().isAppInForeground()) {
            CalberioApp.lastHeartbeatTime = System.currentTimeMillis();
            isForeground = false;

        }
        super.onStop();
        if (BaseActivity.isAppInBackground(this)) {
            CalberioApp app = (CalberioApp) getApplication();
            app.isNetworkReady = true;
        }
    }

    /**
     * Any locale that UserSession does not treat as Chinese counts as English.
     */
    public boolean isEnglishMode() {
        return !UserSession.isChineseLocale(this);
    }

    /**
     * Depends on onCreate having set firebaseAnalytics, and would hit a null reference if called
     * before it.
     */
    public void logFirebaseEvent(String event, Bundle bundle) {
        firebaseAnalytics.logEvent(event, bundle);
    }
    /**
     * Decides whether a cached config should be acted on now. Type 1 returns true on every poll
     * while its hash is unchanged and the user has not closed it. A new hash clears noticeClosed,
     * so a closed notice comes back once the server sends a different one. Type 2 stores the new
     * hash before any other check, and type 3 once its start time has come, so each hash passes at
     * most once per process. For type 2 this holds even when the installed version is outside
     * every range.
     */
    public boolean isConfigValid(JSONObject json, int type) {
        if (json == null) return false;
        // No config is acted on until CalberioApp.heartbeatReceived is set, whatever its hash or
        // times.
        if (!CalberioApp.heartbeatReceived) return false;

        String hash = json.optString("hash");
        if (type == 1) { // Announcement
            if (userRole == 0 || userRole == 5)
                return false; // no announcement for user types 0 and 5
            if (!hash.equals(CalberioApp.umengToken)) {
                CalberioApp.isImInitialized = false;
                CalberioApp.getInstance().umengToken = hash;
            } else {
                if (CalberioApp.isImInitialized) return false;
            }
            // Announcements return here, so their startTime and endTime are never checked.
            return true;
        } else if (type == 2) { // Version check
            if (hash.equals(CalberioApp.deviceToken)) return false;
            CalberioApp.getInstance().deviceToken = hash;
        }if (type == 3) { // Maintenance
            if (hash.equals(CalberioApp.sessionToken)) return false;
            if (System.currentTimeMillis() < json.optLong("startTime")) return false;
            CalberioApp.getInstance().sessionToken = hash;
        }
        // Ranges are inclusive, and one matching range is enough. With version code 120, the
        // ranges [100,110] and [115,130] give true. A missing bound is read as 0, so an entry
        // without androidMaxVersion matches only version code 0.
        if (type == 2) { // Check version range only for version updates
            JSONArray array = json.optJSONArray("versions");
            if (array == null) {
                return false;
            }
            int currentVersionCode = AndroidUtils.getVersionCode(activityContext);
            boolean valid = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                int minCode = object.optInt("androidMinVersion");
                int maxCode = object.optInt("androidMaxVersion");
                if (currentVersionCode >= minCode && currentVersionCode <= maxCode) {
                    valid = true;
                }
            }
            return valid;
        } else {
            // Types 3 and above use an inclusive time window. For example, start 1000, end 2000
            // and now 1500 pass, and the hash is already stored, so the next poll fails on it. A
            // missing endTime is read as 0, so the check always fails.
            long start = json.optLong("startTime");
            long end = json.optLong("endTime");
            long now = System.currentTimeMillis();
            return now >= start && now <= end;
        }
    }

    /**
     * Shows the loading dialog from a task posted to mainHandler.
     */
    public void showLoadingDeferred() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // loadingCancelable decides whether the user can cancel the dialog or whether
                // cancelling it finishes the activity.
                showLoadingDialog(loadingCancelable ? DIALOG_LOADING : DIALOG_LOADING_FINISH);
            }
        });
    }

    /**
     * Each run reads the three configs from AppPrefsCache, shows or removes the notice banner,
     * then shows the update and maintenance dialogs, and reschedules itself 1000 ms after it ends.
     * The dialogs appear once per hash, but a valid notice is rebound on every run.
     */
    public void startPolling() {

        pollTask = new Runnable() {
            @Override
            public void run() {
                noticeData = AppPrefsCache.getNoticeInfo(activityContext);
                if (isConfigValid(noticeData, 1)) {
                    showNotice(noticeData);
                } else {
                    removeNotice();
                }
                versionData = AppPrefsCache.getUpdateInfo(activityContext);
                if (isConfigValid(versionData, 2)) {
                    DialogHelper.showUpdateDialog(activityContext, versionData);
                }
                extraConfig = AppPrefsCache.getMaintenanceInfo(activityContext);
                if (isConfigValid(extraConfig, 3)) {
                    DialogHelper.showMaintenanceDialog(activityContext, extraConfig);
                }

                pollHandler.postDelayed(this, 1000);
            }
        };
        pollHandler.postDelayed(pollTask, 0);



    }


    /**
     * Appends the event record to the stored collection by reading the whole array, adding one
     * entry and saving it back. Listed events are also sent to Firebase. event must not be null
     * because it is compared with equals. In the stored record, stu_user_id is added for role 2,
     * or for role 3 only on enter_plaza.
     */
    public void trackEvent(String sourceType, String sourceId, String event, String eventId) {
        JSONObject data = new JSONObject();
        try {
            data.put("os", "android");

            // Role 2 uses getUserId, and every other role uses getLoginUserId.
            if (userRole == 2) {
                data.put("user_id", UserSession.getInstance(this).getUserId());

            } else {
                data.put("user_id", UserSession.getInstance(this).getLoginUserId());
            }

            if (!TextUtils.isEmpty(sourceType)) {
                data.put("source", sourceType);
            }
            if (!TextUtils.isEmpty(sourceId)) {
                data.put("source_data_id", sourceId);
            }

            if ((event.equals("enter_plaza") && userRole == 3) || (userRole == 2)) { // Add student ID
                data.put("stu_user_id", UserSession.getInstance(this).getUserId());
            }

            data.put("event", event);
            data.put("event_data_id", eventId);

            data.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppPrefsCache appPrefsCache = new AppPrefsCache();
        JSONArray array = appPrefsCache.getCollection(this);
        if (array == null) {
            array = new JSONArray();
        }
        array.put(data);
        AppPrefsCache.saveCollection(this, array);
        // Only these event names are forwarded to Firebase. Any other event is kept only in the
        // stored collection.
        if (event.equals("enter_app") || event.equals("enter_agenda") || event.equals("enter_community") || event.equals("enter_plaza")
                || event.equals("click_article") || event.equals("click_activity") || event.equals("click_curriculum") || event.equals("click_goods")
                || event.equals("click_share_article") || event.equals("click_share_goods") || event.equals("click_share_channel")
                || event.equals("enter_plaza_activity") || event.equals("enter_plaza_curriculum") || event.equals("enter_plaza_goods")
                || event.equals("enter_daily") || event.equals("add_cart") || event.equals("enter_jitsi") ||
                event.equals("enter_growth_experience") || event.equals("enter_growth_diary") || event.equals("enter_funtions_list") || event.equals("enter_homework_log") || event.equals("homework_log_id")
                || event.equals("enter_notice") || event.equals("enter_instant_message") || event.equals("enter_students_attendance") || event.equals("enter_calberio_pay")
                || event.equals("enter_service") || event.equals("video_view_id") || event.equals("enter_vod") || event.equals("enter_notice_detail") || event.equals("enter_app_teacher")
                || event.equals("enter_app_student") || event.equals("enter_app_parent") || event.equals("enter_app_general_user") || event.equals("enter_app_tourist") || event.equals("school_confirm_order")
                || event.equals("school_confirm_pay") || event.equals("school_cancel_order") || event.equals("plaza_confirm_order") || event.equals("plaza_confirm_pay") || event.equals("plaza_cancel_order")
                || event.equals("specialtopic") || event.equals("specialtopic_view_artical") || event.equals("binding_credit_card") || event.equals("binding_credit_card_sucess") || event.equals("enter_sponsor")
                || event.equals("click_banner") || event.equals("show_banner") || event.equals("sponsor_content_view_id") || event.equals("enter_growth_path_detail") || event.equals("enter_growth_path_group")
                || event.equals("enter_growth_path_indroduce_h5") || event.equals("enter_growth_path_ladder2D") || event.equals("enter_im") || event.equals("enter_calendar") || event.equals("enter_calendar_view")) {
            try {
                final Bundle firebaseBundle = new Bundle();
                JSONObject eventParams = new JSONObject();
                JSONObject userInfo = new JSONObject();

                if (userRole == 2) {
                    userInfo.put("user_id", UserSession.getInstance(this).getUserId());
                } else {
                    userInfo.put("user_id", UserSession.getInstance(this).getLoginUserId());
                }

                // Unlike the stored record, the Firebase payload adds stu_user_id for roles 3 and
                // 2 on every listed event.
                if (userRole == 3 || userRole == 2) { // Add student ID
                    userInfo.put("stu_user_id", UserSession.getInstance(this).getUserId());
                }
                if (!TextUtils.isEmpty(sourceType)) {
                    userInfo.put("source", sourceType);
                }
                if (!TextUtils.isEmpty(sourceId)) {
                    userInfo.put("source_data_id", sourceId);
                }
                if (!TextUtils.isEmpty(eventId)) {
                    userInfo.put("event_data_id", eventId);
                }
                userInfo.put("os", "android");
                userInfo.put("timestamp", System.currentTimeMillis());
                eventParams.put("user_info", userInfo);
                // Firebase receives one string parameter, ext_info, holding JSON such as
                // {"user_info":{"user_id":"5","os":"android","timestamp":...}}. Its timestamp is
                // taken again here, so it can differ slightly from the one in the stored record.
                firebaseBundle.putString("ext_info", eventParams.toString());
                logFirebaseEvent(event, firebaseBundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
