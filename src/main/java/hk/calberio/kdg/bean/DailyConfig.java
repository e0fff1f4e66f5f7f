/*
 * Holds four private boolean flags behind plain getters and setters; each starts false, the Java
 * default. Nothing in the class links one flag to another, so setting closeDaily leaves hasDaily
 * unchanged.
 */
package hk.calberio.kdg.bean;

/**
 * 每日关注配置
 */
public class DailyConfig {

    private boolean hasDaily; //是否有每日关注
    private boolean hasDailyInterested;//每日关注是否显示有新的

    private boolean hasTags;//是否有标签

    private boolean closeDaily;//是否关闭每日关注，不显示

    /**
     * Each accessor only reads or writes its own field.
     */
    public boolean isCloseDaily() {
        return closeDaily;
    }

    public boolean isHasDaily() {
        return hasDaily;
    }

    public boolean isHasDailyInterested() {
        return hasDailyInterested;
    }

    public boolean isHasTags() {
        return hasTags;
    }

    public void setCloseDaily(boolean closeDaily) {
        this.closeDaily = closeDaily;
    }

    public void setHasDaily(boolean hasDaily) {
        this.hasDaily = hasDaily;
    }

    public void setHasDailyInterested(boolean hasDailyInterested) {
        this.hasDailyInterested = hasDailyInterested;
    }

    public void setHasTags(boolean hasTags) {
        this.hasTags = hasTags;
    }
}
