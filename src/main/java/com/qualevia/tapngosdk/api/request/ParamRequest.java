/*
 * Supplies the URL and name-value pairs HttpClient uses to build each call.
 */
package com.qualevia.tapngosdk.api.request;

import java.util.HashMap;

public interface ParamRequest {
    String getUrl();
    HashMap<String, String> getParams();
}
