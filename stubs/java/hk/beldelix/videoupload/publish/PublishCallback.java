// Stand-in for Tencent VOD's UGC upload listener (see TXUGCPublish).
package hk.beldelix.videoupload.publish;

public interface PublishCallback {
    void onProgress(long uploadBytes, long totalBytes);

    void onResult(PublishResult result);
}
