/*
 * Unlocks a remembered account and logs it in again with its stored account and password, after
 * the user passes one of three checks: a plain login button, a fingerprint scan or a gesture
 * pattern. onCreate loads the saved account list, takes the last entry as the current user and
 * loads its VerifyBean, whose verifyType chooses which check initView shows. Each passed check
 * ends in loginWithStoredAccount, which sends a login task. onTaskResult receives the reply and
 * hands it to completeLogin, which saves the account back into the stored list and opens
 * MainActivity. A switch-account screen can replace the current user, after which the views are
 * rebuilt for that account.
 */
package hk.calberio.kdg.biometrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.Payment.finger.FingerprintHelper;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.GestureLockView;
import hk.beldelix.widget.ShapeDrawables;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * 登录验证页面
 */
public class VerifyLoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView accountTv, accountTypeTv;
    private ImageView fingerImg, accountImg;
    private TextView tipTv, titleTv, loginTv;
    private GestureLockView gestureLockView;
    /**
     * Per-account verify settings. This must be non-null before initView runs, because initView
     * and onResume read it without a null check; that is why loadAccounts falls back to a new
     * VerifyBean.
     */
    VerifyBean verifyBean;
    /**
     * The stored account entry being unlocked, with the keys account, password, user_type,
     * user_img and user_area. It is null when no account has been saved, and then
     * loginWithStoredAccount does nothing.
     */
    JSONObject currentUser;
    JSONArray accountList;
    /**
     * Counts wrong gesture attempts for the current account. The count lives only in memory and
     * goes back to zero on an account switch, while the lock it can trigger is persisted in
     * verifyBean.
     */
    private int gestureErrorCount;
    /**
     * Copied from currentUser by loginWithStoredAccount and read later by completeLogin when it
     * saves the account, so the saved values match the ones that were sent.
     */
    private String account, password;
    private int userArea;
    /**
     * The last successful login reply; completeLogin reads its user object from this field.
     */
    private JSONObject loginResponse;
    private Dialog fingerDialog;
    private static final int REQUEST_CODE_SWITCH_USER = 101;
    /**
     * Set when the switch-account screen opens so that the next onResume does not start a
     * fingerprint scan behind it; onResume clears it again.
     */
    private boolean switchingUser;

    /**
     * Binds views and listeners for the current user. It is called again after an account switch,
     * so every label and listener is set afresh for the new currentUser and verifyBean.
     */
    private void initView() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.verify_title_login);
        TextView rightBtn = (TextView) findViewById(R.id.right_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.verify_switch_account);
        rightBtn.setOnClickListener(this);
        accountImg = (ImageView) findViewById(R.id.account_img);
        accountTv = (TextView) findViewById(R.id.account_tv);
        accountTypeTv = (TextView) findViewById(R.id.account_type);
        if (currentUser != null) {
            ImageLoaderHelper.displayByType(currentUser.optString("user_img"), accountImg, 3);
            accountTv.setText(currentUser.optString("account"));
            // Maps the stored numeric user type to a label resource; any other value leaves the
            // label as it was.
            switch (currentUser.optInt("user_type")) {
                case 1:
                    accountTypeTv.setText(R.string.account_set_teacher);
                    break;
                case 2:
                    accountTypeTv.setText(R.string.addnew_msg_student);
                    break;
                case 3:
                    accountTypeTv.setText(R.string.addnew_msg_patriarch);
                    break;
                case 5:
                    accountTypeTv.setText(R.string.user_type_visitor);
                    break;
                default:
                    break;
            }
        }
        titleTv = (TextView) findViewById(R.id.title_tv);
        tipTv = (TextView) findViewById(R.id.tip_tv);
        fingerImg = (ImageView) findViewById(R.id.finger_img);
        fingerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFingerprintVerify();
            }
        });
        gestureLockView = (GestureLockView) findViewById(R.id.gestureLockview);
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onPatternComplete(String password) {
                // While the lock flag is set, each pattern is rejected without being compared.
                // This class never clears the flag.
                if (verifyBean.isGestureLock()) {
                    tipTv.setTextColor(Color.parseColor("#f7598f"));
                    tipTv.setText(R.string.verify_tips7);
                    gestureLockView.reset();
                    showMsgDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                        }
                    }, null);
                } else {
                    // The pattern arrives as a string and is compared directly with the stored
                    // gesture password. A match resets the grid and starts the same stored-account
                    // login that the other checks use.
                    if (password.equals(verifyBean.getGesturePassword())) {
                        gestureLockView.reset();
                        loginWithStoredAccount();
                    } else {
                        gestureLockView.showError();
                        gestureErrorCount++;
                        // five wrong patterns lock gesture login
                        if (gestureErrorCount > 4) {
                            verifyBean.setGestureLock(true);
                            // Saving the bean makes the lock persist for this account beyond this
                            // screen, unlike gestureErrorCount.
                            new AppState().saveVerifyBean(activityContext, verifyBean);
                            tipTv.setTextColor(Color.parseColor("#f7598f"));
                            tipTv.setText(R.string.verify_tips7);
                            showMsgDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                }
                            }, null);
                        } else {
                            tipTv.setTextColor(Color.parseColor("#f7598f"));
                            // Tries left is 5 minus the misses so far: the first miss shows 4 and
                            // the fourth shows 1. The fifth miss takes the lock branch above
                            // instead.
                            tipTv.setText(activityContext.getString(R.string.verify_tips6, "" + (5 - gestureErrorCount)));
                        }
                    }
                }
            }

            @Override
            public void onCellSelected(int cell) {

            }

            @Override
            public void onError() {
                // Reported by the gesture view itself, apart from the wrong-pattern handling; it
                // does not count toward the lock.
                tipTv.setTextColor(Color.parseColor("#f7598f"));
                tipTv.setText(R.string.verify_tips5);
            }
        });
        loginTv = (TextView) findViewById(R.id.login_tv);
        loginTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1c84ec"), 30));
        loginTv.setOnClickListener(this);
        // A bean not marked as logged in always falls back to password mode, whatever verifyType
        // it holds.
        if (verifyBean.isLogin()) {
            showVerifyType(verifyBean.verifyType);
        } else {
            showVerifyType(0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the back key on press-down so the default back handling does not also run.
        // LoginActivity is closed by name together with this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            CalberioApp.getInstance().finishActivityByName(LoginActivity.class.getName());
            this.finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(final ApiTask.TaskType taskType, Object result) {
        // Both loading dialogs are removed before any check, so the spinner closes even on a null
        // result, an Error or an unhandled task type.
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);
        if (result == null) {
            return;
        }
        // Failures arrive as Error objects in place of JSON, and their message is shown as it is.
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_UserLogin:
                if (jsonObject == null) {
                    return;
                }
                // Code 305 is handled before the general non-200 check. Confirming its dialog
                // opens BlankActivity in unlock mode with the current user's account, user type
                // and phone code; cancel gets no listener.
                if (jsonObject.optInt("code") == 305) {
                    try {
                        final CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(this, null, getString(R.string.cancel), getString(R.string.confirm), jsonObject.optString("msg"));
                        customerMsgDialog.setCancelListener(null);
                        customerMsgDialog.setConfirmListener(new CustomerMsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                Intent intent = new Intent(VerifyLoginActivity.this, BlankActivity.class);
                                intent.putExtra("type", BlankActivity.TYPE_UNLOCK);
                                intent.putExtra("account", currentUser.optString("account"));
                                intent.putExtra("userType", currentUser.optInt("user_type"));
                                JSONArray phoneCodeArray = UserSession.getInstance(activityContext).getPhoneCodes();
                                String phoneCode = "";
                                if (phoneCodeArray != null && phoneCodeArray.length() > 0) {
                                    // userArea was set by the login attempt that produced this
                                    // reply and is used as an index into the phone code list. An
                                    // index out of range makes optJSONObject return null, which
                                    // leaves the code empty.
                                    JSONObject jsonObject = phoneCodeArray.optJSONObject(userArea);
                                    if (jsonObject != null) {
                                        phoneCode = jsonObject.optString("code");
                                    }
                                }
                                intent.putExtra("phone_code", phoneCode);
                                startActivityForResult(intent, 10021);
                            }
                        });
                        customerMsgDialog.showCentered();
                    } catch (Exception e) {

                    }
                    return;
                }
                // A reply with no code key counts as success and falls through; only a code that
                // is present and not 200 is treated as an error.
                if (jsonObject.has("code") && jsonObject.optInt("code") != 200) {
                    showSimpleMessage(jsonObject.optString("msg"));
                    return;
                }
                // The reply is kept in a field because completeLogin reads it from there, not from
                // a parameter.
                loginResponse = jsonObject;
                UserSession.getInstance(this).setPlatformTag(jsonObject.optString("maintain_msg"));
                completeLogin();
                break;
        }
    }

    /**
     * Starts the account picker, whose result returns in onActivityResult under
     * REQUEST_CODE_SWITCH_USER. Setting switchingUser stops the following onResume from starting a
     * fingerprint scan.
     */
    public void openSwitchUser() {
        Intent intent = new Intent(this, VerifySwitchUserActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SWITCH_USER);
        switchingUser = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the picker are handled, so a cancelled picker keeps the current
        // user. When isFinish is true this screen closes; otherwise userInfo carries the chosen
        // account as a JSON string.
        if (requestCode == REQUEST_CODE_SWITCH_USER && resultCode == Activity.RESULT_OK) {
            boolean isFinish = data.getBooleanExtra("isFinish", false);
            if (isFinish) {
                finish();
            } else {
                try {
                    currentUser = new JSONObject(data.getStringExtra("userInfo"));
                    verifyBean = new AppState().getVerifyBeanByName(this, currentUser.optString("account"));
                    // The miss count belonged to the old account, so it restarts at zero before
                    // the views are rebuilt for the new one.
                    gestureErrorCount = 0;
                    initView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onBtnBackClick(View v) {
        CalberioApp.getInstance().finishActivityByName(LoginActivity.class.getName());
        super.onBtnBackClick(v);
    }

    @Override
    public void onClick(View v) {
        // identify_visitor opens registration with isRegister set, and switch_tv only closes this
        // screen.
        switch (v.getId()) {
            case R.id.right_btn:
                openSwitchUser();
                break;
            case R.id.login_tv:
                loginWithStoredAccount();
                break;
            case R.id.identify_visitor:
                Intent intent = new Intent(VerifyLoginActivity.this, hk.calberio.kdg.account.ParentRegisterActivity.class);
                intent.putExtra("isRegister", true);
                startActivity(intent);
                break;
            case R.id.switch_tv:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_login);
        // loadAccounts must run first because initView reads currentUser and verifyBean.
        loadAccounts();
        initView();
    }

    /**
     * Reads the saved account list and takes its last entry as the current user. completeLogin
     * puts the latest login at the end, so a list [a, b, c] becomes [b, c, a] after logging in as
     * a, and a is chosen next time.
     */
    private void loadAccounts() {
        accountList = new AppState().getUserList(this);
        if (accountList != null && accountList.length() > 0) {
            currentUser = accountList.optJSONObject(accountList.length() - 1);
            // With more than one saved account the picker opens at once, unless the launching
            // intent sets not_intent to true.
            if (accountList.length() > 1 && !getIntent().getBooleanExtra("not_intent", false)) {
                openSwitchUser();
            }
        }
        if (currentUser != null) {
            verifyBean = new AppState().getVerifyBeanByName(this, currentUser.optString("account"));
        } else {
            // An empty bean when no account is saved keeps initView and onResume from reading
            // null; login then does nothing because currentUser is null.
            verifyBean = new VerifyBean();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any running fingerprint scan whenever the screen leaves the foreground; onResume
        // starts it again for fingerprint accounts.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a scan on each resume when the account's verifyType is 1, except the resume right
        // after the picker opens. The flag is cleared afterwards so the next resume scans again.
        if (!switchingUser && verifyBean.verifyType == 1) {
            startFingerprintVerify();
        }
        switchingUser = false;
    }

    /**
     * The values 0, 1 and 2 select password, fingerprint and gesture mode. Any other value changes
     * nothing and leaves the views as the layout or an earlier call set them.
     */
    public void showVerifyType(int type) {
        switch (type) {
            case 0:
                showPasswordMode();
                break;
            case 1:
                showFingerprintMode();
                break;
            case 2:
                showGestureMode();
                break;
        }
    }

    private void showFingerprintMode() {
        fingerImg.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        loginTv.setVisibility(View.GONE);
        titleTv.setVisibility(View.VISIBLE);
        tipTv.setVisibility(View.VISIBLE);
        titleTv.setText(R.string.verify_finger);
        tipTv.setText(R.string.verify_finger_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
    }

    private void showGestureMode() {
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImg.setVisibility(View.GONE);
        loginTv.setVisibility(View.GONE);
        titleTv.setVisibility(View.VISIBLE);
        tipTv.setVisibility(View.VISIBLE);
        titleTv.setText(R.string.verify_gesture);
        if (verifyBean.isGestureLock()) {
            tipTv.setTextColor(Color.RED);
            tipTv.setText(R.string.verify_tips7);
        } else {
            tipTv.setText(R.string.verify_gesture_tips);
            tipTv.setTextColor(Color.parseColor("#646464"));
        }
    }

    /**
     * Only the login button stays visible in this mode; the title and tip are hidden.
     */
    private void showPasswordMode() {
        titleTv.setText(R.string.verify_password);
        tipTv.setText(R.string.verify_password_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
        titleTv.setVisibility(View.GONE);
        tipTv.setVisibility(View.GONE);
        loginTv.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        fingerImg.setVisibility(View.GONE);
    }

    /**
     * Starts one scan through FingerprintHelper. Its callbacks show setup problems as dialogs,
     * open the scanning dialog when the scan starts and log in on success.
     */
    public void startFingerprintVerify() {
        FingerprintHelper.authenticate(activityContext, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onHardwareUnsupported() {
                showMsgDialog(activityContext.getString(R.string.fingerprint_tips2), null, null);
            }

            @Override
            public void onKeyguardNotSecure() {
                showMsgDialog(activityContext.getString(R.string.fingerprint_tips3), null, null);
            }

            @Override
            public void onNoFingerprintEnrolled() {
                showMsgDialog(activityContext.getString(R.string.fingerprint_tips4), null, null);
            }

            @Override
            public void onAuthStart() {
                // Opens the scanning dialog only when none is showing, so repeated start callbacks
                // do not stack dialogs.
                if (fingerDialog == null) {
                    showFingerprintDialog();
                }else {
                    if (!fingerDialog.isShowing()) {
                        showFingerprintDialog();
                    }
                }
            }

            @Override
            public void onAuthStop() {
                showMsgDialog(activityContext.getString(R.string.fingerprint_tips1), null, null);
            }

            @Override
            public void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Dismissing a showing dialog also fires its dismiss listener, which cancels
                // authentication before the login request is sent.
                if (fingerDialog != null) {
                    fingerDialog.dismiss();
                }
                loginWithStoredAccount();
            }

            @Override
            public void onAuthFailed() {
                // A rejected finger only shows a toast; the scanning dialog stays open.
                ToastUtils.showToastMessage(activityContext.getString(R.string.fingerprint_tips5));
            }

            @Override
            public void onAuthError(int errMsgId, CharSequence errString) {
                // Only lockout errors are shown, with the system's message, and confirming closes
                // the scanning dialog. Other error codes are ignored.
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    showMsgDialog(errString + "", new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            if (fingerDialog != null) {
                                fingerDialog.dismiss();
                            }
                        }
                    }, null);
                }
            }

            @Override
            public void onAuthHelp(int helpMsgId, CharSequence helpString) {

            }
        }, null);
    }

    /**
     * Builds a new dialog on each call and replaces fingerDialog. It can be closed with back or
     * its cancel button, but not by touching outside it.
     */
    private void showFingerprintDialog() {
        fingerDialog = new Dialog(this, R.style.AwardDialog);
        fingerDialog.setCancelable(true);
        fingerDialog.setCanceledOnTouchOutside(false);
        View fingerView = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        fingerView.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        fingerView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerDialog.dismiss();
            }
        });
        fingerDialog.setContentView(fingerView);
        fingerDialog.show();
        // Any dismissal, from the cancel button, back or a successful scan, cancels the scan. The
        // listener is attached after show but still covers each later dismissal.
        fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                FingerprintHelper.cancelAuthentication();
            }
        });
        // The window gets 240dp converted to pixels for the device density, with centre gravity.
        AndroidUtils.setDialogWindowParams(fingerDialog, this, DensityUtils.dipToPx
                (activityContext, 240.0F), Gravity.CENTER);
    }

    /**
     * Sends the login task for currentUser with its stored password. The reply comes back through
     * onTaskResult because this activity is passed as the callback.
     */
    public void loginWithStoredAccount() {
        if (currentUser == null) {
            return;
        }
        this.account = currentUser.optString("account");
        this.password = currentUser.optString("password");
        this.userArea = currentUser.optInt("user_area");
        int userType = currentUser.optInt("user_type");
        String address = AppState.getLocationAddress(this);
        // Only user types 3 and 5 send a phone code, looked up by user_area as an index into the
        // session's code list; for example, user_area 2 reads the third entry's code. Other types
        // send null.
        if (userType == 3 || userType == 5) {
            String phoneCode = null;
            JSONArray phoneCodeArray = UserSession.getInstance(this).getPhoneCodes();
            if (phoneCodeArray != null && phoneCodeArray.length() > 0) {
                JSONObject jsonObject = phoneCodeArray.optJSONObject(this.userArea);
                if (jsonObject != null) {
                    phoneCode = jsonObject.optString("code");
                }
            }
            showLoadingDialog(DIALOG_LOADING_FINISH);
            UserSession.getInstance(this).executeTask(UserSession.buildUserLoginParams(null, account, password, false, userType, phoneCode, address), this);
        } else {
            showLoadingDialog(DIALOG_LOADING_FINISH);
            UserSession.getInstance(this).executeTask(UserSession.buildUserLoginParams(null, account, password, false, userType, null, address), this);
        }
    }

    /**
     * Finishes a login from the saved reply. The reply's user type chooses between the bind screen
     * and the main screen; for the main screen the account is stored as the last user and moved to
     * the end of the saved list.
     */
    private void completeLogin() {
        JSONObject userObj = null;
        if (loginResponse != null) {
            userObj = loginResponse.optJSONObject("user");
        }
        if (userObj != null) {
            int userType = userObj.optInt("type");
            // Reply user types 0 and 5 stop here and open the parent registration screen to add a
            // child, so no last user or account list is saved for them.
            if (userType == 0 || userType == 5) {
                Intent intent = new Intent(this, hk.calberio.kdg.account.ParentRegisterActivity.class);
                intent.putExtra("type_tag", 5);
                intent.putExtra("title", getString(R.string.bind_add_child_account));
                startActivity(intent);
                return;
            }
        }
        if (userObj != null) {
            // Requests school terms with no callback, so their reply is not handled here.
            UserSession.getInstance(this).executeTask(UserSession.buildSchoolTermsParams(), null);
            int userType = userObj.optInt("type");
            // The phone code is looked up again by userArea, now for every reply type, so it can
            // be saved with the last user.
            String phoneCode = null;
            JSONArray phoneCodeArray = UserSession.getInstance(this).getPhoneCodes();
            if (phoneCodeArray != null && phoneCodeArray.length() > 0) {
                JSONObject jsonObject = phoneCodeArray.optJSONObject(userArea);
                if (jsonObject != null) {
                    phoneCode = jsonObject.optString("code");
                }
            }

            LastUser lastUser = new LastUser();
            lastUser.userName = account;
            lastUser.phoneCode = phoneCode;
            lastUser.userType = userType;
            if (password != null) {
                lastUser.pwd = password;
            }
            new AppState().saveLastUser(this, lastUser);
            // The saved list is rewritten only when a password is known; an empty password leaves
            // it as it was.
            if (!TextUtils.isEmpty(password)) {
                JSONArray users = new AppState().getUserList(this);
                JSONArray userList = new JSONArray();
                // Drops each entry with the same account, compared without regard to case, so
                // saving again replaces the entry instead of adding a second one.
                for (int i = 0; i < users.length(); i++) {
                    if (!users.optJSONObject(i).optString("account").equalsIgnoreCase(account)) {
                        userList.put(users.optJSONObject(i));
                    }
                }
                // The new entry takes its picture and names from the server reply, so the stored
                // list picks up changes made on the server.
                JSONObject user = new JSONObject();
                try {
                    user.put("account", account);
                    user.put("password", password);
                    user.put("user_type", userType);
                    user.put("user_img", userObj.optString("head_img"));
                    user.put("user_area", userArea);
                    user.put("name_zh", userObj.optString("name_zh"));
                    user.put("name_en", userObj.optString("name_en"));
                    userList.put(user);
                    JSONArray newUserList = new JSONArray();
                    for (int i = userList.length() - 1; i >= 0; i--) {
                        newUserList.put(userList.optJSONObject(i));
                    }
                    new AppState().saveUserList(this, userList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // For each type except 1, the school id is taken from the session's current user.
            if (userType != 1) {
                JSONObject object = UserSession.getInstance(this).getCurrentUser();
                if (object != null) {
                    UserSession.getInstance(this).setSchoolId(object.optString("school_code"));
                }
            }
            // Loads the initial session data and then opens MainActivity.
            UserSession.getInstance(this).loadInitialData(this);
            startActivity(new Intent(VerifyLoginActivity.this, MainActivity.class));
        }
    }

}
