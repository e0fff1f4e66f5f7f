// Stand-in for the Tencent Cloud COS SDK (cannot be had here): the object store, a local folder. Objects go to
// the folder named by the system property calberio.cos.dir (else the app's cache dir + "/cos") and are reached
// at calberio.baseUrl + "/" + key (else as a file:// URL).
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.io.File;

public class CosXmlService {
    private final Context context;
    private final CosXmlServiceConfig config;
    private final QCloudCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public QCloudCredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    public File getObjectFile(String key) {
        String dir = System.getProperty("calberio.cos.dir");
        return new File(dir != null ? new File(dir) : new File(context.getCacheDir(), "cos"), key);
    }

    public String getAccessUrl(String key) {
        String baseUrl = System.getProperty("calberio.baseUrl");
        if (baseUrl == null) return "file://" + getObjectFile(key).getAbsolutePath();
        return (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + key;
    }

    public void release() {
    }
}
