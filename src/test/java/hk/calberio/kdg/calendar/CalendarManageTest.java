/*
 * Checks load-more paging of the calendar management list against the message reply set, where
 * page 2 replies with an error. After the first page of twenty rows loads, the test clears the
 * request log. It then triggers load-more twice, dismissing the error dialog each time, and counts
 * which page numbers were sent.
 */
package hk.calberio.kdg.calendar;

import android.widget.AbsListView;
import android.widget.ListView;

import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ReadmoreListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.UserSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarManageTest {
    /** A failed load-more leaves the page to load: the next load-more asks for page 2 again, not page 3. */
    @Test
    public void failedLoadMoreAsksForTheSamePageAgain() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        CalendarManageActivity page = Robolectric.buildActivity(CalendarManageActivity.class).setup().get();
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        // Twenty rows make a full first page, which is what lets load-more ask for the next page.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 20);
        Path log = Paths.get("src/test/resources/backend/message/requests.log");
        Files.deleteIfExists(log);
        // Each pass scrolls until the last row is visible, then reports the idle scroll state to
        // the list directly, which triggers its load-more.
        for (int i = 0; i < 2; i++) {
            while (list.getLastVisiblePosition() < list.getCount() - 1) list.scrollListBy(list.getHeight());
            ((ReadmoreListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The failed page's reply: "Server busy" in a message dialog.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // Dismissing the dialog lets the next pass wait for a new dialog instead of finding
            // this one still showing.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // matches. For example, two "page=2&" lines split into three pieces, giving 2.
        assertEquals(2, pages(log).split("page=2&", -1).length - 1);
        assertEquals(0, pages(log).split("page=3&", -1).length - 1);
    }

    /**
     * Reads the whole log as text. A missing or unreadable log reads as an empty string.
     */
    private static String pages(Path log) {
        try {
            return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
