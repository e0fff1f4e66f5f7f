/*
 * Handles notification intents according to their action. It first cancels the notification whose
 * id is in the type extra, unless that id is -1. For calberio_notification_clicked it parses
 * extraData. If MainActivity is not in the task, it saves the data and starts StartupActivity;
 * otherwise it passes the data to the session's push-click handling, then posts a copy on the
 * EventBus. For calberio_im_notification_clicked it opens StartupActivity or SplashActivity,
 * cancels every id in the session's IM list and then clears the list.
 */
package hk.calberio.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.SplashActivity;
import hk.calberio.kdg.StartupActivity;
import hk.welrolor.AppState;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    public static final String TYPE_EXTRA = "type";

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        System.out.println("====gcm>ac="+action);
        // An intent without an action is ignored before any notification is cancelled.
        if(action == null) return;

        // A missing type extra defaults to 0, which is not -1, so notification 0 is cancelled.
        int notifyId = intent.getIntExtra(TYPE_EXTRA, 0);
        // 如果notifyId不等于-1，则取消通知。
        if (notifyId != -1) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifyId);
        }

        if (action.equals("calberio_notification_clicked")) {
            JSONObject jsonObject = null;
            try {
                // Missing or unparsable extraData throws here, which leaves jsonObject null and
                // sends control to the catch block.
                jsonObject = new JSONObject(intent.getStringExtra("extraData"));
                Logger.warnMessage("====gcm>" +jsonObject);
                boolean existsActivity = ((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class);
                if (!existsActivity) {
                    // Without MainActivity the data is saved and StartupActivity is started; the
                    // return also skips the EventBus post.
                    AppState.savePushData(context, jsonObject);
                    Intent it = new Intent(context, StartupActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                    return;
                }

                UserSession.getInstance(context).handlePushClick(context, jsonObject, true);
            } catch (Exception e) {
                // After a parse or handling failure the app is still opened: StartupActivity when
                // MainActivity is absent, saving whatever was parsed (possibly null), and
                // SplashActivity otherwise.
                boolean existsActivity = ((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class);
                if (!existsActivity) {
                    AppState.savePushData(context, jsonObject);
                    Intent it = new Intent(context, StartupActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                } else {
                    Intent it = new Intent(context, SplashActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                }

                e.printStackTrace();
            }

            try {
                // The event carries a fresh copy of the parsed object. If jsonObject is null, the
                // resulting exception is swallowed and no event is posted.
                JSONObject object = new JSONObject(jsonObject.toString());
                EventBus.getDefault().post(new EventMessage(EventType.Event_PushNotify, object));
            } catch (Exception e) {
            }
        } else if (action.equals("calberio_im_notification_clicked")) {
            boolean existsActivity = ((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class);
            if (!existsActivity) {
                Intent it = new Intent(context, StartupActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            } else {
                Intent it = new Intent(context, SplashActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }

            // All recorded IM notifications are cancelled together and the list is cleared, so the
            // next IM notification starts a new list.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            JSONArray imNoticeIds = UserSession.getInstance(context).getImNoticeIds();
            if (imNoticeIds != null) {
                for (int i = 0; i < imNoticeIds.length(); i++) {
                    manager.cancel(imNoticeIds.optInt(i));
                }
            }

            UserSession.getInstance(context).setImNoticeIds(null);
        } else if (action.equals("notification_cancelled")) {
            // 无需处理
        }

    }
}
