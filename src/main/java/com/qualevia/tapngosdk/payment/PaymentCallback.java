/*
 * Outcome of a sent payment: onSuccess carries amount, currency and sign, and onFailure carries
 * the merchant trade number.
 */
package com.qualevia.tapngosdk.payment;

public interface PaymentCallback {
    void onSuccess(String code, String message, String transactionId, String sign,
                   String totalAmount, String currency);

    void onFailure(String code, String message, String transactionId, String merTradeNo);
}
