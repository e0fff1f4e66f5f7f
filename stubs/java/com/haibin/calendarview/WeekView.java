// Stand-in for haibin CalendarView's WeekView (not served by any registry): the row of days, Sunday first, of the week
// that holds the selected day.
package com.haibin.calendarview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WeekView extends BaseView {
    public WeekView(Context context) {
        super(context);
    }

    @Override
    List<Calendar> getItems() {
        Calendar selected = mCalendarView.getSelectedCalendar();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.clear();
        day.set(selected.getYear(), selected.getMonth() - 1, selected.getDay());
        day.add(java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.SUNDAY - day.get(java.util.Calendar.DAY_OF_WEEK));
        List<Calendar> items = new ArrayList<>();
        for (int i = 0; i < 7; i++, day.add(java.util.Calendar.DAY_OF_MONTH, 1)) {
            items.add(Calendar.of(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH) + 1, day.get(java.util.Calendar.DAY_OF_MONTH)));
        }
        return items;
    }
}
