/*
 * Base activity that the app's screens extend; it shows shared dialogs, reacts to API task
 * callbacks and polls stored server configs to show a notice banner, update prompt and maintenance
 * notice. onCreate registers the activity with CalberioApp and the event bus, inflates the banner
 * view and starts a one-second polling runnable, which onPause removes from its handler and
 * onResume posts again. onStop and onStart pass flags through static CalberioApp fields: onStop
 * stamps lastHeartbeatTime and may set isNetworkReady, then onResume may open a lock screen and
 * onStart may refresh the login. API tasks report to the ApiTask.ResponseListener methods, which
 * forward failures to onTaskError and successes to onTaskUpdate for subclasses to override. Event
 * names from trackEvent are queued in AppState, and names on a fixed list are also sent to
 * Firebase Analytics.
 */
package hk.calberio.kdg;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.prirario.AndroidUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.biometrics.VerifyLockActivity;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.DialogHelper;
import hk.beldelix.CalberioContextWrapper;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses override onTaskUpdate, onTaskError, cancelLoading and needsBiometricCheck and inherit
 * the dialog, tracking and fragment helpers; each instance is added to and removed from
 * CalberioApp's activity list across onCreate and onDestroy.
 */
public class AppCompatBaseActivity extends AppCompatActivity implements ApiTask.ResponseListener {
    /**
     * Dialog ids for the Activity showDialog mechanism; onCreateDialog builds a ProgressDialog for
     * each, and only the first can be cancelled by the user.
     */
    public final static int DIALOG_LOADING_CANCELABLE = 1000;
    public final static int DIALOG_LOADING_FINISH = 1002;
    public final static int DIALOG_PROGRESS = 1003;
    /**
     * Fixed view id given to the FrameLayout that showFragment creates, so the fragment
     * transaction can target it.
     */
    private static final int CONTAINER_ID = 10000;
    boolean allowDialogs = true;
    protected int userType;
    public FirebaseAnalytics analytics;
    protected ProgressDialog progressDialog;
    protected LoadingDialog loadingDialog;
    protected AlertDialog alertDialog;
    /**
     * Chooses which loading dialog showLoading opens: true gives the cancelable one, false gives
     * the one that cannot be cancelled.
     */
    protected boolean cancellableLoading = true;
    protected boolean useLoadingStyle = false;
    protected FragmentManager fragmentManager;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so posts made
     * through it from background threads run on the UI thread.
     */
    protected Handler mainHandler = new Handler();
    protected FragmentTransaction fragmentTransaction;
    private Fragment contentFragment;
    /**
     * Set to false in onStop when the app leaves the foreground; onResume uses the change back to
     * true to decide whether the lock check runs.
     */
    protected boolean isForeground = true;
    /**
     * When false, onResume skips the lock screen even after a stale heartbeat.
     */
    protected boolean lockEnabled = true;
    protected Context appContext;
    /**
     * Banner view inflated once in onCreate and then added to or removed from the window manager
     * as its config changes.
     */
    private View noticeView;
    /**
     * Drives the config poll; pollTask reschedules itself on this handler every second while the
     * activity is resumed.
     */
    Handler pollHandler = new Handler();
    // Server config check
    JSONObject noticeConfig;
    JSONObject versionConfig;
    JSONObject promoConfig;
    Runnable pollTask;


