/*
 * Public boolean flags, each starting true, plus an int userId starting at 0; with no methods,
 * callers read and clear the fields directly.
 */
package hk.calberio.kdg.bean;

/**
 * 首次使用提示框
 */
public class FirstUse {
    public boolean firstDaily = true;//首页
    public boolean firstDiary = true;//成长
    public boolean firstAgenda = true;//日程
    public boolean firstMyAccount = true;//我的=>钱包
    public boolean firstLimit = true;//时限
    public boolean teacherAtte = true;//老师点名
    public boolean firstCommunity = true;//社区
    public boolean firstAddCart = true;//加入购物车
    public boolean firstPayment = true;//支付页
    public boolean firstCouponQr = true;//卡券步骤

    public boolean firstCommunityPush = true;
    public boolean firstShare = true;
    public boolean firstIm = true;
    public int userId = 0;
}
