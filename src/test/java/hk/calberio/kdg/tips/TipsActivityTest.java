/*
 * Both tests use the "core" backend and a type-2 session for user id 3. TipsActivity must list two
 * adapter items, and position 1 must carry the expected title. TipsDetailActivity gets a dataList
 * JSON array with one tip, waits until the pager has a laid-out child, and then reads the title
 * from it.
 */
package hk.calberio.kdg.tips;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
public class TipsActivityTest {
    /** Job 8: the help tips list shows the records of the tips reply below its banner header. */
    @Test
    public void tipsListShowsRecords() throws Exception {
        TestSupport.backend("core");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
        ListView list = tips.findViewById(R.id.listView);
        // The adapter count of 2 is waited for, and position 1 is read, one past position 0, where
        // the banner header is expected.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.title_tv);
        assertEquals("How to sign in", title.getText().toString());
    }

    /** A tip page shows its title in the pager. */
    @Test
    public void tipPageShowsTitle() throws Exception {
        TestSupport.backend("core");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        // The expected title differs from this entry's name, so the text shown in the pager does
        // not come from the name field.
        Intent intent = new Intent().putExtra("dataList", "[{\"id\":1,\"name\":\"Taking attendance\"}]");
        TipsDetailActivity page = Robolectric.buildActivity(TipsDetailActivity.class, intent).setup().get();
        ViewGroup pager = page.findViewById(R.id.viewPage);
        // The test waits for exactly one child with a height above zero, so the page is laid out
        // before its title is looked up.
        TestSupport.waitFor(() -> pager.getChildCount() == 1 && pager.getChildAt(0).getHeight() > 0);
        // findViewById on the pager searches its descendants, which reaches the title inside the
        // child page.
        TextView title = pager.findViewById(R.id.title_tv);
        assertEquals("Open Attendance", title.getText().toString());
    }
}
