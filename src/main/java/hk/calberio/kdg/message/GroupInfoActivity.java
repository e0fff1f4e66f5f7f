/*
 * Shows a group's detail screen: a header with the group's name, subtitle and logo, then one list
 * whose rows are JSON cells tagged with a cell type and drawn by CellViewHolder. Members load in
 * two stages: requestMembers(1) fetches admins and teachers, and handling that reply rebuilds
 * memberItems and calls requestMembers(2) for students or classes. listType records which stage a
 * reply belongs to, and onTaskResult routes every server reply. Users with role type 1 or 2 can
 * pick a new logo by camera or album, crop it square and upload it, after which the server is told
 * to use it.
 */
package hk.calberio.kdg.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.prirario.AndroidUtils;
import com.prirario.widget.StaticGridView;
import com.prirario.widget.ViewHolder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.ListViewActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.attendance.StudentProfileActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoActivity extends BaseActivity {

    private FullListView listView;
    private BaseListAdapter memberAdapter;
    private View headerView;
    private JSONObject groupInfo;
    /**
     * Rows backing the list adapter, in display order: the fixed rows from buildFunctionCells,
     * then a category header before each non-empty member list. Each row carries
     * CellViewHolder.CELL_TYPE_KEY, which bindCell switches on to pick the sub-layout to show.
     */
    private JSONArray memberItems;
    private JSONArray adminList;
    private JSONArray teacherList;
    private JSONArray studentList;
    /**
     * Stage of the member load: 1 while the first request is out, 2 for the second. A reply is
     * interpreted by this value, not by anything in the reply itself.
     */
    private int listType;
    private String groupId;
    /**
     * Logo address taken from the file upload reply. It is held until the logo update reply
     * arrives, so the header can then show it and it can be broadcast.
     */
    private String uploadedLogoUrl;
    private PictureDialog pictureDialog;
    private String tempImagePath;
    private int groupType;
    private int userType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        // The camera screen may run while this activity is recreated. The 1001 branch of
        // onActivityResult opens this path, so it must survive in saved state or there would be
        // nothing to crop.
        if (savedInstanceState != null) {
            tempImagePath = savedInstanceState.getString("tempImagePath");
        }
        userType = getIntent().getIntExtra("userType", 0);
        try {
            // The group arrives as a JSON string in the "js" extra. If that extra is missing or
            // does not parse, onCreate returns right after setContentView, so no header, list or
            // request is set up.
            groupInfo = new JSONObject(getIntent().getStringExtra("js"));
            groupId = groupInfo.optString("id");
            System.out.println("===js " + groupInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        groupType = groupInfo.optInt("type");
        System.out.println("===mGroupType " + groupType);
        // Order matters here. buildFunctionCells and initViews read groupInfo and groupType, and
        // initViews creates listView and memberAdapter. requestMembers(1) then starts the
        // two-stage load, whose reply handling needs the adapter to exist.
        buildFunctionCells();
        initViews();
        requestMembers(1);
        listView.startRefresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempImagePath", tempImagePath);
    }

    @Override
    protected void onDestroy() {
        // After the base teardown, this activity is removed from the application's list. The
        // shared static photo-picking state is then cleared, so the next screen that uses
        // ImageUtils starts empty.
        super.onDestroy();
        ((CalberioApp) getApplication()).removeActivity(this);
        clearPhotoCache();
    }

    /**
     * Resets picker state held in static ImageUtils fields and in the application object. Each
     * list is cleared and then replaced by a new ArrayList, and maxSelection returns to 9. A
     * caller that wants a different limit must therefore set it after this call, as
     * showPhotoDialog does.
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

        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }

    private void showPhotoDialog() {
        // The dialog and its listener are created on the first tap and reused on later taps.
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(GroupInfoActivity.this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int btnId) {
                    // Clearing first empties ImageUtils.selectedPaths, so index 0 read in the 1002
                    // branch is the album's new pick. maxSelection is set to 1 afterwards because
                    // clearPhotoCache resets it to 9.
                    clearPhotoCache();
                    ImageUtils.maxSelection = 1;
                    switch (btnId) {
                        case R.id.dialog_item1:
                            // The camera writes to a fresh file whose path is kept in
                            // tempImagePath. The 1001 branch of onActivityResult crops that file.
                            File tmpFile = FileHelper.createCameraImageFile(GroupInfoActivity.this);
                            tempImagePath = tmpFile.getAbsolutePath();
                            Intent intent = new Intent(GroupInfoActivity.this, Camera.class);
                            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            intent.putExtra("extra_output_file", tempImagePath);
                            startActivityForResult(intent, 1001);
                            break;
                        case R.id.dialog_item2:
                            // Album picks come back under code 1002 and are read from
                            // ImageUtils.selectedPaths, not from the result intent.
                            intent = new Intent(GroupInfoActivity.this, PhotoAlbumActivity.class);
                            startActivityForResult(intent, 1002);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * Appends the fixed rows that come before member rows, creating memberItems if it is null.
     * Only two rows are appended, a category header and an identify cell, and only when
     * has_student equals "1" (compared ignoring case). Code that resets memberItems calls this
     * again so that these rows stay first.
     */
    protected void buildFunctionCells() {
        if (memberItems == null) {
            memberItems = new JSONArray();
        }

        JSONObject notice = new JSONObject();
        JSONObject msg = new JSONObject();
        JSONObject appPush = new JSONObject();
        JSONObject mailPush = new JSONObject();
        JSONObject voicePush = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject identifyWrapper = new JSONObject();
        JSONObject identifyData = new JSONObject();
        JSONObject postCell = new JSONObject();

        try {
            notice.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_FUNCTION);
            notice.put("function_name", getString(R.string.group_info_notice));
            notice.put("function_count", groupInfo.optInt("notice_total") + getString(R.string.group_info_num));
            notice.put("function_icon", R.drawable.function_icon_replyslip);

            msg.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_FUNCTION);
            msg.put("function_name", getString(R.string.group_info_msg));
            msg.put("function_count", groupInfo.optInt("msg_total") + getString(R.string.group_info_num));
            msg.put("function_icon", R.drawable.function_icon_im);

            appPush.put("post_text", getString(R.string.group_info_app));
            appPush.put("post_check", groupInfo.optInt("send_app") == 1);
            appPush.put("post_icon", R.drawable.icon_push_app);

            mailPush.put("post_text", getString(R.string.group_info_email));
            mailPush.put("post_check", groupInfo.optInt("send_email") == 1);
            mailPush.put("post_icon", R.drawable.icon_push_mail);

            voicePush.put("post_text", getString(R.string.group_info_voice));
            voicePush.put("post_check", groupInfo.optInt("send_sound") == 1);
            voicePush.put("post_icon", R.drawable.icon_push_voice);

            items.put(appPush);
            items.put(mailPush);
            items.put(voicePush);

            identifyData.put("items", items);
            identifyData.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_POST);

            identifyWrapper.put("category_name", getString(R.string.group_info_identify));
            identifyWrapper.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_CATEGORY);

            // The identify cell holds no data of its own. bindCell draws its options from string
            // arrays and from isIdentifyEnabled.
            postCell.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_IDENTIFY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (groupInfo.optString("has_student").equalsIgnoreCase("1")) {
            memberItems.put(identifyWrapper);
            memberItems.put(postCell);
        }
    }

    protected void initViews() {
        listView = (FullListView) findViewById(R.id.listView);

        // The header is added as the list's first row, above all adapter rows.
        headerView = View.inflate(this, R.layout.listcell_groupinfo_header, null);
        this.listView.addHeader(this.headerView);
        ((TextView) headerView.findViewById(R.id.school_name)).setText(groupInfo.optString("name"));

        // Group type 2 shows the teaching subject under the name and uses its own top title. Every
        // other type shows the group_type text.
        if (groupType == 2) {
            ((TextView) headerView.findViewById(R.id.school_info)).setText(groupInfo.optString("teach_subject"));
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.group_message_teach));
        } else {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.group_message_title));
            ((TextView) headerView.findViewById(R.id.school_info)).setText(groupInfo.optString("group_type"));
        }

        ImageView schoolImage = (ImageView) headerView.findViewById(R.id.school_image);
        // Role types 1 and 2 reveal the add-message button and the photo overlay, and enable the
        // logo image. The click listener below is set for every role, but a disabled view delivers
        // no clicks, so other roles cannot open the picker.
        if (this.groupInfo != null && (groupInfo.optInt("role_type") == 1 || groupInfo.optInt("role_type") == 2)) {
            this.findViewById(R.id.btn_add_msg).setVisibility(View.VISIBLE);
            this.findViewById(R.id.view_profile_photo).setVisibility(View.VISIBLE);
            schoolImage.setEnabled(true);
        } else {
            schoolImage.setEnabled(false);
        }

        // The same display type, 2, is used again when the newly uploaded logo is shown in
        // onTaskResult.
        ImageLoaderHelper.displayByType(groupInfo.optString("logo"), schoolImage, 2);
        schoolImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

        memberAdapter = new BaseListAdapter() {
            // Returns true for the final row, and for any row whose next row has the same cell
            // type. It returns false when the types differ or when either row is not a JSON
            // object. bindCell uses the result for the divider under function and member rows. For
            // example, in three member rows followed by a header, the first two rows get a divider
            // and the third does not.
            public boolean isLastInGroup(int position) {
                if (position >= memberItems.length() - 1) {
                    return true;
                }

                JSONObject thisObj = memberItems.optJSONObject(position);
                JSONObject nextObj = memberItems.optJSONObject(position + 1);
                Boolean last = false;
                if (thisObj != null && nextObj != null) {
                    if (thisObj.optInt(CellViewHolder.CELL_TYPE_KEY) == nextObj.optInt(CellViewHolder.CELL_TYPE_KEY)) {
                        last = true;
                    } else {
                        last = false;
                    }
                }
                return last;
            }

            @Override
            public int getCount() {
                return memberItems == null ? 0 : memberItems.length();
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = new CellViewHolder(GroupInfoActivity.this, R.layout.listcell_groupinfo).getItemView();
                }

                CellViewHolder holder = (CellViewHolder) convertView.getTag();
                holder.bindCell(i, (LinearLayout) convertView, memberItems.optJSONObject(i), isLastInGroup(i));
                return convertView;
            }
        };

        listView.setAdapter(memberAdapter);
        listView.setRemoreable(false);
        // A pull to refresh reruns requestMembers(1), which rebuilds memberItems from scratch and
        // chains the second request again.
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                requestMembers(1);
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onStateChanged(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object taskResultObject) {
        // The loading dialog is removed for every reply, including null and error replies. Steps
        // below that start another request show it again.
        super.onTaskResult(taskType, taskResultObject);
        removeDialog(DIALOG_LOADING);

        if (taskResultObject == null) {
            return;
        }

        // A failure arrives as an Error object. Its message is shown and the list's refresh state
        // is reset, while the current rows stay in place.
        if (taskResultObject instanceof Error) {
            Error error = (Error) taskResultObject;
            showMsgDialog(error.getMessage(), null, null);
            listView.resetState();
            return;
        }

        JSONObject json = null;
        // A reply that is not a JSON object leaves json null. The update and upload cases return
        // early when json is null.
        if (taskResultObject instanceof JSONObject) {
            json = (JSONObject) taskResultObject;
        }
        switch (taskType) {
            case TaskType_GroupsMembers:
                // The members reply also carries isAdmin. bindCell and the identify option clicks
                // read it to decide whether options are colored and whether a tap sends an update.
                dispatchMembers(json.optJSONArray("members"));
                this.isAdmin = json.optInt("isAdmin");
                break;
            case TaskType_GroupsLayers:
                // Layer replies, requested for group type 1 in stage two, hold a "cates" list. The
                // first layer with user_type 2 supplies its own nested "cates" as the members. If
                // no layer matches, members stays null and dispatchMembers still runs, so the list
                // is rebuilt from what stage one gathered.
                JSONArray members = null;
                if (json != null && json.optJSONArray("cates") != null) {
                    JSONArray layers = json.optJSONArray("cates");
                    JSONObject layer = null;
                    if (layers != null && layers.length() > 0) {
                        for (int i = 0; i < layers.length(); i++) {
                            layer = layers.optJSONObject(i);
                            if (layer == null) {
                                continue;
                            }
                            if (layer.optInt("user_type") == 2) {
                                members = layer.optJSONArray("cates");
                                break;
                            }
                        }
                    }
                }
                dispatchMembers(members);
                break;
            case TaskType_UpdateGroups:
                if (json == null) {
                    return;
                }
                // The reply replaces groupInfo as a whole. This changes the send_* flags read by
                // isIdentifyEnabled, and the redraw recolors the identify options. The posted
                // event carries the new group data to EventBus subscribers.
                groupInfo = json;
                memberAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Group_Data, json));
                break;
            // This reply follows the file upload handled below. uploadedLogoUrl was set when that
            // upload returned, and is now shown in the header and posted as an event.
            case TaskType_GroupUpdateLogo:
                ImageView schoolImage = (ImageView) headerView.findViewById(R.id.school_image);
                ImageLoaderHelper.displayByType(uploadedLogoUrl, schoolImage, 2);
                EventBus.getDefault().post(new EventMessage(EventType.Event_UpdateGroup_Logo, uploadedLogoUrl));
                break;
            case TaskType_Uploadfile:
                if (json == null) {
                    return;
                }
                // The upload reply gives the stored file's src and name. src is kept for display
                // once the logo update succeeds, and name is sent with groupId in the logo update
                // request. The loading dialog is reopened because onTaskResult removed it and a
                // second request now starts.
                showLoadingDialog(DIALOG_LOADING);
                uploadedLogoUrl = json.optString("src");

                HashMap<String, Object> params = TaskParams.getGroupUpdateLogoParams(groupId, json.optString("name"));
                TaskParams.getInstance(this).executeTask(params, this);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a member reply by group type. Type 2 goes to fillClassMembers. For other types,
     * loadMembers treats the reply as a flat member list in stage two only when the type is not 1.
     * For type 1, stage two carries the nested layer data that loadMembers handles in its grade
     * branch. Example: groupType 3 with listType 2 gives isClass true, and groupType 1 with
     * listType 2 gives false.
     */
    private void dispatchMembers(JSONArray members) {
        if (groupType == 2) {
            fillClassMembers(members);
        } else {
            loadMembers(members, listType == 2 && groupType != 1);
        }
    }

    /**
     * Builds the list for group type 2 in two passes. Stage one restarts memberItems with the
     * fixed rows, adds a class-teacher header with a count, adds each member marked isAdmin, then
     * requests stage two. Stage two appends a student header and its members to the existing rows,
     * toggles the empty view and redraws. A null or empty reply adds no header but still moves to
     * the next step.
     */
    private void fillClassMembers(JSONArray members) {
        if (listType == 1) {
            memberItems = new JSONArray();
            buildFunctionCells();
        }

        if (members != null && members.length() > 0) {
            if (listType == 1) {
                teacherList = new JSONArray();
            } else {
                studentList = new JSONArray();
            }

            // This local shadows the groupInfo field. It is only the header row, and the field
            // keeps the group's data.
            JSONObject groupInfo = new JSONObject();
            JSONObject member;
            try {
                String title;
                if (listType == 1) {
                    title = getString(R.string.group_info_class_teacher);
                } else {
                    title = getString(R.string.group_info_student);
                }
                groupInfo.put("category_name", title);
                // category_num is stored as an int here, while rebuildMemberList stores strings.
                // bindCell reads it with optInt, which accepts both forms, so the counts display
                // the same way.
                groupInfo.put("category_num", members.length());
                groupInfo.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_CATEGORY);
                memberItems.put(groupInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < members.length(); i++) {
                member = members.optJSONObject(i);
                if (member != null) {
                    try {
                        member.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_MEMBER);
                        if (listType == 1) {
                            // Marking stage-one members isAdmin makes bindCell show their tag in
                            // blue instead of their class number.
                            member.put("isAdmin", true);
                        }
                        this.memberItems.put(member);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listType == 1) {
                        teacherList.put(member);
                    } else {
                        studentList.put(member);
                    }
                }
            }
        }
        if (listType == 1) {
            requestMembers(2);
        } else {
            // memberItems can hold the fixed rows even when no members came back, and in that case
            // the empty view stays hidden.
            if (memberItems == null || memberItems.length() == 0) {
                ViewGroup emptyView = (ViewGroup) View.inflate(GroupInfoActivity.this, R.layout.none_data, null);
                TextView emptyTextView = (TextView) emptyView.findViewById(R.id.text_none);
                emptyTextView.setText(getString(R.string.group_info_no_member));
                listView.setNoneView(emptyView);
                listView.setNoneViewVisibility(View.VISIBLE);
            } else {
                listView.setNoneViewVisibility(View.GONE);
            }
            listView.resetState();
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts one member request and records its stage in listType, which the reply handler reads.
     * A second call before the first reply arrives therefore changes how that reply is handled.
     * Group type 1 uses the layers request for stage two, and every other case uses the members
     * request with the stage passed as its type. params_list is added to both.
     */
    private void requestMembers(int type) {
        showLoadingDialog(DIALOG_LOADING);
        this.listType = type;

        HashMap<String, Object> params;
        if (groupType == 1 && type == 2) {
            params = TaskParams.getGroupsLayersParams(groupId);
        } else {
            params = TaskParams.buildGroupsMembersParams(this.groupId, true, type);
        }
        params.put("params_list", "yes");
        TaskParams.getInstance(GroupInfoActivity.this).executeTask(params, GroupInfoActivity.this);

    }

    /**
     * Sorts a member reply into adminList, teacherList and studentList for group types other than
     * 2. Stage one (isClass false) recreates memberItems and all three lists, puts member_type 3
     * rows into teacherList retyped as 2, marks the rest isAdmin into adminList, then requests
     * stage two. In stage two with isClass true, each member goes into studentList; otherwise the
     * grade branch below builds class rows. Both stage-two paths end in rebuildMemberList.
     */
    private void loadMembers(JSONArray members, boolean isClass) {
        if (listType == 1 || isClass) {
            if (!isClass) {
                memberItems = new JSONArray();
                adminList = new JSONArray();
                teacherList = new JSONArray();
                studentList = new JSONArray();
                buildFunctionCells();
            }

            if (members != null && members.length() > 0) {
                JSONObject member;
                for (int i = 0; i < members.length(); i++) {
                    member = members.optJSONObject(i);
                    if (member == null) {
                        continue;
                    }
                    try {
                        member.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_MEMBER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isClass) {
                        studentList.put(member);

                        if (member.optInt("member_type") != 3) {
                            JSONObject loginUser = null;
                            try {
                                // The copy is made by reparsing the member's JSON, so the isAdmin
                                // flag does not touch the object already placed in studentList.
                                // Each such member then appears twice, once in each list.
                                loginUser = new JSONObject(member.toString());
                                loginUser.put("isAdmin", true);
                                this.adminList.put(loginUser);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (member.optInt("member_type") == 3) {
                        try {
                            // After the change from 3 to 2, bindCell treats the row as a non-3
                            // member. It chooses between tag and class number by the isAdmin rule,
                            // and tapping the row does not open a student profile.
                            member.put("member_type", 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        this.teacherList.put(member);
                    } else {
                        try {
                            member.put("isAdmin", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        this.adminList.put(member);
                    }
                }
            }

            if (isClass) {
                rebuildMemberList();
            } else {
                requestMembers(2);
            }
        } else {
            //SET Students array
            studentList = new JSONArray();
            // Each reply item is a grade whose "cates" are its classes, and each class becomes a
            // TYPE_CLASS row. Only the first class of a grade gets gradeName, so bindCell shows
            // the grade heading once above it. Grades with no classes are skipped. adminList and
            // teacherList keep their contents from stage one.
            if (members != null && members.length() > 0) {
                JSONObject item = null;
                JSONArray cates = null;
                for (int i = 0; i < members.length(); i++) {
                    item = members.optJSONObject(i);
                    cates = null;
                    if (item != null) {
                        cates = item.optJSONArray("cates");
                    }
                    if (cates == null || cates.length() <= 0) {
                        continue;
                    }

                    for (int z = 0; z < cates.length(); z++) {
                        JSONObject student = cates.optJSONObject(z);
                        try {
                            student.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_CLASS);
                            if (z == 0) {
                                student.put("gradeName", item.optString("name"));
                            }
                            studentList.put(student);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            rebuildMemberList();
        }
    }

    /**
     * Appends a header and then the rows of each non-empty list, in the order admins, teachers,
     * students, to whatever memberItems already holds. It then toggles the empty view and redraws.
     * All three lists are read without null checks, so stage one of loadMembers, which creates
     * them, must have run first. The merged array returned by AndroidUtils replaces memberItems
     * each time.
     */
    private void rebuildMemberList() {

        if (adminList.length() > 0) {
            JSONObject adminTitle = new JSONObject();
            try {
                adminTitle.put("category_name", getString(R.string.group_info_admin));
                adminTitle.put("category_num", adminList.length());
                adminTitle.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_CATEGORY);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            memberItems.put(adminTitle);
            memberItems = AndroidUtils.mergeJsonArrays(memberItems, adminList);
        }
        if (teacherList.length() > 0) {
            JSONObject teacherTitle = new JSONObject();
            try {
                teacherTitle.put("category_name", getString(R.string.group_info_teacher));
                teacherTitle.put("category_num", teacherList.length());
                teacherTitle.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_CATEGORY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            memberItems.put(teacherTitle);
            memberItems = AndroidUtils.mergeJsonArrays(memberItems, teacherList);
        }

        if (studentList.length() > 0) {
            // The student count depends on the kind of row. Class rows sum each class's num, with
            // a missing num counting 0, and member rows are counted one each. Example: two classes
            // with num 20 and 25 give 45. The kind is taken from the first row only.
            int firstType = studentList.optJSONObject(0).optInt(CellViewHolder.CELL_TYPE_KEY);
            JSONObject studentTitle = new JSONObject();
            try {
                studentTitle.put("category_name", getString(R.string.group_info_student));
                studentTitle.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_CATEGORY);

                if (firstType == CellViewHolder.TYPE_CLASS) {
                    int numCount = 0;
                    for (int i = 0; i < studentList.length(); i++) {
                        numCount += studentList.optJSONObject(i).optInt("num");
                    }
                    studentTitle.put("category_num", numCount + "");
                } else {
                    studentTitle.put("category_num", studentList.length() + "");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            memberItems.put(studentTitle);
            memberItems = AndroidUtils.mergeJsonArrays(memberItems, studentList);
        }

        // The empty view is chosen from the three member lists alone, whatever fixed rows
        // memberItems also holds.
        if (adminList.length() == 0 && teacherList.length() == 0 && studentList.length() == 0) {
            ViewGroup emptyView = (ViewGroup) View.inflate(GroupInfoActivity.this, R.layout.none_data, null);
            TextView emptyTextView = (TextView) emptyView.findViewById(R.id.text_none);
            emptyTextView.setText(getString(R.string.group_info_no_member));
            listView.setNoneView(emptyView);
            listView.setNoneViewVisibility(View.VISIBLE);

        } else {
            listView.setNoneViewVisibility(View.GONE);
        }
        memberAdapter.notifyDataSetChanged();
        listView.resetState();
    }

    /**
     * Binds one memberItems row into the shared row layout, which has one sub-layout per cell
     * type. The TYPE_ constants are the values the builders store under CELL_TYPE_KEY, and
     * bindCell shows only the matching sub-layout. As an inner class it reads the activity's
     * lists, isAdmin and groupId, and sends requests through the activity.
     */
    class CellViewHolder extends ViewHolder {
        public static final int TYPE_CATEGORY = 1;
        public static final int TYPE_FUNCTION = 2;
        public static final int TYPE_POST = 3;
        public static final int TYPE_IDENTIFY = 4;
        public static final int TYPE_MEMBER = 5;
        public static final int TYPE_CLASS = 6;
        public static final String CELL_TYPE_KEY = "cellType";
        /**
         * Background colors for the identify options, indexed like the option views and their
         * names. The array is loaded once per holder.
         */
        final String identifyColors[] = getResources().getStringArray(R.array.identify_select_colors);

        public CellViewHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        public void bindCell(int position, LinearLayout containerView, final JSONObject cell, boolean isLast) {
            if (cell == null) {
                return;
            }

            // Rows reuse one view for every type, so all container children, the grade heading and
            // the identify spacer are hidden first. Otherwise a view last used for another type
            // would keep its sub-layouts visible. An unknown type leaves the row blank.
            int type = cell.optInt(CELL_TYPE_KEY);
            int childCount = containerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                containerView.getChildAt(i).setVisibility(View.GONE);
            }

            final View classTopView = itemView.findViewById(R.id.class_top_view);
            classTopView.setVisibility(View.GONE);
            itemView.findViewById(R.id.cell_identify_spaceline).setVisibility(View.GONE);
            switch (type) {
                case TYPE_CATEGORY:
                    itemView.findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
                    // category_num is optional. Fixed headers omit it and show only the name,
                    // while member headers append the count, for example name(45).
                    if (cell.has("category_num")) {
                        ((TextView) itemView.findViewById(R.id.title)).setText(cell.optString("category_name") + "(" + cell.optInt("category_num") + ")");
                    } else {
                        ((TextView) itemView.findViewById(R.id.title)).setText(cell.optString("category_name"));
                    }
                    break;
                case TYPE_FUNCTION:
                    itemView.findViewById(R.id.cell_function).setVisibility(View.VISIBLE);
                    ((TextView) itemView.findViewById(R.id.function_name)).setText(cell.optString("function_name"));
                    ((TextView) itemView.findViewById(R.id.function_count)).setText(cell.optString("function_count"));
                    itemView.findViewById(R.id.function_icon).setBackgroundResource(cell.optInt("function_icon"));
                    // INVISIBLE rather than GONE keeps the row height the same whether or not the
                    // divider shows.
                    itemView.findViewById(R.id.cell_type1_line).setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);
                    break;
                case TYPE_POST:
                    itemView.findViewById(R.id.gridView).setVisibility(View.VISIBLE);

                    final JSONArray items = cell.optJSONArray("items");

                    StaticGridView gridView = (StaticGridView) itemView.findViewById(R.id.gridView);
                    // A new adapter over this cell's items array is set on each bind, and the grid
                    // lays items out three per row.
                    gridView.setNumColumns(3);
                    gridView.setAdapter(new BaseListAdapter() {
                        @Override
                        public int getCount() {
                            return items == null ? 0 : items.length();
                        }

                        @Override
                        public View getView(int i, View convertView, ViewGroup viewGroup) {
                            if (convertView == null) {
                                convertView = View.inflate(GroupInfoActivity.this, R.layout.item_groupinfo_post, null);
                            }
                            JSONObject item = items.optJSONObject(i);
                            ((TextView) convertView.findViewById(R.id.post_text)).setText(item.optString("post_text"));
                            convertView.findViewById(R.id.post_form_check).setBackgroundResource(item.optBoolean("post_check") ? R.drawable.form_check_on : R.drawable.form_check_off);
                            convertView.findViewById(R.id.post_icon).setBackgroundResource(item.optInt("post_icon"));
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                            return convertView;
                        }
                    });
                    break;
                case TYPE_IDENTIFY:
                    View identifySpaceline = itemView.findViewById(R.id.cell_identify_spaceline);
                    identifySpaceline.setVisibility(View.VISIBLE);
                    LinearLayout identifyLayout = (LinearLayout) itemView.findViewById(R.id.cell_identify);
                    identifyLayout.setVisibility(View.VISIBLE);

                    // Each child of the identify layout is one option, labeled from
                    // identify_select_names at the same index, so the layout must not have more
                    // children than that array has entries. Enabled options are colored only when
                    // isAdmin is 1. For other users an enabled option is a gray rounded chip, and
                    // a disabled option is light text with no background. The corner radius is 8
                    // dp converted to pixels.
                    final int radius = DensityUtils.dipToPx(context, 8);
                    for (int i = 0; i < identifyLayout.getChildCount(); i++) {
                        TextView textView = (TextView) identifyLayout.getChildAt(i);
                        textView.setText(getResources().getStringArray(R.array.identify_select_names)[i]);
                        textView.setVisibility(View.VISIBLE);
                        if (isIdentifyEnabled(i)) {
                            if (isAdmin != 1) {
                                textView.setTextColor(Color.GRAY);
                                textView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EDEDED"), radius));
                            } else {
                                textView.setTextColor(Color.WHITE);
                                textView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor(identifyColors[i]), radius));
                            }
                        } else {
                            textView.setTextColor(Color.parseColor("#CCCCCC"));
                            textView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // Option 2 is always hidden, whatever its enabled state.
                        if (i == 2) {
                            //hide
                            textView.setVisibility(View.GONE);
                        }

                        // Option 3 shows only when there are students and at least one teacher or
                        // admin, with a null list counting as empty. Example: 30 students, no
                        // teachers and 2 admins shows it, and 0 students hides it.
                        if (i == 3) {
                            if ((studentList == null || studentList.length() <= 0) || ((teacherList == null || teacherList.length() <= 0) && (adminList == null || adminList.length() <= 0))) {
                                textView.setVisibility(View.GONE);
                            } else {
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        final int index = i;
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap does nothing unless isAdmin is 1. For admins, each option
                                // sends a fixed triple of admin, parent and student values: option
                                // 0 sends 1,1,1, option 1 sends 2,1,2, option 2 sends 2,2,1 and
                                // option 3 sends 1,2,2. The reply returns to onTaskResult.
                                if (isAdmin != 1) {
                                    return;
                                }
                                String admin = "";
                                String parent = "";
                                String student = "";
                                showLoadingDialog(DIALOG_LOADING);
                                switch (index) {
                                    case 0:
                                        admin = "1";
                                        parent = "1";
                                        student = "1";
                                        break;
                                    case 1:
                                        admin = "2";
                                        parent = "1";
                                        student = "2";
                                        break;
                                    case 2:
                                        admin = "2";
                                        parent = "2";
                                        student = "1";
                                        break;
                                    case 3:
                                        admin = "1";
                                        parent = "2";
                                        student = "2";
                                        break;
                                }

                                HashMap<String, Object> params = TaskParams.buildUpdateGroupsParams(groupId, admin, parent, student);
                                TaskParams.getInstance(context).executeTask(params, GroupInfoActivity.this);
                            }
                        });
                    }

                    break;
                case TYPE_MEMBER:
                    View memberView = itemView.findViewById(R.id.cell_user);
                    memberView.setVisibility(View.VISIBLE);
                    memberView.findViewById(R.id.cell5_diver).setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);
                    ImageLoaderHelper.displayByType(cell.optString("head_img"), (ImageView) itemView.findViewById(R.id.cell5_user_header), 3);
                    View topView = memberView.findViewById(R.id.top_view);
                    // The class heading shows only for cells that carry class_name. Its text is
                    // filled from class_name and class_num in every case, and each reads as an
                    // empty string when absent.
                    topView.setVisibility(cell.has("class_name") ? View.VISIBLE : View.GONE);
                    TextView countText = (TextView) memberView.findViewById(R.id.num_count);
                    countText.setText(cell.optString("class_name") + "(" + cell.optString("class_num") + ")");

                    // A member whose type is not 3 and who is marked isAdmin shows tag in blue.
                    // Every other member shows stu_classno in gray. isAdmin is set only by the
                    // list builders, so the same member can look different depending on which list
                    // it came from.
                    final int memberType = cell.optInt("member_type");
                    TextView rightTag = (TextView) memberView.findViewById(R.id.cell5_tv_right_tag);
                    if (memberType != 3) {
                        rightTag.setText(cell.optString("tag"));
                        rightTag.setTextColor(Color.parseColor("#64A4F3"));
                        if (!cell.optBoolean("isAdmin")) {
                            rightTag.setText(cell.optString("stu_classno"));
                            rightTag.setTextColor(Color.parseColor("#959595"));
                        }
                    } else if (memberType == 3) {
                        rightTag.setText(cell.optString("stu_classno"));
                        rightTag.setTextColor(Color.parseColor("#959595"));
                    }

                    ((TextView) memberView.findViewById(R.id.cell5_name)).setText(cell.optString("name"));
                    TextView timeText = (TextView) itemView.findViewById(R.id.cell5_time);
                    // lasttime is parsed with the pattern yyyy-MM-dd HH:mm:ss in the device's
                    // default time zone and shown as a relative time. If parsing fails, the stack
                    // trace is printed and the text is not set here.
                    try {
                        timeText.setTextColor(Color.parseColor("#959595"));
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        Date date = sdf.parse(cell.optString("lasttime"));
                        timeText.setText(MiscUtils.formatRelativeMillis(context, date.getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Both overrides run after the parse, and is_free is checked last. A free
                    // member therefore shows the free label in green even when lasttime is empty.
                    if (cell.optString("lasttime").equalsIgnoreCase("")) {//未安装app
                        timeText.setText(getString(R.string.notice_app_uninstall));
                        timeText.setTextColor(Color.parseColor("#EF6A9A"));//red
                    }
                    if (cell.optInt("is_free") == 1) {
                        timeText.setText(getString(R.string.free_version));
                        timeText.setTextColor(Color.parseColor("#629755"));//green
                    }


                    final View bottomView = memberView.findViewById(R.id.bottom_layout);
                    bottomView.setVisibility(View.GONE);
                    // Parent rows appear only for cells with showParent true, and the row
                    // background turns light blue in that case. The container is emptied before
                    // rows are added, so a reused view does not keep another member's parents.
                    if (cell.optBoolean("showParent")) {
                        final LinearLayout bottomLayout = (LinearLayout) itemView.findViewById(R.id.bottom_layout);
                        RelativeLayout parentLayout;
                        bottomLayout.setVisibility(cell.optBoolean("showParent") ? View.VISIBLE : View.GONE);
                        bottomLayout.removeAllViews();
                        bottomLayout.setVisibility(View.VISIBLE);
                        JSONArray parents = cell.optJSONArray("parents");
                        if (parents != null && parents.length() > 0) {
                            JSONObject parent = null;
                            for (int z = 0; z < parents.length(); z++) {
                                parent = parents.optJSONObject(z);
                                if (parent == null) {
                                    continue;
                                }
                                parentLayout = (RelativeLayout) View.inflate(context, R.layout.item_group_parent, null);
                                final String phone = parent.optString("phone");
                                ((TextView) parentLayout.findViewById(R.id.parent_name)).setText(parent.optString("name"));
                                ((TextView) parentLayout.findViewById(R.id.phone)).setText(parent.optString("phone"));
                                parentLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Tapping a parent that has a phone number opens the
                                        // dialer prefilled with a tel: URI; ACTION_DIAL does not
                                        // place the call itself. An empty phone does nothing.
                                        if (phone.equalsIgnoreCase("")) {
                                            return;
                                        }
                                        Uri uri = Uri.parse("tel:" + phone);
                                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                        startActivity(intent);
                                    }
                                });
                                bottomLayout.addView(parentLayout);
                            }
                        }
                    }
                    itemView.setBackgroundColor(cell.optBoolean("showParent") ? Color.rgb(225, 246, 255) : Color.WHITE);
                    memberView.setBackgroundResource(R.drawable.click_bg);
                    memberView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only member_type 3 rows open the student profile, which receives the
                            // whole cell as JSON and its userid. Members retyped to 2 in
                            // loadMembers do not respond to taps.
                            if (memberType == 3 && type == TYPE_MEMBER) {
                                Intent intent = StudentProfileActivity.createIntent(context, cell.toString(), cell.optString("userid"), 0);
                                startActivity(intent);
                            }
                        }
                    });
                    break;
                case TYPE_CLASS:
                    View classView = itemView.findViewById(R.id.cell_class);
                    classView.setVisibility(View.VISIBLE);
                    TextView classTv = (TextView) classView.findViewById(R.id.tv_class_name);
                    classTv.setText(cell.optString("name"));

                    // gradeName is set only on the first class of each grade, so the grade heading
                    // appears once per grade.
                    String classGrade = cell.optString("gradeName");
                    if (!classGrade.equalsIgnoreCase("")) {
                        classTopView.setVisibility(View.VISIBLE);
                        TextView gradeTv = (TextView) classTopView.findViewById(R.id.tv_classes);
                        gradeTv.setText(classGrade);
                    }

                    classView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opening a class shows its members in ListViewActivity, keyed by the
                            // class id and titled with the class name.
                            Intent intent = new Intent(context, ListViewActivity.class);
                            intent.putExtra("type", ListViewActivity.TYPE_GROUP_MEMBERS);
                            intent.putExtra("groupId", cell.optString("id"));
                            intent.putExtra("title", cell.optString("name"));
                            startActivity(intent);
                        }
                    });

                    break;
            }
        }

    }

    /**
     * Opens the new-message screen for this group, passing groupInfo's id as an int. identifyIndex
     * is the first of options 0 to 3 that isIdentifyEnabled accepts, and if none is accepted the
     * extra is left out. Example: with only send_teacher equal to "1", index 3 is passed.
     */
    public void onBtnMsgClick(View view) {
        Intent intent = new Intent(this, AddNewMessageActivity.class);
        intent.putExtra("groups_id", groupInfo.optInt("id"));
        intent.putExtra("type", groupType);
        intent.putExtra("title", groupInfo.optString("name_zh"));
        for (int i = 0; i < 4; i++) {
            if (isIdentifyEnabled(i)) {
                intent.putExtra("identifyIndex", i);

                break;
            }
        }
        startActivity(intent);
    }

    /**
     * Opens the crop screen with guidelines on and the aspect ratio fixed at 1:1. onActivityResult
     * reads its result in the 203 branch.
     */
    public void cropImage(Uri uri) {
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this);
    }

    Uri cameraUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result other than RESULT_OK returns here, so a cancelled camera, album or crop
        // screen does nothing.
        if (resultCode != Activity.RESULT_OK || resultCode == 0) {
            return;
        }

        if (requestCode == 1013) {
            if (data == null) {
                return;
            }
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(this.cameraUri));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            uploadBitmap(bitmap);
            return;
        }
        else if (requestCode == 203) {
            // The cropped image is decoded from the result URI and uploaded. If decoding gives
            // null, the upload is skipped.
            CropImageView.CropResult crop = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = crop.getUri();
                Bitmap bitmap = FileHelper.decodeBitmapFromUri(this, resultUri);
                if (bitmap != null) {
                    uploadBitmap(bitmap);
                }
            } else if (resultCode == 204) {
                crop.getError();
            }
            return;
        } else if (requestCode == 1001) {
            if (resultCode == 123) {
                return;
            }
            File currFile = new File(tempImagePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cropImage(FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", currFile));
            } else {
                cropImage(Uri.fromFile(currFile));
            }
            return;

        } else if (requestCode == 1002) {
            // The album screen leaves its single pick at index 0 of ImageUtils.selectedPaths,
            // since maxSelection was set to 1. If the list is empty the lookup throws, the
            // exception is swallowed, and nothing happens.
            try {
                File currFile = new File(ImageUtils.selectedPaths.get(0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cropImage(FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", currFile));
                } else {
                    cropImage(Uri.fromFile(currFile));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and Base64-encodes the bytes with the DEFAULT
     * flag, which inserts line breaks. The text is URL-encoded and sent with a file name made of
     * the current time in milliseconds followed by .jpg. The reply reaches the upload case of
     * onTaskResult, which then requests the logo update. If building or sending the request
     * throws, the loading dialog is removed again.
     */
    private void uploadBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String filename = new Date().getTime() + ".jpg";
        try {
            showLoadingDialog(DIALOG_LOADING);
            imageBytes = android.util.Base64.encode(imageBytes, android.util.Base64.DEFAULT);
            HashMap<String, Object> params = TaskParams.buildUploadFileParams(AndroidUtils.urlEncode(new String(imageBytes)), filename);
            TaskParams.getInstance(this).executeTask(params, this);
        } catch (Exception ex) {
            removeDialog(DIALOG_LOADING);
        }
    }

    /**
     * Set from the members reply. Only the value 1 colors identify options and lets a tap send an
     * update, and it stays 0 until that reply arrives.
     */
    private int isAdmin;

    /**
     * Decides whether identify option identifyIndex is on, from the send_parent, send_student and
     * send_teacher strings in groupInfo. When all three are "1", only option 0 is on. Otherwise
     * option 0 is off, and options 1, 2 and 3 follow send_parent, send_student and send_teacher.
     * Any other index, or a null groupInfo, gives false. Example: send_parent "1", send_student
     * "0" and send_teacher "1" turn on options 1 and 3.
     */
    private boolean isIdentifyEnabled(int identifyIndex) {
        boolean result = false;
        if (this.groupInfo != null) {
            result = this.groupInfo.optString("send_parent").equalsIgnoreCase("1") &&
                    this.groupInfo.optString("send_student").equalsIgnoreCase("1") &&
                    this.groupInfo.optString("send_teacher").equalsIgnoreCase("1");

            if (result && identifyIndex != 0) {
                return false;
            }

            switch (identifyIndex) {
                case 0:
                    break;
                case 1:
                    result = this.groupInfo.optString("send_parent").equalsIgnoreCase("1");
                    break;
                case 2:
                    result = this.groupInfo.optString("send_student").equalsIgnoreCase("1");
                    break;
                case 3:
                    result = this.groupInfo.optString("send_teacher").equalsIgnoreCase("1");
                    break;
            }
        }

        return result;
    }
}
