/*
 * Runs a modal identity check that asks the user to confirm themselves by password, fingerprint or
 * gesture pattern before calling back the host. The constructors read the stored VerifyBean to
 * pick the starting method. onCreate inflates and wires the views, and switchVerifyType swaps
 * which widgets are visible and starts the chosen check. Passwords are checked by the server
 * through UserSession, gestures are compared with the stored pattern, and fingerprints go through
 * FingerprintHelper with a second small prompt shown while it listens. A successful check
 * dismisses this dialog before calling VerifyCallback.onVerified, and dismiss cancels a
 * fingerprint scan when fingerprint is the current mode.
 */
package hk.calberio.kdg.biometrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.finger.FingerprintHelper;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.GestureLockView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Neither back nor an outside touch closes it, so the ways out are a successful check, the close
 * button or the settings link.
 */
public class VerifyDialog extends Dialog implements View.OnClickListener {
    /**
     * Mode codes shared by defaultVerifyType, currentType and switchVerifyType; any other value
     * passed to switchVerifyType sets currentType but changes no widgets.
     */
    public static final int TYPE_PASSWORD = 0;
    public static final int TYPE_FINGERPRINT = 1;
    public static final int TYPE_GESTURE = 2;
    private View rootView;
    private ImageView closeBtn;
    private TextView titleTv;
    private TextView switchTv;
    private TextView confirmTv;
    private TextView tipTv;
    private LinearLayout passwordLayout;
    private EditText passwordEdit;
    private ImageView showNumBtn;
    private ImageView fingerImg;
    private GestureLockView gestureLockView;
    private LinearLayout guideLayout;
    private TextView goVerifySetTv;
    private Context context;
    private VerifyCallback callback;
    /**
     * When set before the dialog is created, password mode shows the settings guide and hides the
     * switch link.
     */
    private boolean showGuide;
    private LoadingDialog loadingDialog;
    /**
     * Tracks the eye button; it starts false, which matches a masked field.
     */
    private boolean passwordVisible;
    /**
     * The method the dialog opened with; the switch link goes back to it from password mode.
     */
    private int defaultVerifyType;
    private int currentType;
    /**
     * Prompt shown while the fingerprint hardware listens; a new one is built each time
     * authentication starts, and only the latest is held here.
     */
    private Dialog fingerDialog;
    private VerifyBean verifyBean;
    /**
     * Wrong gesture attempts in this dialog instance; the fifth one leads to the lock message.
     */
    private int failCount;

