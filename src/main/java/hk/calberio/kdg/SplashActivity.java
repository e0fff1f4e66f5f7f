/*
 * Routes taps on notifications: onCreate handles the intent and finishes at once. For a push
 * action it cancels the notification. If MainActivity is not the base of a running task, it saves
 * the push data and starts StartupActivity; otherwise it passes the data to UserSession, then
 * posts it on EventBus. For an IM action it starts StartupActivity if needed and cancels every
 * stored IM notification id.
 */
package hk.calberio.kdg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.welrolor.AppState;

import hk.beldelix.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private void handleNotificationIntent(Context context) {
        Intent receiverIntent = getIntent();
        String action = receiverIntent.getAction();
        // The id comes from the type extra; a missing extra gives 0, which is still cancelled
        // because only -1 is skipped.
        int notificationId = receiverIntent.getIntExtra("type", 0);
        JSONObject extraData = null;

        if (action == null) {
            return;
        }


        if (notificationId != -1) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        if (action.equals("calberio_notification_clicked")) {
            try {
                String extraDataString = receiverIntent.getStringExtra("extraData");
                // Missing or malformed extraData throws here; the catch still routes to
                // StartupActivity when needed, saving extraData, which may then be null.
                extraData = new JSONObject(extraDataString);
                Logger.warnMessage("====gcm>" + extraData);
                CalberioApp calberioApp = (CalberioApp) context.getApplicationContext();
                if (!calberioApp.isActivityInTask(MainActivity.class)) {
                    AppState.savePushData(context, extraData);
                    Intent i = new Intent(context, StartupActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    // Returning here skips the EventBus post when the app is launched fresh.
                    return;
                } else {
                    UserSession.getInstance(context).handlePushClick(context, extraData, true);
                }
            } catch (Exception e) {
                CalberioApp instance = (CalberioApp) context.getApplicationContext();
                if (!instance.isActivityInTask(MainActivity.class)) {
                    AppState.savePushData(context, extraData);
                    Intent i = new Intent(context, StartupActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
                e.printStackTrace();
            }
            try {
                // A null extraData throws on toString, and the catch skips the post.
                JSONObject pushBroadCast = new JSONObject(extraData.toString());
                de.greenrobot.event.EventBus.getDefault().post(new EventMessage(EventType.Event_PushNotify, pushBroadCast));
            } catch (Exception e) {

            }
        } else if (action.equals("calberio_im_notification_clicked")) {
            CalberioApp instance = CalberioApp.getInstance();
            if (!instance.isActivityInTask(MainActivity.class)) {
                Intent i = new Intent(context, StartupActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Cancels each stored IM notification id, then clears the stored list.
            JSONArray ids = UserSession.getInstance(context).getImNoticeIds();
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    mNotificationManager.cancel(ids.optInt(i));
                }
            }
            UserSession.getInstance(context).setImNoticeIds(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handleNotificationIntent(SplashActivity.this);
        // Finishes straight after handling, so the splash layout is shown only briefly.
        finish();
    }


}
