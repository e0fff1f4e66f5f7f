// Stand-in for the Tencent Cloud COS SDK (cannot be had here): an upload that failed on this side.
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public static final int INVALID_ARGUMENT = 10000;
    public static final int IO_ERROR = 10003;
    public final int errorCode;

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
