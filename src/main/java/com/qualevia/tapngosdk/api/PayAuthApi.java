/*
 * Sends a pay-auth request through postXml and turns the reply into an AuthResult for the
 * listener. On success the response text and the request's secret key are passed to
 * AuthResult.success. Any failure gives AuthResult.failure. The listener is called on the HTTP
 * worker thread.
 */
package com.qualevia.tapngosdk.api;

import android.content.Context;

import app.auth.AuthListener;
import app.auth.AuthResult;

import com.qualevia.tapngosdk.api.request.BaseRequest;
import com.qualevia.tapngosdk.api.request.PayAuthRequest;

public class PayAuthApi extends BaseApi implements RequestHandler {
    AuthListener listener;
    Context context;

    public PayAuthApi(AuthListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void handle(BaseRequest baseRequest) {
        // Only PayAuthRequest is handled; any other BaseRequest fails this cast with
        // ClassCastException.
        final PayAuthRequest payAuthRequest = (PayAuthRequest) baseRequest;
        this.postXml(payAuthRequest, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                AuthResult authResult = AuthResult.success(response, payAuthRequest.getSecretKey(), context);
                listener.onResult(authResult);
            }

            @Override
            public void onFailure() {
                AuthResult authResult = AuthResult.failure(context);
                listener.onResult(authResult);
            }
        });

    }

}
