/*
 * Confirmation screen that sends one daily-interest submission and then forwards to DailyActivity.
 * The submitted flag lives in the DailyConfig taken from TaskParams. checkSubmitted runs both on
 * create and after a successful submit, forwarding and finishing whenever the flag is set. On
 * success the flag is also set on the cached current user and, depending on user type, on nodes of
 * the cached info. onCreate also colours one configured substring of the content text red.
 */
package hk.calberio.kdg.daily;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.DailyConfig;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyInterestSubmitActivity extends BaseActivity {

    /**
     * Shared config from TaskParams; setting the flag here changes that same object.
     */
    DailyConfig config;

    /**
     * Forwards to DailyActivity and finishes whenever the flag is set, so a user who already
     * submitted does not stay on this screen.
     */
    private void checkSubmitted() {
        findViewById(R.id.btn_submit);
        if (config.isHasDailyInterested()) {
            // 如果已提交过，直接跳转到daily
            Intent intent = new Intent(this, DailyActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType resultType, Object result) {
        super.onTaskResult(resultType, result);
        removeDialog(DIALOG_LOADING);

        // On error the flag stays unset, so the submit button can send again.
        if (result instanceof Error) {

            showToast(((Error) result).getMessage());
            return;
        }

        switch (resultType) {
            case TaskType_GetDailyInterestSubmit: {
                // Set before checkSubmitted below, so the forward happens right after success.
                config.setHasDailyInterested(true);
                JSONObject user = TaskParams.getInstance(this).getCurrentUser();
                try {
                    user.put("has_daily_interested", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject info = TaskParams.getInstance(this).getInfo();
                try {

                    int userType = TaskParams.getInstance(this).getUserType();
                    // Types 1 and 5 flag only the user; type 2 also flags the first student; type
                    // 3 stores the user object under "user" on each student whose "default" is 1.
                    switch (userType) {
                        case 1:
                            info.optJSONObject("user").put("has_daily_interested", "1");
                            break;
                        case 2:
                            info.optJSONObject("user").put("has_daily_interested", "1");
                            info.optJSONArray("students").optJSONObject(0).put("has_daily_interested", "1");
                            break;
                        case 3:
                            JSONArray students = info.optJSONArray("students");
                            JSONArray newStudents = new JSONArray();

                            if (students != null) {
                                for (int i = 0; i < students.length(); i++) {
                                    JSONObject student = students.optJSONObject(i);

                                    if (student.optInt("default") == 1) {
                                        student.put("user", info.optJSONObject("user"));
                                    }

                                    newStudents.put(student);
                                }
                                info.put("students", newStudents);
                            }
                            break;
                        case 5:
                            info.optJSONObject("user").put("has_daily_interested", "1");
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                checkSubmitted();
            }
            break;

        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_submit:
                // Skips the request once the flag is set, so a second tap sends nothing.
                if (!config.isHasDailyInterested()) {
                    showLoadingDialog(DIALOG_LOADING);
                    TaskParams.getInstance(this).executeTask(TaskParams.buildDailyInterestSubmitParams(), this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.acivity_daily_interest_submit);

        // Must be loaded before the checkSubmitted call at the end of onCreate, which reads it.
        config = TaskParams.getInstance(this).getDailyConfig();

        TextView tvContent = (TextView) findViewById(R.id.tv_content);

        String content = tvContent.getText().toString();

        String redString = getResources().getString(R.string.daily_interest_submit_red);

        // Only the first occurrence is coloured; if the substring is missing (-1), the text stays
        // plain. Example: content "abcXYZ" with red string "XYZ" gives index 3 and a span over 3
        // to 6.
        int index = content.indexOf(redString);
        if (index != -1) {
            SpannableString spanText = new SpannableString(content);
            // 0xFFFF0000 is opaque red in ARGB.
            spanText.setSpan(new ForegroundColorSpan(0xFFFF0000), index, index + redString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvContent.setText(spanText);
        }


        // Can finish the screen right after creating it if the interest was already submitted.
        checkSubmitted();
    }
}
