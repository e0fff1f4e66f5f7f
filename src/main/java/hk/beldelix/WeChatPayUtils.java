package hk.beldelix;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Hands a server-prepared WeChat order to the WeChat app. The result comes back through the
 * WeChat SDK's pay callback activity.
 */
public class WeChatPayUtils {

    /**
     * data holds the order fields of WeChat's app payment: appid, partnerid, prepayid, noncestr,
     * timestamp, package and sign. Nothing is sent when data is null.
     */
    public static void pay(Activity activity, JSONObject data) {
        if (data == null) return;
        IWXAPI api = WXAPIFactory.createWXAPI(activity, data.optString("appid"), false);
        api.registerApp(data.optString("appid"));
        PayReq req = new PayReq();
        req.appId = data.optString("appid");
        req.partnerId = data.optString("partnerid");
        req.prepayId = data.optString("prepayid");
        req.nonceStr = data.optString("noncestr");
        req.timeStamp = data.optString("timestamp");
        req.packageValue = data.optString("package");
        req.sign = data.optString("sign");
        api.sendReq(req);
    }
}
