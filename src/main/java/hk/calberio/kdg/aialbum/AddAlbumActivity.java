/*
 * Lets the user create a new photo album or edit an existing one: name, audience type and scope,
 * cover image, download permission, introduction and an optional scheduled publish time, all saved
 * through a single request. onCreate runs readIntentExtras before initView, because initView reads
 * isEdit and, in edit mode, fetches the album by editAlbumId, whose reply fills the form through
 * onTaskResult and fillAlbumData. A cover goes from the camera or gallery picker into a square
 * crop, then to the upload screen, and the returned URL becomes coverUrl. Scope pickers return
 * through onActivityResult and write the shared fields selectCodes, codesJson and userIdsText,
 * which submitAlbum checks against albumType before it sends the save request.
 */
package hk.calberio.kdg.aialbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.interfaces.OnSelectLimitTipsListener;
import com.luck.picture.lib.interfaces.OnVideoThumbnailEventListener;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.MediaUtils;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.Selector;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.cos.CosDSUploadActivity;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.util.GlideImageEngine;
import hk.calberio.kdg.message.SelectUserActivity;
import hk.calberio.kdg.widget.SwitchButton;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.MiscUtils;
import hk.beldelix.PictureStyleUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view and receives API replies through the
 * overridden onTaskResult, so both the fetch and the save requests come back to this one instance.
 */
public class AddAlbumActivity extends BaseActivity implements View.OnClickListener {

    private TextView areaView;
    /**
     * 0 means no type chosen yet, and submitAlbum rejects it; types 1 to 4 come from the picker
     * index plus one, so typeNames[albumType - 1] is the label for each type.
     */
    private int albumType;
    private TextView typeView;
    private TextView nameLengthView;
    private EditText nameEdit;
    private TextView addButton;
    /**
     * Stays null for a new album and is taken from the fetched album in edit mode; the save reply
     * sends size 1 when it is empty and 0 otherwise.
     */
    private String albumId;
    private String[] typeNames;
    /**
     * Comma-joined user ids sent with the save request; submitAlbum clears it for types 1 to 3 and
     * copies it from userIdsText for type 4.
     */
    private String selectUserIds;
    /**
     * JSON array text of {id, type} objects for grade or class scopes; for type 4 submitAlbum
     * overwrites it with codesJson.
     */
    private String selectCodes;
    private String albumName;
    /**
     * Only set from the upload result or from the fetched album's cover field; submitAlbum refuses
     * to save while it is empty.
     */
    private String coverUrl;
    private boolean downloadAuth;
    private SwitchButton downSwitch;
    private boolean isEdit;
    /**
     * Id read from the launching intent's album JSON and used only to fetch details; the id used
     * for saving is albumId, which the fetched reply fills in.
     */
    private String editAlbumId;
    private TextView titleView;
    /**
     * Request codes that onActivityResult matches; the user picker uses the literal 1010 instead
     * of a constant.
     */
    private static final  int REQUEST_SWITCH_GRADE = 101;
    private static final int REQUEST_SWITCH_CLASS = 102;
    private LinearLayout timingSendLayout;
    private SwitchButton timingSwitch;
    private LinearLayout timingLayout;
    private TextView timingView;
    /**
     * Copied from the timing switch at submit time; while it is true a scheduleDate must be set.
     */
    private boolean scheduled;
    private ImageView coverImage;
    private EditText introductionEdit;
    private TextView introductionCountView;
    /**
     * Chosen publish time, always later than the moment it was picked; in edit mode it is parsed
     * from the album's scheduleTime.
     */
    private Date scheduleDate;
    private CommonBottomMenuDialog coverMenuDialog;
    private static final int REQUEST_UPLOAD = 103;
    /**
     * Media built from the last pick; the crop result writes its cut path into element 0 and then
     * passes the whole list to the upload screen.
     */
    private ArrayList<DSMediaBean> mediaList;
    /**
     * Limits handed to the gallery picker: one image, one video, and at most 600 seconds for both
     * filtering and recording.
     */
    private int maxImageNum = 1;
    private int maxVideoNum = 1;
    private int maxVideoSeconds = 600;
    /**
     * Time picker unit labels, left empty unless readIntentExtras finds a Chinese locale;
     * secondLabel is never assigned there.
     */
    String yearLabel = "";
    String monthLabel = "";
    String dayLabel = "";
    String hourLabel = "";
    String minuteLabel = "";
    String secondLabel = "";

