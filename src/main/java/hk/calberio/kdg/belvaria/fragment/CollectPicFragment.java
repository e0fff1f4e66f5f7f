/*
 * Shows the current lesson's collected pictures as a four-column grid. The grid sits in the header
 * of a pull-to-refresh list, and the user can select several pictures and remove them from the
 * collection in one request. onCreate builds the views and starts a refresh. The list listener's
 * onRefresh and onLoadMore set page and reloading, then requestList sends a request whose reply
 * comes back through onTaskResult. That method replaces or extends collectList and hands it to the
 * grid adapter. editMode is shared by the buttons and the grid cells: the edit button enters it on
 * the first tap and submits the selection on the next; a finished batch request or an
 * Event_DS_Collect event reloads everything.
 */
package hk.calberio.kdg.belvaria.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.photoviewer.PhotoViewerActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.widget.dialog.MsgDialog;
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
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

/**
 * @Description: 收藏图片
 */
public class CollectPicFragment extends BaseFragment2 {
    /**
     * Used for paging and pull-to-refresh only; its own rows are empty, and all visible content
     * sits in headView.
     */
    private FullListView listView;
    private NoScrollGridView gridView;
    private View headView;
    private BaseAdapter gridAdapter;//图片网格适配器
    private TextView editButton;//编辑按钮
    private TextView cancelButton;//取消按钮

    /**
     * True while the pending list request is a refresh from page 1, so the reply replaces
     * collectList; false for load-more, whose reply is appended.
     */
    private boolean reloading;
    /**
     * Records loaded so far across pages; batchCancelCollect reads the isCheck flags that taps in
     * edit mode put on the grid's items.
     */
    private JSONArray collectList;
    private int page=1;
    /**
     * A reply with fewer than 60 records is taken as the last page and turns load-more off.
     */
    private int pageSize=60;

