// Stand-in for the Tencent IM SDK v2 (cannot be had here): file of a file message.
package com.tencent.imsdk.v2;

public class V2TIMFileElem {
    private final String fileName;

    V2TIMFileElem(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
