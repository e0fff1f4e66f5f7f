/*
 * Shows a two-dimensional ladder of skill levels: a vertical gallery of level rows, each holding a
 * horizontal gallery of tags, with a horizontal list of articles for the centred tag below it.
 * onCreate calls reloadLevels, and the server response reaches onTaskResult, which passes it to
 * onLevelsLoaded. That method reshapes the data into levelArray, the model that all three adapters
 * read, and puts a synthetic whole-level entry at index 0 of every level's "tags" array. Selecting
 * a level or a tag rewrites "isCheck" flags in levelArray and rebuilds the dot indicator. A tag
 * selection also, after a short delay, requests a page of articles and saves that tag as the
 * user's choice. Arrow hints and delayed loads run on sleeping background threads kept in three
 * lists, so a newer selection can interrupt older ones and onDestroy can stop them all.
 */
package hk.calberio.kdg.community.growth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import hk.beldelix.widget.ycrefreshviewlib.decoration.GridSpacingDecoration;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;

import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnEmptyViewListener;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnLoadMoreListener;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowthFilterActivity extends BaseActivity {

    private RecyclerView parentRecyclerView;
    private RelativeLayout checkTagLayout;
    private YCRefreshView bottomRecyclerView;

    /**
     * Group and class ids read from the launching intent; every level, save and article request
     * sends them.
     */
    private String tagClassId;
    private String tagClassGroupId;

    /**
     * Position in levelArray of the level row currently centred in the vertical gallery. The tag
     * listener, the indicator and the detail intent all read it.
     */
    private int selectedIndex = 0;
    /**
     * Next article page to request. A tag selection resets it to 1, each article response
     * increments it, and a response arriving while it is 1 clears the list before adding.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Arguments of the last callFetchTagPage, kept so load-more repeats the same query with the
     * advanced page. tagId holds the dataType argument, which the tag listener fills with the
     * level's skillLevelId.
     */
    private String tagPath;
    private String tagId;

    private LinearLayout circleIndicator;

    /**
     * levelsData is the raw response array. onLevelsLoaded puts the same JSONObjects into
     * levelArray after replacing their "tags", so both arrays see that change. The dialog looks up
     * skillLevelId by position in levelsData.
     */
    private JSONArray levelsData;
    private JSONArray levelArray;

    private LevelAdapter parentAdapter;
    private BottomArticleAdapter bottomAdapter;

    /**
     * Pending sleeper threads: scrollThreads hides the up and down arrows, clickThreads hides the
     * left and right arrows, and loadThreads fires the delayed article load and save. Each new
     * selection interrupts the previous entries.
     */
    private List<Thread> scrollThreads;
    private List<Thread> loadThreads;
    private List<Thread> clickThreads;

    private LinearLayout bgCheckLayout;
    private TextView nullTv;

    /**
     * levelLoaded is set once level data is bound, and tagScrolled once a tag gallery has scrolled
     * to the user's saved tag. Together they make that scroll happen once per load.
     */
    private boolean levelLoaded = false;
    private boolean tagScrolled = false;
    /**
     * True between choosing a level in the dialog and the save response. While it is true,
     * onLevelsLoaded does not show the dialog again, and the save response triggers a full reload.
     */
    private boolean saving = false;
    /**
     * Set when any loaded level carries "myLevel". While it is false and no save is pending,
     * onLevelsLoaded offers the level selection dialog.
     */
    boolean hasMyLevel = false;
    /**
     * Delays in milliseconds. tagScrollDelay debounces the article load after a tag is centred;
     * levelScrollDelay is how long the arrow hints stay visible.
     */
    private int tagScrollDelay = 100;
    private int levelScrollDelay = 2000;

    private ImageView loadingImg;
    private ImageView arrowUpImg;
    private ImageView arrowDownImg;
    private ImageView arrowLeftImg;
    private ImageView arrowRightImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_filter);
        tagClassGroupId = getIntent().getStringExtra("tagClassGroupId");
        tagClassId = getIntent().getStringExtra("tagClassId");
        useLoadingStyle = true;
        // The thread lists are created after initView, which only registers listeners that read
        // them later when they fire.
        initView();
        loadThreads = new ArrayList<>();
        scrollThreads = new ArrayList<>();
        clickThreads = new ArrayList<>();
        // Starts the level request; onTaskResult receives the result and builds the galleries from
        // it.
        reloadLevels();
        trackEvent(CalberioApp.defaultTabKey, tagClassGroupId, "enter_growth_path_ladder2D", tagClassId);
    }

    private void initView() {
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setText(getIntent().getStringExtra("title"));
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        checkTagLayout = (RelativeLayout) findViewById(R.id.check_tag_layout);
        bgCheckLayout = (LinearLayout) findViewById(R.id.bg_check_layout);
        loadingImg = (ImageView) findViewById(R.id.loading_img);
        nullTv = (TextView) findViewById(R.id.null_tv);
        arrowUpImg = (ImageView) findViewById(R.id.arrow_up_img);
        arrowDownImg = (ImageView) findViewById(R.id.arrow_down_img);
        arrowLeftImg = (ImageView) findViewById(R.id.arrow_left_img);
        arrowRightImg = (ImageView) findViewById(R.id.arrow_right_img);
        circleIndicator = (LinearLayout) findViewById(R.id.circleIndicator);
        parentRecyclerView = (RecyclerView) findViewById(R.id.recycviewpar);
        parentAdapter = new LevelAdapter();
        levelArray = new JSONArray();
        //自定义LayoutManager
        GalleryLayoutManager galleryLayoutManager = new GalleryLayoutManager(GalleryLayoutManager.VERTICAL);
        //设置支持滑动到初始点动画效果
        parentRecyclerView.setOnFlingListener(null);
        // Caps the fling speed at 2000 px/s so one swipe moves through fewer rows.
        setMaxFlingVelocity(parentRecyclerView, 2000);
        galleryLayoutManager.attach(parentRecyclerView);
        galleryLayoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView recyclerView, View item, int position) {
                // Interrupting a pending hide thread makes it throw InterruptedException inside
                // its sleep, so it never posts the hide. Only the thread started below then
                // controls when the arrows vanish.
                if (scrollThreads.size() > 0) {
                    for (int i = 0; i < scrollThreads.size(); i++) {
                        scrollThreads.get(i).interrupt();
                    }
                    scrollThreads.clear();
                }
                // Arrows show only where scrolling further is possible. With 5 levels, position 0
                // hides the up arrow and position 4 hides the down arrow.
                if (position == 0) {
                    arrowUpImg.setVisibility(View.GONE);
                } else {
                    arrowUpImg.setVisibility(View.VISIBLE);
                }
                if (position == levelArray.length() - 1) {
                    arrowDownImg.setVisibility(View.GONE);
                } else {
                    arrowDownImg.setVisibility(View.VISIBLE);
                }
                // Hides both arrows levelScrollDelay ms after the last selection. The UI change is
                // posted back through runOnUiThread because the sleep runs off the main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(levelScrollDelay);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    arrowUpImg.setVisibility(View.GONE);
                                    arrowDownImg.setVisibility(View.GONE);
                                    scrollThreads.clear();
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                scrollThreads.add(thread);
                selectedIndex = position;
                try {
                    // Exactly one level is marked "isCheck". LevelAdapter reads this flag to
                    // decide which row gets a scrollable, clickable tag gallery, but the rows only
                    // change once they are rebound by the scroll listener below.
                    for (int i = 0; i < levelArray.length(); i++) {
                        if (position == i) {
                            levelArray.optJSONObject(i).put("isCheck", true);
                        } else {
                            levelArray.optJSONObject(i).put("isCheck", false);
                        }
                    }
                    //创建指示器
                    circleIndicator.removeAllViews();
                    // One dot per tag of the selected level, counting the synthetic whole-level
                    // entry. The first dot is drawn as selected, with wrap-content width, and the
                    // rest as fixed 4dp dots. For example, 3 real tags give 4 dots.
                    for (int i = 0; i < levelArray.optJSONObject(selectedIndex).optJSONArray("tags").length(); i++) {
                        ImageView imageView = new ImageView(activityContext);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams params;
                        if (i == 0) {
                            //选中的页面
                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dipToPx(activityContext, 4));
                            imageView.setImageResource(R.drawable.banner_dot_on);
                        } else {
                            //未选中的页面
                            params = new LinearLayout.LayoutParams(DensityUtils.dipToPx(activityContext, 4), DensityUtils.dipToPx(activityContext, 4));
                            imageView.setImageResource(R.drawable.banner_dot_off);
                        }
                        params.leftMargin = DensityUtils.dipToPx(activityContext, 2);
                        params.rightMargin = DensityUtils.dipToPx(activityContext, 2);
                        circleIndicator.addView(imageView, params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        galleryLayoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
            @Override
            public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
                // fraction is the item's distance from the centre in item units. At fraction 0 the
                // row is full size and opaque; at ±1 it is scaled to 0.9 with alpha 0.4, and its
                // title and counter text fade to alpha 0.
                item.setPivotX(item.getWidth() / 2f);
                item.setPivotY(item.getHeight() / 2f);
                float scale = 1 - Math.abs(fraction) * 0.1f;
                float alpha = 1 - Math.abs(fraction) * 0.6f;
                item.setScaleX(scale);
                item.setScaleY(scale);
                item.setAlpha(alpha);
                item.findViewById(R.id.parent_tv).setAlpha(1 - Math.abs(fraction) * 1f);
                item.findViewById(R.id.bottom_tv).setAlpha(1 - Math.abs(fraction) * 1f);
            }
        });
        parentRecyclerView.setAdapter(parentAdapter);
        // Rows are re-rendered only when the selection changes shortly after scrolling stops.
        parentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                super.onScrollStateChanged(rv, state);
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // Captures the selection at the moment scrolling goes idle. If onItemSelected
                    // moves selectedIndex within the next 300 ms, all rows are rebound so the
                    // newly checked row becomes scrollable and the old one freezes.
                    final int position = selectedIndex;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (position != selectedIndex) {
                                parentAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 300);
                }
            }
        });

        bottomRecyclerView = (YCRefreshView) findViewById(R.id.bottom_recyclerview);
        bottomAdapter = new BottomArticleAdapter(this);
        // Article list shown horizontally below the galleries; its data comes from
        // callFetchTagPage responses.
        bottomRecyclerView.setAdapterWithProgress(bottomAdapter);
        bottomRecyclerView.setAdapter(bottomAdapter);
        bottomRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false));
        // Spacing of 15dp between article cards.
        bottomRecyclerView.addItemDecoration(new GridSpacingDecoration(DensityUtils.dipToPx(this, 15)));
        // Load-more repeats the last tag query with the already incremented page and shows no
        // loading dialog.
        bottomAdapter.setMore(R.layout.view_more_horizontal, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                callFetchTagPage(tagPath, tagId, false);
            }
        });
        // The no-more footer has no behaviour attached.
        bottomAdapter.setNoMore(R.layout.view_hor_nomore, new OnEmptyViewListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onClick() {

            }
        });
    }

    /**
     * Turns the server's level list into levelArray. It prepends the whole-level entry to each
     * level's tags, marks the saved level and tag, then scrolls to that level. A null array leaves
     * the current data in place.
     */
    public void onLevelsLoaded(JSONArray array) {
        if (array == null) {
            return;
        }
        levelsData = array;
        levelArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject levelObj = array.optJSONObject(i);
                // Synthetic first tag standing for the whole level. Its id is allChildTagId, and
                // its "num" is the sum of the real tags' nums, or "" when that sum is 0. For
                // example, nums 3, 0 and 5 give "8".
                JSONObject newObj = new JSONObject();
                newObj.put("id", levelObj.optString("allChildTagId"));
                newObj.put("nameZh", levelObj.optString("skillLevelNameZh"));
                newObj.put("nameEn", levelObj.optString("skillLevelNameEn"));
                newObj.put("contentNum", levelObj.optString("contentNum"));
                int number = 0;
                if (levelObj.optJSONArray("tags") != null) {
                    for (int j = 0; j < levelObj.optJSONArray("tags").length(); j++) {
                        number += levelObj.optJSONArray("tags").optJSONObject(j).optInt("num");
                    }
                }
                String numStr = "";
                if (number != 0) numStr += number;
                newObj.put("num", numStr);
                // Index 0 is always the synthetic entry, followed by the server tags in order.
                // TagChildAdapter, the tag listener and the indicator all rely on this layout.
                JSONArray newArray = new JSONArray();
                newArray.put(newObj);
                JSONArray levelTags = levelObj.optJSONArray("tags");
                for (int j = 0; levelTags != null && j < levelTags.length(); j++) {
                    JSONObject obj = levelTags.optJSONObject(j);
                    newArray.put(obj);
                }
                // Writes the new tags back into the response object itself, so levelsData holds
                // the same altered objects.
                levelObj.put("tags", newArray);
                levelArray.put(levelObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The last level flagged "myLevel" wins; with none flagged the first level is checked.
        int checkedIndex = 0;
        for (int i = 0; i < levelArray.length(); i++) {
            if (levelArray.optJSONObject(i).optBoolean("myLevel")) {
                hasMyLevel = true;
                checkedIndex = i;
            }
        }
        if (levelArray.length() > 0) {
        try {
            levelArray.optJSONObject(checkedIndex).put("isCheck", true);
            // A saved tag id of the form "x/y" keeps only the part after the first slash, so
            // "12/34" becomes "34". The value "-1" marks the synthetic entry at index 0; any other
            // value is matched against the real tags' "id".
            String tagId = levelArray.optJSONObject(checkedIndex).optString("myCheckTagId");
            if (!TextUtils.isEmpty(tagId)) {
                String[] tagArray = tagId.split("/");
                if (tagArray.length > 1) {
                    tagId = tagArray[1];
                }
                JSONArray levelTags = levelArray.optJSONObject(checkedIndex).optJSONArray("tags");
                for (int j = 0; j < levelTags.length(); j++) {
                    if (j == 0) {
                        if ("-1".equals(tagId)) {
                            levelTags.optJSONObject(j).put("myLevel", true);
                        } else {
                            levelTags.optJSONObject(j).put("myLevel", false);
                        }
                    } else {
                        if (levelTags.optJSONObject(j).optString("id").equals(tagId)) {
                            levelTags.optJSONObject(j).put("myLevel", true);
                        } else {
                            levelTags.optJSONObject(j).put("myLevel", false);
                        }
                    }
                }
            } else {
                // With no saved tag, the whole-level entry becomes the target of the one-time tag
                // scroll.
                levelArray.optJSONObject(checkedIndex).optJSONArray("tags").optJSONObject(0).put("myLevel", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        }
        // levelLoaded is set before the rebind completes so onBindViewHolder schedules the tag
        // scroll. For a non-zero level, the smooth scroll is posted so it runs after the layout
        // pass started by notifyDataSetChanged.
        if (checkedIndex == 0) {
            levelLoaded = true;
            parentAdapter.notifyDataSetChanged();
        } else {
            parentAdapter.notifyDataSetChanged();
            levelLoaded = true;
            final int scrollPosition = checkedIndex;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    parentRecyclerView.smoothScrollToPosition(scrollPosition);
                }
            }, 0);
        }
        // Only a user with no saved level is asked to pick one, and not while a save from an
        // earlier pick is pending.
        if (!saving && !hasMyLevel) {
            showLevelSelectDialog(array);
        }
    }

    /**
     * The dialog reports a position in the level list. That position indexes both the gallery and
     * levelsData because levelArray is built from levelsData in the same order.
     */
    private void showLevelSelectDialog(JSONArray array) {
        LevelSelectDialog dialog = LevelSelectDialog.newInstance(array, getIntent().getStringExtra("title"));
        dialog.setOnLevelClickListener(new LevelSelectDialog.OnLevelClickListener() {
            @Override
            public void onClick(int position) {
                if (levelsData == null) {
                    return;
                }
                // For userRole 0 the choice only scrolls the gallery and nothing is saved. Other
                // roles save the level with the whole-level tag "-1", and the save response
                // reloads everything.
                if (userRole == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            parentRecyclerView.smoothScrollToPosition(position);
                        }
                    }, 0);
                    dialog.dismiss();
                } else {
                    saving = true;
                    String skillLevelId = levelsData.optJSONObject(position).optString("skillLevelId");
                    callFetchTagData(skillLevelId, "-1", true);
                    dialog.dismiss();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "growthSelectLevelDialog");
    }

    /**
     * Shows the loading dialog; onTaskResult removes it when any response arrives.
     */
    private void reloadLevels() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildTagLevelListParams(tagClassGroupId, tagClassId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultData) {
        super.onTaskResult(taskType, resultData);
        removeDialog(DIALOG_LOADING);
        // An Error result shows its message and skips all handling for that response.
        if (resultData instanceof Error) {
            showMsgDialog(((Error) resultData).getMessage(), null, null);
            return;
        }
        JSONObject resultJSON = (resultData instanceof JSONObject) ? (JSONObject) resultData : null;
        switch (taskType) {
            case TaskType_Tags_Tag_level_List:
                JSONArray levelsArr = resultJSON.optJSONArray("data");
                onLevelsLoaded(levelsArr);
                break;
            // Saves made by tag selection leave saving false and are ignored here. Only a level
            // picked in the dialog causes a reload, with the one-time scroll flags reset so it
            // runs again.
            case TaskType_Tags_Save_User_Skill_Level:
                if (saving) {
                    saving = false;
                    levelLoaded = false;
                    tagScrolled = false;
                    reloadLevels();
                }
                break;
            case TaskType_Tags_Tag_Data_List:
                // A page 1 response replaces the list and later pages append to it. The empty text
                // shows only when the adapter holds no articles at all. page is then advanced for
                // load-more.
                loadingImg.setVisibility(View.GONE);
                List<JSONObject> dataList = new ArrayList<>();
                JSONArray array = resultJSON.optJSONArray("results");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        dataList.add(array.optJSONObject(i));
                    }
                }
                if (page == 1) {
                    bottomAdapter.clear();
                }
                bottomAdapter.addAll(dataList);
                if (bottomAdapter.getAllData().size() > 0) {
                    nullTv.setVisibility(View.GONE);
                } else {
                    nullTv.setVisibility(View.VISIBLE);
                }
                page++;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 is used when opening GrowthDetailActivity from a tag. On return, users
        // whose role is not 0 get a fresh level list and a new one-time tag scroll.
        switch (requestCode) {
            case 101:
                if (userRole == 0) return;
                levelLoaded = false;
                tagScrolled = false;
                reloadLevels();
                break;
        }
    }

    /**
     * Sends the save-skill-level request for a level and tag. The tag id gets a leading slash
     * unless it already contains one: "-1" becomes "/-1", "34" becomes "/34", and an empty id
     * stays empty.
     */
    private void callFetchTagData(String skillLevelId, String largeTagId, boolean showLoading) {
        if (showLoading) showLoadingDialog(DIALOG_LOADING);
        if (!largeTagId.contains("/")) {
            if (!TextUtils.isEmpty(largeTagId)) {
                largeTagId = "/" + largeTagId;
            }
        }
        HashMap<String, Object> params = UserSession.buildSaveSkillLevelParams(tagClassId, tagClassGroupId, skillLevelId, largeTagId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Requests one page of articles using the same slash rule as callFetchTagData. It records path
     * and dataType first, so load-more can reissue the query with the current page.
     */
    private void callFetchTagPage(String path, String dataType, boolean showLoading) {
        if (showLoading) showLoadingDialog(DIALOG_LOADING);
        if (!path.contains("/")) {
            if (!TextUtils.isEmpty(path)) {
                path = "/" + path;
            }
        }
        tagId = dataType;
        tagPath = path;
        HashMap<String, Object> params = UserSession.buildTagDataListParams(tagClassId, tagClassGroupId, dataType,
                path, "1", page, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Writes the private field by reflection. If the field is missing, the exception is printed
     * and the default limit stays.
     */
    public static void setMaxFlingVelocity(RecyclerView recyclerView, int velocity) {
        // RecyclerView offers no public setter for its fling velocity limit
        try {
            Field field = recyclerView.getClass().getDeclaredField("mMaxFlingVelocity");
            field.setAccessible(true);
            field.set(recyclerView, velocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one row per entry of levelArray, with a level title and an inner horizontal gallery of
     * that level's tags.
     */
    class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.LevelHolder> {

        @Override
        public void onBindViewHolder(@NonNull final LevelHolder holder, int position) {
            // Each bind attaches a new layout manager and listeners to the inner RecyclerView, so
            // the holder is kept out of the recycled pool and its old tag views are removed first.
            holder.setIsRecyclable(false);
            holder.tagsRecycler.removeAllViews();
            final JSONObject level = levelArray.optJSONObject(position);
            holder.itemView.setTag(level);
            // The title uses the level's Chinese or English name according to UserSession's locale
            // check.
            if (UserSession.isChineseLocale(GrowthFilterActivity.this)) {
                holder.titleView.setText(level.optString("skillLevelNameZh"));
            } else {
                holder.titleView.setText(level.optString("skillLevelNameEn"));
            }
            TagChildAdapter childAdapter = new TagChildAdapter(level.optJSONArray("tags"));
            childAdapter.setPosition(position);
            holder.tagsRecycler.setOnFlingListener(null);
            // Only the checked row may scroll sideways and respond to taps; every other row gets a
            // gallery that refuses horizontal scrolling.
            if (level.optBoolean("isCheck")) {
                final GalleryLayoutManager galleryLayoutManager = new GalleryLayoutManager(GalleryLayoutManager.HORIZONTAL) {
                    @Override
                    public boolean canScrollHorizontally() {
                        return true;
                    }
                };
                galleryLayoutManager.attach(holder.tagsRecycler);
                galleryLayoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
                    @Override
                    public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
                        item.setPivotX(item.getWidth() / 2f);
                        item.setPivotY(item.getHeight() / 2f);
                        float scale = 1 - Math.abs(fraction) * 0.2f;
                        float alpha = 1 - Math.abs(fraction) * 0.5f;
                        item.setScaleX(scale);
                        item.setScaleY(scale);
                        item.setAlpha(alpha);
                        //判断是否中间
                        if (fraction == 0) {
                            item.findViewById(R.id.text).setClickable(true);
                        } else {
                            item.findViewById(R.id.text).setClickable(false);
                        }
                    }
                });
                galleryLayoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(RecyclerView recyclerView, View item, int position) {
                        // Handles a tag snapping to the centre of the checked row. It updates
                        // arrows, flags and indicator at once, and debounces the article load and
                        // save by tagScrollDelay.
                        if (clickThreads.size() > 0) {
                            for (int i = 0; i < clickThreads.size(); i++) {
                                clickThreads.get(i).interrupt();
                            }
                            clickThreads.clear();
                        }
                        if (position == 0) {
                            arrowLeftImg.setVisibility(View.GONE);
                        } else {
                            arrowLeftImg.setVisibility(View.VISIBLE);
                        }
                        // The right arrow hides on the last tag. With the whole-level entry plus 4
                        // tags, that is position 4.
                        if (position == levelArray.optJSONObject(selectedIndex).optJSONArray("tags").length() - 1) {
                            arrowRightImg.setVisibility(View.GONE);
                        } else {
                            arrowRightImg.setVisibility(View.VISIBLE);
                        }
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(levelScrollDelay);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            arrowLeftImg.setVisibility(View.GONE);
                                            arrowRightImg.setVisibility(View.GONE);
                                            clickThreads.clear();
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                        clickThreads.add(thread);
                        int dataPosition = selectedIndex;
                        // Marks exactly one tag of the selected level as "isCheck".
                        for (int i = 0; i < levelArray.optJSONObject(selectedIndex).optJSONArray("tags").length(); i++) {
                            try {
                                if (position == i) {
                                    levelArray.optJSONObject(selectedIndex).optJSONArray("tags").optJSONObject(i).put("isCheck", true);
                                } else {
                                    levelArray.optJSONObject(selectedIndex).optJSONArray("tags").optJSONObject(i).put("isCheck", false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        final String skillLevelId = levelArray.optJSONObject(selectedIndex).optString("skillLevelId");
                        // The id of the centred tag. For position 0 this is the synthetic entry's
                        // allChildTagId.
                        final String dataId = levelArray.optJSONObject(selectedIndex).optJSONArray("tags").optJSONObject(position).optString("id");
                        // A new tag always starts from the first article page.
                        page = 1;
                        // A swipe across several tags within tagScrollDelay ms interrupts each
                        // earlier load while it sleeps, so only the last centred tag triggers
                        // requests.
                        if (loadThreads.size() > 0) {
                            for (int i = 0; i < loadThreads.size(); i++) {
                                loadThreads.get(i).interrupt();
                            }
                            loadThreads.clear();
                        }
                        Thread loadThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(tagScrollDelay);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingImg.setVisibility(View.VISIBLE);
                                            // Fetches the first article page for this tag and,
                                            // without a loading dialog, saves the tag as the
                                            // user's choice. The whole-level entry is saved as
                                            // "-1", the same value onLevelsLoaded maps back to
                                            // index 0.
                                            callFetchTagPage(dataId, skillLevelId, true);
                                            if (position == 0) {
                                                callFetchTagData(skillLevelId, "-1", false);
                                            } else {
                                                callFetchTagData(skillLevelId, dataId, false);
                                            }
                                            loadThreads.clear();
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        loadThread.start();
                        loadThreads.add(loadThread);
                        // Counter text is one-based and counts the synthetic entry, so the second
                        // of 5 entries shows "2/5".
                        holder.countView.setText(position + 1 + "/" + levelArray.optJSONObject(dataPosition).optJSONArray("tags").length());
                        //创建指示器
                        circleIndicator.removeAllViews();
                        // Rebuilds the dots so the one at the centred tag's position is drawn as
                        // selected.
                        for (int i = 0; i < levelArray.optJSONObject(selectedIndex).optJSONArray("tags").length(); i++) {
                            ImageView imageView = new ImageView(activityContext);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams params;
                            if (i == position) {
                                //选中的页面
                                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dipToPx(activityContext, 4));
                                imageView.setImageResource(R.drawable.banner_dot_on);
                            } else {
                                //未选中的页面
                                params = new LinearLayout.LayoutParams(DensityUtils.dipToPx(activityContext, 4), DensityUtils.dipToPx(activityContext, 4));
                                imageView.setImageResource(R.drawable.banner_dot_off);
                            }
                            params.leftMargin = DensityUtils.dipToPx(activityContext, 2);
                            params.rightMargin = DensityUtils.dipToPx(activityContext, 2);
                            circleIndicator.addView(imageView, params);
                        }
                    }
                });
                childAdapter.setClickable(true);
            } else {
                GalleryLayoutManager galleryLayoutManager = new GalleryLayoutManager(GalleryLayoutManager.HORIZONTAL) {
                    @Override
                    public boolean canScrollHorizontally() {
                        return false;
                    }
                };
                galleryLayoutManager.attach(holder.tagsRecycler);
                galleryLayoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
                    @Override
                    public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
                        item.setPivotX(item.getWidth() / 2f);
                        item.setPivotY(item.getHeight() / 2f);
                        float scale = 1 - Math.abs(fraction) * 0.2f;
                        float alpha = 1 - Math.abs(fraction) * 0.5f;
                        item.setScaleX(scale);
                        item.setScaleY(scale);
                        item.setAlpha(alpha);
                    }
                });
                childAdapter.setClickable(false);
            }
            // Same 2000 px/s fling cap as the level gallery.
            setMaxFlingVelocity(holder.tagsRecycler, 2000);
            holder.tagsRecycler.setAdapter(childAdapter);
            // After levels load, the first bound row that holds a "myLevel" tag scrolls its
            // gallery to it 500 ms later, and sets tagScrolled so later binds skip this.
            if (levelLoaded && !tagScrolled) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray tags = level.optJSONArray("tags");
                        if (tags != null) {
                            for (int i = 0; i < tags.length(); i++) {
                                if (tags.optJSONObject(i).optBoolean("myLevel")) {
                                    holder.tagsRecycler.smoothScrollToPosition(i);
                                    tagScrolled = true;
                                }
                            }
                        }
                    }
                }, 500);
            }
        }

        @Override
        @NonNull
        public LevelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.growth_filter_parent_item,
                    parent, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // Each row is one third of checkTagLayout's height, so three levels fit on screen.
            // This relies on checkTagLayout having been laid out before rows are created.
            params.height = checkTagLayout.getHeight() / 3;
            view.setLayoutParams(params);
            return new LevelHolder(view);
        }

        @Override
        public int getItemCount() {
            return levelArray == null ? 0 : levelArray.length();
        }

        class LevelHolder extends RecyclerView.ViewHolder {

            public RecyclerView tagsRecycler;
            public TextView titleView;
            public LinearLayout indicatorLayout;
            public TextView countView;

            public LevelHolder(View itemView) {
                super(itemView);
                tagsRecycler = (RecyclerView) itemView.findViewById(R.id.recycview);
                titleView = (TextView) itemView.findViewById(R.id.parent_tv);
                indicatorLayout = (LinearLayout) itemView.findViewById(R.id.circleIndicator);
                countView = (TextView) itemView.findViewById(R.id.bottom_tv);
            }
        }
    }

    /**
     * Binds the tag entries of one level, whose index 0 is the synthetic whole-level entry.
     * clickable decides whether the label opens the detail screen.
     */
    private class TagChildAdapter extends RecyclerView.Adapter<TagChildAdapter.TagChildHolder> {

        private JSONArray levels;
        private boolean clickable = false;
        private int position = 0;

        public TagChildAdapter(JSONArray levels) {
            this.levels = levels;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onBindViewHolder(@NonNull TagChildHolder holder, int position) {
            JSONObject level = levels.optJSONObject(position);
            String title = "";
            if (UserSession.isChineseLocale(GrowthFilterActivity.this)) {
                title = level.optString("nameZh");
            } else {
                title = level.optString("nameEn");
            }
            // The whole-level entry gets a white stroked background with coloured text and no
            // arrow. Real tags get the rectangle background, white text, bottom padding and a
            // trailing " >".
            if (position == 0) {
                holder.itemLayout.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 10, Color.WHITE, Color.parseColor("#d37a09"), 2));
                holder.labelView.setTextColor(Color.parseColor("#d37a09"));
                holder.labelView.setPadding(0, 0, 0, 0);
                holder.labelView.setText(title);
            } else {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_growth_filter_rectangle);
                holder.labelView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.labelView.setPadding(0, 0, 0, DensityUtils.dipToPx(activityContext, 10));
                holder.labelView.setText(title + " >");
            }
            // A count of 0 is left blank. The synthetic entry stores "" when its sum is 0, which
            // optInt also reads as 0.
            if (level.optInt("num") == 0) {
                holder.numView.setText("");
            } else {
                holder.numView.setText(level.optString("num"));
            }
            // Tapping opens GrowthDetailActivity with the whole levelArray serialised and the
            // selected level's index. The result returns to onActivityResult as request 101.
            if (clickable) {
                holder.labelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GrowthFilterActivity.this, GrowthDetailActivity.class);
                        intent.putExtra("title", getIntent().getStringExtra("title"));
                        intent.putExtra("currPosition", selectedIndex);
                        intent.putExtra("source", "growth_path_group");
                        intent.putExtra("source_id", tagClassGroupId);
                        intent.putExtra("data", levelArray.toString());
                        intent.putExtra("tagClassGroupId", tagClassGroupId);
                        intent.putExtra("tagClassId", tagClassId);
                        startActivityForResult(intent, 101);
                    }
                });
            } else {
                // Removes the listener left by an earlier bind of this holder when the row is not
                // the checked one.
                holder.labelView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return levels.length();
        }

        @Override
        @NonNull
        public TagChildHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.growth_filter_child_item,
                    parent, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            int width = getResources().getDisplayMetrics().widthPixels;//获取手机屏幕的宽度px
            params.gravity = Gravity.CENTER;
            // Each tag is half the screen width, so neighbouring tags show at the edges of the
            // gallery. On a 1080 px wide screen that is 540 px.
            params.width = width / 2;
            view.setLayoutParams(params);
            return new TagChildHolder(view);
        }

        class TagChildHolder extends RecyclerView.ViewHolder {

            public TextView labelView;
            public RelativeLayout itemLayout;
            public TextView numView;

            public TagChildHolder(View itemView) {
                super(itemView);
                labelView = (TextView) itemView.findViewById(R.id.text);
                numView = (TextView) itemView.findViewById(R.id.num_tv);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            }
        }
    }


    /**
     * Article cards for the centred tag, filled by onTaskResult from the "results" array of each
     * page.
     */
    private class BottomArticleAdapter extends RecyclerArrayAdapter<JSONObject> {
        public BottomArticleAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArticleHolder(parent);
        }

        public class ArticleHolder extends BaseViewHolder<JSONObject> {
            LinearLayout itemLayout;
            RoundCornerImageView thumbnailView;

            TextView nameView;
            TextView contentView;

            public ArticleHolder(ViewGroup parent) {
                super(parent, R.layout.item_growth_type_bottom);
                itemLayout = (LinearLayout) getView(R.id.item_layout);
                thumbnailView = (RoundCornerImageView) getView(R.id.imageView);
                nameView = (TextView) getView(R.id.name_tv);
                contentView = (TextView) getView(R.id.content_tv);
            }

            @Override
            public void setData(final JSONObject article) {
                // Rounds only the top corners of the thumbnail, with a 5dp radius.
                thumbnailView.setLeftUp(true);
                thumbnailView.setRightUp(true);
                thumbnailView.setRounds(DensityUtils.dipToPx(activityContext, 5));
                Glide.with(activityContext).load(article.optString("thumbnail")).
                        placeholder(R.drawable.bg_banner_null).error(R.drawable.bg_banner_null).into(thumbnailView);
                nameView.setText(article.optString("title"));
                // Joins tag names as " #a #b", in Chinese or English depending on the locale. A
                // missing tagsList leaves the text empty.
                JSONArray tagsList = article.optJSONArray("tagsList");
                String content = "";
                if (tagsList != null) {
                    for (int i = 0; i < tagsList.length(); i++) {
                        if (UserSession.isChineseLocale(GrowthFilterActivity.this)) {
                            content += " #" + tagsList.optJSONObject(i).optString("name");
                        } else {
                            content += " #" + tagsList.optJSONObject(i).optString("en_name");
                        }

                    }
                }
                contentView.setText(content);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the shared default tab key before opening the article detail for
                        // this article's id.
                        CalberioApp.defaultTabKey = "growth_path_detail";
                        Intent intent = DailyArticleDetailActivity.createIntent(activityContext, null, article.optString("id"));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Interrupts pending sleeper threads. A thread interrupted during its sleep skips its
     * runOnUiThread block, so no arrow, load or save work runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadThreads.size() > 0) {
            for (int i = 0; i < loadThreads.size(); i++) {
                loadThreads.get(i).interrupt();
                loadThreads.clear();
            }
        }
        if (scrollThreads.size() > 0) {
            for (int i = 0; i < scrollThreads.size(); i++) {
                scrollThreads.get(i).interrupt();
                scrollThreads.clear();
            }
        }
        if (clickThreads.size() > 0) {
            for (int i = 0; i < clickThreads.size(); i++) {
                clickThreads.get(i).interrupt();
                clickThreads.clear();
            }
        }
    }
}
