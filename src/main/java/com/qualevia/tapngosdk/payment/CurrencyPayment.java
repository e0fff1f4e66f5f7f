/*
 * Payment request that carries a currency but no total price. validate adds a currency check after
 * the base checks, and encryptParams packs merTradeNo, currency, remark and the SDK language into
 * one RSA-OAEP ciphertext. send forwards to the base class, which calls both encrypt methods.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;
import android.text.TextUtils;

import com.qualevia.tapngosdk.security.RsaEncryptor;
import com.qualevia.tapngosdk.SdkConfig;

import app.model.PaymentType;
import app.model.ValidationResult;

import java.util.HashMap;
import java.util.Locale;

public class CurrencyPayment extends BasePayment implements PaymentRequest{
    private String currency;

    public CurrencyPayment(String appId, String apiKey, String publicKey, String merTradeNo,
                            PaymentType paymentType, String extra, String remark, String currency) {
        super(appId, apiKey, publicKey, merTradeNo, paymentType, extra, remark);
        // Upper-casing with Locale.ROOT keeps the result independent of the device locale, so
        // "hkd" becomes "HKD". A null stays null, and validate rejects it.
        this.currency = currency == null ? null : currency.toUpperCase(Locale.ROOT);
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

        // Only the length is checked, so any three characters pass.
        if (currency == null || currency.length() != 3)
            return ValidationResult.INVALID_CURRENCY;

        return ValidationResult.VALID;
    }

    @Override
    public String encryptExtra() {
        RsaEncryptor encryptor = new RsaEncryptor(RsaEncryptor.PaddingMode.RSA_ECB_OAEPWithSHA1AndMGF1Padding,
                publicKey);
        // A null or empty extra yields "", while an encryption failure yields null, so the request
        // carries "" when there is no extra and null when encryption threw.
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

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("merTradeNo", merTradeNo);
        map.put("currency", currency);
        map.put("remark", remark);
        map.put("lang", SdkConfig.getLanguage());
        String encParam = null;
        try {
            // Any encryption exception is swallowed, and null is returned as the encrypted params.
            encParam = encryptor.encryptMap(map);
        } catch (Exception e) {
            encParam = null;
        }
        return encParam;
    }
}
