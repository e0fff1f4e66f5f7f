/*
 * Gives API classes protected helpers that pass a ParamRequest and callback to the shared
 * HttpClient singleton, so every subclass sends through one OkHttp client.
 */
package com.qualevia.tapngosdk.api;

import com.qualevia.tapngosdk.api.request.ParamRequest;

public class BaseApi {

    protected void get(ParamRequest paramRequest, ApiCallback callback) {
        HttpClient.getInstance().get(paramRequest, callback);
    }

    protected void postXml(ParamRequest paramRequest, ApiCallback callback) {
        HttpClient.getInstance().postXml(paramRequest, callback);
    }

    protected void postForm(ParamRequest paramRequest, ApiCallback callback) {
        HttpClient.getInstance().postForm(paramRequest, callback);
    }
}
