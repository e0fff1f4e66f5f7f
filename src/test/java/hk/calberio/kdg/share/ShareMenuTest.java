/*
 * Loads an article detail screen from the "jobtests" data and waits for its bottom bar. It then
 * opens the share pop-up and clicks the fourth tool in its grid. The test checks that the intent
 * started goes to the WhatsApp package with the title and link as EXTRA_TEXT.
 */
package hk.calberio.kdg.share;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {
    /** Job 11: an article's share button opens the share menu; its WhatsApp tool sends the article title and link to WhatsApp. */
    @Test
    public void whatsappToolSendsArticleLink() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":1,\"type\":1}}"));
        DailyArticleDetailActivity article = Robolectric.buildActivity(DailyArticleDetailActivity.class, new Intent().putExtra("id", "5")).setup().get();
        // Waiting until bottom_layout is visible keeps the share click from running before the
        // article has loaded.
        TestSupport.waitFor(() -> article.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        article.findViewById(R.id.share_layout).performClick();
        // The share menu is the latest pop-up window, not part of the activity's view tree, so its
        // grid is looked up there.
        GridView tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.my_gridview);
        // performItemClick needs the item's view, so getView builds position 3, the WhatsApp tool,
        // before the click.
        tools.performItemClick(tools.getAdapter().getView(3, null, tools), 3, 0);
        Intent sent = shadowOf(article).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Sports day https://school.example/a/5", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
