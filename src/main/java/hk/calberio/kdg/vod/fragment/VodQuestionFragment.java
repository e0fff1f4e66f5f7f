/*
 * Loads the questions for one id into a pull-to-refresh list and builds a header summarizing reply
 * counts, with wording chosen by accountState and answerMode. Requests are sent on creation, on
 * pull refresh, after a reply result, and on the Event_Video_Question event. Each list result
 * creates a fresh adapter, attaches the click handler and header to it, and fills it.
 * scrollPosition records the clicked row so that a reload which does not reset it returns there.
 * answerMode is read when the adapter is built and when the header binds, so setAnswerMode affects
 * only results that arrive after it is called.
 */
package hk.calberio.kdg.vod.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.adapter.VodQuestionAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问答
 */
public class VodQuestionFragment extends BaseFragment2 {
    private YCRefreshView refreshView;
    private TextView emptyView;

    private VodQuestionAdapter adapter;

    private String questionId;

    /**
     * Counts copied from each list response and read only by the header binding; missing keys
     * become 0 through optInt.
     */
    private int replyTotalCount;
    private int replyUserCount;
    private int questionReplyCount;
    /**
     * Keeps the previous count when a response has no "list" array, since it is only updated when
     * the array exists.
     */
    private int listSize;
    private boolean answerMode;

    private OnQuestionClickListener clickListener;

    /**
     * Row of the last question click, reused to scroll after the next reload and then set back to
     * 0.
     */
    private int scrollPosition;

    public static VodQuestionFragment newInstance(String id) {
        VodQuestionFragment fragment = new VodQuestionFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves scrollPosition alone, so reloads after a reply or an event return to the clicked row,
     * while refreshData and the pull listener reset it to 0 first.
     */
    private void requestQuestions() {
        HashMap<String, Object> params = TaskParams.buildVideoQuestionListParams(questionId);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void refreshData() {
        scrollPosition = 0;
        refreshView.setRefreshing(true);
        requestQuestions();
    }

    /**
     * No adapter is set here; the list only gets one when the first question result arrives.
     */
    private void initView() {
        emptyView = rootView.findViewById(R.id.null_tv);

        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
    }

    public void setClickListener(OnQuestionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAnswerMode(boolean answerMode) {
        this.answerMode = answerMode;
    }

    public interface OnQuestionClickListener {
        void onClick(JSONObject data);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        // Results that arrive once activity is null are dropped before any view is touched.
        if (activity == null) return;

        refreshView.setRefreshing(false);

        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) json = (JSONObject) result;
        if (json == null) return;

        switch (taskType) {
            case TaskType_Video_Question_List:
                JSONArray listArray = json.optJSONArray("list");
                replyTotalCount = json.optInt("replyTotalCount");
                replyUserCount = json.optInt("replyUserCount");
                questionReplyCount = json.optInt("questionReplyCount");
                if (listArray != null)
                    listSize = listArray.length();

                List<JSONObject> list = new ArrayList<>();
                if (listArray != null && activity != null) {
                    for (int i = 0; i < listArray.length(); i++) {
                        list.add(listArray.optJSONObject(i));
                    }
                }

                // The adapter is rebuilt on every list result, so its click listener, refresh
                // listener and header are attached again each time.
                adapter = new VodQuestionAdapter(activity);
                adapter.setShowAnswer(answerMode);
                refreshView.setAdapter(adapter);

                refreshView.setAdapterWithProgress(adapter);
                refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        scrollPosition = 0;
                        requestQuestions();
                    }
                });

                adapter.setOnQuestionClickListener(new VodQuestionAdapter.OnQuestionClickListener() {
                    @Override
                    public void onItemClick(JSONObject data, int position) {
                        // The row is recorded only when an outside listener is set, so without one
                        // clicks neither scroll nor notify.
                        if(clickListener != null) {
                            scrollPosition = position;
                            clickListener.onClick(data);
                        }
                    }
                });

                adapter.addAll(list);

                // For example, clicking row 5 and then receiving a reply result reloads the list,
                // scrolls back to row 5, and sets the field to 0 for the following loads.
                refreshView.scrollToPosition(scrollPosition);
                scrollPosition = 0;

                adapter.removeAllHeaders();
                adapter.addHeader(new RecyclerArrayAdapter.ViewHolderCallback() {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        return LayoutInflater.from(activity).inflate(R.layout.layout_question_head,null);
                    }

                    @Override
                    public void onBindView(View headerView) {
                        TextView replyNumTv = headerView.findViewById(R.id.reply_num_tv);
                        TextView replyTryTv = headerView.findViewById(R.id.reply_try_tv);

                        // When accountState is 1, replyNumTv shows the question count (listSize)
                        // and replyTryTv shows the total tries, preceded by the replied-user count
                        // in answer mode. Otherwise replyNumTv shows answered over total, such as
                        // 3 answered of 8 giving "3/8", and replyTryTv shows the total tries.
                        if(accountState == 1) {
                            if(answerMode) {
                                replyTryTv.setText(Html.fromHtml("<font color='#00ade1'>" + replyUserCount+"</font> "+getString(R.string.vod_replyed_num)
                                        + "，"+getString(R.string.vod_common_try) + " <font color='#00ade1'>" + replyTotalCount + "</font> "+getString(R.string.vod_ci)));
                            }else {
                                replyTryTv.setText(Html.fromHtml(getString(R.string.vod_common_try) + " <font color='#00ade1'>" + replyTotalCount + "</font> "+getString(R.string.vod_ci)));
                            }
                            replyNumTv.setText(Html.fromHtml(getString(R.string.vod_common) + " <font color='#00ade1'>" + listSize + "</font> "+getString(R.string.vod_ti)));
                        }else {
                            replyNumTv.setText(Html.fromHtml(getString(R.string.vod_replyed) + " <font color='#00ade1'>" + (questionReplyCount + "/" + listSize) + "</font> "+getString(R.string.vod_ti)));
                            replyTryTv.setText(Html.fromHtml(getString(R.string.vod_reply_try) + " <font color='#00ade1'>" + replyTotalCount + "</font> "+getString(R.string.vod_ci)));
                        }
                    }
                });

                // The empty text follows the number of questions now in the adapter.
                if(adapter.getAllData().size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }

                break;

            // A reply result reloads the questions without resetting scrollPosition, so the list
            // returns to the answered row.
            case TaskType_Video_ReplyQuestion:
                //回答问题
                requestQuestions();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_question, null);

        // Must be set before refreshData, which sends it with the first request.
        questionId = getArguments().getString("id");
        initView();
        refreshData();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        // An Event_Video_Question event reloads the list and keeps the stored scroll position.
        switch ((EventType) msg.type) {
            case Event_Video_Question:
                requestQuestions();
                break;
        }
    }
}
