/*
 * Contract for payment requests: validate checks the fields, and send submits them and reports
 * through a callback.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import app.model.ValidationResult;

public interface PaymentRequest {
    ValidationResult validate();
    void send(PaymentCallback callback, Context context);
}
