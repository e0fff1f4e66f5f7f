/*
 * Shows a paged, searchable list of videos that can be filtered by tags, and either plays a tapped
 * video or, in select mode, lets the user tick videos up to a limit and return them. onCreate
 * builds the views and starts a refresh; the list's refresh and load-more callbacks set page and
 * isRefresh and call loadVideoList, which sends keyword, page and tag filters to UserSession. The
 * reply arrives in onTaskResult, which replaces or appends to videoList and hands it to the
 * adapter. Rows keep their selection as an "isCheck" flag inside each video object, which
 * getCheckedData later reads to build the result.
 */
package hk.calberio.kdg.vod;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodVideoListActivity extends BaseActivity implements View.OnClickListener{

    // When true, tapping a row toggles its selection instead of playing it
    private boolean selectMode;
    /**
     * Request code passed to the tag picker and matched again in onActivityResult.
     */
    private static final int REQUEST_SELECT_TAG = 101;
    private EditText searchEdit;

    private TextView searchBtn;
    private FullListView listView;
    private VideoListAdapter adapter;
    /**
     * All rows loaded so far across pages; the adapter's click handler and getCheckedData both
     * read the "isCheck" flag stored in these objects.
     */
    private JSONArray videoList;
    /**
     * One-based page number; onRefresh resets it to 1 and onLoadMore advances it before the
     * request is sent.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Decides whether the next reply replaces videoList (true) or is appended to it (false), and
     * whether a failed reply rolls back page.
     */
    private boolean isRefresh;
    /**
     * Set only by the keyboard search action and kept for every later page load; null until the
     * user searches.
     */
    private String keyword;
    private TextView tagText;
    private ImageView tagCloseImg;
    /**
     * Filter returned by VodSelectTagActivity; null means no tag filter is sent.
     */
    private JSONObject tagData;
    private TextView emptyText;

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.et_search);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#f8f8f8"), 20));
        searchBtn = (TextView) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);
        tagText = (TextView) findViewById(R.id.tag_tv);
        // Tapping the filter header opens the tag picker; its answer arrives in onActivityResult
        // under REQUEST_SELECT_TAG.
        findViewById(R.id.head_class_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VodVideoListActivity.this, VodSelectTagActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_TAG);
            }
        });
        tagCloseImg = (ImageView) findViewById(R.id.check_tag_close);
        tagCloseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the tag removes the filter fields from the next request, then asks the
                // list to reload so the unfiltered results replace the filtered ones.
                tagText.setText("");
                tagCloseImg.setVisibility(View.GONE);
                tagData = null;
                listView.startRefresh();
            }
        });
        emptyText = (TextView) findViewById(R.id.null_tv);
        initSearchView();
    }

    /**
     * Builds a fresh array holding only the rows whose "isCheck" is true and returns it as a JSON
     * string; with nothing loaded yet it returns an empty array. For rows A, B, C with only B
     * checked, the result is a one-element array holding B.
     */
    private String getCheckedData(){
        if(videoList == null){
            return new JSONArray().toString();
        }
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < videoList.length(); i++) {
            if(videoList.optJSONObject(i).optBoolean("isCheck")){
                jsonArray.put(videoList.optJSONObject(i));
            }
        }
        return jsonArray.toString();
    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // The list view drives loading: pull-to-refresh calls onRefresh and reaching the end calls
        // onLoadMore.
        listView.setOnListener(new FullListView.FullListListener() {

            @Override
            public void onStateChanged(int newState) {
            }

            @Override
            public void onRefresh() {
                isRefresh = true;
                page = 1;
                loadVideoList();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                page++;
                loadVideoList();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        adapter = new VideoListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void loadVideoList() {
        // The first argument is passed as an empty string; keyword may still be null if no search
        // has run yet.
        HashMap<String, Object> params = UserSession.buildVideoListParams("", keyword, page, pageSize);
        // Each filter field comes from the picker's JSON; optString yields an empty string for a
        // missing key, so all four fields are always sent together.
        if(tagData != null){
            params.put("phaseCodes",tagData.optString("phaseCodes"));
            params.put("subjectIds",tagData.optString("subjectIds"));
            params.put("categoryIds",tagData.optString("categoryIds"));
            params.put("unitIds",tagData.optString("unitIds"));
        }
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Turns seconds into milliseconds and formats them as a time of day after the epoch, which
     * reads as an elapsed duration. For example 75 becomes 75000 ms, printed "01:15"; 3725 reaches
     * the hour branch and prints "01:02:05".
     */
    public static String formatDuration(int seconds) {
        SimpleDateFormat simpleDateFormat;
        if (seconds >= 3600) {
            simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            simpleDateFormat = new SimpleDateFormat("mm:ss");
        }
        int millis = seconds * 1000;
        // Formatting in GMT keeps the epoch at midnight; a local zone would shift the hours by its
        // offset.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // DateFormat.format accepts a Number and treats it as milliseconds since the epoch.
        return simpleDateFormat.format(Integer.valueOf(millis));
    }

    @Override
    public void onTaskResult(final ApiTask.TaskType taskType, final Object result) {
        super.onTaskResult(taskType, result);
        // The loading dialog and the list's refresh or load-more indicator are cleared before the
        // result is checked, so they also stop on errors.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // A failed load-more undoes the page++ from onLoadMore, so the next attempt asks for the
        // same page again: page 2 advanced to 3 and failing returns to 2.
        if (!(result instanceof JSONObject) && !isRefresh)
            page--;
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        JSONObject data = null;
        if (result instanceof JSONObject) {
            data = (JSONObject) result;
        }
        if (data == null) {
            return;
        }

        switch (taskType) {
            case TaskType_Video_List:
                JSONArray list = data.optJSONArray("list");
                // A refresh discards earlier rows, including any "isCheck" flags on them; a
                // load-more keeps them and adds the new page.
                if (isRefresh) {
                    videoList = list;
                } else {
                    videoList = MiscUtils.mergeJsonArrays(videoList, list);
                }
                // A full page (10 rows or more) means another page may exist; a short page such as
                // 7 rows turns load-more off.
                if (list != null && list.length() >= pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                if(videoList != null && videoList.length() > 0){
                    emptyText.setVisibility(View.GONE);
                }else{
                    emptyText.setVisibility(View.VISIBLE);
                }
                adapter.setDataArray(videoList);
                break;
        }
    }

    private void initSearchView() {
        this.searchEdit.setText("");
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        // Action 3 is the keyboard "search" key and input type 1 is plain text.
        this.searchEdit.setImeOptions(3);
        this.searchEdit.setInputType(1);
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Other editor actions are left to the default handling.
                if (i != 3) {
                    return false;
                }
                // The trimmed text becomes the keyword for the refresh that follows and for later
                // load-more pages.
                VodVideoListActivity.this.keyword = VodVideoListActivity.this.searchEdit.getText().toString().trim();
                listView.startRefresh();
                MiscUtils.hideKeyboard(VodVideoListActivity.this);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int i, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(i, resultCode, intent);
        // Cancelled results are ignored and the current filter stays.
        if (resultCode == RESULT_OK) {
            try {
                switch (i) {
                    case REQUEST_SELECT_TAG:
                        // An empty "data" extra also leaves the filter and list untouched.
                        if(!TextUtils.isEmpty(intent.getStringExtra("data"))){
                            tagData = new JSONObject(intent.getStringExtra("data"));
                            tagText.setText(tagData.optString("checkString"));
                            // The close icon is shown only when the picker supplied a label,
                            // though tagData is stored and used either way.
                            if(!TextUtils.isEmpty(tagData.optString("checkString"))){
                                tagCloseImg.setVisibility(View.VISIBLE);
                            }
                            listView.startRefresh();
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class VideoListAdapter extends BaseAdapter {

        public VideoListAdapter(Context c) {
            super(c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views keep earlier contents, so every field below is set on each call
            // rather than only on inflation.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listcell_message_video, null);
            }
            final JSONObject video = dataArray.optJSONObject(position);
            LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
            LinearLayout topLayout = (LinearLayout) convertView.findViewById(R.id.top_layout);
            RoundCornerImageView v = (RoundCornerImageView) convertView.findViewById(R.id.imageView);
            v.setRounds(DensityUtils.dpToPx(activityContext,8));
            v.setAllRounds(true);
            TextView title_tv = (TextView) convertView.findViewById(R.id.title_tv);
            TextView desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
            TextView duration_tv = (TextView) convertView.findViewById(R.id.duration_tv);
            LinearLayout tag_layout = (LinearLayout) convertView.findViewById(R.id.tag_layout);
            ImageView type_img = (ImageView) convertView.findViewById(R.id.type_img);
            TextView author_tv = (TextView) convertView.findViewById(R.id.author_tv);
            topLayout.setVisibility(View.GONE);
            contentLayout.setBackgroundColor(Color.WHITE);
             title_tv.setText(video.optString("fileName"));
            ImageLoaderHelper.displayRoundedCorner(video.optString("coverUrl"), v, DensityUtils.dpToPx(context, 5), R.drawable.bg_topic_hor_null);
            duration_tv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#55000000"),2 ));
            duration_tv.setText(formatDuration(video.optInt("duration")));
            String creatorName;
            // Picks the creator name in the app's language and falls back to the other language
            // when that one is empty.
            if (UserSession.isChineseLocale(activityContext)) {
                creatorName = video.optString("createName_zh");
                if (TextUtils.isEmpty(creatorName)) {
                    creatorName = video.optString("createName_en");
                }
            } else {
                creatorName = video.optString("createName_en");
                if (TextUtils.isEmpty(creatorName)) {
                    creatorName = video.optString("createName_zh");
                }
            }
            // Joins creator, view count and relative creation time with bullet separators.
            desc_tv.setText(creatorName + " • " + video.optString("pvCount")+activityContext.getString(R.string.vod_seen_num)+" • " + MiscUtils.formatRelativeTimestamp(activityContext, video.optString("createTime")));
            // The type icon appears only when isPublicVideo equals 1.
            if(video.optInt("isPublicVideo") == 1){
                type_img.setVisibility(View.VISIBLE);
            }else{
                type_img.setVisibility(View.GONE);
            }
            // Builds the list of chips: one with the course name if present, then a single " ... "
            // chip if the video has any units or categories.
            JSONArray jsonArray = new JSONArray();
            try {
                if(!TextUtils.isEmpty(video.optString("courseName"))){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name",video.optString("courseName"));
                    jsonArray.put(jsonObject);
                }
                boolean isHave = video.optJSONArray("categoryList") != null &&video.optJSONArray("categoryList").length() > 0;
                // The single | evaluates both sides; both are plain booleans, so the outcome
                // equals ||.
                if((video.optJSONArray("unitList") != null && video.optJSONArray("unitList").length() > 0)| isHave){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name"," ... ");
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Chips from a previous use of this recycled row are removed before new ones are
            // added.
            tag_layout.removeAllViews();
            for (int i = 0; i < jsonArray.length(); i++) {
                TextView t = new TextView(activityContext);
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                t.setPadding(DensityUtils.dpToPx(activityContext, 5), DensityUtils.dpToPx(activityContext, 1), DensityUtils.dpToPx(activityContext, 5), DensityUtils.dpToPx(activityContext, 1));
                t.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,25, Color.parseColor("#E4E8ED"),0,1));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams) layoutParams).setMargins(0, 0, DensityUtils.dpToPx(activityContext, 5), 0);
                t.setLayoutParams(layoutParams);
                t.setTextColor(Color.parseColor("#949494"));
                t.setText(jsonArray.optJSONObject(i).optString("name"));
                tag_layout.addView(t);
            }

            // The checked highlight is recomputed on every bind so that recycled rows do not carry
            // another row's state.
            if (video.optBoolean("isCheck")) {
                convertView.setBackgroundColor(Color.parseColor("#c4e2ff"));
            } else {
                convertView.setBackgroundResource(R.drawable.click_bg );
            }

            // In select mode a tap toggles "isCheck" on this row's JSON object; otherwise it opens
            // the player with the video as a JSON string.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VodVideoListActivity.this.selectMode) {
                        try {
                            if (video.optBoolean("isCheck")) {
                                video.put("isCheck", false);
                            } else {
                                // Counts the rows already checked across the whole list; a new
                                // check is allowed only while the count is below the "max" extra.
                                // With max 3 and three checked, the tap shows a toast instead;
                                // with no "max" extra the limit is 0, so nothing can be checked.
                                int i=0;
                                for (int j = 0; j < videoList.length(); j++) {
                                    JSONObject jsonObject = videoList.optJSONObject(j);
                                    if (jsonObject.optBoolean("isCheck")) {
                                        i++;
                                    }
                                }
                                if(i < getIntent().getIntExtra("max",0)){
                                    video.put("isCheck", true);
                                }else {
                                    ToastUtils.showToastMessage(VodVideoListActivity.this.getString(R.string.photoalbum_most_video,""+getIntent().getIntExtra("max",0)));
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Redraws all rows so the new highlight shows.
                        notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent(VodVideoListActivity.this, SuperPlayerActivity.class);
                        intent.putExtra("data", video.toString());
                        intent.putExtra("isBackOpenWindows", false);
                        startActivity(intent);
                    }
                }
            });

            // The thumbnail always opens the player, even in select mode, because it consumes the
            // tap before the row receives it.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VodVideoListActivity.this, SuperPlayerActivity.class);
                    intent.putExtra("data", video.toString());
                    intent.putExtra("isBackOpenWindows", false);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * The back button closes without a result; search_btn returns the checked rows as "checkData"
     * with RESULT_OK.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.search_btn:
                Intent intent = new Intent();
                intent.putExtra("checkData",getCheckedData());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it for the keyboard, and keeps the keyboard hidden
        // when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_vod_video_list);
        // The caller's "isCheck" extra switches the screen into select mode for its whole
        // lifetime.
        selectMode = getIntent().getBooleanExtra("isCheck",false);
        initView();
        initListView();
        // The first load must come after initListView, which assigns listView and its adapter used
        // by onTaskResult.
        listView.startRefresh();
    }

}
