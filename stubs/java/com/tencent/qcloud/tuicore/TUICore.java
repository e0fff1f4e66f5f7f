// Stand-in for TUIKit's TUICore (cannot be had here): starts an activity of the app by its simple class name and
// hands service calls to the chat service.
package com.tencent.qcloud.tuicore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.qcloud.tuikit.tuichat.TUIChatService;

import java.util.Map;

public class TUICore {
    private static final String TAG = "TUICore";

    public static void startActivity(String activityName, Bundle param) {
        Context context = TUILogin.getAppContext();
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo info : activities) {
                    if (info.name.endsWith("." + activityName)) {
                        Intent intent = new Intent().setClassName(context, info.name);
                        if (param != null) intent.putExtras(param);
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "startActivity", e);
        }
        Log.e(TAG, "no activity named " + activityName);
    }

    public static Object callService(String serviceName, String method, Map<String, Object> param) {
        // Only the chat service answers in this stub, because it is wired in here by name; TUICore
        // itself looks the name up among the services registered with registerService.
        if (TUIChatService.SERVICE_NAME.equals(serviceName)) {
            return TUIChatService.getInstance().onCall(method, param);
        }
        Log.e(TAG, "no service named " + serviceName);
        return null;
    }
}
