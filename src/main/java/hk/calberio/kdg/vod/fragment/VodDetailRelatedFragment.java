/*
 * Shows the items related to one video in a pull-to-refresh list, topped by a header that presents
 * the video's summary and creator from the JSON string passed as "data". onCreate parses that
 * string into dataJson, inflates the root layout, builds the list and header in initView, then
 * starts the first request through refreshData. onTaskResult puts each response into the adapter.
 * The header binding and the result handler share headTitleView, which is captured when the header
 * binds and is then shown or hidden by the result handler. initView must run before refreshData
 * because refreshData uses refreshView.
 */
package hk.calberio.kdg.vod.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.adapter.VodDetailRelatedAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相关课程
 */

public class VodDetailRelatedFragment extends BaseFragment2 {
    private YCRefreshView refreshView;
    private VodDetailRelatedAdapter adapter;
    /**
     * Stays null when the "data" argument fails to parse; the header then shows only its layout
     * defaults.
     */
    private JSONObject dataJson;
    /**
     * Set only once the header binds, so it can still be null when a result arrives; onTaskResult
     * checks for that.
     */
    private TextView headTitleView;

    /**
     * The data string must be a JSON object for onCreate to parse it; the id is sent with every
     * related-list request.
     */
    public static VodDetailRelatedFragment newInstance(String data,String id) {
        VodDetailRelatedFragment fragment = new VodDetailRelatedFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadData(){
        HashMap<String, Object> params = TaskParams.buildVideoShareListParams(getArguments().getString("id"));
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void refreshData(){
        // Only this initial path turns the spinner on by hand; the pull-gesture listener calls
        // loadData directly.
        refreshView.setRefreshing(true);
        loadData();
    }

    private void initView() {
        refreshView = rootView.findViewById(R.id.yc_refresh_view);

        refreshView.setLayoutManager(new LinearLayoutManager(activity));

        adapter = new VodDetailRelatedAdapter(activity);
        refreshView.setAdapterWithProgress(adapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // Clearing first keeps exactly one header even if initView runs again on the same adapter.
        adapter.removeAllHeaders();
        adapter.addHeader(new RecyclerArrayAdapter.ViewHolderCallback() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return LayoutInflater.from(activity).inflate(R.layout.layout_vod_related_head,null);
            }

            @Override
            public void onBindView(View headerView) {
                // Captured before the null check so the result handler can toggle the title even
                // when dataJson is missing.
                headTitleView = headerView.findViewById(R.id.head_title);

                if(dataJson == null) {
                    return;
                }

                TextView resumeTv = headerView.findViewById(R.id.resume_tv);
                resumeTv.setText(getString(R.string.vod_description)+dataJson.optString("summary"));
                // optString gives "" for a missing key, so an absent summary is shown as the
                // description prefix plus the vod_none text.
                if(TextUtils.isEmpty(dataJson.optString("summary"))) {
                    resumeTv.setText(getString(R.string.vod_description)+getString(R.string.vod_none));
                }

                ImageView userHeadimg = headerView.findViewById(R.id.user_head_img);
                TextView userNameTv = headerView.findViewById(R.id.user_name_tv);
                TextView userResumeTv = headerView.findViewById(R.id.user_resume_tv);

                // The creator's name is read from the zh or en key depending on the device locale.
                if(TaskParams.isChineseLocale(activity)) {
                    userNameTv.setText(dataJson.optString("createName_zh"));
                }else {
                    userNameTv.setText(dataJson.optString("createName_en"));
                }

                userResumeTv.setText(dataJson.optString("userSummary"));

                ImageLoaderHelper.displayByType(dataJson.optString("head_img"),userHeadimg,3);

                LinearLayout createUserLayout = headerView.findViewById(R.id.createUserLayout);
                createUserLayout.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#f3f4f5"), 4));
            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        // Stopped before the result is examined so the spinner also clears on errors and ignored
        // results.
        refreshView.setRefreshing(false);

        if(result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }

        JSONObject json = null;
        if(result instanceof JSONObject) json = (JSONObject)result;
        // Results that are neither an Error nor a JSONObject are dropped without changing the
        // list.
        if(json == null) return;

        switch (taskType) {
            case TaskType_Video_Share_List:
                List<JSONObject> list = new ArrayList<>();
                JSONArray array = json.optJSONArray("list");
                // A missing "list" array gives an empty list, and entries that are not objects are
                // added as null by optJSONObject.
                for(int i = 0; array != null && i < array.length(); i++) {
                    list.add(array.optJSONObject(i));
                }
                // Clearing before addAll makes each response replace the rows rather than append
                // to them.
                adapter.clear();
                adapter.addAll(list);
                if(headTitleView != null) {
                    // With zero related items the header's title is hidden, leaving only the
                    // summary and creator block.
                    if(adapter.getAllData().size() == 0) {
                        headTitleView.setVisibility(View.GONE);
                    }else {
                        headTitleView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A malformed string is only logged, which leaves dataJson null for the header
            // binding.
            dataJson = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_index, null);
        initView();
        refreshData();
    }
}
