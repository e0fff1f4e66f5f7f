/*
 * Shows the check-in roster of one group, identified by the groupId extra, with the same count
 * header as the day screen plus a check-in-all action. The list is paged: onRefresh resets page to
 * 1 and sets refreshing, onLoadMore clears refreshing and advances page, and onTaskResult uses
 * both fields to replace or extend the records array that feeds InterViewUserAdapter. Confirming
 * check-in-all sends a batch request, and its success restarts the refresh, so counts and rows are
 * fetched again. initData must run first because initView and every request read the extras it
 * stores.
 */
package hk.calberio.kdg.interview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.interview.adapter.InterViewUserAdapter;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterViewGroupActivity extends BaseActivity implements View.OnClickListener {
    private ImageView menuQrcode;
    private ImageView menuMsg;
    private ImageView menuSearch;

    private TextView dateTv;

    private Date date;

    private String groupId;
    private String sessionName;
    private String groupName;
    private String dateStr;

    private FullListView listView;
    private InterViewUserAdapter adapter;
    private View headerView;
    private TextView allNumTv;
    private TextView yesNumTv;
    private TextView noNumTv;

    /**
     * 1-based number of the last requested page; rolled back in onTaskResult when a load-more
     * fails.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Rows of all pages loaded since the last refresh; null until the first list result arrives.
     */
    private JSONArray records;
    /**
     * True while the pending list request is a refresh and false for load-more; onTaskResult uses
     * it to choose between replacing and appending.
     */
    private boolean refreshing;

    private void initData() {
        date = new Date();
        // Any of these extras may be absent, leaving the field null; the labels set from them then
        // show empty text.
        groupId = this.getIntent().getStringExtra("groupId");
        sessionName = this.getIntent().getStringExtra("sessionName");
        groupName = this.getIntent().getStringExtra("groupName");
        dateStr = this.getIntent().getStringExtra("dateStr");
    }

    private void initHeader() {
        headerView = LayoutInflater.from(activityContext).inflate(R.layout.layout_interview_head, null);
        headerView.findViewById(R.id.all_num_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 8));
        headerView.findViewById(R.id.yes_num_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 8));
        headerView.findViewById(R.id.no_num_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FFEAF1"), 8));
        // Same header layout as the day screen, with the operation row made visible here only,
        // since this screen alone offers check-in-all.
        headerView.findViewById(R.id.operate_layout).setVisibility(View.VISIBLE);
        allNumTv = (TextView) headerView.findViewById(R.id.all_num_tv);
        yesNumTv = (TextView) headerView.findViewById(R.id.yes_num_tv);
        noNumTv = (TextView) headerView.findViewById(R.id.no_num_tv);
        headerView.findViewById(R.id.all_sign_in_tv).setOnClickListener(this);
    }

    private void initList() {
        listView = (FullListView)findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(this.getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                // Resets to the first page, and reloads the overview too so the counts match the
                // fresh rows.
                refreshing = true;
                page = 1;
                refreshOverview(InterViewGroupActivity.this);
                refreshGroups(InterViewGroupActivity.this);
            }

            @Override
            public void onLoadMore() {
                // Advances the page before the request; onTaskResult undoes this if the answer is
                // not a JSON object.
                refreshing = false;
                page++;
                refreshGroups(InterViewGroupActivity.this);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        adapter = new InterViewUserAdapter(activityContext);
        listView.setAdapter(adapter);

        listView.addHeader(headerView);
    }

    /**
     * 点名列表
     */
    private void loadGroups() {
        // Requests pageSize (10) rows of the page set by onRefresh or onLoadMore just before.
        HashMap<String,Object> param = UserSession.signInGroupListParams(groupId, page, pageSize);
        UserSession.getInstance(this).request(param, this);
    }

    /**
     * 总览
     */
    private void loadOverview() {
        // Scoped by groupId here, while the day screen scopes the same overview request by date.
        HashMap<String,Object> param = UserSession.signInOverviewParams(groupId, "");
        UserSession.getInstance(this).request(param, this);
    }

    /**
     * 一键点名
     */
    private void batchSignIn() {
        // The loading dialog stays up until onTaskResult removes it when the batch answer arrives.
        this.showLoadingDialog(DIALOG_LOADING);
        HashMap<String,Object> param = UserSession.batchSignInParams(groupId);
        UserSession.getInstance(this).request(param, this);
    }

    private void showOverview(JSONObject data) {
        if(null == data) {
            return;
        }

        try {
            // optInt yields 0 for a missing key, so absent counts show as 0.
            allNumTv.setText("" + data.optInt("count"));
            yesNumTv.setText("" + data.optInt("signInCount"));
            noNumTv.setText("" + data.optInt("notSignInCount"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        TextView titleTv = (TextView)findViewById(R.id.title_tv);
        // Title and subtitle come straight from the intent extras, with no lookup.
        titleTv.setText(groupName);
        TextView subTitleTv = (TextView) findViewById(R.id.subtitle_tv);
        subTitleTv.setText(sessionName);

        findViewById(R.id.back_btn).setOnClickListener(this);

        menuQrcode = (ImageView) findViewById(R.id.menu_qrcode);
        menuMsg = (ImageView) findViewById(R.id.menu_msg);
        menuSearch = (ImageView) findViewById(R.id.menu_search);
        menuQrcode.setVisibility(View.VISIBLE);
        menuSearch.setVisibility(View.VISIBLE);
        menuQrcode.setOnClickListener(this);
        menuMsg.setOnClickListener(this);
        menuSearch.setOnClickListener(this);

        dateTv = (TextView) findViewById(R.id.date_tv);
        dateTv.setText(dateStr);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {
        super.onTaskResult(taskType, data);
        this.removeDialog(DIALOG_LOADING);
        listView.resetState();
        // Rolls back a failed load-more; all three conditions are needed so that overview or batch
        // failures and failed refreshes leave page alone. Example: with pages 1 and 2 shown,
        // load-more sets page to 3; if that answer is an Error, page returns to 2 and the next
        // load-more asks for page 3 again.
        if (!(data instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_Admissions_Sign_In_Group_List && !refreshing) {
            page--;
        }
        if (data instanceof Error) {
            this.showErrorDialog(((Error) data).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (data instanceof JSONObject) {
            jsonObject = (JSONObject) data;
        }
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Admissions_Sign_In_Overview: {
                showOverview(jsonObject);
            }
            break;
            case TaskType_Admissions_Sign_In_Group_List: {
                JSONArray array = jsonObject.optJSONArray("records");
                // A refresh replaces all rows; a load-more appends the new page to the rows
                // already shown.
                if (refreshing) {
                    records = array;
                } else {
                    records = MiscUtils.mergeJsonArrays(records, array);
                }
                // A full page of exactly 10 rows means more may exist, so load-more stays on; a
                // shorter or missing page ends paging. If the last page holds exactly 10, one more
                // request is needed to find it empty.
                if (array != null && array.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                adapter.setData(records);
            }
            break;
            case TaskType_Admissions_Sign_In_Batch_Sign_In: {
                // After a successful batch check-in, a full refresh reloads page 1 and the counts
                // with the new statuses.
                if (listView != null) {
                    listView.startRefresh();
                }
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_sign_in_tv:
                // Asks for confirmation first; only the confirm callback sends the batch request,
                // and cancel does nothing.
                this.showMsgDialog(getString(R.string.iv_tips_checkin_all), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        confirmBatchSignIn(InterViewGroupActivity.this);
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                    }
                });
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_qrcode:
                // Opens the QR scanner; its result comes back under request code 1005.
                Intent intent = new Intent(this, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice",true);
                startActivityForResult(intent, 1005);
                break;
            case R.id.menu_search:
                this.startActivity(new Intent(this, InterViewSearchActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_view_group);

        initData();
        initView();
        initHeader();
        initList();
        listView.startRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches page 1 and the counts whenever the screen returns to the foreground, including
        // right after onCreate.
        listView.startRefresh();
    }

    /**
     * Static forwarders that let the anonymous listener and dialog callback reach the private
     * request methods.
     */
    static void refreshOverview(InterViewGroupActivity activity) {
        activity.loadOverview();
    }

    static void refreshGroups(InterViewGroupActivity activity) {
        activity.loadGroups();
    }

    static void confirmBatchSignIn(InterViewGroupActivity activity) {
        activity.batchSignIn();
    }
}
