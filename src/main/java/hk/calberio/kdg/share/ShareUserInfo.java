/*
 * Immutable holder of one signed-in account, set once in the constructor and read through getters;
 * being Serializable lets it travel as an Intent extra. The constructor does no checks, so any
 * field may be null.
 */
package hk.calberio.kdg.share;

import java.io.Serializable;

/**
 * The account a third-party sign-in returns ("userInfo" extra of request 222).
 */
public class ShareUserInfo implements Serializable {
    private final String platform;
    private final String name;
    private final String avatarUrl;
    private final String uid;
    private final String token;

    public ShareUserInfo(String platform, String name, String avatarUrl, String uid, String token) {
        this.platform = platform;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.uid = uid;
        this.token = token;
    }

    public String getPlatform() {
        return platform;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
