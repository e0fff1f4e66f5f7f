/*
 * Exercises three pickers of the diary composer against the attendance backend with a type 2 user:
 * questions, categories and subjects. Each test builds its activity and polls until the list
 * adapter reaches the row count that the backend data gives. It then drives a row or button and
 * reads the result code and intent that the picker set. For cateId 7 the question list mixes
 * heading rows and question rows, with a heading at position 0 and a question at position 2.
 */
package hk.calberio.kdg.diary;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.message.AddNewEventActivity;
import hk.calberio.kdg.message.SelectSubjectActivity;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryQuestionTest {
    /** The picker lists the category's questions under their heading; a tap on a question's words (a deletable one, type 2)
     *  goes to the row, as the start's tap does, and hands it back to the composer without asking about deleting. */
    @Test
    public void pickedQuestionIsReturned() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        DiaryQuestionActivity picker = Robolectric.buildActivity(DiaryQuestionActivity.class, new Intent().putExtra("cateId", "7")).setup().get();
        // listView is a private field read by reflection, so renaming it in the activity breaks
        // this line.
        ListView list = ReflectionHelpers.getField(picker, "listView");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        // getView builds the row fresh from the adapter, outside any layout, so the taps below are
        // driven by calls rather than by touch.
        View row = list.getAdapter().getView(2, null, list);
        View tapped = row.findViewById(R.id.text_name);
        assertEquals("What did you build?", ((TextView) tapped).getText().toString());
        while (tapped != row && !tapped.hasOnClickListeners()) tapped = (View) tapped.getParent();
        // No view between the text and the row has a listener, so the tap goes to the ListView's
        // item click for position 2.
        if (tapped == row) list.performItemClick(row, 2, 0);
        else tapped.performClick();
        // The result is read without waiting, so the pick must set it during the click itself.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The question comes back as a JSON string inside a bundle extra named bundle, and q2 is
        // the id of the row at position 2.
        JSONObject picked = new JSONObject(shadowOf(picker).getResultIntent().getBundleExtra("bundle").getString("question"));
        assertEquals("q2", picked.getString("id"));
    }

    /** A tap on a category's heading is no pick: the picker stays open and hands nothing back. */
    @Test
    public void headingIsNotPicked() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        DiaryQuestionActivity picker = Robolectric.buildActivity(DiaryQuestionActivity.class, new Intent().putExtra("cateId", "7")).setup().get();
        ListView list = ReflectionHelpers.getField(picker, "listView");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        // Position 0 is a heading, and an item click on it must leave the picker open.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(picker.isFinishing());
    }

    /** The category picker lists the diary/category reply's categories with their sub-categories. */
    @Test
    public void categoryPickerListsCategories() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        AddNewEventActivity picker = Robolectric.buildActivity(AddNewEventActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        // Two categories are expected, and the first is checked for its title and for a grid of
        // four sub-categories.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Daily life", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals(4, ((GridView) row.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    /** The subject picker: a tapped subject is checked, and the bar's Confirm hands it back to the composer. */
    @Test
    public void subjectPickerConfirmReturnsCheckedSubject() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2}}"));
        SelectSubjectActivity picker = Robolectric.buildActivity(SelectSubjectActivity.class).setup().get();
        ListView list = ReflectionHelpers.getField(picker, "listView");
        // Polls until TestSupport.rows reports three rows for the subject list.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 3);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, null, list).performClick();
        // The top bar's right text acts as Confirm.
        picker.findViewById(R.id.navbar_top_right_text).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("English", shadowOf(picker).getResultIntent().getStringExtra("subjectName"));
    }
}
