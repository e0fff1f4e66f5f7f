// Stand-in for Tencent VOD's UGC upload client TXUGCPublish (the project keeps it as hk.beldelix.videoupload): no VOD
// upload service can be reached here, so publish() reads the file (reporting progress) and then reports a failed result.
package hk.beldelix.videoupload;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import hk.beldelix.videoupload.publish.PublishCallback;
import hk.beldelix.videoupload.publish.PublishParams;
import hk.beldelix.videoupload.publish.PublishResult;

public class TXUGCPublish {
    private PublishCallback listener;

    public TXUGCPublish(Context context, String customKey) {
    }

    public void setListener(PublishCallback listener) {
        this.listener = listener;
    }

    /**
     * Starts the upload on a worker thread; the callback is called on that thread.
     */
    public void publish(final PublishParams params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PublishResult result = new PublishResult();
                result.code = -1;
                File file = new File(params.filePath == null ? "" : params.filePath);
                long total = file.length(), done = 0;
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        done += n;
                        if (listener != null) listener.onProgress(done, total);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null) listener.onResult(result);
            }
        }).start();
    }
}
