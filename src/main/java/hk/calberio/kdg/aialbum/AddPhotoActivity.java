/*
 * Lets the user gather photos and videos for an album and submit them. Items come from the camera
 * or a gallery picker, get missing dimensions filled in, and are wrapped as DSMediaBean entries in
 * a three-column grid; the adapter's list is the working set. Saving passes that list to
 * CosDSUploadActivity. When that activity returns RESULT_OK with a list, the list is turned into
 * JSON and sent through UserSession as an album-file save task. A successful result shows a
 * dialog; confirming it posts an EventBus event and closes the screen. The target album id comes
 * from the launching intent, or from AlbumListActivity via onActivityResult.
 */
package hk.calberio.kdg.aialbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.interfaces.OnSelectLimitTipsListener;
import com.luck.picture.lib.interfaces.OnVideoThumbnailEventListener;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.MediaUtils;
import com.luck.picture.lib.utils.PictureFileUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.cos.CosDSUploadActivity;
import hk.belvaria.adapter.MediaGridAdapter;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.photoviewer.PhotoViewerActivity;
import hk.calberio.kdg.belvaria.util.FullyGridLayoutManager;
import hk.calberio.kdg.belvaria.util.GlideImageEngine;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons. It is also the callback passed to executeTask,
 * so API results arrive in onTaskResult.
 */
