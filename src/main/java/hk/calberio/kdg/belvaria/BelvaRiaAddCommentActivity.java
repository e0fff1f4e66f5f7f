/*
 * Lets the user write a comment on a course activity, or a reply to an existing comment, and send
 * it to the server. onCreate reads the page mode and three JSON records from LessonStore, then
 * sets up the views for that mode. In add mode the lesson picker sets selectedLessonId; in reply
 * mode the lesson and parent comment id come from the comment record. Tapping send posts the text
 * through TaskParams with this activity as the callback. onTaskResult then broadcasts an edit
 * event on the EventBus and closes the screen with RESULT_OK once the user confirms.
 */
package hk.calberio.kdg.belvaria;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dream Starter::添加评论和回复
 */
public class BelvaRiaAddCommentActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText;
    private TextView sendText;
    private TextView groupText;
    private TextView activityText;
    private TextView dynamicText;
    private TextView teacherNameText;
    private TextView lessonNameText;
    private LinearLayout lessonContainer;
    private TextView lessonTitleText;
    private TextView lessonText;
    private EditText contentInput;

    //课程信息
    private JSONObject groupInfo;
    //课程活动信息
    private JSONObject activityInfo;
    //评论信息
    private JSONObject commentInfo;

    /**
     * Read from the pageType intent extra; any value other than PAGE_TYPE_REPLY is handled as
     * adding a comment.
     */
    private int pageType;//页面类型（1：添加评论，2：添加回复）

    public static final int PAGE_TYPE_ADD = 1;
    public static final int PAGE_TYPE_REPLY = 2;
    /**
     * Starts as "0", the same id the picker's all-lessons entry yields. Sending in add mode
     * without opening the picker therefore sends the same lesson id as choosing that entry. Reply
     * mode overwrites it in submitComment.
     */
    private String selectedLessonId="0";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_add_comment);

        // loadData must run first, because initView reads groupInfo and activityInfo, and
        // commentInfo in reply mode.
        loadData();
        initView();
    }

    private void loadData() {
        pageType=getIntent().getIntExtra("pageType",PAGE_TYPE_ADD);
        groupInfo=LessonStore.getGroupData();
        activityInfo=LessonStore.getLessonData();
        commentInfo=LessonStore.getCourseData();
    }

    private void initView() {
        titleText =findViewById(R.id.title_tv);
        sendText=findViewById(R.id.send_tv);
        groupText=findViewById(R.id.group_tv);
        activityText=findViewById(R.id.activity_tv);
        dynamicText=findViewById(R.id.dynamic_tv);
        teacherNameText=findViewById(R.id.teacher_name_tv);
        lessonNameText=findViewById(R.id.lesson_name_tv);
        lessonContainer=findViewById(R.id.lesson_layout);
        lessonText=findViewById(R.id.lesson_tv);
        lessonTitleText=findViewById(R.id.lesson_title_tv);
        contentInput=findViewById(R.id.content_edit);

        sendText.setVisibility(View.VISIBLE);
        sendText.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#2F9AF2"),50));
        sendText.setOnClickListener(this);

        groupText.setText(groupInfo.optString("groupsName"));
        activityText.setText(activityInfo.optString("name"));

        // The title is the same string in both modes; only the visible fields differ.
        titleText.setText(R.string.ds_comment_add);
        // Reply mode hides the lesson chooser and shows the comment being answered.
        if(pageType==PAGE_TYPE_REPLY) {
            lessonTitleText.setVisibility(View.GONE);
            lessonText.setVisibility(View.GONE);
            lessonContainer.setVisibility(View.GONE);

            dynamicText.setVisibility(View.VISIBLE);
            teacherNameText.setVisibility(View.VISIBLE);
            lessonNameText.setVisibility(View.VISIBLE);

            dynamicText.setText(commentInfo.optString("content"));
            teacherNameText.setText(commentInfo.optString("lessonUserName"));
            lessonNameText.setText(commentInfo.optString("lessonName"));

        }else {
            lessonTitleText.setVisibility(View.VISIBLE);
            lessonText.setVisibility(View.VISIBLE);
            lessonContainer.setVisibility(View.VISIBLE);

            dynamicText.setVisibility(View.GONE);
            teacherNameText.setVisibility(View.GONE);
            lessonNameText.setVisibility(View.GONE);

            lessonContainer.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,8,Color.WHITE,Color.parseColor("#EDEDED"),2));
            lessonContainer.setOnClickListener(this);
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The loading dialog opened by submitComment is closed before any result check, so it also
        // goes away on errors and on non-JSON results.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject object = null;
        if(result instanceof JSONObject){
            object=(JSONObject)result;
        }
        // Results that are not JSONObjects are dropped without a message.
        if(object==null){
            return;
        }
        switch (taskType) {
            case TaskType_DSLA_Activity_Comment_Save:
                // Other screens listening on the EventBus learn that a comment was saved. This
                // screen stays open until the success dialog is confirmed, then reports RESULT_OK
                // to its caller.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Comment_Edit, getClass()));
                showMsgDialog(getString(R.string.ds_release_success), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, null);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.lesson_layout:
                showLessonPicker();
                break;
            case R.id.send_tv:
                submitComment();
                break;
        }
    }

    private void submitComment() {
        String content=contentInput.getText().toString();
        // Empty text blocks the request; whitespace-only text is not empty to TextUtils and is
        // sent.
        if(TextUtils.isEmpty(content)){
            showSimpleMessage(getString(R.string.ds_tips1));
            return;
        }
        String userActivityId=activityInfo.optString("id");
        String commentId="";
        // A reply is tied to the lesson and id of the comment it answers, whatever the picker
        // held. In add mode commentId stays empty.
        if(pageType==PAGE_TYPE_REPLY){
            selectedLessonId=commentInfo.optString("activityLessonId");
            commentId=commentInfo.optString("id");
        }
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.buildActivityCommentSaveParams(userActivityId,selectedLessonId,commentId,content);
        TaskParams.getInstance(activityContext).executeTask(params, this);
    }

    /**
     * 课程选择
     */
    private void showLessonPicker() {
        // Holds the JSON entries in the same order as the label list built below, so the picker's
        // option1 index selects the matching entry.
        final List lessonList=new ArrayList();
        JSONArray array=activityInfo.optJSONArray("lessonList");
        JSONArray newArray=new JSONArray();
        if(array!=null){
            for (int i=0;i<array.length();i++){
                // Lessons whose lessonStatus is 2 are left out of the choices.
                if(array.optJSONObject(i).optInt("lessonStatus")!=2){
                    newArray.put(array.optJSONObject(i));
                }
            }
        }

        try {
            // An extra first entry with id 0 and the localized all label lets the comment target
            // no single lesson. It has no startTime, so its label is just the name.
            JSONObject objectAll=new JSONObject();
            objectAll.put("id",0);
            objectAll.put("lessonName",getString(R.string.eshop_all));
            lessonList.add(objectAll);
            for (int i = 0; i < newArray.length(); i++) {
                lessonList.add(newArray.optJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OptionsPickerView pickerView = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activityContext, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject object= (JSONObject) lessonList.get(option1);
                // Entries without a startTime show only the name. Others show name, start and end;
                // a lesson Art from 09:00 to 10:00 reads Art：09:00 - 10:00 here.
                if(TextUtils.isEmpty(object.optString("startTime"))){
                    lessonText.setText(object.optString("lessonName"));
                }else {
                    lessonText.setText(object.optString("lessonName")+"："+object.optString("startTime")+" - "+object.optString("endTime"));
                }
                // optString turns the all entry's numeric 0 into "0". For example, picking option1
                // = 2 with entries [all, A, B] stores B's id.
                selectedLessonId=object.optString("id");
            }
        })
                .setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//确定按钮文字
                .build();

        List list=new ArrayList();
        for (int i=0;i<lessonList.size();i++){
            JSONObject object= (JSONObject) lessonList.get(i);
            if(TextUtils.isEmpty(object.optString("startTime"))){
                list.add(object.optString("lessonName"));
            }else {
                list.add(object.optString("lessonName")+":"+object.optString("startTime")+" - "+object.optString("endTime"));
            }

        }
        // The all entry keeps this list from ever being empty, so the picker is shown even when
        // every lesson was filtered out.
        pickerView.setPicker(list);
        pickerView.show();
    }
}
