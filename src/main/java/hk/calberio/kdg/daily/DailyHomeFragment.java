/*
 * Builds the home feed: a banner header above one list made of two recommended sections followed
 * by paged explore articles. A refresh fetches the whole home payload, and bindHomeData rebuilds
 * articles from it. The "like" and "may" items go first, each section tagged with a title on its
 * first item and a divider on its last, then the explore items. sectionCount records how many
 * section items lead the list, so later load-more pages compare only explore items with the server
 * total. Load more fetches further article pages and appends them. The banner header is added to
 * the list once and updated on later refreshes.
 */
package hk.calberio.kdg.daily;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.prirario.widget.AutoPlayGallery;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.widget.daily.DailyTopicGalleryCell;
import hk.welrolor.ApiTask;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.banner.Banner;
import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyHomeFragment extends BaseFragment2 {

  public final int pageSize = 20;

  FullListView listView;
  DailyArticleAdapter articleAdapter;
  BaseAdapter baseAdapter;
  /**
   * Kept from the latest home payload so a banner click can look up its item by position.
   */
  JSONArray banners;
  int page;
  boolean refreshing;
  /**
   * The combined list given to the adapter: section items first, then explore items, including
   * pages appended by load more.
   */
  JSONArray articles;
  JSONArray topicHotList;
  AutoPlayGallery gallery;
  Banner banner;
  View bannerHeader;

  private void loadHome() {
    HashMap<String, Object> params = TaskParams.buildDailyHomeListParams();
    TaskParams.getInstance(activity).executeTask(params, this);
  }

  /**
   * Requests page `page` with "3" as the last filter argument and the other filters null.
   */
  private void loadMore() {
    HashMap<String, Object> params = TaskParams.dailyFavArticleTypedParams(page, null, null, null, false, "3");
    TaskParams.getInstance(activity).executeTask(params, this);
  }

  private void initList() {
    listView = rootView.findViewById(R.id.listView);
    listView.setScrollbarFadingEnabled(false);
    listView.setVerticalScrollBarEnabled(false);
    listView.setReadmoreText(getString(R.string.refresh_more));
    listView.setReadmoreResource(R.drawable.refresh_animation_list);
    listView.setOnListener(new FullListView.FullListListener() {
      @Override
      public void onRefresh() {
        // After the home data is bound, onTaskResult advances page to 2, so the first load more
        // asks for page 2.
        page = 1;
        refreshing = true;
        loadHome();
      }

      @Override
      public void onLoadMore() {
        refreshing = false;
        loadMore();
      }

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

      }

      @Override
      public void onStateChanged(int state) {

      }
    });
    articleAdapter = new DailyArticleAdapter(activity);
    // Daily Cell Title ONclick
    DailyTopicGalleryCell.TopicGalleryData data = new DailyTopicGalleryCell.TopicGalleryData();
    data.category = DailyCateListActivity.CateType.TopicHot;
    articleAdapter.setItemClickListener(data);
    listView.setAdapter(articleAdapter);
  }

  private void initBanner() {
    bannerHeader = View.inflate(activity, R.layout.layout_list_header_banner, null);
    banner = bannerHeader.findViewById(R.id.banner);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) banner.getLayoutParams();
    int screenWidth = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
    // Height follows screen width at a 170:375 ratio plus 24dp. For example, a 1080 px wide screen
    // gives 1080*170/375 = 489 (integer division), plus 72 px at density 3, for 561 px.
    lp.height = screenWidth * 170 / 375 + DensityUtils.dipToPx(activity, 24.0F);
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    banner.setLayoutParams(lp);

    banner.setAutoPlay(true);
    banner.setDelayTime(5000);
    banner.setIndicatorGravity(5);

    banner.setImageLoader(new BannerImageLoader() {
      @Override
      public void displayImage(Context context, Object path, ImageView imageView) {
        // Returns without loading anything into imageView once the activity reports gone.
        if (CalberioApp.isActivityGone(activity)) {
          return;
        }
        Glide.with(activity).load((String) path)
            .error(R.drawable.bg_banner_null)
            .fallback(R.drawable.bg_banner_null)
            .into(imageView);
      }
    });
    banner.setOnBannerClickListener(new OnBannerClickListener() {
      @Override
      public void onBannerClick(int position) {
        // Ignores clicks when the latest payload had no banners. A position past the end gets null
        // from optJSONObject, which is passed on as it is.
        if (banners == null || banners.length() <= 0) {
          return;
        }

        JSONObject item = banners.optJSONObject(position);
        CommonEventUtil.handleBannerData(activity, item);
      }
    });
  }

  private void bindHomeData(JSONObject data) {
    // Replaced on every bind. When a payload has no banners the banner view is left as it was, but
    // banners may become null, so clicks on the old banner are then ignored.
    banners = data.optJSONArray("banners");
    if (banners != null && banners.length() > 0) {
      List<String> bannerImgs = new ArrayList<>();
      List<String> bannerTitles = new ArrayList<>();
      for (int i = 0; i < banners.length(); i++) {
        bannerImgs.add(banners.optJSONObject(i).optString("img_url"));
        bannerTitles.add(banners.optJSONObject(i).optString("title"));
      }
      // The header goes into the list only once; later refreshes update the same banner in place.
      if (!headerAdded) {
        banner.setImages(bannerImgs);
        banner.setBannerTitles(bannerTitles);
        listView.addHeader(bannerHeader);
        headerAdded = true;
      } else {
        banner.update(bannerImgs, bannerTitles);
      }
      banner.start();
    }
    // Rebuilt from scratch on each home load, which drops any pages appended by earlier load
    // mores.
    articles = new JSONArray();
    JSONArray articlePageList = null;

    if (data.optJSONObject("article_page_list") != null) {
      articlePageList = data.optJSONObject("article_page_list").optJSONArray("list");
      if (articlePageList != null) {
        // A full page suggests more exist: 20 explore items enable load more, 12 disable it. If
        // the payload has no explore list, the previous setting stays.
        listView.setRemoreable(articlePageList.length() >= pageSize);
      }
    }
    if (data.optJSONObject("topic_hot_list") != null) {
      topicHotList = data.optJSONObject("topic_hot_list").optJSONArray("list");
    } else {
      topicHotList = null;
    }

    JSONArray likeArticlePageList = null;
    if (data.optJSONObject("like_article_page_list") != null) {
      likeArticlePageList = data.optJSONObject("like_article_page_list").optJSONArray("list");
    }
    JSONArray mayArticlePageList = null;
    if (data.optJSONObject("may_article_page_list") != null) {
      mayArticlePageList = data.optJSONObject("may_article_page_list").optJSONArray("list");
    }

    if (likeArticlePageList != null && likeArticlePageList.length() > 0) {
      for (int i = 0; i < likeArticlePageList.length(); i++) {
        JSONObject item = likeArticlePageList.optJSONObject(i);
        if (item != null) {
          try {
            // Tags are written into the server's JSON objects in place. In a one-item section only
            // the title tag is set, because the i == 0 branch is taken first.
            if (i == 0) {
              item.put("CATE_TITLE_TAG", getString(R.string.community_gifted_talent));
            } else if (i == likeArticlePageList.length() - 1) {
              item.put("CATE_TITLE_TAG_ID", 1);
              item.put("CATE_BOTTOM_DIVIDER", true);
            }
          } catch (JSONException ex) {
            ex.printStackTrace();
          }

          articles.put(item);
        }
      }
    }
    if (mayArticlePageList != null && mayArticlePageList.length() > 0) {
      for (int i = 0; i < mayArticlePageList.length(); i++) {
        JSONObject item = mayArticlePageList.optJSONObject(i);
        if (item != null) {
          try {
            if (i == 0) {
              item.put("CATE_TITLE_TAG", getString(R.string.community_potential_interests));
            } else if (i == mayArticlePageList.length() - 1) {
              // Id 2 marks the end of the "may" section, as 1 marks the "like" section.
              item.put("CATE_TITLE_TAG_ID", 2);
              item.put("CATE_BOTTOM_DIVIDER", true);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          articles.put(item);
        }
      }
    }

    // Counts only the section items placed before explore; for example, 3 "like" and 4 "may" items
    // give 7.
    sectionCount = articles.length();
    if (articlePageList != null && articlePageList.length() > 0) {
      for (int i = 0; i < articlePageList.length(); i++) {
        JSONObject item = articlePageList.optJSONObject(i);
        if (item != null) {
          try {
            // Explore items get only a title tag on the first item, with no closing divider.
            if (i == 0) {
              item.put("CATE_TITLE_TAG", getString(R.string.community_let_explore));
            }
          } catch (JSONException ex) {
            ex.printStackTrace();
          }
          articles.put(item);
        }
      }
    }

    articleAdapter.setData(articles);
  }


  /**
   * Set once the banner header is in the list, so later binds update the banner instead of adding
   * another header.
   */
  private boolean headerAdded;

  /**
   * Number of leading section items in articles, subtracted when checking load-more results
   * against the server total.
   */
  private int sectionCount;

  private void initView() {
    initBanner();
    initList();
  }

  @Override
  public void onTaskResult(ApiTask.TaskType taskType, Object result) {
    super.onTaskResult(taskType, result);
    if (activity == null) {
      return;
    }
    listView.resetState();
    if (result instanceof Error) {
      showMessage(((Error) result).getMessage());
      return;
    }
    JSONObject data = null;
    if (result instanceof JSONObject) {
      data = (JSONObject) result;
    }
    switch (taskType) {
      case TaskType_GetDailyFavArticleListParams:
        if (data != null) {
          JSONArray array = data.optJSONArray("list");
          // Appends the page to everything shown, and compares the explore item count, section
          // items excluded, with the server total.
          articles = MiscUtils.mergeJsonArrays(articles, array);
          // For example, with sectionCount 7 and 47 items after the merge, 40 explore items
          // against a total of 60 advance page and keep load more on.
          if (articles != null && articles.length() - sectionCount < data.optInt("total")) {
            page++;
            listView.setRemoreable(true);
          } else {
            listView.setRemoreable(false);
          }
          articleAdapter.setData(articles);
        }
        break;
      case TaskType_GetDailyHomeList:
        if (data != null) {
          bindHomeData(data);
          // Advanced only when home data was bound, so it then points at the second explore page.
          page++;
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_daily_article, null);
    rootView.findViewById(R.id.navbar_top).setVisibility(View.GONE);
    // initBanner must run before the first home result arrives, because bindHomeData uses banner
    // and bannerHeader.
    initView();
    listView.startRefresh();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
