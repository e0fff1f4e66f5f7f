// Stand-in for the AMap 3D map SDK (cannot be had here): the user's answers to the SDK's privacy notice.
package com.amap.api.maps;

import android.content.Context;

public class MapsInitializer {
    private static boolean privacyAgreed;
    private static boolean privacyShown;

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown && contained;
    }
}
