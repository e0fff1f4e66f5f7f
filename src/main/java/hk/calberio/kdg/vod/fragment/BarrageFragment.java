/*
 * Shows the comment list for one video and lets the user sort it, filter it, and reply to, like or
 * delete entries. Every action builds a parameter map through TaskParams and runs it with this
 * fragment as the callback, so every server answer returns through onTaskResult, which dispatches
 * on the task type. Paging (pageIndex, pageSize), sort order (sortType) and the filter switch
 * (meFilterType) are fields read when a request is built, so a UI change sets them first and then
 * calls refresh to reload from page 1. Reply and delete requests store their target id in a field
 * before sending, so the result handler can find the matching row.
 */
package hk.calberio.kdg.vod.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.calberio.kdg.vod.adapter.BarrageReplyAdapter;
import hk.calberio.kdg.vod.dialog.ReplyDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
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

//评论列表
public class BarrageFragment extends BaseFragment2 implements  SuperPlayerActivity.KeyboardListener{
    private TextView nullView;
    private TextView speakSortView;
    private TextView vodTimeSortView;
    private YCRefreshView refreshView;
    private ImageView isMeImage;
    /**
     * Read only in initView, where it is handed to the adapter's mine filter.
     */
    private boolean isMe;
    /**
     * Sent with each list request; updateSortUi draws the matching tab black at 15dip.
     */
    private int sortType = 1;//1:speak_sort_tv   2:vodtime_sort_tv
    /**
     * Rows asked for per request; a result shorter than this ends load-more.
     */
    private int pageSize = 10;
    /**
     * Next 1-based page to request; refresh resets it to 1 and each list result advances it by
     * one.
     */
    private int pageIndex = 1;
    private BarrageReplyAdapter adapter;
    private String videoId;
    private ReplyDialog replyDialog;//回复弹出框
    /**
     * Only the latest id is kept, so a reply result is attached to whichever id was set last.
     */
    private String replyBarrageId;
    /**
     * Only the latest id is kept, so a delete result removes the row matching the id set last.
     */
    private String deleteBarrageId;
    private int meFilterType=2;//isme_image开关状态 1:关 2:开


