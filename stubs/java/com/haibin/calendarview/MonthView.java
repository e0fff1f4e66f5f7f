// Stand-in for haibin CalendarView's MonthView (not served by any registry): the grid of one month's days.
package com.haibin.calendarview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is concrete here and draws with BaseView's defaults, while the library's MonthView is
 * abstract and must be subclassed.
 */
public class MonthView extends BaseView {
    public MonthView(Context context) {
        super(context);
    }

    @Override
    List<Calendar> getItems() {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(mCalendarView.shownYear, mCalendarView.shownMonth - 1, 1);
        List<Calendar> items = new ArrayList<>();
        for (int i = java.util.Calendar.SUNDAY; i < first.get(java.util.Calendar.DAY_OF_WEEK); i++) {
            items.add(null);
        }
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            items.add(Calendar.of(mCalendarView.shownYear, mCalendarView.shownMonth, day));
        }
        return items;
    }
}
