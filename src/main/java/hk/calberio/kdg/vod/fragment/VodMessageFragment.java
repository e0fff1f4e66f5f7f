/*
 * Shows video messages in a paged list, passing the isRead argument with every list request.
 * refresh sets page 1 and marks the next result as a replacement, while loadNextPage moves to the
 * following page and marks the result for merging. onTaskResult either replaces or extends
 * messages and rolls the page back when a load-more request fails. Tapping a row's detail button
 * opens the player or the programme detail according to data_type, reports the message as read to
 * the server, and marks it read locally after 200 ms. The page, refreshing and messages fields
 * carry state between the request methods and onTaskResult.
 */
package hk.calberio.kdg.vod.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.calberio.kdg.vod.VodProgrammeDetailActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ExpandableLayout;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodMessageFragment extends BaseFragment2 {
    private FullListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;

    /**
     * Taken from the arguments in onCreate and passed unchanged into every list request.
     */
    private int isRead;

    /**
     * Decides whether the next list result replaces or extends messages, and whether a failed
     * result rolls page back.
     */
    private boolean refreshing;
    /**
     * One-based page number; pageSize also decides, in onTaskResult, whether more pages may exist.
     */
    private int page = 1;
    private int pageSize = 10;

    /**
     * Every page received since the last refresh; the adapter is given this array after each list
     * result.
     */
    private JSONArray messages;

    public static VodMessageFragment newInstance(int type) {
        VodMessageFragment fragment = new VodMessageFragment();
        Bundle args = new Bundle();
        args.putInt("isRead",type);
        fragment.setArguments(args);
        return fragment;
    }

    private void requestMessages(){
        HashMap<String, Object> params = TaskParams.buildVideoMessageListParams(isRead, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Its result reaches onTaskResult too, which only resets the list state for it because the
     * switch handles the list type alone.
     */
    private void markRead(String id,String userId,String studentUserId){
        HashMap<String, Object> params = TaskParams.buildVideoMessageReadStatusParams(id,userId,studentUserId);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void refresh() {
        page = 1;
        refreshing = true;
        requestMessages();
    }

    /**
     * The page is advanced before the request, so a failure has to undo it: page 2 becomes 3, and
     * a failed response brings it back to 2.
     */
    private void loadNextPage(){
        page++;
        refreshing = false;
        requestMessages();
    }

    private void initView() {
        emptyView = rootView.findViewById(R.id.null_tv);

        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                loadNextPage();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onStateChanged(int state) {

            }
        });

        adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Rows are reused, so every view below is set again for each position instead of
                // keeping a recycled row's state.
                if(view == null) view = LayoutInflater.from(activity).inflate(R.layout.item_vod_message, null);

                final JSONObject jsonObject = items.optJSONObject(position);
                final JSONObject user = jsonObject.optJSONObject("user");

                View contentLayout = view.findViewById(R.id.content_layout);
                contentLayout.setBackground(ShapeDrawables.createStrokedDrawable(activity, 5, Color.WHITE, Color.parseColor("#ededed"), 1));

                TextView seeDetailTv = view.findViewById(R.id.see_detail_tv);
                seeDetailTv.setBackground(ShapeDrawables.createStrokedDrawable(activity, 2, Color.TRANSPARENT, Color.parseColor("#08b8bf"), 1));
                seeDetailTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;

                        // Types 11 and 12 open the player with a JSON string holding only the
                        // dataId as "id"; type 13 opens the programme detail with dataId as an
                        // "id" extra. Any other type leaves intent null, so the tap does nothing
                        // and no read status is sent.
                        switch (jsonObject.optInt("data_type")){
                            case 11:
                            case 12:
                                //播放器界面
                                try {
                                    JSONObject jsonObject1 = new JSONObject();
                                    jsonObject1.put("id",jsonObject.optString("dataId"));
                                    intent = new Intent(getActivity(), SuperPlayerActivity.class);
                                    intent.putExtra("data",jsonObject1.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 13:
                                //节目详情
                                intent = new Intent(getActivity(), VodProgrammeDetailActivity.class);
                                intent.putExtra("id",jsonObject.optString("dataId"));
                                break;
                        }
                        if(intent != null){

                            startActivity(intent);
                            // Read status needs the row's user object for its userId and
                            // studentUserId, so rows without one open the screen but are never
                            // marked.
                            if(user != null){
                                markRead(jsonObject.optString("id"),user.optString("userId"),user.optString("studentUserId"));

                                // The flag is set on the same user object held in messages after
                                // 200 ms without waiting for the server's answer, and
                                // notifyDataSetChanged then hides the row's read dot.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            user.put("isRead",true);
                                            notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, 200);
                            }
                        }
                    }
                });

                ImageView image = (ImageView) view.findViewById(R.id.message_image);
                // Player-type messages (11 and 12) show no image; every other type loads "img"
                // with a placeholder drawable.
                if(jsonObject.optInt("data_type") == 11 || jsonObject.optInt("data_type") == 12){
                    image.setVisibility(View.GONE);
                }else{
                    image.setVisibility(View.VISIBLE);
                    ImageLoaderHelper.displayRoundedCorner(jsonObject.optString("img"), image, 0, R.drawable.bg_banner_null);
                }

                ExpandableLayout contentTv = view.findViewById(R.id.text_content);
                contentTv.setTextGravity(Gravity.LEFT);
                contentTv.setBackgroundColor(Color.WHITE);
                contentTv.setTextColor(Color.parseColor("#282828"));
                contentTv.setVisibility(View.VISIBLE);
                contentTv.setIsPush(true);
                contentTv.setTextGravity(Gravity.LEFT);
                contentTv.setText(jsonObject.optString("content"));

                TextView resumeTv = view.findViewById(R.id.channel_resume_tv);
                // Shows the creation time as a relative timestamp, a space, then the file name.
                resumeTv.setText(MiscUtils.formatRelativeTimestamp(activity, jsonObject.optString("create_time"))+" "+jsonObject.optString("fileName"));

                if(user != null){
                    View readDot = view.findViewById(R.id.read_dot);
                    if(user.optBoolean("isRead")){
                        readDot.setVisibility(View.GONE);
                    }else{
                        readDot.setVisibility(View.VISIBLE);
                    }
                }

                // Only the first row shows the top divider.
                if(position == 0){
                    view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.top_line).setVisibility(View.GONE);
                }

                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Reset for every task result, including read-status replies.
        listView.resetState();
        // A list result that is not a JSONObject during load-more undoes the page increment from
        // loadNextPage; refresh results leave page at 1.
        if(!(result instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_Video_Message_List && !refreshing)
            page--;
        if(result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) json = (JSONObject)result;
        if(json == null) return;

        switch (taskType) {
            case TaskType_Video_Message_List:
                JSONArray dataArray = json.optJSONArray("data");
                // A refresh replaces the accumulated array outright, dropping older pages;
                // load-more merges the new page onto it.
                if(refreshing){
                    messages = dataArray;
                }else{
                    messages = MiscUtils.mergeJsonArrays(messages, dataArray);
                }

                // Load-more stays on only when the received page holds exactly pageSize (10)
                // items. Any other count, including a null array, turns it off.
                if(null != dataArray && dataArray.length() == pageSize){
                    listView.setRemoreable(true);
                }else{
                    listView.setRemoreable(false);
                }
                listView.resetState();
                adapter.setData(messages);

                // The empty text shows when messages is null or has no entries, which covers a
                // refresh whose "data" array is missing.
                if(null != messages && messages.length() > 0) {
                    emptyView.setVisibility(View.GONE);
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before initView and startRefresh so the first request already carries it.
        isRead = getArguments().getInt("isRead");
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_message, null);
        initView();
        // Only the listener's onRefresh and onLoadMore call the request methods here, so the first
        // page depends on this refresh reaching onRefresh.
        listView.startRefresh();
    }
}
