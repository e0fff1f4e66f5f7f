/*
 * Builds and edits a grid of local and already-uploaded images and videos, then passes the
 * finished list on to the next screen. Media enters from the camera or the gallery picker through
 * appendLocalMedia, which turns each pick into a DSMediaBean and appends it to the adapter's list.
 * Delete, sort, collect and cover are edit modes chosen with switchMode: entering one snapshots
 * the list, Next confirms it, and Back restores the snapshot. From the default mode, Next runs
 * submitMedia, which checks the list and either sends it to the upload screen first or returns it
 * directly. The adapter's data is the working list that every step reads and changes.
 */
package hk.calberio.kdg.belvaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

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

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.cos.CosDSUploadActivity;
import hk.belvaria.adapter.MediaGridAdapter;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.photoviewer.PhotoViewerActivity;
import hk.calberio.kdg.belvaria.util.FullyGridLayoutManager;
import hk.calberio.kdg.belvaria.util.GlideImageEngine;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class BelvaRiaEditMediaActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTv;
    private LinearLayout editLayout;
    private TextView deleteTv, sortTv, collectTv, coverTv;
    private TextView tipsTv, nextTv;

    /**
     * List read from the "mediaList" intent extra and given to the adapter at creation; later code
     * works through mediaAdapter.getData() instead.
     */
    private List<DSMediaBean> mediaList;
    private RecyclerView recyclerView;
    private MediaGridAdapter mediaAdapter;
    private PictureSelectorStyle selectorStyle;
    private CommonBottomMenuDialog menuDialog;
    // Finish the page when the picker opened on start is cancelled
    private boolean finishOnCancel;

    /**
     * Request code for the upload screen; onActivityResult reacts only to this code.
     */
    private final int requestCode = 102;
    /**
     * When true the finished list goes back to the caller as a result; when false a new
     * BelvaRiaAddDynamicActivity is started with it.
     */
    private boolean isEdit;

    /**
     * This activity's own mode ids. The adapter uses a different numbering (see switchMode), so
     * mode is never passed to the adapter directly.
     */
    private final int modeDefault = 0;
    private final int modeDelete = 1;
    private final int modeSort = 2;
    private final int modeCollect = 3;
    private final int modeCover = 4;
    private int mode = modeDefault;

    /**
     * Cap on the total number of grid items. openGallery subtracts the current count from it, so
     * with 5 items held the picker allows 21 - 5 = 16 more.
     */
    private int maxSelectNum = 21;
    private int maxVideoSelectNum = 21;
    /**
     * Used both to filter gallery videos and to cap camera recording length, in seconds.
     */
    private int maxVideoSecond = 600;// 10分钟

    /**
     * Field-by-field copy of the list, taken when an edit mode is entered, so Back can undo
     * changes made in that mode.
     */
    private ArrayList<DSMediaBean> backupMediaList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_start_edit_media);
        // The order matters. The picker style must exist before any picker opens. initMediaList
        // must run before initRecyclerView because the adapter is built from mediaList. Views and
        // the adapter must exist before switchMode touches them.
        initPictureStyle();
        initMediaList();
        initView();
        initRecyclerView();
        switchMode(modeDefault);

        // Runs last, because openGallery reads the adapter's item count.
        handleStartType();
    }

    private void initMediaList() {
        // Missing extra yields an empty list, so the rest of the class can assume a non-null list.
        mediaList = getIntent().getParcelableArrayListExtra("mediaList");
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        // Makes sure an incoming list without a cover gets one before it is first drawn.
        ensureCoverSelected(mediaList);
        isEdit = getIntent().getBooleanExtra("isEdit", false);
    }

    private void handleStartType() {
        // The start type picks which picker opens straight away: 1 is the photo camera, 2 the
        // video camera and 3 the gallery. Any other non-zero value only sets finishOnCancel and
        // opens nothing.
        int startType = getIntent().getIntExtra("startType", 0);
        if (startType != 0) {
            finishOnCancel = true;
            if (startType == 1) {
                openImageCamera();
            } else if (startType == 2) {
                openVideoCamera();
            } else if (startType == 3) {
                openGallery();
            }
        } else {
            finishOnCancel = false;
        }
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler);
        // Four columns, vertical, matching the span count given to the spacing decoration below.
        FullyGridLayoutManager layoutManager = new FullyGridLayoutManager(
                this,
                4,
                RecyclerView.VERTICAL, false
        );
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations stops the cross-fade on every notifyDataSetChanged, which
        // this class calls after each mode switch. The cast relies on the RecyclerView keeping its
        // default animator.
        if (itemAnimator != null) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(4,
                DensityUtil.dip2px(this, 8), false));
        mediaAdapter = new MediaGridAdapter(activityContext, mediaList);
        mediaAdapter.setMaxCount(maxSelectNum);
        recyclerView.setAdapter(mediaAdapter);

        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.OnItemClickListener() {

            @Override
            public void onAddClick() {
                showPickMenu();
            }

            @Override
            public void onItemClick(View view, int position) {
                // The viewer gets the whole list and the tapped index, so it can page through all
                // items and not just the tapped one.
                Intent intent = new Intent(activityContext, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList", mediaAdapter.getData());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });

        // Drag support is always attached; whether a long press starts a drag is decided per
        // gesture by the callback.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Handles picker results from all three sources. Width and height are probed from the file
     * before anything else, and the list update is posted to the UI thread because adapter data
     * and notifications belong there.
     */
    private void appendLocalMedia(ArrayList<LocalMedia> result, boolean isCamera) {
        // Once something has been picked, later cancels in any picker leave the page open.
        finishOnCancel = false;
        for (LocalMedia media : result) {
            // Only items that report a zero dimension are probed; images and videos use different
            // size readers, chosen by MIME type.
            if (media.getWidth() == 0 || media.getHeight() == 0) {
                if (PictureMimeType.isHasImage(media.getMimeType())) {
                    MediaExtraInfo imageExtraInfo = MediaUtils.getImageSize(activityContext,
                            media.getPath());
                    media.setWidth(imageExtraInfo.getWidth());
                    media.setHeight(imageExtraInfo.getHeight());
                } else if (PictureMimeType.isHasVideo(media.getMimeType())) {
                    MediaExtraInfo videoExtraInfo = MediaUtils.getVideoSize(activityContext,
                            media.getPath());
                    media.setWidth(videoExtraInfo.getWidth());
                    media.setHeight(videoExtraInfo.getHeight());
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<DSMediaBean> resultList = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    LocalMedia media = result.get(i);
                    if (!PictureMimeType.isHasVideo(media.getMimeType()) &&
                            !PictureMimeType.isHasImage(media.getMimeType())) {
                        return;
                    }
                    // Data type 2 marks a video and 1 an image. submitMedia and
                    // ensureCoverSelected test for 1 to find images.
                    int dataType = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;
                    if (isCamera) {
                        DSMediaBean bean = new DSMediaBean();
                        bean.setLocalMedia(media);
                        bean.setDataType(dataType);
                        bean.setFileName(media.getFileName());
                        // Duration is stored as the formatted text from DateUtils, not as the raw
                        // value from LocalMedia.
                        bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                        resultList.add(bean);
                    } else {
                        DSMediaBean bean = new DSMediaBean();
                        bean.setLocalMedia(media);
                        bean.setDataType(dataType);
                        bean.setFileName(media.getFileName());
                        bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                        resultList.add(bean);
                    }
                }
                // New items go after the existing ones, so picks never reorder what is already in
                // the grid.
                mediaAdapter.getData().addAll(resultList);
                // If the grid had no cover yet, for example because it held only videos, the first
                // image among all items now becomes the cover.
                ensureCoverSelected(mediaAdapter.getData());
                mediaAdapter.notifyDataSetChanged();
            }
        });
    }

    private String getThumbnailDir() {
        // The "Thumbnail" folder sits under the app-specific external files directory and is
        // created on first use. The returned path ends with a separator.
        File externalFilesDir = this.getExternalFilesDir("");
        File dir = new File(externalFilesDir.getAbsolutePath(), "Thumbnail");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    private void showPickMenu() {
        // The dialog is built once and reused on later taps of the add cell.
        if (menuDialog == null) {
            menuDialog = new CommonBottomMenuDialog(activityContext,
                    R.layout.dialog_select_pic);
            menuDialog.setMenuListener(menuId -> onPickMenuItemSelected(menuId));
        }
        menuDialog.show();
    }

    private void onPickMenuItemSelected(int menuId) {
        if (menuId == R.id.dialog_camera) {
            openImageCamera();
        } else if (menuId == R.id.dialog_picture) {
            openGallery();
        } else if (menuId == R.id.dialog_video) {
            openVideoCamera();
        }
        // Dismissed whichever entry was chosen, after the picker call has been made.
        menuDialog.dismissDialog();
    }

    private void openImageCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(getLanguage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendLocalMedia(result, true);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling closes the page only while finishOnCancel is set, that is for
                        // a picker opened on start before anything has been picked.
                        if (finishOnCancel) {
                            finish();
                        }
                    }
                });
    }

    private void openGallery() {
        // The current count is read when the gallery opens, so both limits below shrink as the
        // grid fills. With 21 items held, both become 0.
        int size = mediaAdapter.getData().size();
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofAll())
                .setSelectorUIStyle(selectorStyle)
                .setImageEngine(GlideImageEngine.createGlideEngine())
                .isWithSelectVideoImage(true)
                .setMaxSelectNum(maxSelectNum - size)
                .setMaxVideoSelectNum(maxVideoSelectNum - size)
                .setFilterVideoMaxSecond(maxVideoSecond)
                .setRecordVideoMaxSecond(maxVideoSecond)
                .setVideoThumbnailListener(new VideoThumbnailListener(getThumbnailDir()))
                .setSelectedData(null)
                .setLanguage(getLanguage())
                .setSelectLimitTipsListener(new OnSelectLimitTipsListener() {
                    @Override
                    public boolean onSelectLimitTips(Context context, @Nullable LocalMedia media,
                                                     SelectorConfig config, int limitType) {
                        // Limit type 4 is answered with this activity's own toast, which quotes
                        // maxSelectNum. The method returns true for that type and false for all
                        // others.
                        if (limitType == 4) {
                            ToastUtils.showToastMessage(String.format(getString(R.string.ds_tips10), "" + maxSelectNum));
                            return true;
                        }
                        return false;
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // false marks the results as coming from the gallery and not the camera.
                        appendLocalMedia(result, false);
                    }

                    @Override
                    public void onCancel() {
                        if (finishOnCancel) {
                            finish();
                        }
                    }
                });
    }

    private void openVideoCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofVideo())
                .setVideoThumbnailListener(new VideoThumbnailListener(getThumbnailDir()))
                .setRecordVideoMaxSecond(maxVideoSecond)
                .setVideoThumbnailListener(new VideoThumbnailListener(getThumbnailDir()))
                .setLanguage(getLanguage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendLocalMedia(result, true);
                    }

                    @Override
                    public void onCancel() {
                        if (finishOnCancel) {
                            finish();
                        }
                    }
                });
    }

    /**
     * Builds the selector style applied in openGallery: title bar, bottom bar, main list colours
     * and checkboxes, and the enter and exit animations. The camera pickers do not set this style.
     */
    private void initPictureStyle() {
        // 相册主题
        selectorStyle = new PictureSelectorStyle();
        //标题栏风格
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setTitleBackgroundColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_white));
        titleBarStyle.setTitleLeftBackResource(R.drawable.ps_ic_black_back);
        titleBarStyle.setTitleTextColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_black));
        titleBarStyle.setTitleCancelTextColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        titleBarStyle.setDisplayTitleBarLine(true);

        // 底部导航风格
        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomNarBarBackgroundColor(Color.parseColor("#EEEEEE"));
        bottomNavBarStyle.setBottomPreviewSelectTextColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        bottomNavBarStyle.setBottomPreviewNormalTextColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_9b));
        bottomNavBarStyle.setBottomPreviewSelectTextColor(
                ContextCompat.getColor(activityContext, R.color.gesture_select_color));
        bottomNavBarStyle.setCompleteCountTips(false);
        bottomNavBarStyle.setBottomEditorTextColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        bottomNavBarStyle.setBottomOriginalTextColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_53575e));

        // 主体风格
        SelectMainStyle selectMainStyle = new SelectMainStyle();
        selectMainStyle.setStatusBarColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_white));
        selectMainStyle.setDarkStatusBarBlack(true);
        selectMainStyle.setSelectNormalTextColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_9b));
        selectMainStyle.setSelectTextColor(
                ContextCompat.getColor(activityContext, R.color.gesture_select_color));
        selectMainStyle.setPreviewSelectBackground(R.drawable.selector_check_blue);
        selectMainStyle.setSelectBackground(R.drawable.selector_check_blue);
        // The done text is a string resource. The picker fills in the selected count when it needs
        // it.
        selectMainStyle.setSelectText(getString(R.string.ps_done_front_num));
        selectMainStyle.setMainListBackgroundColor(
                ContextCompat.getColor(activityContext, R.color.ps_color_white));

        // 页面切换动画风格
        PictureWindowAnimationStyle windowAnimationStyle = new PictureWindowAnimationStyle();
        windowAnimationStyle.setActivityEnterAnimation(R.anim.ps_anim_up_in);
        windowAnimationStyle.setActivityExitAnimation(R.anim.ps_anim_down_out);

        selectorStyle.setWindowAnimationStyle(windowAnimationStyle);
        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);
        selectorStyle.setSelectMainStyle(selectMainStyle);
    }

    /**
     * Binds views and routes the four mode buttons and Next to onClick. The back button reaches
     * onBtnBackClick through the base activity.
     */
    private void initView() {
        titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.ds_media_edit);
        editLayout = findViewById(R.id.edit_layout);
        deleteTv = findViewById(R.id.delete_tv);
        deleteTv.setOnClickListener(this);
        sortTv = findViewById(R.id.sort_tv);
        sortTv.setOnClickListener(this);
        collectTv = findViewById(R.id.collect_tv);
        collectTv.setOnClickListener(this);
        coverTv = findViewById(R.id.cover_tv);
        coverTv.setOnClickListener(this);

        tipsTv = findViewById(R.id.tips_tv);
        nextTv = findViewById(R.id.next_tv);
        nextTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_tv:
                onNextClick();
                break;
            case R.id.delete_tv:
                switchMode(modeDelete);
                break;
            case R.id.sort_tv:
                switchMode(modeSort);
                break;
            case R.id.collect_tv:
                switchMode(modeCollect);
                break;
            case R.id.cover_tv:
                switchMode(modeCover);
                break;
        }
    }

    /**
     * Each edit mode updates the title, tips and Next button, snapshots the list and sets the
     * adapter mode. Adapter modes map as delete 1, collect 2, cover 3 and sort 4. Any unknown
     * value falls through to default, which resets mode and shows the edit buttons again.
     */
    private void switchMode(int mode) {
        this.mode = mode;
        if (mode == modeDelete) {
            titleTv.setText(R.string.delete);
            editLayout.setVisibility(View.GONE);
            tipsTv.setVisibility(View.VISIBLE);
            tipsTv.setText(R.string.ds_desc_delete);
            nextTv.setText(R.string.ds_confirm_delete);
            nextTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F36292"), 50));
            //备份数据
            backupMediaList();
            mediaAdapter.setMode(1);
            mediaAdapter.notifyDataSetChanged();
        } else if (mode == modeSort) {
            //排序
            titleTv.setText(R.string.ds_sort);
            editLayout.setVisibility(View.GONE);
            tipsTv.setVisibility(View.GONE);
            nextTv.setText(R.string.ds_confirm_sort);
            nextTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
            //备份数据
            backupMediaList();
            mediaAdapter.setMode(4);
            mediaAdapter.notifyDataSetChanged();
        } else if (mode == modeCollect) {
            titleTv.setText(R.string.ds_collect);
            editLayout.setVisibility(View.GONE);
            tipsTv.setVisibility(View.VISIBLE);
            tipsTv.setText(R.string.ds_desc_collect);
            nextTv.setText(R.string.ds_confirm_collect);
            nextTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
            //备份数据
            backupMediaList();
            mediaAdapter.setMode(2);
            mediaAdapter.notifyDataSetChanged();
        } else if (mode == modeCover) {
            //封面编辑模式
            titleTv.setText(R.string.ds_cover_edit);
            editLayout.setVisibility(View.GONE);
            tipsTv.setVisibility(View.VISIBLE);
            tipsTv.setText(R.string.ds_desc_cover);
            nextTv.setText(R.string.ds_confirm_edit);
            nextTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
            //备份数据
            backupMediaList();
            mediaAdapter.setMode(3);
            mediaAdapter.notifyDataSetChanged();
        } else {//默认
            this.mode = modeDefault;
            titleTv.setText(R.string.ds_media_edit);
            editLayout.setVisibility(View.VISIBLE);
            tipsTv.setVisibility(View.GONE);
            nextTv.setText(R.string.ds_next);
            nextTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
            // modeDefault is 0, and the default branch takes no snapshot, so confirmed edits stay
            // in place.
            mediaAdapter.setMode(modeDefault);
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In delete mode, beans flagged as deleted are dropped and the rest keep their order: with
     * five items and two flagged, three remain. The list is refilled in place rather than
     * replaced, and the adapter renumbers its selection marks. In every other edit mode the flags
     * already set on the live beans are kept as they are. Either way the page returns to default
     * mode, and only default mode submits.
     */
    public void onNextClick() {
        if (mode == modeDelete) {
            List<DSMediaBean> list = new ArrayList<>();
            for (int i = 0; i < mediaAdapter.getData().size(); i++) {
                if (!mediaAdapter.getData().get(i).isDeleted()) {
                    list.add(mediaAdapter.getData().get(i));
                }
            }
            mediaAdapter.getData().clear();
            mediaAdapter.getData().addAll(list);
            mediaAdapter.updateSelectionNumbers();
        }
        if (mode == modeDefault) {
            //完成
            submitMedia();
        } else {
            //切换成默认状态
            switchMode(modeDefault);
        }
    }

    /**
     * Copies each bean into a new one field by field. Later flag changes on the live beans
     * therefore do not reach the snapshot, but the LocalMedia object is shared between copy and
     * original. An empty or null list leaves the snapshot empty.
     */
    public void backupMediaList() {
        backupMediaList.clear();
        if (mediaAdapter.getData() != null && mediaAdapter.getData().size() > 0) {
            for (int i = 0; i < mediaAdapter.getData().size(); i++) {
                DSMediaBean copyData = new DSMediaBean();
                copyData.setId(mediaAdapter.getData().get(i).getId());
                copyData.setUrl(mediaAdapter.getData().get(i).getUrl());
                copyData.setDataType(mediaAdapter.getData().get(i).getDataType());
                copyData.setCollected(mediaAdapter.getData().get(i).isCollected());
                copyData.setDeleted(mediaAdapter.getData().get(i).isDeleted());
                copyData.setCover(mediaAdapter.getData().get(i).isCover());
                copyData.setCoverFlagNum(mediaAdapter.getData().get(i).getCoverFlagNum());
                copyData.setLocalMedia(mediaAdapter.getData().get(i).getLocalMedia());
                copyData.setCoverImg(mediaAdapter.getData().get(i).getCoverImg());
                copyData.setDuration(mediaAdapter.getData().get(i).getDuration());
                backupMediaList.add(copyData);
            }
        }
    }

    /**
     * The list must be non-empty and hold at least one image (type 1) and at least one cover. Any
     * item without a URL means an upload is needed first. Otherwise the list goes straight back to
     * the caller (edit) or to a new post screen, and this page closes.
     */
    private void submitMedia() {
        ArrayList<DSMediaBean> resultList = mediaAdapter.getData();
        if (resultList == null || resultList.size() == 0) {
            showSimpleMessage(getString(R.string.ds_tips5));
            return;
        }
        boolean uploadWillNeed = false;
        boolean haveImage = false;
        boolean haveCover = false;
        for (int i = 0; i < resultList.size(); i++) {
            DSMediaBean media = resultList.get(i);
            // A bean without a URL has not been uploaded yet. A single such bean sends the whole
            // list through the upload screen.
            if (TextUtils.isEmpty(media.getUrl())) {
                uploadWillNeed = true;
            }
            if (media.getDataType() == 1) {
                haveImage = true;
            }
            if (media.isCover()) {
                haveCover = true;
            }
        }
        if (!haveImage) {
            showSimpleMessage(getString(R.string.ds_tips6));
            return;
        }
        if (!haveCover) {
            showSimpleMessage(getString(R.string.ds_tips6));
            return;
        }
        if (uploadWillNeed) {
            //跳转上传
            Intent intent = new Intent(activityContext, CosDSUploadActivity.class);
            intent.putParcelableArrayListExtra("mediaList", resultList);
            // Started for a result, so the uploaded list comes back through onActivityResult under
            // requestCode.
            startActivityForResult(intent, requestCode);
            overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
        } else {
            if (isEdit) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("mediaList", resultList);
                setResult(Activity.RESULT_OK, intent);
            } else {
                Intent intent = new Intent(activityContext, BelvaRiaAddDynamicActivity.class);
                intent.putExtra("pageType", BelvaRiaAddDynamicActivity.PAGE_TYPE_ADD);
                intent.putParcelableArrayListExtra("mediaList", resultList);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, such as a cancelled upload, leave the page open with its list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                if (isEdit) {
                    Intent intent = new Intent();
                    // Forwards the list returned by the upload screen, not this page's own list,
                    // because the uploaded beans are the ones that carry URLs.
                    intent.putParcelableArrayListExtra("mediaList", data.getParcelableArrayListExtra("mediaList"));
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    Intent intent = new Intent(activityContext, BelvaRiaAddDynamicActivity.class);
                    intent.putExtra("pageType", BelvaRiaAddDynamicActivity.PAGE_TYPE_ADD);
                    intent.putParcelableArrayListExtra("mediaList", data.getParcelableArrayListExtra("mediaList"));
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        // Back in an edit mode does not close the page. It puts the snapshot into the adapter,
        // dropping that mode's changes, and returns to default.
        if (mode == modeDefault) {
            finish();
        } else {
            mediaAdapter.setData(backupMediaList);
            switchMode(modeDefault);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Mirrors onBtnBackClick for the hardware back key. Only the key-down event is consumed,
        // and all other key events go to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mode == modeDefault) {
                finish();
            } else {
                mediaAdapter.setData(backupMediaList);
                switchMode(modeDefault);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public int getLanguage() {
        // Maps the session's locale check to the picker language value: 1 when Chinese, 2
        // otherwise.
        return UserSession.isChineseLocale(this) ? 1 : 2;
    }

    /**
     * Supplies video thumbnails to the picker. Glide decodes a frame at 0.6 of full size, the
     * bitmap is JPEG-encoded at quality 60, and the file path is sent back through the picker
     * callback.
     */
    private class VideoThumbnailListener implements OnVideoThumbnailEventListener {

        private final String thumbnailDir;

        public VideoThumbnailListener(String thumbnailDir) {
            this.thumbnailDir = thumbnailDir;
        }

        @Override
        public void onVideoThumbnail(Context context, final String videoPath,
                                     final OnKeyValueResultCallbackListener call) {
            Glide.with(context)
                    .asBitmap()
                    .sizeMultiplier(0.6f)
                    .load(videoPath)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            if (call != null) {
                                // A cleared load reports an empty path for this video, so the
                                // picker still receives an answer.
                                call.onCallback(videoPath, "");
                            }
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            resource.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                            FileOutputStream fileOutputStream = null;
                            String path = null;
                            try {
                                // The millisecond timestamp keeps file names apart between
                                // thumbnails written at different moments.
                                File file = new File(thumbnailDir, "thumbnails_" + System.currentTimeMillis()
                                        + ".jpg");
                                fileOutputStream = new FileOutputStream(file);
                                fileOutputStream.write(bos.toByteArray());
                                fileOutputStream.flush();
                                path = file.getAbsolutePath();
                            } catch (IOException e) {
                                // On a write failure path stays null, and that null is what the
                                // callback receives.
                                e.printStackTrace();
                            } finally {
                                // Both streams are closed whether or not the write succeeded.
                                PictureFileUtils.close(fileOutputStream);
                                PictureFileUtils.close(bos);
                            }
                            if (call != null) {
                                call.onCallback(videoPath, path);
                            }
                        }
                    });
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        // Handles collect changes sent as a JSON object. The isCollect field is 1 for collected
        // and anything else for not collected.
        switch ((EventType) message.type) {
            case Event_DS_Collect_Edit:
                JSONObject jsonObject = (JSONObject) message.extra;
                List<DSMediaBean> mediaList = mediaAdapter.getData();
                if (mediaList != null) {
                    for (int i = 0; i < mediaList.size(); i++) {
                        DSMediaBean media = mediaList.get(i);
                        // Beans without LocalMedia are matched by their id. Picked beans are
                        // matched by their local file path, taken from the JSON "path" field.
                        if (media.getLocalMedia() == null) {
                            if (media.getId().equals(jsonObject.optString("id"))) {
                                media.setCollected(jsonObject.optInt("isCollect") == 1);
                            }
                        } else {
                            if (media.getLocalMedia().getPath().equals(jsonObject.optString("path"))) {
                                media.setCollected(jsonObject.optInt("isCollect") == 1);
                            }
                        }
                    }
                }
                // The whole grid is refreshed, since the matching loop does not track which
                // positions changed.
                mediaAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Leaves an existing cover alone. With none, the first image gets cover=true and cover number
     * 1: for [video, image, image], index 1 becomes the cover. Videos are never chosen, so a list
     * of only videos stays without a cover, and an empty or null list is ignored.
     */
    private void ensureCoverSelected(List<DSMediaBean> mediaList) {
        if (mediaList == null || mediaList.size() == 0) {
            return;
        }
        boolean hasCover = false;
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).isCover()) {
                hasCover = true;
            }
        }
        if (!hasCover) {
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i).getDataType() == 1) {
                    mediaList.get(i).setCover(true);
                    mediaList.get(i).setCoverFlagNum(1);
                    break;
                }
            }
        }
    }

    /**
     * Drag-to-reorder support; long-press dragging is only enabled in sort mode.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            // 2 is the value of modeSort.
            return mode == 2;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getItemViewType() != 1) {
                viewHolder.itemView.setAlpha(1f);
            }
            // All four directions are allowed for dragging in the grid. The swipe flags are 0, so
            // items cannot be swiped away.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            try {
                // 不同Type之间不能拖动
                int fromPosition = srcHolder.getAbsoluteAdapterPosition();
                int toPosition = targetHolder.getAbsoluteAdapterPosition();
                // A drop onto a holder of view type 1 leaves the data unchanged.
                if (targetHolder.getItemViewType() == 1) return true;
                // Adjacent swaps shift the dragged item one step at a time. Moving from 1 to 3
                // swaps (1,2), then (2,3), so the item lands at 3 and the two it passed each move
                // up by one.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mediaAdapter.getData(), i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mediaAdapter.getData(), i, i - 1);
                    }
                }
                // The notification uses the same two positions as the swaps, so the views and the
                // data stay in line.
                mediaAdapter.notifyItemMoved(fromPosition, toPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Restores full opacity when a drag ends, skipping holders of view type 1.
            if (viewHolder.getItemViewType() != 1) {
                viewHolder.itemView.setAlpha(1f);
            }
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
            return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    });

}
