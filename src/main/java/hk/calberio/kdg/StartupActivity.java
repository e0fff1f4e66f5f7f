/*
 * Drives the app's launch sequence from the first screen to either login or the post-login flow.
 * onCreate either sends the user through VerifyLockActivity (request 101) or goes straight to the
 * first-launch consent check. Both paths end in init, which starts the base class's LoadTask,
 * whose onLoadStart sends the client-config request. Replies arrive in onTaskResult and chain in
 * order: client config, then base data, then an automatic login from the stored last user. The
 * login reply is kept in loginData for routeAfterLogin, and any Error result stops the chain and
 * shows a dialog or falls back to LoginActivity.
 */
package hk.calberio.kdg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.umeng.message.PushAgent;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.account.LimitedActivity;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.biometrics.VerifyLockActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupActivity extends StartupBaseActivity implements ApiTask.ResponseListener {

    /**
     * Set from a successful login reply in onTaskResult and read only by routeAfterLogin, which
     * runs right after it is set.
     */
    JSONObject loginData;
    TimerTask timerTask = null;
    int retryCount = 0;

    /**
     * 检查 Google Play 服务是否可用
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int ret = instance.isGooglePlayServicesAvailable(this);
        // Only ConnectionResult.SUCCESS returns true; any other status yields false, resolvable or
        // not.
        if (ret != ConnectionResult.SUCCESS) {
            instance.isUserResolvableError(ret);
            return false;
        }
        return true;
    }

    @Override
    public void startPolling() {
    }

    /**
     * Picks the next screen from loginData. A user of type 3 with no students clears the saved
     * user and returns to login. Otherwise, when a user object is present, it rewrites the stored
     * last user, sets the school id for types other than 1, sends types 0 and 5 to login and every
     * other type to AdvertisementActivity. If loginData has no user object, nothing is started and
     * this activity stays open.
     */
    private void routeAfterLogin() {
        JSONObject user = loginData.optJSONObject("user");
        if (user == null || user.optInt("type") != 3) {
        } else {
            JSONArray childrenArray = loginData.optJSONArray("students");
            // Type 3 with a missing or empty students array: the saved user info is set to null
            // before LoginActivity opens.
            if (childrenArray == null || childrenArray.length() == 0) {
                TaskParams.getInstance(this).saveUserInfo(null);
                startActivity(new Intent(this, LoginActivity.class));
                this.finish();
                return;
            }
        }
        if (user != null) {
            // Requested with a null listener, unlike the startup chain requests, which pass this
            // activity.
            TaskParams.getInstance(this).executeTask(TaskParams.buildSchoolTermsParams(), null);
            AppPrefsCache prefsCache = new AppPrefsCache();
            LastUser lastUserBean = prefsCache.getLastUser(this);
            // A new LastUser is filled from the stored one field by field and saved back; only
            // these eight fields carry over.
            LastUser lastUser = new LastUser();
            lastUser.schoolCode = lastUserBean.schoolCode;
            lastUser.schoolName = lastUserBean.schoolName;
            lastUser.userName = lastUserBean.userName;
            lastUser.userType = lastUserBean.userType;
            lastUser.pwd = lastUserBean.pwd;
            lastUser.th_code = lastUserBean.th_code;
            lastUser.th_type = lastUserBean.th_type;
            lastUser.phoneCode = lastUserBean.phoneCode;
            prefsCache.saveLastUser(this, lastUser);
            // userType comes from TaskParams, not from the type field of the login reply checked
            // above, so the two checks read different sources.
            int userType = TaskParams.getInstance(this).getUserType();
            // Every type except 1 takes its school id from the current user's school_code; type 1
            // leaves the school id as it was.
            if (userType == 1) {
            } else {
                JSONObject userJSON = TaskParams.getInstance(this).getCurrentUser();
                if (userJSON != null) {
                    TaskParams.getInstance(this).setSchoolId(userJSON.optString("school_code"));
                }
            }
            // Types 0 and 5 end at LoginActivity even after a successful auto-login; every other
            // type sends the diary category request and continues to AdvertisementActivity.
            if (userType == 0 || userType == 5) {
                startActivity(new Intent(this, LoginActivity.class));
                this.finish();
                return;
            }
            TaskParams.getInstance(this).executeTask(TaskParams.buildDiaryCategoryParams(), null);
            startActivity(new Intent(this, AdvertisementActivity.class));
            this.finish();
        }
    }

    /**
     * Called only in test mode: applies the environment number saved in prefs to AppConfig before
     * any request is built.
     */
    private void initEnvironment() {
        int env = AppPrefsCache.getAppTypeVersion(this);
        AppConfig.setEnvironment(env);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不是任务栈根时直接关闭
        if (!isTaskRoot()) {
            // Finishing here skips the whole startup chain; the base onCreate has already run and
            // may itself have finished.
            finish();
            return;
        }
        if (TaskParams.isTestMode()) {
            initEnvironment();
        }
        // When the verify bean asks for a lock at startup, consent and loading wait until
        // VerifyLockActivity returns with request code 101; onActivityResult then resumes at
        // checkPrivacyAgreement.
        if (new AppPrefsCache().getCurrentVerifyBean(this).isStartUp()) {
            Intent intent = new Intent(activityContext, VerifyLockActivity.class);
            startActivityForResult(intent, 101);
        } else {
            checkPrivacyAgreement();
            // This runs after checkPrivacyAgreement has already read the flag, so it does not
            // change whether the dialog shows on this launch.
            TaskParams.getInstance(this).setFirstApp(true);
        }
    }

    /**
     * 首次启动时先显示权限提示
     */
    private void checkPrivacyAgreement() {
        // A false flag means the consent dialog has not been shown. The flag is set before the
        // dialog appears, so a later call takes the else branch even if no button was pressed.
        // Both buttons end in init; confirm asks for media permissions first.
        if (!TaskParams.getInstance(this).isFirstAppLaunch()) {
            TaskParams.getInstance(this).setFirstApp(true);
            showAgreeDialog(getString(R.string.permission_tips13),
                    new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            StartupActivity.this.requestMediaPermissions();
                        }
                    },
                    new MsgDialog.CancelCallback() {
                        @Override
                        public void onClick() {
                            StartupActivity.this.init();
                        }
                    });
        } else {
            init();
        }
    }

    // 请求图片和视频读取权限
    private void requestMediaPermissions() {
        // Asks for image and video read permissions; both the granted and denied callbacks call
        // init, so loading goes on whatever the answer.
        XXPermissions.with(this).permission(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                        init();
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                        // The library's default onDenied runs first, then loading continues
                        // anyway.
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        init();
                    }
                });
    }

    /**
     * Shows a 320dp usage-statement dialog that outside taps cannot close. A range of the text
     * opens LimitedActivity with isAgree set. No finishes this activity; Yes closes the dialog,
     * records agreement and moves on to the permission request.
     */
    private void showUserAgreementDialog() {
        int radius = DensityUtils.dpToPx(this, 5.0F);
        Dialog shareDialog = new Dialog(this, R.style.AwardDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_agree_limit, null);
        contentView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 5));
        shareDialog.setContentView(contentView);
        shareDialog.setCanceledOnTouchOutside(false);
        shareDialog.show();
        int width = DensityUtils.dpToPx(this, 320.0F);
        int gravity = Gravity.CENTER;
        // Window width and gravity are applied after show(), once the dialog window exists.
        AndroidUtils.setDialogWindowParams(shareDialog, this, width, gravity);

        TextView stateTV = shareDialog.findViewById(R.id.context_tv);
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.use_statement_dialog));
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(StartupActivity.this, LimitedActivity.class);
                intent.putExtra("isAgree",true);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // The clickable range is fixed character offsets into the localized use_statement_dialog
        // string: 17 to 23 for Chinese, 70 to 87 otherwise. The end index is exclusive, and the
        // string must be at least end characters long or setSpan throws.
        int start = 17;
        int end = 23;
        if (TaskParams.isChineseLocale(StartupActivity.this)) {
        } else {
            start = 70;
            end = 87;
        }
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = Color.parseColor("#0c6aff");
        text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is required for the ClickableSpan to receive taps.
        stateTV.setMovementMethod(LinkMovementMethod.getInstance());
        stateTV.setText(text);

        TextView noTV = (TextView) contentView.findViewById(R.id.not_tv);
        TextView yesTV = (TextView) contentView.findViewById(R.id.yes_tv);
        // 仅左下角和右下角为圆角
        yesTV.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#ffd700"),
                new float[]{0, 0, 0, 0, radius, radius, 0, 0}));

        noTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        yesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                TaskParams.getInstance(StartupActivity.this).setAgreedUseStatement(true);
                requestMediaPermissions();
            }
        });
    }

    /**
     * Builds a MsgDialog whose confirm button is labelled with the agree string; null callbacks
     * are not set, and any exception while building or showing is printed and swallowed, so no
     * dialog appears.
     */
    private void showAgreeDialog(String msg, MsgDialog.ConfirmCallback confirmListener,
                                MsgDialog.CancelCallback cancelListener) {
        try {
            MsgDialog msgDialog = new MsgDialog(this, null, null, msg, true);
            if (confirmListener != null) {
                msgDialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                msgDialog.setCancelListener(cancelListener);
            }
            msgDialog.setConfirmText(getString(R.string.argee));
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoLoginWithData(JSONObject data) {
        // A null data is replaced with an empty object, so LoginActivity always gets a baseData
        // string, at least {}.
        if (data == null) {
            data = new JSONObject();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("baseData", data.toString());
        startActivity(intent);
        this.finish();
    }

    private void gotoMain() {
        // Starts MainActivity without finishing this activity.
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Starts the base LoadTask, whose onLoadStart sends the client-config request, then replaces
     * the splash layout with activity_startup. The device token is read from prefs and, when
     * blank, taken from the push agent's registration id and saved; any exception there is printed
     * and the token keeps its last value.
     */
    private void init() {
        loadTask = new StartupBaseActivity.LoadTask();
        loadTask.execute();
        setContentView(R.layout.activity_startup);

        String token = null;
        // 重置 intent
        AppPrefsCache.saveIntentDetail(this, null);
        PushAgent.getInstance(this).onAppStart();

        try {
            token = AppPrefsCache.getDeviceToken(this);
            if (AndroidUtils.isBlankString(token)) {
                token = PushAgent.getInstance(this).getRegistrationId();
                AppPrefsCache.saveDeviceToken(this, token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("token", "token：" + token);

        // The general enter_app event is always sent; the switch adds one role event for roles 0,
        // 1, 2, 3 and 5 and none for any other value.
        trackEvent("", "", "enter_app", "");
        // 按角色记录进入应用事件
        switch (userRole) {
            case 0: { // 游客
                trackEvent("", "", "enter_app_tourist", "");
            }
            break;
            case 1: { // 老师
                trackEvent("", "", "enter_app_teacher", "");
            }
            break;
            case 2: { // 学生
                trackEvent("", "", "enter_app_student", "");
            }
            break;
            case 3: { // 家长
                trackEvent("", "", "enter_app_parent", "");
            }
            break;
            case 5: { // 普通用户
                trackEvent("", "", "enter_app_general_user", "");
            }
            break;
            default: {
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps. Update opens url with ACTION_VIEW
     * and shows url_error when parsing or starting the activity throws. The Cancel button is added
     * only when cancelable is true; it resumes startup by requesting base data, which feeds the
     * BaseData branch of onTaskResult.
     */
    public void showUpdateDialog2(boolean cancelable, final String url, String content) {
        AlertDialog tips = new AlertDialog.Builder(this).create();
        tips.setMessage(content);
        tips.setCancelable(false);
        tips.setIcon(R.drawable.alert_dialog_icon);
        String newVesionFound = this.getString(R.string.check_new_version);
        tips.setTitle(newVesionFound);
        tips.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.update),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data = Uri.parse(url);
                            intent.setData(data);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(StartupActivity.this, getString(R.string.url_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        if (cancelable) {
            tips.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            TaskParams.getInstance(StartupActivity.this).executeTask(TaskParams.buildBaseDataParams(), StartupActivity.this);
                        }
                    });
        }
        tips.show();
    }

    @Override
    public void onLoadStart() {
        super.onLoadStart();
        // Reached from LoadTask.doInBackground, so this request is issued on the background
        // thread; this activity is passed as listener, so the reply is delivered as
        // TaskType_ClientConfig.
        TaskParams.getInstance(this).executeTask(TaskParams.buildClientConfigParams(), this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back-key release returns false without reaching super, so the activity's default back
        // handling, which acts on key-up, does not run during startup; key-down events still pass
        // through.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType task, Object result) {
        super.onTaskResult(task, result);
        // A null result is ignored and the startup chain stops here.
        if (result == null) {
            return;
        }
        // An Error ends the startup chain: the loading dialog and progress bar are hidden, a
        // failed login opens LoginActivity, and any other failure shows a dialog.
        if (result instanceof Error) {
            removeDialog(DIALOG_LOADING_FINISH);
            View v = findViewById(R.id.progressBar);
            v.setVisibility(View.INVISIBLE);
            // A failed auto-login opens LoginActivity flagged loginOnNetworkFail, with the last
            // user's name and password when one is stored, plus the current user type.
            if (task == ApiTask.TaskType.TaskType_UserLogin) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("loginOnNetworkFail", true);
                AppPrefsCache prefsCache = new AppPrefsCache();
                LastUser lastUser = prefsCache.getLastUser(this);
                if (lastUser != null) {
                    intent.putExtra("userName", lastUser.userName);
                    intent.putExtra("passWord", lastUser.pwd);
                }
                intent.putExtra("identify", TaskParams.getInstance(this).getUserType());
                startActivity(intent);
                finish();
                return;
            }
            Error error = (Error) result;
            // Messages containing optJSONObject get a fixed relogin prompt that opens
            // LoginActivity; any other message is shown as is, and confirming it closes this
            // activity.
            if (error.getMessage().contains("optJSONObject")) {
                showMsgDialog("用戶配置數據錯誤，請重新登錄", new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, null);
            } else {
                showMsgDialog(error.getMessage(), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
            }

            return;
        }
        // A non-Error result that is not a JSONObject leaves returnJson null, and every branch
        // below then does nothing, so startup stays on the current screen.
        JSONObject returnJson = null;
        if (result instanceof JSONObject) {
            returnJson = (JSONObject) result;
        }

        switch (task) {
            case TaskType_ClientConfig: {
                if (returnJson != null) {
                    // 切换开发测试环境
                    int env = returnJson.optInt("env");
                    // optInt gives 0 when env is missing.
                    TaskParams.getInstance(this).setEnv(env);
                    TaskParams.getInstance(this).executeTask(TaskParams.buildBaseDataParams(), this);
                }
                break;
            }
            case TaskType_BaseData: {
                if (returnJson != null) {
                    AppPrefsCache prefsCache = new AppPrefsCache();
                    // Saved before the branch below, so base data is stored whether login ends up
                    // automatic or manual.
                    prefsCache.saveBaseData(StartupActivity.this, returnJson);
                    // 自动登录
                    LastUser lastUser = prefsCache.getLastUser(StartupActivity.this);
                    // First login or no stored last user: LoginActivity gets the raw base data
                    // instead of an automatic login.
                    if (TaskParams.getInstance(this).isFirstLogin() || lastUser == null) {
                        gotoLoginWithData(returnJson);
                        return;
                    }
                    String address = AppPrefsCache.getLocationAddress(this);
                    // Only when both th_type and th_code are set does auto-login use the
                    // third-party parameters; otherwise it sends the stored name, password, user
                    // type, phone code and saved location address.
                    if (lastUser.th_type == null || lastUser.th_code == null) {
                        TaskParams.getInstance(this).executeTask(TaskParams.buildUserLoginParams(null, lastUser.userName, lastUser.pwd, false, lastUser.userType,lastUser.phoneCode, address), this);
                    } else {
                        TaskParams.getInstance(this).executeTask(TaskParams.getUserLoginParams(lastUser.th_type, lastUser.th_code, lastUser.userType,""), this);
                    }
                }
                break;
            }
            case TaskType_UserLogin: {
                if (returnJson != null) {
                    // A reply without code counts as 200: for example a reply with code 401
                    // returns to LoginActivity, while a reply holding only user data proceeds.
                    int code = returnJson.has("code") ? returnJson.optInt("code") : 200;
                    if (code != 200) {
                        startActivity(new Intent(this, LoginActivity.class));
                        this.finish();
                        return;
                    }
                    // loginData must be assigned before routeAfterLogin, which reads nothing else
                    // from the reply.
                    loginData = returnJson;
                    String platformTag = returnJson.optString("maintain_msg");
                    TaskParams.getInstance(this).setPlatformTag(platformTag);
                    routeAfterLogin();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the startup lock screen; consent checking resumes whatever resultCode came
        // back.
        if (requestCode == 101) {
            checkPrivacyAgreement();
        }
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume() so any lock check made inside that call already sees
        // false.
        lockCheckEnabled = false;
        super.onResume();
    }
}
