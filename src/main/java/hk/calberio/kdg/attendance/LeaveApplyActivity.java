/*
 * Collects a leave application and sends it to the server. onClick routes taps on the type row,
 * the two date rows and the submit button. The type dialog and the date pickers store their
 * choices in leaveType, startDate and endDate, and show them in the matching text views. submit
 * checks those fields and the trimmed remark, then builds the request map and hands it to the
 * session. The answer arrives in onTaskResult, which closes the loading dialog and either shows
 * the error or finishes.
 */
package hk.calberio.kdg.attendance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import hk.calberio.kdg.NavbarActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 请假申请: the leave type (R.array.types, sent as its 1-based index like the leave list reads
 * it), the first and last day and a reason go to atte/save_leave for the signed-in user. A saved
 * application returns RESULT_OK, so AttendanceActivity and StudentProfileActivity reload the
 * leave list (request code 10023).
 */
public class LeaveApplyActivity extends NavbarActivity {
    /**
     * One day in milliseconds; countDays divides the span between the two picked dates by it.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * One format serves both the labels and the request strings, so the server gets exactly what
     * the user saw; the fixed locale keeps the output independent of the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * 0 means no type picked yet, and submit rejects it; a picked type is 1 or more.
     */
    int leaveType;
    /**
     * Both stay null until picked; each holds local midnight of the chosen day.
     */
    Calendar startDate;
    Calendar endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_apply);
        setTitleText(getString(R.string.leave_apply));
    }

    /**
     * Dispatches on the id of the tapped view; taps from any other id do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.leave_type:
                final String[] types = getResources().getStringArray(R.array.types);
                new AlertDialog.Builder(this).setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0-based, so the first item is sent as 1 and 0 keeps meaning
                        // "not chosen".
                        leaveType = which + 1;
                        ((TextView) findViewById(R.id.leave_type)).setText(types[which]);
                    }
                }).show();
                break;
            case R.id.leave_start:
            case R.id.leave_end:
                pickDate(view.getId() == R.id.leave_start);
                break;
            case R.id.leave_submit:
                submit();
                break;
        }
    }

    private void pickDate(final boolean isStart) {
        // The picker always opens on today, not on an earlier pick.
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                // clear() zeroes the time fields, so the value sits at midnight and two picks of
                // the same day compare equal.
                c.clear();
                c.set(year, month, day);
                if (isStart) startDate = c;
                else endDate = c;
                ((TextView) findViewById(isStart ? R.id.leave_start : R.id.leave_end)).setText(dateFormat.format(c.getTime()));
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Days counted inclusively, so a leave on one day is 1. */
    static long countDays(Calendar start, Calendar end) {
        // Rounding absorbs a one-hour daylight-saving shift. From the 1st to the 3rd is 2 days of
        // milliseconds, giving 2 + 1 = 3; a 23-hour day still rounds to 1.
        return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (double) DAY_MS) + 1;
    }

    void submit() {
        String remark = ((EditText) findViewById(R.id.leave_remark)).getText().toString().trim();
        // All four inputs are required, and a remark of only spaces counts as empty after trim.
        if (leaveType == 0 || startDate == null || endDate == null || remark.length() == 0) {
            showSimpleMessage(getString(R.string.leave_fill_all));
            return;
        }
        // A one-day leave passes, because before() is false when the dates are equal.
        if (endDate.before(startDate)) {
            showSimpleMessage(getString(R.string.leave_date_order));
            return;
        }
        // The dialog is removed in onTaskResult, on success and on error alike.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_AtteSaveLeave);
        params.put("params_user_id", UserSession.getInstance(this).getUserId());
        params.put("params_type", leaveType);
        params.put("params_start_date", dateFormat.format(startDate.getTime()));
        params.put("params_end_date", dateFormat.format(endDate.getTime()));
        params.put("params_days", countDays(startDate, endDate));
        params.put("params_remark", remark);
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);
        // On an Error the screen stays open with its inputs, so the user can resend.
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
        } else if (result instanceof JSONObject && type == ApiTask.TaskType.TaskType_AtteSaveLeave) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
