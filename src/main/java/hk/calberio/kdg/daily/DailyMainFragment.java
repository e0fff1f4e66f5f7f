/*
 * Shows a header strip of author classes above a paged list of authors, and lets the user follow
 * or unfollow an author from a list row. A refresh first requests the home data and keeps only
 * classes with at least one author. It then resets to page 0 and requests the first author page,
 * while load-more requests the next page and appends it. Every request goes through the
 * UserSession task runner with this fragment as callback, so each reply lands in onTaskResult.
 * There the task type picks the branch, and the shared page, refreshing and selectedAuthor fields
 * tell it how to apply the data.
 */
package hk.calberio.kdg.daily;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.prirario.widget.HorizontalListView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyAuthorAdapter;
import hk.calberio.kdg.adapter.DailyClassAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyMainFragment extends BaseFragment2 {
    FullListView list;
    BaseAdapter authorAdapter;
    /**
     * Raw server arrays; authors holds every author page loaded so far and is the array both the
     * adapter and the follow handler index into.
     */
    JSONArray banners, classes, authors;
    View header;
    BaseAdapter classAdapter;

    /**
     * page is the author page last requested, starting at 0 after each home load; selectedAuthor
     * is the row index whose follow request is in flight.
     */
    int page, selectedAuthor;
    /**
     * True when the next author reply should replace the list rather than be appended to it.
     */
    boolean refreshing;

    /**
     * Must run before initList, which attaches this header; the banner gallery is hidden and the
     * class strip gets 10dp of space above and below.
     */
    private void initHeader() {
        header = View.inflate(activity, R.layout.list_header_daily_main, null);
        header.findViewById(R.id.gallery_banner).setVisibility(View.GONE);
        HorizontalListView class_h = (HorizontalListView) header.findViewById(R.id.listview_tag);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) class_h.getLayoutParams();
        params.bottomMargin = DensityUtils.dpToPx(activity, 10);
        params.topMargin = DensityUtils.dpToPx(activity, 10);
        class_h.setLayoutParams(params);
        classAdapter = new DailyClassAdapter(activity);
        class_h.setAdapter(classAdapter);
        class_h.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // which is the tapped position in classes, the filtered array that was handed to
                // the class adapter.
                JSONObject cls = classes.optJSONObject(which);
                if (cls != null) {
                    // Opens the category list for the tapped class, passing its name and id.
                    Intent intent = DailyCateListActivity.
                            buildIntentWithClass(activity, cls.optString("name"),
                                    cls.optString("id"), DailyCateListActivity.CateType.Author);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Wires pull-to-refresh and load-more to the two request paths, then attaches the author
     * adapter and the header built by initHeader.
     */
    private void initList() {
        list = (FullListView) rootView.findViewById(R.id.listView);
        list.setScrollbarFadingEnabled(false);
        list.setVerticalScrollBarEnabled(false);
        list.setReadmoreText(getString(R.string.refresh_more));
        list.setReadmoreResource(R.drawable.refresh_animation_list);
        list.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int currentState) {

            }

            @Override
            public void onRefresh() {
                // A refresh reloads the home data; that reply then resets page to 0 and fetches
                // the first author page.
                refreshing = true;
                loadHome();
            }

            @Override
            public void onLoadMore() {
                // Load-more appends: page moves forward before the request, and onTaskResult steps
                // it back if the request fails.
                refreshing = false;
                page++;
                loadAuthors();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        authorAdapter = new DailyAuthorAdapter(activity);
        ((DailyAuthorAdapter) authorAdapter).setItemClickListener(new DailyAuthorAdapter.OnAuthorClickListener() {
            @Override
            public void onItemClick(int index, View view) {
                // Ignores taps that arrive before any author page has loaded.
                if (authors == null || authors.length() == 0)
                    return;
                JSONObject a = authors.optJSONObject(index);
                if (a == null)
                    return;
                String authorId = a.optString("id");
                // Remembered so the reply can find the row to toggle; the reply toggles whatever
                // row this index points to when it arrives.
                selectedAuthor = index;
                submitFollow(authorId);
            }
        });
        list.setAdapter(authorAdapter);
        list.addHeader(header);
    }

    private void loadAuthors() {
        // Uses the current page field, so callers set page and refreshing before calling.
        HashMap<String, Object> p = UserSession.buildDailyAuthorListParams(page, null, null, false, false);
        UserSession.getInstance(activity).executeTask(p, this);
    }

    private void loadHome() {
        HashMap<String, Object> p = UserSession.buildDailyHomeListParams();
        p.put("useCache_", true);
        UserSession.getInstance(activity).executeTask(p, this);
    }

    private void submitFollow(String authorId) {
        // Shows a loading dialog; onTaskResult removes it on every reply, success or failure.
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> p = UserSession.dailyFavSubmitUserParams(authorId);
        UserSession.getInstance(activity).executeTask(p, this);
    }

    private void initView() {
        initHeader();
        initList();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);

        // The fragment may be detached when a reply arrives; without this check the view updates
        // below would run with no activity.
        if (activity == null) {
            return;
        }
        activity.removeDialog(BaseActivity.DIALOG_LOADING);

        switch (type) {
            case TaskType_GetDailyFavArticleListParams:
                list.resetState();
                break;
        }
        // A failed load-more (any non-JSONObject reply, null included) undoes its page++, so the
        // next load-more asks for the same page: page 1 becomes 2 on load-more, a failure returns
        // it to 1, and the retry requests 2 again. This runs before the Error return so that path
        // is covered too.
        if (!(result instanceof JSONObject) && type == ApiTask.TaskType.TaskType_GetDailyAuthorListParams && !refreshing) {
            page--;
        }
        // Errors end here after resetting the list's loading state, so no branch below sees them.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            list.resetState();
            return;
        }
        JSONObject res = null;

        if (result instanceof JSONObject) {
            res = (JSONObject) result;
        }

        switch (type) {
            case TaskType_GetDailyHomeList: {
                if (res != null) {
                    banners = res.optJSONArray("banners");
                    // Only classes whose authorcount is above 0 reach the header; counts 3, 0 and
                    // 5 leave two classes.
                    JSONArray clses = res.optJSONArray("class_list");
                    classes = new JSONArray();
                    if (clses != null && clses.length() > 0) {
                        for (int i = 0; i < clses.length(); i++) {
                            JSONObject cls = clses.optJSONObject(i);
                            // ignore empty class
                            if (cls != null && cls.optInt("authorcount") > 0) {
                                classes.put(cls);
                            }
                        }
                    }
                }
                // A home reply, even one without data, starts a fresh author load from page 0 that
                // replaces the current list.
                page = 0;
                refreshing = true;
                loadAuthors();
                classAdapter.setData(classes);
                break;
            }
            case TaskType_GetDailyAuthorListParams:
                if (res != null) {
                    JSONArray author_list = res.optJSONArray("list");
                    // refreshing decides replace versus append; the merged array becomes the new
                    // authors.
                    if (refreshing) {
                        authors = author_list;
                    } else {
                        authors = MiscUtils.mergeJsonArrays(authors, author_list);
                    }
                    // More pages remain while fewer authors are held than the server's total: 20
                    // loaded of 45 keeps load-more on, 45 of 45 turns it off.
                    if (authors != null && authors.length() < res.optInt("total")) {
                        list.setRemoreable(true);
                    } else {
                        list.setRemoreable(false);
                    }
                    authorAdapter.setData(authors);
                    list.resetState();
                }
                break;
            case TaskType_GetDailySubmitFavUserParams:
                if (res != null) {
                    if (authorAdapter != null && authors != null && authors.length() > 0) {
                        JSONObject a = authors.optJSONObject(selectedAuthor);
                        if (a != null) {
                            try {
                                // Flips the local follow state without reloading: "1" becomes "2",
                                // and any other value, a missing one included, becomes "1".
                                a.put("followed", a.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Rebinding the whole array redraws the toggled row.
                        authorAdapter.setData(authors);
                        showToast(res.optString("msg"));
                    }
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built here, and initView must run before startRefresh because the list it
        // creates is the one that receives the refresh.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_daily_article, null);
        initView();

        list.startRefresh();
    }
}
