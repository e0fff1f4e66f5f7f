/*
 * showState reads the switch state from the cached login info, where "user.has_fingerprint" equal
 * to 1 means on. A tap on the switch either sends the disable request at once or starts a local
 * fingerprint scan through FingerprintHelper, whose success callback sends the set request.
 * onTaskResult writes 1 or 0 back into the cached info and redraws, so the stored value changes
 * only after the server accepts. The scan is cancelled in onPause. The title-bar button and the
 * back key both go through leave.
 */
package hk.calberio.kdg.Payment.finger;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns fingerprint payment on or off. Turning it on needs a local fingerprint match, then the
 * server stores this device's fingerprint id (user/set_fingerprint); turning it off calls
 * user/disabled_fingerprint. The cached user's "has_fingerprint" follows, and the payment screens
 * read it. With "isServiceOrder" leaving goes back to MainActivity, as in ParentRegisterActivity.
 */
public class FingerActivity extends BaseActivity implements View.OnClickListener {
    private TextView stateView;
    private TextView switchButton;

    /**
     * Reports how the local scan went. Only onAuthSucceeded sends a request; every other outcome
     * just shows a message, and none changes the stored state.
     */
    private FingerprintHelper.FingerprintCallback fingerprintCallback = new FingerprintHelper.FingerprintCallback() {
        @Override
        public void onKeyguardNotSecure() {
            showMsgDialog(getString(R.string.fingerprint_tips3), null, null);
        }

        @Override
        public void onAuthError(int errMsgId, CharSequence errString) {
            showMsgDialog(errString.toString(), null, null);
        }

        @Override
        public void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("taskType", ApiTask.TaskType.TaskOrMethod_User_Set_Fingerprint);
            // The server stores the fingerprint id built by UserSession, not the scan itself.
            params.put("params_fingerprint", UserSession.getInstance(FingerActivity.this).buildFingerprint());
            showLoadingDialog(DIALOG_LOADING);
            UserSession.getInstance(FingerActivity.this).executeTask(params, FingerActivity.this);
        }

        @Override
        public void onAuthStart() {
            // Replaces the state line while the scan runs; showState puts it back after the server
            // answers.
            stateView.setText(getString(R.string.fingerdialog_verify));
        }

        @Override
        public void onAuthHelp(int helpMsgId, CharSequence helpString) {
        }

        @Override
        public void onNoFingerprintEnrolled() {
            showMsgDialog(getString(R.string.fingerprint_tips4), null, null);
        }

        @Override
        public void onHardwareUnsupported() {
            showMsgDialog(getString(R.string.fingerprint_tips2), null, null);
        }

        @Override
        public void onAuthFailed() {
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onAuthStop() {
            showMsgDialog(getString(R.string.fingerprint_tips1), null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.finger_pay_title));
        stateView = (TextView) findViewById(R.id.finger_state_tv);
        switchButton = (TextView) findViewById(R.id.finger_switch_btn);
        findViewById(R.id.btn_left).setOnClickListener(this);
        switchButton.setOnClickListener(this);
        showState();
    }

    private boolean isFingerprintOn() {
        JSONObject user = UserSession.getInstance(this).getLoginInfo().optJSONObject("user");
        // A missing user object counts as off.
        return user != null && user.optInt("has_fingerprint") == 1;
    }

    private void showState() {
        boolean on = isFingerprintOn();
        stateView.setText(getString(on ? R.string.finger_pay_on : R.string.finger_pay_off));
        switchButton.setText(getString(on ? R.string.finger_pay_close : R.string.finger_pay_open));
    }

    private void saveState(int hasFingerprint) {
        JSONObject info = UserSession.getInstance(this).getLoginInfo();
        try {
            // Writes into the cached object and saves it whole, so isFingerprintOn and the payment
            // screens see the new value.
            info.optJSONObject("user").put("has_fingerprint", hasFingerprint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserSession.getInstance(this).saveLoginInfo(info);
        showState();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);
        removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            // Restores the labels, since onAuthStart may have replaced the state text with the
            // verifying message.
            showState();
            showMsgDialog(((Error) obj).getMessage(), null, null);
            return;
        }
        switch (taskType) {
            case TaskOrMethod_User_Set_Fingerprint:
                saveState(1);
                break;
            case TaskOrMethod_User_Disabled_Fingerprint:
                saveState(0);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                leave();
                break;
            case R.id.finger_switch_btn:
                // Decided by the cached value at tap time. Turning it off needs no scan, only the
                // request.
                if (isFingerprintOn()) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("taskType", ApiTask.TaskType.TaskOrMethod_User_Disabled_Fingerprint);
                    showLoadingDialog(DIALOG_LOADING);
                    UserSession.getInstance(this).executeTask(params, this);
                } else {
                    // The outcome arrives in fingerprintCallback.
                    FingerprintHelper.authenticate(this, fingerprintCallback, null);
                }
                break;
        }
    }

    private void leave() {
        // When opened from a service order with no MainActivity in the task, finishing alone would
        // leave no main screen, so MainActivity is started first.
        if (getIntent().getBooleanExtra("isServiceOrder", false)
                && !CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on key down and routed through leave, the same way as the title-bar
        // button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            leave();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running scan when the screen leaves the foreground; another tap starts a new
        // one.
        FingerprintHelper.cancelAuthentication();
    }
}
