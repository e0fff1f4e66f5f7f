/*
 * Shows one VOD programme: a header with cover, localized name and introduction, counts, like and
 * save buttons, tags and a sort switch, above a paged list of the programme's videos. onCreate
 * builds the header, attaches it to the FullListView and starts a refresh. Each refresh or
 * load-more calls loadVideos with the current page, pageSize and sortOrder, and the response comes
 * back through onTaskError. A refresh response replaces programmeInfo, rebinds the header and
 * replaces the video list, while a load-more response appends its page. Like and save clicks
 * change programmeInfo locally, redraw their button and then send the action request.
 */
package hk.calberio.kdg.vod;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.dialog.QrCodeDialog;
import hk.calberio.kdg.vod.weight.VideoMessageCell;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ZFlowLayout;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodProgrammeDetailActivity extends AppCompatBaseActivity {

    private TextView toolbarTitle;

    /**
     * Inflated in initView and added to the list in setupListView. It stays GONE until
     * bindProgramme has programme data, so its buttons cannot be tapped while programmeInfo is
     * still null.
     */
    private View headView;
    private RoundCornerImageView coverImage;
    private TextView nameView, resumeView, tipView;
    private TextView likeView, bookmarkView, shareView;
    private ZFlowLayout tagLayout;
    private TextView sortView;
    private ImageView sortImage;

    private FullListView listView;
    private BaseAdapter adapter;
    private TextView nullView;

    /**
     * Read from the intent's "id" extra in onCreate and sent with every video page request and
     * every like or save request.
     */
    private String programmeId;
    /**
     * The programme object from the last refresh response. The header, the like handler and the
     * save handler all read it and change it in place.
     */
    private JSONObject programmeInfo;
    /**
     * Flat array of {"name": ...} objects built by buildTags. The collapsed and expanded tag views
     * both index into it.
     */
    private JSONArray tags;
    private List<View> tagViews;
    /**
     * page is 1-based: it is reset to 1 on refresh and incremented on load-more. sortOrder
     * alternates between 1 and 2 through toggleSortOrder and is sent unchanged with each page
     * request.
     */
    private int page = 1, pageSize = 10, sortOrder = 1;
    /**
     * True while the last started page request is a refresh. onTaskError uses it to decide between
     * replacing and appending, and to skip the page rollback on failure.
     */
    private boolean refreshing;
    /**
     * All video items loaded so far, across pages; this is the array handed to the adapter.
     */
    private JSONArray videos;

    /**
     * Wires the list's refresh and load-more callbacks to loadVideos and installs an adapter that
     * draws each video with a VideoMessageCell. This must run after initView, because it adds
     * headView as the list header.
     */
    private void setupListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                page = 1;
                // Set before the request so the response handler knows to rebuild the header and
                // replace the list.
                refreshing = true;
                loadVideos();
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request. onTaskError steps it back if this
                // request fails, so the next load-more retries the same page.
                page++;
                refreshing = false;
                loadVideos();
            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only a new item view builds a VideoMessageCell. Recycled views keep their cell
                // in the view's tag, and the cast below requires that tag to hold one.
                if (convertView == null) {
                    convertView = new VideoMessageCell(appContext, VideoMessageCell.TYPE_VIDEO).getItemView();
                }
                VideoMessageCell cell = (VideoMessageCell) convertView.getTag();
                cell.setHideAuthor(true);
                // data is the array onTaskError last passed to setData, so position indexes into
                // the merged videos.
                cell.bind(data.optJSONObject(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        // The header is added to the list here but stays hidden until bindProgramme shows it.
        listView.addHeader(headView);
        headView.setVisibility(View.GONE);
    }

    private void loadVideos(){
        // One request type serves both refresh and load-more; onTaskError reads programmeInfo and
        // that page's videos from its result.
        HashMap<String, Object> params = TaskParams.buildVideoProgrammeInfoParams(programmeId, page, pageSize, sortOrder);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void sendAction(int operType){
        // The like button sends operType 1 and the save button sends 2.
        HashMap<String, Object> params = TaskParams.buildLikeOrCollectParams(operType, programmeId);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Fills the header from programmeInfo. If the response carried no programmeInfo, it returns
     * early and leaves the header unchanged, hidden on the first load.
     */
    private void bindProgramme(){
        if (programmeInfo == null){
            return;
        }
        headView.setVisibility(View.VISIBLE);
        ImageLoaderHelper.displayRoundedCorner(programmeInfo.optString("coverImage"), coverImage, 0, R.drawable.bg_topic_hor_null);
        // A Chinese locale uses name and introduction; any other locale uses the En fields.
        if(TaskParams.isChineseLocale(this)){
            nameView.setText(programmeInfo.optString("name"));
            resumeView.setText(programmeInfo.optString("introduction"));
        }else{
            nameView.setText(programmeInfo.optString("nameEn"));
            resumeView.setText(programmeInfo.optString("introductionEn"));
        }
        // Example: videoCount 12 and viewCount 340 give "12 " + the videos string + " • 340" + the
        // seen string. There is no space before the last string, and "0" stands in for a missing
        // count.
        tipView.setText(programmeInfo.optString("videoCount", "0") + " " + appContext.getString(R.string.vod_videos) + " • " + programmeInfo.optString("viewCount","0") + appContext.getString(R.string.vod_seen_num));
        headView.findViewById(R.id.programme_label).setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#00b3f5"),7));
        // Both button updates read programmeInfo, so they rely on the null check above.
        updateLikeButton();
        updateCollectButton();
        buildTags();
    }

    /**
     * Collects tags in a fixed order: phaseNames, subjectName, each categoryList entry, then each
     * unitList entry; empty phaseNames or subjectName are skipped. For example, phaseNames "P1",
     * subjectName "Maths" and categoryList ["A","B"] give four tags in that order. Each refresh
     * rebuilds both the array and the views from scratch.
     */
    private void buildTags(){
        tags = new JSONArray();
        try {
            if (!TextUtils.isEmpty(programmeInfo.optString("phaseNames"))){
                JSONObject tag = new JSONObject();
                tag.put("name", programmeInfo.optString("phaseNames"));
                tags.put(tag);
            }
            if(!TextUtils.isEmpty(programmeInfo.optString("subjectName"))){
                JSONObject tag = new JSONObject();
                tag.put("name", programmeInfo.optString("subjectName"));
                tags.put(tag);
            }
            if (programmeInfo.optJSONArray("categoryList") != null && programmeInfo.optJSONArray("categoryList").length() > 0){
                for (int i = 0; i < programmeInfo.optJSONArray("categoryList").length(); i++){
                    JSONObject tag = new JSONObject();
                    tag.put("name", programmeInfo.optJSONArray("categoryList").optString(i));
                    tags.put(tag);
                }
            }
            if (programmeInfo.optJSONArray("unitList") != null && programmeInfo.optJSONArray("unitList").length() > 0){
                for (int j = 0; j < programmeInfo.optJSONArray("unitList").length(); j++){
                    JSONObject tag = new JSONObject();
                    tag.put("name", programmeInfo.optJSONArray("unitList").optString(j));
                    tags.put(tag);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first pass adds every tag so the flow layout can measure how many lines they need.
        tagViews = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++){
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            textView.setText(tags.optJSONObject(i).optString("name"));
            textView.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(textView);
        }
        tagLayout.setChildren(tagViews);
        // Once laid out, collapse the tags to two lines if they wrap further
        tagLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the check runs for this layout pass only. The later collapse
                // causes another layout, and without the removal it would retrigger this check.
                tagLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int line = tagLayout.getLineCount();
                int shownCount = tagLayout.getTwoLineViewCount();
                int totalCount = tagLayout.getExpandLineViewCount();
                // With three or more lines, the tags are redrawn as the two-line count plus a
                // read-more item; two or fewer lines keep the full set. Both counts come from this
                // full measurement and are carried through the click listeners, so toggling never
                // measures again.
                if (line > 2){
                    showCollapsedTags(shownCount, totalCount);
                }
            }
        });
    }

    /**
     * Rebuilds the tags as the first shownCount entries, followed by a highlighted read-more item
     * that switches to the expanded view. shownCount and totalCount are passed along unchanged, so
     * both views keep the counts from the first measurement.
     */
    private void showCollapsedTags(final int shownCount, final int totalCount){
        tagViews.clear();
        for (int i = 0; i < shownCount; i++){
            TextView textView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            textView.setText(tags.optJSONObject(i).optString("name"));
            textView.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(textView);
        }
        TextView textView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        textView.setText(R.string.vod_read_more);
        textView.setTextColor(Color.parseColor("#00ade1"));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandedTags(shownCount,totalCount);
            }
        });
        tagViews.add(textView);
        tagLayout.setChildren(tagViews);
    }

    /**
     * Mirror of showCollapsedTags: shows the first totalCount tags plus a retract item that
     * returns to the collapsed view.
     */
    private void showExpandedTags(final int shownCount, final int totalCount){
        tagViews.clear();
        for (int i = 0; i < totalCount; i++){
            TextView textView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            textView.setText(tags.optJSONObject(i).optString("name"));
            textView.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(textView);
        }
        TextView textView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        textView.setText(R.string.vod_retract);
        textView.setTextColor(Color.parseColor("#00ade1"));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollapsedTags(shownCount,totalCount);
            }
        });
        tagViews.add(textView);
        tagLayout.setChildren(tagViews);
    }

    private void initView(){
        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.WHITE);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.vod_programme);

        // Inflated with no parent; setupListView attaches it to the list as a header.
        headView = LayoutInflater.from(this).inflate(R.layout.layout_vod_programme_headview, null);
        // The empty-list notice lives inside the header, so onTaskError shows it beneath the
        // programme details.
        nullView = headView.findViewById(R.id.null_tv);
        coverImage = headView.findViewById(R.id.imageView);
        coverImage.setRounds(DensityUtils.dpToPx(appContext, 8.0F));
        coverImage.setAllRounds(true);
        nameView = headView.findViewById(R.id.name_tv);
        resumeView = headView.findViewById(R.id.resume_tv);
        tipView = headView.findViewById(R.id.tip_tv);
        likeView = headView.findViewById(R.id.like_tv);
        bookmarkView = headView.findViewById(R.id.bookmark_tv);
        tagLayout = headView.findViewById(R.id.tag_class_layout);
        shareView = headView.findViewById(R.id.share_tv);
        sortView = headView.findViewById(R.id.sort_tv);
        // sortOrder is toggled first, so the refresh started next is sent with the new order.
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
                listView.startRefresh();
            }
        });
        sortImage = headView.findViewById(R.id.sort_img);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the name currently shown rather than a field, so the dialog follows the
                // locale choice made in bindProgramme.
                QrCodeDialog dialog = new QrCodeDialog(appContext, programmeInfo.optString("qrcode"), nameView.getText().toString(), 2);
                dialog.show();
            }
        });
    }

    // collectStatus / likeStatus: 1 = on, 2 = off
    public void updateCollectButton(){
        Drawable imageRes;
        String title;
        // Any value other than 1, including a missing key (read as 0), shows the unsaved state.
        if (programmeInfo.optInt("collectStatus") == 1){
            imageRes = getResources().getDrawable(R.drawable.icon_vod_bookmark_on);
            title = getString(R.string.vod_saved);
        }else{
            imageRes = getResources().getDrawable(R.drawable.icon_vod_bookmark_off);
            title = getString(R.string.vod_save);
        }
        bookmarkView.setCompoundDrawablesWithIntrinsicBounds(imageRes, null, null, null);
        bookmarkView.setText(title);
        // The listener is replaced on every redraw.
        bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Flips the flag locally before the request, so the button changes at once. 1
                    // becomes 2, and any other value becomes 1.
                    programmeInfo.put("collectStatus", programmeInfo.optInt("collectStatus") == 1 ? 2 : 1);
                    updateCollectButton();
                    // Sent after the redraw. onTaskError's switch has no case for this result, so
                    // the local state is not changed by the response.
                    sendAction(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows likeCount and the on or off icon for likeStatus, using the same 1 = on convention as
     * the save button. It also attaches a click handler that flips both values locally, redraws,
     * and then sends operType 1.
     */
    public void updateLikeButton(){
        Drawable imageRes;
        if (programmeInfo.optInt("likeStatus") == 1){
            imageRes = getResources().getDrawable(R.drawable.icon_vod_like_on);
        }else{
            imageRes = getResources().getDrawable(R.drawable.icon_vod_like_off);
        }
        likeView.setText("" + programmeInfo.optInt("likeCount", 0));
        likeView.setCompoundDrawablesWithIntrinsicBounds(imageRes, null, null, null);
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Example: likeStatus 1 with likeCount 5 becomes status 2 with count 4, and
                    // status 2 with count 0 becomes status 1 with count 1. The count never drops
                    // below zero.
                    int count = programmeInfo.optInt("likeCount");
                    if (programmeInfo.optInt("likeStatus") == 1){
                        if (count > 0){
                            count--;
                        }
                    }else{
                        count++;
                    }
                    programmeInfo.put("likeStatus", programmeInfo.optInt("likeStatus") == 1 ? 2 : 1);
                    programmeInfo.put("likeCount", count);
                    updateLikeButton();
                    sendAction(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles both Error and JSONObject data for this activity's requests. The list's loading
     * state is reset first, whatever arrives.
     */
    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object data) {
        super.onTaskError(taskType, data);
        listView.resetState();
        // A failed load-more (data is not a JSONObject and refreshing is false) undoes the page++
        // from onLoadMore. For example, page 3 goes back to 2, so the next load-more asks for 3
        // again.
        if (!(data instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_Video_Programme_Info && !refreshing)
            page--;
        if (data instanceof Error){
            // Confirming the error message closes the whole screen, whichever request failed.
            showMessage(((Error) data).getMessage(), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    VodProgrammeDetailActivity.this.finish();
                }
            }, null);
            return;
        }

        JSONObject result = null;
        if (data instanceof JSONObject){
            result = (JSONObject) data;
        }

        if (result == null){
            return;
        }

        switch (taskType){
            case TaskType_Video_Programme_Info:
                JSONArray pageVideos = result.optJSONArray("videos");
                if (refreshing){
                    // Only a refresh replaces programmeInfo and rebinds the header; a load-more
                    // response leaves the header alone.
                    programmeInfo = result.optJSONObject("programmeInfo");
                    bindProgramme();
                    videos = pageVideos;
                }else{
                    // Appends this page after the pages already loaded.
                    videos = MiscUtils.mergeJsonArrays(videos, pageVideos);
                }
                // More pages are offered only when this page came back full. With pageSize 10, a
                // page of 10 keeps load-more enabled, while a page of 7, or no array at all, ends
                // it.
                listView.setRemoreable(pageVideos != null && pageVideos.length() == pageSize);
                adapter.setData(videos);
                // The empty notice shows when no videos are loaded at all, including when the
                // array is null.
                if (videos == null || videos.length() <= 0){
                    nullView.setVisibility(View.VISIBLE);
                }else{
                    nullView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches between order 1 (down icon) and order 2 (up icon). The caller must start a refresh
     * for the new order to reach the list.
     */
    public void toggleSortOrder(){
        if (sortOrder == 1){
            sortOrder = 2;
            sortImage.setImageResource(R.drawable.icon_sort_up);
        }else{
            sortOrder = 1;
            sortImage.setImageResource(R.drawable.icon_sort_down);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_programme_detail);
        programmeId = getIntent().getStringExtra("id");

        // initView must come first, because it creates headView, which setupListView attaches to
        // the list.
        initView();
        setupListView();

        // The first load goes through the list's refresh, the same path the sort button uses.
        listView.startRefresh();
    }
}
