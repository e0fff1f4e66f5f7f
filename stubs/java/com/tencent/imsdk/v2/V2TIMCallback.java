// Stand-in for the Tencent IM SDK v2 (cannot be had here): result of an operation without a value.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
