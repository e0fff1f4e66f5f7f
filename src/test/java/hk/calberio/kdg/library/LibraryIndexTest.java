/*
 * Covers the library home page and the Mine pages against the attendance backend. The home test
 * waits for four list rows and reads the gallery of recommended books in the row after the first.
 * The borrow record tests host BorrowRecordFragment in a bare FragmentActivity and read its first
 * list row. They run once for user 3 and once for user 8, whose records differ. The last test
 * submits a borrow list without checking any book and asserts that no ProgressDialog is left
 * showing.
 */
package hk.calberio.kdg.library;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.library.fragment.BorrowRecordFragment;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryIndexTest {
    /** The library home's recommended books fill the gallery of their row. */
    @Test
    public void recommendGalleryShowsBooks() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        LibraryIndexActivity home = Robolectric.buildActivity(LibraryIndexActivity.class).setup().get();
        ListView list = ((FullListView) home.findViewById(R.id.listView)).getPrototype();
        TestSupport.waitFor(() -> TestSupport.rows(list) == 4);
        // The header views are skipped, and the +1 selects the second content row, the one holding
        // the gallery.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        Gallery gallery = row.findViewById(R.id.gallery);
        // The backend's reply yields two recommended books, and the first one built is expected to
        // be Moon Book.
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals("Moon Book", ((TextView) gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.name_tv)).getText().toString());
    }

    /** Mine: the borrow records page lists the library/page_borrow reply's rows under the counts. */
    @Test
    public void borrowRecordsListRows() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        // A plain FragmentActivity hosts the fragment, so the test does not depend on any screen
        // of the app.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BorrowRecordFragment records = new BorrowRecordFragment();
        // commitNow attaches the fragment at once, so getView on the next line is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, records).commitNow();
        ListView list = ((FullListView) records.getView().findViewById(R.id.listView)).getPrototype();
        // The two rows and the borrowing count of 1 both come from replies, so the test waits for
        // both.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 2 && "1".contentEquals(((TextView) records.getView().findViewById(R.id.borrowing_tv)).getText()));
        // The first row after the headers is the first borrow record.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Moon Book", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
    }

    /** Mine: the borrow records are asked for the signed-in user (user_id 8), whose one row lists. */
    @Test
    public void borrowRecordsAskForTheSignedInUser() throws Exception {
        TestSupport.backend("attendance");
        // User id 8 instead of 3 gets a different record back, Sea Animals, which shows the
        // request uses the session's id.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":8,\"type\":2}}"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BorrowRecordFragment records = new BorrowRecordFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, records).commitNow();
        ListView list = ((FullListView) records.getView().findViewById(R.id.listView)).getPrototype();
        // Any number of rows above zero is enough, because only the first row is checked by name.
        TestSupport.waitFor(() -> TestSupport.rows(list) > 0);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Sea Animals", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
    }

    /** A teacher's borrow list submitted with no book checked leaves no loading dialog over the screen. */
    @Test
    public void borrowSubmitWithNoBookCheckedLeavesNoLoading() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // A single book with stockId 5 is listed for user 201 with scanType 0, and the test never
        // checks it before submitting.
        Intent start = new Intent().putExtra("bookArray", "[{\"stockId\":5,\"name\":\"Moon Book\"}]").putExtra("userId", "201").putExtra("scanType", 0);
        BookBorrowListActivity borrow = Robolectric.buildActivity(BookBorrowListActivity.class, start).setup().get();
        borrow.findViewById(R.id.submit_tv).performClick();
        // Runs the work posted to the main thread, so any dialog that the submit opens or closes
        // has settled.
        shadowOf(Looper.getMainLooper()).idle();
        // Every dialog shown during the test is scanned, so a ProgressDialog left showing fails
        // the test however many dialogs came after it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }
}
