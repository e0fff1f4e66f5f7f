// Part of the Tencent IM SDK v2 stand-in: as the SDK does, every callback and listener call is delivered later on the
// main thread, never before the call that caused it returns.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

final class V2TIMMainThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static void post(Runnable callback) {
        handler.post(callback);
    }
}
