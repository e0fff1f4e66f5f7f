/*
 * Shows the content of one growth-path level: a horizontal gallery of the level's top tags, a row
 * of sub-tag filter chips below it, and a paged list of mixed content. onCreate parses the level
 * list from the "data" extra and gives every tag a sub-tag array that starts with a checked "all"
 * entry. Picking a gallery tag or a chip builds a slash-separated directory path from tag ids and
 * sends a request through TaskParams. onTaskResult binds tag-home results to the list, or merges
 * load-more pages into the bound data's "articles5". The fields levelId, tagPath, directoryId,
 * pageIndex, detailData and moreArticles carry state between these steps, and tagsReady blocks
 * gallery selection until the delayed highlight pass has run.
 */
package hk.calberio.kdg.community.growth;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Handles taps for both the title, which opens the level picker, and the back button.
 */
public class GrowthDetailActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private LinearLayout tagsLayout;
    private TextView titleView;
    private ImageView backButton;

    /**
     * Feeds the gallery with the "tags" array of currentLevel and is re-fed when another level is
     * picked.
     */
    private FilterAdapter tagAdapter;
    /**
     * Parsed from the "data" extra; each level holds "tags", "skillLevelId" and localized names,
     * and its objects are changed in place ("isCheck", the added "all" entries), so chip choices
     * persist while the activity lives.
     */
    private JSONArray levelList;
    /**
     * Level whose tags are shown; set from the "currPosition" extra and replaced by the level
     * dialog.
     */
    private JSONObject currentLevel;
    /**
     * Stays false until the delayed highlight runnable finds a checked tag; gallery selection
     * events before that are dropped without a request.
     */
    private boolean tagsReady;
    private GrowthDetailAdapter detailAdapter;
    private FullListView detailListView;
    /**
     * Both ids come from the intent and are passed into every request this class builds.
     */
    private String tagClassGroupId;
    private String tagClassId;
    /**
     * skillLevelId of currentLevel, written on gallery selection and in the highlight runnable.
     */
    private String levelId;
    /**
     * Path of the selected gallery tag: "/" plus its id, or empty when the id is empty; chip
     * clicks append their own id to it.
     */
    private String tagPath;
    /**
     * Path last sent by fetchDirectoryContent; refresh and load-more reuse it, and bindDetailData
     * copies it into section cells.
     */
    private String directoryId;
    /**
     * Next page number for load-more; it starts at 2 and is reset to 2 on refresh and on each
     * tag-home result, and a data-list result arriving while it is 2 replaces moreArticles instead
     * of merging.
     */
    private int pageIndex = 2;
    /**
     * A page of exactly this many results keeps load-more enabled.
     */
    private int pageSize = 10;
    /**
     * All load-more pages gathered so far; written into detailData as "articles5" before each
     * rebind.
     */
    private JSONArray moreArticles;
    /**
     * Last tag-home result; load-more pages are merged into it and it is bound again.
     */
    private JSONObject detailData;

    /**
     * Binds each tag object to a gallery cell showing the localized name and a count.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        private JSONArray items;

        /**
         * Swaps the backing array and redraws every cell, since any tag may differ between levels.
         */
        private void setItems(JSONArray items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public JSONArray getItems() {
            return items;
        }

        @Override
        public void onBindViewHolder(@NonNull FilterAdapter.FilterViewHolder holder, int position) {
            JSONObject data = items.optJSONObject(position);
            // Takes "nameZh" for a Chinese locale and "nameEn" otherwise.
            String text = TaskParams.isChineseLocale(GrowthDetailActivity.this) ? data.optString("nameZh") : data.optString("nameEn");
            holder.itemLayout.setBackgroundResource(R.drawable.bg_growth_filter_rectangle);
            holder.titleView.setTextColor(Color.parseColor("#FFFFFF"));
            holder.titleView.setPadding(0, 0, 0, DensityUtils.dpToPx(activityContext, 10.0F));
            holder.titleView.setText(text);
            // optInt yields 0 for a missing or non-numeric "num", so such tags show no count
            // instead of "0".
            if (data.optInt("num") == 0) {
                holder.numView.setText("");
            } else {
                holder.numView.setText(data.optString("num"));
            }
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.growth_filter_child_item, parent, false);
            // Each cell is half the screen wide; on a 1080 px wide screen a cell is 540 px, so two
            // cells fill the width.
            LinearLayout.LayoutParams layoutParams = (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int px = getResources().getDisplayMetrics().widthPixels;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = px / 2;
            itemView.setLayoutParams(layoutParams);
            return new FilterViewHolder(itemView);
        }

        /**
         * Reports 0 while no items have been set.
         */
        @Override
        public int getItemCount() {
            // items is null until setItems runs, or when a level has no tags; it then counts as
            // empty.
            return items == null ? 0 : items.length();
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView numView;
            public RelativeLayout itemLayout;

            /**
             * Looks up the label, count and background views once per holder so binding does no
             * lookups.
             */
            public FilterViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.text);
                numView = view.findViewById(R.id.num_tv);
                itemLayout = view.findViewById(R.id.item_layout);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_detail);
        useLoadingStyle = true;
        // A JSONException from malformed level data is only printed; initView still runs with
        // whatever was parsed.
        try {
            tagClassGroupId = getIntent().getStringExtra("tagClassGroupId");
            tagClassId = getIntent().getStringExtra("tagClassId");
            levelList = new JSONArray(getIntent().getStringExtra("data"));
            for (int i = 0; i < levelList.length(); i++) {
                JSONArray tags = levelList.optJSONObject(i).optJSONArray("tags");
                if (tags != null) {
                    // Relabels the first tag of each level as "all" in both languages, keeping its
                    // id and other fields.
                    for (int j = 0; j < tags.length(); j++) {
                        JSONObject tag = tags.optJSONObject(j);
                        if (j == 0) {
                            tag.put("nameZh", "全部");
                            tag.put("nameEn", "all");
                        }
                        // Replaces each tag's sub-tags with a new array led by a synthetic checked
                        // "all" entry that has an empty id and the parent's contentNum; sub-tags
                        // [A, B] become [all, A, B].
                        JSONArray subTags = tag.optJSONArray("tags");
                        JSONArray allTags = new JSONArray();
                        JSONObject allTag = new JSONObject();
                        allTag.put("nameZh", "全部");
                        allTag.put("nameEn", "all");
                        allTag.put("contentNum", tag.optString("contentNum"));
                        // An empty id makes the "all" entry add nothing to a built path, so
                        // choosing it requests the parent tag's directory alone.
                        allTag.put("id", "");
                        allTag.put("isCheck", true);
                        allTags.put(allTag);
                        if (subTags != null) {
                            for (int k = 0; k < subTags.length(); k++) {
                                allTags.put(subTags.optJSONObject(k));
                            }
                        }
                        tag.put("tags", allTags);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView();
        // Logs entry with the "source" and "sourceId" extras and the tag class group id.
        trackEvent(getIntent().getStringExtra("source"), getIntent().getStringExtra("sourceId"), "enter_growth_path_detail", tagClassGroupId);
    }

    private void initView() {
        titleView = findViewById(R.id.title_tv);
        titleView.setOnClickListener(this);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        tagsLayout = findViewById(R.id.growth_tags_layout);
        recyclerView = findViewById(R.id.recycler_hor_view);

        // Missing "currPosition" selects the first level.
        int index = getIntent().getIntExtra("currPosition", 0);
        currentLevel = this.levelList.optJSONObject(index);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_triangle);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        // 设置 drawable 和 text 之间的间隔
        titleView.setCompoundDrawablePadding(5);
        // Title is the "title" extra, a middle dot, then the level name in the current locale.
        if (TaskParams.isChineseLocale(this)) {
            titleView.setText(getIntent().getStringExtra("title") + "·" + currentLevel.optString("skillLevelNameZh"));
        } else {
            titleView.setText(getIntent().getStringExtra("title") + "·" + currentLevel.optString("skillLevelNameEn"));
        }

        // The layout manager reports horizontal scrolling as always possible.
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(GalleryLayoutManager.HORIZONTAL) {

            @Override
            public boolean canScrollHorizontally() {
                return true;
            }

        };
        // The gallery is attached before the transformer and selection listener are set on the
        // same manager.
        layoutManager.attach(recyclerView);
        layoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
            // item 滚动时按偏移缩放、调整透明度，只有居中的 item 可点击
            @Override
            public void transformItem(GalleryLayoutManager galleryManager, View item, float position) {
                item.setPivotX(item.getWidth() / 2f);
                item.setPivotY(item.getHeight() / 2f);
                final float scale = 1 - Math.abs(position) * 0.2f;
                final float alpha = 1 - Math.abs(position) * 0.5f;
                item.setScaleX(scale);
                item.setScaleY(scale);
                item.setAlpha(alpha);
                if (position == 0) {
                    item.findViewById(R.id.text).setClickable(true);
                } else {
                    item.findViewById(R.id.text).setClickable(false);
                }

            }
        });
        layoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            /**
             * Called when item selected
             * @param recyclerView The {@link RecyclerView}
             * @param item Selected item in the {@link GalleryLayoutManager}
             * @param position The position
             */
            @Override
            public void onItemSelected(RecyclerView recyclerView, View item, int position) {
                if (!tagsReady) {
                    return;
                }
                // Also stores the level id in the field, which refresh, load-more and chip clicks
                // read later.
                String levelId = currentLevel.optString("skillLevelId");
                GrowthDetailActivity.this.levelId = levelId;
                String id = currentLevel.optJSONArray("tags").optJSONObject(position).optString("id");
                // An id such as "12" becomes "/12"; an empty id or one already holding "/" is kept
                // as is.
                if (!id.contains("/") && !TextUtils.isEmpty(id))
                    id = "/" + id;
                tagPath = id;
                JSONArray tags = currentLevel.optJSONArray("tags").optJSONObject(position).optJSONArray("tags");
                // Appends every checked sub-tag with a non-empty id, so tagPath "/12" with checked
                // sub-tag "34" yields "/12/34"; the "all" entry adds nothing, and onCreate gave
                // each tag this array.
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject obj = tags.optJSONObject(i);
                    if (obj.optBoolean("isCheck") && !TextUtils.isEmpty(obj.optString("id"))) {
                        id = id + "/" + obj.optString("id");
                    }
                }
                // Fetches the tag-home content for the full path with a loading dialog, then sends
                // the save-skill-level request for the same path without one.
                fetchDirectoryContent(levelId, id, true);
                fetchFilteredContent(levelId, id, false);
                // Rebuilds the chip row from the selected tag's sub-tags.
                renderTagFilters(currentLevel.optJSONArray("tags").optJSONObject(position).optJSONArray("tags"));
            }
        });
        tagAdapter = new FilterAdapter();
        recyclerView.setAdapter(tagAdapter);
        tagAdapter.setItems(currentLevel.optJSONArray("tags"));
        //标签高亮
        new Handler().postDelayed(new Runnable() {
            // Runs 100 ms after the adapter is filled; for each checked top tag it enables
            // selection, scrolls there and renders its chips, so with several checked tags the
            // last one wins.
            @Override
            public void run() {
                JSONArray tags = currentLevel.optJSONArray("tags");
                if (tags != null) {
                    for (int i = 0; i < tags.length(); i++) {
                        if (tags.optJSONObject(i).optBoolean("isCheck")) {
                            tagsReady = true;
                            recyclerView.smoothScrollToPosition(i);
                            renderTagFilters(currentLevel.optJSONArray("tags").optJSONObject(i).optJSONArray("tags"));
                            // Only index 0 fetches content here, from the bare tag path without
                            // sub-tag ids; for other indexes this runnable makes no request,
                            // leaving it to the selection callback that follows the scroll.
                            if (i == 0) {
                                String id = currentLevel.optJSONArray("tags").optJSONObject(0).optString("id");
                                if (!id.contains("/") && !TextUtils.isEmpty(id))
                                    id = "/" + id;
                                tagPath = id;
                                levelId = currentLevel.optString("skillLevelId");
                                fetchDirectoryContent(levelId, id, true);
                            }
                        }
                    }
                }
            }
        }, 100);
        // The list's load-more footer uses the refresh-more text and the refresh animation.
        detailListView = findViewById(R.id.detail_listview);
        detailListView.setReadmoreText(getString(R.string.refresh_more));
        detailListView.setReadmoreResource(R.drawable.refresh_animation_list);
        detailAdapter = new GrowthDetailAdapter(this);
        detailListView.setAdapter(detailAdapter);
        detailListView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // A refresh restarts paging and reloads the current directory without a loading
                // dialog.
                pageIndex = 2;
                fetchDirectoryContent(levelId, directoryId, false);

            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onLoadMore() {
                // Asks for page pageIndex of the current directory; onTaskResult advances the
                // counter.
                fetchCategoryPage(directoryId, levelId);
            }
        });
    }

    /**
     * Sends the save-skill-level request for a level and path, adding a leading slash to a bare
     * non-empty id; the assignment only changes the parameter, not the directoryId field.
     */
    private void fetchFilteredContent(String levelId, String directoryId, boolean loading) {
        if (loading)
            showLoadingDialog(DIALOG_LOADING);
        if (!directoryId.contains("/") && !TextUtils.isEmpty(directoryId))
            directoryId = "/" + directoryId;
        HashMap<String, Object> params = TaskParams.buildSaveSkillLevelParams(tagClassId, tagClassGroupId, levelId, directoryId);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Stores the path before requesting so refresh, load-more and section cells use the same one;
     * the path is not normalised here.
     */
    private void fetchDirectoryContent(String levelId, String directoryId, boolean loading) {
        if (loading)
            showLoadingDialog(DIALOG_LOADING);
        this.directoryId = directoryId;
        HashMap<String, Object> params = TaskParams.buildTagHomeParams(tagClassId, levelId, directoryId);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Requests one load-more page using pageIndex and pageSize; the result arrives as
     * TaskType_Tags_Tag_Data_List.
     */
    private void fetchCategoryPage(String directoryId, String levelId) {
        HashMap<String, Object> params = TaskParams.buildTagDataListParams(tagClassId, tagClassGroupId, levelId, directoryId, "1", pageIndex, pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Flattens a tag-home result into one list in fixed order: articles1, activity section,
     * articles2, curriculum section, articles3, goods section, articles4, articles5. A null result
     * leaves the list unchanged.
     */
    private void bindDetailData(JSONObject result, boolean isFirstPage) {
        if (result == null)
            return;
        detailData = result;
        JSONArray items = new JSONArray();
        JSONArray articles1 = result.optJSONArray("articles1") != null ? result.optJSONArray("articles1") : null;
        JSONArray relatedActivities = result.optJSONArray("activity") != null ? result.optJSONArray("activity") : null;
        JSONArray articles2 = result.optJSONArray("articles2") != null ? result.optJSONArray("articles2") : null;
        JSONArray curriculums = result.optJSONArray("curriculums") != null ? result.optJSONArray("curriculums") : null;
        JSONArray articles3 = result.optJSONArray("articles3") != null ? result.optJSONArray("articles3") : null;
        JSONArray goods = result.optJSONArray("goods") != null ? result.optJSONArray("goods") : null;
        JSONArray articles4 = result.optJSONArray("articles4") != null ? result.optJSONArray("articles4") : null;
        JSONArray articles5 = result.optJSONArray("articles5") != null ? result.optJSONArray("articles5") : null;
        // Article entries are added one by one, each tagged with the id for its group; null array
        // entries are skipped.
        if (articles1 != null && articles1.length() > 0) {
            int length = articles1.length();
            for (int i = 0; i < length; i++) {
                JSONObject article1 = articles1.optJSONObject(i);
                if (article1 != null) {
                    try {
                        // The tag is put on the response objects themselves, so rebinding
                        // detailData after load-more writes the same value again.
                        article1.put("CATE_TITLE_TAG_ID", 13);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.put(article1);
                }
            }
        }
        // Activities, curriculums and goods each become a single cell with a CellViewType, a
        // section title, the request ids and the whole array under "items".
        if (relatedActivities != null && relatedActivities.length() > 0) {
            JSONObject task = new JSONObject();
            try {
                task.put("CellViewType", 6);
                task.put("CATE_TITLE_TAG", getString(R.string.community_related_activity));
                task.put("tagClassGroupId", tagClassGroupId);
                task.put("tagClassId", tagClassId);
                task.put("levelId", levelId);
                task.put("tagDirectoryId", directoryId);
                task.put("items", relatedActivities);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(task);
        }
        if (articles2 != null && articles2.length() > 0) {
            int length = articles2.length();
            for (int i = 0; i < length; i++) {
                JSONObject article1 = articles2.optJSONObject(i);
                if (article1 != null) {
                    try {
                        article1.put("CATE_TITLE_TAG_ID", 14);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.put(article1);
                }
            }
        }
        if (curriculums != null && curriculums.length() > 0) {
            JSONObject course = new JSONObject();
            try {
                course.put("CellViewType", 7);
                course.put("items", curriculums);
                course.put("CATE_TITLE_TAG", getString(R.string.community_related_curriculum));
                course.put("tagClassGroupId", tagClassGroupId);
                course.put("tagClassId", tagClassId);
                course.put("levelId", levelId);
                course.put("tagDirectoryId", directoryId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(course);
        }
        if (articles3 != null && articles3.length() > 0) {
            int length = articles3.length();
            for (int i = 0; i < length; i++) {
                JSONObject article1 = articles3.optJSONObject(i);
                if (article1 != null) {
                    try {
                        article1.put("CATE_TITLE_TAG_ID", 15);
                        // Marks only the last articles3 entry with "line".
                        if (i == length - 1) {
                            article1.put("line", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.put(article1);
                }
            }
        }
        if (goods != null && goods.length() > 0) {
            JSONObject course = new JSONObject();
            try {
                course.put("CellViewType", 8);
                course.put("items", goods);
                course.put("CATE_TITLE_TAG", getString(R.string.community_related_goods));
                course.put("tagClassGroupId", tagClassGroupId);
                course.put("tagClassId", tagClassId);
                course.put("levelId", levelId);
                course.put("tagDirectoryId", directoryId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(course);
        }
        if (articles4 != null && articles4.length() > 0) {
            int length = articles4.length();
            for (int i = 0; i < length; i++) {
                JSONObject article1 = articles4.optJSONObject(i);
                if (article1 != null) {
                    try {
                        article1.put("CATE_TITLE_TAG_ID", 16);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.put(article1);
                }
            }
        }
        if (articles5 != null && articles5.length() > 0) {
            int length = articles5.length();
            for (int i = 0; i < length; i++) {
                JSONObject article1 = articles5.optJSONObject(i);
                if (article1 != null) {
                    try {
                        article1.put("CATE_TITLE_TAG_ID", 17);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.put(article1);
                }
            }
        }
        // The empty-state text shows only when no group added a row.
        detailAdapter.setItems(items);
        if (items.length() == 0) {
            findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.null_tv).setVisibility(View.GONE);
        }
        // Only first-page binds jump to the top, so a load-more rebind keeps the scroll position.
        if (isFirstPage) {
            ((ListView) detailListView.getlisetView()).setSelection(0);
        }
    }

    /**
     * Rebuilds the chip row for a tag's sub-tags; a null array leaves the row empty.
     */
    private void renderTagFilters(JSONArray tags) {
        // Clears old chips only when the row already has a child.
        if (tagsLayout.getChildAt(0) != null) {
            tagsLayout.removeAllViews();
        }
        if (tags == null)
            return;
        int horizontalPadding = DensityUtils.dpToPx(this, 10.0F);
        int verticalPadding = DensityUtils.dpToPx(this, 7.0F);
        int margin = DensityUtils.dpToPx(this, 10.0F);
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            TextView textView = new TextView(this);
            if (TaskParams.isChineseLocale(this)) {
                // Chip text is "#", the localized name, three spaces and contentNum.
                textView.setText("#" + tag.optString("nameZh") + "   " + tag.optString("contentNum"));
            } else {
                textView.setText("#" + tag.optString("nameEn") + "   " + tag.optString("contentNum"));
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, 0, 0, 0);
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            // The checked chip gets a stroked outline and accent text; the others get a rounded
            // grey fill; both use the 10 dp margin value for the corner.
            if (tag.optBoolean("isCheck")) {
                int strokeWidth = 2;
                textView.setBackground(ShapeDrawables.createStrokedDrawable(this, margin, Color.WHITE, Color.parseColor("#d37a09"), strokeWidth));
                textView.setTextColor(Color.parseColor("#d37a09"));
            } else {
                textView.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#F5F5F5"), margin));
                textView.setTextColor(Color.parseColor("#000000"));
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing every "isCheck" before setting this one keeps exactly one chip
                        // checked; the flags live in levelList, so onItemSelected sees this choice
                        // when the tag is picked again.
                        for (int j = 0; j < tags.length(); j++) {
                            tags.optJSONObject(j).put("isCheck", false);
                        }
                        tag.put("isCheck", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Redraws the row so the new check state shows at once.
                    renderTagFilters(tags);
                    String tagId;
                    // The "all" chip requests tagPath alone; any other appends its id, so "/12"
                    // plus chip "34" requests "/12/34".
                    if (TextUtils.isEmpty(tag.optString("id"))) {
                        tagId = tagPath;
                    } else {
                        tagId = tagPath + "/" +tag.optString("id");
                    }
                    fetchDirectoryContent(levelId, tagId, true);
                }
            });
            tagsLayout.addView(textView);
        }
    }

    /**
     * Opens the level picker over levelList and the title extra.
     */
    private void showLevelDialog() {
        LevelSelectDialog dialog = LevelSelectDialog.newInstance(levelList, getIntent().getStringExtra("title"));
        dialog.setOnLevelClickListener(new LevelSelectDialog.OnLevelClickListener() {

            @Override
            public void onClick(int position) {
                // Marks only the picked level as checked, then switches currentLevel, updates the
                // title and refills the gallery; no content request is made here.
                try {
                    for (int i = 0; i < levelList.length(); i++) {
                        if (i == position) {
                            levelList.optJSONObject(i).put("isCheck", true);
                        } else {
                            levelList.optJSONObject(i).put("isCheck", false);
                        }
                    }
                    dialog.dismiss();
                    currentLevel = levelList.optJSONObject(position);
                    if (TaskParams.isChineseLocale(activityContext)) {
                        titleView.setText(getIntent().getStringExtra("title") + "·" + currentLevel.optString("skillLevelNameZh"));
                    } else {
                        titleView.setText(getIntent().getStringExtra("title") + "·" + currentLevel.optString("skillLevelNameEn"));
                    }
                    tagAdapter.setItems(currentLevel.optJSONArray("tags"));
                    // Posted with no delay so the scroll runs after the current message, once the
                    // adapter change has been queued.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    }, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.show(getSupportFragmentManager(), "growthSelectLevelDialog");
    }

    /**
     * Every result closes the loading dialog and resets the list's refresh state; an Error is
     * shown in a message dialog, and result types not listed in the switch do nothing further.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);
        detailListView.resetState();
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
        } else {
            JSONObject results = null;
            if (result instanceof JSONObject) {
                results = (JSONObject) result;
            }
            switch (type) {
                case TaskType_Tags_Tag_Home:
                    // A new tag-home result restarts paging, re-enables load-more and binds as a
                    // first page.
                    pageIndex = 2;
                    detailListView.setRemoreable(true);
                    bindDetailData(results, true);
                    break;
                case TaskType_Tags_Tag_Data_List:
                    // While pageIndex is 2 the page replaces moreArticles; later pages are merged
                    // onto it, then pageIndex moves on.
                    JSONArray pageResults = results.optJSONArray("results");
                    if (pageIndex == 2) {
                        moreArticles = pageResults;
                    } else {
                        moreArticles = MiscUtils.mergeJsonArrays(moreArticles, pageResults);
                    }
                    pageIndex++;
                    // A page of 10 keeps load-more on; a page of 7, or no array, ends paging.
                    if (pageResults != null && pageResults.length() == pageSize) {
                        // 表示有更多页
                        detailListView.setRemoreable(true);
                    } else {
                        // 表示是最后一页
                        detailListView.setRemoreable(false);
                    }
                    detailListView.resetState();
                    // Without a bound tag-home result the page is kept in moreArticles but nothing
                    // is shown.
                    if (detailData == null)
                        return;
                    try {
                        // The gathered pages replace the result's own "articles5", so they follow
                        // articles4 in the rebuilt list.
                        detailData.put("articles5", moreArticles);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bindDetailData(detailData, false);
                    break;
            }
        }
    }

    /**
     * The title opens the level picker and the back button closes the activity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_tv) {
            showLevelDialog();
        } else if (id == R.id.back_btn) {
            finish();
        }

    }
}