    /**
     * Fills the banner from the notice config and attaches it as an overlay window. The poller
     * calls this every second while the notice should show, so texts and listeners are refreshed
     * each time but the view is added only once.
     */
    private void showNoticeBanner(JSONObject noticeConfig) {

        final String content = noticeConfig.optString("content");
        String bgColor = noticeConfig.optString("backgroundColor");
        String textColor = noticeConfig.optString("contentTextColor");
        // Chinese locales read the label from buttonName, all others from buttonNameEn.
        String buttonField = UserSession.isChineseLocale(this) ? "buttonName" : "buttonNameEn";
        String buttonLabel = noticeConfig.optString(buttonField);
        String buttonTextColor = noticeConfig.optString("buttonColor");

        LinearLayout layout = (LinearLayout) noticeView.findViewById(R.id.notice_layout);
        TextView text = (TextView) noticeView.findViewById(R.id.notice_tv);
        TextView button = (TextView) noticeView.findViewById(R.id.notice_detail_tv);

        // Color.parseColor throws on an empty or malformed string; the exception is caught, and
        // any colors after the failing one keep their previous values.
        try {
            layout.setBackgroundColor(Color.parseColor(bgColor));
            text.setTextColor(Color.parseColor(textColor));
            button.setTextColor(Color.parseColor(buttonTextColor));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        button.setText(buttonLabel);
        text.setText(content);

        // Tapping the banner text shows the full content in a message dialog, since the banner
        // itself may cut it short.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimpleMessage(content);
            }
        });

        noticeView.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting this flag makes shouldShowConfig return false for type 1 until the
                // stored hash changes, so the banner stays closed on later polls; the posted event
                // makes every other registered activity remove its own banner too.
                CalberioApp.getInstance().isImInitialized = true;
                removeNoticeBanner();
                EventBus.getDefault().post(new EventMessage(EventType.Event_App_Notice, null));
            }
        });

        noticeView.findViewById(R.id.notice_detail_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner closes only if CommonEventUtil reports that it handled the link; an
                // unhandled link leaves the banner in place.
                String buttonAppLink = noticeConfig.optString("buttonAppLink");
                boolean handled = CommonEventUtil.handleLink(appContext, buttonAppLink);
                if (handled) {
                    CalberioApp.getInstance().isImInitialized = true;
                    removeNoticeBanner();
                    EventBus.getDefault().post(new EventMessage(EventType.Event_App_Notice, null));
                }
            }
        });

        // A view with a parent is already attached; adding it again would make the window manager
        // throw.
        if (noticeView.getParent() == null) {
            WindowManager wm = getWindowManager();
            wm.addView(noticeView, createOverlayParams());
        }
    }

    /**
     * Builds layout params for a full-width, content-high application window pinned to the
     * top-left corner at offset 0,0.
     */
    private WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        // FLAG_NOT_FOCUSABLE keeps key input, including the back key, with the activity window
        // underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // TYPE_APPLICATION ties the overlay to this activity's window, so the activity's own
        // WindowManager can add it without overlay permission.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * Scans running processes for the one whose name equals the package name. Returns true only if
     * that process has IMPORTANCE_BACKGROUND; any other importance, no match or a null list gives
     * false.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
                if (info.processName.equals(context.getPackageName())) {
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        Log.i("----后台", info.processName);
                        return true;
                    }
                    Log.i("----前台", info.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True only when the top activity of the most recent task has exactly the given class name; a
     * null context or empty name returns false straight away.
     */
    @TargetApi(29)
    private boolean isActivityOnTop(Context context, String activityClassName) {
        if (context == null || TextUtils.isEmpty(activityClassName)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(1);
        return taskInfos != null && taskInfos.size() > 0 && activityClassName.equals(taskInfos.get(0).topActivity.getClassName());
    }

    /**
     * The parent check matters because removeView throws for a view that is not attached, and this
     * is called on every poll and in onDestroy.
     */
    private void removeNoticeBanner() {
        if (noticeView.getParent() != null) {
            WindowManager wm = getWindowManager();
            wm.removeView(noticeView);
        }
    }

    public void checkAppFlags(String token) {
        if (!AppConfig.isAlternateEnvironment) {
            boolean staging = AppConfig.isStagingEnvironment;
        }
    }

    /**
     * Builds a custom update dialog and shows it one second later. The update button opens the URL
     * in a viewer, and when finish is true either button also closes this activity.
     */
    protected void showUpdateDialog(final boolean finish, final String url, final String desc) {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_desc_update, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) dialogView.findViewById(R.id.desc_tv)).setText(desc);
        int radius = DensityUtils.dpToPx(this, 25.0F);
        View button = dialogView.findViewById(R.id.update_btn);
        float cornerRadius = radius;
        // Eight radii are needed because each corner takes an x and a y value; here all are 25 dp,
        // giving a pill-shaped button.
        button.setBackground(ShapeDrawables.createColorGradient(
                new int[]{0xffef9420, 0xffe88406},
                new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
        dialogView.findViewById(R.id.bg_view).setBackground(
                ShapeDrawables.createRoundedDrawable(appContext, Color.WHITE, 6));
        // When the delayed show runs, CalberioApp.isActive is also set to false.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                CalberioApp.getInstance().isActive = false;
            }
        }, 1000);
        dialogView.findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_VIEW lets the system pick an app for the URL; if none can handle it
                    // or the URL is bad, the catch shows the url_error toast instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    if (finish) {
                        finish();
                    }
                } catch (Exception ex) {
                    // The dialog is dismissed after this either way, but the activity is not
                    // finished when opening the URL failed.
                    Toast.makeText(AppCompatBaseActivity.this, getString(R.string.url_error), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finish) {
                    finish();
                }
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dpToPx(this, 270.0F), Gravity.CENTER);
    }

    /**
     * showDialog makes the dialog through onCreateDialog on first use and reuses it after that.
     * The content view is set after the dialog is shown, so loading_custom replaces the layout the
     * ProgressDialog built for itself.
     */
    public void showLoadingDialog(int dialogId) {
        try {
            showDialog(dialogId);
            progressDialog.setContentView(R.layout.loading_custom);
            progressDialog.setCanceledOnTouchOutside(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects a JSONObject holding an "extra" object. It copies extra.relation_type to the top
     * level of that same object, then starts BlankActivity with the parent-join type, the ps_id
     * and the whole object as a string.
     */
    public void openParentJoinPage(Object eventExtra) {
        JSONObject dataObj;
        String psId;
        try {
            // A non-JSONObject argument or a missing "extra" object throws here; the catch logs it
            // and returns without starting anything.
            dataObj = (JSONObject) eventExtra;
            psId = dataObj.optJSONObject("extra").optString("ps_id");
            dataObj.put("relation_type", dataObj.optJSONObject("extra").optString("relation_type"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        Intent msgIntent = new Intent(this, BlankActivity.class);
        msgIntent.putExtra("type", BlankActivity.TYPE_PARENT_JOIN);
        msgIntent.putExtra("psId", psId);
        msgIntent.putExtra("dataObj", dataObj.toString());
        startActivity(msgIntent);
    }

    /**
     * Failed tasks are routed to onTaskError, the hook subclasses override.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        onTaskError(taskType, result);
    }

    /**
     * Successful tasks are routed to onTaskUpdate, which does nothing here.
     */
    @Override
    public void onTaskSuccess(ApiTask.TaskType taskType, Object result, Object tag) {
        onTaskUpdate(taskType, result, tag);
    }

    /** This family's name for onTaskResult. */
    public void onTaskError(ApiTask.TaskType taskType, Object extra) {
        // A null extra is treated as an unreachable server: it shows the maintenance dialog if the
        // session reports maintenance, otherwise the message_not_visit text.
        if (extra == null) {
            // The analytics collection and advert click-count tasks fail silently, so background
            // reporting never pops a dialog.
            if (taskType != ApiTask.TaskType.TaskType_Plat_Analysis_Api_Collection
                    && taskType != ApiTask.TaskType.TaskType_Api_Advertising_SaveAdvertisingClickCount) {
                if (UserSession.getInstance(this).isMaintenance()) {
                    showMaintenanceDialog(UserSession.getInstance(this).getLastMessage());
                } else {
                    showMessage(appContext.getString(R.string.message_not_visit), null, null);
                }
            }
            return;
        }
        if (extra instanceof JSONObject) {
            JSONObject errorObj = (JSONObject) extra;
            // Only codes 310, 604 and 311 are handled; any other error object, or any non-JSON
            // extra, is ignored here.
            if (errorObj.optInt("code") == 310 || errorObj.optInt("code") == 604
                    || errorObj.optInt("code") == 311) {
                final String message = errorObj.optString("msg");
                // Task callbacks may arrive off the main thread, so the dialog is built through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject userData = UserSession.getInstance(AppCompatBaseActivity.this).getCurrentUser();
                        String finalMessage = "";
                        if (userData != null) {
                            // The server msg is used as a format pattern with the user's name as
                            // its argument; with no current user the dialog shows an empty
                            // message.
                            finalMessage = String.format(message, userData.optString("name"));
                        }
                        CustomerMsgDialog dialog = new CustomerMsgDialog(AppCompatBaseActivity.this,
                                null, null, null, finalMessage);
                        // Cancelling closes every activity, opens login, and clears the school id,
                        // user info, channel and last user.
                        dialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                            @Override
                            public void onClick() {
                                ((CalberioApp) AppCompatBaseActivity.this.getApplication()).finishAllActivities();
                                Intent loginIntent = new Intent(AppCompatBaseActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                                UserSession.getInstance(AppCompatBaseActivity.this).setSchoolId(null);
                                UserSession.getInstance(AppCompatBaseActivity.this).saveUserInfo(null);
                                UserSession.getInstance(AppCompatBaseActivity.this).setChannel(null);
                                new AppState().saveLastUser(AppCompatBaseActivity.this, null);
                            }
                        });
                        dialog.showCentered();
                    }
                });
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from task callbacks. The only button closes all
     * activities and ends the process with System.exit(0), so the user cannot go back into the app
     * past this dialog.
     */
    public void showMaintenanceDialog(final String maintenanceMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View dialogView = LayoutInflater.from(AppCompatBaseActivity.this)
                        .inflate(R.layout.dialog_system_maintenance, null);
                ((TextView) dialogView.findViewById(R.id.system_msg_text)).setText(maintenanceMessage);
                View.OnClickListener closeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CalberioApp) (AppCompatBaseActivity.this).getApplication()).finishAllActivities();
                        System.exit(0);
                    }
                };
                TextView certainButton = (TextView) dialogView.findViewById(R.id.system_msg_certain_button);
                certainButton.setText(getString(R.string.system_single_msg));
                certainButton.setOnClickListener(closeListener);
                ((TextView) dialogView.findViewById(R.id.system_msg_know_button)).setVisibility(View.GONE);
                // Dialog.show throws if the activity's window is gone (for example while it is
                // finishing); the catch keeps that from crashing the UI thread.
                try {
                    Dialog dialog = new Dialog(AppCompatBaseActivity.this, R.style.AwardDialog);
                    dialog.setContentView(dialogView);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    AndroidUtils.setDialogWindowParams(dialog, AppCompatBaseActivity.this,
                            DensityUtils.dpToPx(AppCompatBaseActivity.this, 260.0F), Gravity.CENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /** This family's name for onTaskSuccess. */
    public void onTaskUpdate(ApiTask.TaskType taskType, Object extra, Object state) {}

    /**
     * The start, end and progress callbacks do nothing here; subclasses override the ones they
     * need.
     */
    @Override
    public void onTaskStart(ApiTask.TaskType taskType) {}

    @Override
    public void onTaskEnd(ApiTask.TaskType taskType) {}

    @Override
    public void onTaskProgress(ApiTask.TaskType taskType, int loaded, int total) {}

    /**
     * A JSON reply whose code is other than 200 is the server's refusal: its msg shows and true is
     * returned. A reply with no code, or one that is not a JSONObject, is no refusal.
     */
    protected boolean showRefusal(Object result) {
        if (result instanceof JSONObject && ((JSONObject) result).has("code")
                && ((JSONObject) result).optInt("code") != 200) {
            showSimpleMessage(((JSONObject) result).optString("msg"));
            return true;
        }
        return false;
    }

    /**
     * Null or empty text shows nothing; otherwise it opens a message dialog whose confirm callback
     * does nothing, so the dialog only informs.
     */
    protected void showSimpleMessage(String text) {
        if (text != null && text.length() > 0) {
            showMessage(text, new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {}
            }, null);
        }
    }

    /**
     * The AlertDialog is built once and cached in alertDialog, so later calls only change its
     * message and show it again. Retry calls showLoading; cancel only closes the dialog.
     */
    protected void showRetryDialog(final String message) {
        if (message != null && message.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (alertDialog == null) {
                alertDialog = builder.create();
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLoading();
                            }
                        });
            }
            alertDialog.setMessage(message);
            alertDialog.show();
        }
    }

    /**
     * Every standard message dialog in this class goes through MsgDialogHelper; either callback
     * may be null.
     */
    protected void showMessage(String text, MsgDialog.ConfirmCallback confirmCallback,
                               MsgDialog.CancelCallback cancelCallback) {
        MsgDialogHelper.showMsgDialog(this, text, confirmCallback, cancelCallback);
    }

    /**
     * Tapping outside closes the prompt, and so does the close button; the login button opens
     * LoginActivity and then closes it.
     */
    protected void showLoginPrompt() {
        Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialogView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(AppCompatBaseActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dpToPx(this, 320.0F), Gravity.CENTER);
    }

    /**
     * A null message is ignored; an empty one still shows an empty toast.
     */
    public void showToast(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the locale before resources load, so every string in the activity follows it.
     */
    @Override
    protected void attachBaseContext(Context context) {
        Locale locale = CalberioApp.currentLocale;
        // Any language tag not starting with "zh" falls back to English before the user's settings
        // are read.
        if (!locale.toLanguageTag().startsWith("zh")) {
            locale = Locale.ENGLISH;
        }
        if (UserSession.getInstance(context).getInfo() != null) {
            JSONArray langList = UserSession.getInstance(this).getInfo().optJSONArray("langs");
            if (langList != null && langList.length() > 0) {
                // The loop never breaks, so the last entry with opt 1 and a known code wins.
                // Example: langs [{lang_code:"en",opt:1},{lang_code:"cht",opt:1}] ends on
                // TRADITIONAL_CHINESE; an entry with opt 0 changes nothing.
                for (int i = 0; i < langList.length(); i++) {
                    JSONObject langObj = langList.optJSONObject(i);
                    if (langObj.optInt("opt") == 1) {
                        if (langObj.optString("lang_code").equalsIgnoreCase("cht")) {
                            locale = Locale.TRADITIONAL_CHINESE;
                        }
                        if (langObj.optString("lang_code").equalsIgnoreCase("zh")) {
                            locale = Locale.SIMPLIFIED_CHINESE;
                        }
                        if (langObj.optString("lang_code").equalsIgnoreCase("en")) {
                            locale = Locale.ENGLISH;
                        }
                    }
                }
            }
        }
        // The wrapped context carries the locale into the base context that super attaches.
        super.attachBaseContext(CalberioContextWrapper.wrapWithLocale(context, locale));
    }

    /**
     * The back key finishes the activity on its down press and consumes the event, so the
     * framework's own back handling never runs, including popping fragments that showFragment
     * added to the back stack.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Results are also passed to the fragment most recently set by showFragment.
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
     * Order matters: appContext and the event bus registration come first, and polling starts
     * last, after noticeView exists for the poller to use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        CalberioApp.getInstance().addActivity(this);
        // The isRegistered check is needed because registering the same subscriber twice makes
        // EventBus throw. registerSticky also delivers the latest sticky events straight to
        // onEventMainThread.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
        fragmentManager = getSupportFragmentManager();
        // userType is read once here; shouldShowConfig and trackEvent use this cached value.
        userType = UserSession.getInstance(this).getUserType();
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        loadingDialog = new LoadingDialog(this);
        noticeView = LayoutInflater.from(this).inflate(R.layout.layout_system_notice, null);
        // A non-null saved state means the system rebuilt the activity; unless a subclass returns
        // false from needsBiometricCheck, the whole app is restarted through
        // CalberioApp.restartApp.
        if (savedInstanceState != null && needsBiometricCheck()) {
            CalberioApp.getInstance().restartApp(this, false);
        }
        startConfigPolling();
    }

    /**
     * Called by showDialog only the first time each id is shown. Every case stores its dialog in
     * progressDialog, which showLoadingDialog then sets up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOADING_CANCELABLE:
                if (useLoadingStyle) {
                    progressDialog = new ProgressDialog(this, R.style.Loading_Dialog);
                } else {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                // Back-press cancelling of this dialog reaches the cancelLoading hook so
                // subclasses can stop their request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelLoading();
                    }
                });
                return progressDialog;
            // setCancelable(false) blocks back-press cancelling, so this listener runs only if the
            // dialog is cancelled in code, and it then finishes the activity.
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
            // A plain, non-cancellable progress dialog with no cancel listener.
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is removed before super.onDestroy so the overlay window does not outlive the
        // activity's window.
        removeNoticeBanner();
        super.onDestroy();
        // cancelLoading runs here too, so subclasses can stop pending work when the screen goes
        // away.
        cancelLoading();
        EventBus.getDefault().unregister(this);
        CalberioApp.getInstance().removeActivity(this);
    }

    /**
     * Called on the main thread for each EventMessage posted to the bus, including sticky ones
     * delivered when registering.
     */
    public void onEventMainThread(EventMessage message) {
        switch ((EventType) message.type) {
            case Event_MainParentJoin:
                // Every open base activity gets this event; the first one to see the flag false
                // sets it, so only one parent-join page opens.
                if (!CalberioApp.isBackgroundLaunch) {
                    CalberioApp.isBackgroundLaunch = true;
                    openParentJoinPage(message.extra);
                }
                break;
            // Posted when a banner is closed or its link handled, so banners on other activities
            // close as well.
            case Event_App_Notice:
                removeNoticeBanner();
                break;
            default:
                break;
        }
    }

    /**
     * Default true means a rebuilt activity restarts the app; subclasses return false to opt out.
     */
    protected boolean needsBiometricCheck() {
        return true;
    }

    /**
     * Hook called when the cancelable loading dialog is cancelled and in onDestroy; it does
     * nothing by default.
     */
    public void cancelLoading() {}

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while paused. onResume starts it again.
        if (pollTask != null) {
            pollHandler.removeCallbacks(pollTask);
        }
    }

    /**
     * Restarts polling and, after a return from the background, may ask for the lock screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The pending post is removed first so only one polling chain runs; delay 0 makes the poll
        // run at once.
        if (pollTask != null) {
            pollHandler.removeCallbacks(pollTask);
            pollHandler.postDelayed(pollTask, 0);
        }
        // isForeground is false only after onStop saw the app leave the foreground, so the lock
        // check runs once per return.
        if (!isForeground) {
            isForeground = true;
            if (new AppState().getCurrentVerifyBean(this).isStartUp()) {
                // A zero heartbeat time means no background stamp was taken; in that case, or when
                // lockEnabled is false, the method returns and the stamp is not reset.
                if (!lockEnabled || CalberioApp.lastHeartbeatTime == 0) {
                    return;
                }
                // If CalberioApp judges the stamp stale, VerifyLockActivity opens over this
                // screen.
                if (CalberioApp.isHeartbeatStale()) {
                    Intent lockIntent = new Intent(appContext, VerifyLockActivity.class);
                    startActivity(lockIntent);
                }
                // Resetting the stamp makes other activities resumed after this one skip the
                // check.
                CalberioApp.lastHeartbeatTime = 0;
            }
        }
    }

    /**
     * isNetworkReady is set by onStop when the app went to the background, so this runs only on a
     * return from the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CalberioApp app = (CalberioApp) getApplication();
        if (CalberioApp.isNetworkReady) {
            AppState appState = new AppState();
            long lastLogin = appState.getLastLoginTime(this);
            Date now = new Date();
            // 28800000 ms is eight hours: a last login at 08:00 and a return at 16:01 is 8 h 1 min
            // later, so the update-login task runs; a return at 15:59 skips it.
            if (now.getTime() - lastLogin > 28800000) {
                UserSession.getInstance(this).executeTask(UserSession.buildUpdateLoginParams(), null);
            }
        }
        // Cleared every time, so the login refresh is looked at once per return from the
        // background.
        CalberioApp.isNetworkReady = false;
    }

    /**
     * The heartbeat time is stamped before super.onStop and only when the app as a whole has left
     * the foreground; moving between the app's own activities leaves it alone.
     */
    @Override
    protected void onStop() {
        if (!CalberioApp.getInstance().isAppInForeground()) {
            CalberioApp.lastHeartbeatTime = System.currentTimeMillis();
            isForeground = false;
        }
        super.onStop();
        // isNetworkReady is set only when the process importance is IMPORTANCE_BACKGROUND, which
        // onStart then consumes.
        if (isAppInBackground(this)) {
            CalberioApp app = (CalberioApp) getApplication();
            CalberioApp.isNetworkReady = true;
        }
    }

    /**
     * Delegates to UserSession.isChineseLocale with this activity as context.
     */
    public boolean isChineseUi() {
        return UserSession.isChineseLocale(this);
    }

    /**
     * Has side effects. For types 1, 2 and 3 it stores the config's "hash" in CalberioApp (type 3
     * only once its start time has come), so types 2 and 3 return true only on the first call that
     * stores a new hash, and a repeated call with the same config returns false. Type 1 keeps
     * returning true on every call until the banner is dismissed. Returns false for a null config
     * or before any heartbeat has been received.
     */
    public boolean shouldShowConfig(JSONObject configObj, int configType) {
        if (configObj == null) {
            return false;
        }
        if (!CalberioApp.heartbeatReceived) {
            return false;
        }
        String tokenValue = configObj.optString("hash");
        // Type 1 is the notice banner, which the poller shows when this returns true.
        if (configType == 1) {
            // Users of type 0 or 5 never get the banner, and their calls leave the stored hash
            // unchanged.
            if (userType == 0 || userType == 5) {
                return false;
            }
            // A new hash clears the dismissal flag so the new notice shows even after an earlier
            // one was closed; an unchanged hash returns false once the banner was closed.
            if (!tokenValue.equals(CalberioApp.umengToken)) {
                CalberioApp.isImInitialized = false;
                CalberioApp.getInstance().umengToken = tokenValue;
            } else if (CalberioApp.isImInitialized) {
                return false;
            }
        }
        // Type 2 is the update prompt: the new hash is stored before the version ranges are
        // checked, so a build outside every range still uses up that hash.
        if (configType == 2) {
            if (tokenValue.equals(CalberioApp.deviceToken)) {
                return false;
            }
            CalberioApp.getInstance().deviceToken = tokenValue;
        }
        if (configType == 3) {
            if (tokenValue.equals(CalberioApp.sessionToken)) {
                return false;
            }
            // A type 3 config whose start time lies ahead returns false without storing its hash,
            // so it is checked again on each poll until the start time comes.
            if (System.currentTimeMillis() < configObj.optLong("startTime")) {
                return false;
            }
            CalberioApp.getInstance().sessionToken = tokenValue;
        }
        if (configType == 2) {
            JSONArray versions = configObj.optJSONArray("versions");
            if (versions == null) {
                return false;
            }
            // Ranges are inclusive at both ends. Example: version code 120 against
            // {androidMinVersion:100, androidMaxVersion:150} matches; missing fields read as 0, so
            // the range 0..0 never matches a version above 0.
            int currentVersion = AndroidUtils.getVersionCode(appContext);
            boolean matched = false;
            for (int i = 0; i < versions.length(); i++) {
                JSONObject versionObj = versions.optJSONObject(i);
                int minVersion = versionObj.optInt("androidMinVersion");
                int maxVersion = versionObj.optInt("androidMaxVersion");
                if (currentVersion >= minVersion && currentVersion <= maxVersion) {
                    matched = true;
                }
            }
            // A type 2 config returns the range result and never reaches the time window below.
            return matched;
        }
        // Types 1 and 3, and any other type, are checked against the window. optLong gives 0 for a
        // missing key, so a config without endTime always returns false here.
        long startTime = configObj.optLong("startTime");
        long endTime = configObj.optLong("endTime");
        long now = System.currentTimeMillis();
        return now >= startTime && now <= endTime;
    }

    /**
     * Safe to call from any thread because the dialog work is posted to mainHandler; the dialog id
     * follows cancellableLoading.
     */
    public void showLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int dialogId = cancellableLoading ? DIALOG_LOADING_CANCELABLE : DIALOG_LOADING_FINISH;
                showLoadingDialog(dialogId);
            }
        });
    }

    /**
     * Builds the poll runnable and posts it at once. Each run rereads the three configs from
     * AppState, so a config saved elsewhere shows within about a second.
     */
    public void startConfigPolling() {
        pollTask = new Runnable() {
            @Override
            public void run() {
                // A notice that should not show is also removed, so a changed hash or a finished
                // window takes the banner away on the next poll.
                noticeConfig = AppState.getNoticeInfo(appContext);
                if (AppCompatBaseActivity.this.shouldShowConfig(noticeConfig, 1)) {
                    showNoticeBanner(noticeConfig);
                } else {
                    removeNoticeBanner();
                }
                versionConfig = AppState.getUpdateInfo(appContext);
                if (AppCompatBaseActivity.this.shouldShowConfig(versionConfig, 2)) {
                    DialogHelper.showUpdateDialog(appContext, versionConfig);
                }
                promoConfig = AppState.getMaintenanceInfo(appContext);
                if (AppCompatBaseActivity.this.shouldShowConfig(promoConfig, 3)) {
                    DialogHelper.showMaintenanceDialog(appContext, promoConfig);
                }
                // The runnable reposts itself; only onPause's removeCallbacks stops the chain.
                pollHandler.postDelayed(this, 1000);
            }
        };
        // onCreate posts the first run; onResume removes it and posts it again, so the first poll
        // happens once.
        pollHandler.postDelayed(pollTask, 0);
    }

    /**
     * Adds one event record to the stored collection, and for the listed event names also logs the
     * event to Firebase Analytics with user details in an ext_info JSON string.
     */
    public void trackEvent(String sourceId, String sourceDataId, String eventName, String eventDataId) {
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("os", "android");
            // User type 2 reports getUserId; every other type reports getLoginUserId.
            if (userType == 2) {
                eventObj.put("user_id", UserSession.getInstance(this).getUserId());
            } else {
                eventObj.put("user_id", UserSession.getInstance(this).getLoginUserId());
            }
            // Empty or null source ids are left out of the record rather than stored as empty
            // fields.
            if (!TextUtils.isEmpty(sourceId)) {
                eventObj.put("source", sourceId);
            }
            if (!TextUtils.isEmpty(sourceDataId)) {
                eventObj.put("source_data_id", sourceDataId);
            }
            // In the stored record, stu_user_id is added for every event of user type 2, but for
            // user type 3 only on enter_plaza; the analytics copy below uses a looser rule.
            if ((eventName.equals("enter_plaza") && userType == 3) || userType == 2) {
                eventObj.put("stu_user_id", UserSession.getInstance(this).getUserId());
            }
            // org.json's put removes the key when the value is null, so a null eventDataId leaves
            // event_data_id out of the stored record.
            eventObj.put("event", eventName);
            eventObj.put("event_data_id", eventDataId);
            eventObj.put("timestamp", System.currentTimeMillis());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // If a JSONException stopped the build midway, the partly filled object is still appended.
        AppState appState = new AppState();
        JSONArray eventList = appState.getCollection(this);
        // A missing collection starts as an empty array; the new event is appended and the whole
        // array saved again.
        if (eventList == null) {
            eventList = new JSONArray();
        }
        eventList.put(eventObj);
        AppState.saveCollection(this, eventList);

        // Only names on this list are sent to analytics; every name, listed or not, is already
        // stored above.
        if (eventName.equals("enter_app") || eventName.equals("enter_agenda") || eventName.equals("enter_community")
                || eventName.equals("enter_plaza") || eventName.equals("click_article") || eventName.equals("click_activity")
                || eventName.equals("click_curriculum") || eventName.equals("click_goods") || eventName.equals("click_share_article")
                || eventName.equals("click_share_goods") || eventName.equals("click_share_channel") || eventName.equals("enter_plaza_activity")
                || eventName.equals("enter_plaza_curriculum") || eventName.equals("enter_plaza_goods") || eventName.equals("enter_daily")
                || eventName.equals("add_cart") || eventName.equals("enter_jitsi") || eventName.equals("enter_growth_experience")
                || eventName.equals("enter_growth_diary") || eventName.equals("enter_funtions_list") || eventName.equals("enter_homework_log")
                || eventName.equals("homework_log_id") || eventName.equals("enter_notice") || eventName.equals("enter_instant_message")
                || eventName.equals("enter_students_attendance") || eventName.equals("enter_calberio_pay") || eventName.equals("enter_service")
                || eventName.equals("video_view_id") || eventName.equals("enter_vod") || eventName.equals("enter_notice_detail")
                || eventName.equals("enter_app_teacher") || eventName.equals("enter_app_student") || eventName.equals("enter_app_parent")
                || eventName.equals("enter_app_general_user") || eventName.equals("enter_app_tourist") || eventName.equals("school_confirm_order")
                || eventName.equals("school_confirm_pay") || eventName.equals("school_cancel_order") || eventName.equals("plaza_confirm_order")
                || eventName.equals("plaza_confirm_pay") || eventName.equals("plaza_cancel_order") || eventName.equals("specialtopic")
                || eventName.equals("specialtopic_view_artical") || eventName.equals("binding_credit_card") || eventName.equals("binding_credit_card_sucess")
                || eventName.equals("enter_sponsor") || eventName.equals("click_banner") || eventName.equals("show_banner")
                || eventName.equals("sponsor_content_view_id")) {
            try {
                Bundle params = new Bundle();
                JSONObject extInfo = new JSONObject();
                JSONObject userInfo = new JSONObject();
                if (userType == 2) {
                    userInfo.put("user_id", UserSession.getInstance(this).getUserId());
                } else {
                    userInfo.put("user_id", UserSession.getInstance(this).getLoginUserId());
                }
                // Unlike the stored record, stu_user_id goes to analytics for user types 2 and 3
                // on every listed event.
                if (userType == 3 || userType == 2) {
                    userInfo.put("stu_user_id", UserSession.getInstance(this).getUserId());
                }
                if (!TextUtils.isEmpty(sourceId)) {
                    userInfo.put("source", sourceId);
                }
                if (!TextUtils.isEmpty(sourceDataId)) {
                    userInfo.put("source_data_id", sourceDataId);
                }
                // Here event_data_id is left out when empty, not only when null.
                if (!TextUtils.isEmpty(eventDataId)) {
                    userInfo.put("event_data_id", eventDataId);
                }
                userInfo.put("os", "android");
                userInfo.put("timestamp", System.currentTimeMillis());
                extInfo.put("user_info", userInfo);
                // The user details go to analytics as one JSON string under ext_info.
                params.putString("ext_info", extInfo.toString());
                analytics.logEvent(eventName, params);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the event name and bundle to Firebase Analytics with no changes.
     */
    public void logFirebaseEvent(String eventName, Bundle params) {
        analytics.logEvent(eventName, params);
    }

    /**
     * Makes the fragment the whole content of the activity and remembers it for onActivityResult
     * forwarding.
     */
    public void showFragment(Fragment fragment) {
        contentFragment = fragment;
        // Each call makes a new container through setContentView, replacing whatever layout the
        // activity had before.
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        FragmentManager manager = getSupportFragmentManager();
        fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(CONTAINER_ID, contentFragment);
        // The transaction goes on the back stack, but dispatchKeyEvent finishes the activity on
        // back, so the back key does not pop it.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
