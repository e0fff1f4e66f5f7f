/*
 * Shows a paged article list for the one class id passed in the fragment arguments. onCreate reads
 * the id, builds the list and starts a refresh. The list's refresh and load-more callbacks both
 * send a request through loadClassArticles for the current page, with this fragment receiving the
 * result. onTaskResult replaces or appends the returned "list" depending on refreshing. It then
 * advances page while fewer articles are held than the server's "total", and hands the whole array
 * to the adapter.
 */
package hk.calberio.kdg.daily;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.widget.daily.DailyTopicGalleryCell;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyArticleListFragment extends BaseFragment2 {

  public final int pageSize = 20;

  FullListView listView;
  DailyArticleAdapter articleAdapter;
  /**
   * Next page to request. Refresh resets it to 1, and it is advanced only after a result shows
   * more items remain.
   */
  int page;
  /**
   * Chooses whether the next result replaces articles (true) or is merged after them (false).
   */
  boolean refreshing;
  JSONArray  articles;
  String classId;

  private void loadClassArticles() {
    // With no class id no request is sent, so onTaskResult is not reached for this refresh or load
    // more.
    if(classId == null || classId.length() == 0 ) return;

    HashMap<String, Object> params =
      TaskParams.dailyFavArticleTypedParams(page, null, classId, null, false, null);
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
        // A refresh restarts at page 1 and marks the coming result to replace the list instead of
        // extending it.
        page = 1;
        refreshing = true;
        loadClassArticles();
      }

      @Override
      public void onLoadMore() {
        // page is not changed here; onTaskResult already advanced it after the previous page
        // arrived.
        refreshing = false;
        loadClassArticles();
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

  /**
   * The id is stored under "classID", the same key onCreate reads back.
   */
  public static DailyArticleListFragment newInstance(String classID) {

    DailyArticleListFragment fragment = new DailyArticleListFragment();
    Bundle args = new Bundle();
    args.putString("classID", classID);
    fragment.setArguments(args);
    return fragment;
  }

  private void initView() {
    initList();
  }

  @Override
  public void onTaskResult(ApiTask.TaskType taskType, Object result) {
    super.onTaskResult(taskType, result);
    if (activity == null) {
      return;
    }
    // Called before the error check, so it also runs for failed results.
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
          if (refreshing) {
            articles = array;
          } else {
            articles = MiscUtils.mergeJsonArrays(articles, array);
          }

          // For example, with total 45, the first page leaves 20 articles (20 < 45): page becomes
          // 2 and more can load. After the third page 45 are held, so load more is turned off. A
          // missing "list" on refresh leaves articles null, which also turns it off.
          if (articles != null && articles.length() < data.optInt("total")) {
            page++;
            listView.setRemoreable(true);
          } else {
            listView.setRemoreable(false);
          }
          articleAdapter.setData(articles);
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

    if (getArguments() != null) {
      classId = getArguments().getString("classID");
    }

    initView();
    // Needs initView to have run first, since listView is only assigned there.
    listView.startRefresh();
  }


}
