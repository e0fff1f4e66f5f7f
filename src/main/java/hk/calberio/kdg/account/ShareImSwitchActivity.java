/*
 * Lists the students from the cached user info whose "ismaster" is "1" and gives each a switch for
 * sharing or for messaging permission, chosen by the "pageType" extra that createIntent sets.
 * Flipping a switch sends a permission change through UserSession and records the student id and
 * the new value. On the reply, the matching student's "shareOn" or "imOn" field is updated and the
 * whole user info is saved. The objects in studentList are the same ones held inside userInfo, so
 * saving userInfo stores the change.
 */
package hk.calberio.kdg.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareImSwitchActivity extends BaseActivity {

    /**
     * 1 shows sharing, 2 shows messaging. Any other value, including the default 0, shows the
     * messaging title and imOn state, but updatePermission then sends nothing.
     */
    private int pageType;
    public static final int PAGE_TYPE_SHARE = 1;
    public static final int PAGE_TYPE_IM = 2;
    private JSONArray studentList;
    private ListView listView;
    private BaseAdapter adapter;
    private String selectedUserId;
    /**
     * 1 for on, 2 for off. It is kept so the reply handler can write the same value into the
     * student object.
     */
    private int switchValue;
    private JSONObject userInfo;

    /**
     * Must run after the adapter exists, which initView ensures by calling it last. Missing or
     * empty "students" leaves an empty list.
     */
    private void loadStudents(){
        studentList = new JSONArray();
        userInfo = UserSession.getInstance(activityContext).getInfo();
        JSONArray students = new JSONArray();
        if(userInfo != null && userInfo.has("students")){
            students = userInfo.optJSONArray("students");
        }
        if(students != null && students.length() > 0){
            for(int i = 0; i < students.length(); i++){
                JSONObject studentObj = students.optJSONObject(i);
                if(studentObj != null && studentObj.optString("ismaster").equalsIgnoreCase("1")){
                    studentList.put(studentObj);
                }
            }
        }
        adapter.setData(studentList);
    }

    /**
     * The share page passes the value as the third argument and the messaging page as the second,
     * with 0 in the other place. Only the last request's id and value are kept for the reply.
     */
    private void updatePermission(String studentId, boolean isOn){
        selectedUserId = studentId;
        switchValue = isOn ? 1 : 2;
        HashMap<String, Object> params = null;
        if(pageType == PAGE_TYPE_SHARE) {
            params = UserSession.buildChangeStudentPermissionsParams(studentId, 0, switchValue);
        }
        if(pageType == PAGE_TYPE_IM) {
            params = UserSession.buildChangeStudentPermissionsParams(studentId, switchValue, 0);
        }
        if(params != null) {
            UserSession.getInstance(activityContext).executeTask(params, this);
        }
    }

    private void initView(){
        //title
        TextView titleView = (TextView) this.findViewById(R.id.navbar_top_title);
        if(pageType == PAGE_TYPE_SHARE){
            titleView.setText(R.string.account_share_swtich);
        }else{
            titleView.setText(R.string.account_im_switch);
        }
        listView = (ListView) this.findViewById(R.id.listView);
        adapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // A fresh row is inflated on every call and the recycled view is ignored, so no
                // earlier switch listener carries over.
                View convertView = View.inflate(ShareImSwitchActivity.this.activityContext, R.layout.listcell_function_user_list, null);
                final JSONObject student = studentList.optJSONObject(position);
                if(student == null){
                    return convertView;
                }

                TextView part = (TextView) convertView.findViewById(R.id.school);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                ImageView icon = (ImageView) convertView.findViewById(R.id.user_header);
                ImageLoaderHelper.displayByType(student.optString("head_img"),icon,3);
                String nameStr = "";
                // In a Chinese locale name_zh is shown; otherwise name_en is used unless it is
                // empty. For example, name_en "" with class_shortname "3A" gives name_zh + " -
                // 3A".
                if (UserSession.isChineseLocale(activityContext)) {
                    nameStr = student.optString("name_zh") + " - " + student.optString("class_shortname");
                } else {
                    nameStr = student.optString("name_en").equalsIgnoreCase("") ? student.optString("name_zh") + " - " + student.optString("class_shortname") : student.optString("name_en") + " - " + student.optString("class_shortname");
                }

                name.setTextColor(Color.parseColor("#2a2a2a"));
                part.setText(student.optString("school_name"));
                part.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                name.setText(nameStr);
                SwitchButton switchButton = (SwitchButton) convertView.findViewById(R.id.switchview);
                switchButton.setVisibility(View.VISIBLE);
                //设置当前状态
                if(pageType == PAGE_TYPE_SHARE){
                    // A switch shows on only for the stored value 1; 2, which this screen writes
                    // for off, and a missing value both show off.
                    switchButton.setChecked( student.optInt("shareOn") == 1);
                }else{
                    switchButton.setChecked( student.optInt("imOn") == 1);
                }
                // The listener is attached after the initial state is set, and the view is new, so
                // restoring the state here is not reported through it.
                switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
                        updatePermission(student.optString("userid"), isChecked);
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        loadStudents();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {
        super.onTaskResult(taskType, data);
        // On error the switch stays where the user moved it while the stored value is unchanged,
        // until the list is redrawn.
        if (data instanceof Error) {
            showSimpleMessage(((Error) data).getMessage());
            return;
        }
        JSONObject dataObj = data instanceof JSONObject ? (JSONObject) data : null;
        if (dataObj == null) {
            return;
        }

        switch (taskType) {
            case TaskType_User_ChangeStudentPermissions:
                // The adapter is not refreshed, since the switch already shows the new state.
                for(int i = 0; i < studentList.length(); i++){
                    if(selectedUserId.equals(studentList.optJSONObject(i).optString("userid"))){
                        if(pageType == PAGE_TYPE_SHARE) {
                            try {
                                studentList.optJSONObject(i).put("shareOn", switchValue);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if(pageType == PAGE_TYPE_IM) {
                            try {
                                studentList.optJSONObject(i).put("imOn", switchValue);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The user info is saved after every successful reply, even if no student matched.
                UserSession.getInstance(activityContext).saveUserInfo(userInfo);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_im_switch);
        // Defaults to 0 when the extra is missing, which gives the fallback behaviour described at
        // pageType.
        pageType = getIntent().getIntExtra("pageType",0);
        initView();
    }

    /**
     * Builds the launch intent. Pass PAGE_TYPE_SHARE or PAGE_TYPE_IM, since other values disable
     * updates.
     */
    public static Intent createIntent(Context context, int pageType){
        Intent intent = new Intent(context, ShareImSwitchActivity.class);
        intent.putExtra("pageType", pageType);
        return intent;
    }
}
