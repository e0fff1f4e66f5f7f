// Stand-in for the Tencent SuperPlayer kit (cannot be had here): a VOD file and its play sign.
package com.tencent.liteav.demo.play;

public class SuperPlayerVideoId {
    public String fileId;
    public String pSign;
}
