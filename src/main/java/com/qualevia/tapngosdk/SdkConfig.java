package com.qualevia.tapngosdk;

import app.device.DeviceInfo;

public class SdkConfig {
    public static final int SDK_LEVEL = 1;
    /**
     * volatile, so a change made on one thread is seen when request URLs are built on network
     * threads.
     */
    private static volatile boolean sandboxMode = false;

    public static String getSdkVersion() {
        return DeviceInfo.getSdkVersion();
    }

    public static boolean isSandboxMode() {
        return sandboxMode;
    }

    public static void setSandboxMode(boolean sandboxMode) {
        SdkConfig.sandboxMode = sandboxMode;
    }
}
