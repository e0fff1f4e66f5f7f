// Stand-in for the Tencent IM SDK v2 (cannot be had here): the conversations of each user of the run, kept in
// memory, with unread counts and pinning; the logged-in user's listeners hear of every change.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversations exist only in memory for the run and are never synced with a server, so
 * conversation listeners are never sent onSyncServerStart, onSyncServerFinish or
 * onSyncServerFailed as they are by the SDK after login; they hear only of new or changed
 * conversations and of the total unread count.
 */
public class V2TIMConversationManager {
    static final V2TIMConversationManager instance = new V2TIMConversationManager();
    private final Map<String, Map<String, V2TIMConversation>> byUser = new HashMap<>();
    private final List<V2TIMConversationListener> listeners = new ArrayList<>();

    Map<String, V2TIMConversation> conversationsOf(String user) {
        Map<String, V2TIMConversation> map = byUser.get(user);
        if (map == null) byUser.put(user, map = new LinkedHashMap<>());
        return map;
    }

    /** Null (after an error report) when nobody is logged in. */
    private Map<String, V2TIMConversation> mine(V2TIMValueCallback<?> callback) {
        String user = V2TIMManager.getInstance().getLoginUser();
        if (user == null) {
            V2TIMMainThread.post(() -> callback.onError(V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in"));
            return null;
        }
        return conversationsOf(user);
    }

    /** Adds a message to owner's conversation with peer and tells the listeners if owner is logged in. */
    void deliver(String owner, String peer, V2TIMMessage msg, boolean unread) {
        Map<String, V2TIMConversation> map = conversationsOf(owner);
        V2TIMConversation conversation = map.get("c2c_" + peer);
        boolean isNew = conversation == null;
        if (isNew) map.put("c2c_" + peer, conversation = new V2TIMConversation(peer));
        conversation.messages.add(msg);
        if (unread) conversation.unreadCount++;
        if (owner.equals(V2TIMManager.getInstance().getLoginUser())) {
            notifyChanged(conversation, isNew, unread);
        }
    }

    void notifyChanged(V2TIMConversation conversation, boolean isNew, boolean unreadChanged) {
        List<V2TIMConversation> list = Collections.singletonList(conversation);
        long total = 0;
        for (V2TIMConversation c : conversationsOf(V2TIMManager.getInstance().getLoginUser()).values()) {
            total += c.unreadCount;
        }
        final long unread = total;
        for (V2TIMConversationListener listener : new ArrayList<>(listeners)) {
            V2TIMMainThread.post(() -> {
                if (isNew) listener.onNewConversation(list);
                else listener.onConversationChanged(list);
                if (unreadChanged) listener.onTotalUnreadMessageCountChanged(unread);
            });
        }
    }

    public void addConversationListener(V2TIMConversationListener listener) {
        listeners.add(listener);
    }

    public void removeConversationListener(V2TIMConversationListener listener) {
        listeners.remove(listener);
    }

    /** Pinned conversations first, then the one with the newest last message; nextSeq is the offset. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        // The result here carries no next cursor or finished flag as the SDK's result does, so a
        // caller pages by adding up what it has already read: with count 20, pass nextSeq 0, then
        // 20, then 40, until a page comes back shorter than count.
        Map<String, V2TIMConversation> map = mine(callback);
        if (map == null) return;
        List<V2TIMConversation> list = new ArrayList<>(map.values());
        Collections.sort(list, (a, b) -> {
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            return Long.compare(time(b), time(a));
        });
        int from = (int) Math.min(nextSeq, list.size());
        V2TIMConversationResult result = new V2TIMConversationResult(
                new ArrayList<>(list.subList(from, (int) Math.min((long) from + count, list.size()))));
        V2TIMMainThread.post(() -> callback.onSuccess(result));
    }

    private static long time(V2TIMConversation c) {
        V2TIMMessage last = c.getLastMessage();
        return last == null ? 0 : last.timestamp;
    }

    /** The conversations among conversationIDList that exist. */
    public void getConversationList(List<String> conversationIDList, V2TIMValueCallback<List<V2TIMConversation>> callback) {
        Map<String, V2TIMConversation> map = mine(callback);
        if (map == null) return;
        List<V2TIMConversation> list = new ArrayList<>();
        for (String id : conversationIDList) {
            if (map.containsKey(id)) list.add(map.get(id));
        }
        V2TIMMainThread.post(() -> callback.onSuccess(list));
    }

    /** A conversation that holds no message yet is answered empty and not kept. */
    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        Map<String, V2TIMConversation> map = mine(callback);
        if (map == null) return;
        if (conversationID == null || !conversationID.startsWith("c2c_")) {
            V2TIMMainThread.post(() -> callback.onError(V2TIMManager.ERR_INVALID_PARAMETERS, "invalid conversationID"));
            return;
        }
        V2TIMConversation found = map.get(conversationID);
        V2TIMConversation conversation = found != null ? found : new V2TIMConversation(conversationID.substring(4));
        V2TIMMainThread.post(() -> callback.onSuccess(conversation));
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        String user = V2TIMManager.getInstance().getLoginUser();
        V2TIMConversation conversation = user == null ? null : conversationsOf(user).get(conversationID);
        if (conversation == null) {
            V2TIMMainThread.post(() -> callback.onError(user == null ? V2TIMManager.ERR_SDK_NOT_LOGGED_IN
                    : V2TIMManager.ERR_INVALID_PARAMETERS, user == null ? "not logged in" : "conversation not found"));
            return;
        }
        conversation.pinned = isPinned;
        notifyChanged(conversation, false, false);
        V2TIMMainThread.post(callback::onSuccess);
    }
}
