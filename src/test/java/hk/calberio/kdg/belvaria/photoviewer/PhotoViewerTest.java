/*
 * Opens the photo viewer on a two-photo list passed in the intent. It checks the start position,
 * the zoomable view, the collect icon after paging, and the collect request. The backend, the
 * session user and the lesson held in LessonStore are set before the activity is built, because
 * the collect call must carry values from them. The request log is cleared just before the click,
 * so only the click's request can match.
 */
package hk.calberio.kdg.belvaria.photoviewer;

import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.photoview.PhotoView;
import hk.welrolor.UserSession;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    /** Job 4: the viewer opens at the given photo in a zoomable view, paging updates the saved-state icon of the photo shown,
     *  and its collect is sent for the session's user with the class activity's id. */
    @Test
    public void viewerPagesThroughPhotos() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // The activity id 951 that the collect request is expected to carry comes from this shared
        // lesson data.
        LessonStore.lessonData = new JSONObject("{\"id\":951}");
        ArrayList<DSMediaBean> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DSMediaBean bean = new DSMediaBean();
            bean.setDataType(1);
            bean.setId("r60" + i);
            bean.setUrl("http://127.0.0.1/p" + i + ".jpg");
            // Only the first photo (i = 0) is marked collected. Paging to it must therefore show
            // the "on" collect icon.
            bean.setCollected(i == 0);
            list.add(bean);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
                .putParcelableArrayListExtra("mediaList", list).putExtra("position", 1);
        PhotoViewerActivity page = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        ViewPager pager = page.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        TestSupport.waitFor(() -> page.findViewById(R.id.photoview) != null);
        assertTrue(page.findViewById(R.id.photoview) instanceof PhotoView);
        pager.setCurrentItem(0);
        ImageView collect = page.findViewById(R.id.collect_img);
        assertEquals(R.drawable.icon_ds_pre_collect_on, shadowOf(collect.getDrawable()).getCreatedFromResId());
        Path log = Paths.get("src/test/resources/backend/assets/requests.log");
        // With the log deleted, any collect line found later was written after the click.
        Files.deleteIfExists(log);
        collect.performClick();
        // The trailing space ends the match at the end of the path, so a longer path that merely
        // starts with "collect" does not count.
        TestSupport.waitFor(() -> sent(log).contains("/api/dsla/activity/collect "));
        // Each parameter is matched with its trailing "&". For example, "user_id=3&" does not also
        // match "user_id=30&". The failure message is the whole log.
        assertTrue(sent(log), sent(log).contains("user_id=3&") && sent(log).contains("activity_id=951&"));
    }

    /**
     * Reads the whole log as text. A missing or unreadable log reads as an empty string, so
     * waitFor keeps polling instead of throwing.
     */
    private static String sent(Path log) {
        try {
            return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
