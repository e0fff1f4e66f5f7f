/*
 * Carries the fields of a pay-auth call and turns them into signed form parameters. getParams
 * builds a new map on every call, with a fresh timestamp and an HMAC-SHA512 sign over all other
 * entries. Calling it twice therefore gives two different signatures. getUrl reads the sandbox
 * flag each time, so changing the mode affects requests built afterwards.
 */
package com.qualevia.tapngosdk.api.request;

import app.device.DeviceInfo;
import app.model.PaymentType;
import app.utils.TimeUtils;

import com.qualevia.tapngosdk.SdkConfig;
import com.qualevia.tapngosdk.security.SignatureGenerator;

import java.util.HashMap;

public class PayAuthRequest extends BaseRequest implements ParamRequest {
    private String appId;
    private String secretKey;
    private String merTradeNo;
    private PaymentType paymentType;
    private String payload;
    private String extras;
    private String sdkVersion;

    public PayAuthRequest(String appId, String secretKey,
                          String merTradeNo, String payload, PaymentType paymentType, String remark, String sdkVersion) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.merTradeNo = merTradeNo;
        this.payload = payload;
        this.paymentType = paymentType;
        // The remark argument is stored as extras and sent under that name.
        this.extras = remark;
        this.sdkVersion = sdkVersion;
    }

    /**
     * HMAC-SHA512 keyed with the merchant secret. Any exception is rethrown as an
     * IllegalStateException, so no unsigned request is built; HttpClient reports it as a failure.
     */
    private String sign(HashMap<String, String> params) {
        SignatureGenerator sg = new SignatureGenerator(SignatureGenerator.HashType.HashTypeHMACSHA512, this.secretKey);
        try {
            return sg.signParams(params);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to sign payAuth params", ex);
        }
    }

    @Override
    public String getUrl() {
        return SdkConfig.isSandboxMode() ? "https://gateway.sandbox.wallet.example/paymentApi/payment/payAuth"
                : "https://gateway.wallet.example/paymentApi/payment/payAuth";
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", this.appId);
        params.put("merTradeNo", this.merTradeNo);
        // RECURRENT maps to "R", SINGLE to "S", and SINGLE_AND_RECURRENT to "SR"; a value not
        // listed adds no paymentType entry at all.
        switch (this.paymentType) {
            case RECURRENT_PAYMENT:
                params.put("paymentType", "R");
                break;
            case SINGLE_PAYMENT:
                params.put("paymentType", "S");
                break;
            case SINGLE_AND_RECURRENT_PAYMENT:
                params.put("paymentType", "SR");
                break;
        }

        // Payload and extras stay in the signed map even when null. HttpClient later drops null or
        // empty values from the body.
        params.put("payload", this.payload);
        params.put("extras", this.extras);

        params.put("sdkVer", this.sdkVersion);
        params.put("os", "A");
        params.put("osVer", DeviceInfo.getOsVersion());
        // The timestamp is taken per call, which is why each getParams result has its own
        // signature.
        params.put("timestamp", TimeUtils.currentTimestamp());

        //signing
        String sign = this.sign(params);
        params.put("sign", sign);
        return params;
    }

    /**
     * Read by PayAuthApi so AuthResult.success can process the reply with the same key that signed
     * the request.
     */
    public String getSecretKey() {
        return secretKey;
    }
}
