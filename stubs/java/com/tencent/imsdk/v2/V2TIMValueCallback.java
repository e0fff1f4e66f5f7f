// Stand-in for the Tencent IM SDK v2 (cannot be had here): result of an operation that yields a value.
package com.tencent.imsdk.v2;

public interface V2TIMValueCallback<T> {
    void onSuccess(T t);

    void onError(int code, String desc);
}
