/*
 * Shows a paged list of videos for one of three page types chosen when the fragment is created,
 * with an optional tag filter and search keyword. onCreate reads the page type, wires the filter
 * header and starts the first refresh. The list's refresh and load-more callbacks set page and
 * refreshing, then call loadVideos, which builds request parameters for the page type plus any
 * filter. onTaskResult then replaces or appends the returned items, toggles load-more and the
 * empty text, and hands the array to the adapter. The filter comes back from VodSelectTagActivity
 * and the keyword from the host activity's Event_Video.
 */
package hk.calberio.kdg.vod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import com.prirario.FileDeleter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodVideoListFragment extends BaseFragment2 {

    private FullListView listView;
    private VideoListAdapter adapter;
    private JSONArray videoList;
    /**
     * True while the pending request is a page-1 refresh; onTaskResult uses it to choose between
     * replacing and appending the list, and to decide whether a failed request rolls page back.
     */
    private boolean refreshing;
    public static final int PAGE_TYPE_ALL = 1;
    public static final int PAGE_TYPE_RECEIVED = 2;
    public static final int PAGE_TYPE_PUBLIC = 3;
    private int pageType;
    private String keyword;
    /**
     * One-based page number sent with each request; reset to 1 on refresh and advanced before each
     * load-more request.
     */
    private int page = 1;
    /**
     * A response with at least this many items is taken to mean another page may exist.
     */
    private int pageSize = 10;
    private static final int REQUEST_SELECT_TAG = 101;
    private ImageView checkTagClose;
    private TextView tagTv;
    /**
     * Null means no tag filter; set from the tag selector's result and cleared by the close icon.
     */
    private JSONObject filterObject;
    private TextView emptyTv;

    /**
     * The page type is stored in the arguments and read back in onCreate; a value that is neither
     * PAGE_TYPE_ALL nor PAGE_TYPE_RECEIVED is requested as the public list by loadVideos.
     */
    public static VodVideoListFragment newInstance(int pageType) {

        VodVideoListFragment fragment = new VodVideoListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Formats a duration given in seconds as mm:ss, or HH:mm:ss from one hour on
    public static String formatDuration(int duration) {
        SimpleDateFormat format = null;
        if (duration >= 3600) {
            format = new SimpleDateFormat("HH:mm:ss");
        } else {
            format = new SimpleDateFormat("mm:ss");
        }
        // The seconds become milliseconds from the epoch, and the GMT zone keeps local offsets
        // out; e.g. 125 gives 125000 ms and prints "02:05", while 3725 uses the hour pattern and
        // prints "01:02:05".
        duration = duration * 1000;
        format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        return format.format(duration);
    }


    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from the first page, so the next result replaces the
                // whole list.
                refreshing = true;
                page = 1;
                loadVideos();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // The page is advanced before the request is sent; onTaskResult steps it back if
                // the request does not return a JSON result.
                page += 1;
                loadVideos();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onStateChanged(int state) {

            }
        });
        // The adapter starts with no data and is filled by updateData after each successful load.
        adapter = new VideoListAdapter(activity);
        listView.setAdapter(adapter);
    }

    private void loadVideos() {
        HashMap<String, Object> params = null;
        // Each page type has its own parameter builder; keyword is still null until the first
        // Event_Video arrives.
        if (pageType == PAGE_TYPE_ALL) {
            params = TaskParams.buildVideoListParams("", keyword, page, pageSize);
        } else if (pageType == PAGE_TYPE_RECEIVED) {
            params = TaskParams.videoReceiveListParams("", keyword, page, pageSize);
        } else {
            params = TaskParams.videoPublicListParams("", keyword, page, pageSize);
        }
        // Filter values are copied with optString, so a key missing from the filter is sent as an
        // empty string.
        if (filterObject != null) {
            params.put("phaseCodes", filterObject.optString("phaseCodes"));
            params.put("subjectIds", filterObject.optString("subjectIds"));
            params.put("categoryIds", filterObject.optString("categoryIds"));
            params.put("unitIds", filterObject.optString("unitIds"));
        }
        // This fragment is passed as the receiver of the task's result, which is handled in
        // onTaskResult.
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object obj) {
        super.onTaskResult(type, obj);
        dismissDialog(BaseActivity.DIALOG_LOADING);
        // The list's loading state is reset before the result is examined, so errors and empty
        // results also end the spinner.
        listView.resetState();
        // A failed load-more rolls the page back so the next attempt asks for the same page again;
        // e.g. a failed request for page 3 leaves page at 2, and the next onLoadMore asks for 3
        // again.
        if (!(obj instanceof JSONObject) && !refreshing)
            page -= 1;
        if (obj instanceof Error) {
            showMessage(((Error) obj).getMessage());
            return;
        }
        JSONObject result = null;
        if (obj instanceof JSONObject) {
            result = (JSONObject) obj;
        }
        // Any result that is neither an Error nor a JSONObject is ignored after the page rollback
        // above.
        if (result == null) {
            return;
        }
        switch (type) {
            case TaskType_Video_List:
            case TaskType_Video_Receive_Video_List:
            case TaskType_Video_Public_Video_list:
                // If the response has no "list" array, videos is null; on a refresh this leaves
                // videoList null and the empty text is shown.
                JSONArray videos = result.optJSONArray("list");
                if (refreshing) {
                    videoList = videos;
                } else {
                    videoList = MiscUtils.mergeJsonArrays(videoList, videos);
                }
                // A full page enables load-more and a short one disables it; with pageSize 10, a
                // page of 10 items enables it and a page of 7 turns it off.
                if (videos != null && videos.length() >= pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                if (videoList != null && videoList.length() > 0) {
                    emptyTv.setVisibility(View.GONE);
                } else {
                    emptyTv.setVisibility(View.VISIBLE);
                }
                adapter.updateData(videoList);

                // Posts Event_Video_Status with this class after every successful list load.
                EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Status, getClass()));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed tag selection is handled; its "data" extra is a JSON object carrying
        // the four id fields sent by loadVideos and a "checkString" label.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_TAG) {
            try {
                if (!TextUtils.isEmpty(data.getStringExtra("data"))) {
                    filterObject = new JSONObject(data.getStringExtra("data"));
                    tagTv.setText(filterObject.optString("checkString"));
                    // The close icon is only made visible here; when the label is empty it keeps
                    // whatever visibility it already had.
                    if (!TextUtils.isEmpty(filterObject.optString("checkString"))) {
                        checkTagClose.setVisibility(View.VISIBLE);
                    }
                    // Reloads from page 1 so the new filter applies to the whole list.
                    listView.startRefresh();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view is built here from the fragment_vod_grllery layout, so the view lookups
        // below and initListView can run before any other lifecycle step.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_grllery, null);
        pageType = getArguments().getInt("pageType");

        // The header opens the tag selector; its result arrives in onActivityResult under
        // REQUEST_SELECT_TAG.
        rootView.findViewById(R.id.head_class_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VodSelectTagActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_TAG);
            }
        });
        tagTv = (TextView) rootView.findViewById(R.id.tag_tv);
        checkTagClose = (ImageView) rootView.findViewById(R.id.check_tag_close);
        checkTagClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the filter resets the label, hides the icon, drops filterObject and
                // reloads the list unfiltered.
                tagTv.setText("");
                checkTagClose.setVisibility(View.GONE);
                filterObject = null;
                listView.startRefresh();
            }
        });
        emptyTv = rootView.findViewById(R.id.null_tv);
        initListView();
        // Starts the first load as soon as the list is set up.
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch ((EventType) msg.type) {
            case Event_Video:
                // The host activity must be a VodVideoGrlleryActivity for this cast to succeed;
                // the new keyword is used by the next loadVideos.
                keyword = ((VodVideoGrlleryActivity) activity).getSearchKeyword();
                // The refresh is skipped if the list has not been set up yet.
                if (listView != null) {
                    listView.startRefresh();
                }
                break;

        }
    }

    /**
     * Binds each JSON item in dataArray to a row and opens the player when a row is tapped.
     */
    private class VideoListAdapter extends BaseAdapter {

        public VideoListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final View v;
            // Rows are recycled, so every piece of row state must be set again below or the
            // previous item's values would remain.
            if (null == convertView) {
                v = LayoutInflater.from(context).inflate(R.layout.item_message_video, null);
            } else {
                v = convertView;
            }
            final JSONObject item = dataArray.optJSONObject(position);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
            TextView titleTv = (TextView) v.findViewById(R.id.title_tv);
            TextView descTv = (TextView) v.findViewById(R.id.desc_tv);
            TextView durationTv = (TextView) v.findViewById(R.id.duration_tv);
            LinearLayout tagLayout = (LinearLayout) v.findViewById(R.id.tag_layout);
            View read_dot = v.findViewById(R.id.read_dot);
            ImageView typeImg = v.findViewById(R.id.type_img);
            TextView authorTv = v.findViewById(R.id.author_tv);
            // Only the received and public pages show the unplayed dot, where play_status 1 marks
            // an unplayed video.
            if (pageType == PAGE_TYPE_RECEIVED || pageType == PAGE_TYPE_PUBLIC) {
                if (item.optInt("play_status") == 1) {
                    read_dot.setVisibility(View.VISIBLE);
                } else {
                    read_dot.setVisibility(View.GONE);
                }
            }
            titleTv.setText(item.optString("fileName"));
            // The description joins the creation time and the file size formatted by
            // FileDeleter.formatFileSize.
            descTv.setText(item.optString("createTime") + "   " + FileDeleter.formatFileSize(item.optLong("fileSize")));
            ImageLoaderHelper.displayRoundedCorner(item.optString("coverUrl"), imageView, DensityUtils.dpToPx(context, 5), R.drawable.bg_topic_hor_null);
            durationTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#55000000"), 2));
            durationTv.setText(formatDuration(item.optInt("duration")));
            // The author name uses the Chinese or English field depending on the app's locale.
            if (TaskParams.isChineseLocale(activity)) {
                authorTv.setText(item.optString("createName_zh"));
            } else {
                authorTv.setText(item.optString("createName_en"));
            }
            if (item.optInt("isPublicVideo") == 1) {
                typeImg.setImageResource(R.drawable.icon_vod_public);
            } else {
                typeImg.setImageResource(R.drawable.icon_vod_private);
            }
            // Tags are collected in a fixed order: phase names, course name, then each category
            // and each unit entry; empty phase or course values are skipped.
            JSONArray tagArray = new JSONArray();
            try {
                if (!TextUtils.isEmpty(item.optString("phaseNames"))) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", item.optString("phaseNames"));
                    tagArray.put(jsonObject);
                }
                if (!TextUtils.isEmpty(item.optString("courseName"))) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", item.optString("courseName"));
                    tagArray.put(jsonObject);
                }
                if (item.optJSONArray("categoryList") != null && item.optJSONArray("categoryList").length() > 0) {
                    for (int i = 0; i < item.optJSONArray("categoryList").length(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", item.optJSONArray("categoryList").optString(i));
                        tagArray.put(jsonObject);
                    }
                }
                if (item.optJSONArray("unitList") != null && item.optJSONArray("unitList").length() > 0) {
                    for (int i = 0; i < item.optJSONArray("unitList").length(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", item.optJSONArray("unitList").optString(i));
                        tagArray.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Old tag views are removed first because a recycled row still holds the previous
            // item's tags.
            tagLayout.removeAllViews();
            for (int i = 0; i < tagArray.length(); i++) {
                TextView textView = new TextView(context);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                textView.setPadding(DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1),
                        DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1));
                textView.setBackground(ShapeDrawables.createStrokedDrawable(context, 2, 0, Color.parseColor("#949494"), 1));
                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, DensityUtils.dpToPx(context, 5), 0);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.parseColor("#949494"));
                textView.setText(tagArray.optJSONObject(i).optString("name"));
                tagLayout.addView(textView);
            }
            // Items flagged with "isCheck" get a solid highlight colour; all others get the normal
            // click background.
            if (item.optBoolean("isCheck")) {
                v.setBackgroundColor(Color.parseColor("#c4e2ff"));
            } else {
                v.setBackgroundResource(R.drawable.click_bg);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SuperPlayerActivity.class);
                    intent.putExtra("data", item.toString());
                    intent.putExtra("isBackOpenWindows", false);
                    // Only the public page sends the isPublicVideo flag, as the string "1".
                    if (pageType == PAGE_TYPE_PUBLIC) {
                        intent.putExtra("isPublicVideo", "1");
                    }
                    startActivity(intent);
                    // After the player is started, the unplayed flag is cleared on the item
                    // itself, which org.json keeps inside dataArray, so the refresh hides the dot
                    // without reloading from the server.
                    if (item.optInt("play_status") == 1) {
                        try {
                            item.put("play_status", 0);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            return v;
        }
    }
}
