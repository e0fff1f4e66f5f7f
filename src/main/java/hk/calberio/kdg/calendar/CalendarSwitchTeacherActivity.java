/*
 * Lets the user pick up to three teachers from the school's teacher list, and returns the picks as
 * a JSON array string under the "data" result extra. onCreate builds the views and then
 * loadTeachers starts the request; onTaskResult stores the reply in teachers, pre-marks entries
 * whose id appears in the incoming "checkData" extra, and hands the array to the adapter.
 * Selection is kept as a boolean "check" key written into the teacher JSON objects themselves.
 * Because of this, the list rows, the search results and the row of checked labels all read one
 * shared state. getCheckedCount and refreshCheckedLabels recompute from the full list after each
 * change.
 */
package hk.calberio.kdg.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSwitchTeacherActivity extends BaseActivity {
    private TextView searchBtn;
    private ListView listView;
    private BaseAdapter adapter;
    private LinearLayout checkedLabelLayout;
    private EditText searchEdit;
    /**
     * Null until the teacher request succeeds; every reader either checks for null or runs only
     * after loading.
     */
    private JSONArray teachers;
    /**
     * Holds the same JSONObject instances as teachers, so checking a row while a search is active
     * also marks it in the full list.
     */
    private JSONArray filteredTeachers;
    private void onDoneClick(View view){
        int checkedCount = getCheckedCount();
        // Before loading, getCheckedCount returns 0, so this branch also covers a tap on Done
        // while teachers is still null.
        if (checkedCount == 0) {
            showSimpleMessage(getString(R.string.calendar_please_select_teacher));
            return;
        }
        JSONArray checkedData = new JSONArray();
        // Scans the full list, not the filtered one, so selections hidden by the current search
        // are still returned; each returned object still carries its "check": true key.
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject jsonObject = teachers.optJSONObject(i);
            if (jsonObject.optBoolean("check")) {
                checkedData.put(jsonObject);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("data", checkedData.toString());
        setResult(RESULT_OK, intent);
        finish();
    }
    private void onBackClick(View view){
        finish();
    }

    private void loadTeachers() {
        // The loading dialog is removed at the top of onTaskResult, on error and success alike.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> param = UserSession.buildSchoolTeachersParams();
        // The reply is handled in onTaskResult under TaskType_School_Teachers.
        UserSession.getInstance(activityContext).executeTask(param, this);
    }

    private void setupListView() {
        listView = findViewById(R.id.listView);
        // items is the array most recently passed to setData: either teachers or filteredTeachers,
        // depending on the search text.
        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every field, including the description's visibility and
                // the check icon, is set again on each bind to avoid stale values from a previous
                // teacher.
                if (convertView == null) {
                    convertView = LayoutInflater.from(activityContext)
                            .inflate(R.layout.item_select_teacher, null);
                }
                ImageView headImg = convertView.findViewById(R.id.head_img);
                TextView nameTv = convertView.findViewById(R.id.name_tv);
                TextView desTv = convertView.findViewById(R.id.desc_tv);
                ImageView checkImg = convertView.findViewById(R.id.check_img);
                JSONObject item = items.optJSONObject(position);
                ImageLoaderHelper.displayByType(item.optString("headImg"), headImg,3);
                nameTv.setText(item.optString("name"));
                if (TextUtils.isEmpty(item.optString("des"))) {
                    desTv.setVisibility(View.GONE);
                } else {
                    desTv.setVisibility(View.VISIBLE);
                    desTv.setText(item.optString("des"));
                }
                if (item.optBoolean("check")) {
                    checkImg.setImageResource(R.drawable.icon_verify_checked);
                } else {
                    checkImg.setImageResource(R.drawable.icon_verify_uncheck);
                }

                convertView.setOnClickListener(v -> {
                    // Enforces the limit of three: checking a fourth is silently ignored, while
                    // unchecking always works. For example, with three checked, tapping an
                    // unchecked row returns here; tapping a checked row clears it and the count
                    // drops to 2.
                    if (!item.optBoolean("check") && getCheckedCount() >= 3) {
                        return;
                    }
                    try {
                        item.put("check", !item.optBoolean("check"));
                        // The label row is rebuilt first, then notifyDataSetChanged redraws the
                        // check icons.
                        refreshCheckedLabels();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void initView() {
        TextView doneBtn = findViewById(R.id.right_tv);
        doneBtn.setText(R.string.calendar_done);
        doneBtn.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#1C84EC"), 50));
        doneBtn.setOnClickListener(this::onDoneClick);
        findViewById(R.id.back_btn).setOnClickListener(this::onBackClick);
        ((TextView)findViewById(R.id.title_tv)).setText(R.string.calendar_select_teachers);
        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#10555555"), 40));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Filtering is a case-sensitive substring match on "name": "Chan" matches "Chan
                // Tai Man" but "chan" does not. Empty text restores the full list, even if it is
                // still null. Non-empty text before loading leaves the adapter unchanged.
                String key = searchEdit.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    adapter.setData(teachers);
                } else {
                    if (teachers != null) {
                        filteredTeachers = new JSONArray();
                        for (int i = 0; i < teachers.length(); i++) {
                            JSONObject item = teachers.optJSONObject(i);
                            if (item.optString("name").contains(key)) {
                                filteredTeachers.put(item);
                            }
                        }
                        adapter.setData(filteredTeachers);
                    }
                }
            }
        });
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#FFFFFF"), 40));
        checkedLabelLayout = findViewById(R.id.checked_label_layout);
        setupListView();
    }

    /**
     * Counts over the full list, so the limit of three applies across all search results.
     */
    public int getCheckedCount() {
        if (teachers == null) {
            return 0;
        }
        int checkedCount = 0;
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject jsonObject = teachers.optJSONObject(i);
            if (jsonObject.optBoolean("check")) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    public void refreshCheckedLabels() {
        if (teachers == null) {
            return;
        }
        // Rebuilt from scratch each time, with one label per checked teacher in list order.
        checkedLabelLayout.removeAllViews();
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject teacher = teachers.optJSONObject(i);
            if (teacher.optBoolean("check")) {
                View labelView = LayoutInflater.from(activityContext).inflate(R.layout.layout_checked_teacher_label, null);
                labelView.findViewById(R.id.label_layout).setBackground(ShapeDrawables.createStrokedDrawable(this, 48, Color.parseColor("#FFFFFF"), Color.parseColor("#F5F5F5"),1));
                TextView tView = labelView.findViewById(R.id.name_tv);
                tView.setText(teacher.optString("name"));
                labelView.findViewById(R.id.delete_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Unchecks the teacher, redraws the list, then rebuilds the labels;
                            // that rebuild removes the label whose delete icon was tapped.
                            teacher.put("check", false);
                            adapter.notifyDataSetChanged();
                            refreshCheckedLabels();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                checkedLabelLayout.addView(labelView);
            }
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object response) {
        super.onTaskResult(taskType, response);
        removeDialog(DIALOG_LOADING);
        // An Error reply only shows its message, and any other reply that is not a JSONObject is
        // ignored, so teachers stays as it was.
        if (response instanceof Error) {
            Error e = (Error)response;
            showSimpleMessage(e.getMessage());
            return;
        }
        JSONObject result = null;
        if (response instanceof JSONObject) {
            result = (JSONObject)response;
        }
        if (result == null) {
            return;
        }
        ApiTask.TaskType type = taskType;
        switch (type) {
            case TaskType_School_Teachers:
                teachers = result.optJSONArray("data");
                try {
                    // If the "checkData" extra is absent or not valid JSON, the exception is
                    // caught and no teacher is pre-checked; teachers is still shown below.
                    JSONArray selectedData = new JSONArray(getIntent().getStringExtra("checkData"));
                    if (teachers != null && selectedData.length() > 0) {
                        // Matching compares "id" strings. An id that matches no teacher is
                        // ignored, and one that matches several teachers marks them all; the marks
                        // are not limited to three here.
                        for (int i = 0; i < selectedData.length(); i++) {
                            String checkId = selectedData.optJSONObject(i).optString("id");
                            for (int j = 0; j < teachers.length(); j++) {
                                JSONObject item = teachers.optJSONObject(j);
                                if (checkId.equals(item.optString("id"))) {
                                    item.put("check", true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set after the pre-marks so the first render shows them; this shows the full list
                // even if search text was typed during loading.
                adapter.setData(teachers);
                refreshCheckedLabels();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_switch_teacher);
        // initView must run before loadTeachers, because onTaskResult uses adapter and
        // checkedLabelLayout.
        initView();
        loadTeachers();
    }
}
