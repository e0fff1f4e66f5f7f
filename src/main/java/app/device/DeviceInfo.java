/*
 * Supplies the SDK level from SdkConfig as text and the device's Android release string.
 */
package app.device;

import android.os.Build;

import com.qualevia.tapngosdk.SdkConfig;

/**
 * Version values sent with payment requests.
 */
public class DeviceInfo {
    public static String getSdkVersion() {
        return String.valueOf(SdkConfig.SDK_LEVEL);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
