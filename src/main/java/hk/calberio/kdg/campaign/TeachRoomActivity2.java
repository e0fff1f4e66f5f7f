/*
 * Shows a grid of classes inside a fragment and opens a class's activity list when a cell is
 * tapped. onCreate inflates rootView, then initView styles the top bar, wires the grid click,
 * shows the loading dialog and sends the class-list request through UserSession with this fragment
 * as the callback. onTaskResult hides the dialog and, for a JSON reply to TaskType_TeachRoomList,
 * passes it to loadClassList, which stores classList and the background array and attaches the
 * adapter. The adapter and the click handler both read that shared classList by position.
 */
package hk.calberio.kdg.campaign;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachRoomActivity2 extends BaseFragment2{

    private GridView gridView;
    /**
     * Set only by loadClassList; it stays null until the first reply, and getCount treats null as
     * an empty grid.
     */
    private JSONArray classList;
    /**
     * Cell backgrounds, obtained again on every class list and recycled before being replaced.
     */
    private TypedArray itemBackgrounds;

    
    /**
     * Builds each grid cell from the JSON object at its position in classList, reusing convertView
     * when one is passed in.
     */
    private BaseListAdapter adapter= new BaseListAdapter() {

        @Override
        public int getCount() {
            return classList==null?0:classList.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView== null){
                convertView = View.inflate(activity, R.layout.item_teach_room_list, null);
            }
            // optJSONObject returns null for a non-object entry, and the cell is then returned
            // without being filled.
            JSONObject jsonObj = classList.optJSONObject(position);
            if(jsonObj != null){
                // position % length cycles through the backgrounds: with three drawables, position
                // 4 gets index 1.
                convertView.findViewById(R.id.iv_room).setBackgroundDrawable(itemBackgrounds.getDrawable(position % itemBackgrounds.length()));
                ((TextView)convertView.findViewById(R.id.tv_classroom1)).setText(jsonObj.optString("short_name"));
                ((TextView)convertView.findViewById(R.id.tv_classroom2)).setText(jsonObj.optString("short_name"));
                ((TextView)convertView.findViewById(R.id.tv_active_num)).setText(String.format(getString(R.string.teachroom_item_active_num), jsonObj.optString("activity_count")));  // 活动数
            }
            return convertView;
        }
    };
    private void loadClassList(JSONObject result){ // 班级列表
        classList = result.optJSONArray("class_list");
        // The previous TypedArray is recycled before a new one is obtained, so a repeated load
        // does not keep the old array.
        if(itemBackgrounds != null) itemBackgrounds.recycle();
        itemBackgrounds = getResources().obtainTypedArray(R.array.teachroom_item_bg);
        // Setting the adapter again makes the grid rebuild from the new classList.
        gridView.setAdapter(adapter);
    }

    private void initTopBar(){
        View view = rootView.findViewById(R.id.top_bg);
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) view.getLayoutParams();
        // Keeps the header at a 375:184 width-to-height ratio; multiplying before dividing keeps
        // integer precision, so a 1080 px wide screen gives 1080*184/375 = 529.
        lp.height=activity.getWindow().getWindowManager().getDefaultDisplay().getWidth()*184/375;
        view.setLayoutParams(lp);

        ((TextView)rootView.findViewById(R.id.navbar_top_title)).setTextColor(this.getResources().getColor(R.color.white));
        ((TextView)rootView.findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));
        rootView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        rootView.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        rootView.findViewById(R.id.btn_left).setVisibility(View.GONE);

    }
    private void initView(){
        this.initTopBar();
        gridView=(GridView)rootView.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  // 跳转到 某班级 活动列表页
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent =new Intent(activity,CampaignListActivity.class);
                // The tapped class's id and short name go to CampaignListActivity as the class_id
                // and title extras.
                intent.putExtra("class_id" , classList.optJSONObject(position).optString("id"));
                intent.putExtra("title" , classList.optJSONObject(position).optString("short_name"));
                startActivity(intent);
            }
        });

        forwardProgressToActivity(BaseActivity.DIALOG_LOADING); // 显示加载动画
        UserSession.getInstance(activity).executeTask(UserSession.getTeachRoomListParams(), this); // 第1步，请求班级列表
    }
    
    @Override
    public void onTaskResult(TaskType t, Object result) {
        super.onTaskResult(t, result);
        // The dialog is hidden before any check, so it is removed for null, error and normal
        // replies alike.
        activity.removeDialog(BaseActivity.DIALOG_LOADING); // 隐藏加载动画
        if(result==null) return;
        if(result instanceof Error) {
            showDialogMessage(((Error) result).getMessage(),null,null);
            return;
        }
        
        // Results that are not a JSONObject become null and are skipped inside the switch.
        JSONObject jsonObject = result instanceof JSONObject?(JSONObject)result:null;
        switch(t){
            case TaskType_TeachRoomList:
                if(jsonObject!=null){ // 班级列表
                    loadClassList(jsonObject);
                }
                break;
        }
        
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rootView has to exist before initView, because every view lookup there goes through it.
        rootView = (ViewGroup)View.inflate(activity,R.layout.activity_teach_room,null);

        initView();
    }
}
