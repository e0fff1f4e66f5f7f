/*
 * Routes taps on ad banners, banner records and in-app web pages to native screens, web shells or
 * an external browser, and reports ad clicks back to the server. handleBanner and handleBannerData
 * read a JSON record; a non-empty "link" goes to handleLink, and otherwise a numeric type field
 * picks the target. handleLinkWithCallback picks the target from the link's "action" query
 * parameter. handleWebEvent first matches fixed fragments in the raw link, then tries
 * handleLinkWithCallback, and finally opens plain web addresses itself. Every path reads user type
 * and token from UserSession, switches tabs on the MainActivity found through CalberioApp, and
 * often casts the Context to BaseActivity, so callers must pass an activity.
 */
package hk.welrolor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.Payment.BankCardActivity;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.Payment.coupon.CouponsHubActivity;
import hk.calberio.kdg.Payment.coupon.PaymentCouponMastercardActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.X5WebViewActivity;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.aialbum.AiPhotoIndexActivity;
import hk.calberio.kdg.assetsmanage.AssetsIndexActivity;
import hk.calberio.kdg.attendance.AttendacceCheckInActivity;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.SponsorDetailActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.interview.InterViewActivity;
import hk.calberio.kdg.library.LibraryIndexActivity;
import hk.calberio.kdg.tim.IMUserListActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.Logger;
import hk.beldelix.TemplateFiller;
import hk.beldelix.ToastUtils;
import hk.beldelix.MiscUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and keeps no state of its own; all shared data comes from UserSession,
 * AppConfig and the CalberioApp activity registry.
 */
public class CommonEventUtil {