    /**
     * Starts in the method stored in the VerifyBean. Views are only inflated here and are looked
     * up in onCreate, so no mode switch may run before the dialog has been shown.
     */
    public VerifyDialog(Context context) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
        loadVerifyBean();
        rootView = View.inflate(context, R.layout.layout_verify_dialog, null);
    }

    /**
     * loadVerifyBean also writes both type fields, so the explicit type has to be assigned after
     * it to take effect.
     */
    public VerifyDialog(Context context, int verifyType) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
        loadVerifyBean();
        this.defaultVerifyType = verifyType;
        this.currentType = verifyType;
        rootView = View.inflate(context, R.layout.layout_verify_dialog, null);
    }

    /**
     * The 200 ms delay lets focus and the keyboard request land after the dialog window and the
     * newly visible field are attached; toggleSoftInput shows the keyboard when it is hidden.
     */
    private void showKeyboardDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordEdit.requestFocus();
                //开启软键盘
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    /**
     * Shows a message box that cannot be cancelled, after a 100 ms delay; a null listener leaves
     * that button with MsgDialog's own behaviour, and errors while building it are printed and
     * swallowed.
     */
    private void showMessage(String message, MsgDialog.ConfirmCallback confirmListener, MsgDialog.CancelCallback cancelListener) {
        try {
            MsgDialog msgDialog = new MsgDialog(this.context, null, null, message);
            msgDialog.setCancelable(false);
            msgDialog.setCanceledOnTouchOutside(false);
            if (confirmListener != null) {
                msgDialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                msgDialog.setCancelListener(cancelListener);
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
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
     * Sends the typed password with the last user's school code, account, user type and phone code
     * to the server's verify-only call; the reply handler, not this method, decides the outcome.
     */
    private void verifyPassword() {
        final String password = passwordEdit.getText().toString().trim();
        // The text is trimmed first, so a field holding only spaces counts as empty and nothing is
        // sent.
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToastMessage(context.getString(R.string.login_tips28));
            return;
        }
        loadingDialog.show();
        AppState appState = new AppState();
        final LastUser lastUser = appState.getLastUser(context);

        HashMap<String, Object> params = UserSession.buildUserLoginOnlyVerifyParams(lastUser.schoolCode, lastUser.userName, password, null, lastUser.userType, lastUser.phoneCode);
        UserSession.getInstance(context).executeTask(params, new ApiTask.ResponseListener() {
            @Override
            public void onTaskStart(ApiTask.TaskType taskType) {

            }

            @Override
            public void onTaskResult(ApiTask.TaskType taskType, Object result) {
                // The spinner is closed before any branch, so a null, error or unexpected reply
                // still clears it.
                loadingDialog.dismiss();
                if (result == null) {
                    return;
                }
                if (result instanceof Error) {
                    showMessage(((Error) result).getMessage(), null, null);
                    return;
                }
                JSONObject jsonObject = null;
                if (result instanceof JSONObject) {
                    jsonObject = (JSONObject) result;
                }
                switch (taskType) {
                    case TaskType_UserLoginOnlyVerify:
                        if (jsonObject == null) {
                            return;
                        }
                        // Code 305 shows the server message, and confirming clears the field and
                        // opens BlankActivity in unlock mode with the account, user type and phone
                        // code.
                        if (jsonObject.optInt("code") == 305) {
                            showMessage(jsonObject.optString("msg"), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                    passwordEdit.setText("");
                                    Intent intent = new Intent(context, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.TYPE_UNLOCK);
                                    intent.putExtra("account", lastUser.userName);
                                    intent.putExtra("userType", lastUser.userType);
                                    intent.putExtra("phone_code", lastUser.phoneCode);
                                    context.startActivity(intent);
                                }
                            }, null);
                        } else if (!jsonObject.has("code") || jsonObject.optInt("code") == 200) {

                            // Success is acted on only when a callback is set; with no callback
                            // the dialog stays open.
                            if (callback != null) {
                                // A correct password lifts the gesture lock set after five wrong
                                // patterns, and the bean is saved so the next dialog sees it.
                                verifyBean.setGestureLock(false);
                                new AppState().saveVerifyBean(context, verifyBean);
                                // hideSoftInput takes an Activity, so here the context must be one
                                // or the cast throws ClassCastException.
                                AndroidUtils.hideSoftInput(((Activity) context));
                                dismiss();
                                callback.onVerified();
                                // When the last user signed in through a third-party type and
                                // code, the stored account is turned into a password account,
                                // built from the server's user info and the hash of the password
                                // just checked.
                                if (lastUser.th_type != null && lastUser.th_code != null) {
                                    JSONObject userJson = UserSession.getInstance(context).getInfo().optJSONObject("user");
                                    if (userJson != null) {
                                        String userName = userJson.optString("account");
                                        String phoneCode = userJson.optString("phone_code");
                                        String pwd = UserSession.saltedHash(password);
                                        String user_img = userJson.optString("head_img");
                                        String name_zh = userJson.optString("name_zh");
                                        String name_en = userJson.optString("name_en");
                                        int userType = lastUser.userType;
                                        // Index of the user's phone code in the server's phone
                                        // code list; it defaults to 1 and the last match wins, so
                                        // with codes ["852","86","853"] and phone code "86" it is
                                        // 1, and with no match it stays 1.
                                        int user_area = 1;
                                        JSONArray phoneCodes = UserSession.getInstance(context).getPhoneCodes();
                                        for (int i = 0; i < phoneCodes.length(); i++) {
                                            if (phoneCodes.optJSONObject(i).optString("code").equals(phoneCode)) {
                                                user_area = i;
                                            }
                                        }
                                        // Clearing both third-party fields makes later successful
                                        // checks skip this block.
                                        lastUser.th_type = null;
                                        lastUser.th_code = null;
                                        lastUser.userName = userName;
                                        lastUser.phoneCode = phoneCode;
                                        lastUser.pwd = pwd;
                                        new AppState().saveLastUser(context, lastUser);
                                        // The saved user list is rebuilt without any entry whose
                                        // account matches case-insensitively, then the fresh entry
                                        // is appended, so the account appears once and last.
                                        JSONArray userList = new AppState().getUserList(context);
                                        JSONArray newArray = new JSONArray();
                                        for (int i = 0; i < userList.length(); i++) {
                                            if (!userList.optJSONObject(i).optString("account").equalsIgnoreCase(userName)) {
                                                newArray.put(userList.optJSONObject(i));
                                            }
                                        }
                                        JSONObject userObject = new JSONObject();
                                        try {
                                            userObject.put("account", userName);
                                            userObject.put("password", pwd);
                                            userObject.put("user_type", userType);
                                            userObject.put("user_img", user_img);
                                            userObject.put("user_area", user_area);
                                            userObject.put("name_zh", name_zh);
                                            userObject.put("name_en", name_en);
                                            newArray.put(userObject);
                                            new AppState().saveUserList(context, newArray);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            showMessage(jsonObject.optString("msg"), null, null);
                        }
                        break;
                }

            }

            @Override
            public void onTaskSuccess(ApiTask.TaskType taskType, Object successObj, Object object) {

            }

            @Override
            public void onTaskProgress(ApiTask.TaskType taskType, int position, int progress) {

            }

            @Override
            public void onTaskEnd(ApiTask.TaskType taskType) {

            }
        });

    }

    /**
     * Hiding goes through the password field's window token, which only works while that field is
     * attached.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }

    /**
     * Both type fields are reset to the stored method, which discards a type given to the
     * constructor whenever reload runs.
     */
    private void loadVerifyBean() {
        AppState appState = new AppState();
        verifyBean = appState.getCurrentVerifyBean(context);
        defaultVerifyType = verifyBean.getVerifyType();
        currentType = defaultVerifyType;
    }

    /**
     * Looks up every widget, attaches listeners and applies the current mode; onCreate calls it,
     * and reload calls it again, attaching fresh listeners to the same views.
     */
    private void initView() {
        loadingDialog = new LoadingDialog(context);
        rootView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 10));
        closeBtn = rootView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        titleTv = rootView.findViewById(R.id.title_tv);
        tipTv = rootView.findViewById(R.id.tip_tv);
        switchTv = rootView.findViewById(R.id.switch_tv);
        switchTv.setOnClickListener(this);
        confirmTv = rootView.findViewById(R.id.confirm_tv);
        confirmTv.setOnClickListener(this);
        passwordLayout = rootView.findViewById(R.id.password_layout);
        passwordLayout.setBackground(ShapeDrawables.createStrokedDrawable(context, 5, Color.WHITE, Color.parseColor("#E9EAED"), 2));
        passwordEdit = rootView.findViewById(R.id.password_edit);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verifyPassword();
                return true;
            }
            return false;
        });
        showNumBtn = rootView.findViewById(R.id.show_num);
        showNumBtn.setOnClickListener(this);
        fingerImg = rootView.findViewById(R.id.finger_img);
        gestureLockView = rootView.findViewById(R.id.gestureLockview);
        gestureLockView.useSmallSizes();
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCellSelected(int count) {

            }

            @Override
            public void onPatternComplete(String selectedPattern) {
                // The completed pattern string must equal the stored gesture password exactly.
                if (selectedPattern.equals(verifyBean.getGesturePassword())) {
                    // As with the password, a match closes the dialog only when a callback is set.
                    if (callback != null) {
                        dismiss();
                        callback.onVerified();
                    }
                } else {
                    gestureLockView.showError();
                    // Counting example: after the third wrong pattern the tip shows 2 tries left;
                    // the fifth makes failCount 5, which passes the greater-than-4 test and shows
                    // the lock message.
                    failCount = failCount + 1;
                    if (failCount > 4) {
                        tipTv.setTextColor(Color.parseColor("#f7598f"));
                        tipTv.setText(context.getString(R.string.verify_tips7));
                        showMessage(context.getString(R.string.verify_tips7), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                // Confirming saves the lock flag and reloads, which reapplies
                                // gesture mode; that mode then sees the flag and offers the move
                                // to password.
                                verifyBean.setGestureLock(true);
                                AppState appState = new AppState();
                                appState.saveVerifyBean(context, verifyBean);
                                reload();
                            }
                        }, null);
                    } else {
                        tipTv.setTextColor(Color.parseColor("#f7598f"));
                        tipTv.setText(context.getString(R.string.verify_tips6, (5 - failCount) + ""));
                    }
                }
            }

            @Override
            public void onError() {
                // Shown when the view reports an error instead of a completed pattern; the attempt
                // does not count toward failCount.
                tipTv.setTextColor(Color.parseColor("#f7598f"));
                tipTv.setText(R.string.verify_tips5);
            }
        });
        guideLayout = rootView.findViewById(R.id.guide_layout);
        goVerifySetTv = rootView.findViewById(R.id.go_verify_set);
        // setFlags replaces every paint flag with underline, so anti-aliasing has to be switched
        // back on afterwards.
        goVerifySetTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        goVerifySetTv.getPaint().setAntiAlias(true);
        goVerifySetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide link opens the settings screen and closes the dialog without calling
                // either callback method.
                context.startActivity(new Intent(context, VerifySetActivity.class));
                dismiss();
            }
        });
        // Applies the starting mode; in fingerprint mode this starts scanning at once.
        switchVerifyType(currentType);
    }

    private void switchToPassword() {
        switchVerifyType(TYPE_PASSWORD);
    }


    /**
     * Rereads the stored bean and rebuilds the view state from it, so the mode matches what was
     * just saved.
     */
    private void reload() {
        loadVerifyBean();
        initView();
    }

    /**
     * onVerified runs after the dialog is dismissed on a successful check; onClose runs before
     * dismissal when the close button is tapped.
     */
    public interface VerifyCallback {
        void onVerified();

        void onClose();
    }

    public void setCallback(VerifyCallback callback) {
        this.callback = callback;
    }

    public void showDialog() {
        // Showing a dialog on a finishing Activity fails to attach its window, so the call is
        // skipped.
        if (context instanceof Activity && (((Activity)context).isFinishing())) {
            return;
        }
        show();
        // Window parameters are applied after show because the dialog window is configured only
        // once it is showing; the width is 320 dp, centred.
        AndroidUtils.setDialogWindowParams(this, context, DensityUtils.dipToPx(context, 320), Gravity.CENTER);
    }


    /**
     * Hides the keyboard, leaves only the fingerprint image and the switch link visible, and
     * starts scanning; tapping the image starts a new scan.
     */
    private void showFingerprintMode() {
        hideKeyboard();
        titleTv.setText(R.string.verify_finger);
        tipTv.setText(R.string.verify_finger_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
        switchTv.setVisibility(View.VISIBLE);
        confirmTv.setVisibility(View.GONE);
        guideLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        gestureLockView.setVisibility(View.GONE);
        fingerImg.setVisibility(View.VISIBLE);
        fingerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFingerprint();
            }
        });
        startFingerprint();
    }

    private void showGestureMode() {
        hideKeyboard();
        titleTv.setText(R.string.verify_gesture);
        tipTv.setText(R.string.verify_gesture_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
        switchTv.setVisibility(View.VISIBLE);
        confirmTv.setVisibility(View.GONE);
        guideLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImg.setVisibility(View.GONE);
        // In locked gesture mode the pattern view still shows, but the message's confirm button
        // moves to password mode.
        if (verifyBean.isGestureLock) {
            showMessage(context.getString(R.string.verify_tips7), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    switchVerifyType(VerifyDialog.TYPE_PASSWORD);
                }
            }, null);
        }
    }

    /**
     * The field is cleared on every entry, so a password typed earlier is never kept across mode
     * switches.
     */
    private void showPasswordMode() {
        showKeyboardDelayed();
        titleTv.setText(R.string.verify_password);
        tipTv.setText(R.string.verify_password_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
        passwordEdit.setText("");
        passwordLayout.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        fingerImg.setVisibility(View.GONE);
        confirmTv.setVisibility(View.VISIBLE);
        // With password as the default there is nothing to switch to, so the link is hidden; a
        // shown guide hides it in any case.
        if (defaultVerifyType == TYPE_PASSWORD) {
            switchTv.setVisibility(View.GONE);
        } else {
            switchTv.setVisibility(View.VISIBLE);
        }
        if (showGuide) {
            guideLayout.setVisibility(View.VISIBLE);
            switchTv.setVisibility(View.GONE);
        }
    }


    /**
     * The prompt closes on back; its dismiss listener cancels authentication, so back, the cancel
     * button and a success dismissal all stop the scan.
     */
    public void showFingerDialog() {
        fingerDialog = new Dialog(context, R.style.AwardDialog);
        fingerDialog.setCancelable(true);
        fingerDialog.setCanceledOnTouchOutside(false);
        //设置对话框布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_finger, null);
        view.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerDialog.dismiss();
            }
        });
        fingerDialog.setContentView(view);
        fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FingerprintHelper.cancelAuthentication();
            }
        });
        Handler handler = new Handler();
        // Like the message box, the prompt is shown 100 ms later, and errors while showing it are
        // printed and swallowed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    fingerDialog.show();
                    AndroidUtils.setDialogWindowParams(fingerDialog, context, DensityUtils.dipToPx(context, 240), Gravity.CENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);

    }

    /**
     * Maps each FingerprintHelper outcome onto the dialog: the start opens the prompt, a match
     * closes everything and calls back, and the stop, unsupported hardware, no enrolled finger and
     * an insecure lock screen each show a message whose confirm moves to password mode.
     */
    public void startFingerprint() {
        FingerprintHelper.authenticate(this.context, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onAuthStart() {
                showFingerDialog();
            }

            @Override
            public void onAuthError(int errorCode, CharSequence errorMessage) {
                // Only error code 7 is acted on: its message is shown, and confirming closes the
                // prompt and moves to password mode; other codes leave the dialog as it is.
                if (errorCode == 7) {
                    showMessage("" + errorMessage, new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            if (fingerDialog != null) {
                                fingerDialog.dismiss();
                            }
                            switchVerifyType(TYPE_PASSWORD);
                        }
                    }, null);
                }
            }

            @Override
            public void onAuthHelp(int helpCode, CharSequence helpString) {

            }

            @Override
            public void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // The prompt is closed first, and its dismiss listener cancels authentication;
                // then this dialog closes, and only after that is the callback called.
                if (fingerDialog != null) {
                    fingerDialog.dismiss();
                }
                dismiss();
                if (callback != null) {
                    callback.onVerified();
                }
            }

            @Override
            public void onAuthFailed() {
                // A single mismatch shows a toast and leaves the prompt on screen.
                ToastUtils.showToastMessage(context.getString(R.string.fingerprint_tips5));
            }

            @Override
            public void onAuthStop() {
                showMessage(context.getString(R.string.fingerprint_tips1), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        VerifyDialog.this.switchToPassword();
                    }
                }, null);
            }

            @Override
            public void onHardwareUnsupported() {
                showMessage(context.getString(R.string.fingerprint_tips2), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        VerifyDialog.this.switchToPassword();
                    }
                }, null);
            }

            @Override
            public void onNoFingerprintEnrolled() {
                showMessage(context.getString(R.string.fingerprint_tips4), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        VerifyDialog.this.switchToPassword();
                    }
                }, null);
            }

            @Override
            public void onKeyguardNotSecure() {
                showMessage(context.getString(R.string.fingerprint_tips3), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        VerifyDialog.this.switchToPassword();
                    }
                }, null);
            }
        }, null);

    }

    /**
     * Cancels only while fingerprint is the current mode; switchVerifyType calls it for password
     * before currentType changes, so leaving fingerprint for password still cancels.
     */
    public void stopFingerprint() {
        if (currentType == TYPE_FINGERPRINT) {
            //结束指纹识别
            FingerprintHelper.cancelAuthentication();
        }
    }

    @Override
    public void dismiss() {
        // Stopping the scan before closing keeps the hardware from listening after the dialog is
        // gone.
        stopFingerprint();
        super.dismiss();
    }

    public int getCurrentType() {
        return currentType;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                if (callback != null) {
                    callback.onClose();
                }
                dismiss();
                break;
            case R.id.show_num:
                // Changing the transformation moves the cursor, so it is put back at the trimmed
                // length; with "abc  " it lands at 3, before the trailing spaces.
                if (!passwordVisible) {//显示密码
                    showNumBtn.setImageResource(R.drawable.icon_verify_pwsd_show);
                    passwordVisible = true;
                    this.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    this.passwordEdit.setSelection(this.passwordEdit.getText().toString().trim().length());
                } else {//隐藏密码
                    passwordVisible = false;
                    this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    this.passwordEdit.setSelection(this.passwordEdit.getText().toString().trim().length());
                    showNumBtn.setImageResource(R.drawable.icon_verify_pwsd_hint);
                }
                break;
            case R.id.switch_tv:
                // The switch link toggles between password and the dialog's default method.
                if (currentType == TYPE_PASSWORD) {
                    switchVerifyType(defaultVerifyType);
                } else {
                    switchVerifyType(TYPE_PASSWORD);
                }
                break;
            case R.id.confirm_tv:
                verifyPassword();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before initView, because the lookups there run against rootView
        // once it is the dialog content.
        setContentView(rootView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initView();
    }

    public void setShowGuide(boolean showGuide) {
        this.showGuide = showGuide;
    }

    /**
     * Public entry to change mode; the views must already exist, which means the dialog has been
     * created.
     */
    public void switchVerifyType(int type) {
        if (type == TYPE_PASSWORD) {
            stopFingerprint();
        }
        this.currentType = type;
        switch (type) {
            case TYPE_PASSWORD:
                showPasswordMode();
                break;
            case TYPE_FINGERPRINT:
                showFingerprintMode();
                break;
            case TYPE_GESTURE:
                showGestureMode();
                break;
        }
    }
}
