/*
 * Turns Umeng push messages into app notifications. The body extra is parsed as JSON into a
 * UMessage, whose title, text, image and extras are passed to
 * MyFirebaseMessagingService.showNotification with the application instance as context.
 */
package hk.calberio.fcm;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import hk.calberio.kdg.CalberioApp;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengNotificationService extends UmengMessageService {
    @Override
    public void onMessage(Context context, Intent intent) {
        // Invalid JSON in the body throws a JSONException, which is printed, and no notification
        // is shown.
        try {
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));
            Map<String, String> msgExtra = msg.extra;
            JSONObject extra = null;
            // Without extras the notification carries no extraData.
            if (msgExtra != null && msgExtra.size() > 0) {
                extra = new JSONObject(msg.extra);
            }
            MyFirebaseMessagingService.showNotification(CalberioApp.getInstance(), msg.title, msg.text, msg.img, extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
