package hk.welrolor;

import android.content.Context;

import hk.calberio.kdg.CalberioApp;

/**
 * Started by CalberioApp.onCreate: loads the saved session and starts the heartbeat loop, which
 * ApiTask restarts after each login.
 */
public class AppServices {

    private static final AppServices instance = new AppServices();

    public static AppServices getInstance() {
        return instance;
    }

    public void init(Context context) {
        UserSession.getInstance(context);
        CalberioApp.getInstance().startHeartbeat();
    }
}
