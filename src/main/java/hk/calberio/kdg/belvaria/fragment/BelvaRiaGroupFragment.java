/*
 * Lists activity groups for one status tab, chosen by pageType, as a three-column grid inside a
 * single list row, with a search box that filters the loaded groups by name. onCreate reads
 * pageType, wires the search box and button, builds the list, then starts a refresh that requests
 * groups for that pageType. onTaskResult stores the returned array in groups and wraps it as the
 * adapter's only row. filterGroups rebuilds that row from groups without sending another request.
 * Load-more is always off.
 */
package hk.calberio.kdg.belvaria.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.belvaria.adapter.GroupListAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BelvaRiaGroupFragment extends BaseFragment2 {

    /**
     * These tab values are sent as pageType in the group request and also given to
     * GroupListAdapter.
     */
    public static final int PAGE_TYPE_ALL = 0;
    public static final int PAGE_TYPE_IN_PROGRESS = 1;
    public static final int PAGE_TYPE_NOT_STARTED = 2;
    public static final int PAGE_TYPE_ENDED = 3;

    private int pageType;

    private FullListView listView;
    private BaseAdapter adapter;

    private TextView searchButton;
    private EditText searchEdit;

    /**
     * Holds the last full list from the server. Each search filters this array, never an earlier
     * filter result.
     */
    private JSONArray groups;

    public static BelvaRiaGroupFragment newInstance(int pageType) {
        BelvaRiaGroupFragment fragment = new BelvaRiaGroupFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    private void initArguments() {
        Bundle arg = getArguments();
        // Bundle.getInt returns 0 when the key is missing, which equals PAGE_TYPE_ALL.
        pageType = arg.getInt("pageType");
    }

    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                fetchGroups();
            }

            @Override
            public void onLoadMore() {

            }
        });

        // The outer adapter's data is a one-element array whose only element is the group array,
        // so the list has a single row holding a grid of every group.
        adapter = new BaseAdapter(activity) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.layout_ds_grid_head, null);
                }

                NoScrollGridView gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
                gridView.setNumColumns(3);
                gridView.setHorizontalSpacing(0);
                gridView.setVerticalSpacing(0);
                gridView.setPadding(0,0,0,0);
                // A new grid adapter is built on every getView call, recycled rows included. This
                // local adapter is the grid's own and shadows the outer field.
                BaseAdapter adapter = new GroupListAdapter(activity, pageType);
                gridView.setAdapter(adapter);

                adapter.setData(data.optJSONArray(position));
                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

    private void fetchGroups() {
        HashMap<String, Object> params = TaskParams.buildDslaActivityGroupsParams(pageType);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Callers trim the text first, so blank input restores the full list. Otherwise a group
     * matches when its name contains the text or the text contains its name. For example, "Blue"
     * matches "Blue Team", and "Blue Team 2" matches both "Blue Team" and "Blue". A group with no
     * name reads as "" and is contained in any text, so it always matches.
     */
    private void filterGroups(String text) {
        if (TextUtils.isEmpty(text)) {
            adapter.setData(new JSONArray().put(groups));
            return;
        }

        JSONArray filterGroup = new JSONArray();
        // If no groups are loaded yet, a non-empty search leaves the list as it was.
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                String groupsName = g.optString("groupsName");
                if (groupsName.contains(text) || text.contains(groupsName)) {
                    filterGroup.put(groups.optJSONObject(i));
                }
            }
            adapter.setData(new JSONArray().put(filterGroup));
        }
    }

    private void initView() {
        searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#E6EAEE"), 40));
        // The keyboard's search action and the search button behave the same: they trim the text,
        // filter locally and hide the keyboard.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = searchEdit.getText().toString().trim();
                    filterGroups(text);
                    AndroidUtils.hideSoftInput(activity);
                    return true;
                }
                // Other editor actions return false, so the default handling still runs.
                return false;
            }
        });

        searchButton = (TextView) rootView.findViewById(R.id.search_btn);
        searchButton.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 40));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchEdit.getText().toString().trim();
                filterGroups(text);
                AndroidUtils.hideSoftInput(activity);
            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object ret) {
        super.onTaskResult(taskType, ret);

        // Once the fragment has no activity, the result is dropped, because everything below
        // touches views or shows messages.
        if (activity == null) {
            return;
        }

        listView.resetState();

        // Any loading dialog is dismissed on every result, including errors.
        dismissDialog(BaseActivity.DIALOG_LOADING);

        if (ret instanceof Error) {
            showMessage(((Error) ret).getMessage());
            return;
        }

        JSONObject json = null;
        if (ret instanceof JSONObject) {
            json = (JSONObject) ret;
        }

        // A result that is neither an Error nor a JSONObject is ignored, after the list state has
        // been reset.
        if (json == null) {
            return;
        }

        switch (taskType) {
            case TaskType_DSlA_Activity_Groups: {
                // Replaces the stored groups. Any search text in the box is not applied again, so
                // the full list shows after each refresh.
                groups = json.optJSONArray("data");

                adapter.setData(new JSONArray().put(groups));

                if (groups == null || groups.length() == 0) {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }

                listView.setRemoreable(false);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_belvaria_group, null);

        // initArguments must run first because initListView's grid adapter and the request both
        // read pageType.
        initArguments();
        initView();
        initListView();

        listView.startRefresh();
    }
}
