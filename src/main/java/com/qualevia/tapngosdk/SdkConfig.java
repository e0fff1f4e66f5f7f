package com.qualevia.tapngosdk;

import app.device.DeviceInfo;

import java.util.Locale;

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

    /**
     * Language of the wallet's pages: "zh" for a Chinese device locale, otherwise "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage().equals("zh") ? "zh" : "en";
    }

    /**
     * Client version sent as sdkVer with the pay-auth request.
     */
    public static String getClientInfo() {
        return getSdkVersion();
    }

    public static boolean isSandboxMode() {
        return sandboxMode;
    }

    public static void setSandboxMode(boolean sandboxMode) {
        SdkConfig.sandboxMode = sandboxMode;
    }
}
