// Stand-in for the Tencent SuperPlayer kit (cannot be had here): what to play, a URL or a VOD file.
package com.tencent.liteav.demo.play;

public class SuperPlayerModel {
    public int appId;
    public String url;
    public String title;
    public SuperPlayerVideoId videoId;
}
