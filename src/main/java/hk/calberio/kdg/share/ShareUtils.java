/*
 * Runs one blocking HTTP read per call on its own new thread and hands the text back through the
 * caller's Handler. The reply is therefore processed on that handler's thread, and each call gets
 * exactly one message.
 */
package hk.calberio.kdg.share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helper of the share and sign-in flows.
 */
public class ShareUtils {

    /**
     * GETs url on a worker thread and sends the reply body to handler as message what, in the
     * Bundle key "result" (null when the request failed).
     */
    public static void requestUrl(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null on any failure, such as a bad URL, a timeout or an error status that
                // makes getInputStream throw; the message is still sent, so the receiver must
                // handle null.
                String result = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Allows 15 s for connecting and 15 s for each read, so a stalled server
                        // ends the thread with a null result instead of hanging it.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try {
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            in.close();
                        }
                        // The body is decoded as UTF-8 whatever charset the server declares.
                        result = out.toString("UTF-8");
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // obtainMessage binds the message to handler, so sendMessage delivers it on that
                // handler's looper thread with the given what.
                Message msg = handler.obtainMessage(what);
                Bundle data = new Bundle();
                data.putString("result", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
