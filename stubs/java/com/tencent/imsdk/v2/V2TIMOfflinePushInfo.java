// Stand-in for the Tencent IM SDK v2 (cannot be had here): push text that goes with a message.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
    private String desc;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
