/*
 * Runs a camera QR scanner whose behaviour is chosen by boolean and int intent extras. onCreate
 * picks one of three layouts and wires its buttons; the surface callbacks and onResume open the
 * camera through CameraManager and create a CaptureHandler. Each decoded text reaches
 * handleDecodeResult, which routes it by mode. It may return the text to the caller, start another
 * screen, or send a UserSession request whose reply comes back in onTaskResult, keyed by
 * ApiTask.TaskType. Gallery images are decoded with ZXing's QRCodeReader and fed into the same
 * method. Book and asset batch scans collect server replies in scannedArray, which list screens
 * edit and hand back.
 */
package hk.galtevik.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.interfaces.OnSelectLimitTipsListener;
import com.prirario.AndroidUtils;
import com.prirario.widget.StaticGridView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.Payment.coupon.CouponDiscountTermsActivity;
import hk.calberio.kdg.Payment.coupon.CouponsHubActivity;
import hk.calberio.kdg.account.BindParentActivity;
import hk.calberio.kdg.assetsmanage.AssetsReceiveReturnListActivity;
import hk.calberio.kdg.assetsmanage.AppState;
import hk.calberio.kdg.attendance.AttendanceSuccessActivity;
import hk.calberio.kdg.attendance.AttendanceTeacherActivity;
import hk.calberio.kdg.attendance.StudentProfileActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.belvaria.util.GlideImageEngine;
import hk.calberio.kdg.eshop.MerchantIndexActivity;
import hk.calberio.kdg.interview.InterViewQrcodeActivity;
import hk.calberio.kdg.library.BookBorrowListActivity;
import hk.calberio.kdg.library.BorrowManageActivity;
import hk.calberio.kdg.library.CycleBookListActivity;
import hk.calberio.kdg.library.LibraryConstants;
import hk.calberio.kdg.takepictures.CameraUtils;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.calberio.kdg.vod.VodProgrammeDetailActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.galtevik.decoding.BitmapLuminanceSource;
import hk.galtevik.decoding.CaptureHandler;
import hk.galtevik.decoding.InactivityTimer;
import hk.galtevik.view.ViewfinderView;
import hk.beldelix.Logger;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.PictureStyleUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * 扫描二维码裡面
 *
 */
