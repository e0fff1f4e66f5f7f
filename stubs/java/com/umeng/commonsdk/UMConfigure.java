// Stand-in for Umeng's common SDK (its obfuscated classes fail bytecode verification under Robolectric): keeps the settings given.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    private static String appKey;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
    }

    public static boolean isInit() {
        return appKey != null;
    }
}
