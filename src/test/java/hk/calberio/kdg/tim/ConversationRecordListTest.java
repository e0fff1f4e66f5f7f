/*
 * One Robolectric test saves a type-1 session and opens ConversationRecordListAcitivty. It then
 * waits for the list to fill, checks the first data row's title, and reads the JSON that the row's
 * click passes on in the "data" extra.
 */
package hk.calberio.kdg.tim;

import android.view.View;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationRecordListTest {
    /** Job 1: the supervisor's chat records list each pair of users; a row opens its record. */
    @Test
    public void recordRowOpensDetail() throws Exception {
        TestSupport.backend("vod");
        // The session, with token and user id 3, is saved before the activity is built, so the
        // page can read it on create.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        ConversationRecordListAcitivty page = Robolectric.buildActivity(ConversationRecordListAcitivty.class).setup().get();
        // getPrototype returns the ListView inside the FullListView, and the adapter and header
        // count are read from it.
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        TestSupport.waitFor(() -> TestSupport.rows(list) > 0);
        // The first data row sits after any header views, so the header count is its adapter
        // position, for example 0 when there are no headers.
        int row = list.getHeaderViewsCount();
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("Ann and Bob", ((TextView) view.findViewById(R.id.title_tv)).getText().toString());
        view.performClick();
        // The "data" extra is JSON text, and optString reads userId as the string "8".
        assertEquals("8", new JSONObject(shadowOf(page).getNextStartedActivity().getStringExtra("data")).optString("userId"));
    }
}