@SuppressLint("InflateParams")
public class MipcaActivityCapture extends BaseActivity implements
        SurfaceHolder.Callback {

    /**
     * Created lazily by initCamera or switchCameraFacing, and quit and set to null in onPause.
     * Delayed callbacks in onTaskResult therefore check it for null before restarting decoding.
     * Dialog callbacks elsewhere call it directly.
     */
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to decide whether to open
     * the camera at once or to wait for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Together with characterSet, reset to null in onResume and after a camera switch, and passed
     * as it stands into each new CaptureHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * Created in onCreate, told about each decoded result in handleDecodeResult, and shut down in
     * onDestroy.
     */
    private InactivityTimer inactivityTimer;
    /**
     * Built once by initBeepSound and released in onDestroy. It stays null when beeping is off or
     * the sound failed to load, and playBeepAndVibrate checks for that.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed on every onResume: true only while the ringer mode is normal, so silent and
     * vibrate modes get no beep.
     */
    private boolean playBeep;
    /**
     * Applied to both the left and the right channel through MediaPlayer.setVolume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private boolean vibrate;
    /**
     * Vibration length in milliseconds for each decoded result.
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Mode flags read once from intent extras. handleDecodeResult tests them in a fixed order: a
     * DiscountArea text first, then check-in, library or assets login, books, assets, bind
     * student, login name, account, coupon code, and finally notice or class selection. The first
     * match wins when several flags are set.
     */
    boolean isAboutAccount, isGetLoginName, isGetBindStudent, isGetNotice, isGetCouponCode, isGetCheckin
            , isGetLibLogin, isQrBooks, isAssetsLogin, isQrAssets;
    /**
     * Passed to the cycle-count requests and to CycleBookListActivity so that both refer to the
     * same counting task.
     */
    String cycleCountItemId;

    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    private ImageView coverImageView;
    private TextView resultNameView;
    private TextView bookListView;
    private TextView scanCountView;
    /**
     * Filled from a scanned shop URL or JSON before a merchants request is sent. onTaskResult
     * later forwards it as "schoolcode", so it must still hold the scanned value when the reply
     * arrives.
     */
    String schoolCode;
    /**
     * Set from the "code" query parameter of a DiscountArea link. It is compared with the server's
     * code when the coupon setting reply comes back.
     */
    String discountCode;
    /**
     * 0 and 1 select the borrow/receive and return lists. 2 selects cycle counting, where each
     * reply is counted and none is stored or checked for duplicates.
     */
    int scanType;

    /**
     * In check-in mode, 0 sends the scanned user to the attendance sign request; any other value
     * opens the student detail lookup instead.
     */
    int checkType = 0;

    private static final int REQUEST_SCAN_RESULT = 100;
    /**
     * Used when AttendanceSuccessActivity is opened; an OK result from it restarts preview and
     * decoding.
     */
    private static final int REQUEST_ATTENDANCE = 101;
    /**
     * Used for the book and asset list screens. Their OK result either asks this screen to close
     * ("isFinish") or returns an edited "dataArray".
     */
    private static final int REQUEST_LIBRARY_RESULT = 102;
    /**
     * Starts at 0 and is flipped between 0 and 1 by switchCameraFacing; every openDriver call here
     * passes it.
     */
    private int cameraId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All flags are read before setContentView because they decide which layout is inflated.
        isAboutAccount = getIntent().getBooleanExtra("aboutAccount", false);
        isGetLoginName = getIntent().getBooleanExtra("getLoginName", false);
        isGetBindStudent = getIntent().getBooleanExtra("getBindStudent", false);
        isGetNotice = getIntent().getBooleanExtra("getNotice", false);
        isGetCouponCode = getIntent().getBooleanExtra("getCouponCode", false);
        isGetCheckin = getIntent().getBooleanExtra("getCheckin", false);
        isGetLibLogin = getIntent().getBooleanExtra("getLibLogin", false);
        isAssetsLogin = getIntent().getBooleanExtra("getAssetsLogin", false);
        isQrBooks = getIntent().getBooleanExtra("getIsQrBooks", false);
        isQrAssets = getIntent().getBooleanExtra("getIsQrAssets", false);
        checkType = getIntent().getIntExtra("checkType", 0);

        // These eight modes share activity_qr_account. Each following block only adjusts the
        // title, tip text and buttons, so when flags overlap a later block overwrites the text set
        // by an earlier one.
        if (isAboutAccount || isGetLoginName || isGetBindStudent || isGetNotice || isGetCouponCode || isGetCheckin || isGetLibLogin || isAssetsLogin) {
            setContentView(R.layout.activity_qr_account);
            // Account registration shows the top bar and bottom_layout, hides bottom_layout2, and
            // fills the tip text but keeps it INVISIBLE.
            if (isAboutAccount) {
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_parent_register_hint2));
                findViewById(R.id.topbar).setVisibility(View.VISIBLE);

                TextView textView = findViewById(R.id.scan_tip_text);
                textView.setVisibility(View.INVISIBLE);
                textView.setText(getString(R.string.login_parent_register_hint5));

                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_layout2).setVisibility(View.GONE);

                findViewById(R.id.or).setVisibility(View.VISIBLE);
            }
            // Bind-student mode uses the same bottom layout as account registration but shows the
            // tip and gives account_btn1 a different background selector.
            if (isGetBindStudent) {
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.bind_title2));

                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                TextView textView = findViewById(R.id.scan_tip_text);
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.login_parent_register_hint5));

                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_layout2).setVisibility(View.GONE);

                findViewById(R.id.or).setVisibility(View.VISIBLE);

                findViewById(R.id.account_btn1).setBackgroundResource(R.drawable.loginbtn_teacher_selector);
            }
            // The default of 2 means only an explicit userType of 1 selects the hint3_2/hint6
            // strings; every other value, or a missing extra, gets hint3_1/hint7.
            if (isGetLoginName) {
                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                TextView textView = findViewById(R.id.scan_tip_text);
                textView.setVisibility(View.VISIBLE);

                // 由使用者類型判斷显示的是什么名称
                if (getIntent().getIntExtra("userType", 2) == 1) {
                    ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_parent_register_hint3_2));
                    textView.setText(getString(R.string.login_parent_register_hint6));
                } else {
                    ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_parent_register_hint3_1));
                    textView.setText(getString(R.string.login_parent_register_hint7));
                }
            }
            // Library and assets login add a black title, a tinted top bar and an album button.
            // The button opens the gallery picker, and the picked image is decoded and handled
            // like a camera scan.
            if (isGetLibLogin || isAssetsLogin) {
                TextView tv = findViewById(R.id.text_title);
                tv.setText(getString(R.string.eshop_scan_qr));
                tv.setTextColor(Color.BLACK);

                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                findViewById(R.id.topbar).setBackgroundColor(Color.parseColor("#F5F9FC"));

                TextView textView = findViewById(R.id.scan_tip_text);
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.eshop_scan_tip1));

                TextView textView1 = findViewById(R.id.album_btn);
                textView1.setVisibility(View.VISIBLE);
                textView1.setTextColor(Color.BLACK);
                textView1.setOnClickListener(view -> openAlbumPicker());
            }
            // Notice, coupon-code and check-in modes get the same scan title, tip and album
            // button, but keep the layout's default colours.
            if (isGetNotice || isGetCouponCode || isGetCheckin) {
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.eshop_scan_qr));

                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                TextView textView = findViewById(R.id.scan_tip_text);
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.eshop_scan_tip1));

                TextView textView1 = findViewById(R.id.album_btn);
                textView1.setVisibility(View.VISIBLE);
                textView1.setOnClickListener(view -> openAlbumPicker());
            }
        } else if (isQrBooks) {
            setContentView(R.layout.activity_lib_book_captrue);
            findViewById(R.id.topnavbar_refreshlayout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 32));
            findViewById(R.id.book_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#90ffffff"), 4));
            coverImageView = findViewById(R.id.book_img);
            resultNameView = findViewById(R.id.book_name_tv);
            scanCountView = findViewById(R.id.scan_count_tv);
            scanCountView.setText(getString(R.string.lib_sacned_book, "0"));
            bookListView = findViewById(R.id.book_list_tv);
            scanType = getIntent().getIntExtra("scanType", 0);
            cycleCountItemId = getIntent().getStringExtra("cycleCountItemId");
            // The list button label follows scanType; a value outside 0 to 2 keeps the layout's
            // own text.
            if (scanType == 0) {
                bookListView.setText(R.string.lib_borrow_list);
            } else if (scanType == 1) {
                bookListView.setText(R.string.lib_return_list);
            } else if (scanType == 2) {
                bookListView.setText(R.string.lib_cycle_list);
            }
            bookListView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1C84EC"), 50));
            // The list button and the result card do the same thing. Cycle mode opens the counting
            // list for cycleCountItemId. Other modes open the borrow/return list only after at
            // least one accepted scan, passing scannedArray as a JSON string and waiting for
            // REQUEST_LIBRARY_RESULT.
            bookListView.setOnClickListener(view -> {
                if (scanType == 2) {
                    Intent intent = new Intent(activityContext, CycleBookListActivity.class);
                    intent.putExtra("cycleCountItemId", cycleCountItemId);
                    startActivity(intent);
                } else {
                    if (scannedArray != null) {
                        Intent intent = new Intent(activityContext, BookBorrowListActivity.class);
                        intent.putExtra("bookArray", scannedArray.toString());
                        intent.putExtra("userId", getIntent().getStringExtra("userId"));
                        intent.putExtra("scanType", scanType);
                        startActivityForResult(intent, REQUEST_LIBRARY_RESULT);
                    }
                }
            });
            findViewById(R.id.result_layout).setOnClickListener(view -> {
                if (scanType == 2) {
                    Intent intent = new Intent(activityContext, CycleBookListActivity.class);
                    intent.putExtra("cycleCountItemId", cycleCountItemId);
                    startActivity(intent);
                } else {
                    if (scannedArray != null) {
                        Intent intent = new Intent(activityContext, BookBorrowListActivity.class);
                        intent.putExtra("bookArray", scannedArray.toString());
                        intent.putExtra("userId", getIntent().getStringExtra("userId"));
                        intent.putExtra("scanType", scanType);
                        startActivityForResult(intent, REQUEST_LIBRARY_RESULT);
                    }
                }
            });
        } else if (isQrAssets) {
            setContentView(R.layout.activity_lib_book_captrue);
            findViewById(R.id.topnavbar_refreshlayout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 32));
            findViewById(R.id.book_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#90ffffff"), 4));
            coverImageView = findViewById(R.id.book_img);
            resultNameView = findViewById(R.id.book_name_tv);
            scanCountView = findViewById(R.id.scan_count_tv);
            scanCountView.setText(getString(R.string.assets_sacned_count, "0"));
            bookListView = findViewById(R.id.book_list_tv);
            scanType = getIntent().getIntExtra("scanType", 0);
            cycleCountItemId = getIntent().getStringExtra("cycleCountItemId");
            if (scanType == 0) {
                bookListView.setText(R.string.assets_receive_list);
            } else if (scanType == 1) {
                bookListView.setText(R.string.assets_return_list);
            } else if (scanType == 2) {
                bookListView.setText(R.string.lib_cycle_list);
            }
            bookListView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1C84EC"), 50));
            // In cycle mode the counting list is opened with "isAsset" true; the same
            // CycleBookListActivity is used for books.
            bookListView.setOnClickListener(view -> {
                if (scanType == 2) {
                    Intent intent = new Intent(activityContext, CycleBookListActivity.class);
                    intent.putExtra("cycleCountItemId", cycleCountItemId);
                    intent.putExtra("isAsset", true);
                    startActivity(intent);
                } else {
                    if (scannedArray != null) {
                        Intent intent = new Intent(activityContext, AssetsReceiveReturnListActivity.class);
                        intent.putExtra("bookArray", scannedArray.toString());
                        intent.putExtra("id", getIntent().getStringExtra("applicationId"));
                        intent.putExtra("userId", AppState.label);
                        intent.putExtra("scanType", scanType);
                        startActivityForResult(intent, REQUEST_LIBRARY_RESULT);
                    }
                }
            });
            // Unlike the book branch, a tap on the result card does nothing in cycle mode.
            findViewById(R.id.result_layout).setOnClickListener(view -> {
                if (scanType == 2) {
                    return;
                }
                if (scannedArray != null) {
                    Intent intent = new Intent(activityContext, AssetsReceiveReturnListActivity.class);
                    intent.putExtra("bookArray", scannedArray.toString());
                    intent.putExtra("id", getIntent().getStringExtra("applicationId"));
                    intent.putExtra("userId", AppState.label);
                    intent.putExtra("scanType", scanType);
                    startActivityForResult(intent, REQUEST_LIBRARY_RESULT);
                }
            });
        } else {
            // Without any mode flag the screen is a class picker: the grade and class list is
            // loaded and a scanned class code is matched against it.
            setContentView(R.layout.activity_capture);
            showClassList();
        }

        // These lookups run for every layout, so each layout above must contain preview_view and
        // viewfinder_view.
        previewView = findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        viewfinderView = findViewById(R.id.viewfinder_view);
        // The surface is not yet usable here; surfaceCreated sets this flag and opens the camera.
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        // pad is the display width in pixels and is used as a top offset. For example, with a
        // width of 1080 px and 3 px per dp: scan_text goes to 1080−27=1053, the tip to
        // 1080+57=1137, and the 180 px switch button to 1080+237=1317.
        int padding = DensityUtils.dipToPx(this, 16);
        int pad = getWindowManager().getDefaultDisplay().getWidth();
        // If a layout lacks one of these views, findViewById returns null; the
        // NullPointerException is caught here, and the positioning steps after it are skipped.
        try {
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
            fl.topMargin = pad - DensityUtils.dipToPx(this, 9);
            fl.leftMargin = padding;
            fl.rightMargin = padding;
            findViewById(R.id.scan_text).setLayoutParams(fl);

            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
            fl.topMargin = pad - DensityUtils.dipToPx(this, -19);
            fl.leftMargin = padding;
            fl.rightMargin = padding;
            findViewById(R.id.scan_tip_text).setLayoutParams(fl);

            // Only check-in mode offers switching between the two camera ids.
            if (isGetCheckin) {
                int size = DensityUtils.dipToPx(this, 60);
                fl = new FrameLayout.LayoutParams(size, size, Gravity.CENTER_HORIZONTAL);
                fl.topMargin = pad - DensityUtils.dipToPx(this, -79);
                fl.leftMargin = padding;
                fl.rightMargin = padding;
                findViewById(R.id.switch_camera).setLayoutParams(fl);
                findViewById(R.id.switch_camera).setVisibility(View.VISIBLE);
                findViewById(R.id.switch_camera).setOnClickListener(view -> switchCameraFacing());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!(isAboutAccount || isGetLoginName || isGetBindStudent || isGetNotice || isGetCouponCode || isGetCheckin || isGetLibLogin || isQrBooks || isAssetsLogin || isQrAssets)) {
            showClassList();
        }

        // The camera manager is set up before the permission check. If the permission is missing,
        // a dialog offers to request it, and cancelling closes the screen.
        CameraManager.init(getApplication());
        if (!XXPermissions.isGranted(this, Permission.CAMERA)) {
            MsgDialogHelper.showConfirmDialog(activityContext, getString(R.string.permission_tips10), () -> requestCameraPermission(), () -> finish());
        }
    }

    /**
     * Swaps the camera while the surface stays in place: the preview is stopped, the driver closed
     * and reopened on the same surfaceHolder with the other id, and the preview started again. The
     * work is synchronized on the activity so that two taps cannot interleave the close and the
     * reopen.
     */
    private void switchCameraFacing() {
        if (CameraManager.get() != null) {
            cameraId = cameraId == 0 ? 1 : 0;
            synchronized (this) {

                // 停止預覽
                CameraManager.get().stopPreview();
                // 關閉相機
                CameraManager.get().closeDriver();

                // 重新打開相機
                try {
                    CameraManager.get().openDriver(surfaceHolder, cameraId);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 確保 CaptureHandler 存在
                if (captureHandler == null) {
                    captureHandler = new CaptureHandler(MipcaActivityCapture.this, decodeFormats, characterSet);
                }
                decodeFormats = null;
                characterSet = null;
                // 開啟預覽
                CameraManager.get().startPreview();

            }
        }
    }

    private void requestCameraPermission() {
        // On denial the dialog either opens the system permission page or just closes; both paths
        // finish this screen. On grant the camera manager is initialised again.
        XXPermissions.with(this).permission(Permission.CAMERA).request(new OnPermissionCallback() {
            @Override
            public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                showMsgDialog(getString(R.string.permission_tips6), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        XXPermissions.startPermissionActivity(activityContext);
                        finish();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
            }

            @Override
            public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                CameraManager.init(getApplication());
            }
        });
    }

    /**
     * Opens a single-image gallery picker that returns straight after one tap, with no camera
     * entry, and hands the pick to decodePickedImage.
     */
    private void openAlbumPicker() {
        PictureSelector.create(MipcaActivityCapture.this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(PictureStyleUtils.createPictureSelectorStyle(MipcaActivityCapture.this))
                .setImageEngine(GlideImageEngine.createGlideEngine())
                .setSelectionMode(1)
                .isDirectReturnSingle(true)
                .setMaxSelectNum(1)
                .setSelectedData(null)
                .setLanguage(PictureStyleUtils.getSelectionMode(MipcaActivityCapture.this))
                .isDisplayCamera(false)
                .setSelectLimitTipsListener(new OnSelectLimitTipsListener() {
                    @Override
                    public boolean onSelectLimitTips(Context context, @Nullable LocalMedia media, SelectorConfig selectorConfig, int limitType) {
                        // Only limit type 4 is handled here: a toast shows ds_tips10 formatted
                        // with "1", and true is returned. Other types return false.
                        if (limitType == 4) {
                            String text = String.format(getString(R.string.ds_tips10), "1");
                            ToastUtils.showToastMessage(text);
                            return true;
                        }
                        return false;
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        decodePickedImage(result);
                    }

                    @Override
                    public void onCancel() {
                        // 取消
                    }

                });
    }

    /**
     * Uses only the first picked item and its real file path. runOnUiThread runs the block on the
     * main thread, so the decode happens there while the loading dialog is shown.
     */
    private void decodePickedImage(ArrayList<LocalMedia> result) {
        String path = result.get(0).getRealPath();
        File file = new File(path);
        showLoadingDialog(DIALOG_LOADING);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Result ret = decodeImageFile(file.getAbsolutePath());
                removeDialog(DIALOG_LOADING);
                if (ret != null) {
                    // The bitmap argument is null, so the error dialogs in handleDecodeResult that
                    // finish only when a bitmap is present leave this screen open for picked
                    // images.
                    handleDecodeResult(ret, null);
                } else {
                    // No code was found or the file could not be read; the dialog only informs the
                    // user.
                    showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                        }
                    }, null);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are passed to the superclass without any handling here.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ATTENDANCE) {
                captureHandler.restartPreviewAndDecode();
            } else if (requestCode == REQUEST_LIBRARY_RESULT) {
                // The list screen asked to close everything. Posting finish with a zero delay runs
                // it after the current message instead of inside this callback.
                if (data.getBooleanExtra("isFinish", false)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 0);
                } else {
                    // The list screen may have removed items, so its "dataArray" replaces
                    // scannedArray and the counter shows the new length; three returned items show
                    // "3". If parsing fails, the previous array is kept.
                    try {
                        scannedArray = new JSONArray(data.getStringExtra("dataArray"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    scanCountView.setText(getString(isQrAssets ? R.string.assets_sacned_count : R.string.lib_sacned_book, "" + scannedArray.length()));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used only in class-picker mode: an outer list of grades, each row holding a grid of that
     * grade's classes.
     */
    ListView listView;
    BaseListAdapter adapter;

    /**
     * Builds the grade adapter, then requests the school's classes. The reply arrives in
     * onTaskResult as TaskType_SchoolClzs, which fills gradeArray and refreshes this adapter, so
     * the list is empty until then.
     */
    private void showClassList() {
        listView = (ListView) findViewById(R.id.listview);
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // While gradeArray is null or empty the list shows no rows.
                return (gradeArray != null && gradeArray.length() > 0) ? gradeArray.length() : 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup arg2) {
                if (convertView == null) {
                    convertView = View.inflate(MipcaActivityCapture.this, R.layout.listcell_class_cell, null);
                }
                // A new ClassCellAdapter and click listener are attached on every getView call, so
                // recycled rows always show the classes of their current grade.
                StaticGridView mGridView = (StaticGridView) convertView.findViewById(R.id.gridView);
                ClassCellAdapter adapter = new ClassCellAdapter();
                mGridView.setAdapter(adapter);

                JSONObject grade = gradeArray.optJSONObject(position);
                if (grade != null) {
                    ((TextView) convertView.findViewById(R.id.textview_name)).setText(grade.optString("short_name"));

                    // The "claz" array may be null. The inner adapter then reports zero items, and
                    // the click listener gets a null array.
                    JSONArray array = grade.optJSONArray("claz");
                    adapter.setData(array);
                    mGridView.setOnItemClickListener(new ClassItemClickListener(array));
                }
                adapter.notifyDataSetChanged();
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildSchoolClassesParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Grades as returned by the server; each has "short_name" and a "claz" array of classes with
     * "short_name", "groups_id" and "qrcode". The class picker and the class-code lookup in
     * handleDecodeResult both read it.
     */
    JSONArray gradeArray;

    @Override
    public void onDestroy() {
        // The timer and the beep player are released here; the camera itself is closed earlier, in
        // onPause.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Quitting and dropping the handler makes the next initCamera build a fresh one. Closing
        // the driver frees the camera while the screen is in the background.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        if (CameraManager.get() != null) {
            CameraManager.get().closeDriver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the surface survived the pause, the camera can be reopened at once; otherwise opening
        // waits for surfaceCreated.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        // Beep is allowed only in normal ringer mode, and initBeepSound builds the player the
        // first time it is allowed. Vibration is always turned on.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }


    /**
     * Grid adapter for one grade's classes. It shows each class's short_name, and a null array
     * gives zero cells.
     */
    class ClassCellAdapter extends BaseListAdapter {
        JSONArray data;

        public void setData(JSONArray data) {
            this.data = data;
        }
        @Override
        public int getCount() {
            return (data != null && data.length() > 0) ? data.length() : 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MipcaActivityCapture.this).inflate(R.layout.class_bgcell, null);
            }
            JSONObject grade = data.optJSONObject(position);
            if (grade != null) {
                ((TextView) convertView.findViewById(R.id.textview_name)).setText(grade.optString("short_name"));
            }
            return convertView;
        }
    }

    /**
     * Holds the class array of one grade row. A tap returns that class's "groups_id" under
     * "result" with RESULT_OK and closes the picker; a position with no JSON object is ignored.
     */
    class ClassItemClickListener implements AdapterView.OnItemClickListener {
        JSONArray classArray;

        public ClassItemClickListener(JSONArray classArray) {
            this.classArray = classArray;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long rowId) {
            JSONObject clazz = classArray.optJSONObject(position);
            if (clazz != null) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", clazz.optString("groups_id"));
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * Opens the camera on the given surface with the current cameraId. On an IOException or
     * RuntimeException it returns without creating the handler, so no decoding starts until the
     * next successful open.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder, cameraId);
        } catch (IOException e) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(MipcaActivityCapture.this, decodeFormats,
                    characterSet);
        }
    }

    /**
     * Public so that code outside this activity can ask the viewfinder overlay to redraw.
     */
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Null until the first accepted non-cycle scan or a result from the list screen. Each entry is
     * the server reply for one item with "isCheck" set to true; the whole array is sent to the
     * list screens as the "bookArray" string.
     */
    JSONArray scannedArray;

    /**
     * Handles one book reply. In cycle mode every reply is shown and counted in bookCount, with no
     * storage and no duplicate check. Otherwise a book whose "libraryBookId" is already in
     * scannedArray is ignored silently, so scanning the same book twice leaves the count
     * unchanged.
     */
    private void handleBookScan(JSONObject book) {
        if (scannedArray == null) {
            scannedArray = new JSONArray();
        }
        if (scanType == 2) {
            resultNameView.setText(getString(R.string.lib_scan_success) + " 《" + book.optString("libraryBookName") + "》");
            Glide.with(coverImageView).load(book.optString("libraryBookCoverUrl")).centerCrop()
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(activityContext, 4))))
                    .placeholder(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#DEDEDE"), 4))
                    .error(R.drawable.bg_books_null)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImageView);
            findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
            bookCount++;
            scanCountView.setText(getString(R.string.lib_sacned_book, "" + bookCount));
            // The result card hides itself one second later; a new scan shows it again.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.result_layout).setVisibility(View.GONE);
                }
            }, 1000);
            return;
        }

        // optString gives "" for a missing id, so two replies that both lack "libraryBookId" count
        // as the same book.
        String id = book.optString("libraryBookId");
        boolean found = false;
        for (int i = 0; i < scannedArray.length(); i++) {
            JSONObject object = scannedArray.optJSONObject(i);
            String id1 = object.optString("libraryBookId");
            if (id1.equals(id)) {
                found = true;
            }
        }
        if (found) {
            return;
        }
        resultNameView.setText(getString(R.string.lib_scan_success) + " 《" + book.optString("libraryBookName") + "》");
        Glide.with(coverImageView).load(book.optString("libraryBookCoverUrl")).centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(activityContext, 4))))
                .placeholder(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#DEDEDE"), 4))
                .error(R.drawable.bg_books_null)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImageView);
        findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.result_layout).setVisibility(View.GONE);
            }
        }, 1000);
        try {
            book.put("isCheck", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The count comes from the array length, so it matches what will be passed to the list
        // screen.
        scannedArray.put(book);
        scanCountView.setText(getString(R.string.lib_sacned_book, "" + scannedArray.length()));
    }

    /**
     * Counters for cycle mode only, where replies are not stored; they start at zero for each
     * instance of this screen.
     */
    int bookCount = 0;
    int assetCount = 0;

    /**
     * Asset counterpart of handleBookScan, keyed by "stockId" and showing "assetName" and
     * "assetCoverUrl". A failed cover load falls back to the same grey rounded shape as the
     * placeholder.
     */
    private void handleAssetScan(JSONObject book) {
        if (scannedArray == null) {
            scannedArray = new JSONArray();
        }
        if (scanType == 2) {
            resultNameView.setText(getString(R.string.lib_scan_success) + " 《" + book.optString("assetName") + "》");
            Glide.with(coverImageView).load(book.optString("assetCoverUrl")).centerCrop()
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(activityContext, 4))))
                    .placeholder(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#DEDEDE"), 4))
                    .error(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#DEDEDE"), 4))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImageView);
            findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
            assetCount++;
            scanCountView.setText(getString(R.string.assets_sacned_count, "" + assetCount));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.result_layout).setVisibility(View.GONE);
                }
            }, 1000);
            return;
        }

        String id = book.optString("stockId");
        boolean found = false;
        for (int i = 0; i < scannedArray.length(); i++) {
            JSONObject object = scannedArray.optJSONObject(i);
            String id1 = object.optString("stockId");
            if (id1.equals(id)) {
                found = true;
            }
        }
        if (found) {
            return;
        }
        resultNameView.setText(getString(R.string.lib_scan_success) + " 《" + book.optString("assetName") + "》");
        Glide.with(coverImageView).load(book.optString("assetCoverUrl")).centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(activityContext, 4))))
                .placeholder(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#DEDEDE"), 4))
                .error(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#DEDEDE"), 4))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImageView);
        findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
        // Non-cycle asset results stay visible for two seconds, against one second for the other
        // cards.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.result_layout).setVisibility(View.GONE);
            }
        }, 2000);
        try {
            book.put("isCheck", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        scannedArray.put(book);
        scanCountView.setText(getString(R.string.assets_sacned_count, "" + scannedArray.length()));
    }

    /**
     * Entry point for every decoded text: camera results and gallery picks (with a null bitmap)
     * both arrive here. It records activity, beeps or vibrates, and then dispatches on the mode
     * flags.
     */
    public void handleDecodeResult(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();

        String result = rawResult.getText();
        // Only plain spaces are removed before the emptiness test, so a text of "   " counts as a
        // failed scan.
        if (result == null || result.replaceAll(" ", "").length() == 0) {
            Toast.makeText(MipcaActivityCapture.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            System.out.println("===qrcode>>" + result);
            // Checked before any mode flag, so a DiscountArea link is handled the same way in
            // every mode.
            if (result.contains("action=DiscountArea")) {
                Uri uri = Uri.parse(result);
                discountCode = uri.getQueryParameter("code");
                // For userRole 2 (a field not declared in this class), a message is shown and no
                // request is sent.
                if (userRole == 2) {
                    showSimpleMessage(getString(R.string.community_tip2));
                } else {
                    showLoadingDialog(DIALOG_LOADING);
                    HashMap<String, Object> params = UserSession.getCouponQrcodeSettingParams();
                    UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
                }
            } else if (isGetCheckin) {
                // A check-in code must carry action=gotoQRCodeInfo; its userId goes to the sign or
                // the detail request depending on checkType. A parse exception is only printed.
                try {
                    Uri uri = Uri.parse(result);
                    if ("gotoQRCodeInfo".equals(uri.getQueryParameter("action"))) {
                        if (checkType == 0) {
                            queryClockinUser(uri.getQueryParameter("userId"));
                        } else {
                            queryStudentDetail(uri.getQueryParameter("userId"));
                        }
                    } else {
                        showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                // Rejected codes resume scanning once the dialog is confirmed.
                                captureHandler.restartPreviewAndDecode();
                            }
                        }, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isGetLibLogin || isAssetsLogin) {
                if (result.contains("action=gotoQRCodeInfo")) {
                    Uri uri1 = Uri.parse(result);
                    String type = uri1.getQueryParameter("userType");
                    String userId = uri1.getQueryParameter("userId");
                    if(isGetLibLogin){
                        if ("2".equals(type) || "1".equals(type)) {
                            LibraryConstants.loginUserId = userId;
                        } else {
                            ToastUtils.showToastMessage("用戶類型不符");
                        }
                    } else {
                        if ("1".equals(type)) {
                            AppState.label = userId;
                        } else {
                            ToastUtils.showToastMessage("用戶類型不符");
                        }
                    }
                } else {
                    ToastUtils.showToastMessage(getString(R.string.login_error_qr_code));
                }
                // Finish is posted with no delay so that it runs after this decode callback
                // returns.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 0);
            } else if (isQrBooks) {
                // The full scanned text is sent as the code. The reply comes back to onTaskResult
                // under one of the library task types, which calls handleBookScan.
                Logger.log(result);
                if (scanType == 2) {
                    queryCycleCountBook(result);
                } else if (getIntent().getBooleanExtra("isReturn", false)) {
                    queryBorrowReturnByCode(result);
                } else {
                    queryLibBorrowUser(result);
                }
            } else if (isQrAssets) {
                if (scanType == 2) {
                    queryCycleBookByCode(result);
                } else {
                    queryAssetByCode(result);
                }
            } else if (isGetBindStudent) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", result);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else if (isGetLoginName) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", result);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else if (isAboutAccount) {
                Intent intent = new Intent(MipcaActivityCapture.this, BindParentActivity.class);
                // Keeps the text after the first colon; "abc:123" gives "123". Without a colon
                // indexOf returns −1, so the whole text is kept.
                String qrCode = result.substring(result.indexOf(":") + 1, result.length());
                System.out.println("===result cod " + result);
                System.out.println("===qrCode " + qrCode);

                intent.putExtra("qr_code", qrCode);
                startActivity(intent);
                finish();
            } else if (isGetCouponCode) {
                // The coupon "code" query parameter is returned as it is; it is null when the link
                // has no such parameter.
                Uri uri = Uri.parse(result);
                Intent intent = new Intent();
                intent.putExtra("couponCode", uri.getQueryParameter("code"));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Notice mode is tried first. Every path inside the try returns, so the class-code
                // lookup below runs only outside notice mode or after an exception escapes this
                // block.
                if (isGetNotice) {
                    try {
                        // Matches "coupon_code" anywhere in the text, before the vod and QR-info
                        // checks.
                        if (result.contains("coupon_code")) {
                            Uri uri = Uri.parse(result);
                            String code = uri.getQueryParameter("code");
                            showLoadingDialog(DIALOG_LOADING);
                            HashMap<String, Object> params = UserSession.getGiveCouponParams(code);
                            UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
                            return;
                        } else if (result.contains("action=vod_programme")) {
                            Uri uri = Uri.parse(result);
                            if (Patterns.WEB_URL.matcher(result).matches()) {
                                Intent intent = new Intent(this, VodProgrammeDetailActivity.class);
                                intent.putExtra("id", uri.getQueryParameter("id"));
                                startActivity(intent);
                                finish();
                            }
                            return;
                        }else if (result.contains("action=vod_video")) {
                            Uri uri = Uri.parse(result);
                            if (Patterns.WEB_URL.matcher(result).matches()) {
                                Intent intent = new Intent(this, SuperPlayerActivity.class);
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("id", uri.getQueryParameter("id"));
                                    intent.putExtra("data", data.toString());
                                    startActivity(intent);
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        } else if (result.contains("action=gotoQRCodeInfo")) {
                            Uri uri = Uri.parse(result);
                            // A non-empty "subAction" extra from the caller overrides the link's
                            // own "type" parameter.
                            String type = TextUtils.isEmpty(getIntent().getStringExtra("subAction")) ? uri.getQueryParameter("type") : getIntent().getStringExtra("subAction");
                            if ("attendanceClockin".equals(type)) {
                                queryClockinUser(uri.getQueryParameter("userId"));
                            } else if ("attendanceDetail".equals(type)) {
                                queryStudentDetail(uri.getQueryParameter("userId"));
                            } else if ("interviewSignin".equals(type)) {
                                Intent intent = new Intent(this, InterViewQrcodeActivity.class);
                                intent.putExtra("id", uri.getQueryParameter("admissionsUserId"));
                                startActivity(intent);
                            } else if ("libraryBorrowing".equals(type)) {
                                String userType = uri.getQueryParameter("userType");
                                if ("2".equals(userType) || "1".equals(userType)) {
                                    LibraryConstants.loginUserId = uri.getQueryParameter("userId");
                                }
                                startActivity(new Intent(this, BorrowManageActivity.class));
                            } else {
                                // Types not listed above are sent to the server, and its reply is
                                // handled under TaskType_User_ParseQrcodeInfo.
                                queryActionByType(type);
                            }
                            return;
                        }
                        // Other web links are shop links. A shop_center.html link needs a
                        // channel_id; type "1" needs merchants_code and school_code; any other
                        // type needs goods_code and school_code, although only goods_code is sent.
                        if (Patterns.WEB_URL.matcher(result).matches()) {
                            Uri uri = Uri.parse(result);
                            String goods_code = uri.getQueryParameter("goods_code");
                            schoolCode = uri.getQueryParameter("school_code");
                            String type = uri.getQueryParameter("type");
                            String merchants_code = uri.getQueryParameter("merchants_code");
                            String channelId = uri.getQueryParameter("channel_id");
                            if(result.contains("shop_center.html")) {
                                if (!TextUtils.isEmpty(channelId)) {
                                    showLoadingDialog(DIALOG_LOADING);
                                    HashMap<String, Object> params = UserSession.getEShopChannelDataParams(channelId);
                                    UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
                                }
                            } else {
                                // A missing or non-"1" type falls through to the goods lookup
                                // below.
                                if(!TextUtils.isEmpty(type) && type.equals("1")) {
                                    if (!(TextUtils.isEmpty(merchants_code) || TextUtils.isEmpty(schoolCode))) {
                                        showLoadingDialog(DIALOG_LOADING);
                                        HashMap<String, Object> params = UserSession.getMerchantsInfoParams(merchants_code, schoolCode);
                                        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
                                    } else {
                                        showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                                            @Override
                                            public void onClick() {
                                                if (barcode != null) {
                                                    finish();
                                                }
                                            }
                                        }, null);
                                    }
                                } else {
                                    if (!(TextUtils.isEmpty(goods_code) || TextUtils.isEmpty(schoolCode))) {
                                        showLoadingDialog(DIALOG_LOADING);
                                        HashMap<String, Object> params = UserSession.getMerchantsParams(goods_code);
                                        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
                                    } else {
                                        showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                                            @Override
                                            public void onClick() {
                                                if (barcode != null) {
                                                    finish();
                                                }
                                            }
                                        }, null);
                                    }
                                }
                            }
                        } else {
                            // Text that is not a web link is read as a JSON object with the same
                            // keys as the URL parameters.
                            try {
                                JSONObject data = new JSONObject(result);
                                String goods_code = data.optString("goods_code");
                                schoolCode = data.optString("school_code");
                                String type = data.optString("type");
                                String merchants_code = data.optString("merchants_code");
                                // One fixed school_code value is replaced by another fixed value
                                // before it is used in requests and forwarded to the merchant
                                // screen.
                                if (schoolCode.equals("100002")) {
                                    schoolCode = "513598";
                                }

                                // 非網址的二維碼沒有 channel_id
                                if (result.contains("shop_center.html")) {
                                    return;
                                }

                                if(!TextUtils.isEmpty(type) && type.equals("1")) {
                                    if (!(TextUtils.isEmpty(merchants_code) || TextUtils.isEmpty(schoolCode))) {
                                        showLoadingDialog(DIALOG_LOADING);
                                        HashMap<String, Object> params = UserSession.getMerchantsInfoParams(merchants_code, schoolCode);
                                        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
                                    } else {
                                        showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                                            @Override
                                            public void onClick() {
                                                if (barcode != null) {
                                                    finish();
                                                }
                                            }
                                        }, null);
                                    }
                                } else {
                                    if (!(TextUtils.isEmpty(goods_code) || TextUtils.isEmpty(schoolCode))) {
                                        showLoadingDialog(DIALOG_LOADING);
                                        HashMap<String, Object> params = UserSession.getMerchantsParams(goods_code);
                                        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
                                    } else {
                                        showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                                            @Override
                                            public void onClick() {
                                                if (barcode != null) {
                                                    finish();
                                                }
                                            }
                                        }, null);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                                    @Override
                                    public void onClick() {
                                        if (barcode != null) {
                                            finish();
                                        }
                                    }
                                }, null);
                                return;
                            }
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Class-picker mode depends on gradeArray. Until the classes reply has arrived,
                // every scan shows the not-allowed toast.
                if (gradeArray == null || gradeArray.length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.scan_homework_forbiden), Toast.LENGTH_SHORT).show();
                } else {
                    // find stays true while no class matches and turns false on the first match.
                    boolean find = true;
                    // Only the literal "calberio_classcode:" prefix is stripped, so
                    // "calberio_classcode:AB12" and plain "AB12" both look up "AB12". The comparison
                    // below ignores case.
                    String code = result.replace("calberio_classcode:", "");
                    JSONObject item1 = null;
                    for (int i = 0; i < gradeArray.length(); i++) {
                        JSONObject grade = gradeArray.optJSONObject(i);
                        if (grade != null && grade.has("claz")) {
                            JSONArray array = grade.optJSONArray("claz");
                            if (array == null || array.length() <= 0) {
                                continue;
                            }
                            // Classes are scanned in grade order, and the first class whose
                            // "qrcode" matches ends both loops.
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                if (item != null && item.has("qrcode")) {
                                    if (item.optString("qrcode").equalsIgnoreCase(code)) {
                                        find = false;
                                        item1 = item;
                                        break;
                                    }
                                }
                            }
                            if (!find) break;
                        }
                    }

                    if (!find) { //找到班级信息
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", item1.optString("groups_id"));
                        resultIntent.putExtras(bundle);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                    // 找不到相同条形码的班级则提示
                    else {
                        Toast.makeText(this, getResources().getString(R.string.scan_homework_forbiden), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);
        if (result == null) {
            return;
        }
        if (result instanceof Error) {
            // A failed merchants lookup closes the screen on confirm; any other failure resumes
            // scanning instead.
            if (type != ApiTask.TaskType.TaskType_Get_Merchants) {
                showMsgDialog(((Error) result).getMessage(), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        captureHandler.restartPreviewAndDecode();
                    }
                }, null);
            } else {
                showMsgDialog(((Error) result).getMessage(), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
            }
            return;
        }
        JSONObject jsonObject = (result instanceof JSONObject) ? (JSONObject) result : null;
        if (jsonObject == null) {
            return;
        }

        switch (type) {
            case TaskType_SchoolClzs: {
                // gradeArray is replaced only when the reply contains "grades"; the adapter is
                // refreshed in both cases.
                if (result instanceof JSONObject) {
                    JSONObject dataObj = (JSONObject) result;
                    if (dataObj.has("grades")) {
                        gradeArray = dataObj.optJSONArray("grades");
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
            case TaskType_Get_Merchants:
            case TaskType_Get_Merchants_Info: {
                // Both merchant lookups need a "merchants" object. Without it the invalid-code
                // dialog closes the screen; with it the merchant page opens and this screen
                // closes.
                if (jsonObject.optJSONObject("merchants") == null) {
                    showMsgDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    }, null);
                } else {
                    Intent intent = new Intent(MipcaActivityCapture.this, MerchantIndexActivity.class);
                    intent.putExtra("isQrNotice", true);
                    intent.putExtra("name", jsonObject.optJSONObject("merchants").optString("name"));
                    intent.putExtra("merchants_code", jsonObject.optJSONObject("merchants").optString("merchants_code"));
                    intent.putExtra("schoolcode", schoolCode);
                    // has_student_register defaults to 2 when the reply omits it.
                    intent.putExtra("has_student_register", jsonObject.optInt("has_student_register", 2));
                    startActivity(intent);
                    finish();
                }
            }
            break;
            case TaskType_V3_EShop_Channel_Data: {
                // Without a "channel" object nothing happens, and the screen stays open with
                // decoding stopped.
                if(jsonObject.optJSONObject("channel") != null) {
                    Intent intent = new Intent(activityContext, CommunityMerchantsActivity.class);
                    intent.putExtra("name", jsonObject.optJSONObject("channel").optString("name"));
                    intent.putExtra("id", jsonObject.optJSONObject("channel").optString("id"));
                    startActivity(intent);
                }
            }
            break;
            case TaskType_CouponSystem_GiveCoupon: {
                Intent intent = new Intent(MipcaActivityCapture.this, PaymentActivity.class);
                intent.putExtra("isGoods", true);
                intent.putExtra("currentItem", 1);
                intent.putExtra("notshow", true);
                startActivity(intent);
                finish();
            }
            break;
            case TaskType_CouponSystem_Qrcode_Setting: {
                // When a code is required, the server's code must equal the scanned discountCode.
                // Without a stored coupon code the terms page opens; otherwise the code is saved
                // if it differs and the coupon hub opens. When no code is required, the hub opens
                // directly.
                int isNeedCode = jsonObject.optInt("isNeedCode");
                if (isNeedCode == 1) {
                    String code = jsonObject.optString("code");
                    if (code.equals(discountCode)) {
                        String c = UserSession.getInstance(MipcaActivityCapture.this).getCouponDiscountCode();
                        if (TextUtils.isEmpty(c)) {
                            Intent intent = new Intent(MipcaActivityCapture.this, CouponDiscountTermsActivity.class);
                            intent.putExtra("code", code);
                            intent.putExtra("url", jsonObject.optString("url"));
                            startActivity(intent);
                            finish();
                        } else {
                            if (!c.equals(code)) {
                                UserSession.getInstance(MipcaActivityCapture.this).saveCouponCode(code);
                            }
                            openCouponsHub();
                        }
                    } else {
                        showSimpleMessage("活動已過期");
                    }
                } else {
                    openCouponsHub();
                }
            }
            break;
            case TaskType_Atte_V2_Sign: {
                Intent intent = new Intent(MipcaActivityCapture.this, AttendanceSuccessActivity.class);
                intent.putExtra("data", jsonObject.toString());
                // Opened for a result so that onActivityResult can resume scanning when the
                // success page returns OK.
                startActivityForResult(intent, REQUEST_ATTENDANCE);
                overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
            }
            break;
            case TaskType_Atte_V2_GetUserId: {
                // userType 2 opens the student profile with a subset of the fields; every other
                // type opens the teacher attendance page with the full reply.
                int userType = jsonObject.optInt("userType");
                if (userType == 2) {
                    JSONObject info = new JSONObject();
                    try {
                        info.put("head_img", jsonObject.optString("head_img"));
                        info.put("name", jsonObject.optString("name"));
                        info.put("classno", jsonObject.optString("classno"));
                        info.put("userId", jsonObject.optString("userId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(StudentProfileActivity.createIntent(this, info.toString(), info.optString("userId"), 0));
                } else {
                    Intent intent = new Intent(MipcaActivityCapture.this, AttendanceTeacherActivity.class);
                    intent.putExtra("isOrder", true);
                    intent.putExtra("userInfo", jsonObject.toString());
                    intent.putExtra("userId", jsonObject.optString("userId"));
                    intent.putExtra("isAtte", true);
                    startActivity(intent);
                }
            }
            break;
            case TaskType_User_ParseQrcodeInfo: {
                // A non-empty "link" is handled by CommonEventUtil; otherwise the "result" object
                // is posted on EventBus as Event_Web_Result. Both paths close the screen.
                String linkText = jsonObject.optString("link");
                if(!TextUtils.isEmpty(linkText)) {
                    CommonEventUtil.handleLink(this, linkText);
                } else {
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Web_Result, jsonObject.optJSONObject("result")));
                }
                finish();
            }
            break;
            case TaskType_Library_Teacher_Check_Borrow:
            case TaskType_Library_Teacher_Check_Return:
            case TaskType_Library_Update_Single_Cycle: {
                // After the book reply is shown, decoding restarts one second later. The null
                // check covers a pause in between, since onPause drops the handler.
                handleBookScan(jsonObject);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (captureHandler != null) {
                            captureHandler.restartPreviewAndDecode();
                        }
                    }
                }, 1000);
            }
            break;
            case TaskType_Asset_Query_Application_Stock:
            case TaskType_Asset_Update_Single_Cycle: {
                // Same one-second restart as the library cases, after the asset reply is handled.
                handleAssetScan(jsonObject);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (captureHandler != null) {
                            captureHandler.restartPreviewAndDecode();
                        }
                    }
                }, 1000);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sends the caller's "userId" extra, the scanned code and scanType. Unlike most requests here,
     * no loading dialog is shown.
     */
    private void queryLibBorrowUser(String userId) {
        HashMap<String, Object> params = UserSession.buildLibraryBorrowCheckParams(getIntent().getStringExtra("userId"), userId, scanType);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    /**
     * Maps scanType to the request type: 1 gives 2, 0 gives 1, and any other value, including
     * cycle mode's 2, gives 0.
     */
    private void queryAssetByCode(String userId) {
        int type = 0;
        if(scanType == 1){
            type = 2;
        } else if(scanType == 0){
            type = 1;
        }
        HashMap<String, Object> params = UserSession.buildAssetApplicationStockQuery(
                type,
                getIntent().getStringExtra("applicationId"),
                AppState.label, userId);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    private void queryBorrowReturnByCode(String userId) {
        HashMap<String, Object> params = UserSession.buildLibraryReturnCheckParams(userId);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    private void queryClockinUser(String userId) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getAttendanceSignParams(4, userId);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    private void queryCycleCountBook(String userId) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildLibraryUpdateSingleCycleParams(cycleCountItemId, userId);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    private void queryCycleBookByCode(String userId) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildSingleCycleParams(cycleCountItemId, userId);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    private void queryStudentDetail(String userId) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getAttendanceUserIdParams(4, userId);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    private void queryActionByType(String type) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.parseQrcodeParams(type);
        UserSession.getInstance(MipcaActivityCapture.this).executeTask(params, MipcaActivityCapture.this);
    }

    /**
     * Reads the file into a full-size bitmap and decodes it as a QR code with a UTF8 character-set
     * hint. An empty path returns null, and so does any exception, including ZXing finding no
     * code.
     */
    public Result decodeImageFile(String imageFile) {
        if (TextUtils.isEmpty(imageFile))
            return null;
        try {

            Hashtable hints = new Hashtable();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置二维码内容的编码

            Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
            BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            QRCodeReader reader = new QRCodeReader();
            Result result = reader.decode(binaryBitmap,hints);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exposed for code outside this activity that needs the active handler; it is null while the
     * activity is paused.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Runs only when beeping is allowed and no player exists yet. Volume keys are routed to the
     * music stream. If loading the raw sound fails, the player is dropped to null and later scans
     * stay silent.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * The beep plays only when the player was prepared, and vibration uses the system vibrator
     * service.
     */
    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Rewinds after each beep so that the next start plays from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Takes the clicked view from the layout; both the account button and the back button close
     * the screen.
     */
    public void onAccountClick(View view) {
        int id = view.getId();
        if (id == R.id.account_btn1) {
            finish();
        } else if (id == R.id.btn_back) {
            finish();
        }
    }

    public void onLeftClick(View view) {
        finish();
    }

    /**
     * The guard stops a second surfaceCreated from opening the camera twice.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Only the flag is cleared here; the camera is closed in onPause.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Public; restarts the preview on the current surface with a fixed 360×480 preview size. An
     * error while stopping the preview is printed and the restart continues.
     */
    public void restartPreviewWithSize() {
        if (CameraManager.get() != null && CameraManager.get().getCamera() != null) {
            Camera cam = CameraManager.get().getCamera();
            try {
                cam.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Camera.Parameters params = CameraManager.get().getCamera().getParameters();
            CameraUtils.getInstance().findBestSize(previewView.getWidth(), previewView.getHeight(), params.getSupportedPreviewSizes(), true);
            params.setPreviewSize(360, 480);
            cam.setParameters(params);
            try {
                cam.setPreviewDisplay(surfaceHolder);
                cam.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the coupon hub with the session's school code, token, user id, locale and app version
     * concatenated into the URL query, then closes this screen.
     */
    public void openCouponsHub() {
        UserSession userSession = UserSession.getInstance(MipcaActivityCapture.this);
        String userId = userSession.getUserId();
        String token = userSession.getToken();
        String schoolCode = userSession.getSchoolCode();
        String locale = userSession.getLocaleTag();
        Intent intent = new Intent(MipcaActivityCapture.this, CouponsHubActivity.class);
        intent.putExtra("url", AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&token="
                + token + "&studentid=" + userId + "&Accept-Language=" + locale + "&version=" + AndroidUtils.getVersionCode(activityContext));
        startActivity(intent);
        finish();
    }

}