    /**
     * 首页的广告位，以及显示在其他页面的广告位点击处理
     *
     * @param item     每个广告位item
     * @param isBanner 是否是首页的广告位
     */
    public static boolean handleBanner(JSONObject item, Context ctx, boolean isBanner) {
        // result records whether the tap was handled, and only a true result triggers the ad click
        // report at the end; tagName and actionName stay empty strings unless the item is a home
        // banner.
        boolean result = false;
        String tagName = "";
        String actionName = "";

        // For home banners the item's "id" is logged as both a click and a show event, and the
        // pair ("banner", id) becomes the source for the per-type tracking calls below.
        if (isBanner) { //用来统计模块点击数量
            actionName = item.optString("id");
            ((BaseActivity) ctx).trackEvent("", "", "click_banner", actionName);
            ((BaseActivity) ctx).trackEvent("", "", "show_banner", actionName);
            tagName = "banner";
        }

        // A non-empty "link" wins over dataType: the switch is skipped entirely, and the ad click
        // is reported only when handleLink says it handled the link.
        if (!TextUtils.isEmpty(item.optString("link"))) {
            result = handleLink(ctx, item.optString("link"));
            //用来统计广告位的点击
            if (result) {
                String adId = item.optString("advertisingId");
                String adPosition = item.optString("advertisingPositionId");
                String bannerPosition =item.optString("position");
                // The report is built from advertisingId, advertisingPositionId and position;
                // executeTask gets no listener, so nothing reacts to the server's answer.
                HashMap<String, Object> params = UserSession.buildAdClickCountParams(adId,adPosition,bannerPosition);
                UserSession.getInstance(ctx).executeTask(params, null);
            }
            return result;
        }


        // userType 0 marks a guest; cases 5, 19, 20 and 22 open the login screen for guests
        // instead of their target and leave result false.
        int userType = UserSession.getInstance(ctx).getUserType();
        MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
        Intent intent = null;
        // optInt yields 0 for a missing or non-numeric dataType; 0 and any other unlisted value
        // match no case, so nothing opens, result stays false and no ad click is reported.
        switch (item.optInt("dataType")) {
            case 1:   //文章
                ((BaseActivity) ctx).trackEvent(tagName, actionName, "click_article", item.optString("dataId"));
                intent = DailyArticleDetailActivity.createIntent(ctx, null, item.optString("dataId"));
                break;
            case 2: //每日专题
                intent = DailyTopicDetailActivity.createIntentWithId(ctx, null, item.optString("dataId"));
                break;

            // The last createIntent argument tells the detail screen whether the id is an activity
            // (1) or a course (2); handleBannerData and handleLinkWithCallback use the same
            // pairing.
            case 3: //跳转活动详情
                ((BaseActivity) ctx).trackEvent(tagName, actionName, "click_activity", item.optString("dataId"));
                intent = ActivityClassDetailActivity.createIntent(ctx, item.optString("dataId"), null, 1);
                break;

            case 4: //跳转课程详情
                ((BaseActivity) ctx).trackEvent(tagName, actionName, "click_curriculum", item.optString("dataId"));
                intent = ActivityClassDetailActivity.createIntent(ctx, item.optString("dataId"), null, 2);
                break;

            case 5: //打开带token的链接
                if (userType == 0) {
                    openLogin(ctx);
                    result = false;
                } else {
                    intent = new Intent(ctx, BaseWebViewActivity.class);
                    String webUrl = item.optString("url");
                    String token = UserSession.getInstance(ctx).getToken();
                    // The token is joined with "&" when the url already has a query and with "?"
                    // otherwise, e.g. "page?a=1" becomes "page?a=1&token=T" while "page" becomes
                    // "page?token=T".
                    intent.putExtra("url", webUrl.contains("?") ? webUrl + "&token=" + token : webUrl + "?token=" + token);
                }
                break;

            case 6: //跳商品详情
                ((BaseActivity) ctx).trackEvent(tagName, actionName, "click_goods", item.optString("dataId"));
                intent = new Intent(ctx, EShopGoodsDetailActivity.class);
                intent.putExtra("id", item.optString("dataId"));
                result = true;
                break;

            case 7:// 商家详情
                intent = new Intent(ctx, CommunityMerchantsActivity.class);
                intent.putExtra("id", item.optString("dataId"));
                result = true;
                break;

            // Tab cases start no activity: onTabSelected takes (tab, sub page), and
            // finishAllExceptMain closes the other screens so the main screen shows the chosen
            // tab.
            case 8:// 首页
                mainActivity.onTabSelected(0, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            // The intent names no component, only the VIEW action and the parsed address, so the
            // system picks the app that opens it.
            case 9: //9：打开外部浏览器
                try {
                    intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri url = Uri.parse(item.optString("url"));
                    intent.setData(url);
                } catch (Exception e) {
                    ToastUtils.showToastMessage(ctx.getString(R.string.url_invalid_address));
                    e.printStackTrace();
                }
                result = true;
                break;

            case 10: //10：打开简单链接
                intent = new Intent(ctx, BaseWebViewActivity.class);
                intent.putExtra("url", item.optString("url"));
                result = true;
                break;

            case 11: //基金会详情
                intent = new Intent(ctx, SponsorDetailActivity.class);
                intent.putExtra("id", item.optString("dataId"));
                result = true;
                break;

            // Case 12 selects the same tab pair (0, 0) as case 8.
            case 12: //社区操场
                mainActivity.onTabSelected(0, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            // Cases 13 and 14 select tabs 1 and 3 with sub page 0.
            case 13:
                mainActivity.onTabSelected(1, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            case 14:
                mainActivity.onTabSelected(3, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            // Cases 15 to 17 select tab 1 with sub pages 1, 2 and 3 in turn.
            case 15://选中商城tab下的积分列表
                mainActivity.onTabSelected(1, 1);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            case 16://选中商城tab下的优惠券列表
                mainActivity.onTabSelected(1, 2);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            case 17://选中商城tab下的已经兑换列表
                mainActivity.onTabSelected(1, 3);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            case 18://选中我的tab
                mainActivity.onTabSelected(4, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                break;

            // Logged-in users open the payment screen; school users (type 1) also get isGoods set
            // to true so it starts on that selection.
            case 19: //19：进入缴费中心
                if (userType == 0) {
                    openLogin(ctx);
                    result = false;
                } else {
                    intent = new Intent(ctx, PaymentActivity.class);
                    //如果是学校用户需要默认选择1
                    if(userType == 1){
                        intent.putExtra("isGoods", true);
                    }
                }

                break;

            // Cases 20 and 22 share the session lookup; studentid is filled only for user type 3,
            // from the current user's "userid", and is an empty string for every other type.
            case 20://20：优惠券中心
            case 22://22：进入基金会活动详情的报名页面
                if (userType == 0) {
                    openLogin(ctx);
                    result = false;
                } else {
                    UserSession session = UserSession.getInstance(ctx);
                    String token = session.getToken();
                    String schoolCode = session.getSchoolCode();
                    String locale = session.getLocaleTag();
                    String studentid = "";
                    if (session.getUserType() == 3) {
                        JSONObject jsonObject = session.getCurrentUser();
                        if (jsonObject != null && jsonObject.has("userid")) {
                            studentid = jsonObject.optString("userid");
                        }
                    }
                    String url = "";
                    if (item.optInt("dataType") == 20) {
                        intent = new Intent(ctx, CouponsHubActivity.class);
                        // The coupon hub address is AppConfig.couponsHubUrl followed by
                        // schoolCode, token, studentid, Accept-Language and the app's version code
                        // as query parameters.
                        url = AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&token=" + token +
                                "&studentid=" + studentid + "&Accept-Language=" + locale + "&version=" + AndroidUtils.getVersionCode(ctx);
                        intent.putExtra("url", url);

                    }
                    if (item.optInt("dataType") == 22) {
                        String urlHas;
                        intent = new Intent(ctx, BaseWebViewActivity.class);
                        // The extra parameters are always joined with "&", so the item's "url" is
                        // expected to carry a query already.
                        urlHas = item.optString("url") + "&token=" + session.getToken()
                                + "&studentid=" + studentid + "&Accept-Language=" + locale;
                        intent.putExtra("url", urlHas);
                    }

                    result = true;
                }
                break;
        }
        // Any case that built an intent is started here and counts as handled, even when the case
        // itself left result false.
        if (intent != null) {
            ctx.startActivity(intent);
            result = true;
        }
        // Same ad click report as the link path, sent only once a tap counted as handled.
        if (result) {
            String adId = item.optString("advertisingId");
            String adPosition = item.optString("advertisingPositionId");
            String bannerPosition =item.optString("position");
            HashMap<String, Object> params = UserSession.buildAdClickCountParams(adId,adPosition,bannerPosition);
            UserSession.getInstance(ctx).executeTask(params, null);
        }
        return result;

    }


    /**
     * 处理 banner 数据的点击跳转
     */
    public static boolean handleBannerData(Context ctx, JSONObject bannerData) {
        // Unlike handleBanner, this reads "type" and "data_id", takes goods and merchant ids from
        // the nested "data" object, and sends no ad click report.
        Intent intent = null;
        boolean result = false;
        // A null record returns false before any tracking event is logged.
        if (bannerData == null) return false;
        ((BaseActivity) ctx).trackEvent("", "", "click_banner", bannerData.optString("id"));
        ((BaseActivity) ctx).trackEvent("", "", "show_banner", bannerData.optString("id"));
        // As in handleBanner, a non-empty "link" bypasses the type switch and the result comes
        // straight from handleLink.
        if(!TextUtils.isEmpty(bannerData.optString("link"))){
           return  handleLink(ctx,bannerData.optString("link"));
        }
        // optInt gives 0 for a missing type; 0, 9 and any value above 12 match no case, so the
        // method returns false.
        switch (bannerData.optInt("type")) {
            case 1://1 查看文章
                ((BaseActivity) ctx).trackEvent("banner", bannerData.optString("id"), "click_article", bannerData.optString("data_id"));
                intent = DailyArticleDetailActivity.createIntent(ctx, bannerData, bannerData.optString("data_id"));
                break;
            case 2://2 查看专题
                intent = DailyTopicDetailActivity.createIntentWithId(ctx, bannerData.toString(), bannerData.optString("data_id"));
                break;
            case 3://3.打开webview
                // The banner's "title" and "url" go to the X5 web screen; the last argument is
                // passed as null.
                intent = X5WebViewActivity.createIntent(ctx, bannerData.optString("title"), bannerData.optString("url"), null);
                break;
            case 4://4 查看课外活动
                ((BaseActivity) ctx).trackEvent("banner", bannerData.optString("id"), "click_activity", bannerData.optString("data_id"));
                intent = ActivityClassDetailActivity.createIntent(ctx, bannerData.optString("data_id"), null, 1);
                break;
            case 5://5  查看课程
                ((BaseActivity) ctx).trackEvent("banner", bannerData.optString("id"), "click_curriculum", bannerData.optString("data_id"));
                intent = ActivityClassDetailActivity.createIntent(ctx, bannerData.optString("data_id"), null, 2);
                break;
            // Goods come from the nested "data" object: its "id", "name" and "prices" become the
            // extras id, name and price.
            case 6: //查看商品
                ((BaseActivity) ctx).trackEvent("banner", bannerData.optString("id"), "click_goods", bannerData.optJSONObject("data").optString("id"));
                intent = new Intent(ctx, EShopGoodsDetailActivity.class);
                intent.putExtra("id", bannerData.optJSONObject("data").optString("id"));
                intent.putExtra("name", bannerData.optJSONObject("data").optString("name"));
                intent.putExtra("price", bannerData.optJSONObject("data").optString("prices"));
                break;
            case 7://7.商家详情
                intent = new Intent(ctx, CommunityMerchantsActivity.class);
                intent.putExtra("id", bannerData.optJSONObject("data").optString("id"));
                break;
            // Only acts when ctx is itself the MainActivity: it selects tab 1 and returns true at
            // once; from any other screen it falls through with no intent and returns false.
            case 8://8 打开首页
                if (ctx instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) ctx;
                    mainActivity.selectTab(1);
                    return true;
                }
                break;
            case 10://打开优惠列表
                intent = new Intent(ctx, PaymentCouponMastercardActivity.class);
                intent.putExtra("url", bannerData.optString("url"));
                break;
            case 11://基金会详情
                intent = new Intent(ctx, SponsorDetailActivity.class);
                intent.putExtra("source'", "banner");
                intent.putExtra("id", bannerData.optString("data_id"));
                break;
            // The token is always joined with "?", so the banner's "url" is expected to have no
            // query of its own.
            case 12://打开扫一扫优惠券
                intent = new Intent(ctx, PaymentCouponMastercardActivity.class);
                intent.putExtra("url", bannerData.optString("url") + "?token=" + UserSession.getInstance(ctx).getToken());
                break;
        }

        // A built intent is started and reported as handled; otherwise result is still false.
        if (intent != null) {
            ctx.startActivity(intent);
            return true;
        }
        return result;
    }


    /**
     * 是否是本应用服务器(AppConfig.currentBaseUrl)的地址
     */
    private static boolean isOwnServerUrl(String link) {
        // Compares hosts case-insensitively with the host of AppConfig.currentBaseUrl; an empty
        // link or one with no host gives false, e.g. host "Api.Host" matches a base host of
        // "api.host".
        String host = TextUtils.isEmpty(link) ? null : Uri.parse(link).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(AppConfig.currentBaseUrl).getHost());
    }

    /**
     * 与起始地址(startUrl)同协议同域名的链接在本网页打开, 其他网站的链接交给外部浏览器打开,
     * 不在带js接口的网页里加载
     */
    public static boolean loadSameSiteOrOpenOutside(Context ctx, WebView view, String url, String startUrl) {
        // Both the host and the scheme must match, ignoring case; a link to the same host over
        // another scheme still goes to the outside app.
        Uri target = Uri.parse(url);
        // String.valueOf turns a null startUrl into "null", which parses as a relative Uri with no
        // host, so no link can match and every link is sent outside.
        Uri start = Uri.parse(String.valueOf(startUrl));
        if (target.getHost() != null && target.getHost().equalsIgnoreCase(start.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(start.getScheme())) {
            view.loadUrl(url);
            return true;
        }
        try {
            // A link no installed app can open is caught and printed; the method still returns
            // true, as it does on every path.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean handleLink(Context ctx, String link) {
        // Runs with no callback, so actions that answer through a callback, such as
        // gotoActionSheetView or gotoUploadImage, return true without doing anything else.
        return handleLinkWithCallback(ctx, link, null);
    }

    /**
     * 处理 h5 链接里 action 参数对应的跳转
     */
    public static boolean handleLinkWithCallback(Context ctx, String link, CacheCallback callback) {
        Logger.debug("CommonEventUtil", "CommonEventUtil-link = " + link);
        boolean result = false;
        // Only non-empty links matching Patterns.WEB_URL are considered; anything else returns
        // false before the session or MainActivity is touched.
        if (TextUtils.isEmpty(link) || !Patterns.WEB_URL.matcher(link).matches()) {
            result = false;
            return result;
        }
        int userType = UserSession.getInstance(ctx).getUserType();
        MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
        Intent intent = null;
        Uri uri = Uri.parse(link);
        // action selects the target, source and source_id feed the tracking calls, and url is the
        // address to open for the web view actions.
        String action = uri.getQueryParameter("action");
        String sourName = uri.getQueryParameter("source");
        String sourId = uri.getQueryParameter("source_id");
        String url = uri.getQueryParameter("url");

        // A web link without an action returns false, which lets handleWebEvent open it as a plain
        // page.
        if (TextUtils.isEmpty(action)) {
            return result;
        }

        // Unlisted actions leave intent null and return false; cases that return early skip the
        // shared start-and-report step at the end.
        switch (action) {
            case "gotoIMMain": //跳转IM 会话
                intent = new Intent(ctx, IMUserListActivity.class);
                intent.putExtra("isManage", true); //h5进入是管理员角色
                result = true;
                break;

            // Guests get the login screen and false; logged-in users open the payment screen, with
            // isGoods set for school users (type 1), as in handleBanner case 19.
            case "gotoPayCenter": //跳转缴费中心
                if (userType == 0) {
                    openLogin(ctx);
                    result = false;
                    return result;
                } else {
                    intent = new Intent(ctx, PaymentActivity.class);
                    if (userType == 1) {
                        intent.putExtra("isGoods", true);
                    }
                    break;
                }

            // The callback is told to finish, and true is returned even when there is no callback.
            case "gotoPopFinish": //跳转返回，弹出页面
                if (callback != null) {
                    callback.onComplete();
                }
                result = true;
                return result;

            //社区 一级页面
            case "gotoCommunityHome": //跳转社区首页
                // The tab actions pass (tab, sub page) pairs to onTabSelected and close the other
                // screens: home (0,0), plaza (1,0), messages (3,0), personal centre (4,0), goods
                // (1,1), activities (1,3), courses (1,2).
                mainActivity.onTabSelected(0, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                return result;

            case "gotoCommunityPlaza": //跳转社区广场
                mainActivity.onTabSelected(1, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                return result;

            //每日学习
            case "gotoCommunityMegMain": //跳转社区消息页面
                //每日学习
                mainActivity.onTabSelected(3, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                return result;

            case "gotoPersonCenter":  //跳转个人中心
                mainActivity.onTabSelected(4, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                return result;

            //社区广场
            case "gotoCommunityPlazaGoods": //跳转社区商品
                mainActivity.onTabSelected(1, 1);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                return result;

            case "gotoCommunityPlazaActivity": //跳转社区活动
                mainActivity.onTabSelected(1, 3);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                return result;

            case "gotoCommunityPlazaCourse": //跳转社区课程
                mainActivity.onTabSelected(1, 2);
                CalberioApp.getInstance().finishAllExceptMain();
                result = true;
                return result;

            case "gotoInterview": //跳转课堂访谈
                intent = new Intent(ctx, InterViewActivity.class);
                result = true;
                break;

            //h5跳转原生
            case "gotoServiceChannel": //跳转商家详情,h5不显示，用于给js调用
                intent = new Intent(ctx, CommunityMerchantsActivity.class);
                intent.putExtra("id", uri.getQueryParameter("authorId"));
                result = true;
                break;

            case "gotoTokenWebView": //跳转网络壳,url拼接token(只拼接给本应用服务器的地址)
                String linkUrl = url;
                // The token is added only for addresses on the app's own server; other hosts keep
                // the url unchanged, e.g. an own-server "list?a=1" becomes "list?a=1&token=T".
                if (!isOwnServerUrl(linkUrl)) {
                    //其他地址不拼接token
                } else if (linkUrl.contains("?")) {
                    linkUrl = linkUrl + "&token=" + UserSession.getInstance(ctx).getToken();
                } else {
                    linkUrl = linkUrl + "?token=" + UserSession.getInstance(ctx).getToken();
                }
                intent = new Intent(ctx, BaseWebViewActivity.class);
                intent.putExtra("url", linkUrl);
                result = true;
                break;

            case "gotoParamsWebView": //跳转网络壳,url
                try {
                    String isBrowser = uri.getQueryParameter("isBrowser"); //默认0 是否是打开外部浏览器
                    // The url is first passed through TemplateFiller.fillParams, and the filled
                    // address is what gets opened.
                    String templateLink = TemplateFiller.fillParams(ctx, url); //处理url里面的模版
                    // An empty or "0" isBrowser opens the in-app web shell with barTitle,
                    // isHiddenBar and showMoreSetting passed on as strings; any other value hands
                    // the address to the system VIEW action.
                    if (TextUtils.isEmpty(isBrowser) || "0".equals(isBrowser)) {
                        intent = new Intent(ctx, BaseWebViewActivity.class);
                        intent.putExtra("url", templateLink);
                        intent.putExtra("title", uri.getQueryParameter("barTitle"));
                        intent.putExtra("isHiddenBar", uri.getQueryParameter("isHiddenBar")); //是否隐藏标题栏
                        intent.putExtra("showMoreSetting", uri.getQueryParameter("showMoreSetting")); //是否显示右边按钮
                    } else {
                        intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri wv = Uri.parse(templateLink);
                        intent.setData(wv);
                    }
                    result = true;
                } catch (Exception e) {
                    ToastUtils.showToastMessage(ctx.getString(R.string.url_invalid_address));
                    e.printStackTrace();
                    result = true;
                }
                break;

            case "gotoBaseWebView": //跳转网络壳,url
                intent = new Intent(ctx, BaseWebViewActivity.class);
                intent.putExtra("url", url);
                result = true;
                break;

            case "gotoBrowser": //跳转外部浏览器
                try {
                    intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri2 = Uri.parse(url);
                    intent.setData(uri2);
                } catch (Exception e) {
                    ToastUtils.showToastMessage("無效地址");
                    e.printStackTrace();
                }
                // result is set false here, but once the VIEW intent is started at the end it
                // becomes true.
                result = false;
                break;

            // No result is set; the action counts as handled only through the intent started at
            // the end.
            case "gotoTopicDetail": //跳转主题
                intent = DailyTopicDetailActivity.createIntentWithId(ctx, null, uri.getQueryParameter("topicId"));
                break;

            //原生要跳转h5
            case "gotoGoodsDetail": //跳转商品详情

                String goodId = uri.getQueryParameter("goodsId");
                // Goods, activity, course and article actions log a click with the link's source
                // and source_id before opening the detail screen.
                trackEvent(ctx, sourName, sourId, "click_goods", goodId);
                intent = new Intent(ctx, EShopGoodsDetailActivity.class);
                intent.putExtra("id", goodId);
                break;

            case "gotoActivityCourseDetail": //跳转活动/课程详情
                String activityId = uri.getQueryParameter("activityId");
                trackEvent(ctx, sourName, sourId, "click_curriculum", activityId);
                intent = ActivityClassDetailActivity.createIntent(ctx, activityId, null, 2);
                break;

            case "gotoActivityDetail": //跳转活动/课程详情
                activityId = uri.getQueryParameter("activityId");
                trackEvent(ctx, sourName, sourId, "click_activity", activityId);
                intent = ActivityClassDetailActivity.createIntent(ctx, activityId, null, 1);
                break;

            case "gotoArticleDetail": //跳转文章详情
                String articleId = uri.getQueryParameter("articleId");
                trackEvent(ctx, sourName, sourId, "click_article", articleId);
                intent = DailyArticleDetailActivity.createIntent(ctx, null, articleId);
                break;
            case "gotoCouponActivity": //跳转优惠列表
                // Guests get the login screen and false, and an empty url also returns false
                // before any intent is made.
                if (userType == 0) {
                    openLogin(ctx);
                    return false;
                } else {
                    UserSession session = UserSession.getInstance(ctx);
                    String token = session.getToken();
                    String schoolCode = session.getSchoolCode();
                    String locale = session.getLocaleTag();
                    String studentid = "";
                    if (session.getUserType() == 3) {
                        JSONObject jsonObject = session.getCurrentUser();
                        if (jsonObject != null && jsonObject.has("userid")) {
                            studentid = jsonObject.optString("userid");
                        }
                    }
                    if (TextUtils.isEmpty(url)) {
                        return false;
                    }
                    String urlHas = "";
                    intent = new Intent(ctx, BaseWebViewActivity.class);
                    // Own-server addresses get token, studentid and locale joined with "&"; other
                    // addresses open unchanged in the web shell.
                    urlHas = !isOwnServerUrl(url) ? url : uri.getQueryParameter("url") + "&token=" + session.getToken()
                            + "&studentid=" + studentid + "&Accept-Language=" + locale;
                    intent.putExtra("url", urlHas);
                    result = false;
                }
                break;
            case "gotoCouponCenter": //跳转优惠列表
                // The coupon settings are fetched asynchronously, so this action returns false at
                // once and the real navigation happens in onTaskResult.
                HashMap<String, Object> params = UserSession.getCouponQrcodeSettingParams();
                UserSession.getInstance(ctx).executeTask(params, new ApiTask.ResponseListener() {
                    // Only onTaskResult reacts; the start, end, progress and success callbacks are
                    // left empty.
                    @Override
                    public void onTaskStart(ApiTask.TaskType taskType) {

                    }

                    @Override
                    public void onTaskEnd(ApiTask.TaskType taskType) {

                    }

                    @Override
                    public void onTaskProgress(ApiTask.TaskType taskType, int current, int total) {

                    }

                    @Override
                    public void onTaskSuccess(ApiTask.TaskType taskType, Object careerData, Object topicData) {

                    }

                    @Override
                    public void onTaskResult(ApiTask.TaskType taskType, Object messageData) {

                        // A failed request shows its message in a dialog and nothing opens.
                        if (messageData instanceof Error) {
                            CommonEventUtil.showMessageDialog(ctx, ((Error) messageData).getMessage(), null, null);
                            return;
                        }
                        // Any result that is not a JSONObject becomes null here.
                        JSONObject jsonObject = (messageData instanceof JSONObject ? (JSONObject) messageData : null);

                        switch (taskType) {
                            case TaskType_CouponSystem_Qrcode_Setting:

                                // When isNeedCode is 1, the server's code must equal the discount
                                // code stored in the session to open the hub; otherwise the limit
                                // dialog offers the scanner. Any other isNeedCode value opens the
                                // hub directly.
                                if (jsonObject.optInt("isNeedCode") == 1) {
                                    String serverCode = jsonObject.optString("code");
                                    String localCode = UserSession.getInstance(ctx).getCouponDiscountCode();
                                    if (serverCode.equals(localCode)) {
                                        openCouponsHub(ctx);
                                    } else {
                                        showCouponLimitDialog(ctx);
                                    }
                                } else {
                                    openCouponsHub(ctx);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                return false;

            case "gotoCouponBindMasterCard": //跳转绑定Mastercard优惠
                intent = new Intent(ctx, PaymentCouponMastercardActivity.class);
                intent.putExtra("url", url);
                break;

            case "gotoLibraryBook": //跳转在线图书馆列表页
                intent = new Intent(ctx, LibraryIndexActivity.class);
                break;

            case "gotoScanQRCode": //跳转扫一扫
                // subAction "attendanceClockin" sets checkType 0 and "attendanceDetail" sets
                // checkType 1, both with getCheckin; any other value, including none, sets
                // getNotice and passes subAction on as it is.
                String subAction = uri.getQueryParameter("subAction");
                intent = new Intent(ctx, MipcaActivityCapture.class);

                if ("attendanceClockin".equals(subAction)) {
                    //扫码打开行政考勤签到
                    intent.putExtra("getCheckin", true);
                    intent.putExtra("checkType", 0);
                } else if ("attendanceDetail".equals(subAction)) {
                    intent.putExtra("getCheckin", true);
                    intent.putExtra("checkType", 1);
                } else {
                    intent.putExtra("getNotice", true);
                    intent.putExtra("subAction", subAction);
                }
                break;
            case "gotoAiPhotoAlbum": //跳转智能相册
                intent = new Intent(ctx, AiPhotoIndexActivity.class);
                break;

            case "gotoAttendanceClockin": //跳转考勤签到页面
                intent = new Intent(ctx, AttendacceCheckInActivity.class);
                // defaultIndex is passed on as the raw query string, not as a number.
                intent.putExtra("defaultIndex", uri.getQueryParameter("defaultIndex"));
                break;

            case "gotoActionSheetView": //h5底部弹出
                if (callback != null) {
                    try {
                        // The "items" parameter must be a JSON array; a parse error is printed and
                        // skipped, and true is returned either way.
                        String items = uri.getQueryParameter("items");
                        String callbackURL = uri.getQueryParameter("callback");
                        JSONArray menuArray = new JSONArray(items);
                        callback.onArrayResult(menuArray, callbackURL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;

            case "gotoUploadImage":
                if (callback != null) {
                    String callbackURL = uri.getQueryParameter("callback");
                    // The callback URL and maxCount are passed on as raw strings.
                    String maxCount = uri.getQueryParameter("maxCount");
                    callback.onPairResult(callbackURL, maxCount);
                }
                result = true;
                return result;

            case "gotoUploadFile":
                if (callback != null) {
                    String callbackURL = uri.getQueryParameter("callback");
                    // The callback URL is handed to callback.onError.
                    callback.onError(callbackURL);
                }
                result = true;
                return result;

            case "gotoSponsorMain":// 基金会详情
                intent = new Intent(ctx, SponsorDetailActivity.class);
                intent.putExtra("id", uri.getQueryParameter("sponsorId"));
                result = true;
                break;

            case "gotoAssetManagement": //资产管理
                intent = new Intent(ctx, AssetsIndexActivity.class);
                result = true;
                break;
        }
        // Shared end step: a built intent is started and the link counts as handled.
        if (intent != null) {
            ctx.startActivity(intent);
            result = true;
        }

        return result;
    }

    public static void handleWebEvent(Context ctx, WebView wv, String link, CacheCallback callback) {
        // The fragment checks below run in order and the first match returns, so a link containing
        // "paycentre?" never reaches the later checks; any exception is printed and swallowed.
        try {
            String winindexStr;
            Intent intent;
            Logger.debug("dealWebEvent", "dealWebEvent=" + link);
            int userType = UserSession.getInstance(ctx).getUserType();
            //缴费中心pay
            if (link.contains("paycentre?")) {
                // Logged-in users get winindex "1" to currentItem 1, "2" to 0, "3" to 2, "4" to 3
                // and "5" to the bank card screen; other values open nothing but still return.
                // Guests see the login dialog instead.
                if (userType != 0) {
                    winindexStr = MiscUtils.extractUrlParam(link, "winindex");
                    intent = null;
                    switch (winindexStr) {
                        case "1": //缴费中心
                            intent = new Intent(ctx, PaymentActivity.class);
                            intent.putExtra("currentItem", 1);
                            break;
                        case "2": //学费充值
                            intent = new Intent(ctx, PaymentActivity.class);
                            intent.putExtra("currentItem", 0);
                            break;
                        case "3": //支付订单
                            intent = new Intent(ctx, PaymentActivity.class);
                            intent.putExtra("currentItem", 2);
                            break;
                        case "4": //缴费记录
                            intent = new Intent(ctx, PaymentActivity.class);
                            intent.putExtra("currentItem", 3);
                            break;
                        case "5": //银行卡缴费界面
                            intent = new Intent(ctx, BankCardActivity.class);
                            break;
                    }

                    if (intent != null) {
                        ctx.startActivity(intent);
                    }
                    return;
                }
                showLoginDialog(ctx); //登陆dialog
                return;
            }

            //社区 一级页面
            if (link.contains("calberio/community")) {
                //选中本活系统页面的社区tab page
                MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                // The community fragment selects tab (0,0); "calberio/daily" and
                // "calberio/mycentre" below select (3,0) and (4,0) the same way.
                mainActivity.onTabSelected(0, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                return;
            }

            //每日学习
            if (link.contains("calberio/daily")) {
                //选中本活系统页面每日学习tab page
                MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                mainActivity.onTabSelected(3, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                return;
            }

            if (link.contains("calberio/mycentre")) {
                //选中本活系统页面我的中心tab
                MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                mainActivity.onTabSelected(4, 0);
                CalberioApp.getInstance().finishAllExceptMain();
                return;
            }

            //社区广场 三级页面
            if (link.contains("plaza?")) {
                Activity activity = CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                int pageIndex = 0;
                // winindex "1" to "4" maps to plaza sub pages 0 to 3; any other value keeps sub
                // page 0.
                winindexStr = MiscUtils.extractUrlParam(link, "winindex");
                switch (winindexStr) {
                    case "1":
                        pageIndex = 0;
                        break;
                    case "2":
                        pageIndex = 1;
                        break;
                    case "3":
                        pageIndex = 2;
                        break;
                    case "4"://整合活动课堂
                        pageIndex = 3;
                        break;
                }
                //选中本活系统页面社区tab page
                if (activity != null && (activity instanceof MainActivity)) {
                    ((MainActivity) activity).onTabSelected(1, pageIndex);
                    CalberioApp.getInstance().finishAllExceptMain();
                }
                return;
            }


            // usertype "1", "2", "3" and "5" map through idIndex 0 to 3 to identify 1, 2, 3 and 5,
            // e.g. usertype=5 gives idIndex 3 and identify 5; any other value gives -1, so no
            // identify extra is set, but the login screen still opens with isSwitchAccount set.
            if (link.contains("login?")) {
                intent = new Intent(ctx, LoginActivity.class);
                intent.putExtra("isSwitchAccount", true);
                int idIndex = 0;
                String userType_str = MiscUtils.extractUrlParam(link, "usertype");
                switch (userType_str) {
                    case "1"://校园用户
                        idIndex = 0;
                        break;
                    case "2":
                        idIndex = 1;
                        break;
                    case "3":
                        idIndex = 2;
                        break;
                    case "5"://整合亲子用户
                        idIndex = 3;
                        break;
                    default:
                        idIndex = -1;
                        break;
                }
                switch (idIndex) {
                    case 0:
                        intent.putExtra("identify", 1);
                        break;
                    case 1:
                        intent.putExtra("identify", 2);
                        break;
                    case 2:
                        intent.putExtra("identify", 3);
                        break;
                    case 3:
                        intent.putExtra("identify", 5);
                        break;
                }
                ctx.startActivity(intent);
                return;
            }

            // Any link containing "enroll" anywhere opens parent registration.
            if (link.contains("enroll")) {
                intent = new Intent(ctx, ParentRegisterActivity.class);
                ctx.startActivity(intent);
                return;
            }

            // Only links no earlier check matched reach this point; a web link that
            // handleLinkWithCallback did not handle opens in the in-app WebView when inappwebview
            // is "1" and in the external browser otherwise.
            boolean result = handleLinkWithCallback(ctx, link, callback);
            //如果是链接
            if (Patterns.WEB_URL.matcher(link).matches() && !result) {
                String inWebView = MiscUtils.extractUrlParam(link, "inappwebview");
                if (!TextUtils.isEmpty(inWebView) && inWebView.equals("1")) {
                    intent = new Intent(ctx, WebViewActivity.class);
                    intent.putExtra("url", link);
                    ctx.startActivity(intent);
                } else {
                    //默认外部浏览器打开
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    ctx.startActivity(intent);
                }
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    public static void openCouponsHub(Context ctx) {
        // Builds the same hub address as handleBanner case 20, but studentid is always the
        // session's user id, whatever the user type.
        UserSession session = UserSession.getInstance(ctx);
        String parentId = session.getUserId();
        String token = session.getToken();
        String schoolCode = session.getSchoolCode();
        String locale = session.getLocaleTag();

        Intent intent = new Intent(ctx, CouponsHubActivity.class);
        String url = AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid=" +
                parentId + "&Accept-Language=" + locale + "&version=" + AndroidUtils.getVersionCode(ctx);
        intent.putExtra("url", url);
        ctx.startActivity(intent);

    }


    /**
     * Forwards to the activity's trackEvent; ctx must be a BaseActivity or the cast throws
     * ClassCastException.
     */
    public static void trackEvent(Context ctx, String sourName, String sourId, String actionName, String data_id) {
        ((BaseActivity) ctx).trackEvent(sourName, sourId, actionName, data_id);
    }

    /**
     * Shows content in a MsgDialog, attaching the confirm and cancel listeners only when they are
     * given; any error while building or showing the dialog is printed and swallowed.
     */
    public static void showMessageDialog(Context ctx, String content, MsgDialog.ConfirmCallback confirmCallback, MsgDialog.CancelCallback cancelCallback) {
        try {
            MsgDialog msgDialog = new MsgDialog(ctx, null, null, content);
            if (confirmCallback != null) {
                msgDialog.setConfirmListener(confirmCallback);
            }
            if (cancelCallback != null) {
                msgDialog.setCancelListener(cancelCallback);
            }
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the login screen with no extras, unlike the "login?" path in handleWebEvent, which
     * adds isSwitchAccount and identify.
     */
    public static void openLogin(Context ctx) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Shows a dismissible prompt: tapping outside or the close button dismisses it, and the login
     * button opens the login screen and then dismisses it; once shown, the window gets 320dp
     * (converted to pixels) and centre gravity through AndroidUtils.setDialogWindowParams.
     */
    public static void showLoginDialog(Context ctx) {

        Dialog dialog = new Dialog(ctx, R.style.AwardDialog);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin(ctx);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, ctx, DensityUtils.dipToPx(ctx, 320.0F), Gravity.CENTER);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing scanner in the task come to the top by finishing
     * the screens above it; getNotice selects the same mode as gotoScanQRCode without a subAction.
     */
    private static void openScanner(Context ctx) {
        Intent intent = new Intent(ctx, MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("getNotice", true);
        ctx.startActivity(intent);
    }
    /**
     * The confirm button carries the cancel label and does nothing, while the cancel button
     * carries the go-scan label and opens the scanner; errors while building the dialog are
     * printed and swallowed.
     */
    protected static void showCouponLimitDialog(Context ctx) {
        try {
            MsgDialog msgDialog = new MsgDialog(ctx, null, null, ctx.getString(R.string.coupon_discout_limit_tip));
            msgDialog.setConfirmText(ctx.getString(R.string.cancel));
            msgDialog.setCancelText(ctx.getString(R.string.coupon_go_scan));
            msgDialog.setConfirmListener(() -> {
                //do nothing
            });
            msgDialog.setCancelListener(() -> {
                openScanner(ctx);
            });
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
