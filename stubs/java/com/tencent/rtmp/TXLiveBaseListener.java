// Stand-in for Tencent LiteAV (cannot be had here): told how the player licence was checked.
package com.tencent.rtmp;

public abstract class TXLiveBaseListener {
    public void onLicenceLoaded(int result, String reason) {
    }
}
