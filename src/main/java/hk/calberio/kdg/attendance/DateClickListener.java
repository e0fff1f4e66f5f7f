/*
 * Opens a DatePickerDialog when the activity's date label is tapped, starting at the date in the
 * Calendar it was given. The picked date goes to a DateSetListener, which reads this object's
 * activity, format and label fields, so those fields stay package-visible. DateSetListener does
 * not change that Calendar.
 */
package hk.calberio.kdg.attendance;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class DateClickListener implements View.OnClickListener {

    final AttendanceClassesActivity activity;
    final Calendar calendar;
    final SimpleDateFormat format;
    final TextView dateView;

    DateClickListener(AttendanceClassesActivity activity,
                      Calendar calendar, SimpleDateFormat format, TextView dateView) {
        this.activity = activity;
        this.calendar = calendar;
        this.format = format;
        this.dateView = dateView;
    }


    @Override
    public void onClick(View v) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DateSetListener(this),
                year, month, day);

        dialog.show();
    }
}
