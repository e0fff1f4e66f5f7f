/*
 * Holds the fields shared by every payment request, checks them, and sends them to the payment
 * authorisation API, with the result routed back through a callback. Subclasses supply
 * encryptParams and encryptExtra, and submitRequest calls both while building the PayAuthRequest
 * alongside appId, apiKey, merTradeNo, paymentType and client info. send itself checks no field,
 * so validation has to be run first.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.api.PayAuthApi;
import com.qualevia.tapngosdk.api.request.PayAuthRequest;

import com.qualevia.tapngosdk.SdkConfig;
import app.model.PaymentType;
import app.model.ValidationResult;
import app.auth.AuthListener;
import app.auth.AuthResult;
import app.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePayment {
    public PaymentType paymentType;
    public String merTradeNo;
    public String extra;
    public String remark;

    public String appId;
    public String apiKey;
    public String publicKey;

    /**
     * Returns the subclass-specific fields encrypted for the request body, and is called once per
     * send.
     */
    abstract String encryptParams();

    abstract String encryptExtra();

    public BasePayment(String appId, String apiKey, String publicKey,
                       String merTradeNo,
                       PaymentType paymentType, String extra, String remark) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.publicKey = publicKey;
        this.merTradeNo = merTradeNo;
        this.paymentType = paymentType;
        this.extra = extra;
        // remark is trimmed here, so the 80-character limit in validateFields applies to the
        // trimmed text.
        this.remark = StringUtils.trimmed(remark);
    }

    private void submitRequest(PaymentCallback callback, Context context) {
        PayAuthRequest request = new PayAuthRequest(this.appId, apiKey,
                merTradeNo, encryptParams(), paymentType, encryptExtra(),
                SdkConfig.getClientInfo());
        PayAuthApi api = new PayAuthApi(new AuthListener() {
            @Override
            public void onResult(AuthResult resp) {
                // Success needs both a verified response and code "0". An unverified response or
                // any other code goes to onFailure, with this request's merTradeNo attached.
                if (resp.verified) {
                    if (resp.code.equals("0")) {
                        callback.onSuccess(resp.code, resp.message, resp.transactionId, resp.sign, resp.totalAmount, resp.currency);
                    }
                    else {
                        callback.onFailure(resp.code, resp.message, resp.transactionId, merTradeNo);
                    }
                }
                else {
                    callback.onFailure(resp.code, resp.message, resp.transactionId, merTradeNo);
                }
            }
        }, context);
        api.handle(request);
    }

    protected void send(PaymentCallback callback, Context context) {
        submitRequest(callback, context);
    }

    /**
     * Returns the first failing check in this fixed order, so a request with both a bad appId and
     * a bad remark reports INVALID_APP_ID. Lengths are exact: appId 10, apiKey 88 and publicKey
     * 736 characters, while merTradeNo must be 1 to 64.
     */
    protected ValidationResult validateFields() {
        if (appId == null || appId.length() != 10)
            return ValidationResult.INVALID_APP_ID;

        if (apiKey == null || apiKey.length() != 88)
            return ValidationResult.INVALID_API_KEY;

        if (publicKey == null || publicKey.length() != 736)
            return ValidationResult.INVALID_PUBLIC_KEY;

        if (merTradeNo == null || merTradeNo.length() == 0 || merTradeNo.length() > 64)
            return ValidationResult.INVALID_MERTRADE_NO;

        if (paymentType == null)
            return ValidationResult.INVALID_PAYMENT_TYPE;

        if (extra != null && extra.length() > 4000)
            return ValidationResult.INVALID_EXTRA;

        if (remark != null && remark.length() > 80)
            return ValidationResult.INVALID_REMARK;

        // extra must be a JSON object or a JSON array
        if (extra != null && extra.length() > 0) {
            try {
                JSONObject obj = new JSONObject(extra);
            } catch (JSONException e1) {
                try {
                    JSONArray obj = new JSONArray(extra);
                } catch (JSONException e2) {
                    return ValidationResult.INVALID_EXTRA;
                }
            }
        }

        return ValidationResult.VALID;
    }
}
