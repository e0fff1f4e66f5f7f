package hk.calberio.kdg.vod;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VodScreensTest {
    @Before
    public void login() throws Exception {
        TestSupport.backend("vod");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
    }

    /** Job 2: the video home shows Recommend, Saved and the subjects of the chosen phase, and a dot for unread messages. */
    @Test
    public void homeShowsSubjectTabs() throws Exception {
        VodIndexActivity page = Robolectric.buildActivity(VodIndexActivity.class).setup().get();
        XTabLayout tabs = page.findViewById(R.id.tab_layout);
        TestSupport.waitFor(() -> tabs.getTabAt(2) != null);
        assertEquals(null, tabs.getTabAt(3));
        assertEquals("Maths", ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.message_dot).getVisibility());
    }

    /** Job 3: the player shows the video's name and a barrage tab with its count. */
    @Test
    public void playerShowsVideoAndBarrageTab() throws Exception {
        Intent intent = new Intent().putExtra("data", "{\"id\":\"5\",\"fileId\":\"f1\"}");
        SuperPlayerActivity page = Robolectric.buildActivity(SuperPlayerActivity.class, intent).setup().get();
        XTabLayout tabs = page.findViewById(R.id.tab_layout);
        TestSupport.waitFor(() -> tabs.getTabAt(3) != null);
        assertEquals(null, tabs.getTabAt(4));
        assertEquals("Lesson 1", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Barrage 3", tabs.getTabAt(1).getText().toString());
    }

    /** The player opened without its video's data (a message whose video info lacks the file) still opens and loads the detail. */
    @Test
    public void playerOpensWithoutVideoData() throws Exception {
        SuperPlayerActivity page = Robolectric.buildActivity(SuperPlayerActivity.class, new Intent().putExtra("data", "")).setup().get();
        TestSupport.waitFor(() -> "Lesson 1".equals(((TextView) page.findViewById(R.id.title_tv)).getText().toString()));
    }

    /** Hot programmes: every programme of the reply shows in the grid. */
    @Test
    public void hotProgrammesFillGrid() throws Exception {
        Intent intent = new Intent().putExtra("phaseId", "3").putExtra("phaseCodes", "p3").putExtra("cateType", VodListActivity.VodCateType.Vod_Hot_Programme);
        VodListActivity page = Robolectric.buildActivity(VodListActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> page.findViewById(R.id.gridview) != null && ((GridView) page.findViewById(R.id.gridview)).getChildCount() == 3);
        assertEquals(true, page.findViewById(R.id.gridview).findViewById(R.id.title_tv).isShown());
    }

    /** The player's pages get room under the header on the host's screen; the reply box shows only on the barrage page. */
    @Test
    public void playerPagesHaveRoom() throws Exception {
        Intent intent = new Intent().putExtra("data", "{\"id\":\"5\",\"fileId\":\"f1\"}");
        SuperPlayerActivity page = Robolectric.buildActivity(SuperPlayerActivity.class, intent).setup().get();
        XTabLayout tabs = page.findViewById(R.id.tab_layout);
        TestSupport.waitFor(() -> tabs.getTabAt(3) != null && page.findViewById(R.id.viewPager).getHeight() > 0);
        assertEquals(View.GONE, page.findViewById(R.id.reply_layout).getVisibility());
        ((ViewPager) page.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.reply_layout).getVisibility());
    }

    /** Opening the player keeps its video_view_id record in the stored collection. */
    @Test
    public void playerRecordsViewEvent() throws Exception {
        Intent intent = new Intent().putExtra("data", "{\"id\":\"5\",\"fileId\":\"f1\"}");
        SuperPlayerActivity page = Robolectric.buildActivity(SuperPlayerActivity.class, intent).setup().get();
        // Its replies are awaited, so none reaches the player's views after the test has ended.
        TestSupport.waitFor(() -> ((XTabLayout) page.findViewById(R.id.tab_layout)).getTabAt(3) != null);
        JSONArray events = new AppState().getCollection(RuntimeEnvironment.getApplication());
        assertEquals("video_view_id", events.getJSONObject(events.length() - 1).getString("event"));
        assertEquals("f1", events.getJSONObject(events.length() - 1).getString("event_data_id"));
    }
}
