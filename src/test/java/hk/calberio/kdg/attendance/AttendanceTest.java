/*
 * Robolectric tests of the attendance screens: the student roll call, the staff attendance record,
 * the leave application and the check-in form. Before each test, teacher() selects the
 * "attendance" fake backend and saves a logged-in session. Sent requests are checked through
 * lastRequest, taken from BookDetailTest, whose string for an API path is searched for the
 * expected fields.
 */
package hk.calberio.kdg.attendance;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static hk.calberio.kdg.library.BookDetailTest.lastRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    @Before
    public void teacher() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
    }

    /** The roll call shows the class four to a row; a tap marks that student present and the saved result is applied to the row. */
    @Test
    public void tapMarksStudentPresent() throws Exception {
        Intent intent = new Intent().putExtra("activityType", 2).putExtra("childType", 1).putExtra("classId", "c1").putExtra("fid", "f1").putExtra("date", "2024-05-06");
        AttendanceActivity roll = Robolectric.buildActivity(AttendanceActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> roll.filteredStudents != null);
        // Students are laid out four to a row, so two adapter rows hold from five to eight
        // students.
        assertEquals(2, roll.studentAdapter.getCount());
        // Row 1, cell 0 is student 1 × 4 + 0 = 4, the fifth, which the checks below read at index
        // 4 of filteredStudents.
        ViewGroup row = (ViewGroup) roll.studentAdapter.getView(1, null, roll.studentList);
        assertEquals("Eve", ((TextView) row.getChildAt(0).findViewById(R.id.text_stu_name)).getText().toString());
        row.getChildAt(0).performClick();
        // The wait ends when result "11" is applied to that student; the save request must carry
        // the same id and result.
        TestSupport.waitFor(() -> "11".equals(roll.filteredStudents.optJSONObject(4).optString("result")));
        assertTrue(lastRequest("/api/atte/save").contains("attes=[{\"id\":\"s5\",\"result\":\"11\"}]"));
    }

    /** The staff attendance record shows every day of the week's reply on the screen, each under its date. */
    @Test
    public void staffRecordShowsEachDay() throws Exception {
        AttendanceTeacherActivity record = Robolectric.buildActivity(AttendanceTeacherActivity.class).setup().visible().get();
        ListView list = ((FullListView) record.findViewById(R.id.listView)).getPrototype();
        // Counts laid-out children past the headers and waits for at least two data rows.
        TestSupport.waitFor(() -> list.getChildCount() - list.getHeaderViewsCount() >= 2);
        // The title of the second data row is that day's date.
        assertEquals("2026-12-15", ((TextView) list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.title_tv)).getText().toString());
    }

    /** A leave application sends its type, dates, day count and reason, and closes with RESULT_OK for the leave list to reload. */
    @Test
    public void leaveApplicationIsSent() throws Exception {
        LeaveApplyActivity leave = Robolectric.buildActivity(LeaveApplyActivity.class).setup().get();
        // The type and dates are set on the fields directly instead of through the pickers.
        leave.leaveType = 2;
        leave.startDate = Calendar.getInstance();
        // clear() zeroes every field, so the time of day plays no part.
        leave.startDate.clear();
        leave.startDate.set(2024, Calendar.MAY, 30);
        leave.endDate = (Calendar) leave.startDate.clone();
        // The end date is three days after the start; counting both ends, the request must say
        // days=4.
        leave.endDate.add(Calendar.DATE, 3);
        ((EditText) leave.findViewById(R.id.leave_remark)).setText("Fever");
        leave.findViewById(R.id.leave_submit).performClick();
        // The activity finishes once the save is done, so the checks below wait for that.
        TestSupport.waitFor(leave::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(leave).getResultCode());
        String sent = lastRequest("/api/atte/save_leave");
        for (String field : new String[]{"type=2", "start_date=2024-05-30", "end_date=2024-06-02", "days=4", "remark=Fever"}) {
            assertTrue(sent, sent.contains(field));
        }
    }

    /** An empty check-in code is refused with the field's hint, that of the first type (Barcode). */
    @Test
    public void emptyCheckInCodeShowsHint() throws Exception {
        AttendacceCheckInActivity page = Robolectric.buildActivity(AttendacceCheckInActivity.class).setup().get();
        page.findViewById(R.id.submit_btn).performClick();
        // The hint comes from the first check-in type, Barcode, and shows in the message dialog.
        assertEquals("Enter the barcode", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
