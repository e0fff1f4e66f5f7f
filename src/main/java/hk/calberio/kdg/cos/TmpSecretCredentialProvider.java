package hk.calberio.kdg.cos;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

/**
 * Hands COS the temporary key the server issued for uploads (tmpSecretId, tmpSecretKey,
 * sessionToken), valid until expiredTime in seconds since the epoch.
 */
public class TmpSecretCredentialProvider implements QCloudCredentialProvider {
    private final String secretId;
    private final String secretKey;
    private final String sessionToken;
    private final long expiredTime;

    public TmpSecretCredentialProvider(String secretId, String secretKey, String sessionToken, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.expiredTime = expiredTime;
    }

    @Override
    public SessionQCloudCredentials getCredentials() {
        return new SessionQCloudCredentials(secretId, secretKey, sessionToken, expiredTime);
    }
}
