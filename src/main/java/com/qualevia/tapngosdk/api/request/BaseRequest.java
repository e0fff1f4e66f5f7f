/*
 * Empty base type for requests passed to RequestHandler.handle; it holds no state.
 */
package com.qualevia.tapngosdk.api.request;

public abstract class BaseRequest {
}
