/*
 * Creates a new course dynamic from media handed in by the caller, or edits an existing one after
 * loading its detail from the server, and saves it as a draft or published. onCreate runs
 * initData, initView and initMediaList in that order. In edit mode initData starts the detail
 * request, and its reply fills the text, media and lesson label through fillDynamicForm. At submit
 * time the adapter's list is what gets sent; edit-media results and collect events update it.
 * submitDynamic checks lesson, media and cover, serializes the media to a JSON string and saves
 * through TaskParams, after which an EventBus event is posted.
 */
package hk.calberio.kdg.belvaria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bigkoo.pickerview.view.OptionsPickerView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.belvaria.adapter.MediaGridAdapter;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.photoviewer.PhotoViewerActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.belvaria.util.SpacingItemDecoration;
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
 * Dream Starter::添加/编辑动态
 */
public class BelvaRiaAddDynamicActivity extends BaseActivity implements View.OnClickListener {
    private TextView activityText;
    private TextView groupText;
    private EditText contentInput;
    private RecyclerView mediaRecyclerView;
    private MediaGridAdapter mediaAdapter;
    private LinearLayout lessonContainer;
    private TextView lessonText;
    private TextView saveDraftText;
    private TextView savePublishText;

    /**
     * Request code for BelvaRiaEditMediaActivity; onActivityResult acts only on this code.
     */
    private final int REQUEST_CODE_MEDIA = 101;

    //课程信息
    private JSONObject groupInfo;
    //课程活动信息
    private JSONObject activityInfo;
    //课程动态信息
    private JSONObject dynamicInfo;

    /**
     * Handed to the adapter at construction, replaced by edit-media results, and re-read from the
     * adapter in submitDynamic.
     */
    private ArrayList<DSMediaBean> mediaList;//已编辑好的媒体数据（包括拍照和视频）
    private int pageType;//页面类型（1：添加动态，2：编辑动态）
    /**
     * Stays null in add mode until an unfinished lesson or a picker choice sets it; submitDynamic
     * refuses to send while it is empty.
     */
    private String selectedLessonId;//所属课程id
    /**
     * Set by the save buttons in onClick just before submitDynamic reads it.
     */
    private int  saveStatus;//保存状态（1：已发布，2：草稿）

