// Stand-in for XXPermissions' callback (not served by any registry): told which asked permissions were granted and denied.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** allGranted: every asked permission is granted. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** doNotAskAgain: every denied permission was denied for good, so only the settings screen can grant it. */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