    /**
     * Called from each picker callback with the chosen items. It first fills in any width or
     * height of zero by reading the size from the file, then starts a 1:1 cropper on the first
     * item, and finally builds mediaList from the items.
     */
    private void handleSelectedMedia(ArrayList<LocalMedia> selected, boolean fromCamera) {
        for (LocalMedia t : selected) {
            // Only items that report a zero dimension are probed, and items that are neither image
            // nor video keep their zero sizes.
            if (t.getWidth() == 0 || t.getHeight() == 0) {
                if (PictureMimeType.isHasImage(t.getMimeType())) {
                    MediaExtraInfo imageExtraInfo = MediaUtils.getImageSize(activityContext, t.getPath());
                    t.setWidth(imageExtraInfo.getWidth());
                    t.setHeight(imageExtraInfo.getHeight());
                } else if (PictureMimeType.isHasVideo(t.getMimeType())) {
                    MediaExtraInfo videoExtraInfo = MediaUtils.getVideoSize(activityContext, t.getPath());
                    t.setWidth(videoExtraInfo.getWidth());
                    t.setHeight(videoExtraInfo.getHeight());
                }
            }
        }

        // Only the first item is cropped, which matches the one-item limits the pickers are given.
        File mediaFile = new File(selected.get(0).getRealPath());
        // On API 24 and above the file is exposed through the app's FileProvider authority, and
        // older versions use a plain file URI.
        Uri sourceUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(AddAlbumActivity.this, "hk.calberio.kdg.fileprovider", mediaFile) : Uri.fromFile(mediaFile);
        CropImage.activity(sourceUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1,1)
                .start(AddAlbumActivity.this);
        // The crop result handler reads mediaList.get(0), so this list must hold at least one
        // entry before the cropper returns.
        runOnUiThread(new Runnable() {
            public void run() {
                mediaList = new ArrayList<DSMediaBean>();

                for (int i = 0; i < selected.size(); i++) {
                    LocalMedia media = (LocalMedia) selected.get(i);

                    // Returning here stops the loop, so an item that is neither video nor image
                    // ends the build and keeps only the entries added before it.
                    if ((!PictureMimeType.isHasVideo(media.getMimeType())) && (!PictureMimeType.isHasImage(media.getMimeType())))
                        return;

                    // Data type 2 marks video and 1 marks image.
                    int mediaType = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;

                    // Both branches build the same bean, so the camera flag does not change the
                    // result.
                    if (fromCamera) {
                        DSMediaBean bean = new DSMediaBean();
                        bean.setLocalMedia(media);
                        bean.setDataType(mediaType);
                        bean.setFileName(media.getFileName());
                        bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                        mediaList.add(bean);
                    } else {
                        DSMediaBean bean = new DSMediaBean();
                        bean.setLocalMedia(media);
                        bean.setDataType(mediaType);
                        bean.setFileName(media.getFileName());
                        bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                        mediaList.add(bean);
                    }
                }
            }
        });
    }

