// Stand-in for TUIKit's TUIConversation (cannot be had here): a conversation as the conversation list shows it.
package com.tencent.qcloud.tuikit.tuiconversation.bean;

import com.tencent.imsdk.v2.V2TIMConversation;

public class ConversationInfo {
    private final V2TIMConversation conversation;

    public ConversationInfo(V2TIMConversation conversation) {
        this.conversation = conversation;
    }

    public V2TIMConversation getConversation() {
        return conversation;
    }

    /** The other user's ID. */
    public String getId() {
        return conversation.getUserID();
    }
}
