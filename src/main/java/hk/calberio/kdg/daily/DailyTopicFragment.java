/*
 * Builds a topic list from two chained requests. A refresh first requests the home payload. From
 * it the fragment keeps the banners, the classes that have topics, and the hot-topic list, then
 * resets paging and requests the first page of topics. bindTopicData rebuilds items each time: an
 * optional hot-topic cell first, then followed topics with a title and closing divider, then new
 * topics accumulated across pages. Load more advances page before its request, and onTaskResult
 * rolls it back when that request does not return a JSONObject.
 */
package hk.calberio.kdg.daily;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyTopicAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyTopicFragment extends BaseFragment2 {


  /**
   * The page most recently requested: onLoadMore increments it before sending.
   */
  int page = 1;
  /**
   * True only for the first topic page requested after a home result; onLoadMore clears it so
   * later pages are merged.
   */
  boolean refreshing;
  JSONArray classList;
  JSONArray topicHotList;
  JSONArray banners;
  JSONArray favoriteTopics;
  JSONArray newTopics;
  /**
   * The list given to the adapter, rebuilt from scratch on each topic result.
   */
  JSONArray items = new JSONArray();

  DailyTopicAdapter topicAdapter;
  FullListView listView;

  private void loadHome() {
    HashMap<String, Object> params = TaskParams.buildDailyHomeListParams();
    params.put("useCache_", Boolean.TRUE);
    TaskParams.getInstance(activity).executeTask(params, this);
  }


  private void loadTopics() {
    HashMap<String, Object> params =
      TaskParams.buildDailyClassFilterParams(page, false, false);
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
        // Leaves page and refreshing alone; onTaskResult sets both when the home result arrives,
        // then loads topics.
        loadHome();
      }

      @Override
      public void onLoadMore() {
        refreshing = false;
        // For example, page 2 becomes 3 for this request. If the result is not a JSONObject,
        // onTaskResult sets it back to 2.
        page++;
        loadTopics();
      }

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

      }

      @Override
      public void onStateChanged(int state) {

      }
    });
    topicAdapter = new DailyTopicAdapter(activity);
    listView.setAdapter(topicAdapter);
  }

  public void bindTopicData(JSONObject data) {
      items = new JSONArray();
      // The whole hot-topic list becomes a single entry with CellViewType 1 at the top, taken from
      // the latest home result.
      if (topicHotList != null && topicHotList.length() > 0) {
        JSONObject topics = new JSONObject();
        try {
          topics.put("CellViewType",1);
          topics.put("items", topicHotList);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        items.put(topics);
      }

    // Followed topics come from each topic response and are not paged. A missing list becomes an
    // empty array, so the loop below adds nothing.
    JSONArray favArray = data.optJSONArray("favorite_list");
    if (favArray != null && favArray.length() > 0) {
      favoriteTopics = favArray;
    } else {
      favoriteTopics = new JSONArray();
    }

    for (int i = 0; i < favoriteTopics.length(); i++) {
      JSONObject item = favoriteTopics.optJSONObject(i);
      if (item != null) {
        try {
          if (i == 0) {
            item.put("CATE_TITLE_TAG", getString(R.string.community_topic_followed));
          } else if (i == favoriteTopics.length() - 1) {
            item.put("CATE_TITLE_TAG_ID", 3);
            item.put("CATE_BOTTOM_DIVIDER", true);
          }
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
        items.put(item);
      }
    }
    JSONArray array = data.optJSONArray("list");
    // Only new topics accumulate across pages; a refresh starts them over from this response.
    if (refreshing) {
      newTopics = array;
    } else {
      newTopics = MiscUtils.mergeJsonArrays(newTopics, array);
    }

    // Followed topics are not counted. For example, with total 35, 20 new topics keep load more
    // on, and 35 turn it off.
    if (newTopics != null && newTopics.length() < data.optInt("total")) {
      listView.setRemoreable(true);
    } else {
      listView.setRemoreable(false);
    }

    if (newTopics != null && newTopics.length() > 0) {
      for (int i = 0; i < newTopics.length(); i++) {
        JSONObject item = newTopics.optJSONObject(i);
        if (item != null) {
          try {
            // On merged pages the first item keeps its title tag from the earlier bind, since the
            // same object is reused.
            if (i == 0) {
              item.put("CATE_TITLE_TAG", getString(R.string.community_topic_new));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          items.put(item);
        }
      }
    }
    topicAdapter.setData(items);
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
    // For topic results this runs before the error check, so a failed load more is undone even
    // when an Error is shown. A failed first page keeps page at 1.
    if (taskType == ApiTask.TaskType.TaskType_GetDailyClassListParams) {
      listView.resetState();
      if (!(result instanceof JSONObject) && !refreshing) {
        page--;
      }
    }

    if (result instanceof Error) {
      showMessage(((Error) result).getMessage());
      listView.resetState();
      return;
    }
    JSONObject data = null;
    if (result instanceof JSONObject) {
      data = (JSONObject) result;
    }
    switch (taskType) {
      case TaskType_GetDailyClassListParams:
        if (data != null) {
          bindTopicData(data);
        }
        break;
      case TaskType_GetDailyHomeList:
        if (data != null) {
          banners = data.optJSONArray("banners");
          JSONArray cats = data.optJSONArray("class_list");
          classList = new JSONArray();
          if (cats != null && cats.length() > 0) {
            for (int i = 0; i < cats.length(); i++) {
              JSONObject item = cats.optJSONObject(i);
              // Only classes whose topiccount is above zero are kept.
              if (item != null && item.optInt("topiccount") > 0) classList.put(item);

            }
          }

          if (data.optJSONObject("topic_hot_list") != null) {
            topicHotList = data.optJSONObject("topic_hot_list").optJSONArray("list");
          } else {
            topicHotList = null;
          }
        }
        // Also reached when the home result is not a JSONObject (an Error has already returned),
        // so topics still load with the previous hot list.
        this.page = 1;
        this.refreshing = true;
        loadTopics();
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

    initView();
    // Needs initView first, since listView is assigned there.
    listView.startRefresh();
  }


}
