/*
 * Shows a paged grid of album photos and lets the user approve or reject selected ones. Pages are
 * requested with a fixed type of 4 through UserSession, and every answer comes back through
 * onTaskResult. That method either replaces or appends the accumulated records, then regroups them
 * into createDate sections for the adapter. Approval mode switches the adapter into check mode.
 * Agree sends state 2 and disagree sends state 3 for the checked ids. A successful approval leaves
 * check mode and refreshes the list.
 */
package hk.calberio.kdg.aialbum;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.adapter.AlbumPhotoAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True while the pending request is a page-1 reload. onTaskResult uses it to choose between
     * replacing and appending records, and to skip the page rollback on error.
     */
    boolean refreshing;

    /**
     * One-based page number. It is advanced before a load-more request and stepped back in
     * onTaskResult if that request fails.
     */
    private int page = 1;

    private int pageSize = 20;

    private int type = 4;

    private String searchKey;

    private LinearLayout approvalLayout;

    private TextView approvalTv;

    private TextView disagreeTv;

    private TextView agreeTv;

    private TextView titleLeftTv;

    private FullListView listView;

    private TextView emptyTv;

    private AlbumPhotoAdapter photoAdapter;

    /**
     * While true, the adapter shows checkboxes and the bottom agree/disagree bar is visible. Back
     * first leaves this mode before it closes the screen.
     */
    private boolean inApprovalMode;

    /**
     * Every record loaded so far across pages, in server order. It is regrouped from scratch after
     * each page arrives.
     */
    private JSONArray records;

    private void initListView() {

        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts from page 1 and marks the result as a replacement
                // rather than an append.
                refreshing = true;
                page = 1;
                requestPhotos();
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request. On failure onTaskResult undoes this, so
                // the next load-more asks for the same page again.
                refreshing = false;
                page += 1;
                requestPhotos();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        photoAdapter = new AlbumPhotoAdapter(this);
        photoAdapter.setColumns(4);
        listView.setAdapter(photoAdapter);
    }

    private void requestPhotos() {

        // searchKey, type, page and pageSize go into the request. The result is delivered to
        // onTaskResult because this activity is passed as the callback.
        HashMap<String, Object> params = UserSession.buildAlbumFilePageParams(searchKey, type, page, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    // Groups the loaded records into sections keyed by their createDate.
    private void groupPhotosByDate() {

        // Maps each createDate string to a JSONArray of its photos. For example, records dated A,
        // A, B give A with two photos and B with one. A record without createDate is grouped under
        // an empty key.
        JSONObject map = new JSONObject();
        for (int i = 0; i < records.length(); i++) {
            JSONObject photo = records.optJSONObject(i);
            String day = photo.optString("createDate");
            if (map.optJSONArray(day) == null) {
                JSONArray array = new JSONArray();
                array.put(photo);
                try {
                    map.put(day, array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                map.optJSONArray(day).put(photo);
            }
        }

        // Each section becomes an object {createDate, photos}, which is the shape the adapter and
        // submitApproval read.
        JSONArray itemList = new JSONArray();
        Iterator<String> iterator = map.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            JSONObject item = new JSONObject();
            try {
                item.put("createDate", key);
                item.put("photos", map.optJSONArray(key));
                itemList.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        photoAdapter.setData(itemList);
        // The empty-state text shows only when no sections exist, for example when the server
        // returned no records.
        if (itemList.length() == 0) {
            emptyTv.setVisibility(View.VISIBLE);
        } else {
            emptyTv.setVisibility(View.GONE);
        }
    }

    private void initView() {

        emptyTv = findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(this);
        titleLeftTv = findViewById(R.id.title_left_tv);
        approvalTv = findViewById(R.id.approval_tv);
        approvalLayout = findViewById(R.id.approval_layout);
        disagreeTv = findViewById(R.id.disagree_tv);
        disagreeTv.setOnClickListener(this);
        agreeTv = findViewById(R.id.agree_tv);
        agreeTv.setOnClickListener(this);
        titleLeftTv.setText(R.string.album_approval_wait);
        approvalTv.setVisibility(View.VISIBLE);
        approvalTv.setOnClickListener(this);
        approvalTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#f5f5f5"), 50));
        disagreeTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FAFBFC"), 50));
        agreeTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
    }

    /**
     * Collects the ids of every photo whose isCheck flag is true, across all date sections in the
     * adapter's data. If none are checked, it shows a hint and sends nothing. Otherwise it sends
     * the ids together with the given state, and the answer arrives as
     * TaskType_Album_File_Approval.
     */
    public void submitApproval(int state) {

        JSONArray list = photoAdapter.getData();
        JSONArray idList = new JSONArray();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONArray photos = list.optJSONObject(i).optJSONArray("photos");
                if (photos != null) {
                    for (int j = 0; j < photos.length(); j++) {
                        if (photos.optJSONObject(j).optBoolean("isCheck")) {
                            idList.put(photos.optJSONObject(j).optInt("id"));
                        }
                    }
                }
            }
        }
        if (idList.length() == 0) {
            showSimpleMessage(getString(R.string.album_tips6));
            return;
        }
        showLoadingDialog(DIALOG_LOADING);
        // The ids are sent as a JSON array string, for example "[5,9]".
        HashMap<String, Object> params = UserSession.buildAlbumFileApprovalParams(idList.toString(), state);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Flips check mode and swaps the title text, the approval button and the agree/disagree bar to
     * match. Call it only after initView and initListView, because it touches their views.
     */
    public void toggleApprovalMode() {

        inApprovalMode = !inApprovalMode;
        photoAdapter.setCheckMode(inApprovalMode);
        if (inApprovalMode) {
            titleLeftTv.setText(R.string.album_back);
            approvalTv.setVisibility(View.GONE);
            approvalLayout.setVisibility(View.VISIBLE);
        } else {
            titleLeftTv.setText(R.string.album_approval_wait);
            approvalTv.setVisibility(View.VISIBLE);
            approvalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Consumes only the back key's ACTION_DOWN. The first press leaves approval mode and a later
     * press closes the activity. Every other key goes to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (inApprovalMode) {
                toggleApprovalMode();
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {

        super.onTaskResult(taskType, data);

        // Results that arrive before initListView has created the adapter are ignored once the
        // base class has handled them.
        if (photoAdapter == null) return;

        // Every result, error or not, closes the loading dialog and resets the list's refresh or
        // load-more state.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        if (data instanceof Error) {
            // Only a failed load-more is rolled back. For example, if page 3 fails, page returns
            // to 2, so the next load-more requests 3 again.
            if (taskType == ApiTask.TaskType.TaskType_Album_File_Page && !refreshing) {
                page -= 1;
            }
            showSimpleMessage(((Error) data).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (data instanceof JSONObject) {
            jsonObject = (JSONObject) data;
        }
        // A result that is not a JSONObject turns off load-more and leaves the current data in
        // place.
        if (jsonObject == null) {
            listView.setRemoreable(false);
            return;
        }
        switch (taskType) {
            case TaskType_Album_File_Page: {
                JSONArray list = jsonObject.optJSONArray("records");
                if (refreshing) {
                    // A refresh replaces the records outright, while a load-more merges the new
                    // page onto the ones already loaded.
                    records = list;
                } else {
                    records = MiscUtils.mergeJsonArrays(records, list);
                }
                // A short page means the end of the data. With pageSize 20, a page of 20 keeps
                // load-more enabled, and a page of 13, or no records array, disables it.
                if (list == null || list.length() < pageSize) {
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                groupPhotosByDate();
                break;
            }
            case TaskType_Album_File_Approval:
                // After a successful approval, check mode is left and the list is asked to
                // refresh, so the approved photos are reloaded from the server.
                toggleApprovalMode();
                listView.startRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.approval_tv:
                toggleApprovalMode();
                break;
            case R.id.back_btn:
                if (inApprovalMode) {
                    toggleApprovalMode();
                } else {
                    finish();
                }
                break;
            case R.id.agree_tv:
                // Agree sends state 2 and disagree sends state 3 to the approval request.
                submitApproval(2);
                break;
            case R.id.disagree_tv:
                submitApproval(3);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        initView();
        initListView();
        // The initial load is started only after initView and initListView, because onTaskResult
        // and the refresh path need the adapter, the list and the empty view to exist.
        listView.startRefresh();
    }
}
