/*
 * An Android activity that shows a live CameraX preview with tap-to-focus, takes one photo, saves
 * it to the gallery and to a caller-supplied file, then returns a result to the caller. onCreate
 * checks the camera permission and goes to requestCameraPermission. Once it is granted, onGranted
 * sets the layout and calls initView, which requests the camera provider. When the provider is
 * ready, onCameraProviderReady binds the preview and capture use cases. The shutter uses
 * ImageCapture when an output path exists, with a 5-second preview-bitmap fallback. The captured
 * and saved flags, both touched on the main thread, keep a late result from saving a second time.
 * Picking from the album is handled through onActivityResult.
 */
package hk.calberio.kdg.takepictures;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.Logger;
import hk.beldelix.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Camera extends BaseActivity {

    private static final String TAG = "Camera_Preview";
    /**
     * Result code sent by onBtnBackClick, so the caller can tell the on-screen back button from
     * the hardware back key, which sends RESULT_CANCELED through cancelCamera2.
     */
    public static final int BACK_RESULT_CODE = 123;

    /**
     * Intent extra naming the path to write. When it is absent, outputFile stays null and
     * takePictureToFile skips ImageCapture and grabs the preview instead.
     */
    public static final String EXTRA_OUTPUT_FILE = "extra_output_file";

    // 自動調整攝影機照相方向
    public static final String EXTRA_AUTO_ADJUST_DIRECTION = "EXTRA_AUTO_ADJUST_DIRECTION";

    // 最大照片大小
    private static final String KEY_MAX_CAMERA_SIZE = "MAX_CAMERA_SIZE";
    /**
     * Fallback of 2 * 1024 * 1024 = 2,097,152 bytes, used when prefs holds no KEY_MAX_CAMERA_SIZE
     * entry; takePhoto passes it to BitmapScaler.encodeScaled.
     */
    private static final int DEFAULT_MAX_CAMERA_SIZE = 2 * 1024 * 1024; // 2M
    private static final String PREFS_NAME = "dog_camera";
    /**
     * Assigned in initView, which runs right after the layout is set, so shutter clicks see it
     * non-null.
     */
    private SharedPreferences prefs;

    /**
     * Set as soon as takePhoto starts; onImageSaved checks it so an ImageCapture result that
     * arrives after the preview fallback has taken over is ignored.
     */
    private boolean captured = false;

    /**
     * Set by savePicture; the 5-second fallback checks it so no preview frame is grabbed once
     * ImageCapture has delivered.
     */
    private boolean saved = false;

    private PreviewView previewView;
    private boolean unusedFlag = false;
    private int angle;
    public String outputFile;

    // Use the determinated camera, back-facing or front-facing.
    private boolean useBackCamera = true;
    /**
     * Built in initView but usable only after onCameraProviderReady binds it alongside the
     * preview.
     */
    private ImageCapture imageCapture;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private androidx.camera.core.Camera boundCamera;
    /**
     * Assigned in onCameraProviderReady before setupTapToFocus installs the touch listener that
     * uses it, so touches never reach a null control.
     */
    private CameraControl cameraControl;

    private TextView focusTextView;

    /**
     * 设置触摸聚焦
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTapToFocus() {
        // Returning true consumes every touch, and each down, move and up event starts its own
        // focus request.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                // 创建测光点
                MeteringPointFactory factory = previewView.getMeteringPointFactory();
                // The factory maps view coordinates to camera sensor coordinates, taking the
                // preview's scaling into account, so a tap at the view's centre meters the centre
                // of the visible frame.
                MeteringPoint point = factory.createPoint(x, y);
                FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();

                // 执行聚焦操作
                ListenableFuture<FocusMeteringResult> future = cameraControl.startFocusAndMetering(action);
                future.addListener(() -> {

                    // 聚焦成功
                    Logger.log("對焦成功");
                }, ContextCompat.getMainExecutor(activityContext));

                return true;
            }
        });
    }

    /**
     * Reached from the hardware back key; returns RESULT_CANCELED with the launching intent as its
     * data.
     */
    private void cancelCamera2() {

        Log.d(TAG, "cancelCamera()...");
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * The inflated view goes to setContentView in onGranted, and initView's findViewById lookups
     * depend on that order. The album button stays hidden unless the caller sets the "showAlbum"
     * extra to true.
     */
    private View createContentView2() {
        Log.i(TAG, "createContentView()...");

        RelativeLayout viewCamera = (RelativeLayout) View.inflate(this, R.layout.view_custom_camera, null);

        focusTextView = (TextView) viewCamera.findViewById(R.id.textview_focus);

        // 版面配置
        if (getIntent().getBooleanExtra("showAlbum", false)) {
            viewCamera.findViewById(R.id.view_photoalbum).setVisibility(View.VISIBLE);
        }

        return viewCamera;
    }

    /***********************
     *     CameraX Start    *
     ***********************/

    private void takePhoto() {
        // Set before the null check so that any pending ImageCapture callback is ignored, even if
        // this path then fails.
        captured = true;

        // previewView stays null if initView never ran.
        if (previewView == null){
            ToastUtils.showToastMessage("拍照时出错");
            finish();
            return;
        }

        try {
            // Grabs the frame currently shown in the preview. Any exception from grabbing,
            // encoding or saving lands in the catch block, which shows the message and closes the
            // activity.
            Bitmap bitmap = previewView.getBitmap();
            byte[] jpgData = hk.calberio.kdg.takepictures.BitmapScaler.encodeScaled(bitmap, prefs.getInt(KEY_MAX_CAMERA_SIZE, DEFAULT_MAX_CAMERA_SIZE), 100);
            saveCapturedImage(jpgData);
        } catch (Exception e){
            e.printStackTrace();
            ToastUtils.showToastMessage(e.getMessage());
            finish();
        }
    }

    /**
     * Runs on the main executor only after the future completes, so get() returns at once instead
     * of blocking the UI thread.
     */
    private void bindCameraProvider() {

        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            onCameraProviderReady(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
        }
    }

    /**
     * Returns false for a null path or any write failure. FileOutputStream without append
     * truncates an existing file, and the finally block closes the stream on both outcomes.
     */
    private boolean writeBytesToFile(String filePath, byte[] data) {
        if (filePath == null) {
            return false;
        }

        OutputStream os = null;

        try {
            File file = new File(filePath);
            os = new BufferedOutputStream(new FileOutputStream(file));
            os.write(data);
            os.flush();
            return true;
        } catch(Exception ex) {
            Log.e(TAG, "outputDataToFile()...", ex);
            return false;
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sizes the buffer from file.length() and fills it with one read. A missing file has length 0,
     * so opening it throws, the error is printed and an empty array is returned.
     */
    private static byte[] readFileBytes(String srcPath) {
        FileInputStream fis = null;
        byte[] buffer = null;

        try {
            File file = new File(srcPath);
            buffer = new byte[(int)file.length()];
            fis = new FileInputStream(file);

            fis.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }

    /***********************
     *     CameraX End    *
     ***********************/

    private void requestCameraPermission() {
        // 申請相機權限
        XXPermissions.with(this)
                .permission(Manifest.permission.CAMERA)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {

                        // setContentView must come before initView, because initView looks up
                        // view_preview in this layout.
                        setContentView(createContentView2());

                        initView();
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {

                        OnPermissionCallback.super.onDenied(permissions, never);

                        // Both dialog buttons finish the activity. The confirm button first opens
                        // the system permission settings, so a grant made there only takes effect
                        // on the next launch.
                        String msg = getString(R.string.permission_tips6);
                        showMsgDialog(msg, new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                XXPermissions.startPermissionActivity(Camera.this);
                                Camera.this.finish();
                            }
                        }, new MsgDialog.CancelCallback() {
                            @Override
                            public void onClick() {
                                Camera.this.finish();
                            }
                        });
                    }
                });
    }

    /**
     * previewView must be assigned here before the provider listener fires, because
     * onCameraProviderReady hands its surface provider to the preview.
     */
    private void initView() {
        prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Intent intent = getIntent();
        outputFile = intent.getStringExtra(EXTRA_OUTPUT_FILE);

        previewView = (PreviewView) findViewById(R.id.view_preview);

        imageCapture = new ImageCapture.Builder().build();
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        addProviderListener();
    }

    /**
     * Called after CameraX has written the JPEG to outputFile. It reads the bytes back and tries
     * the gallery first; if that returns false, it writes the same bytes to outputFile again. The
     * finally block dismisses the loading dialog and finishes on every outcome.
     */
    private void savePicture(Uri uri){
        saved = true;

        try {
            byte[] jpgData;
            jpgData = readFileBytes(outputFile);
            // The caller receives "angle" = 1 in the returned intent, the same value
            // saveCapturedImage sets.
            getIntent().putExtra("angle", 1);

            //儲存圖片至相簿
            if (ImageSaver.saveToGallery(this, jpgData)){
                setResult(RESULT_OK, getIntent());
            } else {
                if (writeBytesToFile(outputFile, jpgData)) {
                    // 儲存成功
                    setResult(RESULT_OK, getIntent());
                } else {
                    // 儲存失敗
                    setResult(RESULT_CANCELED);
                }
            }
        } catch (Exception ex){
            Log.e(TAG, "savePicture()...", ex);
            setResult(RESULT_CANCELED);
        } finally {
            this.removeDialog(DIALOG_LOADING);
            finish();
        }
    }

    /**
     * Preview-path save. With a non-null outputFile, the bytes are written first. If the gallery
     * save then fails, the file is written a second time and the result follows that write. With
     * outputFile null and the gallery failing, writeBytesToFile returns false, so the caller gets
     * RESULT_CANCELED.
     */
    private void saveCapturedImage(byte[] jpgData){

        try {
            angle = 1;
            getIntent().putExtra("angle", angle);

            // 儲存原始圖片
            if (outputFile != null) {
                writeBytesToFile(outputFile, jpgData);
            }

            //儲存圖片至相簿
            if (ImageSaver.saveToGallery(this, jpgData)){
                setResult(RESULT_OK, getIntent());
            } else {
                if (writeBytesToFile(outputFile, jpgData)) {
                    // 儲存成功
                    setResult(RESULT_OK, getIntent());
                } else {
                    // 儲存失敗
                    setResult(RESULT_CANCELED);
                }
            }
        } catch (Exception ex){
            Log.e(TAG, "savePicture()...", ex);
            setResult(RESULT_CANCELED);
        } finally {
            this.removeDialog(DIALOG_LOADING);
            finish();
        }
    }

    private void addProviderListener(){

        // The main executor keeps binding and the later listener setup on the UI thread.
        cameraProviderFuture.addListener(() -> bindCameraProvider(), ContextCompat.getMainExecutor(this));
    }

    private void setupFocusListener() {
        focusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void takePictureToFile() {

        // Dismissed by the finally block of savePicture or saveCapturedImage, whichever path
        // saves.
        showLoadingDialog(DIALOG_LOADING);

        // Without an output file the preview is captured, as in the 5-second fallback below.
        if (outputFile == null) {
            takePhoto();
            return;
        }
        // 拍攝照片儲存至檔案
        File file = new File(outputFile);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // Callbacks run on the main executor, the same thread as the fallback Handler, so the flag
        // checks cannot interleave.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {

            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {

                // captured is true when the fallback's takePhoto already saved and finished.
                if (captured) {
                    return;
                }
                savePicture(outputFileResults.getSavedUri());
            }

            // Only logs. saved stays false, so the pending 5-second fallback still grabs the
            // preview.
            @Override
            public void onError(@NonNull ImageCaptureException exc) {
                // 處理拍攝失敗
                Logger.log(exc.getMessage());
            }
        });
        // 若 5 秒內仍未儲存，改由預覽畫面擷取照片
        final Handler handler = new Handler();
        // new Handler() binds to the calling thread's looper, here the UI thread from the click.
        // If CameraX saves at 1.2 s, saved is true and at 5 s run returns. If nothing has arrived
        // by 5 s, takePhoto sets captured and a later onImageSaved returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (saved)
                    return;
                takePhoto();
            }
        }, 5000);
    }

    /***********************
     *  生命週期及系統事件
     ***********************/

    public void onCameraProviderReady(@NonNull ProcessCameraProvider cameraProvider) {

        // 照片預覽
        Preview preview = new Preview.Builder().build();

        // 選擇前/後鏡頭
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(useBackCamera? CameraSelector.LENS_FACING_BACK:CameraSelector.LENS_FACING_FRONT)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Clears earlier bindings; binding a use case that is still bound elsewhere would throw.
        cameraProvider.unbindAll();

        // Ties the camera to this activity's lifecycle, so CameraX opens it while the activity is
        // started and releases it when it stops.
        boundCamera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, this.imageCapture);

        cameraControl = boundCamera.getCameraControl();
        setupTapToFocus();
        setupFocusListener();
    }

    /**
     * Copies in 1444-byte chunks and prints the running total after each read. A 3000-byte file
     * reads 1444, 1444 and 112 bytes and prints 1444, 2888 and 3000. A missing source does
     * nothing, and any exception is printed rather than thrown.
     */
    public void copyFile(String oldPath, String newPath) {
        try {
            File filedir = new File(oldPath);
            if (filedir.exists()) {   //檔案存在時
                InputStream inStream = new FileInputStream(oldPath); //讀入原檔
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                int length;
                int bytesum = 0;
                while ((length = inStream.read(buffer)) != -1) {   //bytesum 為擷取到的資料長度
                    bytesum += length;   //將讀取的字陣列 寫入到輸出流
                    System.out.println(bytesum);
                    fs.write(buffer, 0, length);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is consumed; the matching ACTION_UP goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                cancelCamera2();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // 1002 is the request code from onPhotoAlbumClick. The first selected image is copied to
        // the caller's output path before RESULT_OK is returned. The shared static selection is
        // cleared afterwards so the next pick starts empty.
        if (requestCode == 1002) {
            String path = getIntent().getStringExtra(Camera.EXTRA_OUTPUT_FILE);
            if (ImageUtils.selectedPaths.size() != 0)
                copyFile(ImageUtils.selectedPaths.get(0), path);
            setResult(RESULT_OK, getIntent());
            finish();
            ImageUtils.selectedPaths.clear();
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        // Uses BACK_RESULT_CODE with no data intent, unlike the hardware back key.
        setResult(BACK_RESULT_CODE);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, so the activity stays open.
        try {
            super.onCreate(savedInstanceState);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 螢幕保持常亮
            getWindow().setFormat(PixelFormat.TRANSLUCENT); // 螢幕格式
            // Must run before any content view is set; setContentView comes later, in onGranted.
            requestWindowFeature(Window.FEATURE_NO_TITLE); // 關閉標題欄
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全螢幕

            // Without permission, an explanation dialog comes before the system request. With
            // permission already held, XXPermissions calls onGranted directly.
            if (!XXPermissions.isGranted(this, Manifest.permission.CAMERA)) {

                String msg = getString(R.string.permission_tips11);
                MsgDialogHelper.showConfirmDialog(this, msg, new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        requestCameraPermission();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                        Camera.this.finish();
                    }
                });
            } else{
                requestCameraPermission();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onCreate()...", ex);
        }
    }

    public void onPhotoAlbumClick(View view) {
        // Limits the album to one image, matching onActivityResult's use of index 0 only.
        ImageUtils.maxSelection = 1;
        Intent intent = new Intent(this, PhotoAlbumActivity.class);
        startActivityForResult(intent, 1002);
    }

    /**
     * Click handler wired from the layout; goes through the ImageCapture path or the preview path
     * depending on outputFile.
     */
    public void onTakeCameraClick(View view) {
        takePictureToFile();
    }
}