    /**
     * Read by every grid cell while binding, so each change is followed by notifyDataSetChanged to
     * redraw the check marks.
     */
    private boolean editMode;//批量操作模式

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: initView's refreshButtons needs both buttons, and initGrid
        // looks up the grid inside headView, which initList creates.
        rootView= (ViewGroup) View.inflate(activity, R.layout.fragment_belvaria_collect_pic,null);
        initView();
        initList();
        initGrid();
        // Starts the first load through the listener's onRefresh, so page 1 is fetched with
        // reloading set.
        listView.startRefresh();
    }

    private void initView(){
        editButton=rootView.findViewById(R.id.edit_tv);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the same button submits the checked items; outside it, the tap only
                // switches edit mode on.
                if(editMode){
                    batchCancelCollect();
                }else{
                    editMode=true;
                    gridAdapter.notifyDataSetChanged();
                    refreshButtons();
                }
            }
        });
        cancelButton=rootView.findViewById(R.id.cancel_tv);
        cancelButton.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#ededed"),50));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isCheck flags are not cleared here, so earlier choices show again on re-entering
                // edit mode unless a refresh has replaced the records.
                editMode=false;
                refreshButtons();
                gridAdapter.notifyDataSetChanged();
            }
        });
        refreshButtons();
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
                // A refresh restarts from page 1 and marks the reply to replace the list.
                reloading = true;
                page=1;
                requestList();
            }

            @Override
            public void onLoadMore() {
                reloading = false;
                // page is raised before the request; onTaskResult steps it back if this load
                // fails.
                page++;
                requestList();
            }

            @Override
            public void onStateChanged(int state) {
            }
        });
        // Placeholder adapter that returns convertView unchanged; the rows the user sees come from
        // the grid in the header.
        listView.setAdapter(new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return convertView;
            }
        });
        headView= LayoutInflater.from(activity).inflate(R.layout.layout_ds_grid_head,null);
        listView.addHeader(headView);
    }

    private void initGrid() {
        // Four columns share the screen width minus 52dp; e.g. a 1080px screen at density 3 gives
        // (1080 - 156) / 4 = 231px per square cell.
        int width = (DisplayUtils.getScreenWidth(activity) - DensityUtils.dp2px(activity,52.0F)) / 4;//设置图片尺寸
        gridView = headView.findViewById(R.id.gridView);
        gridView.setNumColumns(4);
        gridView.setVerticalSpacing(DensityUtils.dp2px(activity,4.0F));
        gridView.setHorizontalSpacing(DensityUtils.dp2px(activity,4.0F));

        gridView.setAdapter(gridAdapter = new BaseAdapter(activity) {
            @SuppressLint("ResourceType")
            @Override
            public View getView(final int position,View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_ds_grid_image, null);
                }
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                TextView deletedTv = (TextView) convertView.findViewById(R.id.deleted_tv);
                deletedTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#D9DDE1"),4));
                // The deleted placeholder and the image both get the same width×width size, so
                // valid and deleted cells line up.
                deletedTv.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
                ImageView selectView = (ImageView) convertView.findViewById(R.id.select_view);
                image.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
                // The item is read again on every bind, so the listener below acts on the record
                // now at this position, not on one from a recycled view.
                final JSONObject item=data.optJSONObject(position);

                // status 1 means the file still exists. Any other value hides the image with
                // INVISIBLE, which keeps its space so the cell size does not change, and shows the
                // deleted label.
                if(item.optInt("status")==1){
                    //文件有效
                    image.setVisibility(View.VISIBLE);
                    deletedTv.setVisibility(View.GONE);
                    // CenterCrop fills the square first, then RoundedCorners rounds the result by
                    // 4dp.
                    Glide.with(activity)
                            .load(item.optString("url"))
                            .centerCrop()
                            .apply(new RequestOptions()
                                    .transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(context, 4.0F))))
                            .placeholder(0)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(image);
                }else{
                    //文件失效(被删除)
                    image.setVisibility(View.INVISIBLE);
                    deletedTv.setVisibility(View.VISIBLE);
                }

                if(editMode){
                    //批量操作模式下显示是否选中
                    selectView.setVisibility(View.VISIBLE);
                    // A missing isCheck reads as false, so freshly loaded items start unselected.
                    if(item.optBoolean("isCheck")){
                        selectView.setImageResource(R.drawable.icon_ds_checked);
                    }else{
                        selectView.setImageResource(R.drawable.icon_ds_check);
                    }
                }else{
                    selectView.setVisibility(View.GONE);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In edit mode a tap flips the item's isCheck flag and redraws the grid
                        // instead of opening a preview.
                        if(editMode){
                            try {
                                //批量操作模式下选中或取消选中
                                item.put("isCheck",item.optBoolean("isCheck")?false:true);
                                notifyDataSetChanged();
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }else{
                            //文件有效才可以预览
                            if(item.optInt("status")!=1){
                                return;
                            }
                            //非批量操作模式下预览图片
                            Intent intent = new Intent(activity, PhotoViewerActivity.class);//显示图片
                            // Only the tapped picture is passed, so the viewer gets a one-item
                            // list opened at position 0.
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
                            // Replaces the default transition with the fade animations; it is
                            // called right after startActivity to apply to that launch.
                            activity.overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
                        }
                    }
                });
                return convertView;
            }
        });
    }

    //批量跟新按钮状态
    private void refreshButtons(){
        // Outside edit mode the button is blue with the cancel-collect text and the cancel button
        // is hidden; in edit mode it turns pink, shows the confirm text and reveals the cancel
        // button.
        if(!editMode){
            editButton.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#00B3F5"),50));
            editButton.setText(R.string.ds_dialog_cancel_collect);
            cancelButton.setVisibility(View.GONE);
        }else{
            editButton.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#F36292"),50));
            editButton.setText(R.string.ds_confirm_cancel_collect);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    //查询收藏数据列表
    private void requestList(){
        // The lesson id is read from LessonStore at request time; the fixed code 3 is passed along
        // with page and pageSize.
        String activityId= LessonStore.getLessonData().optString("id");
        HashMap<String, Object> params=TaskParams.buildActivityCollectListParams(activityId,3,page,pageSize);
        TaskParams.getInstance(activity).executeTask(params,this);
    }

    //取消收藏图片
    private void batchCancelCollect(){
        // Gathers the id of every checked record; the array is later sent as JSON text.
        JSONArray ids=new JSONArray();
        if(collectList!=null){
            for(int i=0;i<collectList.length();i++){
                if(collectList.optJSONObject(i).optBoolean("isCheck")){
                    ids.put(collectList.optJSONObject(i).optString("id"));
                }
            }
        }

        // With nothing checked, only a tip is shown: no dialog, no request, and edit mode stays
        // on.
        if(ids.length()==0) {
            showMessage(getString(R.string.ds_tips7));
            return;
        }

        // The request goes out only if the user confirms; cancelling leaves edit mode and the
        // selection unchanged.
        showDialogMessage(getString(R.string.ds_confirm_cancel_collect), new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {
                // Dialog id 1000 is closed by dismissDialog(DIALOG_LOADING) in onTaskResult on every result,
                // including errors.
                forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
                String activityId= LessonStore.getLessonData().optString("id");
                // ids.toString() sends the selection as a JSON array string, e.g. ["12","15"],
                // with the same code 3 used by requestList.
                HashMap<String, Object> params=TaskParams.buildActivityBatchCollectParams(activityId,3, ids.toString(), 0);
                TaskParams.getInstance(activity).executeTask(params,CollectPicFragment.this);
            }
        }, new MsgDialog.CancelCallback() {
            @Override
            public void onClick() {

            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // Runs for both request types, so the list's refresh and load-more state is reset and the
        // loading dialog closed before the result is examined.
        listView.resetState();
        dismissDialog(BaseActivity.DIALOG_LOADING);
        // A failed load-more undoes the page++ from onLoadMore; e.g. page 3 returns to 2, so the
        // next attempt asks for page 3 again.
        if (!(result instanceof JSONObject) && type == ApiTask.TaskType.TaskType_DSLA_Activity_Collect_List && !reloading && page > 1) {
            page--;
        }
        // An error stops here, leaving collectList and the grid as they were.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        final JSONObject dataobj = (result instanceof JSONObject) ? (JSONObject) result : null;

        switch (type) {
            case TaskType_DSLA_Activity_Collect_List:
                JSONArray list=dataobj.optJSONArray("records");
                // A refresh replaces the data; load-more appends the new page to the records
                // already loaded.
                if(reloading){
                    collectList=list;
                }else{
                    collectList=MiscUtils.mergeJsonArrays(collectList,list);
                }

                // A short or missing page ends paging; e.g. 45 records with pageSize 60 turns
                // load-more off, while exactly 60 keeps it on.
                if(list==null||list.length()<pageSize){
                    listView.setRemoreable(false);
                }else{
                    listView.setRemoreable(true);
                }
                gridAdapter.setData(collectList);

                // null_tv is the empty-state view, shown when no records are loaded.
                if(collectList==null||collectList.length()==0){
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                }else{
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                break;
            case TaskType_DSLA_Activity_Batch_Collect:
                // After a batch removal, edit mode ends and the list reloads from page 1, so the
                // removed pictures drop out of the grid.
                editMode=false;
                refreshButtons();
                listView.startRefresh();
                break;
        }
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        // msg.type is cast to EventType; only Event_DS_Collect is acted on.
        EventType type=(EventType) msg.type;
        switch (type) {
            case Event_DS_Collect:
                //发生了收藏或者取消收藏的时候刷新列表
                listView.startRefresh();
                break;
        }
    }
}
