/*
 * Runs the calendar screens against the message reply set as user 3. It covers three cases: the
 * week view built from calendar/my, the tip dialog of one online event, and the analytics record
 * stored when the calendar opens. Each test saves the session before building its activity. The
 * first two tests wait for views that fill in only after the asynchronous reply. The third reads
 * AppPrefsCache straight after setup with no wait, so the record must be stored while the activity
 * is being created.
 */
package hk.calberio.kdg.calendar;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.CalendarTipsActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarIndexTest {
    /** Job 3: the week view lists each day's events from calendar/my under its date, with the day's count. */
    @Test
    public void weekViewListsEventsOfEachDay() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        CalendarIndexActivity page = Robolectric.buildActivity(CalendarIndexActivity.class).setup().get();
        // The null check comes first because the layout may not exist yet. One child means exactly
        // one event row, the reply's single event.
        TestSupport.waitFor(() -> page.findViewById(R.id.list_layout) != null
                && ((LinearLayout) page.findViewById(R.id.list_layout)).getChildCount() == 1);
        LinearLayout rows = page.findViewById(R.id.list_layout);
        // Rows are child views of a plain LinearLayout, so each is read directly by index.
        assertEquals("Maths class", ((TextView) rows.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Jan", ((TextView) page.findViewById(R.id.month_tv)).getText().toString());
        // The day shows zero-padded, so day 5 reads "05".
        assertEquals("05", ((TextView) page.findViewById(R.id.day_tv)).getText().toString());
    }

    /** An online event whose reply has no meeting object opens its tip dialog as an online lesson. */
    @Test
    public void tipDialogShowsOnlineEventWithoutMeeting() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // The tip activity takes the event id and title as extras. Id 44 is the online event whose
        // reply has no meeting object.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarTipsActivity.class).putExtra("id", "44").putExtra("title", "Online maths");
        Robolectric.buildActivity(CalendarTipsActivity.class, intent).setup();
        // The dialog can exist before its content is inflated, so the wait needs both the dialog
        // and its type field.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.type_tv) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Online lesson", ((TextView) dialog.findViewById(R.id.type_tv)).getText().toString());
        // The date field holds the start and end times joined by a hyphen.
        assertEquals("09:00-09:40", ((TextView) dialog.findViewById(R.id.date_tv)).getText().toString());
    }

    /** Opening the class calendar keeps its enter_calendar record in the stored collection. */
    @Test
    public void openingRecordsEnterEvent() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        Robolectric.buildActivity(CalendarIndexActivity.class).setup();
        JSONArray events = new AppPrefsCache().getCollection(RuntimeEnvironment.getApplication());
        // The last entry is the one recorded most recently, so checking the tail shows that
        // opening added its record after any earlier ones.
        assertEquals("enter_calendar", events.getJSONObject(events.length() - 1).getString("event"));
    }
}
