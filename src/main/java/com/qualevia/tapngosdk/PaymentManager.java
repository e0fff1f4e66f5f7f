/*
 * Holds one merchant's credentials and the single pending payment request, and drives it through
 * to the wallet app. A caller first uses one of the set* methods to build the request, then calls
 * doPayment. doPayment checks that the wallet is installed and that the request validates, then
 * sends it with dispatchPayment. When the send succeeds, a signed explicit intent opens the
 * wallet's payment screen. When it fails, the error code is turned into an SM code and message and
 * passed to the caller's callback together with the trade number.
 */
package com.qualevia.tapngosdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.callbacks.StringTripleCallback;
import app.device.DeviceInfo;
import app.exceptions.PaymentException;
import app.model.PaymentType;
import app.model.ValidationResult;
import app.utils.LogUtils;
import app.device.MessageLookup;

import com.qualevia.tapngosdk.payment.CurrencyPayment;
import com.qualevia.tapngosdk.payment.PaymentCallback;
import com.qualevia.tapngosdk.payment.PaymentRequest;
import com.qualevia.tapngosdk.payment.TotalPricePayment;
import com.qualevia.tapngosdk.payment.TotalPriceRedirectPayment;
import com.qualevia.tapngosdk.security.SignatureGenerator;

import java.util.HashMap;

public class PaymentManager {
    /**
     * The three credentials come from the constructor and are copied into every request the set*
     * methods build; appId is also signed into the wallet intent.
     */
    private String appId;
    private String secretKey;
    private String merchantId;
    /**
     * Null until a set* method runs. Each set* call replaces the previous request, so only the
     * last one configured is sent, and doPayment throws while it is still null.
     */
    private PaymentRequest payment;

