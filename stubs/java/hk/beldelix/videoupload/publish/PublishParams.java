// Stand-in for Tencent VOD's UGC upload parameters (see TXUGCPublish): the upload signature and the local file.
package hk.beldelix.videoupload.publish;

public class PublishParams {
    public String signData;
    public String filePath;
}
