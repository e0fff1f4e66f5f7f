/*
 * Drives the class activities screen against the assets replies as logged-in user 3, then checks
 * the grid built inside the list's one row. The session is saved before the activity is built. The
 * test waits for the list and its row because they fill in only after the reply comes back.
 */
package hk.calberio.kdg.belvaria;

import android.widget.GridView;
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
public class BelvaRiaTest {
    /** Job 3: the class activities tab shows the activity groups of the reply in its grid. */
    @Test
    public void groupTabShowsGroups() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        BelvaRiaActivity page = Robolectric.buildActivity(BelvaRiaActivity.class).setup().get();
        TestSupport.waitFor(() -> page.findViewById(R.id.listView) != null);
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
        // The grid's row comes after the list's header views, so its adapter position equals the
        // header count. With no headers, that position is 0.
        GridView grid = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Index 1 is the second of the two groups, and its cell's title reads "Drama".
        assertEquals("Drama", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.title_tv)).getText().toString());
    }
}
