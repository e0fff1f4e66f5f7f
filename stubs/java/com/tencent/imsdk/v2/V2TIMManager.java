// Stand-in for the Tencent IM SDK v2 (cannot be had here, it needs a native library and a server): set-up and
// login of the in-memory IM. Any non-empty user ID and user sig log in; the run's messages stay in memory.
// Callbacks and listeners are called later on the main thread (V2TIMMainThread), as the SDK calls them.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.text.TextUtils;

public class V2TIMManager {
    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    private static final V2TIMManager instance = new V2TIMManager();
    private boolean initialized;
    private String loginUser;

    public static V2TIMManager getInstance() {
        return instance;
    }

    public static V2TIMConversationManager getConversationManager() {
        return V2TIMConversationManager.instance;
    }

    public static V2TIMMessageManager getMessageManager() {
        return V2TIMMessageManager.instance;
    }

    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        initialized = true;
        return true;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (!initialized) {
            V2TIMMainThread.post(() -> callback.onError(ERR_SDK_NOT_INITIALIZED, "sdk not initialized"));
        } else if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            V2TIMMainThread.post(() -> callback.onError(ERR_INVALID_PARAMETERS, "userID or userSig is empty"));
        } else {
            loginUser = userID;
            V2TIMMainThread.post(callback::onSuccess);
        }
    }

    public void logout(V2TIMCallback callback) {
        loginUser = null;
        if (callback != null) V2TIMMainThread.post(callback::onSuccess);
    }

    public String getLoginUser() {
        return loginUser;
    }
}
