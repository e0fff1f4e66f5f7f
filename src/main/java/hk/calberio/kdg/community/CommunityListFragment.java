/*
 * Shows one tab of a community screen as a scrolling list of typed cells under an optional image
 * banner, for one of four page types: home, hot, activity and course. A refresh or load-more from
 * the list picks a server request by page type, and the results come back through onTaskResult.
 * Home and hot first fetch an index object, keep it in indexData, then fetch paged lists whose
 * accumulated items are written back into that object. buildCells turns the object into the flat
 * cell array the adapter draws, rebuilding it in full on every response. The page number, refresh
 * flag and pending list are shared between the listener callbacks and onTaskResult.
 */
package hk.calberio.kdg.community;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.adapter.CommunityServiceAdapter;
import hk.calberio.kdg.widget.dialog.AdvertiseDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.banner.Banner;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.beldelix.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityListFragment extends BaseFragment2 {
    /**
     * Page types passed through newInstance and stored in pageType. TYPE_EXTRA matches no case in
     * the refresh or load-more switches, so nothing is requested for it.
     */
    public static final int TYPE_HOME = 1;
    public static final int TYPE_HOT = 2;
    public static final int TYPE_ACTIVITY = 3;
    public static final int TYPE_COURSE = 4;
    public static final int TYPE_EXTRA = 5;
    Banner banner;
    /**
     * Supplied by newInstance or setOnItemClickListener; held on the instance, not in the
     * arguments bundle.
     */
    private OnItemClickListener listener;
    /**
     * Inflated header holding the banner; it is added to the list only once, guarded by
     * bannerReady.
     */
    private View bannerHeader;
    /**
     * Banners from the latest index response; onBannerClick indexes into it by the clicked
     * position.
     */
    JSONArray bannerList;
    private CommunityServiceAdapter adapter;
    /**
     * True after a pull-to-refresh, false after a load-more. It decides whether a page replaces or
     * extends pendingList, and whether a failed request rolls the page number back.
     */
    private boolean isRefresh;
    private FullListView listView;
    /**
     * Set once the banner header has been added, so later responses update the banner instead of
     * adding a second header.
     */
    private boolean bannerReady;
    /**
     * One-based page number sent with paged requests; reset to 1 on refresh and raised by one on
     * load-more.
     */
    private int page = 1;
    /**
     * Rows per page; a response of exactly this many rows is taken to mean more pages may exist.
     */
    private int pageSize = 10;
    private int pageType;
    /**
     * Rebuilt from scratch by every buildCells call and handed to the adapter.
     */
    private JSONArray cellList;
    /**
     * Rows from every page loaded since the last refresh, merged in arrival order.
     */
    private JSONArray pendingList;
    /**
     * Index response kept for home and hot so each later page can be written into it and the whole
     * list rebuilt.
     */
    private JSONObject indexData;

    /**
     * Only pageType travels in the arguments bundle. readArguments later reads it back in
     * onCreate.
     */
    public static CommunityListFragment newInstance(int pageType, OnItemClickListener listener) {
        CommunityListFragment fragment = new CommunityListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        fragment.setArguments(bundle);
        fragment.setOnItemClickListener(listener);
        return fragment;
    }

    private void readArguments() {
        // Must run before startRefresh in onCreate, because the refresh callback switches on
        // pageType.
        this.pageType = this.getArguments().getInt("pageType");
    }

    /**
     * Builds the banner header and sizes it from the display width. Images load through Glide, and
     * clicks go to onBannerClick.
     */
    private void initBanner() {
        this.bannerHeader = View.inflate(this.activity, R.layout.layout_list_header_banner, null);
        this.banner = (Banner) bannerHeader.findViewById(R.id.banner);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.banner.getLayoutParams();
        // Banner keeps a 375:170 ratio to the screen width, plus 24dp
        layoutParams.height = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth()
                * 170 / 375 + DensityUtils.dip2px(activity, 24.0F);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.banner.setLayoutParams(layoutParams);
        banner.setAutoPlay(true);
        // Slides advance every 5000 ms while autoplay is on.
        banner.setDelayTime(5000);
        banner.setIndicatorGravity(5);
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object o, ImageView imageView) {
                // Skips loading when the host activity is no longer valid, so Glide is not started
                // on a finishing activity.
                if (!CalberioApp.isActivityInvalid(activity)) {
                    // The banner hands each entry from the url list as an Object, so it is cast
                    // back to the String built in buildCells. Failed or null loads show
                    // bg_banner_null.
                    Glide.with(activity).load((String) o)
                            .error(R.drawable.bg_banner_null).fallback(R.drawable.bg_banner_null)
                            .into(imageView);
                }
            }
        });
        banner.setOnBannerListener(this::onBannerClick);
    }

    /**
     * Wires the list's refresh and load-more callbacks to the request methods and attaches the
     * adapter that buildCells later fills.
     */
    private void initListView() {
        this.listView = (FullListView) this.rootView.findViewById(R.id.listView);
        this.listView.setScrollbarFadingEnabled(false);
        this.listView.setVerticalScrollBarEnabled(false);
        this.listView.setReadmoreText(this.getString(R.string.refresh_more));
        this.listView.setReadmoreResource(R.drawable.refresh_animation_list);
        this.listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1 and marks the next paged result as a
                // replacement, not an append.
                CommunityListFragment.this.page = 1;
                CommunityListFragment.this.isRefresh = true;
                // Home and hot refresh by reloading their index object. onTaskResult then chains
                // the first paged request. Activity and course load one home request with no
                // paging.
                switch (CommunityListFragment.this.pageType) {
                    case TYPE_HOME:
                        CommunityListFragment.this.loadHotActivities();
                        break;
                    case TYPE_HOT:
                        CommunityListFragment.this.loadHotList();
                        break;
                    case TYPE_ACTIVITY:
                    case TYPE_COURSE:
                        CommunityListFragment.this.loadActivityList();
                        break;
                }
            }

            @Override
            public void onLoadMore() {
                // The page is raised before the request so the builders send the next page number.
                // onTaskResult lowers it again if the request fails.
                ++CommunityListFragment.this.page;
                CommunityListFragment.this.isRefresh = false;
                switch (CommunityListFragment.this.pageType) {
                    case TYPE_HOME:
                        // Home pages through curriculum rows and hot pages through new goods;
                        // activity and course repeat their single home request.
                        CommunityListFragment.this.loadCommunityPage();
                        break;
                    case TYPE_HOT:
                        CommunityListFragment.this.loadNewActivityPage();
                        break;
                    case TYPE_ACTIVITY:
                    case TYPE_COURSE:
                        CommunityListFragment.this.loadActivityList();
                        break;
                }
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        this.adapter = new CommunityServiceAdapter(this.activity);
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Receives the zero-based banner position. The guard avoids touching a missing or empty list.
     * optJSONObject yields null for an index out of range.
     */
    private void onBannerClick(int i) {
        if (this.bannerList != null && bannerList.length() > 0) {
            JSONObject item = this.bannerList.optJSONObject(i);
            CommonEventUtil.handleBannerData(this.activity, item);
        }
    }

    public int getPageType() {
        return this.pageType;
    }

    /**
     * Activity and course use the same request, told apart only by the "1" or "2" argument. Any
     * other page type sends nothing.
     */
    private void loadActivityList() {
        if (this.pageType == TYPE_ACTIVITY) {
            TaskParams.getInstance(activity)
                    .executeTask(TaskParams.buildActivityHomeParams(CommunityServiceFragment.areaCode, "1"), this);
        }
        if (this.pageType == TYPE_COURSE) {
            TaskParams.getInstance(activity)
                    .executeTask(TaskParams.buildActivityHomeParams(CommunityServiceFragment.areaCode, "2"), this);
        }
    }

    private void loadCommunityPage() {
        // Requests one page of curriculum rows for the current area code. The result is handled
        // under TaskOrMethod_Activity_Activity_Curriculum.
        HashMap<String, Object> map = TaskParams.buildActivityCurriculumParams(this.page, CommunityServiceFragment.areaCode, 0);
        TaskParams.getInstance(this.activity).executeTask(map, this);
    }

    private void loadNewActivityPage() {
        // Asks for goods sorted as "new", with empty filter strings, using the current page and
        // pageSize. It is not tied to the area code.
        HashMap<String, Object> map = TaskParams.buildEShopGoodsListParams("", "", "", "new",
                "", this.page, this.pageSize);
        TaskParams.getInstance(this.activity).executeTask(map, this);
    }

    private void loadHotActivities() {
        // Index request for the home page, scoped to the current area code.
        HashMap<String, Object> params = TaskParams.getCommunityIndexParams(CommunityServiceFragment.areaCode);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadHotList() {
        // Index request for the hot page; it takes no area code.
        HashMap<String, Object> params = TaskParams.buildEShopIndexParams();
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Maps an index object to the adapter's flat cell list for the current page type. Each cell is
     * tagged with a CellViewType number the adapter uses to choose a layout. Grouped sections
     * become one cell holding the whole array under "items". Category and per-row lists become one
     * cell per element, and those elements are modified in place inside the source object.
     */
    private void buildCells(JSONObject indexData) {
        JSONArray recommendCurriculus;//推荐课程
        JSONArray recommendGoods;//推荐商品
        JSONArray activityTitles;//活动分类
        JSONArray hotActivities;//推荐活动
        JSONArray newChannels;//新频道更新
        JSONArray newActivityCurriculus;//新增课程

        JSONArray hotGoods;//热门商品
        JSONArray hotChannels;//热门频道
        JSONArray newGoods;//新增商品

        this.bannerList = indexData.optJSONArray("banners");
        // With no banners in the response, the banner keeps whatever it showed before and no
        // header is added.
        if (bannerList != null && bannerList.length() > 0) {
            List<Object> url = new ArrayList();
            List<String> titles = new ArrayList();
            for (int i = 0; i < bannerList.length(); i++) {
                url.add(bannerList.optJSONObject(i).optString("img_url"));
                titles.add(bannerList.optJSONObject(i).optString("title"));
            }
            // The first call with banners sets them and adds the header; later calls refresh the
            // content in place.
            if (!this.bannerReady) {
                this.banner.setImages(url);
                this.banner.setBannerTitles(titles);
                this.listView.addHeader(this.bannerHeader);
                this.bannerReady = true;
            } else {
                this.banner.update(url, titles);
            }
            // Started after every set or update so autoplay resumes with the new images.
            banner.start();
        }
        cellList = new JSONArray();
        // Home order: recommended courses (1), recommended goods (2), one cell per activity
        // category (3), new channels (6), recommended activities (4), then one cell per new
        // curriculum row (5). Empty or missing sections are skipped.
        if (this.pageType == TYPE_HOME) {
            if (indexData.optJSONArray("curriculum_recommend") != null) {
                recommendCurriculus = indexData.optJSONArray("curriculum_recommend");
            } else {
                recommendCurriculus = null;
            }
            if (indexData.optJSONArray("goods_recommend") != null) {
                recommendGoods = indexData.optJSONArray("goods_recommend");
            } else {
                recommendGoods = null;
            }
            if (indexData.optJSONArray("activity_classes") != null) {
                activityTitles = indexData.optJSONArray("activity_classes");
            } else {
                activityTitles = null;
            }
            if (indexData.optJSONArray("activity_recommend") != null) {
                hotActivities = indexData.optJSONArray("activity_recommend");
            } else {
                hotActivities = null;
            }
            if (indexData.optJSONArray("new_activity_curriculum") != null) {
                newActivityCurriculus = indexData.optJSONArray("new_activity_curriculum");
            } else {
                newActivityCurriculus = null;
            }
            if (indexData.optJSONArray("new_channels") != null) {
                newChannels = indexData.optJSONArray("new_channels");
            } else {
                newChannels = null;
            }
            if (recommendCurriculus != null && recommendCurriculus.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 1);
                    item.put("areaCode", CommunityServiceFragment.areaCode);
                    item.put("items", recommendCurriculus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }
            if (recommendGoods != null && recommendGoods.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 2);
                    item.put("items", recommendGoods);
                    item.put("items_title", this.getString(R.string.community_goods_recommend));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }
            // Only the first category cell carries CATE_TITLE_TAG, so the section title is drawn
            // once. Only the last cell gets an end marker: CATE_BOTTOM_DIVIDER when there are more
            // than four, otherwise "line". Example: three categories end with "line", six end with
            // the divider.
            if (activityTitles != null && activityTitles.length() > 0) {
                for (int i = 0; i < activityTitles.length(); i++) {
                    JSONObject item = activityTitles.optJSONObject(i);
                    try {
                        item.put("CellViewType", 3);
                        item.put("listTitle", CommunityServiceFragment.areaName + this.getString(R.string.activity_class));
                        item.put("areaCode", CommunityServiceFragment.areaCode);
                        if (i == 0) {
                            item.put("CATE_TITLE_TAG", CommunityServiceFragment.areaName +
                                    this.getString(R.string.activity_class));
                        }
                        if (i == activityTitles.length() - 1) {
                            if (activityTitles.length() > 4) {
                                item.put("CATE_BOTTOM_DIVIDER", true);
                            } else {
                                item.put("line", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellList.put(item);
                }
            }
            if (newChannels != null && newChannels.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 6);
                    item.put("items", newChannels);
                    item.put("items_title", this.getString(R.string.community_join_new));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }
            if (hotActivities != null && hotActivities.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 4);
                    item.put("areaCode", CommunityServiceFragment.areaCode);
                    item.put("items", hotActivities);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }
            // These rows are the paged curriculum list that onTaskResult writes into indexData, so
            // each loaded page adds more type 5 cells here.
            if (newActivityCurriculus != null && newActivityCurriculus.length() > 0) {
                for (int i = 0; i < newActivityCurriculus.length(); i++) {
                    JSONObject item = newActivityCurriculus.optJSONObject(i);
                    try {
                        item.put("CellViewType", 5);
                        item.put("listTitle", this.getString(R.string.community_activit_class_new));
                        item.put("areaCode", CommunityServiceFragment.areaCode);
                        if (i == 0) {
                            item.put("CATE_TITLE_TAG",
                                    this.getString(R.string.community_activit_class_new));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellList.put(item);
                }
            }
        }

        // Hot order: a header cell of type 8 that is added even when every section is empty, then
        // hot goods (9), hot channels (10) and new goods (15).
        if (this.pageType == TYPE_HOT) {
            if (indexData.optJSONArray("hot_goods") != null) {
                hotGoods = indexData.optJSONArray("hot_goods");
            } else {
                hotGoods = null;
            }
            if (indexData.optJSONArray("hot_channels") != null) {
                hotChannels = indexData.optJSONArray("hot_channels");
            } else {
                hotChannels = null;
            }
            if (indexData.optJSONArray("new_goods") != null) {
                newGoods = indexData.optJSONArray("new_goods");
            } else {
                newGoods = null;
            }
            JSONObject activityHeader = new JSONObject();
            try {
                activityHeader.put("CellViewType", 8);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellList.put(activityHeader);

            if (hotGoods != null && hotGoods.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 9);
                    item.put("items", hotGoods);
                    item.put("items_title", this.getString(R.string.community_goods_hot));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }

            if (hotChannels != null && hotChannels.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 10);
                    item.put("items", hotChannels);
                    // Hot channels reuse the community_join_new title string that home uses for
                    // its new channels.
                    item.put("items_title", this.getString(R.string.community_join_new));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }

            // new_goods is the accumulated goods list written in by onTaskResult, so it grows by
            // one page per load-more.
            if (newGoods != null && newGoods.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 15);
                    item.put("items", newGoods);
                    item.put("items_title", this.getString(R.string.community_goods_new_up));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }

        }
        // Activity order: recommended activities (4), categories (3) tagged with type 1, hot
        // activities (13), then one type 3 cell per row from new_activity.list.
        if (this.pageType == TYPE_ACTIVITY) {//活动
            if (indexData.optJSONArray("activity_recommend") != null) {
                recommendCurriculus = indexData.optJSONArray("activity_recommend");
            } else {
                recommendCurriculus = null;
            }
            if (indexData.optJSONObject("new_activity") != null && indexData.optJSONObject("new_activity").optJSONArray("list") != null) {
                newActivityCurriculus = indexData.optJSONObject("new_activity").optJSONArray("list");
            } else {
                newActivityCurriculus = null;
            }
            if (indexData.optJSONArray("activity_classes") != null) {
                activityTitles = indexData.optJSONArray("activity_classes");
            } else {
                activityTitles = null;
            }
            if (indexData.optJSONArray("hot_activity") != null) {
                hotGoods = indexData.optJSONArray("hot_activity");
            } else {
                hotGoods = null;
            }

            if (recommendCurriculus != null && recommendCurriculus.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 4);
                    item.put("items", recommendCurriculus);
                    item.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }
            if (activityTitles != null && activityTitles.length() > 0) {
                for (int i = 0; i < activityTitles.length(); i++) {
                    JSONObject item = activityTitles.optJSONObject(i);
                    try {
                        item.put("CellViewType", 3);
                        item.put("listTitle", CommunityServiceFragment.areaName + this.getString(R.string.community_suffix_activity));
                        item.put("areaCode", CommunityServiceFragment.areaCode);
                        item.put("type", 1);
                        if (i == 0) {
                            item.put("CATE_TITLE_TAG", CommunityServiceFragment.areaName + this.getString(R.string.community_suffix_activity));
                        }
                        if (i == activityTitles.length() - 1) {
                            // Same end-marker rule as home, written as fewer than five rather than
                            // more than four.
                            if (activityTitles.length() < 5) {
                                item.put("line", true);
                            } else {
                                item.put("CATE_BOTTOM_DIVIDER", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellList.put(item);
                }
            }
            if (hotGoods != null && hotGoods.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 13);
                    item.put("items", hotGoods);
                    item.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }
            // New activity rows use the category cell type 3 with their own title. The first row
            // gets CATE_TITLE_TAG, and no end marker is set here.
            if (newActivityCurriculus != null && newActivityCurriculus.length() > 0) {
                for (int i = 0; i < newActivityCurriculus.length(); i++) {
                    JSONObject item = newActivityCurriculus.optJSONObject(i);
                    try {
                        item.put("CellViewType", 3);
                        item.put("listTitle", this.getString(R.string.community_activity_new));
                        item.put("areaCode", CommunityServiceFragment.areaCode);
                        if (i == 0) {
                            item.put("CATE_TITLE_TAG", this.getString(R.string.community_activity_new));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellList.put(item);
                }
            }

        }
        // Course mirrors activity but uses type 1 for the recommended block, tags categories with
        // type 2, and uses 14 for the hot block.
        if (this.pageType == TYPE_COURSE) {//课程
            if (indexData.optJSONArray("activity_recommend") != null) {
                recommendCurriculus = indexData.optJSONArray("activity_recommend");
            } else {
                recommendCurriculus = null;
            }
            if (indexData.optJSONObject("new_activity") != null && indexData.optJSONObject("new_activity").optJSONArray("list") != null) {
                newActivityCurriculus = indexData.optJSONObject("new_activity").optJSONArray("list");
            } else {
                newActivityCurriculus = null;
            }
            if (indexData.optJSONArray("activity_classes") != null) {
                activityTitles = indexData.optJSONArray("activity_classes");
            } else {
                activityTitles = null;
            }
            if (indexData.optJSONArray("hot_activity") != null) {
                hotGoods = indexData.optJSONArray("hot_activity");
            } else {
                hotGoods = null;
            }
            if (recommendCurriculus != null && recommendCurriculus.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 1);
                    item.put("items", recommendCurriculus);
                    item.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }
            if (activityTitles != null && activityTitles.length() > 0) {
                for (int i = 0; i < activityTitles.length(); i++) {
                    JSONObject item = activityTitles.optJSONObject(i);
                    try {
                        item.put("CellViewType", 3);
                        item.put("listTitle", CommunityServiceFragment.areaName + this.getString(R.string.community_suffix_course));
                        item.put("areaCode", CommunityServiceFragment.areaCode);
                        item.put("type", 2);
                        if (i == 0) {
                            item.put("CATE_TITLE_TAG", CommunityServiceFragment.areaName + this.getString(R.string.community_suffix_course));
                        }
                        if (i == activityTitles.length() - 1) {
                            if (activityTitles.length() < 5) {
                                item.put("line", true);
                            } else {
                                item.put("CATE_BOTTOM_DIVIDER", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellList.put(item);
                }
            }
            if (hotGoods != null && hotGoods.length() > 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("CellViewType", 14);
                    item.put("items", hotGoods);
                    item.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellList.put(item);
            }

            if (newActivityCurriculus != null && newActivityCurriculus.length() > 0) {
                for (int i = 0; i < newActivityCurriculus.length(); i++) {
                    JSONObject item = newActivityCurriculus.optJSONObject(i);
                    try {
                        item.put("CellViewType", 3);
                        item.put("listTitle", this.getString(R.string.community_course_new));
                        item.put("areaCode", CommunityServiceFragment.areaCode);
                        if (i == 0) {
                            item.put("CATE_TITLE_TAG", this.getString(R.string.community_course_new));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellList.put(item);
                }
            }
        }

        // Replaces the adapter's whole data set each time, so page loads redraw every cell rather
        // than appending.
        adapter.setData(cellList);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Handles every request started above. The task type tells index responses apart from paged
     * list responses.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {
        super.onTaskResult(taskType, data);
        // Ignores results that arrive when no activity is attached.
        if (this.activity == null) {
            return;
        }
        // On failure the list's loading state is cleared. A failed load-more rolls the page back
        // so the next attempt asks for the same page. Example: page 3 fails, page returns to 2,
        // and the next load-more requests 3 again.
        if ((data instanceof Error)) {
            this.listView.resetState();
            if (!this.isRefresh) {
                --this.page;
            }
            showMessage(((Error) data).getMessage());
            return;
        }
        JSONObject result = null;
        // Any non-error result that is not a JSONObject leaves result null. Index cases then
        // return early, while paged cases still rebuild from the list already held.
        if ((data instanceof JSONObject)) {
            result = (JSONObject) data;
        }
        switch (taskType) {
            default:
                break;
            case TaskType_V3_Community_Index:
            case TaskOrMethod_Activity_Home:
            case TaskType_V3_EShop_Index:
                if (result == null) {
                    return;
                }
                // Home and hot keep the index object and immediately request the first page of
                // their paged list. The cells are built only when that page arrives, so the index
                // alone draws nothing.
                if (pageType == TYPE_HOME || pageType == TYPE_HOT) {
                    this.indexData = result;
                    if (pageType == TYPE_HOME) {
                        this.loadCommunityPage();
                    } else {
                        this.loadNewActivityPage();
                    }
                } else {
                    // Activity and course have everything in one response, so cells are built at
                    // once and load-more is turned off.
                    buildCells(result);
                    this.listView.setRemoreable(false);
                    this.listView.resetState();
                }
                break;
            case TaskOrMethod_Activity_Activity_Curriculum:
                if (result != null) {
                    JSONArray courses = result.optJSONArray("list");
                    // After a refresh, the page replaces pendingList; after a load-more, it is
                    // merged onto the rows already loaded.
                    if (this.isRefresh) {
                        this.pendingList = courses;
                    } else {
                        this.pendingList = MiscUtils.mergeJsonArrays(this.pendingList, courses);
                    }
                    // A full page keeps load-more on. Example: with pageSize 10, 10 rows keep it
                    // on, while 7 rows or a missing list turn it off.
                    if (courses != null && courses.length() == this.pageSize) {
                        listView.setRemoreable(true);
                    } else {
                        this.listView.setRemoreable(false);
                    }
                }
                this.listView.resetState();
                try {
                    // Writes the accumulated rows under the key buildCells reads for home. This
                    // relies on indexData having been set by the index response that chained this
                    // request.
                    this.indexData.put("new_activity_curriculum", pendingList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                buildCells(this.indexData);
                break;
            case TaskType_V3_EShop_GoodsList:
                if (result != null) {
                    JSONArray goods = result.optJSONArray("goods");
                    if (this.isRefresh) {
                        this.pendingList = goods;
                    } else {
                        this.pendingList = MiscUtils.mergeJsonArrays(this.pendingList, goods);
                    }


                    if (goods != null && goods.length() == this.pageSize) {
                        this.listView.setRemoreable(true);
                    } else {
                        this.listView.setRemoreable(false);
                    }

                }

                this.listView.resetState();
                try {
                    // Same pattern for hot: the accumulated goods go under new_goods, which
                    // buildCells draws as the type 15 block.
                    this.indexData.put("new_goods", pendingList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                buildCells(this.indexData);
                break;
        }
    }

    /**
     * The root view is inflated here, in onCreate. Banner and list setup must come before the
     * first refresh, because buildCells uses both.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.rootView = ((ViewGroup) View.inflate(this.activity, R.layout.fragment_community_content,
                null));
        this.initBanner();
        this.initListView();
        this.readArguments();
        // Starts the first load through the list's refresh callback, using the pageType read just
        // above.
        this.listView.startRefresh();
        // An advertisement dialog is shown only on the home page type.
        if (pageType == TYPE_HOME) {
            new AdvertiseDialog(activity, AdvertiseDialog.TYPE_PLAZA)
                    .showAdvertise();
        }
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        // Reacts to bus events delivered on the main thread; only an area change is handled here.
        switch ((EventType) event.type) {
            default:
                break;
            case Event_Change_Area:
                // Hot is skipped because its index and goods requests take no area code, so a new
                // area would not change its data.
                if ((this.listView != null) && (this.pageType != TYPE_HOT)) {
                    this.listView.startRefresh();
                }
                break;
        }
    }

    /**
     * Callback type supplied through newInstance or setOnItemClickListener.
     */
    public interface OnItemClickListener {
        void onItemClick2(int position);
    }
}