    public PaymentManager(String appId, String secretKey, String merchantId) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.merchantId = merchantId;
    }


    /**
     * Hands the pending request to payment.send with the activity. onSuccess opens the wallet with
     * the returned app id, trade number and payment info id. onFailure reports a mapped code
     * through the StringTripleCallback as (code, message, merTradeNo).
     */
    private void dispatchPayment(final Activity activity, final StringTripleCallback callback) {
        payment.send(new PaymentCallback() {
            @Override
            public void onSuccess(String authKey, String secretKey, String deviceId, String paymentInfoId, String _appId, String _merTradeNo) {
                // The callback is called on this path only if the wallet cannot be opened. The wallet's
                // result comes back to the activity's onActivityResult with request code 100.
                try {
                    launchWallet(activity, _appId, _merTradeNo, paymentInfoId);
                } catch (ActivityNotFoundException ex) {
                    // A missing wallet activity is reported with the same SM101 code used for
                    // unmapped server errors.
                    callback.accept("SM101", MessageLookup.getMessage("SM101", activity), _merTradeNo);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorDesc, String _appId, String _merTradeNo) {
                String code;
                String msg;
                // Known server codes map one to one, for example "API998" gives SM100 and "461"
                // gives SM103. Any other code, including unknown API codes, falls through to
                // SM101. The message text is looked up by that SM code.
                if (errorCode.equals("461")) {
                    code = "SM103";
                    msg = MessageLookup.getMessage("SM103", activity);
                } else if (errorCode.equals("API997")) {
                    code = "SM102";
                    msg = MessageLookup.getMessage("SM102", activity);
                } else if (errorCode.equals("API998")) {
                    code = "SM100";
                    msg = MessageLookup.getMessage("SM100", activity);
                } else if (errorCode.equals("API999")) {
                    code = "SM999";
                    msg = MessageLookup.getMessage("SM999", activity);
                } else {
                    code = "SM101";
                    msg = MessageLookup.getMessage("SM101", activity);
                }
                callback.accept(code, msg, _merTradeNo);
            }
        }, activity);
    }

    /**
     * Builds an explicit intent for the wallet's merchant payment activity, with the pay action
     * and plain-text type. The extras are the three ids, the SDK version, payInitiator "APP" and a
     * signature over those same five values.
     */
    private Intent buildWalletIntent(String appId, String merTradeNo, String paymentInfoId, Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.qualevia.tapngo",
                "com.pccwmobile.tapandgo.activity.ptom.MerchantPaymentActivity");
        intent.setAction("com.qualevia.action.TAP_N_GO_PAY");

        intent.putExtra("appId", appId);
        intent.putExtra("merTradeNo", merTradeNo);
        intent.putExtra("paymentInfoId", paymentInfoId);
        intent.putExtra("sdkVer", DeviceInfo.getSdkVersion());
        intent.putExtra("payInitiator", "APP");
        // The signature covers the same five values placed as extras, so a new extra that the
        // wallet checks must also be added in signParams. signParams signs the manager's appId
        // field, while the appId extra is the value passed in from the payment callback.
        String sign = signParams(merTradeNo, paymentInfoId, DeviceInfo.getSdkVersion());
        intent.putExtra("sign", sign);
        intent.setType("text/plain");

        return intent;
    }

    /**
     * Builds a SHA-256 signature over the five intent values, using a generator created with a
     * null key. If signing throws, the exception is dropped and null is returned, so the intent
     * carries a null sign extra.
     */
    private String signParams(String merTradeNo, String paymentInfoId, String sdkVer) {
        SignatureGenerator signatureGen = new SignatureGenerator(SignatureGenerator.HashType.HashTypeSHA256, null);
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("merTradeNo", merTradeNo);
        params.put("paymentInfoId", paymentInfoId);
        params.put("sdkVer", sdkVer);
        params.put("payInitiator", "APP");

        try {
            return signatureGen.signParams(params);
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Looks up the wallet package by name. If the lookup throws for any reason, the wallet counts
     * as not installed.
     */
    private boolean isWalletInstalled(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo("com.qualevia.tapngo", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * If no activity matches the intent, the failure is logged and rethrown to the caller.
     */
    private void launchWallet(Activity activity, String appId, String merTradeNo, String paymentInfoId) throws ActivityNotFoundException {
        try {
            Intent intent = buildWalletIntent(appId, merTradeNo, paymentInfoId, activity.getBaseContext());
            activity.startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException ex) {
            LogUtils.log("Send payment intent fail");
            throw ex;
        }
    }


    /**
     * Checks run in order before anything is sent: wallet present, a request configured, then
     * validation. Each failed check throws PaymentException, and the validation failure carries
     * its ValidationResult. completionHandler is only called later and asynchronously, and only on
     * the failure paths in dispatchPayment.
     */
    public void doPayment(Activity activity, StringTripleCallback completionHandler) throws PaymentException {
        if (!isWalletInstalled(activity)) {
            throw new PaymentException("Cannot find Wallet on this device, or the installed Wallet do not support this SDK version");
        }

        if (payment != null) {
            ValidationResult status = payment.validate();
            if (status != ValidationResult.VALID) {
                throw new PaymentException("PayStatement info not valid", status);
            }
        } else {
            throw new PaymentException("You should payment for TapNGoPayment Object before call doPayment");
        }

        dispatchPayment(activity, completionHandler);
    }

    /**
     * Recurrent request built as a CurrencyPayment with no amount and no payload; description is
     * logged as the remark.
     */
    public void setRecurrentPayment(String merTradeNo, String currencyType, String description) {
        LogUtils.log(String.format("setRecurrentPayment, merTradeNo:%s, currency:%s, remark:%s",
                merTradeNo, currencyType, description));

        payment = new CurrencyPayment(appId, secretKey, merchantId, merTradeNo,
                PaymentType.RECURRENT_PAYMENT, null, description, currencyType);
    }

    /**
     * Same as setRecurrentPayment but passes payload through. The log line is the same and does
     * not include the payload.
     */
    public void setRecurrentPaymentWithPayload(String merTradeNo, String currencyType, String description, String payload) {
        LogUtils.log(String.format("setRecurrentPayment, merTradeNo:%s, currency:%s, remark:%s",
                merTradeNo, currencyType, description));

        payment = new CurrencyPayment(appId, secretKey, merchantId, merTradeNo,
                PaymentType.RECURRENT_PAYMENT, payload, description, currencyType);
    }


    /**
     * Combined single-and-recurrent request built as a TotalPricePayment, carrying the fee,
     * currency and notify URL, with no payload.
     */
    public void setSingleAndRecurrentPayment(String merTradeNo, String totalChargeFee, String currencyType,
                                             String description, String notifyUrl) {
        LogUtils.log(String.format("setSingleAndRecurrentPayment, merTradeNo:%s, totalPrice:%s, currency:%s, remark:%s, notifyUrl:%s",
                merTradeNo, totalChargeFee, currencyType, description, notifyUrl));

        payment = new TotalPricePayment(appId, secretKey, merchantId, merTradeNo,
                PaymentType.SINGLE_AND_RECURRENT_PAYMENT, null, description, totalChargeFee, currencyType, notifyUrl);
    }

    /**
     * Same as setSingleAndRecurrentPayment with a payload added; the payload is not logged.
     */
    public void setSingleAndRecurrentPaymentWithPayload(String merTradeNo, String totalChargeFee, String currencyType,
                                                        String description, String notifyUrl, String payload) {
        LogUtils.log(String.format("setSingleAndRecurrentPayment, merTradeNo:%s, totalPrice:%s, currency:%s, remark:%s, notifyUrl:%s",
                merTradeNo, totalChargeFee, currencyType, description, notifyUrl));

        payment = new TotalPricePayment(appId, secretKey, merchantId, merTradeNo,
                PaymentType.SINGLE_AND_RECURRENT_PAYMENT, payload, description, totalChargeFee, currencyType, notifyUrl);
    }


    /**
     * Single payment built as a TotalPriceRedirectPayment rather than a TotalPricePayment, with no
     * payload.
     */
    public void setSinglePayment(String merTradeNo, String totalChargeFee, String currencyType, String description,
                                 String notifyUrl) {
        LogUtils.log(String.format("setSinglePayment, merTradeNo:%s, totalPrice:%s, currency:%s, remark:%s, notifyUrl:%s",
                merTradeNo, totalChargeFee, currencyType, description, notifyUrl));

        payment = new TotalPriceRedirectPayment(appId, secretKey, merchantId, merTradeNo, PaymentType.SINGLE_PAYMENT,
                null, description, totalChargeFee, currencyType, notifyUrl);
    }

    /**
     * Same as setSinglePayment with a payload added; the payload is not logged.
     */
    public void setSinglePaymentWithPayload(String merTradeNo, String totalChargeFee, String currencyType, String description,
                                            String notifyUrl, String payload) {
        LogUtils.log(String.format("setSinglePayment, merTradeNo:%s, totalPrice:%s, currency:%s, remark:%s, notifyUrl:%s",
                merTradeNo, totalChargeFee, currencyType, description, notifyUrl));

        payment = new TotalPriceRedirectPayment(appId, secretKey, merchantId, merTradeNo, PaymentType.SINGLE_PAYMENT,
                payload, description, totalChargeFee, currencyType, notifyUrl);
    }
}
