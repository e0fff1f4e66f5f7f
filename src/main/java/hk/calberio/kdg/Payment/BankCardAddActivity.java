/*
 * Collects a payment card's number, holder name, expiry and CVC, checks the card with the backend,
 * then either hands the details back to the caller or stores the card. Pressing next sends a
 * check-in request, and its reply, handled in onTaskResult, is judged by region and scheme against
 * the page type and the caller's "code" extra. The storing path runs through fingerprint or
 * payment-password confirmation, a fingerprint-check request, a Stripe card source and a
 * create-card request, each step started from the previous step's callback. The card text is
 * copied into shared fields when next is pressed, and every later step reads those fields. A
 * CHECK_PAY_STATE broadcast can also restart the create-card request or report a failed or expired
 * verification.
 */
package hk.calberio.kdg.Payment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.model.Card;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;
import com.stripe.android.SourceCallback;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.finger.FingerprintHelper;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.widget.CardNumberWatcher;
import hk.calberio.kdg.widget.ExpiryDateWatcher;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

@TargetApi(16)
public class BankCardAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "pageType" intent extra. Bind mode accepts only a Hong Kong MASTERCARD and
     * goes straight to confirmation. Add mode checks the card against the caller's "code" extra
     * and may return the entered details without storing them.
     */
    public static final int PAGE_TYPE_BIND=1;
    public static final int PAGE_TYPE_ADD=2;


    private EditText cardNumberEd;
    private EditText userNameEd;
    private EditText expDateEd;
    private EditText cardCvcEd;

    /**
     * Fingerprint prompt built by showFingerDialog; onResume checks it to decide whether
     * authentication must be restarted.
     */
    private Dialog fingerDialog;

    /**
     * Read once in initView. A missing extra gives 0, which matches neither constant, so the
     * check-in reply then leads to no further step.
     */
    private int pageType;

    /**
     * Rebuilt on every verifyCard call with the key read at that moment.
     */
    private Stripe stripe;
    private Source paymentIntent;

    /**
     * Text of the four inputs, copied when next is pressed. Confirmation, Stripe verification, the
     * create-card request and the returned result all read these fields rather than the live
     * inputs, so edits made after the press count only after the next press.
     */
    String cardNum;
    String userName;
    String expDate;
    String cardCvc;
    /**
     * Card scheme from the check-in reply, for example "MASTERCARD", passed back by
     * returnCardResult.
     */
    String brand;

    String cardCode;

    /**
     * REQUEST_CODE tags the payment-password screen; onActivityResult continues verification only
     * for this code with RESULT_OK.
     */
    private final static int REQUEST_CODE = 101 ;
    private final static int REQUEST_CODE_ALT = 102 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_card_add);
        // Registered here and unregistered in onDestroy, so broadcasts that arrive while the
        // activity exists reach it even when it is paused.
        IntentFilter filter=new IntentFilter();
        filter.addAction("CHECK_PAY_STATE");
        // Registered as not exported, so only this app can deliver CHECK_PAY_STATE. Below API 33
        // the app's own signature permission does that, as ContextCompat.registerReceiver does.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(payStateReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED); else registerReceiver(payStateReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening for fingerprints while the screen is not in front; onResume restarts the
        // scan if the prompt is still up.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts authentication only while the prompt is visible. The pause cancelled the
        // previous scan, so without this the dialog would wait for a touch that is never read.
        if (fingerDialog != null && fingerDialog.isShowing()) {
            FingerprintHelper.authenticate(BankCardAddActivity.this, fingerCallback, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leave the receiver bound to a
        // destroyed activity.
        unregisterReceiver(payStateReceiver);

    }


    /**
     * Returns the entered card details to the caller.
     */
    private void returnCardResult(){
        // Copies the captured fields, the caller's own "code" and "name" extras and the scheme
        // into the result, then finishes. The card number goes back as typed, without the space
        // stripping that submitCardDetails applies, and no create-card request is sent on this
        // path.
        Intent intent = new Intent();
        intent.putExtra("cardNum", cardNum);
        intent.putExtra("userName", userName);
        intent.putExtra("expDate", expDate);
        intent.putExtra("cardCVC", cardCvc);
        intent.putExtra("code", getIntent().getStringExtra("code"));
        intent.putExtra("name", getIntent().getStringExtra("name"));
        intent.putExtra("brand", brand);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Initialises Stripe with the key held by TaskParams and asks it to create a card source. The
     * source itself is not kept; a non-null result only gives the go-ahead for submitCardDetails.
     * The loading dialog is removed on the failure paths here, and on success it stays up until
     * the create-card reply arrives.
     */
    private void verifyCard(String cardNum, int exp_month, int exp_year, String cvc) {
        String stripeKey = TaskParams.getInstance(this).getStripeKey();
        PaymentConfiguration.init(stripeKey);
        stripe = new Stripe(this,stripeKey);
        Logger.warnMessage("3ds===創建卡" + exp_month + ":" + exp_year);
        // The source is built from the number that checkCardAndVerify has already stripped of
        // spaces.
        SourceParams params = SourceParams.createCardParams(new Card(cardNum, exp_month, exp_year, cvc));
        stripe.createSource(params, new SourceCallback() {
            @Override
            public void onSuccess(Source result) {
                // A null source that comes without an exception is treated as a failed check and
                // shown with a fixed message.
                if (result != null) {
                    submitCardDetails();
                } else {
                    removeDialog(DIALOG_LOADING);
                    showMsgDialog(getString(R.string.payment_3ds_error2), null, null);
                    Logger.warnMessage("3ds檢查卡返回為空");
                }
            }

            @Override
            public void onError(Exception error) {
                removeDialog(DIALOG_LOADING);
                Logger.warnMessage("3ds檢查卡出錯"+error.getMessage());
                showMsgDialog(error.getMessage(), null, null);
            }
        });
    }

    /**
     * Runs after a successful fingerprint scan. The reply arrives as
     * TaskOrMethod_User_Check_Fingerprint and continues with checkCardAndVerify.
     */
    private void submitBind() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.buildFingerprintCheckParams(TaskParams.getInstance(this).buildFingerprint());
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void submitCardDetails() {
        // Removes spaces from the typed number, so "4242 4242 4242 4242" is sent as
        // "4242424242424242"; expiry and CVC are sent as typed. The reply arrives as
        // TaskType_Create_Card.
        String cardNumVal   = cardNum.replaceAll(" ", "");
        HashMap<String, Object> params = TaskParams.buildCreateCardParams(cardNumVal,
                expDate, cardCvc);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void checkCard(String cardNum) {
        showLoadingDialog(DIALOG_LOADING);
        // Sends the number as typed, spaces included. The reply arrives as TaskType_Order_Checkiin
        // and decides which path the flow takes.
        HashMap<String, Object> params = TaskParams.buildOrderCheckinParams(cardNum);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void showFingerDialog(String message) {
        // Each call builds a new non-cancelable dialog, so it closes only through its two buttons
        // or an authentication callback.
        fingerDialog = new Dialog(this, R.style.AwardDialog);
        fingerDialog.setCancelable(false);
        fingerDialog.setCanceledOnTouchOutside(false);
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        fingerDialog.setContentView(dialogLayout);
        fingerDialog.show();
        AndroidUtils.setDialogWindowParams(fingerDialog, this, DensityUtils.dp2px(this, 240f), Gravity.CENTER);
        ((TextView) dialogLayout.findViewById(R.id.message_tv)).setText(message);
        ((TextView) dialogLayout.findViewById(R.id.confirm_btn)).setText(getString(R.string.fingerprint_verify));
        dialogLayout.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button switches from fingerprint to the payment-password screen. It
                // cancels the scan first so that a late success cannot also start submitBind.
                FingerprintHelper.cancelAuthentication();
                fingerDialog.dismiss();
                startPaymentPassword();
            }
        });
        // Cancel only stops the scan and closes the prompt; the captured card data stays, and the
        // user can press next again.
        dialogLayout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintHelper.cancelAuthentication();
                fingerDialog.dismiss();
            }
        });
    }

    /**
     * Receives authentication events. Only a success moves the flow on, through submitBind; the
     * other events show a toast or a message dialog.
     */
    private FingerprintHelper.FingerprintCallback fingerCallback = new FingerprintHelper.FingerprintCallback() {

        @Override
        public void onAuthError(int errMsgId, CharSequence errString) {
            // Only a lockout closes the prompt; other errors leave it showing with no message.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                fingerDialog.dismiss();
                showMsgDialog(errString + "", null, null);
            }
        }

        @Override
        public void onAuthHelp(int helpMsgId, CharSequence helpString) {

        }

        @Override
        public void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // Closes the prompt before starting the request, which shows its own loading dialog.
            fingerDialog.dismiss();
            submitBind();
        }

        @Override
        public void onAuthFailed() {
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onAuthStart() {
            // Opens the prompt on the first start and after it was dismissed. It does not open one
            // when onResume restarts a scan while the prompt is still showing, which would stack a
            // second dialog.
            if (fingerDialog == null) {
                showFingerDialog(getString(R.string.fingerdialog_verify));
            } else if (!fingerDialog.isShowing()) {
                showFingerDialog(getString(R.string.fingerdialog_verify));
            }
        }

        @Override
        public void onAuthStop() {
            showMsgDialog(getString(R.string.fingerprint_tips1), null, null);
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
        public void onKeyguardNotSecure() {
            showMsgDialog(getString(R.string.fingerprint_tips3), null, null);
        }

    };

    private void checkCardAndVerify() {
        // Reached after the backend fingerprint check or a successful password screen. Strips
        // spaces, then splits "MM/YY" on the slash: for "08/27" the parts are "08" and "27",
        // giving month 8 and year 27.
        String cardNumVal = cardNum.replaceAll(" ", "");
        String[] expDateStr = expDate.split("/");
        showLoadingDialog(DIALOG_LOADING);
        verifyCard(cardNumVal, Integer.parseInt(expDateStr[0]), Integer.parseInt(expDateStr[1]), cardCvc);
    }

    private void startPaymentPassword() {
        // Opens the payment-password screen with the captured card data and type 1. Its RESULT_OK
        // comes back through onActivityResult and continues with checkCardAndVerify.
        Intent intent = new Intent(this, PaymentPassWordActivity.class);
        intent.putExtra("cardNum", cardNum);
        intent.putExtra("userName", userName);
        intent.putExtra("expDate", expDate);
        intent.putExtra("cardCVC", cardCvc);
        intent.putExtra("type",1);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void initView() {
        // Sets the texts for the mode the caller chose, then wires the back and next buttons and
        // attaches input watchers to the card-number and expiry fields.
        pageType=getIntent().getIntExtra("pageType",0);
        if (pageType == PAGE_TYPE_BIND) {
            trackEvent("","","binding_credit_card","");
            findViewById(R.id.card_img).setVisibility(View.GONE);
            findViewById(R.id.card_img).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.next_tv)).setText(getString(R.string.next_leave));
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_add_mastercard));
            ((TextView) findViewById(R.id.tip_tv)).setText(getString(R.string.payment_card_tips3));
        } else {
            findViewById(R.id.card_img).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tip_tv)).setText(getIntent().getStringExtra("cardTip"));
            ((TextView) findViewById(R.id.next_tv)).setText(getString(R.string.confirm));
            // Add mode reads the "code" extra here and again when the check-in reply arrives; "01"
            // and "02" are the values that reply gives meaning to.
            if (getIntent().getStringExtra("code").equals("01")) {
                findViewById(R.id.card_img).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_cardit_pay));
            } else {
                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_cardit_pay));
            }
        }
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.next_tv).setOnClickListener(this);

        cardNumberEd = (EditText) findViewById(R.id.card_number_ed);
        CardNumberWatcher.attach(cardNumberEd);
        // Puts the cursor after any text already in the field.
        cardNumberEd.setSelection(cardNumberEd.getText().length());
        userNameEd = (EditText) findViewById(R.id.user_name_ed);
        expDateEd = (EditText) findViewById(R.id.exp_date_ed);
        ExpiryDateWatcher.attach(expDateEd);
        cardCvcEd = (EditText) findViewById(R.id.card_cvs_ed);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.next_tv:
                // Captures the inputs, then checks them in order and stops at the first problem,
                // so each press shows at most one message.
                cardNum = cardNumberEd.getText().toString();
                userName = userNameEd.getText().toString();
                expDate = expDateEd.getText().toString();
                cardCvc = cardCvcEd.getText().toString();
                if (TextUtils.isEmpty(cardNum)) {
                    showMsgDialog(getString(R.string.payment_input_cardnum), null, null);
                    return;
                } else if (TextUtils.isEmpty(userName)) {
                    showMsgDialog(getString(R.string.payment_input_name), null, null);
                    return;
                } else if (TextUtils.isEmpty(expDate)) {
                    showMsgDialog(getString(R.string.payment_input_expiry), null, null);
                    return;
                } else if (TextUtils.isEmpty(cardCvc)) {
                    showMsgDialog(getString(R.string.payment_input_cvc), null, null);
                    return;
                } else if (!expDate.contains("/") || expDate.length()<=3){
                    showMsgDialog(getString(R.string.payment_date_incorrect), null, null);
                    return;
                }
                // Only the number is checked with the backend here; name, expiry and CVC are used
                // later in the flow.
                checkCard(cardNum);
                break;
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // Replies from every request arrive here. An Error from any of them clears the loading
        // dialog and shows its message.
        if (result instanceof Error) {
            removeDialog(DIALOG_LOADING);
            Error error = (Error) result;
            showMsgDialog(error.getMessage(), null, null);
            return;
        }
        // Replies that are not JSON objects are ignored.
        JSONObject jsonObject = result instanceof JSONObject ? (JSONObject) result : null;
        if (jsonObject == null) {
            return;
        }
        JSONObject dataObject;
        switch (type) {
            case TaskType_Order_Checkiin:
                removeDialog(DIALOG_LOADING);
                dataObject = jsonObject.optJSONObject("data");
                if (dataObject == null) {
                    return;
                }
                // Records the scheme before the mode checks so that returnCardResult can pass it
                // back.
                brand = dataObject.optString("scheme");
                // In add mode the card must come from region "HK" (case-insensitive). Code "01"
                // then requires MASTERCARD and code "02" requires VISA; any other code leads to no
                // step.
                if (pageType==PAGE_TYPE_ADD){
                    if (dataObject.optString("region").equalsIgnoreCase("HK")) {
                        // Confirm leads to fingerprint or password confirmation and then storage;
                        // cancel returns the entered details to the caller without storing them.
                        if (getIntent().getStringExtra("code").equals("01")) {     //必須為mastercard
                            if (dataObject.optString("scheme").equalsIgnoreCase("MASTERCARD")) {
                                showMsgDialog(getString(R.string.payment_card_tip3), new MsgDialog.ConfirmCallback() {
                                    @Override
                                    public void onClick() {
                                        // A pay_pwd of 1 means a payment password exists.
                                        // Fingerprint is offered only when has_fingerprint is also
                                        // 1; otherwise the password screen opens. Without a
                                        // payment password, the set-password screen opens under
                                        // request code 1001, and its result does not continue the
                                        // flow.
                                        if (TaskParams.getInstance(BankCardAddActivity.this).getInfo().optJSONObject("user").optInt("pay_pwd") == 1) {
                                            if (TaskParams.getInstance(BankCardAddActivity.this).getInfo().optJSONObject("user").optInt("has_fingerprint") == 1) {
                                                FingerprintHelper.authenticate(BankCardAddActivity.this, fingerCallback, null);
                                            } else {
                                                startPaymentPassword();
                                            }
                                        } else {
                                            Intent intent = new Intent(BankCardAddActivity.this, ParentRegisterActivity.class);
                                            intent.putExtra("type_tag", ParentRegisterActivity.TYPE_SET_PAY_PWD);
                                            startActivityForResult(intent, 1001);
                                        }
                                    }
                                }, new MsgDialog.CancelCallback() {
                                    @Override
                                    public void onClick() {
                                        returnCardResult();
                                    }
                                });

                            } else {
                                showMsgDialog(getString(R.string.payment_card_tip5), null, null);
                            }
                        }
                        if (getIntent().getStringExtra("code").equals("02")) {
                            if (!dataObject.optString("scheme").equalsIgnoreCase("VISA")) {
                                showMsgDialog(getString(R.string.payment_card_tip6), null, null);
                            } else {
                                returnCardResult();
                            }
                        }
                    } else {
                        showMsgDialog(getString(R.string.payment_card_tip4), null, null);
                    }
                }
                // Bind mode goes straight to confirmation for a Hong Kong MASTERCARD, using the
                // same pay_pwd and has_fingerprint rules as add mode's confirm button.
                if (pageType == PAGE_TYPE_BIND) {
                    if (dataObject.optString("region").equalsIgnoreCase("HK")) {
                        if (dataObject.optString("scheme").equalsIgnoreCase("MASTERCARD")) {
                            if (TaskParams.getInstance(BankCardAddActivity.this).getInfo().optJSONObject("user").optInt("pay_pwd") == 1) {
                                if (TaskParams.getInstance(BankCardAddActivity.this).getInfo().optJSONObject("user").optInt("has_fingerprint") == 1) {
                                    FingerprintHelper.authenticate(BankCardAddActivity.this, fingerCallback, null);
                                } else {
                                    startPaymentPassword();
                                }
                            } else {
                                Intent intent = new Intent(BankCardAddActivity.this, ParentRegisterActivity.class);
                                intent.putExtra("type_tag", ParentRegisterActivity.TYPE_SET_PAY_PWD);
                                startActivityForResult(intent, 1001);
                            }
                        } else {
                            showMsgDialog(getString(R.string.payment_card_tips2), null, null);
                        }
                    } else {
                        showMsgDialog((getString(R.string.payment_card_tip4)), null, null);
                    }
                }
                break;
            case TaskType_Create_Card:
                trackEvent("","","binding_credit_card_sucess","");
                removeDialog(DIALOG_LOADING);
                // Ends the storing path: a data object without "error_msg" counts as success. A
                // positive give_type shows the reward dialog, which sets the result itself.
                // Otherwise the new cardid is returned and, in bind mode, also broadcast as
                // MASTERCARD_BIND_RESULT.
                if(!jsonObject.optJSONObject("data").has("error_msg")) {
                    //贈送mastercard
                    if (jsonObject.optJSONObject("data").optInt("give_type") > 0) {
                        showMastercardDialog(jsonObject.optJSONObject("data"));
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("cardid", jsonObject.optJSONObject("data").optString("cardid"));
                    setResult(RESULT_OK, intent);
                    if (pageType == PAGE_TYPE_BIND) {
                        Intent bindCard = new Intent("MASTERCARD_BIND_RESULT");
                        bindCard.putExtra("cardid", jsonObject.optJSONObject("data").optString("cardid"));
                        sendBroadcast(bindCard);
                    }
                    finish();
                }else {
                    // With "error_msg" present, its "msg" is shown, and confirming still returns
                    // the cardid and finishes the same way as a success.
                    showMsgDialog((jsonObject.optJSONObject("data").optJSONObject("error_msg").optString("msg")), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            Intent intent=new Intent();
                            intent.putExtra("cardid", jsonObject.optJSONObject("data").optString("cardid"));
                            setResult(RESULT_OK, intent);
                            if (pageType == PAGE_TYPE_BIND) {
                                Intent bindCard = new Intent("MASTERCARD_BIND_RESULT");
                                bindCard.putExtra("cardid", jsonObject.optJSONObject("data").optString("cardid"));
                                sendBroadcast(bindCard);
                            }
                            finish();
                        }
                    }, null);
                }
                break;
            // The backend accepted the fingerprint check, so Stripe verification starts next.
            case TaskOrMethod_User_Check_Fingerprint:
                checkCardAndVerify();
                break;
        }

    }
    @Override
    public void showMsgDialog(String msg, MsgDialog.ConfirmCallback ensureListener,
                               MsgDialog.CancelCallback cancelListener) {
        // The dialog is non-cancelable, so the user must answer with a button. An exception while
        // building or showing it is printed, and the flow stops there.
        try {
            MsgDialog dialog = new MsgDialog(this, null, null, msg);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (ensureListener != null) {
                dialog.setConfirmListener(ensureListener);
            }
            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            dialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the reward for give_type 1, 2 or 3 as 40, 20 or 60 in the tip text and image, with a
     * locale-specific image for 60. Its button returns the cardid and finishes; add mode also
     * broadcasts MASTERCARD_BIND_RESULT, and any other mode opens PaymentActivity at item 1.
     */
    public void showMastercardDialog(final JSONObject data) {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_mastercard_final, null);
        final TextView title_tv = (TextView) dialogLayout.findViewById(R.id.title_tv);
        final TextView tip2_tv = (TextView) dialogLayout.findViewById(R.id.tip2_tv);
        ImageView price_img = (ImageView) dialogLayout.findViewById(R.id.price_img);
        final TextView tip3_tv = (TextView) dialogLayout.findViewById(R.id.tip3_tv);
        tip3_tv.setText(getString(R.string.coupon_dialog_tip3));
        TextView more_tv = (TextView) dialogLayout.findViewById(R.id.more_tv);
        switch (data.optInt("give_type")) {
            case 0:
                break;
            case 1:
                tip2_tv.setText(String.format(activityContext.getString(R.string.coupon_dialog_tip2), "40"));
                //图片 40
                price_img.setImageResource(R.drawable.icon_price_40);
                break;
            case 2:
                tip2_tv.setText(String.format(activityContext.getString(R.string.coupon_dialog_tip2), "20"));
                //图片 20
                price_img.setImageResource(R.drawable.icon_price_20);
                break;
            case 3:
                tip2_tv.setText(String.format(activityContext.getString(R.string.coupon_dialog_tip2), "60"));
                //图片 60
                if (TaskParams.isChineseLocale(this)) {
                    price_img.setImageResource(R.drawable.icon_price_60);
                }else {
                    price_img.setImageResource(R.drawable.icon_price_60_en);
                }
                break;
        }
        //圖片渐变
        int radius = DensityUtils.dp2px(this, 5f);
        int[] colors = {0xFFEF9420, 0xFFE88406};
        float[] radius_small = {0, 0, 0, 0, radius, radius, radius, radius};
        more_tv.setBackground(ShapeDrawables.createColorGradient(colors, radius_small));
        //去查看
        more_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                try {
                    intent.putExtra("cardid", data.optString("cardid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, intent);
                if (pageType == PAGE_TYPE_ADD) {
                    Intent bindCard = new Intent("MASTERCARD_BIND_RESULT");
                    bindCard.putExtra("cardid", data.optString("cardid"));
                    sendBroadcast(bindCard);
                } else {
                    Intent intent2 = new Intent(BankCardAddActivity.this.activityContext, PaymentActivity.class);
                    intent2.putExtra("currentItem", 1);
                    BankCardAddActivity.this.startActivity(intent2);
                }
                dialog.dismiss();
                finish();
            }
        });
        dialog.setContentView(dialogLayout);
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dp2px(this, 320f), Gravity.CENTER);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful payment-password screen continues; request 1001 and all other results
        // are ignored.
        if (resultCode==RESULT_OK && requestCode==REQUEST_CODE){
                checkCardAndVerify();

        }
    }

    private BroadcastReceiver payStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the "state" extra case-insensitively. "chargeable" reruns the create-card
            // request behind a loading dialog, while "failed" and "canceled" only show a message;
            // empty and other values are ignored.
            if (intent.getAction().equals("CHECK_PAY_STATE")) {
                String payState = intent.getStringExtra("state");
                if (TextUtils.isEmpty(payState)) {
                    return;
                }
                if (payState.equalsIgnoreCase("chargeable")) {
                    showLoadingDialog(DIALOG_LOADING);
                    submitCardDetails();
                }
                if (payState.equalsIgnoreCase("failed")) {
                    showMsgDialog(getString(R.string.payment_verification_failed), null, null);
                }
                if (payState.equalsIgnoreCase("canceled")) {
                    showMsgDialog(getString(R.string.payment_operation_expired), null, null);
                }

            }
        }
    };
}
