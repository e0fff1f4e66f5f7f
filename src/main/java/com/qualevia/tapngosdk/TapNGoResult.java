package com.qualevia.tapngosdk;

import android.app.Activity;
import android.content.Intent;

import app.device.MessageLookup;

/**
 * Outcome of a Tap & Go payment: from the wallet's reply intent, from a result code of the SDK, or
 * from the values handed to the payment listener. Code "0" means paid.
 */
public class TapNGoResult {
    private String resultCode;
    private String merTradeNo;
    private String message;

    public TapNGoResult(Intent data, Activity activity) {
        this(data == null ? null : data.getStringExtra("resultCode"),
                data == null ? null : data.getStringExtra("merTradeNo"),
                data == null ? null : data.getStringExtra("message"));
        if (message == null && resultCode != null) {
            message = MessageLookup.getMessage(resultCode, activity);
        }
    }

    public TapNGoResult(String resultCode, Activity activity) {
        this(resultCode, null, MessageLookup.getMessage(resultCode, activity));
    }

    public TapNGoResult(String resultCode, String merTradeNo, String message) {
        this.resultCode = resultCode;
        this.merTradeNo = merTradeNo;
        this.message = message;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }
}
