package hk.calberio.kdg.agenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.CustomPopupWindow;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.FunctionFragment;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.ListViewActivity;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.AgendaExpandableAdapter;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.takepictures.Camera;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullExpandableListView;
import hk.beldelix.widget.ShapeDrawables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AgendaFragment2 extends BaseFragment2 {

    /**
     * Values of mode.
     */
    public static final int STUDENT_AGENDA = 0;
    public static final int TEACHER_AGENDA = 1;
    public static final int HOMEWORK       = 2;

    FullExpandableListView listView;
    AgendaExpandableAdapter adapter;

    JSONArray groups;
    JSONArray rawItems;

    View noneDataView;
    private String pictureFilePath;
    Uri cropUri;
    ArrayList<JSONObject> readTargets;
    Calendar calendar = Calendar.getInstance();
    Date now = new Date();
    String date;
    String photoPath;
    int mode;
    String groupId;

    // ── 未讀提醒 popup 狀態 ────────────────────────────────
    /** 未讀提醒項目 */
    JSONArray todoItems;
    /** 下拉 popup 內容 ListView */
    ListView todoListView;
    /** 下拉 popup */
    CustomPopupWindow todoPopup;
    /** 下拉 popup 內容根 View */
    View popupView;
    /** todo popup 的 adapter */
    BaseAdapter todoAdapter;


    /**
     * Walks the list pairwise. When a finished section is followed by one of the same data_type,
     * the two are emitted in swapped order and both are consumed (i++). The last element has no
     * successor and is copied unchanged. Null or empty input gives an empty array.
     */
    private JSONArray mergeFinishedPairs(JSONArray merged) {
        JSONArray newMerged = new JSONArray();
        if (merged != null && merged.length() > 0) {
            for (int i = 0; i < merged.length(); i++) {
                JSONObject obj = merged.optJSONObject(i);
                JSONObject next =  null;
                boolean isEqual = false;
                if(i < merged.length()-1) {
                    next = merged.optJSONObject(i + 1);
                    int type1 = obj.optInt("data_type");
                    int type2 = next.optInt("data_type");
                    boolean done1 = obj.optBoolean("isFinish");
                    isEqual = type1 == type2 && done1;
                }
                if (isEqual) {
                    newMerged.put(next);
                    newMerged.put(obj);
                    i++;
                }else {
                    newMerged.put(obj);
                }
            }
        }
        return newMerged;
    }

    /**
     * Resets static ImageUtils picker state shared across screens, along with two app-wide flags.
     * Cleared lists are replaced with new instances, so any holder of an old reference keeps an
     * emptied list, and empty lists keep their instance.
     */
    private void clearPhotoCache() {
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }

        if (ImageUtils.bitmaps.size() != 0) {
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
        }

        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }

        ((CalberioApp) activity.getApplication()).pendingRestart = false;
        ((CalberioApp) activity.getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        // Restores the default picker limit of 9 images.
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }

    /**
     * Decides whether an agenda item counts as finished. A null item, or one without an "item"
     * object, is never finished, and unknown data_type values also return false.
     */
    private boolean matchesFinish(JSONObject item, boolean done_or_todo) {
        JSONObject data = null;
        if (item != null) {
            data = item.optJSONObject("item");
        }
        if (item == null || data == null) return false;
        switch (item.optInt("data_type")) {
            case 1: {
                int notice_type = data.optInt("notice_type");
                int student_status = data.optInt("student_status");
                // Notices (type 1) are judged differently by account state. State 3 is finished by
                // notice_type 1 with student_status 2, 3 or 4, or by notice_type 2 with status 1.
                // State 2 uses the reply and read rules below, and every other state only checks
                // is_read.
                if (accountState == 3) {
                    if (notice_type == 1 && student_status == 2) {
                        return true;
                    }
                    if (notice_type == 1 && student_status == 3) {
                        return true;
                    }
                    if (notice_type== 1 && student_status == 4) {
                        return true; //submitted
                    }
                    if (notice_type == 2 && student_status == 1) {
                        return true;
                    }
                }else if(accountState == 2) {
                    if (notice_type == 1) { //通告
                        // A notice that takes a reply and has no charge is finished only by
                        // student_status 2 to 4. Reading it is not enough.
                        if (data.optInt("allow_reply") == 1
                            && data.optInt("has_charge") != 1) {
                            if (student_status == 2 || student_status == 3 || student_status == 4) {
                                return true;
                            }
                        } else {
                            if (item.optInt("is_read") == 1) {
                                return true;
                            } else {
                                if (student_status == 2 || student_status == 3 || student_status == 4) {
                                    return true;
                                }
                            }
                        }
                    } else { //回条
                        if (item.optInt("is_read") == 1) {
                            return true;
                        }
                    }
                }else{
                    if (item.optInt("is_read") == 1) {
                        return true;
                    }
                }
                return false;
            }
            case 2:
            case 5:
            {
                // Non-important messages of types 2 and 5 are always finished. For important ones,
                // done_or_todo chooses the test: true needs is_read 1 and false needs is_read 2.
                // Every caller here passes true.
                if (data.optInt("important") == 1) {
                    if (done_or_todo == false && item.optInt("is_read") == 2){
                        return true;
                    }else if(done_or_todo == true && item.optInt("is_read") == 1){
                        return true;
                    }
                } else {
                    return true;
                }
                return false;
            }
            case 3: {
                // Type 3 is finished when isfinish is 3, and it is always finished for user type
                // 1.
                return data.optInt("isfinish") == 3 || TaskParams.getInstance(activity).getUserType() == 1;
            }

            case 4: {
                if (item.optInt("is_read") == 1) {
                    return true;
                }
                return false;
            }
            case 6:
                if (item.optInt("is_read") == 1) {
                    return true;
                }
                return false;
            case 11:
                return true;
            case 7:
            case 8:
            case 9:
                return true;

            // Type 10 is finished only when every calendar entry has progress 2. A missing
            // calendars array counts as finished.
            case 10:
                boolean isFinish = true;
                JSONArray calendars = data.optJSONArray("calendars");
                if (calendars != null) {
                    for (int i = 0; i < calendars.length(); i++) {
                        JSONObject obj = calendars.optJSONObject(i);
                        if (obj.optInt("progress") != 2) {
                            isFinish = false;
                        }
                    }
                }
                return isFinish;
        }
        return false;
    }

    /**
     * The file name is the current epoch milliseconds plus ".jpg". The JPEG at quality 100 is
     * Base64-encoded and then URL-encoded, so '+', '/' and '=' survive form encoding. The dialog
     * closes in onTaskResult, or here if sending throws.
     */
    private void uploadAvatar(Bitmap bitmap) {
        String fileName = new Date().getTime() +".jpg";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        try {
            ((BaseActivity)activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
            TaskParams.getInstance(activity).executeTask(TaskParams.buildUploadFileParams(AndroidUtils.urlEncode(Base64.encodeToString(bytes, Base64.DEFAULT)),fileName),this);
        } catch (Exception e) {
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
        }
    }

    /**
     * Returns the live items array of the first section matching both type and flag, so callers
     * append to it in place. When nothing matches it returns a fresh empty array, which callers
     * treat as "no section yet".
     */
    private JSONArray findSectionItems(JSONArray sections, int dataType, boolean isFinish) {
        JSONArray objects = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject opt = sections.optJSONObject(i);
            if (opt != null && opt.optInt("data_type") == dataType) {
                if(isFinish == opt.optBoolean("isFinish")){
                    return opt.optJSONArray("items");
                }
            }
        }
        return objects;
    }


    /**
     * 初始化未讀提醒下拉 popup
     */
    private void initTodoPopup() {
        todoAdapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                return todoItems == null ? 0 : todoItems.length();
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (activity == null) return convertView;
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.listcell_agenda_todo_header, null);
                }
                JSONObject item = todoItems.optJSONObject(pos);
                if (item != null) {
                    int dataType = item.optInt("data_type");
                    String title = "";
                    // Types without an icon keep resId 0, which clears the background, and an
                    // empty title.
                    int resId = 0;
                    switch (dataType) {
                        case 1:
                            resId = R.drawable.function_icon_replyslip;
                            title = getString(R.string.agenda_header_item1);
                            break;
                        case 2:
                            resId = R.drawable.function_icon_im;
                            title = getString(R.string.agenda_header_item2);
                            break;
                        case 3:
                            resId = R.drawable.function_icon_handbook;
                            title = getString(R.string.agenda_header_item3);
                            break;
                        case 4:
                            resId = R.drawable.function_icon_calendar;
                            title = getString(R.string.agenda_header_item4);
                            break;
                        case 6:
                            resId = R.drawable.function_icon_diary;
                            title = getString(R.string.agenda_header_item6);
                            break;
                        case 7:
                            resId = R.drawable.function_icon_im_replay;
                            title = getString(R.string.agenda_header_item8);
                            break;
                    }
                    convertView.findViewById(R.id.dataTypeImg)
                            .setBackgroundResource(resId);
                    ((TextView) convertView.findViewById(R.id.dataName))
                            .setText(title);
                    ((TextView) convertView.findViewById(R.id.noFinishNum))
                            .setText(item.optInt("todoNum") + "");
                    convertView.findViewById(R.id.noFinishNum)
                            .setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                }
                return convertView;
            }
        };

        popupView = View.inflate(activity, R.layout.agenda_todo_view, null);
        todoListView = (ListView) popupView.findViewById(R.id.list_view);
        // The popup fills the screen, so a tap on the root outside the list closes it.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                todoPopup.dismiss();
            }
        });

        todoListView.setAdapter(todoAdapter);
        todoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (activity == null) return;
                JSONObject item = todoItems.optJSONObject(pos);
                if (item != null) {
                    Intent intent = new Intent(activity, ListViewActivity.class);
                    intent.putExtra("type", ListViewActivity.TYPE_AGENDA);
                    intent.putExtra("data_type", item.optInt("data_type"));
                    intent.putExtra("date", item.optInt("date"));
                    startActivity(intent);
                }
                todoPopup.dismiss();
            }
        });

        // 全螢幕覆蓋
        todoPopup = new CustomPopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        todoPopup.setFocusable(true);
        // A non-null background lets the popup close on an outside touch or Back on older Android
        // releases; together with setOutsideTouchable this gives tap-outside dismissal.
        todoPopup.setBackgroundDrawable(new BitmapDrawable());
        todoPopup.setOutsideTouchable(true);
        todoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {}
        });
    }

    /**
     * 將單個物件放入對應 data_type 及完成狀態的 section
     */
    private void addToSection(JSONArray sections, JSONObject opt, boolean isFinish) {
        JSONArray objects = findSectionItems(sections,  opt.optInt("data_type"), isFinish);
        if (objects != null && objects.length() > 0) {
            if(matchesFinish(opt, true) == isFinish) {
                objects.put(opt);
            }
        } else {
            if(isFinish == matchesFinish(opt, true)) {
                try {
                    JSONArray items = new JSONArray();
                    items.put(opt);
                    JSONObject section = new JSONObject();
                    section.put("data_type", opt.optInt("data_type"));
                    section.put("items", items);
                    section.put("isFinish", isFinish);
                    sections.put(section);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 依欄位數值（以字串比較）排序
     */
    private JSONArray sortByField(JSONArray array, String field) {
        JSONArray results = new JSONArray();
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String v1 = o1.optInt(field) + "";
                String v2 = o2.optInt(field) + "";
                return v1.compareTo(v2);
            }
        });
        for (int i = 0; i < array.length(); i ++) {
            results.put(list.get(i));
        }
        return results;
    }

    /**
     * 依 data_type 分組完成/未完成，計算完成數，merge 同類 section
     */
    public  JSONArray buildSections(JSONArray items){
        JSONArray sections = new JSONArray();
        if(items == null||items.length()==0)return sections;
        // Levels are compared as decimal strings, not numbers, so 10 sorts before 9 ("10" < "9")
        // and a missing level counts as "0". Items keep this order inside each section because
        // sections are filled in a single pass.
        items = sortByField(items,"level");
        for (int i = 0; i < items.length(); i++) {
            JSONObject opt = items.optJSONObject(i);
            addToSection(sections,opt, true);  //done
            addToSection(sections,opt, false); //todo
        }

        // The result starts with a header object of data_type -1. Later it receives the overall
        // finishNum and noFinishNum, and markItemRead decrements index 0 on the assumption that
        // this header is there.
        JSONArray orderedSections = new JSONArray();
        JSONObject section = new JSONObject();
        try {
            section.put("data_type", -1);
            orderedSections.put(section);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int type = -1000 ;
        List<Integer> handledTypes = new ArrayList<>();
        for(int i = 0; i < sections.length(); i ++){
            JSONObject obj = sections.optJSONObject(i);
            if(obj != null) {
                boolean typeHandled = false;
                for(int ii = 0; ii < handledTypes.size(); ii ++){
                    if(handledTypes.get(ii).intValue() == obj.optInt("data_type")) typeHandled = true;
                }
                // Sections are emitted in order of the first appearance of their data_type, each
                // followed at once by the same-type section with the opposite isFinish. The list
                // of handled types stops a type from being emitted twice.
                if( type == -1000 || !typeHandled) {
                    type = obj.optInt("data_type");
                    orderedSections.put(obj);
                    handledTypes.add(type);
                    for (int ii = 0; ii < sections.length(); ii++) {
                        JSONObject pairSection = sections.optJSONObject(ii);
                        if (pairSection != null && pairSection.optInt("data_type") == type) {
                            if(pairSection.optBoolean("isFinish") != obj.optBoolean("isFinish")) {
                                orderedSections.put(pairSection);
                            }
                        }
                    }
                }
            }
        }
        sections = mergeFinishedPairs(orderedSections);

        int noFinishNum = 0;
        int finishNum = 0;
        for(int i = 0; i < sections.length(); i ++) {
            JSONObject group = sections.optJSONObject(i);
            if(group != null && group.optInt("data_type") != -1) {
                JSONArray groupItems = group.optJSONArray("items");
                if(groupItems == null || groupItems.length() == 0) continue;
                for (int ii = 0; ii < groupItems.length(); ii ++) {
                    JSONObject obj = groupItems.optJSONObject(ii);
                    if (!matchesFinish(obj, true)) {
                        if(obj.optInt("data_type") != 10 ) {
                            noFinishNum ++;
                        }
                        try {
                            group.put("noFinishNum", "" + sections.optJSONObject(i).optJSONArray("items").length());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (obj.optInt("data_type") != 7 && obj.optInt("data_type") != 10) {
                            finishNum ++;
                        }
                    }
                }
                // For type 10 only the first item's calendars are counted. Every entry whose
                // progress is not 2 adds one to both the group and the header total, and this
                // overwrites any count set in the loop above.
                if (group.optInt("data_type") == 10) {
                    try {
                        JSONArray calendars = groupItems.optJSONObject(0).optJSONObject("item").optJSONArray("calendars");
                        int number = 0;
                        for (int c = 0; c < calendars.length(); c++) {
                            if (calendars.optJSONObject(c).optInt("progress") != 2) {
                                number ++;
                                noFinishNum ++;
                            }
                        }
                        group.put("noFinishNum", number);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        try {
            sections.optJSONObject(0).put("finishNum", finishNum);
            sections.optJSONObject(0).put("noFinishNum", noFinishNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When nothing is outstanding, an empty object is appended as an extra trailing group.
        if(noFinishNum == 0) sections.put(new JSONObject());

        JSONArray IMItems = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section1 = sections.optJSONObject(i);
            if (section1.optInt("data_type") == 7 || section1.optInt("data_type") == 9) {
                JSONArray items1 = section1.optJSONArray("items");
                if(items1 != null) {
                    for (int ii = 0; ii < items1.length(); ii++) {
                        IMItems.put(items1.optJSONObject(ii));
                    }
                }
            }
        }

        // Sections of types 7 and 9 are folded into one finished section of type 7. It takes the
        // place of the first such section, and the remaining 7/9 sections are dropped.
        if(IMItems.length() > 0){
            JSONObject sectionIM = new JSONObject();
            try {
                sectionIM.put("data_type", 7);
                sectionIM.put("items", IMItems);
                sectionIM.put("isFinish", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray secs = new JSONArray();
            int index = 0;
            for (int i = 0; i < sections.length(); i++) {
                int dataType = sections.optJSONObject(i).optInt("data_type");
                if (dataType == 7 || dataType == 9) {
                    if (index == 0) {
                        secs.put(sectionIM);
                        index++;
                    }
                } else {
                    secs.put(sections.optJSONObject(i));
                }
            }
            sections = secs;
        }

        return sections;
    }

    public void submitDiary(String homeworkTime, String createDate, String moodId ) {
        ((BaseActivity)activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("homework_time", homeworkTime);
        hashMap.put("cate_code","A1");
        hashMap.put("input_role",TaskParams.getInstance(activity).getUserType());
        hashMap.put("content","");
        hashMap.put("diary_date",createDate);
        if(moodId != null) {
            // The mood id goes in moodid only when given, and content is always sent empty.
            hashMap.put("moodid", moodId); //内容表示心情ID
        }
        hashMap.put("diary.user.id",TaskParams.getInstance(activity).getUserId());
        TaskParams.getInstance(activity).executeTask(TaskParams.buildDiaryCreateParams(hashMap),this);
    }

    public HashMap<String,Object> buildMoreParams(String msgBelong, String theType, int lastId, String moredata) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("taskType", ApiTask.TaskType.TaskType_Agenda_More);
        hashMap.put("isPost",true);
        if(msgBelong != null) {
            hashMap.put("params_date", msgBelong);
        }
        if(theType != null) {
            hashMap.put("params_data_type", theType);
            // Data type "3" is served by the homework task instead of the agenda task. Pages hold
            // up to 100 items.
            if(theType.equalsIgnoreCase("3")){
                hashMap.put("taskType", ApiTask.TaskType.TaskType_Homework);

            }
        }
        hashMap.put("params_size",100);
        hashMap.put("params_last_id", lastId);
        hashMap.put("params_moredata", moredata);
        return hashMap;
    }

    public HashMap<String,Object> buildListParams(String msgBelong, String theType, int lastId) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("taskType", ApiTask.TaskType.TaskType_Agenda);
        hashMap.put("isPost",true);
        if(msgBelong != null) {
            hashMap.put("params_date", msgBelong);
        }
        if(theType != null) {
            hashMap.put("params_data_type", theType);
            if(theType.equalsIgnoreCase("3")){
                hashMap.put("taskType", ApiTask.TaskType.TaskType_Homework);

            }
        }
        hashMap.put("params_size",100);
        hashMap.put("params_last_id", lastId);
        return hashMap;
    }

    public void loadAgenda(String date) {
        listView.startRefreshing();
        // HOMEWORK mode always requests data type "3".
        if (mode != HOMEWORK) {
            TaskParams.getInstance(activity).executeTask(buildListParams(date, null, 0), this);
        } else {
            TaskParams.getInstance(activity).executeTask(buildListParams(date, "3", 0), this);
        }
    }

    /**
     * Homework mode is not reloaded on resume.
     */
    public void refresh() { //刷新
        if (mode != HOMEWORK) {
            loadAgenda(date);
        }
    }

    public void rebuildGroups() {
        // Homework mode shows every raw item in a single group of data_type -2, with no finished
        // split.
        if (mode == HOMEWORK) {
            JSONObject group = new JSONObject();
            JSONArray items = new JSONArray();
            if(rawItems != null && rawItems.length() > 0) {
                for (int i = 0; i < rawItems.length(); i++) {
                    items.put(rawItems.optJSONObject(i));
                }
            }
            try {
                group.put("data_type", -2);
                group.put("items", items);
                groups.put(group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.setData(groups);
            for (int i = 0; i < groups.length(); i++) {
                adapter.setGroupState(i, 0);
                listView.getListView().expandGroup(i);
            }
        } else {
            JSONArray sections = buildSections(rawItems);
            for (int i = 0; i < sections.length(); i ++) {
                groups.put(sections.optJSONObject(i));
            }

            adapter.setData(groups);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group != null) {
                    int dType = group.optInt("data_type");
                    if (dType == 8 || dType == 7 || dType == 5 || dType == 2 || dType == 9|| dType == 11){
                        adapter.setGroupState(i, 0);
                        listView.getListView().expandGroup(i);
                    } else if (!group.optBoolean("isFinish")) {
                        adapter.setGroupState(i, 0);
                        listView.getListView().expandGroup(i);
                    } else {
                        adapter.setGroupState(i, 1);
                        listView.getListView().collapseGroup(i);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * 顯示未讀提醒下拉 popup
     */
    public void showTodoPopup(View parent) {
        todoItems = new JSONArray();

        JSONObject tempData = TaskParams.getInstance(activity).getTempData();

        try {
            if(tempData.optInt("diaryRemindNum") > 0) {
                JSONObject item = new JSONObject();
                item.put("data_type", 6);
                item.put("todoNum", tempData.optInt("diaryRemindNum"));
                todoItems.put(item);
            }
            if(tempData.optInt("noticeRemindNum") > 0) {
                JSONObject item = new JSONObject();
                item.put("data_type", 1);
                item.put("todoNum", tempData.optInt("noticeRemindNum"));
                todoItems.put(item);
            }
            if(tempData.optInt("messageRemindNum") > 0) {
                JSONObject item = new JSONObject();
                item.put("data_type", 2);
                item.put("todoNum", tempData.optInt("messageRemindNum"));
                todoItems.put(item);
            }
            {
                JSONObject item = new JSONObject();
                item.put("data_type", 7);
                item.put("todoNum", tempData.optInt("imMsgRemindNum"));
                todoItems.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int todoNum = 0;
        if (todoItems != null && todoItems.length() > 0) {
            for (int i = 0; i < todoItems.length(); i++) {
                todoNum += todoItems.optJSONObject(i).optInt("todoNum");
            }
        }
        int digCount = (todoNum + "").length();
        int start = TaskParams.isChineseLocale(activity) ? 2 : 9;
        String todoString = String.format(getString(R.string.agenda_todo_num), "" + todoNum);
        // The popup is only built in onCreate for users whose type is not 1, so it is built here
        // on first use for everyone else.
        if(popupView == null){
            initTodoPopup();
        }
        SpannableStringBuilder pa = new SpannableStringBuilder(todoString);
        pa.setSpan(new AbsoluteSizeSpan(DisplayUtils.dipToPx(activity, 20.0F)),start,start+digCount,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) popupView.findViewById(R.id.todo_text))
                .setText(pa);
        todoPopup.showAsDropDown(parent);

    }



    public void openCamera(String groupId) {
        this.groupId = groupId;
        if(groupId != null){
            File file = FileHelper.getHomeworkFile(activity);
            photoPath = file.getAbsolutePath();
            Intent intent = new Intent(activity, Camera.class);
            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
            intent.putExtra("extra_output_file", photoPath);
            startActivityForResult(intent, 1001);
        }
    }

    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // The photo crop and the avatar crop both write small.jpg in the app directory. cropUri
        // records which file the 1004 and 10017 results read back.
        cropUri = Uri.fromFile(new File(FileHelper.getAppDir(activity).getPath() + "/small.jpg"));
        intent.putExtra("output",cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); // 圖片格式
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 1004);
    }

    public void cropAvatar(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        // The avatar crop is a 1:1 frame scaled to 180×180 pixels.
        intent.putExtra("outputX", 180);// 输出图片大小
        intent.putExtra("outputY", 180);
        cropUri = Uri.fromFile(new File(FileHelper.getAppDir(activity).getPath() + "/small.jpg"));
        intent.putExtra("output",cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); // 圖片格式
        startActivityForResult(intent, 10017);
    }


    /**
     * Marks every matching item in unfinished groups of the same data_type as read. The item stays
     * in its group, and only the counts change.
     */
    public void markItemRead(JSONObject item) {
        if (groups == null || groups.length() == 0) return;
        JSONObject parent = null;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null  && group.optInt("data_type") == item.optInt("data_type") && group.optBoolean("isFinish") != true) {
                JSONArray groupItems = group.optJSONArray("items");
                for (int ii = 0; ii < groupItems.length(); ii++) {
                    JSONObject opt = groupItems.optJSONObject(ii);
                    if (opt.optInt("id") == item.optInt("id")) {
                        try {
                            opt.put("is_read",1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // For notices, student_status is set so that the state-3 rules in
                        // matchesFinish report the item finished (notice_type 1 gets 2, any other
                        // notice_type gets 1).
                        if (opt.optInt("data_type") == 1) {
                            try {
                                opt.put("is_read", 1);
                                if (opt.optJSONObject("item").optInt("notice_type") == 1) {
                                    opt.optJSONObject("item").put("student_status", 2);
                                }else{
                                    opt.optJSONObject("item").put("student_status", 1);
                                }
                                JSONObject item1 = item.optJSONObject("item");
                                if (item1 != null) {
                                    int student_status1 = item1.optInt("student_status");
                                        if (student_status1 == 3) {
                                            opt.optJSONObject("item").put("student_status", 3);
                                        }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        parent = group;
                    }
                }
            }
        }
        // Decrements the matched group's count once, however many items matched, and then the
        // header total at index 0. The header must therefore be the first group.
        if (parent != null) {
            try {
                int num = parent.optInt("noFinishNum") - 1;
                parent.put("noFinishNum", num);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject object = groups.optJSONObject(0);
            try {
                object.put("noFinishNum", object.optInt("noFinishNum") - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setData(groups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        // A detached fragment has no activity, so late results are dropped.
        if(activity == null){
            return;
        }
        super.onTaskResult(taskType, object);
        // Dialog 1000 is shown before uploads and diary creation, and any result, including an
        // error, dismisses it.
        activity.removeDialog(BaseActivity.DIALOG_LOADING);

        if(object instanceof Error){
            showToast(((Error)object).getMessage());
            listView.resetState();

        }else{
            switch (taskType){
                case TaskType_Homework:
                case TaskType_Agenda:
                    listView.setRemoreable(false);
                    // Old data is cleared before the new list is built, and the empty view stays
                    // visible unless at least one item of a known type arrives.
                    if ( groups != null && groups.length() > 0) {
                        adapter.setData(null);
                        adapter.notifyDataSetChanged();
                    }
                    noneDataView.setVisibility(View.VISIBLE);
                    groups = new JSONArray();
                    // rebuildGroups appends to groups, so groups must be reset just above. A
                    // non-JSONObject result leaves the list empty.
                    if(object instanceof JSONObject) {
                        JSONArray array = ((JSONObject) object).optJSONArray("list");
                        if (array != null && array.length() > 0) {
                            rawItems = new JSONArray();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject opt = array.optJSONObject(i);
                                if (opt != null && TaskParams.isKnownType(opt.optInt("data_type"))) {
                                    rawItems.put(opt);
                                }
                            }
                        } else {
                            rawItems = new JSONArray();
                        }
                        if (rawItems != null && rawItems.length() > 0) {
                            noneDataView.setVisibility(View.GONE);
                        }
                        rebuildGroups();
                    }

                    break;
                case TaskType_Uploadfile:
                    if(object instanceof JSONObject){
                        String userId = null;
                        // After upload, the returned file name is applied to the profile. A user
                        // id is sent only for user type 3. The return skips resetState, since this
                        // is not a list load.
                        if(TaskParams.getInstance(activity).getUserType() == 3){
                            userId = ""+TaskParams.getInstance(activity).getUserId();
                        }
                        TaskParams.getInstance(activity).executeTask(TaskParams.userModifyParams(userId,null,null,0,null,null,null,null,null,((JSONObject) object).optString("name")),this);
                    }
                    return;
                case TaskType_UserModify:
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));
                    return;
                // Marks the server-confirmed ids read among the targets collected when scrolling
                // stopped. If this fails, the early return also skips the red-point update.
                case TaskType_AgendaRead:
                       if(object instanceof JSONObject){
                           try {
                               String ids = ((JSONObject) object).optString("ids");
                               TaskParams.markItemsRead(ids,readTargets);
                           }catch (Exception e){
                               return;
                           }
                              adapter.notifyDataSetChanged();
                       }
                    ((MainActivity) activity).updateRedPoint();
                    return;
                case TaskType_AgendaLabel:
                    return;
                case TaskType_DiaryCreate:
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary,object));
                    return;
                default:
                    break;
            }
            listView.resetState();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks are ignored.
        if (resultCode == Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {

            switch (requestCode) {
                // The photo flow runs in order: a group id from 1005 opens the camera (1001), the
                // shot is cropped (1004), and the crop goes to ImageDealActivity with that group
                // id.
                case 1005:
                    openCamera(data.getExtras().getString("result"));
                    break;
                case 1001:
                    if (resultCode == 123) {

                    } else {
                        cropImage(Uri.fromFile(new File(photoPath)));
                    }
                    break;
                case 1004:
                    Intent intent = new Intent(activity, ImageDealActivity.class);
                    Bitmap bitmap=null;
                    try {
                        bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(cropUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    intent.putExtra("bitmap",byteArray);
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);
                    break;
                // The avatar flow runs from a camera shot (10015) or the first gallery selection
                // (10016) into a square crop (10017), which is then uploaded. An empty selection
                // is ignored.
                case 10015:
                    cropAvatar(Uri.fromFile(new File(pictureFilePath)));
                    break;

                case 10016:
                    try {
                        cropAvatar(Uri.fromFile(new File(ImageUtils.selectedPaths.get(0))));
                    }catch (Exception e){

                    }
                    break;

                case 10017: //截图后返回
                    {
                        Bitmap bitmap17=null;
                        try {
                            bitmap17 = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(cropUri));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        uploadAvatar(bitmap17);
                    }

                    break;
            }
        }
    }

    /**
     * Used when the framework recreates the fragment. mode then defaults to 0 (STUDENT_AGENDA),
     * and date and host are null.
     */
    public AgendaFragment2(){

    }

    AgendaFragment host;

    public AgendaFragment2(AgendaFragment fragment, int mode, String date){
        super();
        this.mode = mode;
        this.date = date;
        host = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new FullExpandableListView(activity);
        rootView = new FrameLayout( activity);
        rootView.addView(listView);

        // groups is still null here, and is first filled by a list result.
        adapter = new AgendaExpandableAdapter(groups, activity,listView.getListView(),this,host);
        listView.setAdapter(adapter);

        listView.getListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                JSONObject object = groups.optJSONObject(groupPosition);
                if (object != null) {
                    int dataType = object.optInt("data_type");

                    // Clicking an unfinished header never toggles itself (it returns true). Types
                    // 2 and 5 always expand the following group. Any other type toggles its
                    // same-type finished partner when one follows.
                    if (!object.optBoolean("isFinish")) { //点未完成分组标题
                        if (dataType == 2 || dataType == 5) {
                            adapter.setGroupState(groupPosition + 1, 1);
                            parent.expandGroup(groupPosition + 1);
                            return true;
                        }

                        JSONObject next = groups.optJSONObject(groupPosition + 1);
                        if (next != null && dataType == next.optInt("data_type")) {
                            // toggle next group if pair
                            if (adapter.getGroupState(groupPosition + 1) == 0) {
                                adapter.setGroupState(groupPosition + 1, 1);
                                parent.expandGroup(groupPosition + 1);
                            } else if (adapter.getGroupState(groupPosition + 1) == 1) {
                                adapter.setGroupState(groupPosition + 1, 0);
                                parent.collapseGroup(groupPosition + 1);
                            }
                            return true;
                        }

                        return true;
                    }else {  //点已完成分组标题
                        if(dataType == 2 ||dataType == 5) {
                            if(groupPosition > 1) {
                                JSONObject itemOb = groups.optJSONObject(groupPosition - 1);
                                if (itemOb != null && itemOb.optInt("data_type") == dataType) {
                                    adapter.setGroupState(groupPosition + 1, 1);
                                    parent.expandGroup(groupPosition + 1);
                                    return true;
                                }
                            }
                        }
                    }
                }

                // Otherwise the adapter state is flipped, and returning false lets the list do its
                // own expand or collapse.
                if (adapter.getGroupState(groupPosition) == 0) {
                    adapter.setGroupState(groupPosition, 1);
                } else if (adapter.getGroupState(groupPosition) == 1) {
                    adapter.setGroupState(groupPosition, 0);
                }
                return false;
            }
        });

        listView.setOnListener(new FullExpandableListView.ListStateListener() {

            @Override
            public void onRefresh() {
                // The reminder-count request passes no callback, so its result is not handled by
                // this fragment.
                TaskParams.getInstance(activity).executeTask(TaskParams.buildClientRemindParams(),null);
                loadAgenda(date);
            }

            @Override
            public void onStateChanged(int state) {
                // State 100 is idle. Users other than type 1 collect the unread notices up to the
                // last visible row, and these become readTargets for a later AgendaRead result.
                if (state == 100) {
                    System.out.println("State_Idle");
                    if(TaskParams.getInstance(activity).getUserType() !=1) {
                        readTargets = TaskParams.filterUnreadNotices(groups, listView.getPrototype().getLastVisiblePosition());
                        String ids = "";
                        for (JSONObject obj : readTargets) {
                            ids = ids + obj.optString("id") + ",";
                        }
                        if (ids.length() > 0)
                            TaskParams.getInstance(activity).executeTask(TaskParams.markAgendaReadParams(ids), AgendaFragment2.this);
                    }
                }
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

            }
        });


        //empty view init
        noneDataView = (ViewGroup)View.inflate(activity, R.layout.none_data2,null);
        listView.setNoneView((ViewGroup) noneDataView);
        TextView textView = (TextView)noneDataView.findViewById(R.id.text_none);
        ImageView imageView = (ImageView)noneDataView.findViewById(R.id.image_none);
        // nextInt(10) gives 0 to 9, and % 11 leaves it unchanged. Values 0 to 5 (60%) choose
        // icon_free_02 and 6 to 9 choose icon_free_01.
        int imageIndex = 0;
        Random random = new Random();
        int i = random.nextInt(10);
        imageIndex = i % 11 + 0;
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        switch (mode){
            case TEACHER_AGENDA:
                textView.setText(getString(R.string.message_tea_agenda));
                break;
            case STUDENT_AGENDA:
                imageView.setImageResource(imageIndex <= 5 ? R.drawable.icon_free_02 : R.drawable.icon_free_01);
                textView.setText(getString(R.string.message_stu_agenda));
                break;
            case HOMEWORK:
                textView.setText(getString(R.string.message_tea_homework));
                break;
            default:
                imageView.setImageResource(imageIndex <= 5 ? R.drawable.icon_free_02 : R.drawable.icon_free_01);
                textView.setText(getString(R.string.message_stu_homework));
                break;
        }

        if(TaskParams.getInstance(activity).getUserType()!=1)
            initTodoPopup(); //創建 popup view, 但是未揭露

        if (mode == HOMEWORK) {
            listView.setRemoreable(false);
        }

        loadAgenda(date);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearPhotoCache();
    }


    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        EventType type = (EventType) event.type;
        switch (type) {
            case Event_AgendaMsgRead:
                JSONObject object = (JSONObject)event.extra;
                if(object != null) {
                    markItemRead(object);
                }
                break;

            case Event_Update_Agenda:
                // Updates from FunctionFragment drop the current groups first, and every update
                // reloads.
                if (event.extra == FunctionFragment.class) {
                    groups = null;
                    adapter.notifyDataSetChanged();
                }
                loadAgenda(date);
                break;
            case Event_Change_Dept:
            case Event_Add_Diary:
                // Only these senders clear the visible list before the reload.
                if (event.extra == FunctionFragment.class ||
                        event.extra == AgendaFragment.class ||
                        event.extra == MainActivity.class) {
                    adapter.setData(null);
                    adapter.notifyDataSetChanged();
                }
                loadAgenda(date);
                break;
            case Event_BecomeMainParent:
            case Event_LostMainParent:
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

}
