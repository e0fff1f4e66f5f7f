/*
 * Drives an album index screen: on creation it builds the filter options, wires the views and
 * list, then requests base data through UserSession with this activity as the callback. The
 * base-data result sets the counts subtitle, the AlbumConfig permission flags, the
 * pending-approval banner and the default year, then refreshes the list, whose result fills the
 * adapter. Both responses arrive in onTaskResult, which dispatches on task type. The picker
 * dialogs change yearId or mineOnly and refresh again. Event-bus messages patch album counts in
 * the adapter data and in baseData in place, then rebuild the subtitle from baseData.
 */
package hk.calberio.kdg.aialbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.adapter.AiPhotoIndexAdapter;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiPhotoIndexActivity extends BaseActivity implements View.OnClickListener {
    private TextView subtitleLeftTv;
    private TextView titleLeftTv;
    private FullListView listView;
    private AiPhotoIndexAdapter adapter;
    private TextView nullTv;
    private TextView yearTagTv;
    private TextView mineTagTv;
    private TextView addAlbumTv;
    private LinearLayout notApprovalLayout;
    private TextView notApprovalTv;
    private TextView notApprovalDescTv;
    private CommonBottomMenuDialog menuDialog;
    /**
     * Most recent base-data response, kept after display so onEventMainThread can adjust its
     * albumCount and albumFileCount in place and rebuild the subtitle from it.
     */
    private JSONObject baseData;

    /**
     * Two entries built in initData, id 0 for all and id 1 for mine; the filter picker maps a
     * choice to mineOnly by testing the id against 0.
     */
    private JSONArray filterOptions;
    /**
     * The "years" array from base data; its labels and the picker positions share the same index
     * order.
     */
    private JSONArray yearOptions;
    /**
     * Id of the selected year, sent with every list request and copied into AlbumConfig.baseUrl;
     * it stays null until a base-data response carries a non-empty years array.
     */
    private String yearId;

    private int currentYear;

    /**
     * Set here only when userRole is not 1 or by the filter picker; since initView hides the
     * filter tag for those users, it stays true for them.
     */
    private boolean mineOnly;

    private void initData() {
        // Both name arrays are filled from the same string-array resource.
        AlbumConfig.indexTypeNames = getResources().getStringArray(R.array.album_types_dialog);
        AlbumConfig.albumTypeNames = getResources().getStringArray(R.array.album_types_dialog);
        final Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);

        filterOptions = new JSONArray();
        if (userRole != 1) {
            mineOnly = true;
        }
        // The ids matter more than the labels: the picker treats any id other than 0 as mine only,
        // so choosing entry 1 requests just the user's own albums.
        try {
            JSONObject o1 = new JSONObject();
            o1.put("name", getString(R.string.album_all));
            o1.put("id", 0);
            JSONObject o2 = new JSONObject();
            o2.put("name", getString(R.string.album_mine));
            o2.put("id", 1);
            filterOptions.put(o1);
            filterOptions.put(o2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initList() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Only onRefresh does work here, reloading the list with the current year and filter;
        // load-more is a no-op, and onTaskResult also disables it after every response.
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                loadAlbumList();
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onStateChanged(int state) {

            }
        });
        adapter = new AiPhotoIndexAdapter(this);
        listView.setAdapter(adapter);
    }

    private void goBack(View v) {
        finish();
    }

    /**
     * The loading dialog is opened after the task starts; onTaskResult removes it for any
     * response, error or not.
     */
    private void loadBaseData() {
        HashMap<String, Object> params = UserSession.buildAlbumBaseDataParams();
        UserSession.getInstance(activityContext).executeTask(params, this);
        showLoadingDialog(DIALOG_LOADING);
    }

    /**
     * No loading dialog here; the list's own refresh state shows progress and is reset in
     * onTaskResult.
     */
    private void loadAlbumList() {
        HashMap<String, Object> params = UserSession.buildAlbumListParams(yearId, mineOnly);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Called only from onTaskResult, which has already filtered out null and non-JSON results.
     */
    private void showBaseData(JSONObject o) {
        baseData = o;
        if (null == o) {
            return;
        }

        // optInt reads a missing key as 0, so an absent albumCount hides the subtitle; with
        // albumCount 3 and albumFileCount 40 it reads "3", the album label, " 40 " and the photo
        // label.
        if (o.optInt("albumCount") == 0) {
            subtitleLeftTv.setVisibility(View.GONE);
        } else {
            subtitleLeftTv.setVisibility(View.VISIBLE);
            subtitleLeftTv.setText(o.optString("albumCount") + getString(R.string.album) + " " + o.optString("albumFileCount") + " " + getString(R.string.album_photo));
        }

        // The add button shows only when the response grants addAlbumAuth and userRole is 1;
        // either condition failing hides it.
        if (!o.optBoolean("addAlbumAuth") || userRole != 1) {
            addAlbumTv.setVisibility(View.GONE);
        } else {
            addAlbumTv.setVisibility(View.VISIBLE);
            addAlbumTv.setOnClickListener(this);
        }

        // Permission flags are shared statically through AlbumConfig; a missing key reads as
        // false.
        AlbumConfig.addImgAuth = o.optBoolean("addImgAuth");
        AlbumConfig.addVideoAuth = o.optBoolean("addVideoAuth");
        AlbumConfig.addAlbumAuth = o.optBoolean("addAlbumAuth");

        if (o.optInt("notApprovalCount") > 0) {
            notApprovalLayout.setVisibility(View.VISIBLE);
            notApprovalDescTv.setText(getString(R.string.album_approval_desc, o.optString("notApprovalCount")));
        } else {
            notApprovalLayout.setVisibility(View.GONE);
        }

        // The first school year is selected by default
        yearOptions = o.optJSONArray("years");
        // With no years in the response, yearId and AlbumConfig.baseUrl keep their previous
        // values, yet the list is still refreshed below.
        if (yearOptions != null && yearOptions.length() > 0) {
            JSONObject year = yearOptions.optJSONObject(0);
            yearTagTv.setText(year.optString("start_year") + " - " + year.optString("end_year"));
            yearId = year.optString("id");
            AlbumConfig.baseUrl = yearId;
        }
        // Runs last so the refresh sees the yearId chosen above.
        listView.startRefresh();
    }

    /**
     * The label list is built from filterOptions in the same order, so the picker's first-level
     * position indexes straight back into filterOptions.
     */
    private void showFilterDialog() {
        OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activityContext, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // 返回的分别是三个级别的选中位置
                JSONObject data = filterOptions.optJSONObject(options1);
                mineTagTv.setText(data.optString("name"));
                // Id 0 means all albums; any other id limits the list to the user's own.
                mineOnly = data.optInt("id") != 0;
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        List<String> list = new ArrayList<>();

        for (int i = 0; i < filterOptions.length(); i++){
            JSONObject o = filterOptions.optJSONObject(i);
            list.add(o.optString("name"));
        }

        pvOptions.setPicker(list);
        pvOptions.show();
    }


    /**
     * Same pattern as the filter picker, but it only appears when years exist; otherwise a tap on
     * the year tag does nothing.
     */
    private void showYearDialog() {

        OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activityContext, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // 返回的分别是三个级别的选中位置
                JSONObject year = yearOptions.optJSONObject(options1);
                yearTagTv.setText(year.optString("start_year") + " - " + year.optString("end_year"));
                yearId = year.optString("id");
                // Kept in step with yearId, as in showBaseData.
                AlbumConfig.baseUrl = yearId;
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        if (yearOptions != null && yearOptions.length() > 0) {
            List<String> list = new ArrayList<>();

            for (int i = 0; i < yearOptions.length(); i++){
                JSONObject o = yearOptions.optJSONObject(i);
                list.add(o.optString("start_year") + " - " + o.optString("end_year"));
            }

            pvOptions.setPicker(list);
            pvOptions.show();
        }
    }

    private void initView() {
        nullTv = (TextView) findViewById(R.id.null_tv);

        // The back button is wired to goBack here rather than to the shared onClick handler.
        findViewById(R.id.back_btn).setOnClickListener(v -> goBack(v));
        titleLeftTv = (TextView) findViewById(R.id.title_left_tv);
        subtitleLeftTv = (TextView) findViewById(R.id.subtitle_left_tv);
        addAlbumTv = (TextView) findViewById(R.id.add_album_tv);
        notApprovalLayout = (LinearLayout) findViewById(R.id.notapproval_layout);
        notApprovalTv = (TextView) findViewById(R.id.notapproval_tv);
        notApprovalDescTv = (TextView) findViewById(R.id.notapproval_desc_tv);
        notApprovalTv.setOnClickListener(this);
        mineTagTv = (TextView) findViewById(R.id.mine_tag_tv);
        mineTagTv.setOnClickListener(this);
        yearTagTv = (TextView) findViewById(R.id.year_tag_tv);
        yearTagTv.setOnClickListener(this);

        titleLeftTv.setText(R.string.album_ai);
        mineTagTv.setText(R.string.album_all);

        // Shown until the base-data response decides; showBaseData hides it when albumCount is 0.
        subtitleLeftTv.setVisibility(View.VISIBLE);
        // Registered up front; showBaseData then hides the button unless adding albums is allowed.
        addAlbumTv.setOnClickListener(this);

        // Hides the all/mine filter for users whose userRole is not 1, so their list stays limited
        // to their own albums.
        if (userRole != 1) {
            mineTagTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        listView.setRemoreable(false);

        // Errors are shown as a message; any result that is not a JSONObject is then dropped
        // silently.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        JSONObject resultJson = null;
        if (result instanceof JSONObject) {
            resultJson = (JSONObject) result;
        }

        if (null == resultJson) {
            return;
        }
        switch (taskType) {
            case TaskType_Album_BaseData: {
                showBaseData(resultJson);
                break;
            }

            case TaskType_Album_List: {
                // A missing "data" key passes null to the adapter; null or empty shows the
                // empty-list text.
                JSONArray dataJson = resultJson.optJSONArray("data");
                adapter.setData(dataJson);
                if (null == dataJson || dataJson.length() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                } else {
                    nullTv.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the clicks registered in initView and showBaseData by view id.
        switch (v.getId()) {
            case R.id.add_album_tv:
                startActivity(new Intent(activityContext, AddAlbumActivity.class));
                break;
            case R.id.notapproval_tv:
                startActivity(new Intent(activityContext, ApprovalActivity.class));
                break;
            case R.id.mine_tag_tv:
                showFilterDialog();
                break;
            case R.id.year_tag_tv:
                showYearDialog();
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_photo_index);
        initData();
        initView();
        initList();
        loadBaseData();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            case Event_Album_Add_Photo:
            case Event_Album_Delete_Photo: {
                JSONObject params = (JSONObject) event.extra;
                int albumId = params.optInt("albumId");
                int size = params.optInt("size");
                for (int i = 0; i < adapter.getData().length(); i++) {
                    JSONObject data = adapter.getData().optJSONObject(i);
                    JSONArray albumArr = data.optJSONArray("albums");
                    for (int j = 0; j < albumArr.length(); j++) {
                        JSONObject album = albumArr.optJSONObject(j);
                        if (album.optInt("id") == albumId) {
                            try {
                                if (event.type == EventType.Event_Album_Add_Photo) {
                                    album.put("count", album.optInt("count") + size);
                                } else {
                                    album.put("count", album.optInt("count") - size);
                                }

                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // baseData's albumFileCount gains or loses size and is kept, so 20 with size 3
                // reads 23 on add and 17 on delete.
                try {
                    baseData.put("albumFileCount", baseData.optInt("albumFileCount") + (event.type == EventType.Event_Album_Add_Photo ? size : -size));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subtitleLeftTv.setText(baseData.optString("albumCount") + getString(R.string.album) + " " + baseData.optString("albumFileCount") + " " + getString(R.string.album_photo));
                break;
            }
            // A new album raises albumCount by the event's size, rebuilds the subtitle, then
            // refreshes the list so the new album appears.
            case Event_Album_Add_Album: {
                JSONObject params = (JSONObject) event.extra;
                try {
                    baseData.put("albumCount", baseData.optInt("albumCount") + params.optInt("size"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subtitleLeftTv.setText(baseData.optString("albumCount") + getString(R.string.album) + " " + baseData.optString("albumFileCount") + " " + getString(R.string.album_photo));
                if (null != listView) {
                    listView.startRefresh();
                }
                break;
            }
        }
    }
}
