/*
 * Lets the user pick any number of subjects from a list fetched from the server, then returns the
 * picks to the caller. The check state lives on each subject's JSON object under a check key and
 * is flipped by SubjectAdapter.toggleCheck. onRightTextClick joins the checked ids and names into
 * comma-separated strings and finishes with RESULT_OK. The list sits inside a ChangeTopView whose
 * pull-to-refresh requests the subjects again, and onTaskResult swaps in the fetched array.
 */
package hk.calberio.kdg.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.CustomFormCheckView;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ChangeTopView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSubjectActivity extends BaseActivity {
    /**
     * Subjects from the latest reply; null until that reply arrives.
     */
    private JSONArray subjects;                         // 科目列表
    private BaseListAdapter adapter;                    // 适配器
    private ListView listView;                          // 列表
    private ChangeTopView topView;                      // 顶贴层

    // 已选中的科目Id或者Name
    protected String joinCheckedValues(String tag){
        // Joins the given field of each checked subject with commas. Example: checked ids 3 and 7
        // give 3,7, and no checked subjects give an empty string.
        String result = "";
        if(subjects != null && subjects.length() > 0){
            for(int i = 0; i < subjects.length(); i++){
                JSONObject jo = subjects.optJSONObject(i);
                if(jo != null && jo.optBoolean("check")){
                    result += jo.optString(tag) + ",";
                }
            }
        }

        if(!result.equalsIgnoreCase("")){
            // Strips the trailing comma added after the last value.
            result = result.substring(0, result.lastIndexOf(","));
        }
        return result;
    }

    // 设置顶部栏
    protected void setupTopBar(){
        topView = new ChangeTopView(this);
        View top = View.inflate(this, R.layout.navbar_top, null);
        // The bar is 45dp tall, the same 45dp that initView uses as the list's top padding.
        top.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 45)));
        topView.setTopBar(top);
        // 标题/颜色/位置
        ((TextView) top.findViewById(R.id.navbar_top_title)).setText(getString(R.string.addnew_subject));
        TextView ct = (TextView) topView.findViewById(R.id.navbar_top_right_text);
        ct.setText(getString(R.string.confirm));
        ct.setTextColor(Color.rgb(86, 171, 240));
        // Pull-to-refresh requests the subjects again. The reply replaces the whole array, so
        // earlier checks are dropped unless the reply carries them.
        topView.setOnListener(new ChangeTopView.TopListener() {
            @Override
            public void onRefresh() {
                // 请求最新的科目
                TaskParams.getInstance(SelectSubjectActivity.this).executeTask(
                        TaskParams.buildBaseSubjectsParams(), SelectSubjectActivity.this);
            }

            @Override
            public void onScrollToTop() {

            }

            @Override
            public void onScrollAway() {

            }
        });
    }

    // 任务结果
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Stops the refresh indicator first, so it also ends on null and error results.
        topView.setRefreshing(false);

        if(result == null){
            return;
        }
        if(result instanceof Error){
            // 显示系统错误信息
            showMsgDialog(((Error) result).getMessage(),null,null);
            return;
        }
        JSONObject js = null;
        if(result instanceof JSONObject){
            js = (JSONObject)result;
        }
        switch (taskType){
            case TaskType_BaseSubjects: { // 获取所有可选科目
                if(js != null){
                    // A reply without subjects leaves the list empty.
                    subjects = js.optJSONArray("subjects");
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    // 初始化视图
    protected void initView(){
        setupTopBar();
        listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.WHITE);
        // The top padding matches the 45dp height of the top bar.
        listView.setPadding(0, DensityUtils.dpToPx(this, 45), 0, 0);
        listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));
        View line = new View(this);
        line.setBackgroundColor(Color.parseColor("#cccccc"));
        line.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(this, 0.5f)));
        listView.addHeaderView(line);
        topView.addContent(listView);

        // adapter is created here, and both onTaskResult and toggleCheck use it.
        listView.setAdapter(adapter = new SubjectAdapter());
    }

    // 创建视图
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 请求基本科目数据
        TaskParams.getInstance(this).executeTask(TaskParams.buildBaseSubjectsParams(), this);
        // 初始化视图
        initView();
        // 刷新
        topView.setRefreshing(true);
        // topView, created by initView, becomes the whole content view, so initView must run
        // before this call and before setRefreshing.
        setContentView(topView);
    }

    // 确定事件
    public void onRightTextClick(View view){
        Intent intent = new Intent();
        // Both extras read the same check flags in the same order, so the id and name strings list
        // the subjects in matching positions.
        intent.putExtra("subjectId", joinCheckedValues("id"));
        intent.putExtra("subjectName", joinCheckedValues("name"));
        setResult(RESULT_OK, intent);
        finish();
    }

    // 子项数据适配器
    class SubjectAdapter extends BaseListAdapter {
        public void toggleCheck(JSONObject js){
            if(js != null){
                try {
                    // Flips the flag on the shared subject object, so the selection survives row
                    // recycling.
                    js.put("check", !js.optBoolean("check"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        }
        @Override
        public int getCount() {
            return subjects == null ? 0 : subjects.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = View.inflate(SelectSubjectActivity.this, R.layout.listcell_select_subject, null);
            }
            final JSONObject js = subjects.optJSONObject(position);
            if(js != null){
                // A change in the check view and a tap anywhere on the row both flip the same
                // flag.
                CustomFormCheckView fcv = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                fcv.setCheck(js.optBoolean("check"));
                fcv.setRightIconAndText(SelectSubjectActivity.this, 0, js.optString("name"));
                fcv.setLeftIconVisibility(View.VISIBLE);
                // 底部显示线条
                View bottomLine = convertView.findViewById(R.id.left_line);
                // Only the last row shows its bottom line.
                bottomLine.setVisibility(position != subjects.length() - 1 ? View.INVISIBLE : View.VISIBLE);
                // 复选接口回调
                fcv.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
                    @Override
                    public void onCheckChanged(boolean isCheck) {
                        toggleCheck(js);
                    }
                });
                // 将整个视图都设置成可点击的
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleCheck(js);
                    }
                });
            }
            return convertView;
        }
    }
}
