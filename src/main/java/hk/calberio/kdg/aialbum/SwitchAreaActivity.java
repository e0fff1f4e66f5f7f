/*
 * Lets the user pick several teachers or classes and returns them to the caller. The "type" intent
 * extra decides what is loaded: 1 loads school teachers and 2 loads classes. Each row's check
 * state lives in a "check" flag on the shared item JSONObjects. Because the full list, the
 * search-filtered list and the label row all read those same objects, toggling anywhere stays
 * consistent. Done returns the checked items, each stamped with type, as a JSON string in the
 * "data" extra with RESULT_OK. Items listed in the "checkData" extra are pre-checked by id when
 * the list arrives.
 */
package hk.calberio.kdg.aialbum;

import android.app.Activity;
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
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchAreaActivity extends BaseActivity {

    /**
     * The "type" extra values. The chosen value is also written into each returned item's "type"
     * field.
     */
    public static final int TYPE_TEACHER = 1;

    public static final int TYPE_GROUP = 2;

    /**
     * Stays 0 when the extra is missing. Then no title is set, nothing is loaded, and Done shows
     * no hint.
     */
    private int type;

    private LinearLayout checkedLabelLayout;

    private TextView searchBtn;

    private EditText searchEdit;

    private ListView listView;

    private BaseAdapter adapter;

    /**
     * The full list from the server. Its check flags are what countChecked, the labels and the
     * returned result read.
     */
    private JSONArray items;

    /**
     * Rebuilt on each non-empty search. It holds the same JSONObjects as items, so checking a
     * filtered row also checks it in items.
     */
    private JSONArray filteredItems;

    private void readType() {

        type = getIntent().getIntExtra("type", 0);
    }

    private void initListView() {

        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {

                // A row view is inflated only when none is passed in for reuse. Otherwise the
                // recycled view is rebound below.
                if (view == null) {
                    view = LayoutInflater.from(SwitchAreaActivity.this.activityContext).inflate(R.layout.item_select_teacher, null);
                }
                ImageView headImageView = view.findViewById(R.id.head_img);
                headImageView.setVisibility(View.GONE);
                TextView nameTv = view.findViewById(R.id.name_tv);
                TextView descTv = view.findViewById(R.id.desc_tv);
                ImageView imageView = view.findViewById(R.id.check_img);
                // data is whichever array was last given to setData, either items or
                // filteredItems, so position indexes the visible list.
                JSONObject item = data.optJSONObject(position);
                nameTv.setText(item.optString("name"));
                if (TextUtils.isEmpty(item.optString("des"))) {
                    descTv.setVisibility(View.GONE);
                } else {
                    descTv.setVisibility(View.VISIBLE);
                    descTv.setText(item.optString("des"));
                }
                if (item.optBoolean("check")) {
                    imageView.setImageResource(R.drawable.icon_verify_checked);
                } else {
                    imageView.setImageResource(R.drawable.icon_verify_uncheck);
                }
                // The click listener is reattached on every bind so a recycled view toggles the
                // item it now shows, not the one it showed before.
                view.setOnClickListener(view1 -> toggleCheck(item, view1));
                return view;
            }

            // Flips the item's check flag and rebuilds the label row. It then redraws the list so
            // the row's check icon matches the flag.
            private void toggleCheck(JSONObject item, View view) {

                try {
                    item.put("check", !item.optBoolean("check"));
                    refreshCheckedLabels();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notifyDataSetChanged();
            }
        });
    }

    private void loadClasses() {

        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildClassListParams();
        UserSession.getInstance(activityContext).executeTask(params, this);
    }

    private void loadTeachers() {

        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildSchoolTeachersParams();
        UserSession.getInstance(activityContext).executeTask(params, this);
    }

    private void loadGrades() {

        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildGradeListParams();
        UserSession.getInstance(activityContext).executeTask(params, this);
    }

    private void initView() {

        TextView rightText = findViewById(R.id.right_tv);
        rightText.setText(R.string.calendar_done);
        rightText.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#1C84EC"), 50));
        rightText.setOnClickListener(this::onDoneClick);

        findViewById(R.id.back_btn).setOnClickListener(this::onBackClick);
        // The title depends on type, so readType must run before initView.
        if (type == TYPE_TEACHER) {
            ((TextView) findViewById(R.id.title_tv)).setText(R.string.album_tips7);
        }
        if (type == TYPE_GROUP) {
            ((TextView) findViewById(R.id.title_tv)).setText(R.string.album_tips8);
        }
        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#10555555"), 40));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty query restores the full list. Otherwise only names containing the text
                // are kept. Matching is case-sensitive, so "an" matches "Dan" but not "ANN".
                // Typing before the list loads, with items still null, leaves the adapter
                // unchanged.
                String key = searchEdit.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    adapter.setData(items);
                } else if (items != null) {
                    filteredItems = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item.optString("name").contains(key)) {
                            filteredItems.put(item);
                        }
                    }
                    adapter.setData(filteredItems);
                }
            }
        });
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.WHITE, 40));
        checkedLabelLayout = findViewById(R.id.checked_label_layout);

        initListView();
    }

    private void onBackClick(View view) {

        finish();
    }

    private void onDoneClick(View view) {

        submitSelection();
    }

    private void submitSelection() {

        // With nothing checked, a type-specific hint is shown and the screen stays open.
        if (countChecked() == 0) {
            if (type == TYPE_TEACHER) {
                showSimpleMessage(getString(R.string.album_tips7));
            }
            if (type == TYPE_GROUP) {
                showSimpleMessage(getString(R.string.album_tips8));
            }
            return;
        }

        // Walks the full items list rather than the filtered one, so checked items hidden by the
        // current search are still returned. Each one is tagged in place with the current type.
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optBoolean("check")) {
                try {
                    item.put("type", type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put(item);
            }
        }
        Intent intent = new Intent();
        // The caller receives a string such as [{"id":..,"name":..,"check":true,"type":1}] and
        // must parse it back into a JSONArray.
        intent.putExtra("data", data.toString());
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Counts checked items over the full list, ignoring any search filter. It returns 0 before the
     * list has loaded.
     */
    public int countChecked() {

        if (items == null) return 0;
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optBoolean("check")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Discards and rebuilds the whole label row, adding one label per checked item in list order.
     * Each label's delete icon clears that item's flag, redraws the list and rebuilds the row
     * again.
     */
    public void refreshCheckedLabels() {

        // Before the list has loaded there is nothing to show, and the row is left untouched.
        if (items == null) return;
        checkedLabelLayout.removeAllViews();

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optBoolean("check")) {
                View labelView = LayoutInflater.from(activityContext).inflate(R.layout.layout_checked_teacher_label, null);
                labelView.findViewById(R.id.label_layout).setBackground(ShapeDrawables.createStrokedDrawable(this, 48, Color.WHITE, Color.parseColor("#F5F5F5"), 1));
                TextView nameTv = labelView.findViewById(R.id.name_tv);
                nameTv.setText(item.optString("name"));
                labelView.findViewById(R.id.delete_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            item.put("check", false);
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
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {

        super.onTaskResult(taskType, data);
        removeDialog(DIALOG_LOADING);
        // A failed request shows its message and leaves any previously loaded list in place.
        if (data instanceof Error) {
            showSimpleMessage(((Error) data).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (data instanceof JSONObject) {
            jsonObject = (JSONObject) data;
        }
        if (jsonObject == null) return;
        switch (taskType) {
            case TaskType_Grade_List:
            case TaskType_School_Teachers:
            case TaskType_Class_List: {
                // Any of the three list responses replaces items with the response's "data" array.
                items = jsonObject.optJSONArray("data");
                try {
                    // Pre-checks items whose id appears in the caller's "checkData" JSON array. A
                    // malformed or absent extra throws and is caught, so the list still appears
                    // with nothing checked.
                    String checkData = getIntent().getStringExtra("checkData");
                    JSONArray checkList = new JSONArray(checkData);
                    if (items != null && checkList.length() > 0) {
                        for (int i = 0; i < checkList.length(); i++) {
                            // Ids are compared as strings, so a numeric id of 5 in one list
                            // matches "5" in the other.
                            String id = checkList.optJSONObject(i).optString("id");
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject item = items.optJSONObject(j);
                                if (id.equals(item.optString("id"))) {
                                    item.put("check", true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is bound first and then the label row is built, so pre-checked items
                // appear both as checked rows and as labels.
                adapter.setData(items);
                refreshCheckedLabels();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_area);
        readType();
        initView();
        if (type == TYPE_TEACHER) {
            loadTeachers();
        }
        if (type == TYPE_GROUP) {
            loadClasses();
        }
    }
}