    /**
     * Stores the video id under "id" and the creator id under "createUserId". onCreate and
     * initView read them back from the arguments, so the fragment needs these keys set before it
     * is created.
     */
    public static BarrageFragment newInstance(String id, String createUserId) {
        BarrageFragment fragment = new BarrageFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("createUserId",createUserId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requests the page given by pageIndex with the current sort and filter; the list result is
     * handled in onTaskResult.
     */
    private void loadBarrages() {
        HashMap<String, Object> params = TaskParams.buildVideoBarrageReplyListParams(videoId,sortType,pageSize,pageIndex,meFilterType);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Records the id before sending so the delete result can find and remove that row.
     */
    private void deleteBarrage(String id) {
        deleteBarrageId = id;
        HashMap<String, Object> params = TaskParams.buildDeleteBarrageParams(id);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Records the id before sending so the returned reply can be attached to that row.
     */
    private void replyBarrage(String id, String text){
        replyBarrageId = id;
        HashMap<String, Object> params = TaskParams.videoReplyBarrageParams(id,text);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Used for the like action, which passes the comment's creator id as the text argument.
     */
    private void sendBarrage(String id, String text){
        HashMap<String, Object> params = TaskParams.buildVideoUnderstandParams(id,text);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Shows the spinner and reloads from page 1; the next list result clears the adapter because
     * pageIndex is 1.
     */
    private void refresh() {
        refreshView.setRefreshing(true);
        pageIndex = 1;
        loadBarrages();
    }

    /**
     * Flips between 1 and 2. For example, the starting value 2 (on) becomes 1 and the switch shows
     * the off image. The list is then reloaded so the request carries the new filter.
     */
    private void toggleMe() {
        int i = meFilterType == 1 ? 2 : 1;
        meFilterType = i;
        if (i == 1) {
            isMeImage.setImageResource(R.drawable.bg_vod_switch_off);
        } else {
            isMeImage.setImageResource(R.drawable.bg_vod_switch_on);
        }
        refresh();
    }

    /**
     * Highlights the selected sort tab and dims the other one. It then reloads, because the order
     * has changed.
     */
    private void updateSortUi(){
        if(sortType == 1){
            speakSortView.setTextColor(Color.parseColor("#000000"));
            speakSortView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            vodTimeSortView.setTextColor(Color.parseColor("#646464"));
            vodTimeSortView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        }else{
            speakSortView.setTextColor(Color.parseColor("#646464"));
            speakSortView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            vodTimeSortView.setTextColor(Color.parseColor("#000000"));
            vodTimeSortView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        }
        refresh();
    }

    /**
     * Binds views and listeners; it has to run before refresh, which uses refreshView and adapter.
     */
    private void initView() {
        nullView = (TextView) rootView.findViewById(R.id.null_tv);
        speakSortView = (TextView) rootView.findViewById(R.id.speak_sort_tv);
        speakSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set before updateSortUi so that its reload sends the new order.
                sortType = 1;
                updateSortUi();
            }
        });

        vodTimeSortView = (TextView) rootView.findViewById(R.id.vodtime_sort_tv);
        vodTimeSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = 2;
                updateSortUi();
            }
        });

        isMeImage = (ImageView) rootView.findViewById(R.id.isme_image);
        isMeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMe();
            }
        });

        refreshView = (YCRefreshView)rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));

        // The like, reply and delete callbacks below route each row action back into this
        // fragment's requests.
        adapter = new BarrageReplyAdapter(activity,getArguments().getString("createUserId"));
        adapter.setFilterMine(isMe);
        adapter.setReplyListener(new BarrageReplyAdapter.ReplyActionListener() {
            @Override
            public void onReply(String barrageId,String username) {
                showReplyDialog(barrageId, username);
            }
            @Override
            public void onLike(String barrageId, String creatorId) {
                sendBarrage(barrageId, creatorId);
            }
            @Override
            public void onDelete(String barrageId) {
                // Delete asks for confirmation first; cancelling does nothing.
                showDialogMessage(getString(R.string.vod_tips1), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        deleteBarrage(barrageId);
                    }
                },new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });
        refreshView.setAdapterWithProgress(adapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets to page 1 and reloads, like refresh but without setting
                // the spinner itself.
                pageIndex = 1;
                loadBarrages();
            }
        });
        adapter.setMore(R.layout.view_more, new RecyclerArrayAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Uses the current pageIndex, which already points one past the last page
                // received.
                loadBarrages();
            }
        });

        // Adds an empty full-width header row, 58dp tall, above the comments.
        adapter.addHeader(new RecyclerArrayAdapter.ViewHolderCallback() {
            @Override
            public View onCreateView(ViewGroup parent) {
                View view = new View(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(activity,58));
                view.setLayoutParams(params);
                return view;
            }
            @Override
            public void onBindView(View headerView) {

            }
        });
    }



    @Override
    public void onEventMainThread(EventMessage message){
        super.onEventMainThread(message);

        // An Event_Video_Barrage event reloads the list from page 1; other types get only the base
        // handling.
        EventType type = (EventType)message.type;
        switch (type){
            case Event_Video_Barrage:
                refresh();
                break;
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object object) {
        super.onTaskResult(type, object);
        // The spinner is stopped for every result, including errors and non-JSON results.
        refreshView.setRefreshing(false);
        // Errors show their message and leave the list unchanged.
        if(object instanceof Error){
            showMessage(((Error) object).getMessage());
            return;
        }
        JSONObject json = null;
        if(object instanceof JSONObject){
            json = (JSONObject)object;
        }
        if(json == null){
            return;
        }
        switch (type){
            case TaskType_Video_Barrage_Reply_List:
            {
                List<JSONObject> jsonObjectList = new ArrayList<>();
                JSONArray jsonArray = json.optJSONArray("results");
                // A missing results array is treated as an empty page.
                for (int j = 0; jsonArray != null && j < jsonArray.length(); j++) {
                    jsonObjectList.add(jsonArray.optJSONObject(j));
                }
                // Page 1 replaces the list; later pages are appended.
                if(pageIndex == 1){
                    adapter.clear();
                }
                adapter.addAll(jsonObjectList);
                pageIndex++;
                // With pageSize 10, pages of 10, 10 and 4 rows leave pageIndex at 4 and stop
                // load-more after the third page, since 4 < 10.
                if(jsonObjectList.size() < pageSize){
                    adapter.stopMore();
                }
                // The empty view follows the adapter's total row count, not the size of this page.
                if(adapter.getAllData().size() == 0){
                    nullView.setVisibility(View.VISIBLE);
                }else {
                    nullView.setVisibility(View.GONE);
                }
            }
                break;
            case TaskType_Video_ReplyBarrage:
            {
                // Appends the returned reply object to the replyList of each row whose id matches,
                // then redraws, without reloading.
                List<JSONObject> data = adapter.getAllData();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).optString("id").equals(replyBarrageId)) {
                        data.get(i).optJSONArray("replyList").put(json);
                    }
                }
                adapter.notifyDataSetChanged();
            }
                break;
            case TaskType_Video_DeleteBarrage:
            {
                // Removes from the adapter the row whose id matches deleteBarrageId.
                List<JSONObject> data = adapter.getAllData();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).optString("id").equals(deleteBarrageId)) {
                        String id = data.get(i).optString("id");
                        String content = data.get(i).optString("pointTime");
                        adapter.remove(data.get(i));
                    }
                }
            }
                break;
            case TaskType_Video_SendBarrage:
                // A send result reloads the whole list from page 1.
                refresh();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // videoId has to be read before refresh, which sends it, and initView has to run before
        // refresh.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_raisehand, null);
        videoId = getArguments().getString("id");
        initView();
        refresh();
    }

    /**
     * Affects the adapter only if called before onCreate runs initView.
     */
    public void setIsMe(boolean isMe){
        this.isMe = isMe;
    }

    @Override
    public void onShown(int keyboardheight) {

    }

    @Override
    public void onHidden() {
        // Closing the keyboard also closes an open reply dialog.
        if(replyDialog != null && replyDialog.isShowing()){
            replyDialog.dismiss();
        }
    }

    public void showReplyDialog(String barrageId, String username) {
        // A new dialog is made for each reply and kept in replyDialog so that onHidden can dismiss
        // it.
        replyDialog = new ReplyDialog(activity);
        replyDialog.setHint(getString(R.string.vod_answer) + " " + username).setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text is ignored and the dialog stays open.
                if (TextUtils.isEmpty(replyDialog.getText())) {
                    return;
                }
                replyBarrage(barrageId, replyDialog.getText());
                replyDialog.dismiss();
            }
        }).show();
    }

}
