// Stand-in for Tencent VOD's UGC upload result (see TXUGCPublish): code 0 = uploaded, with the video's url.
package hk.beldelix.videoupload.publish;

public class PublishResult {
    public int code;
    public String url;
}
