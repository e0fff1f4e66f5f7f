/*
 * Checks the library book detail and search screens against the attendance backend. It also
 * provides lastRequest, which other tests import to read what the app sent. The detail tests open
 * BookDetailActivity by id: the backend serves id 9 as a borrowed book and id 8 as a maintenance
 * reply. The search test types a keyword, presses search and taps the card that appears. Sent
 * parameters are checked by scanning the backend's request log.
 */
package hk.calberio.kdg.library;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {
    /** A borrowed book shows its data with renew and lost instead of reserve; the star asks to add it to the favourites. */
    @Test
    public void borrowedBookShowsDetailAndAddsFavourite() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        BookDetailActivity book = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("id", "9")).setup().get();
        TextView name = book.findViewById(R.id.book_name_tv);
        // The detail arrives asynchronously, so the name is polled before any field is checked.
        TestSupport.waitFor(() -> name.getText().length() > 0);
        assertEquals("Moon Book", name.getText().toString());
        assertEquals(View.GONE, book.findViewById(R.id.reserve_tv).getVisibility());
        assertEquals(View.VISIBLE, book.findViewById(R.id.renew_tv).getVisibility());
        book.findViewById(R.id.favorite_img).performClick();
        // Waits until the logged favourite request carries is_favorite=1, then checks that it also
        // names the book id 9 passed in the intent.
        TestSupport.waitFor(() -> lastRequest("/api/library/favorite").contains("is_favorite=1"));
        assertEquals(true, lastRequest("/api/library/favorite").contains("book_id=9"));
    }

    /** A detail request answered by the server's maintenance status shows its message and leaves the screen up. */
    @Test
    public void maintenanceReplyShowsMessage() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        BookDetailActivity book = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("id", "8")).setup().get();
        // The dialog can exist before its message view does, so both the dialog and its
        // system_msg_text view are polled.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.system_msg_text) != null);
        assertEquals("Down for maintenance", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.system_msg_text)).getText().toString());
        assertEquals(false, book.isFinishing());
    }

    /** Search: the search button sends the keyword and the found book shows as a card that opens its detail. */
    @Test
    public void searchShowsBookCards() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        LibSearchActivity search = Robolectric.buildActivity(LibSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("moon");
        search.findViewById(R.id.search_btn).performClick();
        // The result card only exists after the reply, so the test waits until book_name_tv both
        // exists and is shown.
        TestSupport.waitFor(() -> search.findViewById(R.id.book_name_tv) != null && search.findViewById(R.id.book_name_tv).isShown());
        assertEquals("Moon Book", ((TextView) search.findViewById(R.id.book_name_tv)).getText().toString());
        ((View) search.findViewById(R.id.book_layout).getParent()).performClick();
        // The detail page is started with the book's id as a string extra.
        assertEquals("9", shadowOf(search).getNextStartedActivity().getStringExtra("id"));
    }

    /** The last request to path that the backend stand-in logged for this part. */
    public static String lastRequest(String path) {
        // A missing or unreadable log gives an empty string, so a polling caller simply keeps
        // waiting.
        try {
            String found = "";
            // The log path is fixed to the attendance backend, so this helper only serves tests
            // that use that backend.
            for (String line : Files.readAllLines(Paths.get("src/test/resources/backend/attendance/requests.log"))) {
                // The path must have a space on each side, so a longer path that merely begins
                // with it does not match, and each later match overwrites the earlier one so the
                // last request wins.
                if (line.contains(" " + path + " ")) found = line;
            }
            return found;
        } catch (Exception e) {
            return "";
        }
    }
}
