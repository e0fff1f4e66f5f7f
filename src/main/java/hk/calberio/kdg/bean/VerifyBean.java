/*
 * Mutable holder for one user's verification settings: the method in use, a stored gesture string
 * with a lock flag, the user's id and name, and several on/off switches, read and written through
 * getters and setters. GestureSetActivity loads one through AppState, sets the gesture type and
 * password, and saves it back. The constructor sets five of the switches to false; the other
 * fields keep Java's defaults.
 */
package hk.calberio.kdg.bean;

public class VerifyBean {
    /**
     * The three values verifyType can take; GestureSetActivity stores TYPE_GESTURE.
     */
    public static final int TYPE_PASSWORD = 0;
    public static final int TYPE_FINGER = 1;
    public static final int TYPE_GESTURE = 2;
    public boolean calberioPay;
    /**
     * Holds the pattern string exactly as GestureLockView passed it to GestureSetActivity.
     */
    public String GesturePassword;
    public boolean isGestureLock;
    public boolean leave;
    public boolean login;
    public boolean replayNotice;
    public boolean startUp;
    public int userId;
    public String userName;
    public int verifyType;

    /**
     * These assignments match Java's own false default. isGestureLock, userId and verifyType start
     * at false, 0 and 0, and the two strings at null, so a new bean has TYPE_PASSWORD as its type.
     */
    public VerifyBean(){
        this.login = false;
        this.startUp = false;
        this.replayNotice = false;
        this.calberioPay = false;
        this.leave = false;
    }

    public String getGesturePassword() {
        return this.GesturePassword;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public int getVerifyType() {
        return this.verifyType;
    }

    public boolean isGestureLock() {
        return this.isGestureLock;
    }

    public boolean isCalberioPay() {
        return this.calberioPay;
    }

    public boolean isLeave() {
        return this.leave;
    }

    public boolean isLogin() {
        return this.login;
    }

    public boolean isReplayNotice() {
        return this.replayNotice;
    }

    public boolean isStartUp() {
        return this.startUp;
    }

    public void setGestureLock(boolean gestureLock) {
        this.isGestureLock = gestureLock;
    }

    public void setGesturePassword(String gesturePassword) {
        this.GesturePassword = gesturePassword;
    }

    public void setCalberioPay(boolean calberioPay) {
        this.calberioPay = calberioPay;
    }

    public void setLeave(boolean leave) {
        this.leave = leave;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setReplayNotice(boolean replayNotice) {
        this.replayNotice = replayNotice;
    }

    public void setStartUp(boolean startUp) {
        this.startUp = startUp;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVerifyType(int verifyType) {
        this.verifyType = verifyType;
    }
}
