package hk.calberio.kdg.interview;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InterViewTest {
    /** Job 4: the check-in overview shows the day's totals and one row per interview group, titled by session. */
    @Test
    public void overviewShowsTotalsAndGroups() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        InterViewActivity page = Robolectric.buildActivity(InterViewActivity.class).setup().get();
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        ListAdapter groups = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.waitFor(() -> groups.getCount() == 2);
        TestSupport.waitFor(() -> "9".contentEquals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.all_num_tv)).getText()));
        TextView group = groups.getView(1, null, list).findViewById(R.id.group_name_tv);
        assertEquals("Group B", group.getText().toString());
    }
}
