/*
 * Robolectric tests that drive the agenda and homework screens, their dialogs and list widgets,
 * and check what they show or hand on. Tests that need server data call TestSupport.backend with
 * "message" and save a session JSON (user type 1 or 3) before building the activity. Screens that
 * fill in later are polled with TestSupport.waitFor until the expected view state appears. The two
 * private helpers build a homework page for a given user type and check that every day fragment
 * shows a given text.
 */
package hk.calberio.kdg.agenda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import hk.beldelix.widget.CalendarView;
import hk.beldelix.widget.ReadmoreExpandableListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.adapter.AgendaExpandableAdapter;
import hk.calberio.kdg.widget.SuspendHeaderExpandableListView;
import hk.calberio.kdg.widget.TeacherMsgCell;
import hk.calberio.kdg.widget.dialog.AwardDialog;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.welrolor.UserSession;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    /** Job 1: the teacher's handbook page under the calendar strip lists the day's homework; one with no photo yet offers the camera. */
    @Test
    public void dayPageListsAgendaItems() throws Exception {
        // The backend and session are set up before the build, because setup() runs create, start
        // and resume at once, and the screen may read them during those calls.
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        HomeWork2Activity host = Robolectric.buildActivity(HomeWork2Activity.class).setup().get();
        // The null check comes first so the cast and getText never run on a view that is not there
        // yet.
        TestSupport.waitFor(() -> host.findViewById(R.id.text_group_time) != null
                && host.getString(R.string.no_add).contentEquals(((TextView) host.findViewById(R.id.text_group_time)).getText()));
        assertEquals(View.VISIBLE, host.findViewById(R.id.btn_camera).getVisibility());
    }

    /** The camera button's scanner (no extras) lists the school's classes; a tapped class is handed back. */
    @Test
    public void cameraScannerHandsBackPickedClass() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class);
        // Every media source reports a 100 ms duration and no preparation delay, so any
        // MediaPlayer the scanner prepares under Robolectric has media info to load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        // Waits until the grid has exactly two children, one per class in the canned reply.
        TestSupport.waitFor(() -> capture.findViewById(R.id.gridView) != null && ((GridView) capture.findViewById(R.id.gridView)).getChildCount() == 2);
        assertEquals(true, capture.findViewById(R.id.scan_tip_text).isShown());
        GridView classes = capture.findViewById(R.id.gridView);
        // Taps the second item (position 1, id 1); "12" is expected as the result extra for that
        // class.
        classes.performItemClick(classes.getChildAt(1), 1, 1);
        assertEquals("12", shadowOf(capture).getResultIntent().getStringExtra("result"));
    }

    /** A parent's homework Finish dialog: the time set on its slider goes with the homework to the edit screen. */
    @Test
    public void homeworkDialogHandsTimeToEditScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AwardDialog dialog = new AwardDialog(host, R.layout.dialog_homework, new JSONObject("{\"id\":31}"));
        // A no-op time listener is set before the dialog is shown.
        dialog.setTimeSpentTypeListener(value -> { });
        dialog.showCentered();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(35);
        assertEquals("Time spent: 2 hr", ((TextView) dialog.findViewById(R.id.spent_time)).getText().toString());
        dialog.findViewById(R.id.btn_edit_homework).performClick();
        // getNextStartedActivity returns the intent the dialog passed to startActivity on the
        // host.
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals("2", edit.getStringExtra("spendTime"));
        // The JSON given to the constructor is expected back unchanged as the homeworkData string.
        assertEquals("{\"id\":31}", edit.getStringExtra("homeworkData"));
    }

    /** A parent's weekly award dialog: √ without moving the slider reports the one star it shows. */
    @Test
    public void parentAwardReportsShownStar() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AwardDialog dialog = new AwardDialog(host, R.layout.dialog_award_parent, new JSONObject("{\"cell_type\":5}"));
        // The one-element array lets the lambda store the chosen value, since a local captured by
        // a lambda must be effectively final.
        String[] chosen = new String[1];
        dialog.setChoiceListener(value -> chosen[0] = value);
        dialog.showCentered();
        // Before the slider is touched, the award label already reads 1, and the tick must report
        // that same value.
        assertEquals("1", ((TextView) dialog.findViewById(R.id.award)).getText().toString());
        dialog.findViewById(R.id.award_tick_btn).performClick();
        assertEquals("1", chosen[0]);
    }

    /** A teacher's homework row whose group comes as null binds, with the group label and no name. */
    @Test
    public void teacherHomeworkRowWithoutGroupBinds() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the host and layout are given; the remaining constructor arguments are null.
        TeacherMsgCell cell = new TeacherMsgCell(host, null, null, R.layout.listcell_msg_type1, null);
        // The edge case: "groups" is JSON null and "imgs" is an empty string, while data_type is
        // 3.
        JSONObject row = new JSONObject("{\"id\":503,\"data_type\":3,\"time\":\"2026-12-15 16:00:00\",\"item\":{\"id\":81,\"title\":\"Maths\",\"imgs\":\"\",\"groups\":null}}");
        cell.bindData(row, row, 0, true, false);
        // With no group, the name field falls back to the item_title_3 label that matches
        // data_type 3.
        assertEquals(host.getString(R.string.item_title_3), ((TextView) cell.getItemView().findViewById(R.id.text_group_name)).getText().toString());
    }

    /** A parent's homework page: each day page binds its homework with the finish state "In progress". */
    @Test
    public void parentHomeworkPageShowsFinishState() throws Exception {
        // User type 3 gives the parent view, whose time field should read the in-progress string.
        HomeWorkActivity page = homeworkPage(3);
        TestSupport.waitFor(() -> dayPagesShow(page, R.id.text_only_time, page.getString(R.string.homework_progress)));
    }

    /** A teacher's homework page: each day page binds its homework with how many of the class read it. */
    @Test
    public void teacherHomeworkPageShowsReadCount() throws Exception {
        HomeWorkActivity page = homeworkPage(1);
        // The teacher view formats percent_people with 18 of 25 readers, the counts the canned
        // reply is expected to carry.
        TestSupport.waitFor(() -> dayPagesShow(page, R.id.text_count, String.format(page.getString(R.string.percent_people), 18, 25)));
    }

    /** A homework opened on this week's Saturday: the week strip shows the week that holds it, and the day pager that day. */
    @Test
    public void homeworkOpensOnItsWeek() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"tok-hw\",\"user\":{\"id\":3,\"type\":1}}"));
        // nextOrSame gives today if it is Saturday, otherwise the coming Saturday; on a Wednesday
        // that is three days later.
        LocalDate saturday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HomeWorkActivity.class)
                .putExtra("js", "{\"time\":\"" + saturday + " 16:00\"}");
        HomeWorkActivity page = Robolectric.buildActivity(HomeWorkActivity.class, open).setup().get();
        CalendarView calendar = page.findViewById(R.id.calendarView);
        // The week pager is taken to be the calendar's last child.
        ViewPager weeks = (ViewPager) calendar.getChildAt(calendar.getChildCount() - 1);
        GridView[] shown = new GridView[1];
        TestSupport.waitFor(() -> {
            for (int i = 0; i < weeks.getChildCount(); i++) {
                // The page on screen is the child whose left edge equals the pager's current
                // scroll offset.
                if (weeks.getChildAt(i).getLeft() == weeks.getScrollX()) shown[0] = (GridView) weeks.getChildAt(i);
            }
            // A week page is ready once it holds seven day cells.
            return shown[0] != null && shown[0].getChildCount() == 7;
        });
        // The seventh cell (index 6) must be the Saturday, so the week shown is the one that
        // contains the homework date.
        TextView last = shown[0].getChildAt(6).findViewById(R.id.textView_day);
        assertEquals(String.valueOf(saturday.getDayOfMonth()), last.getText().toString());
        // getDateById turns the day pager's current index back into a date string, which must
        // match the ISO Saturday.
        assertEquals(saturday.toString(), calendar.getDateById(((ViewPager) page.findViewById(R.id.viewPager_content)).getCurrentItem()));
    }

    /** Homework photo whose image did not decode: Next -> count sends nothing, and the upload's loading dialog closes. */
    @Test
    public void undecodedPhotoClosesUploadDialog() throws Exception {
        // The path points at a file that does not exist, so the image never decodes.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImageDealActivity.class).putExtra("bitmapPath", "file:///none.jpg");
        ImageDealActivity page = Robolectric.buildActivity(ImageDealActivity.class, open).setup().get();
        // onActivityResult is called directly with request code 1032 and a count of "1", as the
        // count screen would return it.
        page.onActivityResult(1032, Activity.RESULT_OK, new Intent().putExtra("count", "1"));
        // The loading dialog is taken right after the result call, before anything closes it.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !loading.isShowing());
    }

    /** The agenda list's own tap on a collapsed group opens it. */
    @Test
    public void groupTapOpensCollapsedGroup() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SuspendHeaderExpandableListView list = new SuspendHeaderExpandableListView(host);
        // A single group with data_type -1; the adapter's last two arguments are null.
        list.setAdapter(new AgendaExpandableAdapter(new JSONArray("[{\"data_type\":-1}]"), host, list, null, null));
        // The item click goes to flat position 0, the only group, with no view.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
    }

    /** A tap on the shown pinned header reaches the header listener with the top group. */
    @Test
    public void pinnedHeaderTapReachesListener() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SuspendHeaderExpandableListView list = new SuspendHeaderExpandableListView(host);
        // noFinishNum 1 gives the pinned header a count to show.
        list.setAdapter(new AgendaExpandableAdapter(new JSONArray("[{\"data_type\":-1,\"noFinishNum\":1}]"), host, list, null, null));
        View header = View.inflate(host, R.layout.agenda_pinned_groupview, null);
        list.setSuspendHeaderView(header);
        int[] tapped = {-1};
        list.setOnHeaderGroupClickListener((parent, view, group, id) -> tapped[0] = group);
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(header);
        page.addView(list);
        // The header sits above the list in a vertical layout, and both get laid out once the
        // layout becomes the activity's content.
        host.setContentView(page);
        // Idling the main looper runs the pending layout so the header has real bounds before the
        // touch.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The down and up events both land at (10, 10), 50 ms apart, and go straight to the list's
        // onTouchEvent, which should turn them into a header tap.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The listener must report group 0, the top group.
        assertEquals(0, tapped[0]);
    }

    /** The load-more agenda list given a second adapter takes it. */
    @Test
    public void readmoreListTakesSecondAdapter() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReadmoreExpandableListView list = new ReadmoreExpandableListView(host);
        list.setAdapter(new AgendaExpandableAdapter(new JSONArray(), host, list, null, null));
        AgendaExpandableAdapter second = new AgendaExpandableAdapter(new JSONArray(), host, list, null, null);
        list.setAdapter(second);
        // The adapter returned must be the second one, not the first.
        assertEquals(second, list.getExpandableListAdapter());
    }

    /**
     * The session token and user id are fixed; only the user type changes, 1 for teacher and 3 for
     * parent.
     */
    private static HomeWorkActivity homeworkPage(int userType) throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"tok-hw\",\"user\":{\"id\":3,\"type\":" + userType + "}}"));
        return Robolectric.buildActivity(HomeWorkActivity.class).setup().get();
    }

    /** True once every day page the pager made shows text in its view id (each page's reply is in). */
    private static boolean dayPagesShow(HomeWorkActivity host, int id, String text) {
        List<Fragment> pages = new ArrayList<>();
        // Only AgendaHomeworkFragment instances count; any other fragment the manager holds is
        // skipped.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof AgendaHomeworkFragment) pages.add(f);
        }
        for (Fragment f : pages) {
            // A fragment whose view is not created yet yields null, which fails the check below.
            View v = f.getView() == null ? null : f.getView().findViewById(id);
            if (!(v instanceof TextView) || !text.contentEquals(((TextView) v).getText())) return false;
        }
        // An empty list returns false, so the wait cannot pass before any day page exists.
        return !pages.isEmpty();
    }
}
