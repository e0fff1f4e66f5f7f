/*
 * Turns Firebase Cloud Messaging pushes and token refreshes into local effects. onMessageReceived
 * reads title, message, image and a JSON extra from the data payload. When the session's user type
 * is non-zero, it passes them to showNotification. onNewToken requests the token again, and
 * onTokenTaskComplete stores it, writes the sentTokenToServer flag to the default preferences and
 * sends a local registrationComplete broadcast. showNotification and showImNotification build the
 * same high-importance notification, which opens SplashActivity with the extra as extraData. The
 * IM variant also appends its notification id to the session's IM id list, which
 * NotificationBroadcastReceiver later cancels as a group.
 */
package hk.calberio.fcm;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.R;
import hk.calberio.kdg.SplashActivity;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    private void onTokenTaskComplete(Task<String> task) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // On failure the flag is set false and nothing is saved or broadcast.
        if (!task.isSuccessful()) {
            Logger.warnMessage("Refreshed token failed：" + task.getException());
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            return;
        }

        String token = task.getResult();

        // A blank token is not saved, but the flag is still set true and the broadcast is still
        // sent.
        if(!AndroidUtils.isBlankString(token)) {
            AppState.saveDeviceToken(getApplicationContext(), token);
        }

        // 是否成功发送了token
        sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        // 广播注册完成。
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        Logger.warnMessage("FCM token：<hidden>");
    }

    @SuppressLint("WrongConstant")
    public static void showImNotification(Context context, String title, String body, String imgUrl, JSONObject json) {
        // An empty or null body shows nothing and records no id.
        if (TextUtils.isEmpty(body)) {
            return;
        }

        Logger.warnMessage("im notify msg:" + body);

        // The current time, cut to int, is both the notification id and the PendingIntent request
        // code. Each notification therefore gets its own PendingIntent instead of reusing an
        // earlier one and its extras.
        int id = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction("calberio_im_notification_clicked");
        intent.putExtra(NotificationBroadcastReceiver.TYPE_EXTRA, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != json) {
            intent.putExtra("extraData", json.toString());
        }
        // FLAG_ONE_SHOT lets the tap fire only once; FLAG_IMMUTABLE fixes the extras and gives the
        // explicit mutability flag that newer Android versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating channel 159753 on every call leaves an
        // existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("159753", "Example App", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Example App Message");
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        if (TextUtils.isEmpty(title)) {
            title = "Example App";
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder uses the channel id created above. loadImageSync fetches the large icon on
        // the calling thread, so the call waits for the image load to finish or fail.
        NotificationCompat.Builder lNotificationBuilder = new NotificationCompat.Builder(context, "159753")
                .setSmallIcon(R.drawable.icon_launcher)
                .setLargeIcon(ImageLoader.getInstance().loadImageSync(imgUrl))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        manager.notify(id, lNotificationBuilder.build());

        // The id list is read, appended and written back as a whole; when no list is stored, a new
        // array is started.
        JSONArray imNoticeIds = UserSession.getInstance(context).getImNoticeIds();
        if (imNoticeIds == null) {
            imNoticeIds = new JSONArray();
        }
        imNoticeIds.put(id);
        UserSession.getInstance(context).setImNoticeIds(imNoticeIds);
    }

    @SuppressLint("WrongConstant")
    public static void showNotification(Context context, String title, String body, String imgUrl, JSONObject json) {
        if (TextUtils.isEmpty(body)) {
            return;
        }

        Logger.warnMessage("notify msg:" + body);

        // Same steps as showImNotification but with a different action and no recorded id, so the
        // receiver's IM branch never cancels these notifications.
        int id = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction("calberio_notification_clicked");
        intent.putExtra(NotificationBroadcastReceiver.TYPE_EXTRA, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != json) {
            intent.putExtra("extraData", json.toString());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("159753", "Example App", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Example App Message");
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        if (TextUtils.isEmpty(title)) {
            title = "Example App";
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder lNotificationBuilder = new NotificationCompat.Builder(context, "159753")
                .setSmallIcon(R.drawable.icon_launcher)
                .setLargeIcon(ImageLoader.getInstance().loadImageSync(imgUrl))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        manager.notify(id, lNotificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.warnMessage("Notice From: " + remoteMessage.getFrom());
        // Only a data payload produces a notification; a notification payload is just logged.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            JSONObject extra = null;
            try {
                // A missing or malformed extra throws, which is caught and leaves extra null; the
                // notification is then shown without extraData.
                extra = new JSONObject(data.get("extra"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A user type of 0 suppresses the notification.
            if (UserSession.getInstance(this).getUserType() != 0) {
                showNotification(this, data.get("title"), data.get("message"), data.get("image"), extra);
            }
        }

        if (remoteMessage.getNotification() != null) {
            Logger.warnMessage("Message Notification Body-KG: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The token argument is only logged as hidden; the stored value comes from the fresh
        // getToken result.
        Logger.warnMessage("Refreshed token: <hidden>");

        try {
            // 重新获取token并在完成后处理
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onTokenTaskComplete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
