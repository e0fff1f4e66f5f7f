/*
 * Shows a paged list of comments or collected items for the lesson held in LessonStore, with the
 * page type chosen by the pageType argument given to newInstance. onCreate inflates the layout,
 * reads the arguments and the stored lesson and course objects, shows the add bar for the
 * comment-list page, builds the list, then starts a refresh. The list's refresh and load-more
 * callbacks set page and refreshing, then send a request with this fragment as the result
 * receiver. onTaskResult then replaces or appends the returned records, decides whether more can
 * be loaded, and updates the empty hint and the count text. Comment edit events, and collect
 * events on the collection page, start a new refresh.
 */
package hk.calberio.kdg.belvaria.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.BelvaRiaAddCommentActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.belvaria.weight.CommentItemView;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BelvaRiaCommentFragment extends BaseFragment2 {

    /**
     * Page type 1 sends the user's id as the student id, type 2 shows the add bar, and type 3
     * loads collections and puts rows in collect mode.
     */
    public static final int PAGE_TYPE_MY_COMMENT = 1;  //我的评论
    public static final int PAGE_TYPE_COMMENT_LIST = 2;  //评论列表
    public static final int PAGE_TYPE_MY_COLLECT = 3;  //我的收藏

    private FullListView listView;
    private BaseAdapter adapter;

    private int pageType;
    /**
     * Page numbers start at 1. Refresh resets page to 1, and load-more increments it before the
     * request is sent.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Set true by refresh and false by load-more. onTaskResult reads it to choose between
     * replacing and appending, and to decide whether a failure rolls page back.
     */
    private boolean refreshing;

    private JSONObject belvaRia;
    private JSONObject user;

    /**
     * Holds the records of every page loaded so far, and is the array handed to the adapter.
     */
    private JSONArray comments;

    /**
     * The page type goes into the argument bundle, and initArguments reads it back in onCreate.
     */
    public static BelvaRiaCommentFragment newInstance(int pageType) {
        BelvaRiaCommentFragment fragment = new BelvaRiaCommentFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * pageType falls back to 0 when absent. That matches no page constant, so such a page loads
     * through fetchCommentList with an empty student id and shows no add bar.
     */
    private void initArguments() {
        Bundle arg = getArguments();
        pageType = arg.getInt("pageType", 0);

        // The lesson object supplies the id for both requests and the initial commentNum. The
        // course object's id becomes the student id on my-comment pages.
        belvaRia = LessonStore.getLessonData();
        user = LessonStore.getCourseData();
    }

    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                // The collection page (type 3) loads through fetchCollectList. Every other type loads
                // through fetchCommentList.
                if (pageType == PAGE_TYPE_MY_COLLECT) {
                    fetchCollectList();
                } else {
                    fetchCommentList();
                }
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // page is advanced before the fetch. If the request fails, onTaskResult decrements
                // it again, so the next load-more asks for the same page.
                page++;
                if (pageType == PAGE_TYPE_MY_COLLECT) {
                    fetchCollectList();
                } else {
                    fetchCommentList();
                }
            }
        });

        adapter = new BaseAdapter(activity) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    CommentItemView holder = new CommentItemView(activity, 0);
                    convertView = holder.getItemView();
                }

                // Both new and recycled rows read their holder through getTag, so the item view
                // made above must carry its CommentItemView as its tag.
                CommentItemView holder = (CommentItemView) convertView.getTag();
                // Collect mode is only ever switched on here, never off. pageType is set once in
                // initArguments, so every row of one fragment gets the same mode.
                if (pageType == PAGE_TYPE_MY_COLLECT) {
                    holder.setCollectMode(true);
                }
                holder.bindComment(data, position);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void fetchCollectList() {
        // Asks for block number page, pageSize items long, of collected items for the current
        // lesson id.
        HashMap<String, Object> params = TaskParams.buildActivityCollectListParams(belvaRia.optString("id"), 2, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void fetchCommentList() {
        HashMap<String, Object> params;
        // Only the my-comment page filters by the current user's id. Every other type sends an
        // empty string as the student id.
        String studentId = pageType == PAGE_TYPE_MY_COMMENT ? user.optString("id") : "";
        params = TaskParams.buildActivityCommentListParams(belvaRia.optString("id"), studentId, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void initView() {
        // Only the comment-list page shows the add bar. Its count starts from the lesson's
        // commentNum and is replaced by the response total once a load succeeds.
        if (pageType == PAGE_TYPE_COMMENT_LIST) {
            rootView.findViewById(R.id.add_layout).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.comment_tv)).setText(belvaRia.optString("commentNum"));

            rootView.findViewById(R.id.add_feedback_tv).setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#2F9AF2"), 50));
            rootView.findViewById(R.id.add_feedback_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, BelvaRiaAddCommentActivity.class);
                    intent.putExtra("pageType", BelvaRiaAddCommentActivity.PAGE_TYPE_ADD);
                    startActivityForResult(intent, 101);
                }
            });
        }
    }

    /**
     * Goes through the list view's refresh, the same path that onCreate and the event handler use.
     */
    public void refresh() {
        listView.startRefresh();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object ret) {
        super.onTaskResult(taskType, ret);

        // The list state is reset before the error check, so this runs for failed requests as well
        // as successful ones.
        listView.resetState();

        // A failed load-more undoes onLoadMore's page++. For example, if loading page 3 fails,
        // page drops back to 2 and the next load-more asks for 3 again. A failed refresh leaves
        // page at 1.
        if (!(ret instanceof JSONObject) && !refreshing)
            page--;
        if (ret instanceof Error) {
            showMessage(((Error) ret).getMessage());
            return;
        }

        JSONObject json = null;
        if (ret instanceof JSONObject) {
            json = (JSONObject) ret;
        }

        switch (taskType) {
            case TaskType_DSLA_Activity_Comment_List:
            case TaskType_DSLA_Activity_Collect_List:{
                JSONArray records = json.optJSONArray("records");

                // A refresh replaces the list with the first page. A load-more merges the new
                // records onto those already shown.
                if (refreshing) {
                    comments = records;
                } else {
                    comments = MiscUtils.mergeJsonArrays(comments, records);
                }

                // A full page keeps load-more enabled, and a shorter or missing page turns it off.
                // With pageSize 10, for example, 10 records allow another load but 7 records end
                // paging.
                if (records != null && records.length() >= pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }

                adapter.setData(comments);

                // The empty hint depends on the accumulated list, not on the last page alone.
                if (comments == null || comments.length() == 0) {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }

                ((TextView) rootView.findViewById(R.id.comment_tv)).setText(json.optString("total"));

                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rootView has to exist before the init methods run, because each of them looks up its
        // views in it.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_belvaria_comment, null);

        initArguments();
        initView();
        // initListView creates listView and adapter, so it has to run before startRefresh and
        // before any result arrives.
        initListView();

        // initArguments must run before initView and before the first fetch, because both read
        // pageType and belvaRia.
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        switch ((EventType) msg.type) {
            // A comment edit reloads every page type.
            case Event_DS_Comment_Edit:
                listView.startRefresh();
                break;
            case Event_DS_Collect: {
                // A collect event reloads only the collection page.
                if (pageType == PAGE_TYPE_MY_COLLECT) {
                    listView.startRefresh();
                }
                break;
            }
        }
    }
}
