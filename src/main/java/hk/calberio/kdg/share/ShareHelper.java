package hk.calberio.kdg.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hk.calberio.kdg.R;

/**
 * Shares a link to Facebook (its web share page), WeChat (chat or moments, through the WeChat SDK)
 * or WhatsApp, and starts a third-party sign-in. Only the WeChat sign-in can be started here: its
 * reply comes back through WXEntryActivity. The Facebook and Google sign-in services are not part of
 * the app, so they only tell the user that they are not available.
 */
public class ShareHelper {
    // Same placeholder app id as WXEntryActivity.
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    public static void shareToFacebook(Context context, String url, String content, String title) {
        openLink(context, "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url));
    }

    public static void shareToWechat(Context context, String url, String content, String title, String imageUrl) {
        sendToWechat(context, url, content, title, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareToWechatGroup(Context context, String url, String content, String title, String imageUrl) {
        sendToWechat(context, url, content, title, SendMessageToWX.Req.WXSceneTimeline);
    }

    public static void shareToWhatsapp(Context context, String content, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, (content == null ? "" : content + " ") + url);
        start(context, intent, R.string.share_app_not_installed);
    }

    /**
     * platform is "Wechat", "Facebook" or "Google".
     */
    public static void login(Context context, String platform) {
        if ("Wechat".equals(platform)) {
            IWXAPI api = wechatApi(context);
            if (api != null) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "login";
                api.sendReq(req);
            }
            return;
        }
        Toast.makeText(context, R.string.share_login_unavailable, Toast.LENGTH_SHORT).show();
    }

    private static void sendToWechat(Context context, String url, String content, String title, int scene) {
        IWXAPI api = wechatApi(context);
        if (api == null) {
            return;
        }
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = title;
        msg.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Null, after telling the user, when WeChat is not installed.
     */
    private static IWXAPI wechatApi(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.share_app_not_installed, Toast.LENGTH_SHORT).show();
            return null;
        }
        api.registerApp(WECHAT_APP_ID);
        return api;
    }

    private static void openLink(Context context, String link) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), R.string.url_error);
    }

    private static void start(Context context, Intent intent, int failText) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
        }
    }
}
