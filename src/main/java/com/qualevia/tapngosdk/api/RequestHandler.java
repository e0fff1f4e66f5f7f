/*
 * Lets an API class take a BaseRequest and perform it, as PayAuthApi does.
 */
package com.qualevia.tapngosdk.api;

import com.qualevia.tapngosdk.api.request.BaseRequest;

public interface RequestHandler {
    void handle(BaseRequest request);
}
