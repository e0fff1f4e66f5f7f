// Stand-in for XXPermissions (not served by any registry): checks permissions, asks Android for the missing ones through
// a headless fragment and answers from the user's choice; opens the app's settings page.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!isGrantedOne(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Permissions that an older Android does not have are judged by what stands for them there: notifications by
     * whether they are enabled, media reading by READ_EXTERNAL_STORAGE. Writing to shared storage needs no permission
     * from Android 11 on.
     */
    private static boolean isGrantedOne(Context context, String permission) {
        if (Permission.POST_NOTIFICATIONS.equals(permission) && Build.VERSION.SDK_INT < 33) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        if (Permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 30) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, requestedName(permission)) == PackageManager.PERMISSION_GRANTED;
    }

    private static String requestedName(String permission) {
        boolean media = Permission.READ_MEDIA_IMAGES.equals(permission) || Permission.READ_MEDIA_VIDEO.equals(permission);
        return media && Build.VERSION.SDK_INT < 33 ? Permission.READ_EXTERNAL_STORAGE : permission;
    }

    /** Answers at once when all are granted; otherwise asks Android for the rest and answers from the result. */
    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGrantedOne(context, permission)) {
                missing.add(permission);
            }
        }
        Activity activity = findActivity(context);
        // XXPermissions can ask from any Activity, but this stub asks only from a
        // FragmentActivity. From any other context the callback gets the current state at once,
        // with no prompt shown.
        if (missing.isEmpty() || !(activity instanceof FragmentActivity)) {
            deliver(context, permissions, callback, activity);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.asked = new ArrayList<>(permissions);
        fragment.missing = missing;
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, PermissionFragment.class.getName()).commitAllowingStateLoss();
    }

    static void deliver(Context context, List<String> asked, OnPermissionCallback callback, Activity activity) {
        if (callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean doNotAskAgain = true;
        for (String permission : asked) {
            if (isGrantedOne(context, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (activity != null && activity.shouldShowRequestPermissionRationale(requestedName(permission))) {
                    doNotAskAgain = false;
                }
            }
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, doNotAskAgain);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Opens this app's page in the system settings, where permissions can be granted by hand. */
    public static void startPermissionActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Asks for the missing permissions once it is attached, answers the callback and removes itself. */
    public static final class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 0x5050;
        List<String> asked;
        List<String> missing;
        OnPermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (missing == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            List<String> names = new ArrayList<>();
            for (String permission : missing) {
                if (!names.contains(requestedName(permission))) {
                    names.add(requestedName(permission));
                }
            }
            requestPermissions(names.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || asked == null) {
                return;
            }
            Activity activity = getActivity();
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            deliver(activity, asked, callback, activity);
            asked = null;
        }
    }
}