public class AddPhotoActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    /**
     * Filled from the "mediaList" intent extra in initData and never null afterwards; it is the
     * list handed to the adapter when the adapter is created.
     */
    private List<DSMediaBean> mediaList;
    private MediaGridAdapter mediaAdapter;
    private PictureSelectorStyle selectorStyle;
    /**
     * Created lazily on the first add tap in showPickMenu, so it stays null until then;
     * onMenuItemSelected only runs from that menu's listener, so it is set by the time it is
     * dismissed.
     */
    private CommonBottomMenuDialog pickMenu;

    /**
     * Distinguishes the two startActivityForResult flows in onActivityResult: this code is for the
     * album chooser, and uploadRequestCode is for the upload screen.
     */
    private final int albumRequestCode = 110;
    private final int uploadRequestCode = 102;

    /**
     * albumId starts from the "ablumId" extra and is replaced when another album is chosen;
     * onSaveClick refuses to continue while it is empty.
     */
    private String albumName, albumId;

    private TextView albumSelectText, addText;

    /**
     * maxSelectNum caps both the grid and the gallery quota; for example, with 5 items already in
     * the grid the gallery allows 15 more. maxVideoDuration is passed to the picker's max-second
     * filter and recording limit.
     */
    private int maxSelectNum = 20, maxVideoSelectNum = 20, maxVideoDuration = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);
        // initPictureStyle uses only activityContext. initData must run before initView, which
        // shows albumName, and before initRecyclerView, which builds the adapter from mediaList.
        initPictureStyle();
        initData();
        initView();
        initRecyclerView();
    }

    /**
     * Called from every picker result callback. It probes missing sizes on the calling thread,
     * then builds the beans and appends them to the adapter on the UI thread.
     */
    private void loadMedia(ArrayList<LocalMedia> list, boolean isCamera) {
        for (LocalMedia media : list) {
            // Sizes are probed only when width or height is zero; an item whose mime type is
            // neither image nor video keeps its zero size.
            if ((media.getWidth() == 0) || (media.getHeight() == 0)) {
                if (PictureMimeType.isHasImage(media.getMimeType())) {
                    MediaExtraInfo imageExtraInfo = MediaUtils.getImageSize(activityContext, media.getPath());
                    media.setWidth(imageExtraInfo.getWidth());
                    media.setHeight(imageExtraInfo.getHeight());
                } else if (PictureMimeType.isHasVideo(media.getMimeType())) {
                    MediaExtraInfo videoExtraInfo = MediaUtils.getVideoSize(activityContext, media.getPath());
                    media.setWidth(videoExtraInfo.getWidth());
                    media.setHeight(videoExtraInfo.getHeight());
                }
            }
        }
        // The adapter's data and its refresh must change on the main thread, so bean creation and
        // the append are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<DSMediaBean> mediaBeans = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    LocalMedia media = list.get(i);
                    // Returning here exits the whole Runnable before addAll, so one item that is
                    // neither image nor video means nothing from this batch is added.
                    if (!PictureMimeType.isHasVideo(media.getMimeType()) && !PictureMimeType.isHasImage(media.getMimeType())) {
                        return;
                    }
                    // Video items get data type 2 and all other accepted items get 1;
                    // uploadSelectedMedia later uses the same codes to decide which JSON fields to
                    // write.
                    int type = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;
                    if (isCamera) {
                        DSMediaBean dreamBean = new DSMediaBean();
                        dreamBean.setLocalMedia(media);
                        dreamBean.setDataType(type);
                        dreamBean.setFileName(media.getFileName());
                        // The duration is stored as the string DateUtils formats from the
                        // millisecond value LocalMedia holds; this string is what goes out as
                        // videoDuration.
                        dreamBean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                        mediaBeans.add(dreamBean);
                    } else {
                        DSMediaBean dreamBean = new DSMediaBean();
                        dreamBean.setLocalMedia(media);
                        dreamBean.setDataType(type);
                        dreamBean.setFileName(media.getFileName());
                        dreamBean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                        mediaBeans.add(dreamBean);
                    }
                }
                // New beans are appended after the existing ones; notifyDataSetChanged then
                // rebinds the whole grid, including the add cell.
                mediaAdapter.getData().addAll(mediaBeans);
                mediaAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Given to PictureSelector to produce video thumbnails. Glide decodes a frame at 0.6 scale,
     * the frame is compressed to JPEG at quality 60 and written into thumbnailDir, and the file
     * path is reported back keyed by the video path.
     */
    private class VideoThumbnailCallback implements OnVideoThumbnailEventListener {

        private final String thumbnailDir;

        public VideoThumbnailCallback(String thumbnailDir) {
            this.thumbnailDir = thumbnailDir;
        }

        @Override
        public void onVideoThumbnail(Context context, String videoPath, OnKeyValueResultCallbackListener call) {
            Glide.with(context).asBitmap()
                    .sizeMultiplier(0.6f)
                    .load(videoPath)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // If Glide clears the target before delivering a bitmap, the picker
                            // still gets an answer for this video, with an empty path.
                            if (call != null) {
                                call.onCallback(videoPath, "");
                            }
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Compressed into memory first, so the file write is a single call on
                            // the finished bytes.
                            resource.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                            FileOutputStream fos = null;
                            // Remains null if creating or writing the file throws, so the callback
                            // then receives null as the path.
                            String cacheFilePath = null;
                            try {
                                // The name is built from the current time in milliseconds, so each
                                // thumbnail normally gets its own file in the shared directory.
                                File cacheFile = new File(thumbnailDir, "thumbnails_" + System.currentTimeMillis() + ".jpg");
                                fos = new FileOutputStream(cacheFile);
                                fos.write(stream.toByteArray());
                                fos.flush();
                                cacheFilePath = cacheFile.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                PictureFileUtils.close(fos);
                                PictureFileUtils.close(stream);
                            }
                            if (call != null) {
                                call.onCallback(videoPath, cacheFilePath);
                            }
                        }
                    });
        }
    }

    /**
     * Returns the "Thumbnail" folder under the app's external files directory, creating it on
     * demand. The path ends with a separator so callers can append a file name.
     */
    private String getThumbnailDir() {
        File externalFilesDir = getExternalFilesDir("");
        File thumbnailDir = new File(externalFilesDir.getAbsolutePath(), "Thumbnail");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }
        return thumbnailDir.getAbsolutePath() + File.separator;
    }

    private void initData() {
        // The intent can carry preselected media; without it the grid starts empty rather than
        // null.
        mediaList = getIntent().getParcelableArrayListExtra("mediaList");
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }

        albumName = getIntent().getStringExtra("name");
        albumId = getIntent().getStringExtra("ablumId");
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler);
        FullyGridLayoutManager gridLayoutManager = new FullyGridLayoutManager(this, 3, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Change animations are switched off, so when items are updated the cells are redrawn in
        // place instead of cross-fading.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Three columns with 8dp gaps converted to pixels, matching the span count of the layout
        // manager above.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtil.dip2px(this, 8), false));
        mediaAdapter = new MediaGridAdapter(activityContext, mediaList);
        mediaAdapter.setMaxCount(maxSelectNum);
        mediaAdapter.setMode(6);
        recyclerView.setAdapter(mediaAdapter);
        // Tapping an item opens the viewer with the full current list and the tapped index in edit
        // mode; tapping the add cell opens the source menu.
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent intent = new Intent(activityContext, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList", mediaAdapter.getData());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }

            @Override
            public void onAddClick() {
                //open photo select menu
                showPickMenu();
            }
        });
    }

    /**
     * Routes the chosen menu entry to its capture or pick flow; the menu is dismissed after any
     * id, including one that matches no branch.
     */
    private void onMenuItemSelected(int menuId) {
        if (menuId == R.id.dialog_camera) {
            openImageCamera();
        } else if (menuId == R.id.dialog_picture) {
            openGallery();
        } else if (menuId == R.id.dialog_video) {
            openVideoCamera();
        }
        pickMenu.dismissDialog();
    }

    /**
     * Receives the list returned by the upload screen and sends it as one JSON array string. For
     * example, one image and one video give two objects; only the video object also carries
     * videoId, which is set to the same URL, and videoDuration.
     */
    private void uploadSelectedMedia(ArrayList<DSMediaBean> mediaList) {
        // A null or empty list sends nothing and shows no loading dialog.
        if (mediaList == null || mediaList.size() == 0) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < mediaList.size(); i++) {
                DSMediaBean dsMediaBean = mediaList.get(i);
                int type = dsMediaBean.getDataType();
                JSONObject object = new JSONObject();
                object.put("fileType", type);
                object.put("fileName", dsMediaBean.getFileName());
                if (type == 1) {
                    object.put("fileUrl", dsMediaBean.getUrl());
                } else if (type == 2) {
                    object.put("fileUrl", dsMediaBean.getUrl());
                    object.put("videoId", dsMediaBean.getUrl());
                    object.put("videoDuration", dsMediaBean.getDuration());
                }
                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String content = array.toString();
        // The loading dialog stays up until onTaskResult removes it, whatever the result.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildAlbumFileSaveParams(albumId, content);
        // Passing this makes the response come back through onTaskResult as
        // TaskType_Album_File_Save.
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Still-photo capture; the results go through loadMedia with isCamera true, and cancelling
     * leaves the grid unchanged.
     */
    private void openImageCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(getLanguage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> list) {
                        loadMedia(list, true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * The quota is recomputed on each open from the grid's current size; for example, with 18
     * items, images and videos are each capped at 2 more.
     */
    private void openGallery() {
        int count = mediaAdapter.getData().size();
        // With addVideoAuth set, the picker shows all media and its own camera entry; otherwise it
        // is image-only with no camera.
        PictureSelector.create(this)
                .openGallery(AlbumConfig.addVideoAuth ? SelectMimeType.ofAll() : SelectMimeType.ofImage())
                .setSelectorUIStyle(selectorStyle)
                .setImageEngine(GlideImageEngine.createGlideEngine())
                .isWithSelectVideoImage(true)
                .setMaxSelectNum(maxSelectNum - count)
                .setMaxVideoSelectNum(maxVideoSelectNum - count)
                .setFilterVideoMaxSecond(maxVideoDuration)
                .setRecordVideoMaxSecond(maxVideoDuration)
                .setVideoThumbnailListener(new VideoThumbnailCallback(getThumbnailDir()))
                .setSelectedData(null)
                .setLanguage(getLanguage())
                .isDisplayCamera(AlbumConfig.addVideoAuth)
                .setSelectLimitTipsListener(new OnSelectLimitTipsListener() {
                    @Override
                    public boolean onSelectLimitTips(Context context, @Nullable LocalMedia media, SelectorConfig config, int limitType) {
                        // For this limit type a toast reports the overall cap maxSelectNum, not
                        // the remaining count, and returning true tells the picker the tip was
                        // handled. Every other limit type returns false and keeps the picker's own
                        // behaviour.
                        if (limitType == 4) {
                            String pb = getString(R.string.ds_tips10);
                            ToastUtils.showToastMessage(String.format(pb, maxSelectNum + ""));
                            return true;
                        }
                        return false;
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> list) {
                        loadMedia(list, false);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Video capture limited to maxVideoDuration seconds, with thumbnails produced by
     * VideoThumbnailCallback; the results are appended through loadMedia.
     */
    private void openVideoCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofVideo())
                .setVideoThumbnailListener(new VideoThumbnailCallback(getThumbnailDir()))
                .setRecordVideoMaxSecond(maxVideoDuration)
                .setVideoThumbnailListener(new VideoThumbnailCallback(getThumbnailDir()))
                .setLanguage(getLanguage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> list) {
                        loadMedia(list, true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Builds the picker style once in onCreate. openGallery reuses it on every open.
     */
    private void initPictureStyle() {
        selectorStyle = new PictureSelectorStyle();

        // The four sub-styles are built as locals and attached to selectorStyle only at the end of
        // the method.
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setTitleBackgroundColor(ContextCompat.getColor(activityContext, R.color.ps_color_white));
        titleBarStyle.setTitleLeftBackResource(R.drawable.ps_ic_black_back);
        titleBarStyle.setTitleTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_black));
        titleBarStyle.setTitleCancelTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        titleBarStyle.setDisplayTitleBarLine(true);

        // 底部导航栏样式
        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomNarBarBackgroundColor(Color.parseColor("#EEEEEE"));
        bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        bottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_9b));
        bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(activityContext, R.color.gesture_select_color));
        bottomNavBarStyle.setCompleteCountTips(false);
        bottomNavBarStyle.setBottomEditorTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        bottomNavBarStyle.setBottomOriginalTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));

        // 设置PictureSelector选择页面主题样式
        SelectMainStyle selectMainStyle = new SelectMainStyle();
        selectMainStyle.setStatusBarColor(ContextCompat.getColor(activityContext, R.color.ps_color_white));
        selectMainStyle.setDarkStatusBarBlack(true);
        selectMainStyle.setSelectNormalTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_9b));
        selectMainStyle.setSelectTextColor(ContextCompat.getColor(activityContext, R.color.gesture_select_color));
        selectMainStyle.setPreviewSelectBackground(R.drawable.selector_check_blue);
        selectMainStyle.setSelectBackground(R.drawable.selector_check_blue);
        selectMainStyle.setSelectText(getString(R.string.ps_done_front_num));
        selectMainStyle.setMainListBackgroundColor(ContextCompat.getColor(activityContext, R.color.ps_color_white));

        // 设置页面进出场动画
        PictureWindowAnimationStyle animationStyle = new PictureWindowAnimationStyle();
        animationStyle.setActivityEnterAnimation(R.anim.ps_anim_up_in);
        animationStyle.setActivityExitAnimation(R.anim.ps_anim_down_out);

        // Attaching the sub-styles here is what makes the values set above take effect in
        // openGallery, which passes selectorStyle to the picker.
        selectorStyle.setWindowAnimationStyle(animationStyle);
        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);
        selectorStyle.setSelectMainStyle(selectMainStyle);
    }


    private void showPickMenu() {
        // The menu is built once and then reused. The video entry's visibility is therefore fixed
        // by addVideoAuth at first display.
        if (pickMenu == null) {
            pickMenu = new CommonBottomMenuDialog(activityContext, R.layout.dialog_select_pic);
            if (!AlbumConfig.addVideoAuth) {
                pickMenu.getDialog().findViewById(R.id.dialog_video).setVisibility(View.GONE);
            } else {
                pickMenu.getDialog().findViewById(R.id.dialog_video).setVisibility(View.VISIBLE);
            }
            // Every menu selection is forwarded to onMenuItemSelected, which also closes the menu.
            pickMenu.setMenuListener(id -> onMenuItemSelected(id));
        }
        // Shows the same dialog instance on every later tap.
        pickMenu.show();
    }

    /**
     * The album id is checked before the media list, so with neither present only the album
     * message appears. Uploading happens in CosDSUploadActivity, and saving continues in
     * onActivityResult once it returns.
     */
    private void onSaveClick() {
        ArrayList<DSMediaBean> mediaData = mediaAdapter.getData();
        if (TextUtils.isEmpty(albumId)) {
            showSimpleMessage(getString(R.string.album_tips5));
            return;
        }
        if (mediaData == null || mediaData.size() == 0) {
            showSimpleMessage(getString(R.string.ds_tips5));
            return;
        }
        Intent intent = new Intent(activityContext, CosDSUploadActivity.class);
        // The adapter's own list is passed; isAlbum marks this upload as album content for the
        // upload screen.
        intent.putParcelableArrayListExtra("mediaList", mediaData);
        intent.putExtra("isAlbum", true);
        startActivityForResult(intent, uploadRequestCode);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    private void initView() {
        TextView titleText = findViewById(R.id.title_left_tv);
        titleText.setText(R.string.album_save_photo);
        // The back button, album label and add button all route through onClick.
        findViewById(R.id.back_btn).setOnClickListener(this);

        albumSelectText = findViewById(R.id.album_select_tv);
        addText = findViewById(R.id.add_tv);
        albumSelectText.setOnClickListener(this);
        addText.setOnClickListener(this);

        // sdp24 holds 2dp and sdp12 holds 1dp in pixels; sdp12 is the stroke width for every
        // outlined background below.
        int sdp24 = DensityUtils.dp2px(activityContext, 2f);
        int sdp12 = DensityUtils.dp2px(activityContext, 1f);
        // 设置背景
        StateListDrawable drawableNormal = ShapeDrawables.createStrokedDrawable(activityContext,
                DensityUtils.dp2px(activityContext, 4),
                Color.WHITE,
                Color.parseColor("#F2F2F2"),
                sdp12);
        StateListDrawable drawableSelected = ShapeDrawables.createStrokedDrawable(activityContext,
                sdp24,
                Color.parseColor("#F5F7F8"),
                Color.parseColor("#F2F2F2"),
                sdp12);
        // The add button gets a rounded background with a 48dp radius.
        StateListDrawable drawableAdd = ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), DensityUtils.dp2px(activityContext, 48));
        // The two container layouts get freshly built outlined drawables of their own rather than
        // sharing one instance.
        findViewById(R.id.one_layout).setBackground(ShapeDrawables.createStrokedDrawable(activityContext,
                DensityUtils.dp2px(activityContext, 4),
                Color.WHITE,
                Color.parseColor("#F2F2F2"),
                sdp12));
        findViewById(R.id.two_layout).setBackground(ShapeDrawables.createStrokedDrawable(activityContext,
                DensityUtils.dp2px(activityContext, 4),
                Color.WHITE,
                Color.parseColor("#F2F2F2"),
                sdp12));
        albumSelectText.setBackground(drawableSelected);
        addText.setBackground(drawableAdd);

        // Shows the name from the launching intent; onActivityResult replaces it when another
        // album is picked.
        albumSelectText.setText(albumName);
    }

    // Language code handed to PictureSelector
    public int getLanguage() {
        int language;
        // Returns 1 for a Chinese locale and 2 otherwise; all three picker launches pass this
        // value to setLanguage.
        if (UserSession.isChineseLocale(this)) {
            language = 1;
        } else {
            language = 2;
        }
        return language;
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result_data) {
        super.onTaskResult(taskType, result_data);
        // The dialog is removed before any checks, so it closes on errors and on ignored results
        // as well.
        removeDialog(DIALOG_LOADING);

        // An Error result is shown to the user as its message and stops here.
        if (result_data instanceof Error) {
            Error error = (Error) result_data;
            showSimpleMessage(error.getMessage());
            return;
        }

        JSONObject responseData = null;
        // Results that are not JSONObjects are ignored without any message.
        if (result_data instanceof JSONObject) {
            responseData = (JSONObject) result_data;
        } else {
            return;
        }
        if (responseData == null) {
            return;
        }

        switch (taskType) {
            case TaskType_Album_File_Save:
                // Only the save task is handled. Confirming the success dialog broadcasts the new
                // photo count and album id, then closes this screen; other task types fall
                // through.
                showMsgDialog(getString(R.string.album_upload_success), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        JSONObject object = new JSONObject();
                        try {
                            // size is the grid's count when the dialog is confirmed; for example,
                            // 3 uploaded items send size 3.
                            object.put("size", mediaAdapter.getData().size());
                            object.put("albumId", albumId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Add_Photo, object));
                        finish();
                    }
                }, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == albumRequestCode) {
                // The album chooser returns both id and name; the id is used for the next save.
                albumId = data.getStringExtra("id");
                albumSelectText.setText(data.getStringExtra("name"));
            }
            if (requestCode == uploadRequestCode) {
                // The upload screen returns the list it processed, and that list, not the
                // adapter's, is what uploadSelectedMedia sends.
                ArrayList<DSMediaBean> mediaList = data.getParcelableArrayListExtra("mediaList");
                uploadSelectedMedia(mediaList);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.album_select_tv) {
            Intent intent = new Intent(AddPhotoActivity.this, AlbumListActivity.class);
            startActivityForResult(intent, albumRequestCode);
        } else if (id == R.id.add_tv) {
            onSaveClick();
        } else if (id == R.id.back_btn) {
            finish();
        }
    }
}
