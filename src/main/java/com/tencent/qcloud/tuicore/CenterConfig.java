/*
 * Holds app-wide user and display settings in a single shared instance, with a plain getter and
 * setter for each field. Every caller of getInstance reads and writes the same object, so a value
 * set in one place is seen everywhere else. Fields stay null, 0 or false until something sets
 * them.
 */
package com.tencent.qcloud.tuicore;

public class CenterConfig {
    private static CenterConfig mInstance;
    private String userId;
    private String mineName;
    private String userName;
    private String mineImg;
    private String userImg;
    private int language;//當前選中的語言
    private boolean isShowNotice;

    private CenterConfig(){

    }

    public static CenterConfig getInstance() {
        // The instance is created on the first call and kept in the static field, so later calls
        // return that same object.
        if (null == mInstance) {
            mInstance = new CenterConfig();
        }
        return mInstance;
    }

    /**
     *
     * @return 返回當前的語言 key
     */
    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getMineImg() {
        return mineImg;
    }

    public void setMineImg(String mineImg) {
        this.mineImg = mineImg;
    }

    public boolean isShowNotice() {
        return isShowNotice;
    }

    public void setShowNotice(boolean showNotice) {
        isShowNotice = showNotice;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public String getMineName() {
        return mineName;
    }

    public void setMineName(String mineName) {
        this.mineName = mineName;
    }
}
