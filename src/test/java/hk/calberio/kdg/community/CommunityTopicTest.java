/*
 * Checks that a topic shows up in the community search results and that a topic's detail page
 * lists its sections. Both tests run against the community reply set as user 1. The search test
 * walks the fragments in the search activity's manager after selecting tab 5. It checks only pages
 * whose pageType is 1 or 4, and requires exactly two such pages. The detail test builds every row
 * of the wrapped adapter and joins the rows' section titles in order.
 */
package hk.calberio.kdg.community;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommunityTopicTest {
    @Before
    public void login() throws Exception {
        TestSupport.backend("community");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":1,\"type\":1}}"));
    }

    /** A topic in the results is a row of the All tab (under its section title) and of the Topics tab. */
    @Test
    public void topicShowsOnAllAndTopicsTabs() throws Exception {
        // The keyword reaches the search activity through its "keyword" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunitySearchActivity.class).putExtra("keyword", "reading");
        CommunitySearchActivity search = Robolectric.buildActivity(CommunitySearchActivity.class, intent).setup().get();
        search.selectTab(5);
        int shown = 0;
        for (Fragment page : search.getSupportFragmentManager().getFragments()) {
            // Every fragment in the manager must carry arguments, or getArguments() returns null
            // and the loop throws.
            int type = page.getArguments().getInt("pageType");
            // By the test's javadoc and the section-title check below, type 1 is the All tab and
            // type 4 is the Topics tab. Other pages are skipped.
            if (type != 1 && type != 4) continue;
            ListView list = ((FullListView) page.getView().findViewById(R.id.listView)).getPrototype();
            // Each page loads its reply on its own, so the wait runs separately per page.
            TestSupport.waitFor(() -> TestSupport.rows(list) > 0);
            ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            // The topic is expected as the last row of each page.
            View row = rows.getView(rows.getCount() - 1, null, list);
            assertEquals("Bedtime reading routines", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            // Only the All tab shows the section title above the topic.
            if (type == 1) assertEquals("Related topics", ((TextView) row.findViewById(R.id.tv_article_cate_title)).getText().toString());
            shown++;
        }
        // Exactly two means the All page and the Topics page were each found and checked once.
        assertEquals(2, shown);
    }

    /** A topic's page lists its channels and links, each section under its title. */
    @Test
    public void topicDetailListsChannelAndLink() throws Exception {
        // The intent carries both the topic JSON and its id, 401.
        Intent intent = DailyTopicDetailActivity.createIntentWithId(RuntimeEnvironment.getApplication(), "{\"id\":\"401\"}", "401");
        DailyTopicDetailActivity topic = Robolectric.buildActivity(DailyTopicDetailActivity.class, intent).setup().get();
        ListView list = ((FullListView) topic.findViewById(R.id.listView)).getPrototype();
        // Two rows are expected: one channel section and one link section.
        TestSupport.waitFor(() -> TestSupport.rows(list) >= 2);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            TextView title = rows.getView(i, null, list).findViewById(R.id.tv_top_title);
            // Each title ends with ";", so the joined string fixes both the order and the number
            // of sections.
            shown.append(title.getText()).append(';');
        }
        assertEquals("Related channels;Related links;", shown.toString());
    }
}
