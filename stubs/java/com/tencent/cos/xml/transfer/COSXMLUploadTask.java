// Stand-in for the Tencent Cloud COS SDK (cannot be had here): an upload. It checks the credentials, copies the
// stream into the store's file for the key, reporting progress, and answers the object's access URL.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * run() works on the thread that calls it, which TransferManager makes the main thread, so the
 * whole copy and every listener call happen there; the SDK uploads on its own worker threads and
 * calls its listeners from them.
 */
public class COSXMLUploadTask extends COSXMLTask {
    private final CosXmlService service;
    private final CosXmlRequest request;
    private final InputStream inputStream;

    COSXMLUploadTask(CosXmlService service, String bucket, String cosPath, InputStream inputStream) {
        this.service = service;
        this.request = new CosXmlRequest(bucket, cosPath);
        this.inputStream = inputStream;
    }

    void run() {
        SessionQCloudCredentials credentials = service.getCredentialProvider() == null ? null
                : service.getCredentialProvider().getCredentials();
        if (credentials == null || !credentials.isValid()) {
            fail(request, null, new CosXmlServiceException("ExpiredToken", "the credentials are missing or expired"));
            return;
        }
        if (inputStream == null) {
            fail(request, new CosXmlClientException(CosXmlClientException.INVALID_ARGUMENT, "no input stream", null), null);
            return;
        }
        changeState(TransferState.IN_PROGRESS);
        File file = service.getObjectFile(request.getCosPath());
        try (InputStream in = inputStream) {
            long target = in.available();
            long complete = 0;
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    complete += n;
                    progress(complete, Math.max(target, complete));
                }
            }
        } catch (IOException e) {
            fail(request, new CosXmlClientException(CosXmlClientException.IO_ERROR, e.getMessage(), e), null);
            return;
        }
        COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
        result.accessUrl = service.getAccessUrl(request.getCosPath());
        succeed(request, result);
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }
}
