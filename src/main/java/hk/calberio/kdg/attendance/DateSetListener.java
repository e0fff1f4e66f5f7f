/*
 * Handles a date chosen in the picker. It rebuilds the date as a yyyy-MM-dd string, adding 1
 * because monthOfYear is zero-based, so month 0 and day 5 give a string ending in -1-5. It then
 * parses that string into the activity's selectedDate, reformats it with the label's formatter
 * into dateText, shows that text, and posts Event_Attendance with the current tab index on the
 * default EventBus.
 */
package hk.calberio.kdg.attendance;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import de.greenrobot.event.EventBus;

import hk.welrolor.EventMessage;
import hk.welrolor.EventType;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final DateClickListener dateClickListener;

    DateSetListener(DateClickListener listener){
        this.dateClickListener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {
        try {
            AttendanceClassesActivity.setSelectedDate(dateClickListener.activity,
                    (new SimpleDateFormat("yyyy-MM-dd")).parse(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth));

            dateClickListener.activity.dateText = dateClickListener.format.format(
                    AttendanceClassesActivity.getSelectedDate(dateClickListener.activity));
        } catch (ParseException e) {
            // On a parse failure, selectedDate and dateText keep their old values, but the label
            // is still reset and the event is still posted.
            e.printStackTrace();
        }

        dateClickListener.dateView.setText(dateClickListener.activity.dateText);

        EventBus.getDefault().post(new EventMessage(EventType.Event_Attendance,
                AttendanceClassesActivity.getTabBarView(dateClickListener.activity).getCurrentPosition()));
    }
}
