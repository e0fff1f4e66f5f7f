package hk.calberio.kdg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.TabBarView;

import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.library.BookDetailActivity;
import hk.calberio.kdg.tips.TipsActivity;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /** Job 1: with a saved user the start screen logs in again and goes on to the school splash. */
    @Test
    public void savedUserLogsInAndOpensSplash() throws Exception {
        TestSupport.backend("core");
        Context ctx = RuntimeEnvironment.getApplication();
        UserSession.getInstance(ctx).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        UserSession.getInstance(ctx).setFirstApp(true);
        LastUser last = new LastUser();
        last.userName = "amy";
        last.pwd = "p";
        last.userType = 2;
        new AppPrefsCache().saveLastUser(ctx, last);
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        assertEquals(AdvertisementActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Amy", UserSession.getInstance(ctx).getInfo().optJSONObject("user").optString("name"));
    }

    /** Job 1: leaving the school splash while it counts down opens no main screen afterwards. */
    @Test
    public void splashLeftDuringCountdownOpensNothing() throws Exception {
        TestSupport.backend("core");
        Context ctx = RuntimeEnvironment.getApplication();
        UserSession.getInstance(ctx).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1,\"school_img\":\"ad1\"}}"));
        new File(FileHelper.getSchoolDir(ctx), "ad1").createNewFile();
        ActivityController<AdvertisementActivity> splash = Robolectric.buildActivity(AdvertisementActivity.class).setup();
        TestSupport.waitFor(() -> splash.get().countdown < 3);
        splash.get().countdown = 0;
        splash.pause().stop().destroy();
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** MainActivity for a logged-in user whose school sends this app_config. */
    private static MainActivity mainWithConfig(String appConfig) throws Exception {
        TestSupport.backend("core");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject(
                "{\"token\":\"t\",\"user\":{\"id\":3,\"userid\":3,\"type\":2},\"app_config\":" + appConfig + "}"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Jobs 3 and 4: the school tabs come from app_config.tabbars; a function menu tile opens its screen by code. */
    @Test
    public void mainTabsFollowAppConfig() throws Exception {
        MainActivity main = mainWithConfig("{\"tabbars\":[{\"code\":9999,\"name\":\"Menu\"},{\"code\":112,\"name\":\"Me\"}]," +
                "\"features\":[{\"name\":\"Help\",\"list\":[{\"code\":9,\"name\":\"Tips\"}]}]}");
        TabBarView bar = main.findViewById(R.id.tabBarView);
        assertEquals(2, bar.getChildCount());
        assertEquals("Menu", ((TextView) bar.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        ListView menu = main.findViewById(R.id.listView);
        GridView tiles = menu.getAdapter().getView(0, null, menu).findViewById(R.id.gridView);
        View tile = tiles.getAdapter().getView(0, null, tiles);
        assertEquals("Tips", ((TextView) tile.findViewById(R.id.function_name)).getText().toString());
        shadowOf(main).clearNextStartedActivities();
        tile.performClick();
        assertEquals(TipsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Jobs 3 and 4: a tabbars code with no tab here adds no title, and the default tab is counted among the tabs shown. */
    @Test
    public void unknownTabCodeAddsNoTab() throws Exception {
        MainActivity main = mainWithConfig("{\"tabbars\":[{\"code\":2,\"name\":\"Account\"},{\"code\":9999,\"name\":\"Menu\",\"isDefault\":1},{\"code\":112,\"name\":\"Me\"}]," +
                "\"features\":[]}");
        TabBarView bar = main.findViewById(R.id.tabBarView);
        assertEquals("Menu", ((TextView) bar.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Me", ((TextView) bar.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        assertEquals(0, bar.getCurrentPosition());
    }

    /** Job 5: after a login restarts the heartbeat, its appNotice reaches a polling screen as the notice banner. */
    @Test
    public void heartbeatNoticeShowsBanner() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        CalberioApp.getInstance().restartHeartbeat();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "https://school.example/")).setup().get();
        ShadowWindowManagerImpl windows = Shadow.extract(page.getWindowManager());
        View[] banner = new View[1];
        TestSupport.waitFor(() -> windows.getViews().stream().anyMatch(v -> (banner[0] = v.findViewById(R.id.notice_tv)) != null));
        assertEquals("School closed on Friday", ((TextView) banner[0]).getText().toString());
    }

    /** Job 5 on the AppCompat screens: their config polling, started when the screen is created, shows the same banner. */
    @Test
    public void heartbeatNoticeShowsBannerOnAppCompatScreen() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        CalberioApp.getInstance().restartHeartbeat();
        BookDetailActivity page = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("id", "9")).setup().get();
        ShadowWindowManagerImpl windows = Shadow.extract(page.getWindowManager());
        TestSupport.waitFor(() -> windows.getViews().stream().anyMatch(v -> v.findViewById(R.id.notice_tv) != null));
    }

    /** Job 5: a notice that arrives while the screen is covered shows as the banner once the user is back on it. */
    @Test
    public void heartbeatNoticeShowsBannerAfterReturn() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "https://school.example/")).setup();
        bannerShowsAfterReturn(controller);
    }

    /** Job 5 on the AppCompat screens: the notice that arrives while the screen is covered shows once the user is back. */
    @Test
    public void heartbeatNoticeShowsBannerAfterReturnOnAppCompatScreen() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        ActivityController<BookDetailActivity> controller = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("id", "9")).setup();
        bannerShowsAfterReturn(controller);
    }

    /** Pauses the screen, lets a heartbeat notice arrive, resumes it and waits for the notice banner. */
    private static void bannerShowsAfterReturn(ActivityController<? extends Activity> controller) throws Exception {
        controller.pause();
        CalberioApp.getInstance().restartHeartbeat();
        TestSupport.waitFor(() -> AppPrefsCache.getNoticeInfo(RuntimeEnvironment.getApplication()) != null);
        controller.resume();
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getWindowManager());
        TestSupport.waitFor(() -> windows.getViews().stream().anyMatch(v -> v.findViewById(R.id.notice_tv) != null));
    }

    /** The AppCompat screens: Retry in the dialog of a failed request shows the loading dialog. */
    @Test
    public void retryOnAppCompatScreenShowsLoading() throws Exception {
        TestSupport.backend("core");
        BookDetailActivity page = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("id", "9")).setup().get();
        page.showRetryDialog("Server busy");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Job 5: a maintenance config polled before its start time passes once the time has come. */
    @Test
    public void maintenanceBeforeStartPassesLater() throws Exception {
        TestSupport.backend("core");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "https://school.example/")).setup().get();
        CalberioApp.heartbeatReceived = true;
        JSONObject config = new JSONObject().put("hash", "m-later").put("startTime", System.currentTimeMillis() + 300).put("endTime", Long.MAX_VALUE);
        assertFalse(page.isConfigValid(config, 3));
        Thread.sleep(400);
        assertTrue(page.isConfigValid(config, 3));
    }

    /** Job 5 on the AppCompat screens: a maintenance config polled before its start time passes once the time has come. */
    @Test
    public void maintenanceBeforeStartPassesLaterOnAppCompatScreen() throws Exception {
        TestSupport.backend("core");
        BookDetailActivity page = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("id", "9")).setup().get();
        CalberioApp.heartbeatReceived = true;
        JSONObject config = new JSONObject().put("hash", "m-later-compat").put("startTime", System.currentTimeMillis() + 300).put("endTime", Long.MAX_VALUE);
        assertFalse(page.shouldShowConfig(config, 3));
        Thread.sleep(400);
        assertTrue(page.shouldShowConfig(config, 3));
    }
}
