// Stand-in for the Tencent Cloud COS SDK (cannot be had here): transfer options (uploads here go in one piece).
package com.tencent.cos.xml.transfer;

public class TransferConfig {
    public static class Builder {
        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
