/*
 * Callback for an HTTP call: body text on success, else bare failure.
 */
package com.qualevia.tapngosdk.api;

public interface ApiCallback {
     void onSuccess(String response);

     void onFailure();
}
