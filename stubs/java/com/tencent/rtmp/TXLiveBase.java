// Stand-in for Tencent LiteAV (cannot be had here): the player licence. Its server cannot be reached, so every
// licence is refused; the listener hears so on the main looper's next turn.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TXLiveBase {
    public static final int LICENCE_CHECK_FAILED = -1;
    private static final TXLiveBase instance = new TXLiveBase();
    private static TXLiveBaseListener listener;

    public static TXLiveBase getInstance() {
        return instance;
    }

    public static void setListener(TXLiveBaseListener l) {
        listener = l;
    }

    public void setLicence(Context context, String url, String key) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLicenceLoaded(LICENCE_CHECK_FAILED, "licence server cannot be reached");
            }
        });
    }
}
