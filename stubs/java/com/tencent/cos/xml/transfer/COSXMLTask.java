// Stand-in for the Tencent Cloud COS SDK (cannot be had here): a transfer and its listeners.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

/**
 * Keeps a transfer's listeners and state and calls them as the transfer moves; unlike the SDK's
 * task it has no pause, resume or cancel.
 */
public abstract class COSXMLTask {
    protected CosXmlProgressListener progressListener;
    protected CosXmlResultListener resultListener;
    protected TransferStateListener stateListener;
    protected TransferState state = TransferState.WAITING;

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        resultListener = listener;
    }

    public void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
    }

    protected void changeState(TransferState newState) {
        state = newState;
        if (stateListener != null) stateListener.onStateChanged(newState);
    }

    protected void progress(long complete, long target) {
        if (progressListener != null) progressListener.onProgress(complete, target);
    }

    protected void succeed(CosXmlRequest request, CosXmlResult result) {
        changeState(TransferState.COMPLETED);
        if (resultListener != null) resultListener.onSuccess(request, result);
    }

    protected void fail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
        changeState(TransferState.FAILED);
        if (resultListener != null) resultListener.onFail(request, clientException, serviceException);
    }
}
