/*
 * Tests InterViewActivity, which loads check-in data from the message backend into a FullListView.
 * The FullListView's inner ListView has a header with the totals above one row per group. The
 * first test waits for two groups and a total of 9, then reads the second group's name. The second
 * test waits for the same load and then feeds the page a failed sign-in list result directly. It
 * presses the error dialog's positive button and expects a ProgressDialog to appear.
 */
package hk.calberio.kdg.interview;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterViewTest {
    /** Job 4: the check-in overview shows the day's totals and one row per interview group, titled by session. */
    @Test
    public void overviewShowsTotalsAndGroups() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        InterViewActivity page = Robolectric.buildActivity(InterViewActivity.class).setup().get();
        // getPrototype exposes the ListView held by FullListView, so its adapter and header can be
        // read.
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        // The header makes the adapter a HeaderViewListAdapter, and the wrapped adapter counts
        // only the group rows.
        ListAdapter groups = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.waitFor(() -> groups.getCount() == 2);
        // Position 0 of the outer adapter is the header holding all_num_tv, and contentEquals
        // compares the CharSequence without converting it.
        TestSupport.waitFor(() -> "9".contentEquals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.all_num_tv)).getText()));
        TextView group = groups.getView(1, null, list).findViewById(R.id.group_name_tv);
        assertEquals("Group B", group.getText().toString());
    }

    /** Job 4: Retry in the dialog of a failed request shows the loading dialog. */
    @Test
    public void retryAfterErrorShowsLoading() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        InterViewActivity page = Robolectric.buildActivity(InterViewActivity.class).setup().get();
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        // Both the groups and the total must be loaded before the error is injected, so no pending
        // load reply can arrive after it.
        TestSupport.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2
                && "9".contentEquals(((TextView) page.findViewById(R.id.all_num_tv)).getText()));
        // Calls the activity's task callback directly with an Error for the sign-in list task, as
        // a failed request would.
        page.onTaskResult(ApiTask.TaskType.TaskType_Admissions_Sign_In_List, new Error("Server busy"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the click posted, so the progress dialog is
        // already shown when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
