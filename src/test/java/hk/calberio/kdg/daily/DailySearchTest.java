/*
 * Opens DailySearchActivity for a type 5 user against the attendance backend and waits until three
 * tag groups fill layout_flow. It then checks the third group's heading and the first hot tag, and
 * taps that tag. It expects CommunitySearchActivity to start with the tag as keyword while the
 * search page finishes itself.
 */
package hk.calberio.kdg.daily;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.community.CommunitySearchActivity;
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
public class DailySearchTest {
    /** History, hot and server tag groups are shown in that order; a tapped tag searches for its name. */
    @Test
    public void tappedTagStartsSearch() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":5}}"));
        DailySearchActivity search = Robolectric.buildActivity(DailySearchActivity.class).setup().get();
        ViewGroup groups = search.findViewById(R.id.layout_flow);
        // The groups come from requests, so the count is polled; after that, index 1 is read as
        // the hot group and index 2 as the server group.
        TestSupport.waitFor(() -> groups.getChildCount() == 3);
        assertEquals("Sport", ((TextView) groups.getChildAt(2).findViewById(R.id.tv_tag_type)).getText().toString());
        ViewGroup hot = groups.getChildAt(1).findViewById(R.id.flowlayout);
        assertEquals("Art", ((TextView) hot.getChildAt(0)).getText().toString());
        // performClick runs the tag's listener at once, so the started intent can be read on the
        // next line without waiting.
        hot.getChildAt(0).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(CommunitySearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Art", next.getStringExtra("keyword"));
        // The search page must close itself once it hands off to the results page.
        assertTrue(search.isFinishing());
    }
}
