/*
 * Lets the user unbind one card, whose id and masked number arrive in the Intent extras. Pressing
 * the unbind button routes by the session user's flags: without a payment password it opens
 * password setup, and with one it either runs fingerprint authentication or opens the
 * payment-password page. A fingerprint success sends a fingerprint-check request, whose result
 * triggers the unbind request, whose result closes the screen with RESULT_OK. Any child screen
 * that returns RESULT_OK also closes this one with RESULT_OK, and the fingerprint dialog field
 * links the callback with pause and resume handling.
 */
package hk.calberio.kdg.Payment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.finger.FingerprintHelper;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BankCardRelieveActivity extends BaseActivity implements View.OnClickListener{
    private TextView cardNumberTv;
    private TextView defaultTv;
    private String cardNum;
    private String cardId;
    /**
     * Replaced by each showFingerDialog call. onResume checks it to decide whether authentication
     * must restart.
     */
    private Dialog fingerDialog;
    private static final int REQUEST_PASSWORD = 102;
    /**
     * Callback passed to FingerprintHelper.authenticate. Its methods drive the dialog and start
     * the server steps.
     */
    private FingerprintHelper.FingerprintCallback fingerprintCallback = new FingerprintHelper.FingerprintCallback() {
        @Override
        public void onAuthStart() {
            // A dialog is shown only when none exists or the current one is hidden, which avoids
            // stacking a second dialog when onResume restarts authentication.
            if (fingerDialog == null) {
                showFingerDialog(getString(R.string.fingerdialog_verify));
            }else if (!fingerDialog.isShowing()) {
                showFingerDialog(getString(R.string.fingerdialog_verify));
            }
        }

        @Override
        public void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            fingerDialog.dismiss();
            // Begins the two-request chain; the unbind itself is sent only after the check result
            // comes back.
            submitRelieve();
        }

        @Override
        public void onAuthFailed() {
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onAuthStop() {
            showMsgDialog(getString(R.string.fingerprint_tips1), null, null);
        }

        @Override
        public void onAuthError(int errorCode, CharSequence errString) {
            // Only error code 7 closes the dialog and shows the system's message. Other errors
            // leave the dialog open, so the user can still pick the password page or cancel.
            if (errorCode == 7) {
                fingerDialog.dismiss();
                showMsgDialog(errString + "", null, null);
            }
        }

        @Override
        public void onAuthHelp(int helpCode, CharSequence helpString) {

        }

        @Override
        public void onKeyguardNotSecure() {
            showMsgDialog(getString(R.string.fingerprint_tips3), null, null);
        }

        @Override
        public void onNoFingerprintEnrolled() {
            showMsgDialog(getString(R.string.fingerprint_tips4), null, null);
        }

        @Override
        public void onHardwareUnsupported() {
            showMsgDialog(getString(R.string.fingerprint_tips2), null, null);
        }
    };

    private void submitRelieve(){
        // The loading dialog stays up through both the check and the unbind request. onTaskResult
        // removes it on the unbind result or on any Error.
        showLoadingDialog(DIALOG_LOADING);
        // Sends the fingerprint-check request built from the session's fingerprint. Its result
        // reaches onTaskResult, which then calls checkFingerprint.
        HashMap<String, Object> params = UserSession.buildFingerprintCheckParams(UserSession.getInstance(this).buildFingerprint());
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void checkFingerprint(){
        // Sends the request that unbinds cardId. Its result closes the screen in onTaskResult.
        HashMap<String, Object> params = UserSession.buildRelieveCardParams(cardId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void showFingerDialog(String text) {
        fingerDialog = new Dialog(this, R.style.AwardDialog);
        // Back presses and outside taps cannot close the dialog, so it stays showing across a
        // pause and onResume can restart authentication.
        fingerDialog.setCancelable(false);
        fingerDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        fingerDialog.setContentView(view);
        fingerDialog.show();
        AndroidUtils.setDialogWindowParams(fingerDialog, this, DensityUtils.dipToPx(this, 240.0F), Gravity.CENTER);
        TextView title = (TextView) view.findViewById(R.id.message_tv);
        title.setText(text);
        TextView confirmBtn = (TextView) view.findViewById(R.id.confirm_btn);
        confirmBtn.setText(getString(R.string.fingerprint_verify));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Authentication is cancelled before the password page takes over, so fingerprint
                // listening ends first.
                FingerprintHelper.cancelAuthentication();
                fingerDialog.dismiss();
                openPasswordPage();
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FingerprintHelper.cancelAuthentication();
                fingerDialog.dismiss();
            }
        });
    }

    private void openPasswordPage(){
        Intent intent;
        intent = new Intent(this, PaymentPassWordActivity.class);
        intent.putExtra("cardid", cardId);
        // The password page receives the card id and type 2 and is started for REQUEST_PASSWORD. A
        // RESULT_OK from it closes this screen through onActivityResult.
        intent.putExtra("type", 2);
        startActivityForResult(intent, REQUEST_PASSWORD);
    }

    private void initView(){
        // Both extras come from the list row that opened this screen. cardId is later used for the
        // unbind request.
        this.cardId = getIntent().getStringExtra("cardid");
        this.cardNum = getIntent().getStringExtra("cardNum");
        defaultTv = (TextView) this.findViewById(R.id.default_tv);
        cardNumberTv = (TextView) this.findViewById(R.id.card_number_tv);
        cardNumberTv.setText(cardNum);
        this.findViewById(R.id.relieve_btn).setOnClickListener(this);
        this.findViewById(R.id.btn_left).setOnClickListener(this);
        defaultTv.setVisibility(View.GONE);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);
        // An error ends the flow: the loading dialog is removed, the message is shown and no next
        // request is sent.
        if (obj instanceof Error) {
            removeDialog(DIALOG_LOADING);
            showSimpleMessage(((Error) obj).getMessage());
            return ;
        }
        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        switch (taskType){
            case TaskType_Relieve_Card:
                removeDialog(DIALOG_LOADING);
                Intent intent = new Intent(this, BankCardActivity.class);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // The check passed, so the actual unbind request follows.
            case TaskOrMethod_User_Check_Fingerprint:
                checkFingerprint();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so a RESULT_OK from either the password page or the
        // password-setup screen closes this screen with RESULT_OK.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relieve_btn:
                // A pay_pwd of 1 leads to verification, where has_fingerprint 1 chooses
                // fingerprint over the password page. Any other value sends the user to set a
                // payment password first.
                if(UserSession.getInstance(BankCardRelieveActivity.this).getInfo().optJSONObject("user").optInt("pay_pwd") == 1){
                    if(UserSession.getInstance(BankCardRelieveActivity.this).getInfo().optJSONObject("user").optInt("has_fingerprint") == 1){
                        FingerprintHelper.authenticate(this, fingerprintCallback, null);
                    }else{
                        openPasswordPage();
                    }
                }else{
                    Intent intent1 = new Intent(this, ParentRegisterActivity.class);
                    intent1.putExtra("type_tag", ParentRegisterActivity.TYPE_SET_PAY_PWD);
                    startActivityForResult(intent1,1001);
                }
                break;
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_relieve);
        this.initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops authentication while the screen is not in front. onResume restarts it if the
        // dialog is still showing.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fingerDialog != null) {
            if (fingerDialog.isShowing()) {
                FingerprintHelper.authenticate(this, fingerprintCallback, null);
            }
        }
    }
}
