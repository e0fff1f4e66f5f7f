/*
 * Shows the current lesson's collected videos as a paged pull-to-refresh list; each row shows a
 * cover, duration, title, user name and a collect toggle. onRefresh and onLoadMore set page and
 * reloading before requestList, and onTaskResult replaces or extends videoList and hands it to
 * videoAdapter. Tapping the toggle flips isCollect on the row's record at once and sends a request
 * without this fragment as its listener. Tapping a row whose file still exists opens the viewer
 * with just that item, and an Event_DS_Collect event reloads from page 1.
 */
package hk.calberio.kdg.belvaria.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.photoviewer.PhotoViewerActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * 收藏视频
 */

public class CollectVideoFragment extends BaseFragment2 {
    private FullListView listView;
    private BaseAdapter videoAdapter;
    /**
     * True for a refresh so the reply replaces videoList; false for load-more, whose reply is
     * appended.
     */
    private boolean reloading;
    private int page=1;
    /**
     * A page of fewer than 20 records is treated as the last one.
     */
    private int pageSize=20;
    private JSONArray videoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_belvaria_collect_video, null);
        initList();
        // Triggers the first load through onRefresh, so page 1 is fetched with reloading set.
        listView.startRefresh();
    }

    private void initList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int positon, long id) {

            }
            @Override
            public void onRefresh() {
                reloading = true;
                page=1;
                requestList();
            }
            @Override
            public void onLoadMore() {
                reloading = false;
                // Raised before the request; onTaskResult steps it back if the load fails.
                page++;
                requestList();
            }
            @Override
            public void onStateChanged(int state) {
            }
        });
        listView.setAdapter(videoAdapter = new BaseAdapter(activity) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if(convertView==null){
                    convertView=View.inflate(activity, R.layout.item_ds_collect_video,null);
                }

                TextView deletedTv=(TextView) convertView.findViewById(R.id.deleted_tv);
                deletedTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#D9DDE1"), 8));
                ImageView coverImg=(ImageView) convertView.findViewById(R.id.cover_img);
                TextView videoTimeTv=(TextView) convertView.findViewById(R.id.video_time_tv);
                TextView titleTv=(TextView) convertView.findViewById(R.id.title_tv);
                TextView timeTv=(TextView) convertView.findViewById(R.id.time_tv);
                ImageView collectImg=(ImageView) convertView.findViewById(R.id.collect_img);

                final JSONObject item=data.optJSONObject(position);
                // status 1 means the video still exists; otherwise the cover and duration are
                // hidden and a deleted title replaces the file name.
                int status=item.optInt("status");
                if(status==1){
                    coverImg.setVisibility(View.VISIBLE);
                    videoTimeTv.setVisibility(View.VISIBLE);
                    deletedTv.setVisibility(View.GONE);
                    // Loads the cover with 8dp rounded corners, showing bg_article_null as the
                    // fallback image.
                    ImageLoaderHelper.displayRoundedCorner(item.optString("coverImg"),coverImg,DensityUtils.dp2px(activity,8.0F),R.drawable.bg_article_null);
                    videoTimeTv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#55000000"),20));
                    videoTimeTv.setText(item.optString("duration"));
                    titleTv.setText(item.optString("fileName"));
                }else{
                    coverImg.setVisibility(View.GONE);
                    videoTimeTv.setVisibility(View.GONE);
                    deletedTv.setVisibility(View.VISIBLE);
                    titleTv.setText(R.string.ds_video_delete);
                }
                // timeTv shows the record's userName for both valid and deleted rows.
                timeTv.setText(item.optString("userName"));

                // Captured when the row is bound; because notifyDataSetChanged rebinds the row
                // after a toggle, the next tap sees the new value.
                boolean collected=item.optInt("isCollect")==1?true:false;
                if(collected){
                    collectImg.setImageResource(R.drawable.icon_ds_collect_pre);
                }else{
                    collectImg.setImageResource(R.drawable.icon_ds_collect_nor);
                }
                collectImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // The record is changed before the request is sent, so the icon
                            // switches at once whatever the server replies.
                            if(collected){
                                item.put("isCollect",0);
                            }else{
                                item.put("isCollect",1);
                            }
                            notifyDataSetChanged();
                            // Uses the record's own activityId, not LessonStore's, passes code 4
                            // with the new isCollect value, and passes null as the result
                            // listener.
                            HashMap<String, Object> params=TaskParams.buildActivityCollectParams(item.optString("activityId"),4,item.optString("id"),item.optInt("isCollect"));
                            TaskParams.getInstance(activity).executeTask(params,null);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //文件有效才可以预览
                        if(item.optInt("status")!=1){
                            return;
                        }
                        //预览图片
                        Intent intent = new Intent(activity, PhotoViewerActivity.class);//显示图片
                        // Only the tapped video is passed, so the viewer gets a one-item list
                        // opened at position 0.
                        ArrayList<DSMediaBean> list = new ArrayList<>();
                        JSONObject media = data.optJSONObject(position);
                        DSMediaBean bean = new DSMediaBean();
                        bean.setId(media.optString("id"));
                        bean.setUrl(media.optString("url"));
                        bean.setCoverFlagNum(media.optInt("sort"));
                        bean.setCover(media.optInt("isCover") == 1 ? true : false);
                        bean.setCollected(media.optInt("isCollect") == 1 ? true : false);
                        bean.setDataType(media.optInt("dataType"));
                        bean.setFileName(media.optString("fileName"));
                        bean.setDuration(media.optString("duration"));
                        bean.setCoverImg(media.optString("coverImg"));
                        list.add(bean);
                        intent.putParcelableArrayListExtra("mediaList", list);
                        intent.putExtra("position", 0);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
                    }
                });
                return convertView;
            }

        });
    }


    private void requestList(){
        String activityId= LessonStore.getLessonData().optString("id");
        HashMap<String, Object> params=TaskParams.buildActivityCollectListParams(activityId,4,page,pageSize);
        TaskParams.getInstance(activity).executeTask(params,this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // Resets the list's refresh and load-more state whatever the result.
        listView.resetState();
        // A failed load-more (an error or no reply) steps the page back and leaves the list as it was.
        if (!(result instanceof JSONObject)) {
            if (result instanceof Error)
                showMessage(((Error) result).getMessage());
            // E.g. a failed load of page 2 returns page to 1; a failed refresh keeps page at 1.
            if(!reloading&&page>1){
                page--;
            }
            return;
        }
        final JSONObject dataobj = (result instanceof JSONObject) ? (JSONObject) result : null;

        switch (type) {
            case TaskType_DSLA_Activity_Collect_List:
                JSONArray list=dataobj.optJSONArray("records");
                // A refresh replaces the list; load-more appends the new page to what is already
                // loaded.
                if(reloading){
                    videoList=list;
                }else{
                    videoList= MiscUtils.mergeJsonArrays(videoList,list);
                }

                // E.g. 12 records with pageSize 20 turns load-more off; exactly 20 keeps it on, so
                // one more, possibly empty, page may be requested.
                if(list==null||list.length()<pageSize){
                    listView.setRemoreable(false);
                }else{
                    listView.setRemoreable(true);
                }
                videoAdapter.setData(videoList);

                // null_tv is the empty-state view, shown when no videos are loaded.
                if(videoList==null||videoList.length()==0){
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                }else{
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        EventType type=(EventType) msg.type;
        switch (type) {
            // A collect change made anywhere reloads this list from page 1.
            case Event_DS_Collect:
                listView.startRefresh();
                break;
        }
    }

}
