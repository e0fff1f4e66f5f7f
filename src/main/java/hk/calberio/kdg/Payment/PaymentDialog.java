/*
 * A bottom-anchored dialog fragment that shows an order, lets the user pick a payment channel, a
 * saved card or a newly entered card plus an optional coupon, and then drives the chosen payment
 * to completion. onCreateDialog builds the window and runs bindViews before initData, which parses
 * the Bundle from createInstance into views and adapters. The selection lives in shared fields
 * that click handlers, onActivityResult and onTaskResult all rewrite: payCode, isCardPay,
 * isSelectPay, unionPhoto, cardId and couponId. Server calls go through TaskParams.executeTask
 * with this fragment as listener, and onTaskResult switches on the task type to take the next
 * step, from amount recalculation through password or fingerprint checks to submission. External
 * flows report back through payHandler, payResultReceiver, handleIntent or onActivityResult, and
 * the success paths record pay data, dismiss and notify PaymentResultCallback.
 */
package hk.calberio.kdg.Payment;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alipay.sdk.app.PayTask;
import com.qualevia.tapngosdk.TapNGoResult;
import com.stripe.android.Stripe;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.SourceCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;
import com.prirario.AndroidUtils;
import com.prirario.widget.StaticListView;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;
import hk.calberio.kdg.Payment.coupon.PaymentCouponSelectActivity;
import hk.calberio.kdg.Payment.finger.FingerprintHelper;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ForgetPwdActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.GridPasswordView;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.MiscUtils;
import hk.beldelix.PaymentHelper;
import hk.beldelix.ToastUtils;
import hk.beldelix.WeChatPayUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the dialog, the class is the click listener for the views wired in bindViews, the
 * ResponseListener whose onTaskResult receives every TaskParams result, and the IntentHandler that
 * PaymentActivity forwards incoming intents to when it hosts this fragment.
 */
