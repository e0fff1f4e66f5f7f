// Stand-in for the Tencent Cloud COS SDK (cannot be had here): starts uploads into the store of a CosXmlService.
package com.tencent.cos.xml.transfer;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.xml.CosXmlService;

import java.io.InputStream;

public class TransferManager {
    private final CosXmlService service;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
    }

    /** The upload runs on the main looper's next turn, after the caller has set its listeners. */
    public COSXMLUploadTask upload(String bucket, String cosPath, InputStream inputStream) {
        final COSXMLUploadTask task = new COSXMLUploadTask(service, bucket, cosPath, inputStream);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
        return task;
    }
}