    /**
     * Returns the Thumbnail folder under the app's external files dir, creating it on first use,
     * with a trailing separator; ThumbnailListener writes JPEG files into it.
     */
    private String getThumbnailDir() {
        File externalFilesDir = getExternalFilesDir("");
        File thumbnailDir = new File(externalFilesDir.getAbsolutePath(), "Thumbnail");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }
        return thumbnailDir.getAbsolutePath() + File.separator;
    }

    /**
     * Prepares state that initView depends on: picker labels, the album type names and the edit
     * target.
     */
    private void readIntentExtras() {
        if (UserSession.isChineseLocale(this)) {
            yearLabel = "年";
            monthLabel = "月";
            dayLabel = "日";
            hourLabel = "時";
            minuteLabel = "分";
        }

        // The type names are cached in a static field, so the string array resource is read at
        // most once until AlbumConfig.albumTypeNames is cleared.
        if (AlbumConfig.albumTypeNames == null)
            AlbumConfig.albumTypeNames = getResources().getStringArray(R.array.album_types_dialog);
        typeNames = AlbumConfig.albumTypeNames;

        // When the album extra cannot be parsed, editAlbumId stays null and loadAlbumDetail is
        // still called with it.
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        if (isEdit){
            try {
                JSONObject camObject = new JSONObject(getIntent().getStringExtra("album"));
                editAlbumId = camObject.optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the chosen picker and then dismisses the menu whatever was picked.
     */
    private void onCoverMenuClick(int viewId) {
        if (viewId == R.id.dialog_camera) { // Camera image
            openCameraImage();
        } else if (viewId == R.id.dialog_picture) { // Gallery image
            openGalleryImage();
        } else if (viewId == R.id.dialog_video) {
            openCameraVideo();
        }
        coverMenuDialog.dismissDialog();
    }

    /**
     * Binds the views, draws backgrounds in code, wires the listeners, and splits between edit and
     * add mode.
     */
    private void initView() {
        titleView = (TextView) findViewById(R.id.title_left_tv);
        nameLengthView = (TextView) findViewById(R.id.album_name_length_tv);
        nameEdit = (EditText) findViewById(R.id.album_name_edit);
        typeView = (TextView) findViewById(R.id.album_type_tv);
        areaView = (TextView) findViewById(R.id.album_area_tv);
        downSwitch = (SwitchButton) findViewById(R.id.down_switch);
        timingSendLayout = (LinearLayout) findViewById(R.id.timing_send_layout);
        timingSwitch = (SwitchButton) findViewById(R.id.timing_switch);
        timingLayout = (LinearLayout) findViewById(R.id.timing_layout);
        timingView = (TextView) findViewById(R.id.timing_tv);
        coverImage = (ImageView) findViewById(R.id.cover_img);
        introductionCountView = (TextView) findViewById(R.id.introduction_count_tv);
        // Starts at 0 because the watcher below only updates the count after the text changes.
        introductionCountView.setText(getString(R.string.album_introduction_count, "0"));
        introductionEdit = (EditText) findViewById(R.id.introduction_edit);
        introductionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                introductionCountView.setText(getString(R.string.album_introduction_count, s.length() + ""));
            }
        });

        addButton = (TextView) findViewById(R.id.add_tv);

        // Sizes are converted from dp, so corner radius and stroke width scale with screen
        // density.
        int radius = DensityUtils.dp2px(activityContext, 2);
        int strokeW = DensityUtils.dp2px(activityContext, 1);
        StateListDrawable drawable = ShapeDrawables.createStrokedDrawable(activityContext,radius,Color.parseColor("#F5F7F8"),Color.parseColor("#F2F2F2"),strokeW);
        StateListDrawable drawable1 = ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"),DensityUtils.dp2px(activityContext, 48));
        StateListDrawable drawable2 = ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F2F2F2"),DensityUtils.dp2px(activityContext, 2));
        findViewById(R.id.one_layout).setBackground(ShapeDrawables.createStrokedDrawable(activityContext,DensityUtils.dp2px(activityContext, 4),Color.WHITE,Color.parseColor("#F2F2F2"),strokeW));
        findViewById(R.id.two_layout).setBackground(ShapeDrawables.createStrokedDrawable(activityContext,DensityUtils.dp2px(activityContext, 4),Color.WHITE,Color.parseColor("#F2F2F2"),strokeW));
        findViewById(R.id.three_layout).setBackground(ShapeDrawables.createStrokedDrawable(activityContext,DensityUtils.dp2px(activityContext, 4),Color.WHITE,Color.parseColor("#F2F2F2"),strokeW));
        findViewById(R.id.four_layout).setBackground(ShapeDrawables.createStrokedDrawable(activityContext,DensityUtils.dp2px(activityContext, 4),Color.WHITE,Color.parseColor("#F2F2F2"),strokeW));
        timingSendLayout.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,DensityUtils.dp2px(activityContext, 4),Color.WHITE,Color.parseColor("#F2F2F2"),strokeW));

        timingView.setBackground(drawable);
        nameEdit.setBackground(drawable);
        typeView.setBackground(drawable);
        areaView.setBackground(drawable);
        addButton.setBackground(drawable1);
        introductionEdit.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,radius,Color.parseColor("#F5F7F8"),Color.parseColor("#F2F2F2"),strokeW));
        findViewById(R.id.back_btn).setOnClickListener(this);
        areaView.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        addButton.setOnClickListener(this);
        timingView.setOnClickListener(this);
        // In edit mode the type view gets no click listener, so the type cannot be changed; it is
        // greyed out, and the form is filled once the fetch replies.
        if(isEdit){
            typeView.setTextColor(Color.parseColor("#646464"));
            titleView.setText(R.string.album_edit);
            addButton.setText(R.string.album_edit_confirm);
            loadAlbumDetail();
        }else {
            typeView.setOnClickListener(this);
            titleView.setText(R.string.album_add);
            addButton.setText(R.string.album_add_confirm);
        }
        // Shows the time row only while the switch is on; scheduleDate survives when the switch is
        // turned off and back on.
        timingSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    timingLayout.setVisibility(View.VISIBLE);
                }else {
                    timingLayout.setVisibility(View.GONE);
                }
            }
        });
        bindTitleCounter();
    }

    /**
     * Receives the picker result and only accepts a time strictly later than now, so picking the
     * current minute is also rejected.
     */
    private void onScheduleTimeSelected(Date date, View v) {
        long dateLong = date.getTime();
        if (dateLong <= new Date().getTime()) {
            // 不能设置当前时间前的时间
            showSimpleMessage(getString(R.string.album_tips10));
            return;
        }
        scheduleDate = date;
        // The picker has no seconds column, so ":00" is appended; the same string is rebuilt in
        // submitAlbum.
        timingView.setText(MiscUtils.formatDateMinute(scheduleDate)+":00");
    }

    /**
     * Checks in order name, type, scope for that type, schedule and cover, stopping at the first
     * failure with its message, then sends the save request; the reply arrives in onTaskResult.
     */
    private void submitAlbum() {
        albumName = nameEdit.getText().toString();
        if (TextUtils.isEmpty(albumName)){
            showSimpleMessage(getString(R.string.album_tips1));
            return;
        }
        if (albumType == 0){
            showSimpleMessage(getString(R.string.album_tips2));
            return;
        }
        // Type 1 covers the whole school, so any earlier selection is cleared and not sent.
        if (albumType==1){
            selectUserIds = "";
            selectCodes = "";
        }
        // Types 2 and 3 need codes from handleAreaResult or from the fetched album; user ids are
        // never sent for them.
        if (albumType == 2 || albumType == 3){
            if (TextUtils.isEmpty(selectCodes)){
                showSimpleMessage(getString(R.string.album_tips3));
                return;
            }
            selectUserIds = "";
        }

        // Type 4 passes when either the user ids or the codes are non-empty. For example, no users
        // and codes "[]" is rejected, while users "7,9" with null codes is accepted and sends null
        // codes.
        if (albumType == 4){
            if (userIdsText == null || userIdsText.equalsIgnoreCase("") ) {
                if( codesJson == null ||codesJson.equalsIgnoreCase("") || codesJson.equalsIgnoreCase("[]") ) {
                    showSimpleMessage(getString(R.string.album_tips3));
                    return;
                }else  {
                    selectCodes=codesJson;
                    selectUserIds=userIdsText;
                }
            }else {
                selectCodes=codesJson;
                selectUserIds=userIdsText;
            }
        }

        scheduled = timingSwitch.isChecked();
        if (scheduled && scheduleDate==null){
            showSimpleMessage(getString(R.string.album_tips11));
            return;
        }
        // An unscheduled album sends an empty schedule string, and a scheduled one sends the
        // minute text with ":00".
        String schedule = scheduled?MiscUtils.formatDateMinute(scheduleDate)+":00":"";
        if (TextUtils.isEmpty(coverUrl)){
            showSimpleMessage(getString(R.string.album_tips4));
            return;
        }

        // The download permission is read from the switch at submit time rather than being tracked
        // as it changes.
        downloadAuth = downSwitch.isChecked();
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildAlbumSaveParams(albumId, albumName, albumType, downloadAuth, coverUrl, selectCodes, selectUserIds,scheduled,schedule, introductionEdit.getText().toString());
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Shows the loading dialog, which onTaskResult removes whether the reply is an error or data.
     */
    private void loadAlbumDetail(){
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildAlbumGetParams(editAlbumId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Opens the camera for a single photo; the result goes through handleSelectedMedia with
     * fromCamera set to true.
     */
    private void openCameraImage() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(getPictureLanguage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleSelectedMedia(result,true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Opens the gallery with the camera tile hidden, videos allowed next to images, the shared
     * count and length limits, and no preselected items, so each pick starts fresh.
     */
    private void openGalleryImage() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(PictureStyleUtils.createPictureSelectorStyle(activityContext))
                .setImageEngine(GlideImageEngine.createGlideEngine())
                .isWithSelectVideoImage(true)
                .setMaxSelectNum(maxImageNum)
                .setMaxVideoSelectNum(maxVideoNum)
                .setFilterVideoMaxSecond(maxVideoSeconds)
                .setRecordVideoMaxSecond(maxVideoSeconds)
                .setVideoThumbnailListener(new ThumbnailListener(getThumbnailDir()))
                .setSelectedData(null)
                .setLanguage(PictureStyleUtils.getSelectionMode(activityContext))
                .isDisplayCamera(false)
                .setSelectLimitTipsListener(new OnSelectLimitTipsListener() {
                    @Override
                    public boolean onSelectLimitTips(Context context, @Nullable LocalMedia media, SelectorConfig config, int limitType) {
                        // Only limit type 4 is handled here, with a toast that shows maxImageNum;
                        // every other limit type returns false.
                        if (limitType == 4) {
                            ToastUtils.showToastMessage(String.format(getString(R.string.ds_tips10), maxImageNum + ""));
                            return true;
                        }
                        else return false;
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleSelectedMedia(result,false);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Records a video up to maxVideoSeconds; its thumbnail is written by ThumbnailListener into
     * the Thumbnail folder.
     */
    private void openCameraVideo() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofVideo())
                .setVideoThumbnailListener(new ThumbnailListener(getThumbnailDir()))
                .setRecordVideoMaxSecond(maxVideoSeconds)
                .setVideoThumbnailListener(new ThumbnailListener(getThumbnailDir()))
                .setLanguage(getPictureLanguage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleSelectedMedia(result,true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Opens the user picker for type 4 albums; the result returns with request code 1010 to
     * handleUserSelectResult.
     */
    private void openSelectUser(){
        Intent intent = new Intent(this, SelectUserActivity.class);
        intent.putExtra("linkSchool", getIntent().getBooleanExtra("linkSchool", false));
        intent.putExtra("groups_id", UserSession.getInstance(this).getSchoolGroupId());
        intent.putExtra("title", getIntent().getStringExtra("title"));
        intent.putExtra("type", 1);
        intent.putExtra("identifyIndex", 0);
        intent.putExtra("isCalendar", true);

        // clean=false is passed whenever an earlier selection exists, either user ids or non-empty
        // codes; with neither, no clean extra is added.
        if (userIdsText == null || userIdsText.equalsIgnoreCase("")) {
            if (codesJson != null && !codesJson.equalsIgnoreCase("")) {
                intent.putExtra("clean", false);
                System.out.println("===no clean");
            }
        }else {
            intent.putExtra("clean", false);
            System.out.println("===no clean");
        }
        startActivityForResult(intent, 1010);
    }

    /**
     * Fills the form from the fetched album JSON. The opt methods give empty strings, 0 or false
     * for missing keys, and any exception thrown here is caught by onTaskResult.
     */
    private void fillAlbumData(JSONObject album){

        nameEdit.setText(album.optString("name"));
        albumId = album.optString("id");
        albumType = album.optInt("type");


        // If selectObjectJson is not valid JSON, selectObj stays null and the stored codes are
        // left as they were.
        JSONObject selectObj = null;
        try {
            selectObj = new JSONObject(album.optString("selectObjectJson"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Types 2 and 3 restore selectCodes, while type 4 restores codesJson and userIdsText,
        // which are the fields submitAlbum reads for that type.
        switch (albumType){
            case 1:
                typeView.setText(typeNames[0]);
                areaView.setText(R.string.album_all_school);
                break;
            case 2:
                typeView.setText(typeNames[1]);
                areaView.setText(album.optString("selectObjectDes"));
                if (selectObj != null) {
                    selectCodes = selectObj.optJSONArray("codes").toString();
                }
                break;
            case 3:
                typeView.setText(typeNames[2]);
                areaView.setText(album.optString("selectObjectDes"));
                if (selectObj != null) {
                    selectCodes = selectObj.optJSONArray("codes").toString();
                }
                break;
            case 4:
                typeView.setText(typeNames[3]);
                areaView.setText(album.optString("selectObjectDes"));
                if (selectObj != null) {
                    codesJson = selectObj.optJSONArray("codes").toString();
                    JSONArray savedUserIds = selectObj.optJSONArray("userids");
                    // A missing userids array becomes an empty string, so submitAlbum then depends
                    // on codesJson alone.
                    userIdsText = savedUserIds != null ? savedUserIds.toString() : "";
                }
                break;
            default:
                typeView.setText(typeNames[0]);
                areaView.setText("");
                break;
        }


        downSwitch.setChecked(album.optBoolean("downloadAuth"));
        coverUrl = album.optString("cover");
        // Center crop plus 4dp rounded corners, the same treatment the upload result gets.
        Glide.with(coverImage).load(coverUrl).centerCrop()
        .apply(new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtils.dp2px(this, 4)))).placeholder(R.color.chat_background_color).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
        timingSwitch.setChecked(album.optBoolean("schedule"));
        timingView.setText(album.optString("scheduleTime"));
        // The form takes its time from the server's scheduleTime text and not from a fresh pick,
        // so an old time is kept until the picker is used again.
        scheduleDate = MiscUtils.parseDateMinute(album.optString("scheduleTime"));
        introductionEdit.setText(album.optString("introduction"));
    }

    /**
     * Routes to the picker for the current type: grade areas (picker type 1), class areas (picker
     * type 2) or users; type 1 and an unset type open nothing.
     */
    private void openAreaSelect(){
        switch (albumType){
            case 2:
                Intent anIntent = new Intent(AddAlbumActivity.this, SwitchAreaActivity.class);
                anIntent.putExtra("type", 1);
                startActivityForResult(anIntent ,REQUEST_SWITCH_GRADE);
                break;
            case 3:
                Intent aIntent = new Intent(AddAlbumActivity.this, SwitchAreaActivity.class);
                aIntent.putExtra("type", 2);
                startActivityForResult(aIntent,REQUEST_SWITCH_CLASS);
                break;
            case 4:
                openSelectUser();
                break;
            default:
                break;
        }
    }

    /** 其他页面返回 userids codes, 查询使用 */
    private String userIdsText = "";

    /**
     * Raw codes array text from the user picker; for type 4 it is copied into selectCodes at
     * submit time.
     */
    private String codesJson;
    private String schoolIdsText;

    /**
     * Turns the user picker result into userIdsText, codesJson and the summary text shown in
     * areaView.
     */
    private void handleUserSelectResult(Intent data) {
        ArrayList<String> userIds;
        Logger.warnMessage("=== userids: " + data.getIntegerArrayListExtra("userIds"));
        Logger.warnMessage("=== codes: " + data.getStringExtra("codes"));
        // Both fields are reset first, so a result with no codes leaves codesJson empty and not
        // holding the older value.
        userIdsText = "";
        codesJson = "";

        userIds = data.getStringArrayListExtra("userIds");
        if (userIds == null) userIds = new ArrayList<>();

        // Users from the search selection held by the Selector singleton are appended to the
        // returned ids and also added to the total count.
        JSONArray users = Selector.getInstance().getSearchUser();

        int total = data.getIntExtra("groupMemberSelect", 0);
        if (users != null && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user != null) userIds.add(user.optString("userid"));
            }
            total += users.length();
        }
        if (userIds.size() > 0) {
            // Ids are joined with trailing commas, and the last comma is removed below. For
            // example ["7","9"] gives "7,9," and then "7,9"; an empty list leaves "".
            for (String userId : userIds) userIdsText += userId + ",";
        }

        if (userIdsText != null && userIdsText.contains(",")) {
            userIdsText = userIdsText.substring(0,userIdsText.length()-1);
        }

        JSONArray codes = null;
        try {
            // A missing or invalid codes extra throws here, which leaves codes null and codesJson
            // empty.
            codes = new JSONArray(data.getStringExtra("codes"));
            codesJson=codes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Counts the code entries by type: 1 grades, 2 classes, 3 groups, while type 4 only
        // switches on the admin label.
        int grade = 0, classA = 0, group = 0;
        String identifyAdmin = "";
        if (codes != null && codes.length() > 0) {
            for (int i = 0; i < codes.length(); i++) {
                JSONObject code = codes.optJSONObject(i);
                if (code != null) {
                    int type = code.optInt("type");
                    switch (type) {
                        case 1:
                            grade++;
                            break;

                        case 2:
                            classA++;
                            break;

                        case 3:
                            group++;
                            break;

                        case 4:
                            identifyAdmin = getString(R.string.identify_admin);
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        ArrayList<String> schoolIds = null;
        // School ids are only read when the launching intent has linkSchool set, and schoolIdsText
        // is only rebuilt when the list is non-empty.
        if (getIntent().getBooleanExtra("linkSchool", false)) {
            schoolIds = data.getStringArrayListExtra("schoolIds");
            if (schoolIds != null && schoolIds.size() > 0) {
                schoolIdsText = "";
                for (String schoolId : schoolIds) schoolIdsText += schoolId + ",";
            }

            System.out.println("------sd " + schoolIdsText);
        }
        String area = "";
        // This tests the "type" extra of the intent that launched this screen, not albumType. Any
        // value other than 1 shows only the total people count.
        if (getIntent().getIntExtra("type", 1) != 1) {
            area = (total + getString(R.string.addnew_msg_select_people));
        } else {
            // Builds a comma-joined summary of non-zero counts. For example two grade codes, one
            // class code and three user ids give "2" plus the grade label, "1" plus the class
            // label and "3" plus the people label, each followed by a comma.
            if (grade != 0) {
                area = area + grade + getString(R.string.addnew_msg_select_grade) + ",";
            }
            if (classA != 0) {
                area = area + classA + getString(R.string.addnew_msg_select_class) + ",";
            }
            if (group != 0) {
                area = area + group + getString(R.string.addnew_msg_select_group) + ",";
            }
            if (userIds.size() > 0) {
                area = area + userIds.size() + getString(R.string.addnew_msg_select_people) + ",";
            }
            if (schoolIds != null && schoolIds.size() > 0) {
                area = area + schoolIds.size() + getString(R.string.addnew_msg_select_school) + ",";
            }
            if (!"".equalsIgnoreCase(identifyAdmin)) {
                area = area + identifyAdmin + ",";
            }

        }
        // Removes the single trailing comma, and an empty summary stays empty.
        if( area.endsWith(",") ) {
            area = area.substring(0, area.lastIndexOf(",") );
        }
        areaView.setText(area);



    }

    /**
     * The menu is built once and reused, with its video entry hidden, so only the camera and
     * gallery photo options can be chosen.
     */
    private void showCoverDialog() {
        if (coverMenuDialog == null) {
            coverMenuDialog = new CommonBottomMenuDialog(activityContext, R.layout.dialog_select_pic);
            coverMenuDialog.getDialog().findViewById(R.id.dialog_video).setVisibility(View.GONE);
            coverMenuDialog.setMenuListener(id -> onCoverMenuClick(id));
        }

        coverMenuDialog.show();
    }

    /**
     * Hides the keyboard and shows a one-column picker of typeNames; choosing a different type
     * resets selectCodes and opens the matching scope picker at once.
     */
    private void showAlbumTypePicker(){
        MiscUtils.hideKeyboard(this);
        com.bigkoo.pickerview.view.OptionsPickerView typePicker = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activityContext, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                typeView.setText(typeNames[options1]);
                int oldType = albumType;
                int newType = options1+1;
                // Re-selecting the same type changes nothing, so the existing scope is kept.
                if (oldType!=newType){
                    selectCodes ="";
                    albumType = newType;
                    if (albumType ==1){
                        areaView.setText(R.string.album_all_school);
                    }else {
                        areaView.setText(R.string.album_tips3);
                    }
                    openAreaSelect();
                }
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> namesList = new ArrayList<>();
        for (int i=0; i<typeNames.length;i++){
            namesList.add(typeNames[i]);
        }
        typePicker.setPicker(namesList);
        typePicker.show();
    }

    /**
     * Hands mediaList to the upload screen, which returns the uploaded list with request code
     * REQUEST_UPLOAD.
     */
    private void openUploadActivity() {
        Intent uploadIntent = new Intent(activityContext, CosDSUploadActivity.class);
        uploadIntent.putParcelableArrayListExtra("mediaList", mediaList);
        uploadIntent.putExtra("isAlbum", true);
        startActivityForResult(uploadIntent, REQUEST_UPLOAD);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    /**
     * Handles both API replies on the activity. An Error shows its message, a non-JSON reply is
     * ignored, a save posts an event and shows a confirmation, and a fetch fills the form.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object dataSource) {
        super.onTaskResult(taskType, dataSource);
        removeDialog(DIALOG_LOADING);
        if (dataSource instanceof Error) {
            Error e = (Error) dataSource;
            showSimpleMessage(e.getMessage());
            return;
        }

        JSONObject data = null;
        if (dataSource instanceof JSONObject) data = (JSONObject) dataSource;
        if (data == null) return;
        switch (taskType) {
            case TaskType_Album_Save:
                // AlbumConfig.downloadAuth is set from the download switch state at the time of the
                // reply.
                AlbumConfig.downloadAuth = downSwitch.isChecked();
                // The event payload carries the name, the type and size: 1 for a new album (empty
                // albumId) and 0 for an edit.
                JSONObject mapToDouble = new JSONObject();
                try {
                    mapToDouble.put("name", nameEdit.getText().toString());
                    mapToDouble.put("type", albumType);
                    mapToDouble.put("size", TextUtils.isEmpty(albumId)?1:0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Add_Album, mapToDouble));
                showMsgDialog(isEdit?getString(R.string.album_edit_success):getString(R.string.album_add_success), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        // After an edit, the album detail screen is closed along with this one.
                        if (isEdit){
                            CalberioApp.getInstance().finishActivityByName(AlbumDetailActivity.class.getName());
                        }
                        AddAlbumActivity.this.finish();
                    }
                }, null);
                break;

            case TaskType_Album_Get:
                try {
                    fillAlbumData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    public int getPictureLanguage() {
        // language id handed to PictureSelector
        return UserSession.isChineseLocale(this) ? 1 : 2;
    }

    /**
     * Every branch runs only for RESULT_OK and reads data without a null check. The request codes
     * are tested one after another and not with else, but each matches at most one branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SWITCH_GRADE) {// 年级
                handleAreaResult(data.getStringExtra("data"));
            }


            if (requestCode == REQUEST_SWITCH_CLASS) { // 班级
                handleAreaResult(data.getStringExtra("data"));
            }

            if (requestCode == 1010) { // select user
                handleUserSelectResult(data);
            }

            if (requestCode == REQUEST_UPLOAD){
                // Only the first uploaded item is used. Its local path is shown as the cover and
                // its URL becomes coverUrl.
                ArrayList<DSMediaBean> medias = data.getParcelableArrayListExtra("mediaList");
                if (medias != null && medias.size() > 0){
                    LocalMedia media = medias.get(0).getLocalMedia();
                    Glide.with(coverImage)
                            .load(media.getAvailablePath())
                            .centerCrop()
                            .apply(new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtils.dp2px(this, 4)))).placeholder(R.color.chat_background_color).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
                    coverUrl = medias.get(0).getUrl();
                }
            }

            // A successful crop stores the cropped path on the first media item, marks it as cut
            // and starts the upload; mediaList must already hold the items from
            // handleSelectedMedia.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    mediaList.get(0).getLocalMedia().setCutPath(resultUri.getPath());
                    mediaList.get(0).getLocalMedia().setCut(true);
                    openUploadActivity();
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
            }
        }
    }

    /**
     * Parses the area picker's JSON array, shows a summary, and keeps only the id and type of each
     * entry in selectCodes.
     */
    public void handleAreaResult(String data){
        try {
            JSONArray codesJA = new JSONArray(data);
            JSONArray selectJA = new JSONArray();
            if(codesJA.length() == 0){
                areaView.setText(R.string.album_tips3);
            }else if (codesJA.length() == 1) {
                areaView.setText(codesJA.optJSONObject(0).optString("name"));
            } else if (codesJA.length() > 1) {
                areaView.setText(codesJA.optJSONObject(0).optString("name") + "等" + codesJA.length() + "個" + (albumType==2?"年級":"班級"));
            }
            // An entry that is not an object makes optJSONObject return null here, and the
            // exception raised is not a JSONException, so it is not caught by this method.
            for (int i = 0; i < codesJA.length(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", codesJA.optJSONObject(i).optString("id"));
                jsonObject.put("type", codesJA.optJSONObject(i).optString("type"));
                selectJA.put(jsonObject);
            }
            selectCodes = selectJA.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a video thumbnail for the picker: the first frame is loaded at 0.6 scale, compressed
     * to JPEG at quality 60 and saved in dir.
     */
    private class ThumbnailListener implements OnVideoThumbnailEventListener {

        private final String dir;

        public ThumbnailListener(String dir) {
            this.dir = dir;
        }

        public void onVideoThumbnail(Context context, final String videoPath, final OnKeyValueResultCallbackListener call) {
            Glide.with(context).asBitmap().sizeMultiplier(0.6f).load(videoPath).into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    String thumbnailPath = null;
                    FileOutputStream fos = null;
                    try {

                        // The file name uses the current time in milliseconds, so two thumbnails
                        // made in the same millisecond share a name.
                        File file = new File(dir, "thumbnails_" + System.currentTimeMillis() + ".jpg");
                        fos = new FileOutputStream(file);
                        fos.write(stream.toByteArray());
                        fos.flush();
                        thumbnailPath = file.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        PictureFileUtils.close(fos);
                        PictureFileUtils.close(stream);
                    }

                    // If the write fails, thumbnailPath is still null and the callback receives
                    // null; if the load is cleared, the callback receives an empty string instead.
                    if (call != null) {
                        call.onCallback(videoPath, thumbnailPath);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable errorDrawable) {
                    if (call != null) {
                        call.onCallback(videoPath, "");
                    }
                }
            });
        }
    }

    /**
     * The type view only reaches this switch in add mode, since edit mode never registers it as a
     * listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.album_type_tv:
                showAlbumTypePicker();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.album_area_tv:
                openAreaSelect();
                break;
            case R.id.cover_img:
                showCoverDialog();
                break;
            case R.id.timing_tv:
                showTimePicker();
                break;
            case R.id.add_tv:
                submitAlbum();
                break;
        }
    }

    /**
     * readIntentExtras must come before initView, because initView relies on isEdit and typeNames.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_album);
        readIntentExtras();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears focus from the name field each time the screen resumes.
        if(nameEdit!=null){
            nameEdit.clearFocus();
        }
    }

    /**
     * Shows the name length as "n/50" after each edit; the counter is empty until the first
     * change.
     */
    public void bindTitleCounter(){
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                nameLengthView.setText(s.length()+"/50");
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        nameEdit.addTextChangedListener(tw);
    }

    /**
     * Opens the time picker at scheduleDate if one is set, otherwise at now, with year through
     * minute shown and seconds hidden; past times are rejected in onScheduleTimeSelected.
     */
    public void showTimePicker(){
        MiscUtils.hideKeyboard(this);
        Calendar selectedDate = Calendar.getInstance();
        if (this.scheduleDate!=null){
            selectedDate.setTime(this.scheduleDate);
        }
        boolean[] type = new boolean[]{true, true, true, true, true, false};
        com.bigkoo.pickerview.builder.TimePickerBuilder pickerBuilder = new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (date, v) -> onScheduleTimeSelected(date, v))
                        .setType(type)
                        .setDate(selectedDate)
                        .setCancelText(getString(R.string.cancel))
                        .setSubmitText(getString(R.string.confirm))
                        .setLabel("" + yearLabel, monthLabel, dayLabel, hourLabel, minuteLabel, secondLabel);
        pickerBuilder.build().show();
    }

}
