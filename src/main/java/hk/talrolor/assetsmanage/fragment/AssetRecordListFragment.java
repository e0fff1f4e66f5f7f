/*
 * Lists asset application records for a given type (1 by default), under a header of counts and
 * two filter pickers. onCreate builds the type and status options, the header, the filters and a
 * FullListView, then starts a refresh. A refresh resets pageNum and requests the first page plus
 * stats; load-more increments pageNum and requests the next page. Page results replace or extend
 * records depending on the refreshing flag, and stats fill the header. Picking a type rebuilds the
 * status options, resetting status to "all". Picking either filter, or receiving
 * Event_Assets_Record_List, refreshes the list.
 */
package hk.talrolor.assetsmanage.fragment;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsRecordAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetRecordListFragment extends BaseFragment2 {

    //data
    private JSONArray typeOptions;
    private JSONArray statusOptions;
    /**
     * Record-type filter sent with each page request; initTypeOptions sets it to "application".
     */
    private String typeValue = "";
    /**
     * Status filter sent with each page request; initStatusOptions resets it to "" for "all"
     * whenever the options are rebuilt.
     */
    private String statusValue;

    private int pageNum = 1;
    private final int pageSize = 10;
    private int type = 1;

    //view
    private BaseAdapter adapter;
    private FullListView listView;
    private TextView emptyTv;
    /**
     * True while the in-flight page request came from a refresh; it decides whether results
     * replace or extend records and whether a failure rolls back pageNum.
     */
    private boolean refreshing;
    private View headView;

    private TextView filterTypeTv;
    private TextView filterStatusTv;
    /**
     * Accumulated rows across loaded pages, handed to the adapter after each page.
     */
    private JSONArray records;

    public static AssetRecordListFragment newInstance(int type) {
        AssetRecordListFragment fragment = new AssetRecordListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also reads the type argument, which initHeadView and bindStats use, so it must run before
     * them.
     */
    private void initTypeOptions() {
        if (getArguments() != null) {
            type = getArguments().getInt("type", 1);
        }

        typeOptions = new JSONArray();
        JSONObject recordItem = null;
        try {
            JSONObject allItem = new JSONObject();
            allItem.put("name", getString(R.string.assets_all));
            allItem.put("type", "");

            recordItem = new JSONObject();
            recordItem.put("name", getString(R.string.assets_apply_record));
            recordItem.put("type", "application");

            JSONObject defineItem = new JSONObject();
            defineItem.put("name", getString(R.string.assets_lost_record));
            defineItem.put("type", "lost");

            JSONObject teacherItem = new JSONObject();
            teacherItem.put("name", getString(R.string.assets_cancel_record));
            teacherItem.put("type", "cancel");

            typeOptions.put(recordItem);
            typeOptions.put(defineItem);
            typeOptions.put(teacherItem);

            // The default filter is the application entry, which sits at index 0 and so matches
            // the label set in initFilterViews.
            typeValue = recordItem.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called after typeValue is set because the status list depends on it. filterStatusTv is
        // still null at this point, so only statusValue is reset.
        initStatusOptions();
    }

    /**
     * Needs headView from initHeadView and typeOptions from initTypeOptions, hence its place in
     * onCreate.
     */
    private void initFilterViews() {
        // 筛选框部分
        filterTypeTv = headView.findViewById(R.id.filter_type_tv);
        filterTypeTv.setText(typeOptions.optJSONObject(0).optString("name"));
        filterStatusTv = headView.findViewById(R.id.filter_status_tv);

        filterTypeTv.setOnClickListener(v -> onFilterTypeClick(v));
        filterStatusTv.setOnClickListener(v -> onFilterStatusClick(v));
    }

    private void initHeadView() {
        headView = View.inflate(activity, R.layout.layout_assets_manage_head, null);

        // the three top layouts share one drawable instance
        StateListDrawable oneDrawable = ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8);
        headView.findViewById(R.id.top_one_layout).setBackground(oneDrawable);
        headView.findViewById(R.id.top_two_layout).setBackground(oneDrawable);
        headView.findViewById(R.id.top_three_layout).setBackground(oneDrawable);

        StateListDrawable bottomDrawable = ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8);
        headView.findViewById(R.id.head_bottom_layout).setBackground(bottomDrawable);

        // For types other than 1, one top and one bottom card are hidden; bindStats leaves those
        // same two views unfilled for type 2.
        if (type != 1) {
            headView.findViewById(R.id.top_three_layout).setVisibility(View.GONE);
            headView.findViewById(R.id.bottom_two_layout).setVisibility(View.GONE);
        }
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Refresh also reloads the stats header, while load-more fetches only records. pageNum is
        // incremented before the request, and onTaskResult undoes it if that page fails.
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                pageNum = 1;

                requestPage();
                requestStats();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                pageNum++;

                requestPage();
            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Item views come from AssetsRecordAdapter, and getView casts each view's tag back to it.
        // That tag must therefore be the binder, so recycled views can simply be rebound to the
        // row at position.
        listView.setAdapter(adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new AssetsRecordAdapter(context, 0).getItemView();
                }

                ((AssetsRecordAdapter) convertView.getTag()).bind(data.optJSONObject(position));
                return convertView;
            }
        });

        // Added after the adapter is set; the header carries the counts and the filter labels.
        listView.addHeader(headView);
    }

    private void onFilterTypeClick(View view) {
        showTypePicker();
    }

    private void onFilterStatusClick(View view) {
        showStatusPicker();
    }

    /**
     * options1 indexes statusOptions in the same order the picker listed the names; the other
     * arguments are unused.
     */
    private void onStatusSelected(int options1, int option2, int options3, View v) {
        JSONObject item = statusOptions.optJSONObject(options1);

        filterStatusTv.setText(item.optString("name"));
        statusValue = item.optString("type");

        listView.startRefresh();
    }

    private void onTypeSelected(int options1, int option2, int options3, View v) {
        JSONObject item = typeOptions.optJSONObject(options1);

        filterTypeTv.setText(item.optString("name"));
        typeValue = item.optString("type");
        // Rebuilding the status options also resets the status label and statusValue to "all"
        // before the refresh.
        initStatusOptions();

        listView.startRefresh();
    }

    private void requestPage() {
        HashMap<String, Object> params =
                UserSession.buildAssetPageApplicationParams("", type, typeValue, statusValue, "", pageNum, pageSize);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    private void requestStats() {
        HashMap<String, Object> params =
                UserSession.buildAssetStatsParams(type);
        UserSession.getInstance(activity).executeTask(params, this);
    }


    /**
     * Status types mix "" for "all" with integers, and optString turns them into strings such as
     * "2". For an empty or "application" type, all seven entries are listed. Otherwise the list is
     * "all", then "cancelled" only for "lost", then pending (1), then entry 2 renamed to the
     * lib_pass_yes text, then "not pass" retyped to 3. For example, "cancel" yields "", 1, 2, 3.
     */
    private void initStatusOptions() {
        statusOptions = new JSONArray();
        JSONObject recordItem = null;

        try {
            JSONObject allItem = new JSONObject();
            allItem.put("name", getString(R.string.assets_all));
            allItem.put("type", "");

            JSONObject cancelItem = new JSONObject();
            cancelItem.put("name", getString(R.string.assets_cancelled));
            cancelItem.put("type", 0);

            recordItem = new JSONObject();
            recordItem.put("name", getString(R.string.assets_pending));
            recordItem.put("type", 1);

            JSONObject defineItem = new JSONObject();
            defineItem.put("name", getString(R.string.assets_unreceive));
            defineItem.put("type", 2);

            JSONObject teacherItem = new JSONObject();
            teacherItem.put("name", getString(R.string.assets_received));
            teacherItem.put("type", 3);

            JSONObject notPassItem = new JSONObject();
            notPassItem.put("name", getString(R.string.assets_not_pass));
            notPassItem.put("type", 4);

            JSONObject returnItem = new JSONObject();
            returnItem.put("name", getString(R.string.assets_returned));
            returnItem.put("type", 5);

            // Null on the first call from initTypeOptions; later calls from onTypeSelected also
            // reset the visible label.
            if (filterStatusTv != null) {
                filterStatusTv.setText(allItem.optString("name"));
            }
            statusValue = allItem.optString("type");

            if (TextUtils.isEmpty(typeValue) || typeValue.equals("application")) {
                statusOptions.put(allItem);
                statusOptions.put(cancelItem);
                statusOptions.put(recordItem);
                statusOptions.put(defineItem);
                statusOptions.put(teacherItem);
                statusOptions.put(notPassItem);
                statusOptions.put(returnItem);
            } else {
                statusOptions.put(allItem);
                if (typeValue.equals("lost")) {
                    statusOptions.put(cancelItem);
                }
                statusOptions.put(recordItem);
                defineItem.put("name", getString(R.string.lib_pass_yes));
                statusOptions.put(defineItem);
                notPassItem.put("type", 3);
                statusOptions.put(notPassItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 fills all six counters; type 2 fills four, matching the cards initHeadView leaves
     * visible. Any other type leaves the header unchanged.
     */
    private void bindStats(JSONObject stats) {
        TextView topOneTv = headView.findViewById(R.id.top_one_tv);
        TextView topTwoTv = headView.findViewById(R.id.top_two_tv);
        TextView topThreeTv = headView.findViewById(R.id.top_three_tv);
        TextView centerOneTv = headView.findViewById(R.id.bottom_one_tv);
        TextView centerTwoTv = headView.findViewById(R.id.bottom_two_tv);
        TextView centerThreeTv = headView.findViewById(R.id.bottom_three_tv);

        if (type == 1) {
            topOneTv.setText(stats.optString("pendingApplicationNum"));
            topTwoTv.setText(stats.optString("applicationNum"));
            topThreeTv.setText(stats.optString("applicationReturnNum"));

            centerOneTv.setText(stats.optString("waitNum"));
            centerTwoTv.setText(stats.optString("pendingLostNum"));
            centerThreeTv.setText(stats.optString("pendingCancelNum"));
        }

        if (type == 2) {
            topOneTv.setText(stats.optString("pendingApplicationNum"));
            topTwoTv.setText(stats.optString("applicationReceiveNum"));

            centerOneTv.setText(stats.optString("waitNum"));
            centerThreeTv.setText(stats.optString("pendingCancelNum"));
        }
    }

    /**
     * A new picker is built on each tap from the current names, so it reflects the latest
     * initStatusOptions.
     */
    private void showStatusPicker() {
        if (statusOptions == null) return;

        OptionsPickerView pickerView = new OptionsPickerBuilder(activity,
                (options1, option2, options3, v) -> AssetRecordListFragment.this.onStatusSelected(options1, option2, options3, v))
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm)).build();

        List<String> options = new ArrayList<>();
        for (int i = 0; i < statusOptions.length(); i++) {
            JSONObject item = statusOptions.optJSONObject(i);
            options.add(item.optString("name"));
        }

        pickerView.setPicker(options);
        pickerView.show();
    }

    private void showTypePicker() {
        if (typeOptions == null) return;

        OptionsPickerView pickerView = new OptionsPickerBuilder(activity,
                (options1, option2, options3, v) -> AssetRecordListFragment.this.onTypeSelected(options1, option2, options3, v))
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm)).build();

        List<String> options = new ArrayList<>();
        for (int i = 0; i < typeOptions.length(); i++) {
            JSONObject item = typeOptions.optJSONObject(i);
            options.add(item.optString("name"));
        }

        pickerView.setPicker(options);
        pickerView.show();
    }

    private void initView() {
        emptyTv = rootView.findViewById(R.id.null_tv);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (activity == null) return;

        // The loading dialog and the list state are reset for every result, including errors.
        dismissDialog(BaseActivity.DIALOG_LOADING);
        listView.resetState();
        // A failed load-more undoes its increment. For example, if page 3 fails, pageNum returns
        // to 2, and the next load-more asks for page 3 again; a refresh stays at 1.
        if (!(result instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_Asset_Page_Application && !refreshing) {
            pageNum--;
        }

        if (result instanceof Error) {
            Error err = (Error) result;
            showMessage(err.getMessage());
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        if (json == null) return;
        switch (taskType) {
            case TaskType_Asset_Page_Application: {
                JSONArray jsonArray = json.optJSONArray("records");
                if (refreshing) {
                    records = jsonArray;
                } else {
                    records = MiscUtils.mergeJsonArrays(records, jsonArray);
                }

                // More pages are assumed only after a full page. For example, 10 rows keeps
                // load-more on, while 6 rows or no array turns it off.
                boolean remoreable = jsonArray != null && jsonArray.length() == pageSize;
                listView.setRemoreable(remoreable);

                if (records == null || records.length() == 0) {
                    emptyTv.setVisibility(View.VISIBLE);
                } else {
                    emptyTv.setVisibility(View.GONE);
                }
                adapter.setData(records);
                break;
            }
            case TaskType_Asset_Stats: {
                bindStats(json);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_manage, null);

        // Order matters: options and type first, then the header, the filters that read it, and
        // the list that adds it.
        initTypeOptions();
        initView();
        initHeadView();
        initFilterViews();
        initListView();
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        // Event types not listed fall through unhandled. The null check covers events that arrive
        // before onCreate has built the list.
        switch ((EventType) event.type) {
            case Event_Assets_Record_List:
                // 更新列表
                if (listView != null) {
                    listView.startRefresh();
                }
                break;

        }
    }

}
