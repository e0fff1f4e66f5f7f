/*
 * Lets the user edit an auto-reply setting made of an end date and up to three daily time ranges,
 * then returns the edited setting to the caller as a JSON string. onCreate builds the views and
 * the list adapter, then loadData reads the JSON passed in the "data" extra. If that setting is
 * marked open, its end date and "hours" array fill the screen; otherwise the ranges are requested
 * from the server and arrive in onTaskResult. The add row is hidden whenever three ranges are
 * listed, and saveReplySettings validates the ranges before finishing with RESULT_OK.
 */
package hk.calberio.kdg.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.TimeAreaDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

public class MessageReplySetActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout validLayout;
    private TextView validDateText;
    private LinearLayout areaLayout;
    private LinearLayout addAreaLayout;
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Whole setting received in the "data" extra. Saving overwrites only its isOpen, replyEndDate
     * and replyConfigJson keys before returning it, so any other keys the caller sent pass back
     * unchanged.
     */
    private JSONObject replyConfig;
    /**
     * Time ranges, each a JSONObject with "startTime" and "endTime" strings. A range added with
     * the add row starts as an empty object until its row dialog fills it in.
     */
    private JSONArray timeAreas;
    /**
     * Chosen end date. It is null until it is parsed from an open config or picked, and saving is
     * refused while it is null.
     */
    private Date replyEndDate;
    /**
     * Picker column labels. They stay empty unless the locale is Chinese, and the minute and
     * second labels never get text.
     */
    String yearText = "";
    String monthText = "";
    String dayText = "";
    String hourText = "";
    String minuteText = "";
    String secondText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_reply_set);
        initView();
        loadData();
    }

    private void loadData() {
        // Only the year, month, day and hour labels get text here. The picker built in
        // showDatePicker shows only the year, month and day columns.
        if (TaskParams.isChineseLocale(this)) {
            yearText = "年";
            monthText = "月";
            dayText = "日";
            hourText = "時";
        }
        // A malformed extra falls back to an empty object. That object reads as not open, so the
        // ranges are then requested from the server.
        try {
            replyConfig = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            replyConfig = new JSONObject();
            e.printStackTrace();
        }

        // An open setting is shown exactly as saved; otherwise the server supplies the starting
        // ranges.
        if (replyConfig.optBoolean("isOpen")) {
            validDateText.setText(replyConfig.optString("replyEndDate"));
            // The raw string is shown as text. The parsed Date is what the picker starts from and
            // what saving formats back.
            replyEndDate = MiscUtils.parseDateTime(replyConfig.optString("replyEndDate"));
            JSONObject configData = replyConfig.optJSONObject("replyConfigJson");
            timeAreas = configData.optJSONArray("hours");
            adapter.setData(timeAreas);
            // More than two ranges means the limit of three is reached, so the add row is hidden.
            // For example, a length of 3 hides it and a length of 2 shows it.
            if (timeAreas.length() > 2) {
                addAreaLayout.setVisibility(View.GONE);
            } else {
                addAreaLayout.setVisibility(View.VISIBLE);
            }
        } else {
            requestReplyTimeData();
        }
    }

    /**
     * The loading dialog stays up until onTaskResult removes it. This activity is passed as the
     * callback that receives the result.
     */
    private void requestReplyTimeData() {
        showDialog(DIALOG_LOADING);
        HashMap<String, Object> taskParams = TaskParams.buildImReplyTimePeriodParams();
        TaskParams.getInstance(this).executeTask(taskParams, this);
    }

    /**
     * Builds the result only when an end date is chosen and every range has both ends. Each range
     * is copied with just its startTime and endTime, so any other keys from the server are
     * dropped. On success it returns the updated config under "data" with RESULT_OK and closes.
     */
    private void saveReplySettings() {
        if (replyEndDate == null) {
            showSimpleMessage(getString(R.string.im_reply_tip1));
            return;
        }
        // One incomplete range blocks the whole save rather than being skipped. For example, a
        // range with startTime set but an empty endTime shows the im_reply_tip2 message and
        // nothing is returned.
        boolean hasInvalidArea = false;
        JSONArray saveArray = new JSONArray();
        // Having no ranges at all is allowed and saves an empty "hours" array.
        if (timeAreas != null && timeAreas.length() > 0) {
            for (int i = 0 ; i < timeAreas.length(); i++){
                JSONObject area = timeAreas.optJSONObject(i);
                if (!TextUtils.isEmpty(area.optString("startTime")) && !TextUtils.isEmpty(area.optString("endTime"))) {
                    try {
                        JSONObject savedArea = new JSONObject();
                        savedArea.put("startTime", area.optString("startTime"));
                        savedArea.put("endTime", area.optString("endTime"));
                        saveArray.put(savedArea);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    hasInvalidArea = true;
                }
            }
        }

        if (hasInvalidArea) {
            showSimpleMessage(getString(R.string.im_reply_tip2));
            return;
        }

        // isOpen is forced to true, so when this config is passed back in, loadData shows it
        // directly instead of asking the server.
        try {
            replyConfig.put("isOpen", true);
            // Written with formatDate, while loadData reads the same key with parseDateTime for
            // the picker and for saving.
            replyConfig.put("replyEndDate", MiscUtils.formatDate(replyEndDate));
            JSONObject config = new JSONObject();
            config.put("hours", saveArray);
            replyConfig.put("replyConfigJson", config);
            Intent intent = new Intent();
            intent.putExtra("data", replyConfig.toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a date-only picker that starts at the current end date, or at today when none is set.
     * Confirming replaces replyEndDate and updates its label.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        if (replyEndDate != null) {
            calendar.setTime(replyEndDate);
        }

        new TimePickerBuilder(this, new OnTimeSelectListener() {

            @Override
            public void onTimeSelect(final Date date, View v) {
                replyEndDate = date;
                validDateText.setText(MiscUtils.formatDate(replyEndDate));
            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearText, monthText,  dayText, hourText, minuteText, secondText)
                .build().show();
    }

    /**
     * Handles the reply time-period request. It always clears the loading dialog, shows the
     * message for an Error, and otherwise loads the returned "data" array as the editable ranges.
     * A null result returns early and leaves the list unfilled.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        super.onTaskResult(taskType, object);
        removeDialog(DIALOG_LOADING);
        if (object == null) {
            return;
        }
        if (object instanceof Error) {
            showSimpleMessage(((Error) object).getMessage());
            return;
        }
        // result stays null for any object that is neither an Error nor a JSONObject.
        JSONObject result = null;
        if (object instanceof JSONObject) {
            result = ((JSONObject) object);
        }

        switch (taskType) {
            case TaskType_IM_List_Reply_Time_Period: {
                timeAreas = result.optJSONArray("data");
                adapter.setData(timeAreas);
                if (timeAreas.length() > 2) {
                    addAreaLayout.setVisibility(View.GONE);
                } else {
                    addAreaLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Wires the clicks and builds the list adapter. Each row shows its 1-based number and its
     * range. A tap opens a TimeAreaDialog that writes the picked times into that row's object, and
     * a long press asks for confirmation before removing the row.
     */
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.right_btn).setOnClickListener(this);

        validLayout = (LinearLayout) findViewById(R.id.reply_valid_layout);
        validLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 5));
        validLayout.setOnClickListener(this);
        validDateText = (TextView) findViewById(R.id.reply_valid_tv);

        areaLayout = (LinearLayout) findViewById(R.id.reply_area_layout);
        areaLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 5));
        listView = (ListView) findViewById(R.id.listView);
        adapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(final int index, View cv, ViewGroup parent) {
                if (cv == null) {
                    cv = LayoutInflater.from(activityContext).inflate(R.layout.item_reply_date_area, null);
                }
                // The row's own object is edited by the dialog below, so new times go into the
                // adapter's data before notifyDataSetChanged redraws the row.
                final JSONObject item = data.optJSONObject(index);

                TextView textView = (TextView) cv.findViewById(R.id.item_name_tv);
                textView.setText(getString(R.string.im_reply_date_may) + " " + (index + 1));

                TextView areaText = (TextView) cv.findViewById(R.id.reply_area_tv);

                // A range added with the add row has no startTime and shows blank text.
                if (item.has("startTime")) {
                    areaText.setText(item.optString("startTime") + " - " + item.optString("endTime"));
                } else {
                    areaText.setText("");
                }
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimeAreaDialog areaDialog = new TimeAreaDialog(activityContext);
                        areaDialog.setStartTime(item.optString("startTime"));
                        areaDialog.setEndTime(item.optString("endTime"));
                        areaDialog.setListener(new TimeAreaDialog.TimeSelectedListener() {
                            @Override
                            public void onTimeSelected(String start, String end) {
                                try {
                                    item.put("startTime", start);
                                    item.put("endTime", end);
                                    notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        areaDialog.show();
                    }
                });
                cv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMsgDialog(getString(R.string.vod_tips1), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                data.remove(index);
                                // Once fewer than three ranges remain, the add row is shown again,
                                // matching the limit of three used when adding and loading.
                                if (data.length() < 3) {
                                    addAreaLayout.setVisibility(View.VISIBLE);
                                }
                                notifyDataSetChanged();
                            }
                        }, new MsgDialog.CancelCallback() {
                            @Override
                            public void onClick() {

                            }
                        });
                        return true;
                    }
                });
                return cv;
            }
        };
        listView.setAdapter(adapter);

        addAreaLayout = (LinearLayout) findViewById(R.id.reply_add_area_layout);
        addAreaLayout.setOnClickListener(this);
    }

    /**
     * Back leaves without setting a result; the right button saves; the date row opens the picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                finish();
                break;
            }
            case R.id.right_btn: {
                saveReplySettings();
                break;
            }
            case R.id.reply_valid_layout: {
                showDatePicker();
                break;
            }
            // Creates the array if needed, refuses a fourth range, and hides the add row once the
            // third is added. For example, from 2 ranges a tap adds the third and hides the row.
            case R.id.reply_add_area_layout: {
                if (timeAreas == null) {
                    timeAreas = new JSONArray();
                }
                if (timeAreas.length() > 2) {
                    return;
                }
                timeAreas.put(new JSONObject());
                if (timeAreas.length() > 2) {
                    addAreaLayout.setVisibility(View.GONE);
                }
                // The array is passed to the adapter again so that the list shows the newly added
                // empty range.
                adapter.setData(timeAreas);
                break;
            }
            default:
                break;
        }
    }
}
