/*
 * Checks what happens when a push notification built by
 * MyFirebaseMessagingService.showNotification is tapped. Each test saves a session, posts the
 * notification and takes the Intent saved inside its content PendingIntent. It then launches
 * SplashActivity with that Intent, which is what a tap delivers. With no running task the push
 * data is saved and StartupActivity starts; with a task based on MainActivity, the page named by
 * the push type opens from the current screen.
 */
package hk.calberio.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.SplashActivity;
import hk.calberio.kdg.StartupActivity;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.UserSession;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /** Job 2: a push becomes a notification; its tap, with the app closed, saves the push and restarts the app. */
    @Test
    public void pushTapRestartsAppWithSavedData() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The session is saved before the push is posted, so the tap runs as a logged-in user.
        UserSession.getInstance(ctx).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        MyFirebaseMessagingService.showNotification(ctx, "Notice", "Sports day", null, new JSONObject("{\"type\":102,\"id\":7}"));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow of NotificationManager records every posted notification, and this is the
        // first one.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Notice", shadowOf(n).getContentTitle());
        // getSavedIntent returns the Intent wrapped in the PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // No task list is set here, so the app counts as closed and the splash moves on to
        // StartupActivity.
        assertEquals(StartupActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // By this point the push JSON has been saved, so its id of 7 reads back from the
        // preferences.
        assertEquals(7, AppPrefsCache.getPushData(ctx).optInt("id"));
    }

    /** A tapped push with a type and no link, the app open, opens the page its type names from the app's current screen. */
    @Test
    public void pushTapWithAppOpenOpensArticle() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.backend("core");
        UserSession.getInstance(ctx).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        // The current screen is a BlankActivity, and the later assert reads what this screen
        // started, not what the splash started.
        BlankActivity current = Robolectric.buildActivity(BlankActivity.class, new Intent().putExtra("type", 12)).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(ctx, MainActivity.class);
        // A single running task whose base activity is MainActivity makes the app count as open.
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        MyFirebaseMessagingService.showNotification(ctx, "Daily", "Winter reading list", null, new JSONObject("{\"type\":1,\"data_id\":\"77\"}"));
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Robolectric.buildActivity(SplashActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        // The article page is started from the current screen; data_id, the string 77, arrives as
        // the id extra.
        Intent opened = shadowOf(current).getNextStartedActivity();
        assertEquals(DailyArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("77", opened.getStringExtra("id"));
    }
}
