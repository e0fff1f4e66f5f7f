// Stand-in for the Tencent Cloud COS SDK (cannot be had here): told of each stage of a transfer.
package com.tencent.cos.xml.transfer;

public interface TransferStateListener {
    void onStateChanged(TransferState state);
}
