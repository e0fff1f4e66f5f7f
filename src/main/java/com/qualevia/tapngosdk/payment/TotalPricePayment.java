/*
 * Payment request with a total price, a currency and an optional notify URL. validate runs the
 * base checks, then checks these three in order. encryptParams packs them with merTradeNo, remark
 * and the SDK language into one JSON object, encrypted under RSA-OAEP with publicKey. send
 * forwards to the base class, which calls both encrypt methods while building the request.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;
import android.text.TextUtils;

import app.utils.PriceValidator;

import com.qualevia.tapngosdk.security.RsaEncryptor;

import com.qualevia.tapngosdk.SdkConfig;
import app.model.PaymentType;
import app.model.ValidationResult;

import java.util.HashMap;
import java.util.Locale;

public class TotalPricePayment extends BasePayment implements PaymentRequest {
    private String totalPrice;
    private String currency;
    private String notifyUrl;

    public TotalPricePayment(String appId, String apiKey, String publicKey, String merTradeNo,
                            PaymentType paymentType, String extra, String remark,
                             String totalPrice, String currency,
                             String notifyUrl) {
        super(appId, apiKey, publicKey, merTradeNo, paymentType, extra, remark);
        this.totalPrice = totalPrice;
        // Locale.ROOT upper-casing keeps "usd" as "USD" on any device locale, and null is left for
        // validate to reject.
        this.currency = currency == null ? null : currency.toUpperCase(Locale.ROOT);
        this.notifyUrl = notifyUrl;
    }

    @Override
    public void send(PaymentCallback callback, Context context) {
        super.send(callback, context);
    }

    @Override
    public ValidationResult validate() {
        ValidationResult ret = super.validateFields();
        if (ret != ValidationResult.VALID)
            return ret;

        // Price is checked before currency, so a request with both wrong reports
        // INVALID_TOTAL_PRICE. The accepted price format is whatever PriceValidator allows.
        if (!PriceValidator.isValidPrice(this.totalPrice))
            return ValidationResult.INVALID_TOTAL_PRICE;

        if (currency == null || currency.length() != 3)
            return ValidationResult.INVALID_CURRENCY;

        // notifyUrl is optional: null passes, and only a length over 80 fails.
        if (notifyUrl != null && notifyUrl.length() > 80)
            return ValidationResult.INVALID_NOTIFYURL;

        return ValidationResult.VALID;
    }

    @Override
    public String encryptExtra() {
        RsaEncryptor encryptor = new RsaEncryptor(RsaEncryptor.PaddingMode.RSA_ECB_OAEPWithSHA1AndMGF1Padding,
                publicKey);
        // Returns "" when there is no extra, and null if RSA encryption throws.
        if (extra != null && !TextUtils.isEmpty(extra)) {
            try {
                return encryptor.encrypt(extra);
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return "";
        }
    }

    @Override
    public String encryptParams() {
        RsaEncryptor encryptor = new RsaEncryptor(RsaEncryptor.PaddingMode.RSA_ECB_OAEPWithSHA1AndMGF1Padding,
                publicKey);

        // All six entries become one JSON object before encryption, so the whole set must fit in a
        // single RSA block under this key.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("merTradeNo", merTradeNo);
        map.put("totalPrice", totalPrice);
        map.put("currency", currency);
        map.put("notifyUrl", notifyUrl);
        map.put("remark", remark);
        map.put("lang", SdkConfig.getLanguage());
        String encParam = null;
        try {
            // Any exception here becomes a null encrypted-params value rather than propagating to
            // send.
            encParam = encryptor.encryptMap(map);
        } catch (Exception e) {
            encParam = null;
        }
        return encParam;
    }
}
