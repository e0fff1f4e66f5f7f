/*
 * Loads one calendar entry named by the "id" and "date" intent extras and shows it in a
 * CalendarTipDialog. The activity finishes when that dialog is dismissed or an error message is
 * confirmed.
 */
package hk.calberio.kdg;

import android.content.DialogInterface;
import android.os.Bundle;

import hk.calberio.kdg.calendar.dialog.CalendarTipDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import java.util.HashMap;

import org.json.JSONObject;

public class CalendarTipsActivity extends BaseActivity {
    public void showDetailDialog(String json) {
        CalendarTipDialog dialog = new CalendarTipDialog(this, json, getIntent().getStringExtra("title"));
        dialog.setOnDismissListener((dialogInterface)-> {
            onDialogDismiss(dialogInterface);
        });
        dialog.show();
    }

    public void loadCalendarDetail() {
        // The loading dialog opened here is removed in onTaskResult, whatever the result is.
        showLoadingDialog(DIALOG_LOADING);
        String id = getIntent().getStringExtra("id");
        String date = getIntent().getStringExtra("date");
        HashMap<String, Object> values = UserSession.buildCalendarDetailParams(id, date);
        UserSession.getInstance(this).executeTask(values, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);
        // After an error the activity closes once the user confirms the message.
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), () -> {
                onErrorConfirmed();
            }, null);
            return;
        }
        JSONObject recv = null;
        if (result instanceof JSONObject) recv = (JSONObject) result;
        // A result that is not a JSONObject only removes the loading dialog and leaves the
        // activity open.
        if (recv == null) return;
        switch (type) {
            case TaskType_Calendar_Detail: {
                showDetailDialog(recv.toString());
                break;
            }
        }
    }
    private void onErrorConfirmed() {
        finish();
    }
    /**
     * Dismissing the detail dialog also closes this activity.
     */
    private void onDialogDismiss(DialogInterface dialogInterface) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_tips);
        loadCalendarDetail();
    }
}