    public static final int PAGE_TYPE_ADD = 1;
    /**
     * Edits an existing dynamic: the save request sends its id.
     */
    public static final int PAGE_TYPE_EDIT = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_add_dynamic);

        initData();
        initView();
        initMediaList();

    }

    private void initData(){
        groupInfo=LessonStore.getGroupData();
        activityInfo=LessonStore.getLessonData();
        dynamicInfo=LessonStore.getCourseData();

        // The default is the field's own initial 0, so a missing extra is not PAGE_TYPE_ADD and
        // takes the detail-loading branch.
        pageType=getIntent().getIntExtra("pageType",pageType);
        if(pageType==PAGE_TYPE_ADD){
            // In add mode the caller passes the already chosen media under "mediaList"; a missing
            // list becomes an empty one.
            mediaList = getIntent().getParcelableArrayListExtra("mediaList");
            if (mediaList == null) {
                mediaList=new ArrayList<>();
            }
        }else {
            mediaList = new ArrayList<>();
            //编辑，获取详情
            loadDynamicDetail();
        }
    }

    private void initView(){
        TextView titleText = findViewById(R.id.title_tv);
        titleText.setText(R.string.ds_dynamic_edit);
        activityText=findViewById(R.id.activity_tv);
        groupText=findViewById(R.id.group_tv);
        contentInput=findViewById(R.id.content_edit);
        lessonContainer=findViewById(R.id.lesson_layout);
        lessonContainer.setOnClickListener(this);
        lessonText=findViewById(R.id.lesson_tv);
        saveDraftText=findViewById(R.id.save_draft_tv);
        saveDraftText.setOnClickListener(this);
        savePublishText=findViewById(R.id.save_publish_tv);
        savePublishText.setOnClickListener(this);

        lessonContainer.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,8,Color.WHITE, Color.parseColor("#EDEDED"),2));
        saveDraftText.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,50,Color.parseColor("#FAFBFC"), Color.parseColor("#EDEDED"),2));
        savePublishText.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,Color.parseColor("#00B3F5"),50));

        groupText.setText(groupInfo.optString("groupsName"));
        activityText.setText(activityInfo.optString("name"));

        JSONObject unfinishedObj=LessonStore.getUnfinishedLesson();
        // Only new dynamics get a default lesson; edit mode takes it from the detail reply. With
        // no unfinished lesson, selectedLessonId stays null until the picker is used.
        if(pageType==PAGE_TYPE_ADD&&unfinishedObj!=null){
            //默认选中最新上课的课程
            lessonText.setText(unfinishedObj.optString("lessonName")+"："+unfinishedObj.optString("startTime")+" - "+unfinishedObj.optString("endTime"));
            selectedLessonId=unfinishedObj.optString("id");
        }
    }

    private void initMediaList(){
        mediaRecyclerView = findViewById(R.id.recycler);
        mediaRecyclerView.setLayoutManager(new LinearLayoutManager(activityContext, LinearLayoutManager.HORIZONTAL, false));
        // Turning off change animations keeps updated media cells from cross-fading when the
        // adapter reports an item change.
        RecyclerView.ItemAnimator _itemAnimator = mediaRecyclerView.getItemAnimator();
        if (_itemAnimator != null) {
            ((SimpleItemAnimator) _itemAnimator).setSupportsChangeAnimations(false);
        }
        // Adds an 8 dp gap between media cells, converted to pixels for this device.
        mediaRecyclerView.addItemDecoration(new SpacingItemDecoration(DensityUtils.dp2px(activityContext, 8.0F)));
        mediaAdapter = new MediaGridAdapter(activityContext, mediaList);
        //最多可添加5个媒体文件
        mediaAdapter.setMaxCount(5);
        mediaRecyclerView.setAdapter(mediaAdapter);

        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.OnItemClickListener() {
            @Override
            public void onAddClick() {
                //添加图片或视频点击
                Intent intent = new Intent(activityContext, BelvaRiaEditMediaActivity.class);
                // The editor receives the adapter's current list and, on RESULT_OK, returns a new
                // one that onActivityResult installs.
                ArrayList<DSMediaBean> list=mediaAdapter.getData();
                intent.putParcelableArrayListExtra("mediaList", list);
                intent.putExtra("isEdit", true);
                startActivityForResult(intent, REQUEST_CODE_MEDIA);
            }

            @Override
            public void onItemClick(View view, int position) {
                //预览图片或播放视频点击
                Intent intent = new Intent(activityContext, PhotoViewerActivity.class);
                // The viewer gets the whole list plus the tapped position, so it can open on that
                // item.
                ArrayList<DSMediaBean> list=mediaAdapter.getData();
                intent.putParcelableArrayListExtra("mediaList", list);
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                // Replaces the default transition with the alpha fade animations.
                BelvaRiaAddDynamicActivity.this.overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });
    }

    /**
     * 课程选择
     */
    private void showLessonPicker() {
        final List lessonList=new ArrayList();
        JSONArray array=activityInfo.optJSONArray("lessonList");
        JSONArray newArray=new JSONArray();
        if(array!=null){
            for (int i=0;i<array.length();i++){
                // Lessons whose lessonStatus is 2 are not offered.
                if(array.optJSONObject(i).optInt("lessonStatus")!=2){
                    newArray.put(array.optJSONObject(i));
                }
            }
        }

        // There is no all-lessons entry here, so every choice is a real lesson id.
        for (int i = 0; i < newArray.length(); i++) {
            lessonList.add(newArray.optJSONObject(i));
        }
        OptionsPickerView pickerView = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activityContext, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject object= (JSONObject) lessonList.get(option1);
                lessonText.setText(object.optString("lessonName")+":"+object.optString("startTime")+" - "+object.optString("endTime"));
                selectedLessonId=object.optString("id");
            }
        })
                .setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//确定按钮文字
                .build();

        List list=new ArrayList();
        for (int i=0;i<lessonList.size();i++){
            JSONObject object= (JSONObject) lessonList.get(i);
            list.add(object.optString("lessonName")+":"+object.optString("startTime")+" - "+object.optString("endTime"));
        }
        // With no eligible lesson the picker is built but never shown, and selectedLessonId keeps
        // its previous value.
        if(list.size()==0){
            return;
        }
        pickerView.setPicker(list);
        pickerView.show();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Closes the loading dialog from either the detail request or the save before checking the
        // result.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject object = null;
        if(result instanceof JSONObject){
            object=(JSONObject)result;
        }
        if(object==null){
            return;
        }
        switch (taskType) {
            case TaskType_DSLA_Activity_Dynamic_Save:
                // Listeners are told the dynamic changed. The screen finishes on confirm without
                // setting a result code.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Dynamic_Edit, getClass()));
                showMsgDialog(getString(R.string.ds_release_success), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
                break;
            // Reached only in edit mode: the detail reply fills the form.
            case TaskType_DSLA_Activity_Dynamic_Detail:
                //编辑，获取详情
                fillDynamicForm(object);
                break;
        }
    }

    /**
     * 提交动态数据
     */
    private void submitDynamic() {
        JSONArray list ;
        String content=contentInput.getText().toString();

        //对比编辑界面数据变化，从而获取最新数据
        mediaList = mediaAdapter.getData();
        // Checks run in order lesson, media, cover; the first failure shows its message and
        // nothing is sent.
        if(TextUtils.isEmpty(selectedLessonId)){
            showSimpleMessage(getString(R.string.ds_tips4));
            return;
        }
        if(mediaList==null||mediaList.size()==0){
            showSimpleMessage(getString(R.string.ds_tips5));
            return;
        }
        String userActivityId=activityInfo.optString("id");

        list=new JSONArray();
        boolean hasCover=false;//是否已设置封面
        // Each bean becomes one JSON object. For example, one cover image plus one non-cover video
        // give two objects; only the second carries duration and coverImg, and hasCover ends true.
        for(int i=0;i<mediaList.size();i++){
            DSMediaBean bean=mediaList.get(i);
            JSONObject object=new JSONObject();
            try {
                object.put("id",bean.getId());
                object.put("url",bean.getUrl());
                object.put("dataType",bean.getDataType());
                object.put("isCover",bean.isCover()?1:0);
                object.put("isCollect",bean.isCollected()?1:0);
                object.put("fileName",bean.getFileName());
                // sort takes the bean's cover-flag number, the same field fillDynamicForm fills
                // from sort when loading.
                object.put("sort",bean.getCoverFlagNum());
                // Only dataType 2 entries carry duration and coverImg; the others omit those keys.
                if(bean.getDataType()==2){
                    object.put("duration",bean.getDuration());
                    object.put("coverImg",bean.getCoverImg());
                }
                list.put(object);


                if(bean.isCover()){
                    hasCover=true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // At least one item must be marked as the cover.
        if(!hasCover){
            showSimpleMessage(getString(R.string.ds_tips6));
            return;
        }
        String resources=list.toString();

        // The loading dialog opens only after all checks pass; onTaskResult closes it.
        showLoadingDialog(DIALOG_LOADING);
        String activityDynamicId="";
        // In edit mode dynamicInfo is the detail reply stored by fillDynamicForm, so its id is
        // sent; add mode sends an empty id.
        if(pageType==PAGE_TYPE_EDIT){
            activityDynamicId=dynamicInfo.optString("id");
        }
        HashMap<String, Object> params = TaskParams.buildDslaDynamicSaveParams(activityDynamicId,userActivityId,selectedLessonId,saveStatus,content,resources);
        TaskParams.getInstance(activityContext).executeTask(params, this);
    }

    /**
     * 获取动态详情
     */
    private void loadDynamicDetail() {
        showLoadingDialog(DIALOG_LOADING);
        String activityDynamicId=dynamicInfo.optString("id");
        HashMap<String, Object> params = TaskParams.buildActivityDynamicDetailParams(activityDynamicId);
        TaskParams.getInstance(activityContext).executeTask(params, this);
    }

    /**
     * 编辑动态，填充数据
     */
    private void fillDynamicForm(JSONObject object) {
        // Replacing dynamicInfo makes submitDynamic use the detail's id.
        this.dynamicInfo=object;
        contentInput.setText(object.optString("content"));

        //图片列表
        JSONArray array=object.optJSONArray("resourcesDtos");
        if(array!=null){
            for (int i=0;i<array.length();i++){
                JSONObject itemObject=array.optJSONObject(i);
                DSMediaBean bean=new DSMediaBean();
                bean.setId(itemObject.optString("id"));
                bean.setUrl(itemObject.optString("url"));
                bean.setCoverFlagNum(itemObject.optInt("sort"));
                bean.setCover(itemObject.optInt("isCover")==1);
                bean.setCollected(itemObject.optInt("isCollect")==1);
                bean.setDataType(itemObject.optInt("dataType"));
                bean.setFileName(itemObject.optString("fileName"));
                bean.setDuration(itemObject.optString("duration"));
                bean.setCoverImg(itemObject.optString("coverImg"));

                // Appended to the list the adapter was built with, which is then handed to it
                // again through setData.
                mediaList.add(bean);
            }
        }
        mediaAdapter.setData(mediaList);

        //课程选择
        selectedLessonId=object.optString("activityLessonId");
        JSONArray lessonListArray=activityInfo.optJSONArray("lessonList");
        if(lessonListArray!=null){
            // Scans the unfiltered lessonList, so a lesson with status 2 still gets its label here
            // although the picker would not offer it.
            for (int i=0;i<lessonListArray.length();i++){
                JSONObject obj=lessonListArray.optJSONObject(i);
                if(obj.optString("id").equals(selectedLessonId)){
                    lessonText.setText(obj.optString("lessonName")+":"+obj.optString("startTime")+" - "+obj.optString("endTime"));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns leave the current media as they are.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_MEDIA:
                //更新列表数据
                mediaList = data.getParcelableArrayListExtra("mediaList");
                mediaAdapter.setData(mediaList);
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
            case R.id.save_draft_tv:
                //保存草稿
                saveStatus= 2;
                submitDynamic();
                break;
            case R.id.save_publish_tv:
                //保存并发布
                saveStatus=1;
                submitDynamic();
                break;
        }
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch ((EventType) msg.type) {
            case Event_DS_Collect_Edit:
                // Ignored while BelvaRiaEditMediaActivity is open, because its returned list
                // replaces this one in onActivityResult.
                if(CalberioApp.getInstance().isActivityOpen(BelvaRiaEditMediaActivity.class)){
                    return;
                }
                // The event extra holds a server id or a local path, plus isCollect.
                JSONObject object=(JSONObject)msg.extra;
                List<DSMediaBean> list=mediaAdapter.getData();
                if(list!=null){
                    for (int i=0;i<list.size();i++){
                        DSMediaBean bean=list.get(i);
                        // Beans with no local media match on server id; locally picked ones match
                        // on their file path. Every matching bean gets the new flag: isCollect 1
                        // sets collected true, and any other value sets it false.
                        if(bean.getLocalMedia()==null){
                            if(bean.getId().equals(object.optString("id"))){
                                bean.setCollected(object.optInt("isCollect")==1);
                            }
                        }else {
                            if(bean.getLocalMedia().getPath().equals(object.optString("path"))){
                                bean.setCollected(object.optInt("isCollect")==1);
                            }
                        }
                    }
                }

                break;
        }
    }
}
