/*
 * Turns a custom IM message carrying a ban state into display text. JSON is read from the custom
 * element's bytes and the ban status, message id and user id are stored. The status picks one of
 * two texts, which becomes both the display string and the message extra.
 */
package com.tencent.qcloud.tuikit.tuichat.bean.message;

import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuikit.tuichat.R;
import com.tencent.qcloud.tuikit.tuichat.TUIChatService;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomUserBanMessageBean extends TUIMessageBean {
    public String text;
    public int banStatus;
    public String messageId;
    public String userId;

    public String getText() {
        return text;
    }
    @Override
    public String onGetDisplayString() {
        return text;
    }
    @Override
    public void onProcessMessage(V2TIMMessage v2TIMMessage) {
        // Default text; it stays in place if the data is not valid JSON.
        text = TUIChatService.getAppContext().getString(R.string.no_support_msg);
        String data = new String(v2TIMMessage.getCustomElem().getData());
        try {
            JSONObject data_node = new JSONObject(data);
            banStatus = data_node.optInt("banStatus");
            messageId = data_node.optString("messageId");
            userId = data_node.optString("userId");
            // optInt returns 0 when the key is missing. So only a status of exactly 2 gives the
            // "conversation opened" text, and any other value, such as 0 or 1, gives "conversation
            // ended".
            if (banStatus == 2) {
                text = "對話已開啟";
            } else {
                text = "對話已結束";
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setExtra(text);
    }

}
