// Stand-in for TUIKit's TUIChat (cannot be had here): turns IM messages into message beans and display texts,
// with the app's custom message types registered by businessID.
package com.tencent.qcloud.tuikit.tuichat;

import android.content.Context;
import android.util.Log;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuikit.tuichat.bean.message.CustomUserBanMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.CustomUserBanMessageHolder;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.MessageContentHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class TUIChatService {
    public static final String SERVICE_NAME = "TUIChatService";
    private static final TUIChatService instance = new TUIChatService();
    private final Map<String, Class<? extends TUIMessageBean>> customBeans = new HashMap<>();
    private final Map<Class<? extends TUIMessageBean>, Class<? extends MessageContentHolder>> holders = new HashMap<>();

    private TUIChatService() {
        addCustomMessage("user_ban", CustomUserBanMessageBean.class, CustomUserBanMessageHolder.class);
    }

    public static TUIChatService getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return TUILogin.getAppContext();
    }

    public void addCustomMessage(String businessID, Class<? extends TUIMessageBean> bean, Class<? extends MessageContentHolder> holder) {
        customBeans.put(businessID, bean);
        holders.put(bean, holder);
    }

    public Object onCall(String method, Map<String, Object> param) {
        if ("getDisplayString".equals(method)) {
            return parseMessage((V2TIMMessage) param.get("v2TIMMessage")).getExtra();
        }
        Log.e(SERVICE_NAME, "no method " + method);
        return null;
    }

    /** The bean of a registered custom message type, otherwise a bean that shows the text (or "not supported"). */
    public TUIMessageBean parseMessage(V2TIMMessage msg) {
        TUIMessageBean bean = null;
        if (msg.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
            try {
                Class<? extends TUIMessageBean> type = customBeans.get(
                        new JSONObject(new String(msg.getCustomElem().getData())).optString("businessID"));
                if (type != null) bean = type.getDeclaredConstructor().newInstance();
            } catch (JSONException | ReflectiveOperationException e) {
                Log.w(SERVICE_NAME, "custom message not parsed", e);
            }
        }
        // Image, sound, video, file and other non-text messages all fall through to this text bean
        // and show the not-supported text, where TUIChat has a bean of its own for each of those
        // kinds.
        if (bean == null) bean = new TextMessageBean();
        bean.setV2TIMMessage(msg);
        return bean;
    }

    /** The holder class registered for the bean, or null for plain text. */
    public Class<? extends MessageContentHolder> getHolderClass(TUIMessageBean bean) {
        return holders.get(bean.getClass());
    }

    static class TextMessageBean extends TUIMessageBean {
        @Override
        public String onGetDisplayString() {
            return getExtra();
        }

        @Override
        public void onProcessMessage(V2TIMMessage msg) {
            setExtra(msg.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT
                    ? msg.getTextElem().getText() : getAppContext().getString(R.string.no_support_msg));
        }
    }
}
