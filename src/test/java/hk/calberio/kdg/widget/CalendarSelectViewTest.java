/*
 * Checks that setting a date on the calendar widget brings the week holding it into view in its
 * week strip. The test hosts the view in a bare activity and gives it a callback that only builds
 * text cells. It then sets the coming Saturday and polls the widget's last child, taken as the
 * week pager, for the page lying at its scroll offset.
 */
package hk.calberio.kdg.widget;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import hk.calberio.kdg.TestSupport;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarSelectViewTest {
    /** A date set on this week's Saturday: the week strip shows the week that holds it. */
    @Test
    public void setDateShowsTheWeekOfSaturday() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarSelectView calendar = new CalendarSelectView(host);
        // Each day cell gets only its day text, so the assertion can read cells back as TextViews;
        // a recycled cellView is reused instead of built again.
        calendar.setCalendarAdapter(new CalendarSelectView.CalendarCallback() {
            @Override public View createHeaderView(String year, String month, View headerView) {
                return headerView != null ? headerView : new TextView(host);
            }
            @Override public View createDayView(int position, View cellView, String day, String date, boolean isAnchor, boolean isSelected, boolean isDateInMonth) {
                TextView cell = cellView != null ? (TextView) cellView : new TextView(host);
                cell.setText(day);
                return cell;
            }
            @Override public View createWeekdayView(int i) {
                return new TextView(host);
            }
            @Override public void onDateSelected(int id, String year, String month, String day) { }
            @Override public void onPageSelected(int position) { }
        });
        host.setContentView(calendar);
        // nextOrSame keeps today when today is already Saturday, so the date is today or one of
        // the next six days.
        LocalDate saturday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
        calendar.setDate(saturday.toString());

        // This relies on the week pager being the widget's last child; adding a child after it
        // would break the cast.
        ViewPager weeks = (ViewPager) calendar.getChildAt(calendar.getChildCount() - 1);
        GridView[] shown = new GridView[1];
        TestSupport.waitFor(() -> {
            for (int i = 0; i < weeks.getChildCount(); i++) {
                // The page whose left edge equals the pager's scroll offset is the one on screen;
                // pages kept off screen on either side are skipped.
                if (weeks.getChildAt(i).getLeft() == weeks.getScrollX()) shown[0] = (GridView) weeks.getChildAt(i);
            }
            return shown[0] != null && shown[0].getChildCount() == 7;
        });
        // Index 6 is the seventh cell, so this holds only when the displayed week ends on
        // Saturday, as in a Sunday to Saturday row.
        assertEquals(String.valueOf(saturday.getDayOfMonth()), ((TextView) shown[0].getChildAt(6)).getText().toString());
    }
}
