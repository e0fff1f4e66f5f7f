// Stand-in for the Tencent Cloud COS SDK (cannot be had here): gives the credentials an upload is signed with.
package com.tencent.qcloud.core.auth;

public interface QCloudCredentialProvider {
    SessionQCloudCredentials getCredentials();
}
