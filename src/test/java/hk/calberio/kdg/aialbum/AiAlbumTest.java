/*
 * Robolectric tests of the album screens: the index, the teacher picker, photo download, photo
 * approval, the album detail and the new-album form. Every test first selects the "assets" fake
 * backend through TestSupport.backend and saves a logged-in user session, either directly or
 * through albumDetail. It then builds the activity, waits with TestSupport.waitFor for the
 * asynchronous load and reads views by id. The album detail tests call onEventMainThread directly
 * with EventMessage objects and check the title and subtitle that result. Two tests null the
 * static AlbumConfig.albumTypeNames before building their screen, so the screen must work without
 * it.
 */
package hk.calberio.kdg.aialbum;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AiAlbumTest {
    /** Job 1: the album index shows the counts of the base data and the albums of the year, grouped by type. */
    @Test
    public void indexShowsCountsAndAlbums() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        AiPhotoIndexActivity page = Robolectric.buildActivity(AiPhotoIndexActivity.class).setup().get();
        // The rows are read from the ListView that getPrototype returns, not from the FullListView
        // itself; the adapter and header count below come from that inner list.
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        // The index loads asynchronously, so the checks wait until TestSupport.rows reports one
        // row.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
        assertEquals("2025 - 2026", ((TextView) page.findViewById(R.id.year_tag_tv)).getText().toString());
        // Position getHeaderViewsCount() is the first data row past any header views; its inflated
        // view holds the grid of that group's albums.
        GridView grid = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.gridView);
        // Grid position 1 is the second album; its name cell joins the album name with its photo
        // count, here 3.
        TextView name = grid.getAdapter().getView(1, null, grid).findViewById(R.id.name_tv);
        assertEquals("Art Week(3 photos)", name.getText().toString());
    }

    /** The album's teacher picker (type 1) lists the school's teachers (school/teachers). */
    @Test
    public void teacherPickerListsSchoolTeachers() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // TYPE_TEACHER selects the teacher list of SwitchAreaActivity, whose plain ListView is
        // read directly with no prototype step.
        Intent intent = new Intent().putExtra("type", SwitchAreaActivity.TYPE_TEACHER);
        SwitchAreaActivity page = Robolectric.buildActivity(SwitchAreaActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.listView);
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
        assertEquals("Ms Chan", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name_tv)).getText().toString());
    }

    /** Download: the checked photo starts the download with the loading dialog counting "1/1". */
    @Test
    public void downloadShowsProgress() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // With isDown set, the confirm button of AlbumDeleteActivity is expected to start a
        // download of the checked photos of album "1".
        Intent intent = new Intent().putExtra("isDown", true).putExtra("albumId", "1");
        AlbumDeleteActivity page = Robolectric.buildActivity(AlbumDeleteActivity.class, intent).setup().get();
        // The check icon only turns up once the photos have loaded, so this wait has to come
        // before toggleEditMode.
        TestSupport.waitFor(() -> page.findViewById(R.id.iv_check) != null);
        page.toggleEditMode();
        // Clicks only after toggleEditMode has made the check icon shown.
        TestSupport.waitFor(() -> page.findViewById(R.id.iv_check).isShown());
        page.findViewById(R.id.iv_check).performClick();
        page.findViewById(R.id.delete_confirm_tv).performClick();
        // The dialog shown last is the loading dialog; with one photo checked its counter reads
        // 1/1.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("1/1", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
    }

    /** Approval: Select shows the Agree/Disagree bar; Agree sends the checked photo and leaves check mode. */
    @Test
    public void agreeSendsCheckedPhoto() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        ApprovalActivity page = Robolectric.buildActivity(ApprovalActivity.class).setup().get();
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
        View bar = page.findViewById(R.id.approval_layout);
        // The Select button is taken from the activity by its field name approvalTv through
        // reflection rather than by a view id.
        TextView select = ReflectionHelpers.getField(page, "approvalTv");
        // Before Select is pressed the Agree/Disagree bar must be gone.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Select", select.getText().toString());
        select.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        GridView grid = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.gridView);
        // Checks the first photo in the grid of the first data row before Agree is pressed.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_check).performClick();
        page.findViewById(R.id.agree_tv).performClick();
        // Agree completes asynchronously; the wait ends when the bar is hidden again and Select is
        // visible, which is how leaving check mode shows.
        TestSupport.waitFor(() -> bar.getVisibility() == View.GONE && select.getVisibility() == View.VISIBLE);
        String sent = "";
        // Reads the request log of the assets backend line by line and keeps the last line naming
        // the approval path, so a later approval request overrides an earlier one.
        for (String line : Files.readAllLines(Paths.get("src/test/resources/backend/assets/requests.log"))) {
            // The spaces around the path stop longer paths that begin with it from matching.
            if (line.contains(" /api/album/file/approval ")) sent = line;
        }
        // The matched line is the failure message; the sent ids must be exactly the one checked
        // photo, 711.
        assertTrue(sent, sent.contains("ids=[711]"));
    }

    /** Album detail: 3 photos added and then 2 deleted in one visit both count in its subtitle. */
    @Test
    public void detailCountKeepsEachChange() throws Exception {
        // The album starts with count 10 and type 1, which the subtitle shows as "Whole school".
        AlbumDetailActivity page = albumDetail("{\"id\":1,\"type\":1,\"name\":\"Sports Day\",\"count\":10}");
        page.onEventMainThread(new EventMessage(EventType.Event_Album_Add_Photo, new JSONObject("{\"size\":3,\"albumId\":\"1\"}")));
        // Both events name album "1", so the count goes 10 + 3 − 2 = 11; dropping the delete would
        // show 13 and dropping the add would show 8.
        page.onEventMainThread(new EventMessage(EventType.Event_Album_Delete_Photo, new JSONObject("{\"size\":2,\"albumId\":\"1\"}")));
        assertEquals("Whole school · 11 photos", ((TextView) page.findViewById(R.id.subtitle_tv)).getText().toString());
    }

    /** Album detail: photos its + button saved to another album leave this album's count as it was. */
    @Test
    public void photosOfAnotherAlbumKeepCount() throws Exception {
        AlbumDetailActivity page = albumDetail("{\"id\":1,\"type\":1,\"name\":\"Sports Day\",\"count\":10}");
        // albumId "2" is not the shown album's id 1, so the 3 photos must not be added and the
        // subtitle stays at 10.
        page.onEventMainThread(new EventMessage(EventType.Event_Album_Add_Photo, new JSONObject("{\"size\":3,\"albumId\":\"2\"}")));
        assertEquals("Whole school · 10 photos", ((TextView) page.findViewById(R.id.subtitle_tv)).getText().toString());
    }

    /** Album detail: a new album made from its add-photo screen's album list leaves this album's name as it was. */
    @Test
    public void newAlbumKeepsDetailName() throws Exception {
        AlbumDetailActivity page = albumDetail("{\"id\":1,\"type\":1,\"name\":\"Sports Day\",\"count\":10}");
        // The same event type renames the page in editedAlbumShowsWithoutLoadedTypeNames, so this
        // test pins down the case where the title must stay.
        page.onEventMainThread(new EventMessage(EventType.Event_Album_Add_Album, new JSONObject("{\"name\":\"Trip\",\"type\":2,\"size\":1}")));
        assertEquals("Sports Day", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
    }

    /** Album detail in delete mode: a swipe leaves the pager on the page the tab bar (and Delete) points at. */
    @Test
    public void deleteModeKeepsPage() throws Exception {
        AlbumDetailActivity page = albumDetail("{\"id\":1,\"type\":1,\"name\":\"Sports Day\",\"count\":10}");
        page.exitSelectMode();
        ViewPager pager = page.findViewById(R.id.pager);
        // All events share the down time t, and their event times step 10 ms apart.
        long t = SystemClock.uptimeMillis();
        // Builds one gesture: i = 0 is the down at x = 300, i = 1 to 4 are moves to x = 240, 180,
        // 120 and 60, and i = 5 is the up at x = 0, a 300-pixel leftward swipe over 50 ms at y =
        // 100.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, 300 - 60 * i, 100, 0));
        }
        // Runs the tasks queued on the main looper, so any page change the swipe posted takes
        // effect before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Despite the swipe, the pager must still be on page 0.
        assertEquals(0, pager.getCurrentItem());
    }

    /** Album detail of an album with no type, the type names not loaded (a restarted app): the edited album's name and type show. */
    @Test
    public void editedAlbumShowsWithoutLoadedTypeNames() throws Exception {
        // albumTypeNames is static, so nulling it reaches the screen built next; the album JSON
        // below also has no type.
        AlbumConfig.albumTypeNames = null;
        AlbumDetailActivity page = albumDetail("{\"id\":1,\"name\":\"Sports Day\",\"count\":10}");
        // size 0 adds no photos, so only the name and type should change.
        page.onEventMainThread(new EventMessage(EventType.Event_Album_Add_Album, new JSONObject("{\"name\":\"Sports Week\",\"type\":2,\"size\":0}")));
        assertEquals("Sports Week", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        // Type 2 must show as "Grade" even with the names null; only the prefix is checked,
        // leaving the count part open.
        assertTrue(((TextView) page.findViewById(R.id.subtitle_tv)).getText().toString().startsWith("Grade · "));
    }

    /** New album with the type names never loaded (a restarted app): the type picker opens, and Confirm picks its first type. */
    @Test
    public void typePickerWithoutLoadedTypeNames() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        AlbumConfig.albumTypeNames = null;
        AddAlbumActivity page = Robolectric.buildActivity(AddAlbumActivity.class).setup().get();
        // Even with albumTypeNames null, a tap on the type row has to open a picker dialog.
        page.findViewById(R.id.album_type_tv).performClick();
        ArrayList<View> confirm = new ArrayList<>();
        // findViewsWithText fills the list with the views in the latest dialog whose text matches
        // the confirm string resource.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(confirm, page.getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match; an empty list throws here and fails the test.
        confirm.get(0).performClick();
        // Confirm without moving the picker takes its first type, which shows as "Whole school",
        // the same text type 1 gets in the detail tests.
        assertEquals("Whole school", ((TextView) page.findViewById(R.id.album_type_tv)).getText().toString());
    }

    /**
     * Sets up the assets backend and the user session, then builds AlbumDetailActivity with the
     * album JSON as its "album" string extra; setup() runs it through create, start and resume
     * before it is returned.
     */
    private static AlbumDetailActivity albumDetail(String album) throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        return Robolectric.buildActivity(AlbumDetailActivity.class, new Intent().putExtra("album", album)).setup().get();
    }
}
