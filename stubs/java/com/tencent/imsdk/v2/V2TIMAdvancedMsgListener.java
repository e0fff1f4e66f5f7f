// Stand-in for the Tencent IM SDK v2 (cannot be had here): told of each message delivered to the logged-in user.
package com.tencent.imsdk.v2;

public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {
    }
}
