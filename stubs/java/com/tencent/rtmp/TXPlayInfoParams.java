// Stand-in for Tencent LiteAV (cannot be had here): a VOD file by app ID, file ID and play sign.
package com.tencent.rtmp;

public class TXPlayInfoParams {
    final int appId;
    final String fileId;
    final String pSign;

    public TXPlayInfoParams(int appId, String fileId, String pSign) {
        this.appId = appId;
        this.fileId = fileId;
        this.pSign = pSign;
    }
}
