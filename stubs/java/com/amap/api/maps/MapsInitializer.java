// Stand-in for the AMap 3D map SDK (cannot be had here): the user's answers to the SDK's privacy notice. The stand-in
// hands each answer on to the served search jar's ServiceSettings (updatePrivacyShow, updatePrivacyAgree).
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.services.core.ServiceSettings;

public class MapsInitializer {
    private static boolean privacyAgreed;
    private static boolean privacyShown;

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
        ServiceSettings.updatePrivacyAgree(context, agreed);
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown && contained;
        ServiceSettings.updatePrivacyShow(context, shown, contained);
    }
}
