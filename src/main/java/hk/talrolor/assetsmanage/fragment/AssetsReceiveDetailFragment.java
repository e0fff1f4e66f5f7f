/*
 * Shows a paged list of receive or return records for one asset, with a header line that
 * summarizes the totals. onCreate reads the arguments from newInstance, builds the views, creates
 * the adapter and starts the first request. loadPage requests the current page, and onTaskResult
 * adds the returned records, advances the page and stops load-more once a short page arrives. The
 * page counter is shared by the pull-to-refresh, load-more and refreshList paths; refresh and
 * refreshList reset it to 1 first.
 */
package hk.talrolor.assetsmanage.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsRecordAdapter2;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;

import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.ViewHolderCallback;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsReceiveDetailFragment extends BaseFragment2 {
    /**
     * Holds the next page to request; it starts at 1 and advances only after a reply's records
     * have been added to the list.
     */
    private int page = 1;
    private final int pageSize = 10;

    private TextView descView;

    private String assetId;
    private boolean isReceive;
    private int assetType;
    private String dataJson;
    private AssetsRecordAdapter2 listAdapter;

    private YCRefreshView refreshView;
    private TextView emptyView;

    /**
     * All four values travel in the argument bundle, so readArguments can read them again when the
     * fragment is created.
     */
    public static AssetsReceiveDetailFragment newInstance(String assetId, boolean isReceive, int assetType, String dataJson) {
        AssetsReceiveDetailFragment homeNewsFragment = new AssetsReceiveDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", assetId);
        bundle.putBoolean("isReceive", isReceive);
        bundle.putInt("assetType", assetType);
        bundle.putString("data", dataJson);
        homeNewsFragment.setArguments(bundle);
        return homeNewsFragment;
    }

    private void readArguments() {
        // Without arguments, the fields keep their defaults: null strings, false and 0.
        if (getArguments() != null) {
            assetId = getArguments().getString("id");
            isReceive = getArguments().getBoolean("isReceive");
            assetType = getArguments().getInt("assetType");
            dataJson = getArguments().getString("data");
        }
    }

    private void setupViews() {
        // 配置列表
        refreshView = (YCRefreshView) rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is created after readArguments has run, because it takes isReceive,
        // assetType and dataJson when it is constructed.
        listAdapter = new AssetsRecordAdapter2(activity, isReceive, assetType, dataJson);
        refreshView.setAdapterWithProgress(listAdapter);
        refreshView.setRefreshListener(this::loadFirstPage);
        // Load-more calls loadPage without resetting page, so it asks for the page after the last
        // one received.
        listAdapter.setMore(R.layout.view_more, this::loadPage);
        // descView is made here, before the first request, because onTaskResult sets it on every
        // reply; the header returns it when the adapter builds the header.
        descView = new TextView(activity);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        descView.setTextColor(Color.parseColor("#646464"));
        int dp16 = DensityUtils.dipToPx(activity, 16f);
        int topPadding = DensityUtils.dipToPx(activity, 16f);
        descView.setPadding(dp16, topPadding, dp16, 0);
        listAdapter.addHeader(new ViewHolderCallback() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return descView;
            }

            @Override
            public void onBindView(View headerView) {

            }
        });
    }

    private void loadFirstPage() {
        page = 1;
        loadPage();
    }

    private void loadPage() {
        // isReceive picks which request parameters are built for the same asset id, page and page
        // size.
        HashMap<String, Object> params = isReceive ? TaskParams.receiveBorrowParams(assetId, page, pageSize) : TaskParams.buildBorrowPageParams(assetId, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void initView() {
        emptyView = (TextView) rootView.findViewById(R.id.null_tv);
    }

    public void refreshList() {
        // Does nothing before setupViews has created refreshView; otherwise it shows the refresh
        // spinner and reloads from page 1.
        if (refreshView != null) {
            refreshView.setRefreshing(true);
            page = 1;
            loadPage();
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType tt, Object result) {
        super.onTaskResult(tt, result);
        // A reply that arrives after the fragment has no activity is ignored.
        if (activity == null) {
            return;
        }
        // The spinner is stopped before the result is checked, so it also stops for errors.
        refreshView.setRefreshing(false);
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }

        // Results that are neither an Error nor a JSONObject are dropped without a message.
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject == null) {
            return;
        }
        switch (tt) {
            case TaskType_Asset_Page_Receive_Borrow: {
                List<JSONObject> jsonObjectList = new ArrayList<>();

                JSONArray jsonArray = jsonObject.optJSONArray("records");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        jsonObjectList.add(object);
                    }
                }
                // Page 1 replaces the list and later pages append to it. For example, with
                // pageSize 10, a first reply of 10 records sets page to 2 and keeps load-more on.
                // A second reply of 4 records appends them, sets page to 3 and calls stopMore.
                if (page == 1) {
                    listAdapter.clear();
                }
                listAdapter.addAll(jsonObjectList);
                page++;
                if (jsonObjectList.size() < pageSize) {
                    listAdapter.stopMore();
                }
                // Emptiness is judged from everything in the adapter, not just this reply, so the
                // empty view shows only when no records have been loaded at all.
                int count = listAdapter.getAllData().size();
                if (count == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    descView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    descView.setVisibility(View.VISIBLE);
                    if (isReceive) {
                        // Total and sum are passed as strings, with sum shown as its absolute
                        // value; for example, total 3 and sum -5 give "3" and "5".
                        descView.setText(this.getString(R.string.assets_receive_desc, "" + jsonObject.optInt("total"), "" + Math.abs(jsonObject.optInt("sum"))));
                    } else {
                        descView.setText(this.getString(R.string.assets_return_desc, "" + jsonObject.optInt("total"), "" + Math.abs(jsonObject.optInt("sum"))));
                    }
                }
                break;
            }
            // This reply is handled the same way as the receive reply: records replace or extend
            // the list, page advances, and the header text follows isReceive rather than the task
            // type.
            case TaskType_Asset_Page_Return_Borrow: {
                List<JSONObject> jsonObjectList = new ArrayList<>();

                JSONArray jsonArray = jsonObject.optJSONArray("records");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        jsonObjectList.add(object);
                    }
                }
                if (page == 1) {
                    listAdapter.clear();
                }
                listAdapter.addAll(jsonObjectList);
                page++;
                if (jsonObjectList.size() < pageSize) {
                    listAdapter.stopMore();
                }
                int count = listAdapter.getAllData().size();
                if (count == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    descView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    descView.setVisibility(View.VISIBLE);
                    if (isReceive) {
                        descView.setText(this.getString(R.string.assets_receive_desc, "" + jsonObject.optInt("total"), "" + Math.abs(jsonObject.optInt("sum"))));
                    } else {
                        descView.setText(this.getString(R.string.assets_return_desc, "" + jsonObject.optInt("total"), "" + Math.abs(jsonObject.optInt("sum"))));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        // onCreate builds the root view itself and runs its steps in order. Arguments come first
        // for the adapter, then the empty view, then the list and header, and finally the first
        // request. The reply to that request needs all of them in place.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_receive_detail, null);
        initView();
        setupViews();
        this.refreshList();
    }
}
