// Stand-in for the Tencent Cloud COS SDK (cannot be had here): bytes sent so far of the total.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
