// Stand-in for the Tencent IM SDK v2 (cannot be had here): creates, sends, lists, marks read and searches the
// run's one-to-one messages in memory. A message is kept once in the sender's and once in the receiver's
// conversation; the receiver's listeners hear of it when the receiver is the logged-in user.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Each message is stored and delivered within the sending call, with no network. sendMessage
 * ignores priority and onlineUserOnly, so a message sent as online-only is still stored and
 * appears in both users' histories; the SDK delivers such a message only to users who are online
 * at that moment and does not keep it in history.
 */
public class V2TIMMessageManager {
    static final V2TIMMessageManager instance = new V2TIMMessageManager();
    private final List<V2TIMAdvancedMsgListener> listeners = new ArrayList<>();
    private long nextId = 1;

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.add(listener);
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.remove(listener);
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT);
        msg.textElem = new V2TIMTextElem(text);
        return msg;
    }

    public V2TIMMessage createCustomMessage(byte[] data) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM);
        msg.customElem = new V2TIMCustomElem(data);
        return msg;
    }

    /** Sends as the logged-in user; group messages are not kept. */
    public String sendMessage(V2TIMMessage msg, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMValueCallback<V2TIMMessage> callback) {
        String user = V2TIMManager.getInstance().getLoginUser();
        if (user == null) {
            V2TIMMainThread.post(() -> callback.onError(V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in"));
            return null;
        }
        if (receiver == null || receiver.isEmpty()) {
            V2TIMMainThread.post(() -> callback.onError(V2TIMManager.ERR_INVALID_PARAMETERS, "receiver is empty"));
            return null;
        }
        if (offlinePushInfo != null) msg.offlinePushInfo = offlinePushInfo;
        serverSendMessage(user, receiver, msg);
        V2TIMMainThread.post(() -> callback.onSuccess(msg));
        return msg.msgID;
    }

    /**
     * What the IM server's REST "sendmsg" does: delivers msg from any account to another (the app's backend
     * sends its notices, e.g. user_ban, this way).
     */
    public void serverSendMessage(String fromUserID, String toUserID, V2TIMMessage msg) {
        msg.msgID = fromUserID + "-" + (nextId++);
        msg.sender = fromUserID;
        msg.userID = toUserID;
        msg.self = true;
        msg.timestamp = System.currentTimeMillis() / 1000;
        V2TIMConversationManager conversations = V2TIMConversationManager.instance;
        conversations.deliver(fromUserID, toUserID, msg, false);
        if (toUserID.equals(fromUserID)) return;
        V2TIMMessage received = msg.copy();
        received.userID = fromUserID;
        received.self = false;
        conversations.deliver(toUserID, fromUserID, received, true);
        if (toUserID.equals(V2TIMManager.getInstance().getLoginUser())) {
            for (V2TIMAdvancedMsgListener listener : new ArrayList<>(listeners)) {
                V2TIMMainThread.post(() -> listener.onRecvNewMessage(received));
            }
        }
    }

    /** Up to count messages with userID that came before lastMsg (or the newest), newest first. */
    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg,
                                         V2TIMValueCallback<List<V2TIMMessage>> callback) {
        String user = V2TIMManager.getInstance().getLoginUser();
        if (user == null) {
            V2TIMMainThread.post(() -> callback.onError(V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        V2TIMConversation conversation = V2TIMConversationManager.instance.conversationsOf(user).get("c2c_" + userID);
        List<V2TIMMessage> list = new ArrayList<>();
        if (conversation != null) {
            // lastMsg is found by object identity, since V2TIMMessage does not override equals, so
            // it must be a message object held in this conversation; any other object, even one
            // with the same msgID, gives the newest page again.
            int end = lastMsg == null ? conversation.messages.size() : conversation.messages.indexOf(lastMsg);
            if (end < 0) end = conversation.messages.size();
            list.addAll(conversation.messages.subList(Math.max(0, end - count), end));
            Collections.reverse(list);
        }
        V2TIMMainThread.post(() -> callback.onSuccess(list));
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        String user = V2TIMManager.getInstance().getLoginUser();
        if (user == null) {
            if (callback != null) V2TIMMainThread.post(() -> callback.onError(V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        V2TIMConversation conversation = V2TIMConversationManager.instance.conversationsOf(user).get("c2c_" + userID);
        if (conversation != null && conversation.unreadCount > 0) {
            conversation.unreadCount = 0;
            V2TIMConversationManager.instance.notifyChanged(conversation, false, true);
        }
        if (callback != null) V2TIMMainThread.post(callback::onSuccess);
    }

    /**
     * Messages of the logged-in user whose text or file name holds any of the keywords (ignoring case), grouped
     * by conversation; the pages run over the conversations.
     */
    public void searchLocalMessages(V2TIMMessageSearchParam param, V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        String user = V2TIMManager.getInstance().getLoginUser();
        if (user == null) {
            V2TIMMainThread.post(() -> callback.onError(V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        List<V2TIMMessageSearchResultItem> items = new ArrayList<>();
        for (V2TIMConversation conversation : V2TIMConversationManager.instance.conversationsOf(user).values()) {
            List<V2TIMMessage> hits = new ArrayList<>();
            for (V2TIMMessage msg : conversation.messages) {
                if (matches(msg, param.keywordList)) hits.add(msg);
            }
            if (!hits.isEmpty()) items.add(new V2TIMMessageSearchResultItem(conversation.getConversationID(), hits));
        }
        int from = Math.min(param.pageIndex * param.pageSize, items.size());
        V2TIMMessageSearchResult result = new V2TIMMessageSearchResult(items.size(),
                new ArrayList<>(items.subList(from, Math.min(from + param.pageSize, items.size()))));
        V2TIMMainThread.post(() -> callback.onSuccess(result));
    }

    private static boolean matches(V2TIMMessage msg, List<String> keywords) {
        String content = msg.textElem != null ? msg.textElem.getText() : msg.fileElem != null ? msg.fileElem.getFileName() : null;
        if (content == null) return false;
        content = content.toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            if (keyword != null && !keyword.isEmpty() && content.contains(keyword.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
