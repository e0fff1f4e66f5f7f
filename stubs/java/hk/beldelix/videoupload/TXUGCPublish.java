// Stand-in for Tencent VOD's UGC upload client TXUGCPublish (the project keeps it as hk.beldelix.videoupload): no VOD
// upload service can be reached here, so publish() copies the file (reporting progress) into the COS stand-in's store
// (com.tencent.cos.xml.CosXmlService) and answers code 0 with its URL; as the service refuses an upload without a
// signature, an empty signData answers code -1, and so does a missing or unreadable file.
package hk.beldelix.videoupload;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.cos.xml.CosXmlService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import hk.beldelix.videoupload.publish.PublishCallback;
import hk.beldelix.videoupload.publish.PublishParams;
import hk.beldelix.videoupload.publish.PublishResult;

public class TXUGCPublish {
    private final CosXmlService store;
    private PublishCallback listener;

    public TXUGCPublish(Context context, String customKey) {
        store = new CosXmlService(context, null, null);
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
                if (TextUtils.isEmpty(params.signData)) {
                    if (listener != null) listener.onResult(result);
                    return;
                }
                File file = new File(params.filePath == null ? "" : params.filePath);
                String key = "vod/" + System.currentTimeMillis() + "_" + file.getName();
                File target = store.getObjectFile(key);
                long total = file.length(), done = 0;
                try (InputStream in = new FileInputStream(file)) {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (listener != null) listener.onProgress(done, total);
                        }
                    }
                    result.code = 0;
                    result.url = store.getAccessUrl(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null) listener.onResult(result);
            }
        }).start();
    }
}
