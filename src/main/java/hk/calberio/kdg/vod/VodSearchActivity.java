/*
 * Search screen for videos: a keyword from the search field and filters chosen in VodFilterDialog
 * feed a paged request built by TaskParams, and the returned rows fill a FullListView. Search
 * actions and filter confirms only store their values and call listView.startRefresh. The list's
 * refresh and load-more callbacks set the paging state and send the request. That paging state
 * (page, lastProgrammeId, lastVideoId, isRefresh) is shared with onTaskError, which reads the
 * response cursor, replaces or extends dataList, and switches load-more and the empty label.
 */
package hk.calberio.kdg.vod;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.dialog.VodFilterDialog;
import hk.calberio.kdg.vod.weight.VideoMessageCell;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodSearchActivity extends AppCompatBaseActivity {
    /**
     * True when the pending request came from onRefresh; it decides whether the response replaces
     * or extends dataList, and whether a failure rolls page back.
     */
    private boolean isRefresh;

    /**
     * Cursor taken from the last response and sent with the next request; onRefresh sets both back
     * to 0.
     */
    private int lastProgrammeId = 0;
    private int lastVideoId = 0;
    private int page = 1;
    private int pageSize = 10;

    private TextView searchButton;
    private EditText searchEdit;
    private TextView emptyView;
    private FullListView listView;
    private BaseAdapter adapter;
    /**
     * Every row loaded so far across pages; null until the first response.
     */
    private JSONArray dataList;

    /**
     * Filter values copied from the dialog's JSON; null until the first confirm, after that
     * possibly empty strings, since optString returns "" for missing keys.
     */
    private String phaseIds;
    private String phaseCodes;
    private String subjectIds;
    private String categoryIds;
    private String unitIds;
    private String keyword;

    private LinearLayout filterLayout;
    private LinearLayout filterTagLayout;
    private TextView checkTagView;

    private VodFilterDialog filterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vod_search);

        // listView is only assigned in initListView, but the search and filter listeners set up
        // earlier use it only when the user acts, which is after onCreate returns.
        initView();
        initFilter();
        initListView();
    }

    /************************************************************************
     * PRIVATE METHOD                                                       *
     *************************************************************************/
    private void initFilter(){
        filterTagLayout = (LinearLayout) findViewById(R.id.filter_tag_layout);
        checkTagView = (TextView) findViewById(R.id.check_tag_tv);
        filterLayout = (LinearLayout) findViewById(R.id.filter_layout);
        filterDialog = new VodFilterDialog(appContext);
        filterDialog.setConfirmListener(new VodFilterDialog.OnFilterConfirmListener() {
            @Override
            public void onConfirm(String json) {
                applyFilterJson(json);
            }
        });

        // click event
        checkTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.show();
            }
        });
    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // Start again from the first page with a cleared cursor; the response then
                // replaces dataList instead of being appended.
                page = 1;
                lastProgrammeId = 0;
                lastVideoId = 0;
                isRefresh = true;

                requestVideoPage();
            }

            @Override
            public void onLoadMore() {
                // Advance before requesting; onTaskError steps page back if this request fails, so
                // a failed request for page 3 leaves page at 2 and the next load-more asks for 3
                // again.
                page++;
                isRefresh = false;

                requestVideoPage();
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Build a cell only when no recycled row is given; recycled rows are simply
                // rebound below.
                if (convertView == null) {
                    VideoMessageCell cell = new VideoMessageCell(appContext, VideoMessageCell.TYPE_VIDEO);
                    convertView = cell.getItemView();
                }
                // The cast needs every row view's tag to be its VideoMessageCell.
                VideoMessageCell videoMessageCell = (VideoMessageCell) convertView.getTag();
                videoMessageCell.bind(data.optJSONObject(position));

                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void requestVideoPage(){
        // Each request carries both the page number and the last-id cursor, plus the keyword and
        // filter strings, any of which may still be null.
        HashMap<String, Object> params = TaskParams.getVideoProgrammeVideoPageParams(
                page, pageSize, lastProgrammeId, lastVideoId,
                keyword, phaseIds, phaseCodes, subjectIds, categoryIds, unitIds
        );
        TaskParams.getInstance(appContext).executeTask(params, this);
    }

    private void applyFilterJson(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            // An empty or missing checkString puts the default filter label back on the tag.
            if (TextUtils.isEmpty(jsonObject.optString("checkString"))){
                checkTagView.setText(R.string.vod_filter);
            } else {
                checkTagView.setText(jsonObject.optString("checkString"));
            }
            phaseIds = jsonObject.optString("phaseIds");
            phaseCodes = jsonObject.optString("phaseCodes");
            subjectIds = jsonObject.optString("subjectIds");
            categoryIds = jsonObject.optString("categoryIds");
            unitIds = jsonObject.optString("unitIds");
            // Called only after all five filter fields are stored, so the restarted list sees the
            // new values.
            listView.startRefresh();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void initView(){
        findViewById(R.id.toolbar_title).setVisibility(View.GONE);
        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        emptyView = (TextView) findViewById(R.id.null_tv);
        searchEdit = (EditText)findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#E4E8ED"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a search; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    keyword = searchEdit.getText().toString().trim();
                    listView.startRefresh();
                    AndroidUtils.hideSoftInput(VodSearchActivity.this);
                    return true;
                }
                return false;
            }
        });

        searchButton = (TextView) findViewById(R.id.search_btn);
        searchButton.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.WHITE, 20));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the keyboard search action: trimmed keyword, list restart,
                // keyboard hidden.
                keyword = searchEdit.getText().toString().trim();
                listView.startRefresh();
                AndroidUtils.hideSoftInput(VodSearchActivity.this);
            }
        });
    }

    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object ret){
        super.onTaskError(taskType, ret);
        removeDialog(DIALOG_LOADING_CANCELABLE);
        listView.resetState();
        // A non-JSON result after a load-more undoes the page++ from onLoadMore; refreshes need no
        // rollback because onRefresh sets page to 1.
        if (!(ret instanceof JSONObject) && !isRefresh)
            page--;

        // An Error shows its message and stops here, after the rollback above.
        if (ret instanceof Error){
            showSimpleMessage(((Error) ret).getMessage());
            return;
        }

        JSONObject retJson = null;
        if (ret instanceof JSONObject){
            retJson = (JSONObject)ret;
        }

        // Any other non-JSON result ends here with the list unchanged.
        if (retJson == null){
            return;
        }

        switch (taskType) {
            case TaskType_Videoprogramme_Video_Page:
                // Keep the response's cursor for the next load-more; optInt gives 0 when a key is
                // missing.
                lastProgrammeId = retJson.optInt("lastProgrammeId");
                lastVideoId = retJson.optInt("lastVideoId");
                JSONArray newArray = retJson.optJSONArray("dataList");
                // A refresh replaces the list outright, while a load-more merges the new batch
                // onto the rows already held.
                if (isRefresh){
                    dataList = newArray;
                } else {
                    dataList = MiscUtils.mergeJsonArrays(dataList, newArray);
                }

                // Load-more stays on while the newest batch has rows; an empty or missing batch
                // turns it off, so a short last page still allows one more request, which comes
                // back empty.
                if (newArray != null && newArray.length() > 0){
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                listView.resetState();
                adapter.setData(dataList);

                // The empty label follows the combined list, not the latest batch, so an empty
                // load-more keeps earlier rows visible.
                if (dataList == null || dataList.length() <= 0){
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
        }
    }

}
