// Stand-in for Umeng push (its SDK fails bytecode verification under Robolectric and its push server cannot be reached):
// registration always fails, as it does without the push server.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private Class<? extends UmengMessageService> serviceClass;
    private int displayNumber;
    private int playSound;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent(context);
        return instance;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNumber = number;
    }

    public void setNotificationPlaySound(int mode) {
        playSound = mode;
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onFailure("-1", "push server unreachable");
    }

    /** Registration never succeeds here, so there is no registration id. */
    public String getRegistrationId() {
        return "";
    }

    public void onAppStart() {
    }

    public void setPushIntentServiceClass(Class<? extends UmengMessageService> serviceClass) {
        this.serviceClass = serviceClass;
    }
}
