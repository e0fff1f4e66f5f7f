/*
 * Runs the lock screen that keeps the app blocked until the current user passes a gesture,
 * fingerprint or password check, or logs out. onCreate loads the stored VerifyBean, binds the
 * views and shows the gesture or fingerprint layout for its verify type. onResume starts
 * fingerprint authentication in fingerprint mode, and onPause cancels it. Each success path ends
 * in finishAndOpenPush, which closes this screen and, when the screen was launched with the isPush
 * extra, starts the Intent waiting in TaskParams.pendingIntent. The back key is ignored, and
 * CalberioApp.isSessionValid is true from onCreate until onDestroy.
 */
package hk.calberio.kdg.biometrics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.Payment.finger.FingerprintHelper;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.TaskParams;
import hk.beldelix.CalberioContextWrapper;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.GestureLockView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class VerifyLockActivity extends FragmentActivity {
    public static final int MODE_NONE = 0;
    public static final int MODE_FINGER = 1;
    public static final int MODE_GESTURE = 2;
    private Context context;
    private VerifyBean verifyBean;
    private ImageView avatarImg;
    private TextView accountText;
    private TextView accountTypeText;
    private TextView passwordButton;

    private ImageView fingerImg;
    private GestureLockView gestureLockView;
    private TextView titleText;
    private TextView tipText;

    private int verifyType;
    /**
     * Counts wrong patterns made in this Activity instance only; the lasting lock is the flag
     * saved in verifyBean.
     */
    private int failCount;
    private TextView loginOutText;
    /**
     * The fingerprint prompt currently in use; showFingerDialog replaces it with a new Dialog each
     * time, so the auth callbacks test it for null and for isShowing.
     */
    private Dialog fingerDialog;

    /**
     * Fills in the avatar, account name and role label. Users who are not type 3 come from
     * getCurrentUser, and when no user object is found the method returns before touching any
     * view. Labels are set for types 1, 2, 3 and 5 only.
     */
    private void showAccountInfo() {
        JSONObject user = null;
        // user type 3 keeps its account under the "user" entry of the info object
        if (TaskParams.getInstance(context).getUserType() == 3) {
            JSONObject info = TaskParams.getInstance(context).getInfo();
            if (info != null) {
                user = info.optJSONObject("user");
            }

        } else {
            user = TaskParams.getInstance(context).getCurrentUser();
        }
        if (user == null) return;
        ImageLoaderHelper.displayByType(user.optString("head_img"), avatarImg, 3);
        accountText.setText(user.optString("account"));
        switch (TaskParams.getInstance(context).getUserType()) {
            case 1:
                accountTypeText.setText(R.string.account_set_teacher);
                break;
            case 2:
                accountTypeText.setText(R.string.addnew_msg_student);
                break;
            case 3:
                accountTypeText.setText(R.string.addnew_msg_patriarch);
                break;
            case 5:
                accountTypeText.setText(R.string.user_type_visitor);
                break;
        }

    }

    /**
     * Runs once from onCreate after loadVerifyBean, because the gesture listener and the closing
     * switchMode call both read verifyBean and verifyType.
     */
    private void initView() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.verify_title_lock);
        findViewById(R.id.back_btn).setVisibility(View.GONE);
        findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 10));
        avatarImg = findViewById(R.id.account_img);
        accountText = findViewById(R.id.account_tv);
        accountTypeText = findViewById(R.id.account_type);
        showAccountInfo();
        passwordButton = findViewById(R.id.password_btn);
        passwordButton.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1c84ec"), 30));
        // Opens VerifyDialog in MODE_NONE. A verified password leaves through finishAndOpenPush,
        // while closing the dialog keeps the lock screen in place.
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 执行密码验证
                VerifyDialog verifyDialog = new VerifyDialog(context, MODE_NONE);
                verifyDialog.setCallback(new VerifyDialog.VerifyCallback() {
                    @Override
                    public void onVerified() {
                        finishAndOpenPush();
                    }

                    @Override
                    public void onClose() {

                    }
                });
                verifyDialog.showDialog();
            }
        });
        titleText = findViewById(R.id.title_tv);
        tipText = findViewById(R.id.tip_tv);
        fingerImg = findViewById(R.id.finger_img);
        // A tap restarts fingerprint authentication, which is the way back after the prompt was
        // dismissed and authentication was cancelled.
        fingerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 执行指纹验证
                startFingerVerify();
            }
        });

        gestureLockView = findViewById(R.id.gestureLockview);
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError() {
                tipText.setTextColor(Color.parseColor("#f7598f"));
                tipText.setText(R.string.verify_tips5);
            }

            @Override
            public void onCellSelected(int index) {

            }

            // Follows the same order as the dialog version: a locked bean rejects every pattern, a
            // mismatch counts a failure, and only a match resets the grid and leaves the screen.
            // Example: the third wrong pattern gives failCount 3, so verify_tips6 is formatted
            // with the string "2"; the fifth gives 5 > 4, so the lock flag is saved through
            // AppPrefsCache and verify_tips7 is shown both as the tip and as a message.
            @Override
            public void onPatternComplete(String result) {
                if (verifyBean.isGestureLock()) {
                    // 手勢鎖定超過5次時彈出提示
                    gestureLockView.reset();
                    showMessageDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {

                        }
                    }, null);
                    return;
                }
                if (!result.equals(verifyBean.getGesturePassword())) {
                    gestureLockView.showError();
                    failCount++;
                    if (failCount > 4) {
                        verifyBean.setGestureLock(true);
                        AppPrefsCache prefsCache = new AppPrefsCache();
                        prefsCache.saveVerifyBean(context, verifyBean);
                        tipText.setTextColor(Color.parseColor("#f7598f"));
                        tipText.setText(getString(R.string.verify_tips7));
                        showMessageDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {

                            }
                        }, null);
                    } else {
                        tipText.setTextColor(Color.parseColor("#f7598f"));
                        tipText.setText(getString(R.string.verify_tips6, (5 - failCount) + ""));
                    }
                    return;
                }
                gestureLockView.reset();
                finishAndOpenPush();
            }
        });

        loginOutText = findViewById(R.id.login_out_tv);
        loginOutText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Logout asks for confirmation first; cancelling does nothing.
                showMessageDialog(getString(R.string.verify_tips8), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        // For each stored account, a new VerifyBean holding only that account name
                        // is saved. A missing or empty list skips the loop, and the clearing below
                        // still runs.
                        AppPrefsCache prefsCache = new AppPrefsCache();
                        JSONArray userList = prefsCache.getUserList(context);
                        if (userList != null && userList.length() > 0) {
                            for (int i = 0; i < userList.length(); i++) {
                                VerifyBean verifyBean = new VerifyBean();
                                verifyBean.setUserName(userList.optJSONObject(i).optString("account"));
                                prefsCache.saveVerifyBean(context, verifyBean);
                            }
                        }
                        // The last user, user list, school id, user info and channel are cleared.
                        // Other activities and this one are then finished before LoginActivity is
                        // started.
                        prefsCache.saveLastUser(context, null);
                        prefsCache.saveUserList(context, null);
                        TaskParams taskParams = TaskParams.getInstance(context);
                        taskParams.setSchoolId(null);
                        taskParams.saveUserInfo(null);
                        taskParams.setChannel(null);
                        CalberioApp.getInstance().finishAllActivities();
                        finish();
                        startActivity(new Intent(context, LoginActivity.class));
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });

            }
        });
        switchMode(verifyType);
    }


    /**
     * Reads preferences through context, so onCreate must assign context before calling this.
     */
    private void loadVerifyBean() {
        AppPrefsCache prefsCache = new AppPrefsCache();
        verifyBean = prefsCache.getCurrentVerifyBean(context);
        verifyType = verifyBean.getVerifyType();
    }


    /**
     * MODE_NONE and any unknown value match neither case and leave the views unchanged.
     */
    public void switchMode(int mode) {
        switch (mode) {
            case MODE_FINGER:
                showFingerMode();
                break;
            case MODE_GESTURE:
                showGestureMode();
                break;
        }
    }

    /**
     * If the bean is already locked, the red verify_tips7 tip appears as soon as the gesture grid
     * is shown.
     */
    private void showGestureMode() {
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImg.setVisibility(View.GONE);
        titleText.setText(R.string.verify_gesture);
        if (verifyBean.isGestureLock()) {
            tipText.setTextColor(Color.RED);
            tipText.setText(R.string.verify_tips7);
        }
    }

    private void showFingerMode() {
        fingerImg.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        titleText.setText(R.string.verify_finger);

    }

    /**
     * Called from onResume in fingerprint mode and from taps on the fingerprint image. onAuthStart
     * opens the prompt unless one is already showing. Success dismisses the prompt and leaves the
     * screen, while a single failed match only shows a toast. The stopped, no-secure-keyguard,
     * no-enrolled-finger and no-hardware cases each show their own message.
     */
    public void startFingerVerify() {
        FingerprintHelper.authenticate(context, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onAuthFailed() {
                ToastUtils.showToastMessage(context.getString(R.string.fingerprint_tips5));
            }

            @Override
            public void onAuthError(int errMsgId, CharSequence errString) {
                // Only error code 7 is handled here: its text is shown, and confirming dismisses
                // the prompt; every other error code is ignored.
                if (errMsgId == 7) {
                    showMessageDialog(errString + "", new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            if (fingerDialog != null) {
                                fingerDialog.dismiss();
                            }
                            switchMode(MODE_NONE);
                        }
                    }, null);
                }
            }

            @Override
            public void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (fingerDialog != null) {
                    // An exception from dismiss is printed and does not stop finishAndOpenPush
                    // from running.
                    try {
                        fingerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finishAndOpenPush();
            }

            @Override
            public void onAuthHelp(int helpMsgId, CharSequence helpString) {
            }

            @Override
            public void onAuthStart() {
                // Keeps a second prompt from stacking when authentication restarts while one is
                // visible; a prompt that was dismissed is replaced by a new one.
                if (fingerDialog == null) {
                    showFingerDialog();
                } else {
                    if (!fingerDialog.isShowing()) {
                        showFingerDialog();
                    }
                }
            }

            @Override
            public void onAuthStop() {
                showMessageDialog(context.getString(R.string.fingerprint_tips1), null, null);
            }

            @Override
            public void onKeyguardNotSecure() {
                showMessageDialog(context.getString(R.string.fingerprint_tips3), null, null);
            }

            @Override
            public void onNoFingerprintEnrolled() {
                showMessageDialog(context.getString(R.string.fingerprint_tips4), null, null);
            }

            @Override
            public void onHardwareUnsupported() {
                showMessageDialog(context.getString(R.string.fingerprint_tips2), null, null);
            }
        }, null);
    }

    /**
     * Shows a MsgDialog that cannot be cancelled, 100 ms later through a Handler on the calling
     * thread's looper; null listeners are not set. An error during setup is printed and no message
     * appears.
     */
    private void showMessageDialog(String msg, MsgDialog.ConfirmCallback confirmListener, MsgDialog.CancelCallback cancelListener) {
        try {
            final MsgDialog msgDialog = new MsgDialog(context,
                    null, null, msg);
            msgDialog.setCancelable(false);
            msgDialog.setCanceledOnTouchOutside(false);
            if (confirmListener != null) {
                msgDialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                msgDialog.setCancelListener(cancelListener);
            }
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgDialog.showDialog();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the locale before the Activity's resources are created, so every string resource read
     * later follows it. It starts from the device default. Each langs entry with opt 1 and a
     * lang_code of cht, zh or en (any case) sets Traditional Chinese, Simplified Chinese or
     * English, and a later match overrides an earlier one. Example: entries {opt 1, cht} then {opt
     * 0, en} give Traditional Chinese, because the second entry fails the opt test.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale l = Locale.getDefault();
        if(TaskParams.getInstance(newBase).getInfo() != null) {
            JSONArray langs = TaskParams.getInstance(this).getInfo().optJSONArray("langs");
            if (langs != null && langs.length() > 0) {
                for (int i = 0; i < langs.length(); i++) {
                    JSONObject item = langs.optJSONObject(i);
                    if (item.optInt("opt") == 1) {
                        if (item.optString("lang_code").equalsIgnoreCase("cht")) {
                            l = Locale.TRADITIONAL_CHINESE;
                        }
                        if (item.optString("lang_code").equalsIgnoreCase("zh")) {
                            l = Locale.SIMPLIFIED_CHINESE;
                        }
                        if (item.optString("lang_code").equalsIgnoreCase("en")) {
                            l = Locale.ENGLISH;
                        }
                    }
                }
            }
        }
        super.attachBaseContext(CalberioContextWrapper.wrapWithLocale(newBase,l));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_lock);
        // context is assigned before loadVerifyBean and initView, because both use it.
        context = VerifyLockActivity.this;
        loadVerifyBean();
        initView();
        CalberioApp.isSessionValid = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CalberioApp.isSessionValid = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Authentication stops whenever the screen leaves the foreground; onResume starts it again
        // in fingerprint mode.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (verifyBean.verifyType == MODE_FINGER) {
            startFingerVerify();
        }
    }

    /**
     * After finish, a pending push Intent is started at most once because it is cleared right
     * after. Without the isPush extra, TaskParams.pendingIntent is left untouched.
     */
    private void finishAndOpenPush() {
        finish();
        boolean isPush = getIntent().getBooleanExtra("isPush", false);
        if (isPush) {
            Intent pendingIntent = TaskParams.pendingIntent;
            if (pendingIntent != null) {
                startActivity(pendingIntent);
                TaskParams.pendingIntent = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Builds a new prompt on every call. The back key can close it but an outside tap cannot, the
     * confirm button is hidden, and cancel dismisses it. The dismiss listener cancels fingerprint
     * authentication whichever way the prompt closes, so scanning stops until the image is tapped
     * or onResume runs again. The window is centred with 240 dp converted to pixels.
     */
    private void showFingerDialog() {
        fingerDialog = new Dialog(this, R.style.AwardDialog);
        fingerDialog.setCancelable(true);
        fingerDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        view.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerDialog.dismiss();
            }
        });
        fingerDialog.setContentView(view);
        fingerDialog.show();
        fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FingerprintHelper.cancelAuthentication();
            }
        });

        AndroidUtils.setDialogWindowParams(fingerDialog, this, DensityUtils.dp2px(context, 240), Gravity.CENTER);
    }
}