@TargetApi(16)
public class PaymentDialog extends DialogFragment implements View.OnClickListener, ApiTask.ResponseListener,
        PaymentActivity.IntentHandler {

    /**
     * Receives the payment outcome; set through setResultCallback after createInstance and may be
     * null, so most reporting paths check it before calling.
     */
    private PaymentResultCallback resultCallback;
    /**
     * Saved cards; each element's isCheck flag marks the selected card and is reset to 0 whenever
     * a non-card channel is chosen. The whole array is replaced when the card list is reloaded.
     */
    private JSONArray cardArray;
    /**
     * Payment channels with code, name, rate and isCheck keys; selection handlers rewrite isCheck
     * on these shared objects. Element 0's name and rate label every saved card and the card fee.
     */
    private JSONArray fpsArray; //支付方式数组
    /**
     * Created anew on each verifyCard call, using the publishable key held by TaskParams.
     */
    private Stripe stripe;
    private Source cardSource;
    /**
     * Non-cancelable progress dialog shown before most server calls; closed in onTaskResult, in
     * the SDK error paths, in dismiss and in onStop.
     */
    private LoadingDialog loadingDialog;
    private TextView titleText;
    private TextView tradeNoText;
    private TextView couponNameText;
    private TextView couponTipText;
    private TextView tipText,couponCheckText,couponAmountText;
    private TextView nameText;
    private TextView forgetPasswordText;
    private TextView payModeText;
    private TextView chargesText;
    private TextView totalMoneyText;
    private TextView rateText;
    private TextView pwdModeText;
    private TextView pwdPriceText;
    private TextView pwdRateText;
    private TextView pwdAmountText;
    private TextView bottomTipsText;
    private ImageView closeImage;
    private ImageView checkImage;
    private ImageView arrowImage;
    private ImageView payModeImage;
    private ImageView couponModeImage;
    private ImageView modeBackImage;
    private ImageView passwordBackImage;
    private Button payButton;
    private Button passwordSubmitButton;
    /**
     * True once a method has been chosen. The pay button treats false as "nothing chosen yet" and
     * sends the user to card entry or the method list instead of paying.
     */
    private boolean isSelectPay;
    private boolean isInvokingPay;
    /**
     * True when paying with a saved card identified by cardId; false for a card typed into
     * BankCardAddActivity (cardNumber, cardExpiry, cardCvc) and for every non-card channel.
     */
    private boolean isCardPay;
    private ListView payListView;

    private PaymentDialogListAdapater paymentDialogListAdapater;
    private ModeListAdapter modeListAdapter;
    private MasterCardAdapter masterCardAdapter;
    private LinearLayout modeDetailLayout;
    private LinearLayout couponLayout;
    private LinearLayout payModeLayout;
    private LinearLayout pwdModeLayout;
    private LinearLayout pwdAmountLayout;
    private LinearLayout pwdRateLayout;
    private LinearLayout pwdPriceLayout;
    private LinearLayout couponModeLayout;
    private LinearLayout couponAmountLayout;
    private LinearLayout couponExperienceLayout;
    private StaticListView modeListView;
    private StaticListView cardListView;
    /**
     * leftOutAnim and rightInAnim move forward from the order panel to a sub-panel; leftInBackAnim
     * and leftInAnim move back to it.
     */
    private Animation leftOutAnim;
    private Animation rightInAnim;
    private Animation leftInAnim;
    private Animation leftInBackAnim;
    /**
     * Only one of these three panels is meant to be visible at a time; navigation pairs a GONE on
     * one with a VISIBLE on another, each with its animation.
     */
    private RelativeLayout orderDetailLayout;
    private RelativeLayout passwordInputLayout;
    private RelativeLayout cardItemLayout;

    /**
     * The JSON of the chosen channel or card, passed to setPayData on success. It is the same
     * object held in fpsArray or cardArray, so put("isCard", 1) on a card also changes the card
     * inside cardArray.
     */
    private JSONObject unionPhoto;
    private String originalAmount;
    /**
     * Two-digit channel code matching the CODE_* constants. It becomes "" after a failed amount
     * request, and the zero-amount path reports "0" in its place.
     */
    private String payCode;//支付渠道
    private String orderId;
    private String cardHolderName;
    /**
     * Entered-card CVC, passed to verifyCard together with the number and expiry.
     */
    private String cardCvc;
    /**
     * Saved card id for saved-card payment; after verifyCard succeeds it holds the newly created
     * Stripe source id instead, and submitPaymentOrder sends whichever is present.
     */
    private String cardId;
    /**
     * Only CHARGE_HINT_SHOW (1) keeps the bottom tips visible; any other value, including the
     * default 0, hides them.
     */
    private int chargeHintType;
    private int retryCount = 0;
    /**
     * Set true after the WeChat pay screen is launched; cleared by the WX_PAY_RESULT broadcast or
     * by onResume.
     */
    private boolean isPayment = false;
    /**
     * The prepay "data" kept from Order_Prepay so that submitTapAndGo can send it once the TapNGo
     * SDK reports success.
     */
    private String tapAndGoOrderData;
    private GridPasswordView passwordEdit;
    private View listLine;
    private View modeBottomLine;
    private String amount;
    /**
     * The fingerprint prompt built in showFingerprintDialog; null until the first prompt, and
     * rebuilt each time a prompt is shown.
     */
    private Dialog fg;
    /**
     * Entered card number, possibly with spaces; spaces are stripped before verifyCard.
     */
    private String cardNumber;
    /**
     * Entered expiry, split on "/" into month then year integers, so "12/27" yields 12 and 27;
     * without a "/" no verification starts.
     */
    private String cardExpiry;
    private Window dialogWindow;
    /**
     * Order data from the "data" argument; replaced with the server reply after each order-amount
     * recalculation.
     */
    private JSONObject jsonObject;
    /**
     * Selected coupon. rule_type 1 is shown as a dollar amount, rule_type 3 swaps to the
     * experience layout, and any other rule is shown as a percentage off.
     */
    private JSONObject couponJson;
    private JSONArray couponList;
    /**
     * "" or null both mean no coupon; card selections and channel changes reset it, and
     * TextUtils.isEmpty treats the two alike.
     */
    private String couponId = "";
    private static PaymentDialog instance;
    /**
     * The cardid returned by BankCardAddActivity when a card was saved on the server; after the
     * card list is reloaded, the card with this id is preselected.
     */
    private String pendingIdString;
    private static final String CLIENT_SECRET_KEY = "client_secret";
    private static final String SOURCE_KEY = "source";
    /**
     * The showChargeHint value for which the bottom tips stay visible.
     */
    private static final int CHARGE_HINT_SHOW = 1;

    /**
     * Channel codes compared with payCode as strings. Other places switch on optInt("code"), where
     * "01" reads as 1 and "13" as 13, so both forms must stay in step.
     */
    public static final String CODE_MASTERCARD = "01";
    public static final String CODE_CARD = "02";
    public static final String CODE_GFB = "03";
    public static final String CODE_WECHAT = "04";
    public static final String CODE_FPS = "07";
    public static final String CODE_TNG = "08";
    public static final String CODE_PAYME = "11";
    public static final String CODE_HKICL_QR = "12";
    public static final String CODE_FPS_QR = "13";


    /**
     * Serializes every input into the Bundle as strings or primitives so the fragment can be
     * recreated from its arguments; initData parses them back. toString is called on all three
     * JSON inputs, so they must be non-null.
     */
    public static PaymentDialog createInstance(JSONObject jsonObject, JSONArray jsonArray, JSONArray fpsArrays, boolean isSelect, boolean isCardPay, int showChargeHint) {
        PaymentDialog instance = new PaymentDialog();
        Bundle args = new Bundle();
        args.putString("data", jsonObject.toString());
        args.putString("masterCardArray", jsonArray.toString());
        args.putString("payChannelArray", fpsArrays.toString());
        args.putBoolean("isAmount", isSelect);
        args.putBoolean("isCard", isCardPay);
        args.putInt("showChargehint", showChargeHint);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Must run after bindViews because it writes to views and adapters created there. It parses
     * the arguments, fills the header, fee texts and lists, restores the preselected method from
     * the isCheck flags and renders the coupon row.
     */
    private void initData() {
        try {
            jsonObject = new JSONObject(getArguments().getString("data"));
            cardArray = new JSONArray(getArguments().getString("masterCardArray"));
            fpsArray = new JSONArray(getArguments().getString("payChannelArray"));
            amount = jsonObject.optString("amount");
            originalAmount = jsonObject.optString("original_amount");
            orderId = jsonObject.optString("id");
            isSelectPay = getArguments().getBoolean("isAmount");
            isCardPay = getArguments().getBoolean("isCard");
            chargeHintType = getArguments().getInt("showChargehint", 0);
            // Bottom tips are hidden unless the hint type equals CHARGE_HINT_SHOW.
            if (chargeHintType != CHARGE_HINT_SHOW) {
                bottomTipsText.setVisibility(GONE);
            }
            pwdPriceText.setText(jsonObject.optString("label_amount"));
            // Builds the admin-fee line from the two service fields; service_rate "3%" with
            // service_money "2" gives "3%+2元行政費".
            pwdRateText.setText(jsonObject.optString("service_rate") + "+" + jsonObject.optString("service_money") + "元行政費");
            pwdAmountText.setText("$" + amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        titleText.setText(jsonObject.optString("name"));
        tradeNoText.setText(jsonObject.optString("tradeno"));
        // has_service 1 turns on fee display in both adapters and shows the rate of channel 0;
        // otherwise the four password-panel fee rows are hidden as well.
        if (jsonObject.optInt("has_service") == 1) {
            modeListAdapter.setShowRate(true);
            masterCardAdapter.setShowFee(true);
            chargesText.setText(String.format(getString(R.string.payment_inclued_charges_num), jsonObject.optString("service_rate") + "+" + jsonObject.optString("service_money")));
            rateText.setVisibility(VISIBLE);
            rateText.setText("+" + fpsArray.optJSONObject(0).optString("rate") + " " + getString(R.string.payment_handling_charges));
        } else {
            modeListAdapter.setShowRate(false);
            masterCardAdapter.setShowFee(false);
            pwdModeLayout.setVisibility(GONE);
            pwdPriceLayout.setVisibility(GONE);
            pwdRateLayout.setVisibility(GONE);
            pwdAmountLayout.setVisibility(GONE);
            chargesText.setText(R.string.payment_charges_included);
            rateText.setVisibility(GONE);
        }
        //是否包含手续费
        int includeFee = jsonObject.optInt("included_handling_charges");
        // INVISIBLE instead of GONE keeps the row's space, so the layout does not shift when no
        // charge text is shown.
        if (includeFee == 1) {
            chargesText.setVisibility(VISIBLE);
        } else {
            chargesText.setVisibility(INVISIBLE);
        }

        // The "recommended" label goes before the channel name in a Chinese locale and after it
        // otherwise.
        if (TaskParams.isChineseLocale(getActivity())) {
            nameText.setText(getString(R.string.recommended) + fpsArray.optJSONObject(0).optString("name"));
        } else {
            nameText.setText(fpsArray.optJSONObject(0).optString("name") + getString(R.string.recommended));
        }

        tipText.setText(getString(R.string.payment_methods_master_tips));
        // With saved cards, the card row and its bottom divider show and the list divider hides;
        // without them the card row and bottom divider are hidden.
        if (cardArray.length() > 0) {
            listLine.setVisibility(GONE);
            modeBottomLine.setVisibility(VISIBLE);
            cardItemLayout.setVisibility(VISIBLE);
        } else {
            modeBottomLine.setVisibility(GONE);
            cardItemLayout.setVisibility(GONE);
        }

        modeListAdapter.setData(fpsArray);
        // Every saved card shows channel 0's fee and name, because saved cards belong to that
        // channel.
        masterCardAdapter.setFee(fpsArray.optJSONObject(0).optString("rate"));
        masterCardAdapter.setCardName(fpsArray.optJSONObject(0).optString("name"));
        masterCardAdapter.setData(cardArray);
        totalMoneyText.setText(amount);

        paymentDialogListAdapater = new PaymentDialogListAdapater(getActivity(), jsonObject.optJSONArray("items"));
        paymentDialogListAdapater.setApprovalMode(jsonObject.optInt("data_type") == 4);
        payListView.setAdapter(paymentDialogListAdapater);
        payModeText.setTextColor(Color.parseColor("#282828"));
        // Three starting states: a preselected saved card (isSelect and isCard), a preselected
        // channel, or no preselection, where flagged channels still set payCode but the label text
        // is filled only for codes 1 and 2.
        if (isSelectPay) {
            if (isCardPay) {
                payCode = "01";
                // Picks the card whose isCheck is 1; if several are flagged, the last one wins
                // because the loop does not stop early.
                for (int i = 0; i < cardArray.length(); i++) {
                    if (cardArray.optJSONObject(i).optInt("isCheck") == 1) {
                        unionPhoto = cardArray.optJSONObject(i);
                        try {
                            // Marks the chosen card object so later consumers of the pay data can
                            // tell a card from a channel.
                            unionPhoto.put("isCard", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        payModeText.setText(fpsArray.optJSONObject(0).optString("name") + "(" + cardArray.optJSONObject(i).optString("last4") + ")");
                        pwdModeText.setText(fpsArray.optJSONObject(0).optString("name") + "(" + cardArray.optJSONObject(i).optString("last4") + ")");
                        payModeImage.setVisibility(VISIBLE);
                        payModeImage.setImageResource(R.drawable.payicon_master);
                        cardId = cardArray.optJSONObject(i).optString("cardid");
                    }
                }
            } else {
                for (int i = 0; i < fpsArray.length(); i++) {
                    if (fpsArray.optJSONObject(i).optInt("isCheck") == 1) {
                        unionPhoto = fpsArray.optJSONObject(i);
                        payCode = fpsArray.optJSONObject(i).optString("code");
                        payModeText.setText(fpsArray.optJSONObject(i).optString("name"));
                        payModeImage.setVisibility(VISIBLE);
                        pwdModeText.setText(fpsArray.optJSONObject(i).optString("name"));
                        // Integer switch on the same code, so "07" matches case 7. Codes 12 and 13
                        // share the FPS icon, and 11 also turns the label red.
                        switch (fpsArray.optJSONObject(i).optInt("code")) {
                            case 1:
                                payModeImage.setImageResource(R.drawable.payicon_master);
                                break;
                            case 2:
                                payModeImage.setImageResource(R.drawable.payicon_card);
                                break;
                            case 3:
                                payModeImage.setImageResource(R.drawable.payicon_gfb);
                                break;
                            case 4:
                                payModeImage.setImageResource(R.drawable.payicon_we);
                                break;
                            case 7:
                                payModeImage.setImageResource(R.drawable.payicon_fps);
                                break;
                            case 8:
                                payModeImage.setImageResource(R.drawable.payicon_tng);
                                break;
                            case 11:
                                payModeText.setTextColor(Color.RED);
                                payModeImage.setImageResource(R.drawable.payicon_payme);
                                break;
                            case 12:
                                payModeImage.setImageResource(R.drawable.payicon_fps);
                                break;
                            case 13:
                                payModeImage.setImageResource(R.drawable.payicon_fps);
                                break;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < fpsArray.length(); i++) {
                if (fpsArray.optJSONObject(i).optInt("isCheck") == 1) {
                    unionPhoto = fpsArray.optJSONObject(i);
                    payCode = fpsArray.optJSONObject(i).optString("code");
                    payModeImage.setVisibility(VISIBLE);
                    // Sets the card icon as a default before the switch; a code outside the listed
                    // cases keeps it.
                    payModeImage.setImageResource(R.drawable.payicon_master);
                    payModeImage.setVisibility(VISIBLE);
                    pwdModeText.setText(fpsArray.optJSONObject(i).optString("name"));
                    switch (fpsArray.optJSONObject(i).optInt("code")) {
                        case 1:
                            // Code 1 shows channel 0's name with the "recommended" label, using
                            // the same locale ordering as nameText.
                            if (TaskParams.isChineseLocale(getActivity())) {
                                payModeText.setText(getString(R.string.recommended) + fpsArray.optJSONObject(0).optString("name"));
                            } else {
                                payModeText.setText(fpsArray.optJSONObject(0).optString("name") + getString(R.string.recommended));
                            }
                            payModeImage.setImageResource(R.drawable.payicon_master);
                            break;
                        case 2:
                            payModeText.setText(fpsArray.optJSONObject(i).optString("name"));
                            payModeImage.setImageResource(R.drawable.payicon_card);
                            break;
                        case 3:
                            payModeImage.setImageResource(R.drawable.payicon_gfb);
                            break;
                        case 4:
                            payModeImage.setImageResource(R.drawable.payicon_we);
                            break;
                        case 7:
                            payModeImage.setImageResource(R.drawable.payicon_fps);
                            break;
                        case 8:
                            payModeImage.setImageResource(R.drawable.payicon_tng);
                            break;
                        case 11:
                            payModeText.setTextColor(Color.RED);
                            payModeImage.setImageResource(R.drawable.payicon_payme);
                            break;
                        case 12:
                            payModeImage.setImageResource(R.drawable.payicon_fps);
                            break;
                        case 13:
                            payModeImage.setImageResource(R.drawable.payicon_fps);
                            break;
                    }

                }
            }
        }
        // lock_coupon, when present, preselects that coupon and its id before the coupon row is
        // rendered.
        couponList = jsonObject.optJSONArray("coupon_list");
        JSONObject lockCoupon = jsonObject.optJSONObject("lock_coupon");
        if (lockCoupon != null) {
            couponId = lockCoupon.optString("id");
            couponJson = lockCoupon;
        }
        if (couponJson != null) {
            couponCheckText.setVisibility(VISIBLE);
            // rule_type 3 coupons hide the name, mode and amount rows and show only the experience
            // layout.
            if (couponJson.optInt("rule_type") == 3) {
                couponNameText.setVisibility(GONE);
                couponModeLayout.setVisibility(GONE);
                couponAmountLayout.setVisibility(GONE);
                couponExperienceLayout.setVisibility(VISIBLE);
            } else {
                if (couponJson.optInt("rule_type") == 1) {
                    couponAmountText.setText("$" + couponJson.optString("amount"));
                } else {
                    // discount holds the remaining percentage; discount 85 gives "15% OFF".
                    couponAmountText.setText((100 - couponJson.optInt("discount")) + "% OFF");
                }
                couponNameText.setText(couponJson.optString("name"));
                couponNameText.setTextColor(Color.parseColor("#282828"));
                couponModeLayout.setVisibility(VISIBLE);
                couponAmountLayout.setVisibility(VISIBLE);
                // The mode icon follows the current payCode. CODE_HKICL_QR has no case here, so
                // the icon keeps whatever it showed before.
                switch (payCode) {
                    case CODE_MASTERCARD:
                        couponModeImage.setImageResource(R.drawable.mc_list_logo);
                        break;
                    case CODE_CARD:
                        couponModeImage.setImageResource(R.drawable.payicon_card);
                        break;
                    case CODE_GFB:
                        couponModeImage.setImageResource(R.drawable.payicon_gfb);
                        break;
                    case CODE_WECHAT:
                        couponModeImage.setImageResource(R.drawable.payicon_we);
                        break;
                    case CODE_FPS:
                        couponModeImage.setImageResource(R.drawable.payicon_fps);
                        break;
                    case CODE_TNG:
                        couponModeImage.setImageResource(R.drawable.payicon_tng);
                        break;
                    case CODE_PAYME:
                        couponModeImage.setImageResource(R.drawable.payicon_payme);
                        break;
                    case CODE_FPS_QR:
                        couponModeImage.setImageResource(R.drawable.payicon_fps);
                        break;
                    default:
                        break;
                }
            }
        } else {
            couponCheckText.setVisibility(GONE);
            // Counts coupons whose status is 1; statuses 1, 0 and 1 give "2" followed by the
            // available-coupons text.
            int number = 0;
            if (couponList != null) {
                for (int i = 0; i < couponList.length(); i++) {
                    if (couponList.optJSONObject(i).optInt("status") == 1) {
                        number++;
                    }
                }
            }
            if (number > 0) {
                couponNameText.setText(number + getActivity().getString(R.string.coupon_available));
            } else {
                couponNameText.setText(R.string.coupon_none);
            }
            // When no coupon is chosen, the name row turns orange and the mode, amount and
            // experience rows are hidden.
            couponNameText.setTextColor(Color.parseColor("#DB8526"));
            couponModeLayout.setVisibility(GONE);
            couponAmountLayout.setVisibility(GONE);
            couponExperienceLayout.setVisibility(GONE);
        }
    }

    /**
     * Main-thread handler for the PayTask result posted from the background thread in
     * Order_Prepay; only what == 1 is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        // PayResult wraps the raw result map; after parseResult, the status and
                        // memo are read from it.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        payResult.parseResult();
                        String resultInfo = payResult.getMemo();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // Waits 250 ms before recording pay data, reporting and dismissing;
                            // dismiss runs even when no callback is set.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultCallback != null) {
                                        TaskParams.getInstance(getActivity()).setPayData(unionPhoto);
                                        resultCallback.onPaymentSubmitted(amount, jsonObject.optInt("data_type"), payCode, orderId);
                                    }
                                    dismiss();
                                }
                            }, 250);
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            showMessage("" + resultInfo, null, null);

                        } else {
                            showMessage(getString(R.string.payment_cancel), null, null);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Verifies a typed card by creating a Stripe card Source asynchronously. On success the source
     * id replaces cardId and submitPaymentOrder continues the payment; the error paths close the
     * loading dialog, which callers show before calling this.
     */
    private void verifyCard(String number, int month, int year, String cvc) {
        String key = TaskParams.getInstance(getActivity()).getStripeKey();
        // PaymentConfiguration is initialized with the same key passed to the Stripe instance on
        // each call.
        PaymentConfiguration.init(key);
        stripe = new Stripe(getActivity(), key);
        Logger.warnMessage("3ds===創建卡");
        SourceParams sourceParams = SourceParams.createCardParams(new Card(number, Integer.valueOf(month), Integer.valueOf(year), cvc));
        // onError shows the exception message. onSuccess continues only when a source was created.
        SourceCallback sourceCallback = new SourceCallback() {
            @Override
            public void onError(Exception e) {
                Logger.warnMessage("3ds===檢查卡出錯" + e.getMessage());
                loadingDialog.dismiss();
                showMessage(e.getMessage(), null, null);
            }

            @Override
            public void onSuccess(Source source) {
                // A null source without an exception is treated as a failure with its own message.
                if (source != null) {
                    cardId = source.getId();
                    submitPaymentOrder();
                } else {
                    loadingDialog.dismiss();
                    showMessage(getString(R.string.payment_3ds_error2), null, null);
                    Logger.warnMessage("3ds===檢查卡返回為空");
                }

            }
        };
        // Returns at once; the outcome arrives in sourceCallback.
        stripe.createSource(sourceParams, sourceCallback);
    }

    /**
     * Called after local fingerprint success. It sends the device fingerprint data to the server,
     * and the reply arrives as TaskOrMethod_User_Check_Fingerprint, which continues exactly like a
     * verified password.
     */
    private void requestUserCheck() {
        loadingDialog.show();
        HashMap<String, Object> finger = TaskParams.buildFingerprintCheckParams(TaskParams.getInstance(getActivity()).buildFingerprint());
        TaskParams.getInstance(getActivity()).executeTask(finger, this);
    }

    /**
     * pay_pwd 1 in the stored user info means a payment password exists. The entered password is
     * then checked on the server and the reply arrives as TaskOrMethod_Check_Pay_Pwd. Otherwise
     * the user is sent to set one up.
     */
    private void submitPasswordPay() {//支付
        JSONObject info = TaskParams.getInstance(getActivity()).getInfo();
        JSONObject surInfo = info.optJSONObject("user");
        int isPass = surInfo.optInt("pay_pwd");
        if (isPass == 1) {
            String password = passwordEdit.getPassWord().toString();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(R.string.pay_enter_password);
                return;
            }
            // The grid is cleared before the length check, so a short entry has to be typed again;
            // the value is kept in the local variable.
            passwordEdit.setPassword("");
            // Fewer than six characters is rejected with the same toast as an empty entry.
            if (password.length() < 6) {
                ToastUtils.showToast(R.string.pay_enter_password);
                return;
            }
            loadingDialog.show();
            HashMap<String, Object> passParams = TaskParams.buildCheckPayPwdParams(password);
            TaskParams.getInstance(getActivity()).executeTask(passParams, this);

        } else {
            passwordEdit.setPassword("");
            Intent intent = new Intent(getActivity(), ParentRegisterActivity.class);
            intent.putExtra("type_tag", ParentRegisterActivity.TYPE_SET_PAY_PWD);
            // Opens password setup with request code 1001; the grid was cleared first so stale
            // digits do not remain.
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Pays a zero-amount order with the current coupon and channel; the reply arrives as
     * TaskType_Order_SubmitZeroPay. Callers show the loading dialog themselves.
     */
    private void submitFreePay() {
        HashMap<String, Object> ra = TaskParams.buildZeroPayOrderParams(orderId, couponId, payCode);
        TaskParams.getInstance(getActivity()).executeTask(ra, this);
    }

    //请求提交数据
    private void requestOrderAmount(String orderId, String payCode) {
        loadingDialog.show();
        // Recalculates the price for the given order, channel and current couponId.
        // TaskType_Order_Amount then replaces jsonObject and amount with the server figures. The
        // parameters shadow the fields of the same names.
        HashMap<String, Object> paysubmit = TaskParams.buildOrderAmountParams(orderId, payCode, couponId);
        TaskParams.getInstance(getActivity()).executeTask(paysubmit, this);
    }

    /**
     * Submits a card payment with payCode, orderId, cardId (a saved card id or a freshly created
     * source id), amount and couponId; success arrives as TaskType_Pay_Submit.
     */
    private void submitPaymentOrder() {
        Logger.warnMessage("提交支付" + orderId + ":" + cardId + ":" + amount);
        isInvokingPay = false;
        HashMap<String, Object> paysubmit = TaskParams.getPaySubmitParams(payCode, null, orderId, cardId, amount, couponId);
        TaskParams.getInstance(getActivity()).executeTask(paysubmit, this);
    }

    /**
     * Requests prepay data for the wallet channels (03, 04, 08, 11). TaskType_Order_Prepay then
     * launches the matching SDK, app or web page.
     */
    private void submitPayWithCoupon() {
        loadingDialog.show();
        HashMap<String, Object> prepay = TaskParams.orderPrepayParams(payCode, orderId, amount, couponId);
        TaskParams.getInstance(getActivity()).executeTask(prepay, this);
    }

    /**
     * Starts an FPS or QR payment for codes 07, 12 and 13; TaskType_Order_PayToFPS opens the
     * matching activity.
     */
    private void submitFps() {
        loadingDialog.show();
        HashMap<String, Object> prepay = TaskParams.orderPayToFpsParams(orderId, payCode);
        TaskParams.getInstance(getActivity()).executeTask(prepay, this);

    }

    /**
     * Sends the order data stored in Order_Prepay once the TapNGo listener reports success; the
     * reply arrives as TaskType_SubmitTapAndGoPay.
     */
    private void submitTapAndGo() {
        loadingDialog.show();
        HashMap<String, Object> prepare = TaskParams.buildTapAndGoPayParams(tapAndGoOrderData);
        TaskParams.getInstance(getActivity()).executeTask(prepare, this);
    }

    /**
     * Finds and wires every view and adapter; it must run before initData, which fills them. When
     * hosted by PaymentActivity it also registers the intent, TapNGo and result listeners there.
     */
    private void bindViews(Dialog dialog) {
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // With any other host these hooks are not installed, so handleIntent and the TapNGo
        // success path are never reached.
        if (getActivity() instanceof PaymentActivity) {
            PaymentActivity activity = (PaymentActivity) getActivity();
            activity.setIntentHandler(this);
            activity.setTapNGoResultListener(new PaymentActivity.TapNGoResultListener() {
                @Override
                public void onPaymentSuccess(TapNGoResult result) {
                    // TapNGo app success only hands the stored order data to the server;
                    // completion is reported from TaskType_SubmitTapAndGoPay.
                    submitTapAndGo();
                }

                @Override
                public void onPaymentFailed(TapNGoResult result) {
                    ToastUtils.showToastMessage(result.getMessage());
                }
            });
            activity.setResultListener(new PaymentActivity.PaymentResultListener() {
                @Override
                public void onCanceled() {
                    ToastUtils.showToastMessage("支付取消");
                }

                @Override
                public void onSucceeded() {
                    // Records the pay data, then dismisses, then reports the finished amount.
                    TaskParams.getInstance(getActivity()).setPayData(unionPhoto);
                    dismiss();
                    resultCallback.onPayFinished(amount);
                }
            });
        }

        //Appear动画
        leftOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left);
        // Animations are loaded once here and reused for every panel switch.
        rightInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_to_left);
        leftInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_right);
        leftInBackAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left_in);

        //订单支付前页面
        orderDetailLayout = dialog.findViewById(R.id.order_detail_layout);
        closeImage = dialog.findViewById(R.id.order_show_image_close);
        closeImage.setOnClickListener(this);
        titleText = dialog.findViewById(R.id.activity_name);
        payListView = dialog.findViewById(R.id.pay_listView);
        tradeNoText = dialog.findViewById(R.id.pay_number_text);//订单号
        totalMoneyText = dialog.findViewById(R.id.totle_money_text);//总计金额
        payModeLayout = dialog.findViewById(R.id.pay_mode_layout);//点击选择支付方式
        payModeLayout.setOnClickListener(this);
        payModeText = dialog.findViewById(R.id.pay_mode_text);
        payModeImage = dialog.findViewById(R.id.pay_mode_img);
        couponLayout = dialog.findViewById(R.id.pay_coupon_layout);
        couponLayout.setOnClickListener(this);
        couponModeLayout = dialog.findViewById(R.id.coupon_mode_layout);
        couponAmountLayout = dialog.findViewById(R.id.coupon_anmout_layout);
        couponExperienceLayout = dialog.findViewById(R.id.coupon_experience_layout);
        couponTipText = dialog.findViewById(R.id.coupon_tip_tv);
        couponNameText = dialog.findViewById(R.id.coupon_name_tv);
        couponCheckText = dialog.findViewById(R.id.coupon_check_tv);
        couponModeImage = dialog.findViewById(R.id.coupon_mode_img);
        couponAmountText = dialog.findViewById(R.id.coupon_amount_tv);

        // The coupon badge background is built in code from a fill colour, a stroke colour and two
        // dp sizes converted to pixels.
        couponCheckText.setBackground(ShapeDrawables.createStrokedDrawable(getActivity(), DisplayUtils.dpToPx(getActivity(), 2.0F), Color.parseColor("#FFF2E1"), Color.parseColor("#DC7308"), DisplayUtils.dpToPx(getActivity(), 1.0F)));

//手续费
        chargesText = dialog.findViewById(R.id.isshouxu_tv);
        payButton = dialog.findViewById(R.id.order_show_pay_submit);
        payButton.setOnClickListener(this);

//支付方式页面
        modeDetailLayout = dialog.findViewById(R.id.mode_detail_layout);
        modeBackImage = dialog.findViewById(R.id.mode_back_img);
        modeBackImage.setOnClickListener(this);
        modeListView = dialog.findViewById(R.id.mode_listview);
        modeListAdapter = new ModeListAdapter(getActivity());
        modeListView.setAdapter(modeListAdapter);

        // Handles a tap on a channel row. Card channels (1, 2) only open card entry and apply the
        // choice when that activity returns; every other listed code selects the channel at once
        // and returns to the order panel.
        modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //选择支付方式
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any non-card channel drops the chosen coupon, so the following amount request is
                // priced without one.
                if (fpsArray.optJSONObject(position).optInt("code") != 1 && fpsArray.optJSONObject(position).optInt("code") != 2) {
                    couponJson = null;
                    couponId = null;
                }
                payModeText.setTextColor(Color.parseColor("#282828"));
                // The intent is built for every row but launched only for codes 1 and 2.
                Intent intent = new Intent(getActivity(), BankCardAddActivity.class);
                intent.putExtra("pageType", BankCardAddActivity.PAGE_TYPE_ADD);
                if (fpsArray.optJSONObject(position).optInt("code") == 1) {
                    intent.putExtra("cardTip", getString(R.string.payment_card_tips3));
                    intent.putExtra("code", "01");
                    // Code 1 always labels card entry with channel 0's name, while code 2 uses the
                    // tapped row's own name.
                    intent.putExtra("name", fpsArray.optJSONObject(0).optString("name"));
                    startActivityForResult(intent, REQUEST_ADD_CARD);
                    getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                } else if (fpsArray.optJSONObject(position).optInt("code") == 2) {
                    intent.putExtra("cardTip", getString(R.string.payment_card_tips4));
                    intent.putExtra("code", fpsArray.optJSONObject(position).optString("code"));
                    intent.putExtra("name", fpsArray.optJSONObject(position).optString("name"));
                    startActivityForResult(intent, REQUEST_ADD_CARD);
                    getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                } else if (fpsArray.optJSONObject(position).optInt("code") == 3) {
                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            // Every flag is cleared first, so exactly one channel ends up checked
                            // and the adapter redraws a single tick.
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            if (position == i) {
                                fpsArray.optJSONObject(position).put("isCheck", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int j = 0; j < cardArray.length(); j++) {
                        try {
                            cardArray.optJSONObject(j).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    masterCardAdapter.setData(cardArray);
                    payCode = "03";
                    isCardPay = false;
                    unionPhoto = fpsArray.optJSONObject(position);
                    isSelectPay = true;
                    checkImage.setVisibility(GONE);
                    // The amount request starts before the slide-back animation; the total text
                    // changes when the reply arrives.
                    requestOrderAmount(orderId, payCode);
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    payModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                    payModeImage.setVisibility(VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_gfb);
                    pwdModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                } else if (fpsArray.optJSONObject(position).optInt("code") == 4) {//微信
                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            if (position == i) {
                                fpsArray.optJSONObject(position).put("isCheck", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int j = 0; j < cardArray.length(); j++) {
                        try {
                            cardArray.optJSONObject(j).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    masterCardAdapter.setData(cardArray);
                    checkImage.setVisibility(GONE);
                    isCardPay = false;
                    // payCode uses the constant here, although code 3 above uses the literal "03";
                    // both carry the same value.
                    payCode = CODE_WECHAT;
                    isSelectPay = true;
                    unionPhoto = fpsArray.optJSONObject(position);
                    requestOrderAmount(orderId, payCode);
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    payModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                    payModeImage.setVisibility(VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_we);
                    pwdModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                } else if (fpsArray.optJSONObject(position).optInt("code") == 7) {//FPS Bank-to-Bank
                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            if (position == i) {
                                fpsArray.optJSONObject(position).put("isCheck", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int j = 0; j < cardArray.length(); j++) {
                        try {
                            cardArray.optJSONObject(j).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    masterCardAdapter.setData(cardArray);
                    checkImage.setVisibility(GONE);
                    isCardPay = false;
                    payCode = CODE_FPS;//7
                    isSelectPay = true;
                    unionPhoto = fpsArray.optJSONObject(position);
                    requestOrderAmount(orderId, payCode);
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    payModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                    payModeImage.setVisibility(VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_fps);
                    pwdModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                } else if (fpsArray.optJSONObject(position).optInt("code") == 8) {//tng
                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            if (position == i) {
                                fpsArray.optJSONObject(position).put("isCheck", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int j = 0; j < cardArray.length(); j++) {
                        try {
                            cardArray.optJSONObject(j).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    masterCardAdapter.setData(cardArray);
                    checkImage.setVisibility(GONE);
                    isCardPay = false;
                    payCode = CODE_TNG;
                    isSelectPay = true;
                    unionPhoto = fpsArray.optJSONObject(position);
                    requestOrderAmount(orderId, payCode);
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    payModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                    payModeImage.setVisibility(VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_tng);
                    pwdModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                } else if (fpsArray.optJSONObject(position).optInt("code") == 11) {//PAYME
                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            if (position == i) {
                                fpsArray.optJSONObject(position).put("isCheck", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int j = 0; j < cardArray.length(); j++) {
                        try {
                            cardArray.optJSONObject(j).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    masterCardAdapter.setData(cardArray);
                    checkImage.setVisibility(GONE);
                    isCardPay = false;
                    payCode = CODE_PAYME;
                    isSelectPay = true;
                    unionPhoto = fpsArray.optJSONObject(position);
                    requestOrderAmount(orderId, payCode);
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    payModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                    // PayMe is the only channel whose label turns red; card selections and card
                    // entry reset it to the default dark colour.
                    payModeText.setTextColor(Color.RED);
                    payModeImage.setVisibility(VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_payme);
                    pwdModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                } else if (fpsArray.optJSONObject(position).optInt("code") == 12) {
                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            if (position == i) {
                                fpsArray.optJSONObject(position).put("isCheck", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int j = 0; j < cardArray.length(); j++) {
                        try {
                            cardArray.optJSONObject(j).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    masterCardAdapter.setData(cardArray);
                    checkImage.setVisibility(GONE);
                    isCardPay = false;
                    // The literal "12" equals CODE_HKICL_QR, which Order_PayToFPS checks to open
                    // the HKICL entry screen.
                    payCode = "12";
                    isSelectPay = true;
                    unionPhoto = fpsArray.optJSONObject(position);
                    requestOrderAmount(orderId, payCode);
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    payModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                    payModeImage.setVisibility(VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_fps);
                    pwdModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                } else if (fpsArray.optJSONObject(position).optInt("code") == 13) {
                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            if (position == i) {
                                fpsArray.optJSONObject(position).put("isCheck", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int j = 0; j < cardArray.length(); j++) {
                        try {
                            cardArray.optJSONObject(j).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    masterCardAdapter.setData(cardArray);
                    checkImage.setVisibility(GONE);
                    isCardPay = false;
                    payCode = CODE_FPS_QR;
                    isSelectPay = true;
                    unionPhoto = fpsArray.optJSONObject(position);
                    requestOrderAmount(orderId, payCode);
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    payModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                    payModeImage.setVisibility(VISIBLE);
                    payModeImage.setImageResource(R.drawable.payicon_fps);
                    pwdModeText.setText(fpsArray.optJSONObject(position).optString("name"));
                }
            }
        });

        cardListView = dialog.findViewById(R.id.mastercard_listview);
        bottomTipsText = dialog.findViewById(R.id.bottom_tips_tv);
        masterCardAdapter = new MasterCardAdapter(getActivity());
        cardListView.setAdapter(masterCardAdapter);
        // Handles a tap on a saved card. It clears the coupon, marks this card as the selection
        // (payCode 01, isCardPay true), flags only this card, clears every channel flag, slides
        // back and then recalculates the amount.
        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                couponJson = null;
                couponId = null;
                isCardPay = true;
                payCode = "01";
                isSelectPay = true;
                unionPhoto = cardArray.optJSONObject(position);
                try {
                    // unionPhoto is the card object itself, so this flag is also stored in
                    // cardArray.
                    unionPhoto.put("isCard", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cardId = cardArray.optJSONObject(position).optString("cardid");
                // Labels the card with channel 0's name and its last four digits; a name "Card"
                // with last4 "4242" gives "Card(4242)".
                payModeText.setText(fpsArray.optJSONObject(0).optString("name") + "(" + cardArray.optJSONObject(position).optString("last4") + ")");
                payModeText.setTextColor(Color.parseColor("#282828"));
                pwdModeText.setText(fpsArray.optJSONObject(0).optString("name") + "(" + cardArray.optJSONObject(position).optString("last4") + ")");
                payModeImage.setVisibility(VISIBLE);
                payModeImage.setImageResource(R.drawable.payicon_master);
                checkImage.setVisibility(GONE);
                for (int i = 0; i < fpsArray.length(); i++) {
                    try {
                        fpsArray.optJSONObject(i).put("isCheck", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                modeListAdapter.setData(fpsArray);
                for (int i = 0; i < cardArray.length(); i++) {
                    try {
                        cardArray.optJSONObject(i).put("isCheck", 0);
                        if (position == i) {
                            cardArray.optJSONObject(position).put("isCheck", 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                masterCardAdapter.setData(cardArray);
                orderDetailLayout.startAnimation(leftInBackAnim);
                orderDetailLayout.setVisibility(VISIBLE);
                modeDetailLayout.startAnimation(leftInAnim);
                modeDetailLayout.setVisibility(GONE);
                requestOrderAmount(orderId, payCode);
            }
        });

//密码
        pwdModeLayout = dialog.findViewById(R.id.pwd_mode_layout);
        pwdPriceLayout = dialog.findViewById(R.id.pwd_price_layout);
        pwdRateLayout = dialog.findViewById(R.id.pwd_rate_layout);
        pwdAmountLayout = dialog.findViewById(R.id.pwd_amount_layout);
        passwordInputLayout = dialog.findViewById(R.id.password_input_layout);
        passwordBackImage = dialog.findViewById(R.id.password_back_img);
        passwordBackImage.setOnClickListener(this);
        passwordEdit = dialog.findViewById(R.id.password_edit);
        // When the grid reports a complete entry the password is submitted, so the confirm button
        // is not needed.
        passwordEdit.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onInputFinish(String password) {

                submitPasswordPay();
            }

            @Override
            public void onTextChanged(String psw) {

            }
        });
        passwordSubmitButton = dialog.findViewById(R.id.password_submit_btn);
        passwordSubmitButton.setOnClickListener(this);
        forgetPasswordText = dialog.findViewById(R.id.password_put_forget_password);
        forgetPasswordText.setOnClickListener(this);
        // setFlags replaces every paint flag with underline alone, so anti-aliasing is switched
        // back on on the next line.
        forgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordText.getPaint().setAntiAlias(true);
        pwdModeText = dialog.findViewById(R.id.pwd_mode_tv);
        pwdPriceText = dialog.findViewById(R.id.pwd_price_tv);
        pwdRateText = dialog.findViewById(R.id.pwd_rate_tv);
        pwdAmountText = dialog.findViewById(R.id.pwd_amount_tv);

        cardItemLayout = dialog.findViewById(R.id.item_layout);
        // The "add card" row opens card entry for channel 0; the result comes back through
        // REQUEST_ADD_CARD like the channel-list path.
        cardItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BankCardAddActivity.class);
                intent.putExtra("pageType", BankCardAddActivity.PAGE_TYPE_ADD);
                intent.putExtra("cardTip", getString(R.string.payment_card_tips3));
                intent.putExtra("code", fpsArray.optJSONObject(0).optString("code"));
                intent.putExtra("name", fpsArray.optJSONObject(0).optString("name"));
                startActivityForResult(intent, REQUEST_ADD_CARD);
                getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
            }
        });
        tipText = dialog.findViewById(R.id.tip_tv);
        rateText = dialog.findViewById(R.id.rate_tv);
        nameText = dialog.findViewById(R.id.name_tv);
        // The tick is hidden here and after every selection, and the arrow stays visible.
        checkImage = dialog.findViewById(R.id.isCheck);
        checkImage.setVisibility(GONE);
        arrowImage = dialog.findViewById(R.id.arrow_img);
        arrowImage.setVisibility(VISIBLE);
        listLine = dialog.findViewById(R.id.list_line);
        modeBottomLine = dialog.findViewById(R.id.mode_bottom_line);
    }

    /**
     * Compares the parsed current amount with zero, so "0.00" counts as zero; a non-numeric amount
     * makes parseDouble throw.
     */
    private boolean isAmountZero() {
        return Double.parseDouble(amount) == 0;
    }

    /**
     * Builds a new non-cancelable prompt each call and assigns it to fg, sized 240 dp and centred.
     * Confirm stops fingerprint authentication and switches to the password panel; cancel only
     * stops authentication and closes the prompt.
     */
    private void showFingerprintDialog(String msg) {
        fg = new Dialog(getActivity(), R.style.AwardDialog);
        fg.setCancelable(false);
        fg.setCanceledOnTouchOutside(false);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finger, null);
        fg.setContentView(layout);
        fg.show();
        AndroidUtils.setDialogWindowParams(fg, getActivity(), DisplayUtils.dpToPx(getActivity(), 240.0F), Gravity.CENTER);
        TextView messageTv = layout.findViewById(R.id.message_tv);
        messageTv.setText(msg);
        TextView confirmButton = layout.findViewById(R.id.confirm_btn);
        confirmButton.setText(getString(R.string.payment_password_pay));
        layout.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintHelper.cancelAuthentication();
                fg.dismiss();
                orderDetailLayout.startAnimation(leftOutAnim);
                orderDetailLayout.setVisibility(GONE);
                passwordInputLayout.startAnimation(rightInAnim);
                passwordInputLayout.setVisibility(VISIBLE);
                // The keyboard is requested 100 ms later so the password panel is already visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        passwordEdit.showKeyboard();
                    }
                }, 100);
            }
        });
        layout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fg.dismiss();
                FingerprintHelper.cancelAuthentication();
            }
        });

    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so results arrive for the fragment's
     * whole lifetime, including while another app is in front.
     */
    private final BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("WX_PAY_RESULT")) {

                isPayment = false;
                // A missing extra yields 100, which matches no case, so nothing is shown. 0
                // reports success after 250 ms, -1 shows an error and -2 a cancellation.
                int errCode = intent.getIntExtra("payCode", 100);

                switch (errCode) {
                    case 0:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resultCallback != null) {
                                    TaskParams.getInstance(getActivity()).setPayData(unionPhoto);
                                    resultCallback.onPaymentSubmitted(amount, jsonObject.optInt("data_type"), payCode, orderId);
                                }
                                dismiss();
                            }
                        }, 250);
                        break;
                    case -1:
                        showMessage(getString(R.string.payment_error), null, null);
                        break;
                    case -2:
                        showMessage(getString(R.string.payment_cancel), null, null);
                        break;
                }
            }

            // After a card bind result the dialog closes after 500 ms without reporting an amount.
            if (intent.getAction().equals("MASTERCARD_BIND_RESULT")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 500);
            }
        }
    };

    /**
     * PaymentActivity forwards intents here. For PayMe the return URI's status and orderId query
     * parameters decide the outcome: "32" shows a failure, and any other status triggers a server
     * payment query that ends in TaskType_Order_Pay_Query. Any other channel just dismisses.
     */
    @Override
    public void handleIntent(Intent intent) {
        loadingDialog.dismiss();
        if (payCode.equals(CODE_PAYME)) {
            Uri returnUri = intent.getData();
            String status = returnUri.getQueryParameter("status");
            // This local orderId, taken from the URI, shadows the field and is the id that gets
            // queried.
            String orderId = returnUri.getQueryParameter("orderId");
            if (status.equals("32")) {
                showMessage("支付失敗", null, null);
            } else {
                loadingDialog.show();
                HashMap<String, Object> params = TaskParams.buildPayQueryParams(orderId);
                TaskParams.getInstance(getActivity()).executeTask(params, PaymentDialog.this);
            }
        } else {
            // The waiting message is shown only when pendingThreeDsData is set, a callback exists
            // and the fragment is still added.
            if (pendingThreeDsData != null && resultCallback != null && isAdded()) {
                resultCallback.showWaitingMessage(getString(R.string.payment_3ds_waiting));
            }
            dismiss();
        }
    }

    private JSONObject pendingThreeDsData;

    /**
     * Closes the loading and fingerprint dialogs first so neither outlives the fragment.
     * Exceptions from super.dismiss, such as those raised after the host's state is saved, are
     * printed instead of crashing.
     */
    @Override
    public void dismiss() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (fg != null && fg.isShowing()) {
            fg.dismiss();
        }
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Central continuation for every server call. Results are dropped once the fragment has no
     * activity or is no longer added, so late replies do not touch dead views.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        if (getActivity() == null) {
            return;
        }
        if (!this.isAdded()) {
            return;
        }
        // An Error closes the loading dialog and shows its message. A failed amount request also
        // clears the method and coupon selection, so the user has to choose again before paying.
        if (result instanceof Error) {
            this.loadingDialog.dismiss();
            if(taskType == ApiTask.TaskType.TaskType_Order_Amount) {
                this.isSelectPay = false;
                this.payCode = "";
                this.payModeText.setText("");
                this.payModeText.setTextColor(Color.parseColor("#282828"));
                this.payModeImage.setVisibility(View.GONE);
                this.pwdModeText.setText("");
                this.couponId = "";
                this.couponJson = null;
                this.couponNameText.setText("");
            }
            this.showMessage(((Error)result).getMessage(), null, null);
            return;
        }

        JSONObject jsonResult = result instanceof JSONObject ? (JSONObject)result : null;
        switch(taskType) {
            // A verified password continues by amount and card type: zero goes to free pay, a
            // saved card to submitPaymentOrder, and a typed card to verifyCard, which needs an
            // expiry containing "/".
            case TaskOrMethod_Check_Pay_Pwd: //支付
                if (this.isAmountZero()) {
                    this.submitFreePay();
                } else {
                    if (this.isCardPay) {
                        this.submitPaymentOrder();
                    } else {
                        if (!TextUtils.isEmpty(this.cardExpiry) && this.cardExpiry.contains("/")) {
                            String[] exp = this.cardExpiry.split("/");
                            String number = this.cardNumber.replaceAll(" ", "");
                            this.verifyCard(number, Integer.parseInt(exp[0]), Integer.parseInt(exp[1]), this.cardCvc);
                        }
                    }
                }
                break;
            // Records pay data, dismisses and then reports the submission with the data_type of
            // the current order JSON.
            case TaskType_Pay_Submit:
                this.loadingDialog.dismiss();
                TaskParams.getInstance(getActivity()).setPayData(this.unionPhoto);
                this.dismiss();
                if (this.resultCallback != null) {
                    this.resultCallback.onPaymentSubmitted(this.amount, this.jsonObject.optInt("data_type"), this.payCode, this.orderId);
                }
                break;
            // Applies the server's recalculated price. jsonObject is replaced by the reply, so
            // later reads of data_type, name and fees come from it.
            case TaskType_Order_Amount: //计算优惠券
                this.loadingDialog.dismiss();
                this.jsonObject = jsonResult;
                if (jsonResult != null) {
                    this.amount = jsonResult.optString("amount");
                    this.originalAmount = this.jsonObject.optString("original_amount");
                    this.totalMoneyText.setText(this.amount);
                    this.pwdPriceText.setText(jsonResult.optString("label_amount"));
                    // The admin-fee line uses the string resource's format with the combined rate
                    // and fee, e.g. "3%+2".
                    this.pwdRateText.setText(String.format(
                            this.getString(R.string.payment_admin_expense_num),

                            jsonResult.optString("service_rate") + "+" + this.jsonObject.optString("service_money")

                    ));
                    this.pwdAmountText.setText("$" + this.amount);
                    this.paymentDialogListAdapater.setData(jsonResult.optJSONArray("items"));
                    // The coupon list is refreshed only when no coupon is chosen, so a list
                    // returned from the coupon picker is kept.
                    if (TextUtils.isEmpty(this.couponId)) {
                        this.couponList = this.jsonObject.optJSONArray("coupon_list");
                    }
                    if (this.couponJson != null) {
                        this.couponCheckText.setVisibility(View.VISIBLE);
                        if (this.couponJson.optInt("rule_type") == 3) {
                            this.couponNameText.setVisibility(View.GONE);
                            this.couponModeLayout.setVisibility(View.GONE);
                            this.couponAmountLayout.setVisibility(View.GONE);
                            this.couponExperienceLayout.setVisibility(View.VISIBLE);
                            // return is used for rule_type 3; nothing further in this case would
                            // run anyway.
                            return;
                        } else {
                            this.couponNameText.setText(this.couponJson.optString("name"));
                            this.couponNameText.setTextColor(Color.parseColor("#282828"));
                            this.couponNameText.setVisibility(View.VISIBLE);
                            this.couponExperienceLayout.setVisibility(View.GONE);
                            if (this.couponJson != null) {
                                if (this.couponJson.optInt("rule_type") == 1) {
                                    this.couponAmountText.setText("$" + this.couponJson.optString("amount"));
                                } else {
                                    // Same arithmetic as in initData without the " OFF" suffix:
                                    // discount 85 gives "15%".
                                    this.couponAmountText.setText((100 - this.couponJson.optInt("discount")) + "%");
                                }
                            }

                            this.couponModeLayout.setVisibility(View.VISIBLE);
                            this.couponAmountLayout.setVisibility(View.VISIBLE);
                            // Unlike the coupon switch in initData, this one also covers
                            // CODE_HKICL_QR.
                            switch(this.payCode) {
                                case CODE_MASTERCARD:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_master);
                                    break;
                                case CODE_CARD:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_card);
                                    break;
                                case CODE_GFB:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_gfb);
                                    break;
                                case CODE_PAYME:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_payme);
                                    break;
                                case CODE_WECHAT:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_we);
                                    break;
                                case CODE_FPS:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_fps);
                                    break;
                                case CODE_FPS_QR:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_fps);
                                    break;
                                case CODE_TNG:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_tng);
                                    break;
                                case CODE_HKICL_QR:
                                    this.couponModeImage.setImageResource(R.drawable.payicon_fps);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // With no coupon chosen, the row counts available coupons as in initData
                        // and hides the mode, amount and experience rows.
                        this.couponCheckText.setVisibility(View.GONE);
                        this.couponNameText.setVisibility(View.VISIBLE);
                        int available = 0;
                        if (this.couponList != null) {
                            for (int i = 0; i < this.couponList.length(); ++i) {
                                if (this.couponList.optJSONObject(i).optInt("status") == 1) {
                                    ++available;
                                }
                            }
                        }
                        if (available > 0) {
                            this.couponNameText.setText(available + this.getActivity().getString(R.string.coupon_available));
                        } else {
                            this.couponNameText.setText(R.string.coupon_none);
                        }

                        this.couponNameText.setTextColor(Color.parseColor("#DB8526"));
                        this.couponModeLayout.setVisibility(View.GONE);
                        this.couponAmountLayout.setVisibility(View.GONE);
                        this.couponExperienceLayout.setVisibility(View.GONE);
                    }
                }
                break;

            // Only a non-empty "data" field continues, and the channel decides the launch. GFB
            // runs PayTask on a new thread and posts the result to payHandler, WeChat opens its
            // pay screen and sets isPayment, TapNGo needs its app installed, and PayMe opens a web
            // link.
            case TaskType_Order_Prepay:
                this.loadingDialog.dismiss();
                if (jsonResult != null && !TextUtils.isEmpty(jsonResult.optString("data"))) {
                    if (this.payCode.equals(CODE_GFB)) {
                        final String orderInfo = jsonResult.optString("data");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {

                                // payV2 runs on this worker thread; its result map is delivered to
                                // payHandler as what 1 so the UI work happens on the main thread.
                                PayTask alipay = new PayTask(getActivity());//构造PayTask对象
                                Map<String, String> result = alipay.payV2(orderInfo, true);//获取返回结果
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                payHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                    if (payCode.equals(CODE_WECHAT)) {
                        WeChatPayUtils.pay(getActivity(), jsonResult.optJSONObject("data"));
                        isPayment = true;
                    }
                    if (payCode.equals(CODE_TNG)) {
                        // Availability is decided by the installed package name; without it only a
                        // toast is shown and the method returns.
                        boolean installed = MiscUtils.isAppInstalled(getActivity(), "com.qualevia.tapngo");
                        if (installed) {
                            PaymentHelper paymentHelper = new PaymentHelper(getActivity());
                            paymentHelper.setCallback(new PaymentHelper.PaymentCallback() {
                                @Override
                                public void onResult(TapNGoResult result) {
                                    ToastUtils.showToastMessage(result.getMessage());
                                }
                            });

                            // Stored before launching the app so that submitTapAndGo can send it
                            // once PaymentActivity reports success.
                            this.tapAndGoOrderData = jsonResult.optString("data");
                            paymentHelper.pay(tapAndGoOrderData, amount, "HKD", "remark", "notifyUrl");
                        } else {
                            ToastUtils.showToastMessage(getString(R.string.not_instanll_tapandgo));
                            return;
                        }
                    }
                    if (payCode.equals(CODE_PAYME)) {//打开网页
                        // PayMe's "data" is an object whose webLink is opened outside the app;
                        // handleIntent continues when the app is reopened.
                        openWebLink(jsonResult.optJSONObject("data").optString("webLink"));
                    }
                    break;
                } else {
                    return;
                }
            // Reloads saved cards after a card was saved. It preselects the card matching
            // pendingIdString, attaches the list to channel 0 as "cardlist", clears the channel
            // flags and recalculates the amount. The request waits 500 ms when the method panel
            // must slide away first.
            case TaskType_Card_List:
                this.loadingDialog.dismiss();
                try {//获取卡列表
                    cardArray = jsonResult.optJSONObject("data").optJSONArray("list");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A reply without a list leaves an empty array, so the loops and length checks
                // below still work.
                if (cardArray == null) {
                    cardArray = new JSONArray();
                }
                for (int i = 0; i < cardArray.length(); i++) {
                    // The card returned by BankCardAddActivity becomes the selection, as a tap on
                    // it in the card list would.
                    if (cardArray.optJSONObject(i).optString("cardid").equals(pendingIdString)) {
                        try {
                            cardArray.optJSONObject(i).put("isCheck", 1);
                            unionPhoto = cardArray.optJSONObject(i);
                            unionPhoto.put("isCard", 1);
                            isCardPay = true;
                            payCode = "01";
                            isSelectPay = true;
                            cardId = cardArray.optJSONObject(i).optString("cardid");
                            payModeText.setText(fpsArray.optJSONObject(0).optString("name") + "(" + cardArray.optJSONObject(i).optString("last4") + ")");
                            pwdModeText.setText(fpsArray.optJSONObject(0).optString("name") + "(" + cardArray.optJSONObject(i).optString("last4") + ")");
                            payModeText.setTextColor(Color.parseColor("#282828"));
                            payModeImage.setVisibility(VISIBLE);
                            payModeImage.setImageResource(R.drawable.payicon_master);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                masterCardAdapter.setData(cardArray);
                try {
                    fpsArray.optJSONObject(0).put("cardlist", cardArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < fpsArray.length(); i++) {
                    try {
                        fpsArray.optJSONObject(i).put("isCheck", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                modeListAdapter.setData(fpsArray);
                checkImage.setVisibility(GONE);
                if (cardArray.length() > 0) {
                    listLine.setVisibility(View.GONE);
                    cardItemLayout.setVisibility(VISIBLE);
                    modeBottomLine.setVisibility(VISIBLE);
                } else {
                    cardItemLayout.setVisibility(GONE);
                    modeBottomLine.setVisibility(GONE);
                }
                if (modeDetailLayout.getVisibility() == VISIBLE) {
                    orderDetailLayout.startAnimation(leftInBackAnim);
                    orderDetailLayout.setVisibility(VISIBLE);
                    modeDetailLayout.startAnimation(leftInAnim);
                    modeDetailLayout.setVisibility(GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestOrderAmount(orderId, payCode);
                        }
                    }, 500);

                } else {
                    requestOrderAmount(orderId, payCode);
                }
                break;
            // A server-confirmed fingerprint continues exactly like a verified password. A typed
            // card without a usable expiry returns without further action.
            case TaskOrMethod_User_Check_Fingerprint:
                if (this.isAmountZero()) {
                    this.submitFreePay();
                } else {
                    if (this.isCardPay) {
                        this.submitPaymentOrder();
                    } else {
                        if (!TextUtils.isEmpty(this.cardExpiry) && this.cardExpiry.contains("/")) {
                            String[] exp = this.cardExpiry.split("/");
                            String number = this.cardNumber.replaceAll(" ", "");
                            this.verifyCard(number, Integer.parseInt(exp[0]), Integer.parseInt(exp[1]), this.cardCvc);
                            break;
                        } else {
                            return;
                        }
                    }
                }
                break;
            // Code "12" opens HkiclEntryActivity through the host activity with the public
            // REQUEST_HKICL, so its result goes to the activity, not to this fragment. Codes 07
            // and 13 open PayFpsQrActivity through the fragment, and REQUEST_PAY_FPS comes back to
            // onActivityResult here.
            case TaskType_Order_PayToFPS:
                if (payCode.equals("12")) {
                    Intent intent = new Intent(getActivity(), HkiclEntryActivity.class);
                    intent.putExtra("url", jsonResult.optString("url"));
                    getActivity().startActivityForResult(intent, REQUEST_HKICL);
                    this.loadingDialog.dismiss();
                } else {
                    Intent intent = new Intent(getActivity(), PayFpsQrActivity.class);
                    intent.putExtra("orderid", orderId);
                    intent.putExtra("code", payCode);
                    intent.putExtra("name", jsonObject.optString("name"));
                    intent.putExtra("amount", amount);
                    intent.putExtra("imgs", jsonResult.optString("imgs"));
                    // The loading dialog stays up here; onStop closes it once the new activity
                    // covers this one.
                    startActivityForResult(intent, REQUEST_PAY_FPS);
                    getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                }
                break;
            // The TapNGo submission succeeded: record pay data, dismiss and report with the
            // current payCode.
            case TaskType_SubmitTapAndGoPay:
                TaskParams.getInstance(getActivity()).setPayData(this.unionPhoto);
                this.dismiss();
                if (this.resultCallback != null) {
                    this.resultCallback.onPaymentSubmitted(this.amount, this.jsonObject.optInt("data_type"), this.payCode, this.orderId);
                }
                break;
            // A zero-amount order is reported with "0" as its pay code in place of the chosen
            // channel.
            case TaskType_Order_SubmitZeroPay:
                this.loadingDialog.dismiss();
                TaskParams.getInstance(getActivity()).setPayData(this.unionPhoto);
                this.dismiss();
                if (this.resultCallback != null) {
                    this.resultCallback.onPaymentSubmitted(this.amount, this.jsonObject.optInt("data_type"), "0", this.orderId);
                }
                break;
            // The PayMe status query succeeded, so the payment is reported like any other
            // submission.
            case TaskType_Order_Pay_Query:
                this.loadingDialog.dismiss();
                TaskParams.getInstance(getActivity()).setPayData(this.unionPhoto);
                this.dismiss();
                if (this.resultCallback != null) {
                    this.resultCallback.onPaymentSubmitted(this.amount, this.jsonObject.optInt("data_type"), this.payCode, this.orderId);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Progress hooks from ApiTask are unused; every outcome is handled in onTaskResult.
     */
    @Override
    public void onTaskStart(ApiTask.TaskType taskType) {
    }

    @Override
    public void onTaskEnd(ApiTask.TaskType taskType) {
    }

    @Override
    public void onTaskProgress(ApiTask.TaskType taskType, int key, int value) {
    }

    @Override
    public void onTaskSuccess(ApiTask.TaskType taskType, Object progress, Object result) {
    }


    //打开网页
    public void openWebLink(String url) {
        if (TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            ToastUtils.showToast(R.string.payment_link_null);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                startActivity(intent);
            } catch (Exception ex) {
                ToastUtils.showToast(R.string.payment_web_null);
            }

        }
    }

    /**
     * Reloads saved cards; the reply is handled in TaskType_Card_List.
     */
    public void requestCardList() {
        loadingDialog.show();
        HashMap<String, Object> params = TaskParams.buildCardListParams();
        TaskParams.getInstance(getActivity()).executeTask(params, this);
    }

    /**
     * Only RESULT_OK results are handled. Card entry, the FPS QR screen and the coupon picker each
     * have a branch; other request codes, such as password setup, only bring the dialog back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            //绑卡回来页面刷新
            if (requestCode == REQUEST_ADD_CARD) {
                // Any new card clears the chosen coupon, as the selection handlers do.
                couponJson = null;
                couponId = "";
                // A card number in the result means the card was entered but not saved, and it is
                // kept in fields for verifyCard. No number means it was saved on the server, so
                // only its id is kept and the card list is reloaded.
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("cardNum"))) {//有号码的是Stripe
                    isCardPay = false;
                    isSelectPay = true;
                    cardNumber = data.getStringExtra("cardNum");
                    cardHolderName = data.getStringExtra("userName");
                    cardExpiry = data.getStringExtra("expDate");
                    cardCvc = data.getStringExtra("cardCVC");
                    payCode = data.getStringExtra("code");
                    // Takes the last four characters of the number; "4242 4242 4242 4242" gives
                    // "4242".
                    String cardNo = data.getStringExtra("cardNum").substring(data.getStringExtra("cardNum").length() - 4, data.getStringExtra("cardNum").length());
                    payModeText.setTextColor(Color.parseColor("#282828"));
                    pwdModeText.setText(data.getStringExtra("name") + "(" + cardNo + ")");
                    payModeImage.setVisibility(VISIBLE);
                    if (payCode.equals(CODE_CARD)) {
                        payModeImage.setImageResource(R.drawable.payicon_card);
                        payModeText.setText(data.getStringExtra("name") + "(" + cardNo + ")");

                    } else {
                        payModeImage.setImageResource(R.drawable.payicon_master);
                        payModeText.setText(data.getStringExtra("name") + "(" + cardNo + ")");

                    }

                    for (int i = 0; i < fpsArray.length(); i++) {
                        try {
                            fpsArray.optJSONObject(i).put("isCheck", 0);
                            // The channel whose code equals the returned code is flagged and
                            // becomes unionPhoto; all others are cleared.
                            if (fpsArray.optJSONObject(i).optString("code").equals(payCode)) {
                                fpsArray.optJSONObject(i).put("isCheck", 1);
                                unionPhoto = fpsArray.optJSONObject(i);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modeListAdapter.setData(fpsArray);
                    for (int i = 0; i < cardArray.length(); i++) {
                        try {
                            cardArray.optJSONObject(i).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    masterCardAdapter.setData(cardArray);
                    // When the method panel is open, the first 500 ms delay slides it away and a
                    // second 500 ms delay requests the new amount after the animation; otherwise
                    // only the amount request is delayed.
                    if (modeDetailLayout.getVisibility() == VISIBLE) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                orderDetailLayout.startAnimation(leftInBackAnim);
                                orderDetailLayout.setVisibility(VISIBLE);
                                modeDetailLayout.startAnimation(leftInAnim);
                                modeDetailLayout.setVisibility(GONE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestOrderAmount(orderId, payCode);
                                    }
                                }, 500);

                            }
                        }, 500);
                    } else {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestOrderAmount(orderId, payCode);
                            }
                        }, 500);
                    }

                } else {//无号码，刷新当前支付列表

                    // The saved card's id is kept for preselection, and the list reloads after 500
                    // ms.
                    pendingIdString = data.getStringExtra("cardid");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestCardList();
                        }
                    }, 500);

                }
            }

            // The pay data is recorded and onPayFinished called only when the QR screen returns
            // isFinal true, but the dialog closes either way.
            if (requestCode == REQUEST_PAY_FPS) {
                if (data != null && data.getBooleanExtra("isFinal", false)) {
                    TaskParams.getInstance(getActivity()).setPayData(unionPhoto);
                    if (resultCallback != null) {
                        resultCallback.onPayFinished(amount);
                    }
                }
                dismiss();
            }
            // Takes the coupon list and chosen coupon from the picker and recalculates the amount,
            // as requestOrderAmount does, using the new couponId.
            if (requestCode == REQUEST_COUPON) {
                try {
                    couponList = new JSONArray(data.getStringExtra("couponArray"));
                    couponJson = new JSONObject(data.getStringExtra("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (couponJson != null) {
                    couponId = couponJson.optString("id");
                }
                loadingDialog.show();
                HashMap<String, Object> params = TaskParams.buildOrderAmountParams(orderId, payCode, couponId);
                TaskParams.getInstance(getActivity()).executeTask(params, this);
            }
        }
    }

    /**
     * Dispatches clicks for the views wired with this listener in bindViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //页面关闭
            case R.id.order_show_image_close:
                dismiss();
                break;
            //从支付方式界面返回
            case R.id.mode_back_img:
                orderDetailLayout.startAnimation(leftInBackAnim);
                orderDetailLayout.setVisibility(VISIBLE);
                modeDetailLayout.startAnimation(leftInAnim);
                modeDetailLayout.setVisibility(GONE);
                break;

            case R.id.pay_coupon_layout:
                Intent intent = new Intent(getActivity(), PaymentCouponSelectActivity.class);
                intent.putExtra("orderId", orderId);
                intent.putExtra("payCode", payCode);//支付方式的Code
                intent.putExtra("data", couponList != null ? couponList.toString() : new JSONArray().toString());//优惠券列表
                startActivityForResult(intent, REQUEST_COUPON);
                getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                break;

            //密码界面，回到dialog的退出按纽
            case R.id.password_back_img:
                // Going back from the password panel shows the loading dialog for 250 ms, then
                // slides to the order panel 100 ms later; the grid is cleared immediately.
                loadingDialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                orderDetailLayout.startAnimation(leftInBackAnim);
                                orderDetailLayout.setVisibility(VISIBLE);
                                passwordInputLayout.startAnimation(leftInAnim);
                                passwordInputLayout.setVisibility(GONE);
                            }
                        }, 100);
                    }
                }, 250);
                passwordEdit.setPassword("");
                break;
            //密码界面,忘记密码
            case R.id.password_put_forget_password:
                Intent pswIntent = new Intent(getActivity(), ForgetPwdActivity.class);
                pswIntent.putExtra("pageType", ForgetPwdActivity.PAGE_PARENT);//忘记密码
                startActivityForResult(pswIntent, 1006);
                break;
            //点击整个支付方式,进入支付方式选择页面
            case R.id.pay_mode_layout:
                orderDetailLayout.startAnimation(leftOutAnim);
                orderDetailLayout.setVisibility(GONE);
                modeDetailLayout.startAnimation(rightInAnim);
                modeDetailLayout.setVisibility(VISIBLE);
                break;
            //点击确定支付
            case R.id.order_show_pay_submit:

                // Without a selection, a card code (01 or 02) left by the preselection opens card
                // entry with unionPhoto's code and name; anything else opens the method list so a
                // choice can be made.
                if (!isSelectPay) {
                    if ("01".equals(payCode)) {
                        Intent intent1 = new Intent(getActivity(), BankCardAddActivity.class);
                        intent1.putExtra("pageType", BankCardAddActivity.PAGE_TYPE_ADD);
                        intent1.putExtra("cardTip", getString(R.string.payment_card_tips3));
                        intent1.putExtra("code", unionPhoto.optString("code"));
                        intent1.putExtra("name", unionPhoto.optString("name"));
                        startActivityForResult(intent1, REQUEST_ADD_CARD);
                        getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                    } else {
                        if ("02".equals(payCode)) {
                            Intent intent1 = new Intent(getActivity(), BankCardAddActivity.class);
                            intent1.putExtra("pageType", BankCardAddActivity.PAGE_TYPE_ADD);
                            intent1.putExtra("cardTip", getString(R.string.payment_card_tips4));
                            intent1.putExtra("code", unionPhoto.optString("code"));
                            intent1.putExtra("name", unionPhoto.optString("name"));
                            startActivityForResult(intent1, REQUEST_ADD_CARD);
                            getActivity().overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                        } else {
                            orderDetailLayout.startAnimation(leftOutAnim);
                            orderDetailLayout.setVisibility(GONE);
                            modeDetailLayout.startAnimation(rightInAnim);
                            modeDetailLayout.setVisibility(VISIBLE);
                        }
                    }

                } else {
                    // Card payments differ by source. A saved card needs a payment password, then
                    // uses fingerprint when has_fingerprint is 1 and the password panel otherwise.
                    // A typed card goes straight to free pay or Stripe verification without a
                    // password.
                    if (payCode.equals("01") || payCode.equals("02")) {
                        if (isCardPay) {

                            int pay_status = TaskParams.getInstance(getActivity()).getInfo().optJSONObject("user").optInt("pay_pwd");
                            if (pay_status == 1) {
                                int isFingerprint = TaskParams.getInstance(getActivity()).getInfo().optJSONObject("user").optInt("has_fingerprint");
                                if (isFingerprint == 1) {
                                    // Authentication runs through fingerprintCallback, whose
                                    // onAuthStart shows the prompt and whose failure callbacks
                                    // fall back to the password panel.
                                    FingerprintHelper.authenticate(getActivity(), fingerprintCallback, null);
                                } else {
                                    orderDetailLayout.startAnimation(leftOutAnim);
                                    orderDetailLayout.setVisibility(GONE);
                                    passwordInputLayout.startAnimation(rightInAnim);
                                    passwordInputLayout.setVisibility(VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            passwordEdit.showKeyboard();
                                        }
                                    }, 250);
                                }
                            } else {
                                Intent intent1 = new Intent(getActivity(), ParentRegisterActivity.class);
                                intent1.putExtra("type_tag", ParentRegisterActivity.TYPE_SET_PAY_PWD);
                                startActivityForResult(intent1, 1001);
                            }
                        } else {
                            if (isAmountZero()) {
                                loadingDialog.show();
                                this.submitFreePay();
                            } else {
                                if (!TextUtils.isEmpty(this.cardExpiry) && this.cardExpiry.contains("/")) {
                                    loadingDialog.show();
                                    String[] exp = cardExpiry.split("/");
                                    //Get rid off space
                                    String number = cardNumber.replaceAll(" ", "");
                                    verifyCard(number, Integer.parseInt(exp[0]), Integer.parseInt(exp[1]), cardCvc);
                                }


                            }
                        }
                    }
                    // Wallet channels pay nothing for a zero amount and otherwise fetch prepay
                    // data.
                    if (payCode.equals("03") || payCode.equals("04") || payCode.equals("08") || payCode.equals("11")) {
                        if (isAmountZero()) {
                            loadingDialog.show();
                            this.submitFreePay();
                        } else {
                            submitPayWithCoupon();
                        }
                    }

                    // FPS and QR channels (07, 13, 12) likewise pay nothing for a zero amount and
                    // otherwise start the FPS request.
                    if (payCode.equals("07") || payCode.equals("13") || payCode.equals("12")) {
                        if (isAmountZero()) {
                            loadingDialog.show();
                            this.submitFreePay();
                        } else {
                            submitFps();
                        }
                    }
                }
                break;
            //确认按纽
            case R.id.password_submit_btn:
                submitPasswordPay();
                break;
            default:
                break;
        }
    }

    /**
     * Request codes for startActivityForResult; REQUEST_HKICL is public because the host activity
     * receives that result.
     */
    private static final int REQUEST_ADD_CARD = 101;
    private static final int REQUEST_PAY_FPS = 102;
    private static final int REQUEST_COUPON = 103;
    public static final int REQUEST_HKICL = 104;

    /**
     * Registers payResultReceiver for the WeChat and card-bind broadcasts. From API 33 up it is
     * registered as not exported; below that, the receiver is guarded by a permission name built
     * from the package name.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WX_PAY_RESULT");
        intentFilter.addAction("MASTERCARD_BIND_RESULT");
        if (android.os.Build.VERSION.SDK_INT >= 33) getActivity().registerReceiver(payResultReceiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED); else getActivity().registerReceiver(payResultReceiver, intentFilter, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Builds a full-width dialog 470 dp high anchored to the bottom, then runs bindViews and
     * initData in that order, because initData fills the views bindViews creates.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_payment_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        dialogWindow.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = DensityUtils.dpToPx(getActivity(), 470);
        dialogWindow.setAttributes(lp);
        this.bindViews(dialog);
        this.initData();
        return dialog;
    }

    /**
     * Unregisters the receiver registered in onCreate, keeping the two calls paired over the
     * fragment's lifetime.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(payResultReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Fingerprint sensing stops while paused; onResume restarts it only if the prompt is still
     * showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fg != null && fg.isShowing()) {
            FingerprintHelper.authenticate(getActivity(), fingerprintCallback, null);
        }
        // Returning from WeChat clears the in-progress flag even if no broadcast has arrived yet.
        if ("04".equals(payCode) && isPayment) {
            isPayment = false;
        }
    }


    /**
     * Restores the slide animation 200 ms after start; onStop sets it to none, so the window does
     * not replay its exit and enter slide when another activity covers it and it comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogWindow.setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }

    /**
     * Also closes a lingering loading dialog, for example the one still shown after
     * PayFpsQrActivity opens.
     */
    @Override
    public void onStop() {
        dialogWindow.setWindowAnimations(R.style.AnimBottomNone);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Should be set before any payment finishes; most reporting paths skip the callback when it is
     * null.
     */
    public void setResultCallback(PaymentResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Adds the fragment in a transaction committed with commitAllowingStateLoss, so showing it
     * after the host's state is saved does not throw.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            Class<?> dialogFragment = Class.forName("androidx.fragment.app.DialogFragment");
            Object instance = dialogFragment.getConstructor().newInstance();
            Field mDismissedField = dialogFragment.getDeclaredField("mDismissed");
            mDismissedField.setAccessible(true);
            mDismissedField.set(instance, false);
            Field mShownByMeField = dialogFragment.getDeclaredField("mShownByMe");
            mShownByMeField.setAccessible(true);
            mShownByMeField.set(instance, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Reacts to fingerprint events. Success moves on to the server check, and every failure that
     * cannot be retried switches to the password panel with a reason toast.
     */
    private FingerprintHelper.FingerprintCallback fingerprintCallback = new FingerprintHelper.FingerprintCallback() {
        @Override
        public void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // The server check starts before the prompt closes; the loading dialog from
            // requestUserCheck covers the wait.
            requestUserCheck();
            fg.dismiss();
        }

        @Override
        public void onAuthHelp(int helpMsgId, CharSequence helpString) {
        }

        @Override
        public void onAuthError(int errMsgId, CharSequence errString) {
            // 7: 尝试次数过多，改用密码
            if (errMsgId == 7) {
                fg.dismiss();
                // Offers the password panel through a message dialog; cancelling it leaves the
                // order panel as it was.
                showMessage(errString + getString(R.string.fingerprint_tips6), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        orderDetailLayout.startAnimation(leftOutAnim);
                        orderDetailLayout.setVisibility(GONE);
                        passwordInputLayout.startAnimation(rightInAnim);
                        passwordInputLayout.setVisibility(VISIBLE);
                        passwordEdit.showKeyboard();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                    }
                });
            }
        }

        @Override
        public void onNoFingerprintEnrolled() {
            orderDetailLayout.startAnimation(leftOutAnim);
            orderDetailLayout.setVisibility(GONE);
            passwordInputLayout.startAnimation(rightInAnim);
            passwordInputLayout.setVisibility(VISIBLE);
            passwordEdit.showKeyboard();
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips4));
        }

        @Override
        public void onAuthStart() {
            // Shows the prompt only if none is visible, so repeated start events do not stack
            // dialogs.
            if (fg == null) {
                showFingerprintDialog(getString(R.string.fingerdialog_verify));
            } else {
                if (!fg.isShowing()) {
                    showFingerprintDialog(getString(R.string.fingerdialog_verify));
                }
            }
        }

        @Override
        public void onAuthFailed() {
            // A failed attempt only shows a toast; the prompt stays open for another try.
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onKeyguardNotSecure() {
            orderDetailLayout.startAnimation(leftOutAnim);
            orderDetailLayout.setVisibility(GONE);
            passwordInputLayout.startAnimation(rightInAnim);
            passwordInputLayout.setVisibility(VISIBLE);
            passwordEdit.showKeyboard();
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips3));
        }

        @Override
        public void onHardwareUnsupported() {
            orderDetailLayout.startAnimation(leftOutAnim);
            orderDetailLayout.setVisibility(GONE);
            passwordInputLayout.startAnimation(rightInAnim);
            passwordInputLayout.setVisibility(VISIBLE);
            passwordEdit.showKeyboard();
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips2));
        }

        @Override
        public void onAuthStop() {
            orderDetailLayout.startAnimation(leftOutAnim);
            orderDetailLayout.setVisibility(GONE);
            passwordInputLayout.startAnimation(rightInAnim);
            passwordInputLayout.setVisibility(VISIBLE);
            passwordEdit.showKeyboard();
            ToastUtils.showToastMessage(getString(R.string.fingerprint_tips1));
        }
    };

    /**
     * Does nothing once the fragment has no activity; exceptions from building or showing the
     * message dialog are printed and dropped.
     */
    protected void showMessage(String body, MsgDialog.ConfirmCallback confirmCallback, MsgDialog.CancelCallback cancelCallback) {
        if (getActivity() != null) {
            try {
                MsgDialog dialog = new MsgDialog(getActivity(), null, null, body);
                if (confirmCallback != null) {
                    dialog.setConfirmListener(confirmCallback);
                }
                if (cancelCallback != null) {
                    dialog.setCancelListener(cancelCallback);
                }
                dialog.showDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Outcome contract for the host. onPaymentSubmitted gets the amount, the order's data_type,
     * the pay code ("0" for zero-amount orders) and the order id. onPayFinished is used by the FPS
     * QR and PaymentActivity success paths, and showWaitingMessage by handleIntent.
     */
    public interface PaymentResultCallback {
        void onPaymentSubmitted(String amount, int itemType, String payCode, String orderId);

        void onPayFinished(String amount);

        void showWaitingMessage(String message);
    }


}
