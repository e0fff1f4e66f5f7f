/*
 * Shows a shop item in a WebView and lets the user buy it or attach photos to the page. onCreate
 * inflates the layout, setupWebView wires the buy button and web client from intent extras, and
 * requestGoodsUrl asks the server for the page. onTaskResult handles each reply. A goods-URL reply
 * loads the page. A change-student reply updates the stored user info and opens address selection.
 * Each upload reply starts the next file. The photo path runs from a "localaccess" link to the
 * picture dialog, then the camera or album, onActivityResult, uploadPhotos, beginUpload, a chain
 * of onTaskResult calls, and finally notifyUploadedImages, all sharing the static ImageUtils lists
 * that clearPhotoCache resets.
 */
package hk.calberio.kdg.eshop;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.eshop.adapter.ChangeStudentAdapter;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ColorProgressBar;
import hk.beldelix.widget.ShapeDrawables;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends BaseActivity {

    /**
     * Buy types from the "type" extra: setupWebView wires the buy button only for these three
     * values, and types 1 and 3 skip student selection while type 2 requires it.
     */
    public static final int BUY_TYPE_ONE = 1;
    public static final int BUY_TYPE_TWO = 2;
    public static final int BUY_TYPE_THREE = 3;

    protected WebView webView;
    private String url;
    /**
     * Student account id chosen in the change-student dialog; the TaskType_UserChangeStu reply
     * compares each student's "userid" against it to mark the default.
     */
    private int userId;
    /**
     * Read from the "type" extra with default 0, which leaves the buy button without a click
     * listener.
     */
    private int type;
    PictureDialog pictureDialog;
    private ColorProgressBar progressBar;

    /**
     * Each element is a two-item list holding a decoded Bitmap and its source path, appended by
     * the background thread in uploadPhotos.
     */
    ArrayList<Object> imageItems = null;
    /**
     * Absolute path of the camera output file; uploadPhotos also compares selected paths against
     * it to flag camera shots for decoding.
     */
    String photoPath;
    /**
     * Server-returned names in upload order, joined with commas and handed to the page after the
     * last file.
     */
    ArrayList<String> uploadedNames;
    /**
     * Position in ImageUtils.encodedThumbs of the file whose upload reply is awaited; onTaskResult
     * advances it.
     */
    int uploadIndex;

    // Invokes a WebView method by reflection; failures are ignored.
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public no-argument methods; onPause and onResume pass
                // "onPause" and "onResume" here on SDK levels below 11.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Resets the photo state shared through static ImageUtils fields and the application object.
     * Runs before the picture dialog is first built, after the last upload reply, and in
     * onDestroy.
     */
    private void clearPhotoCache() {

        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            // Besides clearing, the field is given a fresh list, so any holder of the old
            // reference keeps an empty list that is no longer shared.
            ImageUtils.selectedPaths = new ArrayList<String>();
        }

        if (ImageUtils.bitmaps.size() != 0) {
            for (Bitmap bm : ImageUtils.bitmaps) {
                // recycle frees each bitmap's pixel memory, so none of these bitmaps may be drawn
                // afterwards.
                bm.recycle();
            }
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<Bitmap>();
            System.gc();
        }
        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<String>();
        }

        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        // lastRotation counts selectedPaths entries already decoded by uploadPhotos; zero makes
        // the next batch start at the first path.
        ImageUtils.lastRotation = 0;
        // Restores the selection limit to 9; choosing an item in the picture dialog lowers it to
        // 6.
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }


    private void setupWebView() {

        // Optional "topbar_color" extra; when true, the navbar, back icon and title get a
        // light-on-colour style.
        boolean bTopBarColor = getIntent().getBooleanExtra("topbar_color", false);
        if (bTopBarColor) {
            findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#08b8bf"));
            findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
            ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#ffffff"));
        }

        final Intent intent = getIntent();
        url = intent.getStringExtra("url");
        type = intent.getIntExtra("type", 0);

        if (type == BUY_TYPE_TWO || type == BUY_TYPE_ONE || type == BUY_TYPE_THREE) {
            findViewById(R.id.buy_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // User type 5 skips the student lookup. If "has_student_register" is 1
                    // (default 2), parent registration opens; otherwise a tip dialog is shown.
                    if (UserSession.getInstance(GoodsDetailActivity.this).getUserType() == 5) {
                        if (getIntent().getIntExtra("has_student_register", 2) == 1) {
                            startParentRegister(intent.getStringExtra("schoolcode"));
                        } else {
                            showMsgDialog(getString(R.string.eshop_tip14), null, null);
                        }
                    } else {
                        // Types 1 and 3 go straight to address selection with the session's school
                        // code.
                        if (type == BUY_TYPE_ONE || type == BUY_TYPE_THREE) {
                            startShipSelectAddress(UserSession.getInstance(GoodsDetailActivity.this).getSchoolCode());
                            return;
                        }

                        // Keeps only students whose "school_code" equals the intent's
                        // "schoolcode". For example, codes A, B, A with schoolcode A leave the
                        // first and third students in filter.
                        JSONArray stu = UserSession.getInstance(GoodsDetailActivity.this).getInfo().optJSONArray("students");
                        JSONArray filter = new JSONArray();
                        String schoolCode = intent.getStringExtra("schoolcode");
                        for (int i = 0; i < stu.length(); i++) {
                            if (stu.optJSONObject(i).optString("school_code").equals(schoolCode)) {
                                filter.put(stu.optJSONObject(i));
                            }
                        }
                        // A non-empty filter opens the picker. An empty one falls back to the same
                        // register-or-tip choice used for user type 5.
                        if (filter.length() != 0) {
                            showChangeStudentDialog(filter);
                        } else {
                            if (getIntent().getIntExtra("has_student_register", 2) == 1) {
                                startParentRegister(intent.getStringExtra("schoolcode"));
                            } else {
                                showMsgDialog(getString(R.string.eshop_tip14), null, null);
                            }
                        }
                    }
                }
            });
        }

        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
        final WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        // Wide viewport starts off and is switched on 500 ms later by the delayed runnable below.
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);

        // The Handler is created on the thread running onCreate, so the delayed settings change
        // runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setUseWideViewPort(true);
            }
        }, 500);

        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        try {
            // On SDK 11 and above the WebView draws with a software layer; any exception from the
            // check or the call is only printed.
            if (AndroidUtils.getSdkVersion() >= 11) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is made visible on every progress change and hidden again in
                // onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // On a certificate error the user decides: confirm calls handler.proceed() and
                // continues loading, cancel calls handler.cancel() and stops it.
                showMsgDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        handler.proceed();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {

                Uri uri = Uri.parse(s);

                String scheme = uri.getScheme();
                String host = uri.getHost();

                if (scheme.equalsIgnoreCase("localaccess") && uri.getQueryParameterNames() != null) {

                    Logger.warnMessage("uri=" + uri);
                    if (host.equals("gotopage") && (uri.getQueryParameter("type").equalsIgnoreCase("appuploadimg"))) {
                        showPictureDialog();
                        return true;
                    }
                }

                // Every other link is loaded in this same WebView, and returning true stops the
                // system from handling the URL itself.
                webView.loadUrl(s);
                return true;
            }
        });
        final String textHtml = intent.getStringExtra("textHtml");
        // With no "url" extra, the "textHtml" extra is rendered as UTF-8 HTML with no base URL; if
        // both are absent, nothing loads.
        if (url == null || url.equalsIgnoreCase("")) {
            if (textHtml != null) {
                webView.loadDataWithBaseURL(null, textHtml, "text/html", "UTF-8", null);
            }
        } else {

            // The ".pdf" check ignores case. Such URLs are appended to an embedded viewer address
            // instead of being loaded directly.
            if (url.toLowerCase().endsWith(".pdf")) {

                webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
            } else {
                webView.loadUrl(intent.getStringExtra("url"));
            }
        }
    }

    /**
     * Opens parent registration with type_tag 9, plus the given school code and this screen's
     * "noticeId" and "code" extras.
     */
    private void startParentRegister(final String schoolcode) {
        Intent intent = new Intent(this, ParentRegisterActivity.class);
        intent.putExtra("type_tag", 9);
        intent.putExtra("schoolcode", schoolcode);
        intent.putExtra("noticeId", getIntent().getStringExtra("noticeId"));
        intent.putExtra("code", getIntent().getStringExtra("code"));
        startActivity(intent);
    }

    /**
     * Unlike startParentRegister, this also forwards the incoming "type" extra to address
     * selection.
     */
    private void startShipSelectAddress(final String schoolCode) {
        Intent intent = new Intent(this, ShipSelectAddressActivity.class);
        intent.putExtra("schoolcode", schoolCode);
        intent.putExtra("noticeId", getIntent().getStringExtra("noticeId"));
        intent.putExtra("code", getIntent().getStringExtra("code"));
        intent.putExtra("type", getIntent().getIntExtra("type", 0));
        startActivity(intent);
    }

    /**
     * The reply reaches onTaskResult as TaskType_Get_Goods_Url with this activity as callback,
     * where the loading dialog is removed.
     */
    private void requestGoodsUrl(String code) {
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.buildGoodsUrlParams(code), this);
    }

    private void showChangeStudentDialog(final JSONArray students) {

        // The loop sets isCheck to 1 for the first student and 0 for the rest, changing the passed
        // JSON objects. userId ends as the first student's id only when there is a single student;
        // otherwise it is 0, and the confirm handler recomputes it from isCheck.
        userId = 0;
        for (int i = 0; i < students.length(); i++) {
            try {
                if (i == 0) {
                    students.optJSONObject(i).put("isCheck", 1);
                    userId = students.optJSONObject(i).optInt("userid");
                } else {
                    students.optJSONObject(i).put("isCheck", 0);
                    userId = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);

        LayoutInflater inflate = LayoutInflater.from(this);
        View dialogView = inflate.inflate(R.layout.dialog_open_change_student, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        // The "add student" footer appears only when "has_student_register" is 1 and leads to
        // parent registration, closing the dialog.
        if (getIntent().getIntExtra("has_student_register", 2) == 1) {
            View footerView = inflate.inflate(R.layout.layout_add_student, null);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startParentRegister(getIntent().getStringExtra("schoolcode"));
                    dialog.dismiss();
                }
            });
            listView.addFooterView(footerView);
        }

        final ChangeStudentAdapter adapter = new ChangeStudentAdapter(this);
        listView.setAdapter(adapter);

        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.confirm_tv);
        Drawable drawable = ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#169BD4"), 3);
        tvConfirm.setBackground(drawable);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray array = adapter.getData();
                if (array == null) {
                    ToastUtils.showToastMessage(getString(R.string.eshop_tip7));
                } else {
                    // Takes the userid of the last entry with isCheck 1. If none is checked,
                    // userId keeps its earlier value, and 0 shows the eshop_tip7 toast.
                    for (int i = 0; i < array.length(); i++) {
                        if (array.optJSONObject(i).optInt("isCheck") == 1) {
                            userId = array.optJSONObject(i).optInt("userid");
                        }
                    }
                    if (userId != 0) {
                        showLoadingDialog(DIALOG_LOADING);
                        // The change-student reply is handled in onTaskResult under
                        // TaskType_UserChangeStu, which then opens address selection.
                        UserSession.getInstance(GoodsDetailActivity.this).executeTask(UserSession.buildUserChangeStuParams(userId), GoodsDetailActivity.this);
                        dialog.dismiss();
                    } else {
                        ToastUtils.showToastMessage(getString(R.string.eshop_tip7));
                    }
                }
            }
        });
        adapter.setData(students);

        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Window parameters are applied after show(), with a width of 300 dp converted to pixels,
        // centred.
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dipToPx(this, 300.0F), Gravity.CENTER);
    }

    private void showPictureDialog() {

        // The dialog is built once and reused, so clearPhotoCache runs only before the first
        // showing.
        if (pictureDialog == null) {
            clearPhotoCache();
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int id) {

                    // Set on every item choice, including the third item, which only dismisses the
                    // dialog.
                    ImageUtils.maxSelection = 6;

                    switch (id) {
                        case R.id.dialog_item1: {
                            // The camera writes to photoPath under request 1001 and the album uses
                            // request 1002; onActivityResult handles both.
                            File photo = FileHelper.createCameraImageFile(GoodsDetailActivity.this);
                            photoPath = photo.getAbsolutePath();
                            Intent intent = new Intent(GoodsDetailActivity.this, Camera.class);
                            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            intent.putExtra("extra_output_file", photoPath);
                            startActivityForResult(intent, 1001);
                            break;
                        }
                        case R.id.dialog_item2: {
                            Intent intent = new Intent(GoodsDetailActivity.this, PhotoAlbumActivity.class);
                            startActivityForResult(intent, 1002);
                            break;
                        }
                        case R.id.dialog_item3: {
                            pictureDialog.dismiss();
                            break;
                        }
                    }
                }
            });
        }

        pictureDialog.show();
    }


    /**
     * Queues one POST upload through UserSession. The file name is the current millisecond time
     * plus ".jpg", so a time of 1234 ms gives "1234.jpg".
     */
    private void uploadFile(String filePath) {
        HashMap<String, Object> params;
        params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("isPost", true);
        params.put("params_file", filePath);
        params.put("params_fileName", new Date().getTime() + ".jpg");

        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Starts the chain at encodedThumbs index 0; each later file is started from onTaskResult, so
     * only one upload is in flight at a time. The list must hold at least one entry, since get(0)
     * throws on an empty list.
     */
    private void beginUpload() {
        if (uploadedNames == null) {
            uploadedNames = new ArrayList<>();
        }
        uploadedNames.clear();

        uploadIndex = 0;
        String path = ImageUtils.encodedThumbs.get(0);
        uploadFile(path);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // On key-down of Back, the screen finishes if MainActivity is already in the task;
        // otherwise MainActivity is started and this screen stays.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                finish();
            } else {
                Intent intent = new Intent(GoodsDetailActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }
        // Both down and up Back events return true, so the default back handling never runs; other
        // keys go to the superclass.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        removeDialog(DIALOG_LOADING);

        // A null result only closes the dialogs; an Error result also shows its message.
        if (result == null) {
            removeDialog(DIALOG_LOADING_FINISH);
            return;
        }

        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            removeDialog(DIALOG_LOADING_FINISH);
            return;
        }

        // json is null whenever the result is not a JSONObject; the change-student and goods-URL
        // branches read it without a check.
        JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
        switch (taskType) {
            case TaskType_Uploadfile: {
                String names = "";
                // A reply that is not a JSONObject adds no name but still advances uploadIndex, so
                // the chain continues.
                if (result instanceof JSONObject) {
                    if (uploadedNames == null) {
                        uploadedNames = new ArrayList<>();
                    }

                    JSONObject data = (JSONObject) result;
                    String name = data.optString("name");
                    uploadedNames.add(name);
                }
                uploadIndex++;
                // Finishes once the index passes the last entry. With 3 thumbs, the third reply
                // raises uploadIndex to 3, 3 > 2 holds, and the names are sent to the page.
                if (uploadIndex > ImageUtils.encodedThumbs.size() - 1) {
                    removeDialog(DIALOG_LOADING_FINISH);
                    // Shared photo state is cleared before notifying, while the collected names
                    // survive in uploadedNames.
                    clearPhotoCache();

                    for (int i = 0; i < uploadedNames.size(); i++) {
                        names += uploadedNames.get(i) + ",";
                    }
                    // Drops the trailing comma, so names a and b become "a,b," and then "a,b".
                    names = names.substring(0, names.length() - 1);
                    notifyUploadedImages(names);
                    return;
                }
                String path = ImageUtils.encodedThumbs.get(uploadIndex);
                uploadFile(path);
                break;
            }
            case TaskType_UserChangeStu: {

                JSONObject userInfo = UserSession.getInstance(GoodsDetailActivity.this).getInfo();
                try {
                    JSONArray stu = json.optJSONArray("students");
                    // Marks the chosen student with default 1 and every other with 2, and stores
                    // the chosen student's school code as the session school id.
                    for (int i = 0; i < stu.length(); i++) {
                        JSONObject student = stu.optJSONObject(i);
                        if (student.optInt("userid") == userId) {
                            student.put("default", 1);
                            UserSession.getInstance(GoodsDetailActivity.this).setSchoolId("" + student.optString("school_code"));
                        } else {
                            student.put("default", 2);
                        }
                    }
                    // The reply's students, app_config and school_code replace those in the cached
                    // user info, which saveUserInfo then persists.
                    userInfo.putOpt("students", stu);
                    userInfo.putOpt("app_config", json.optJSONObject("app_config"));
                    userInfo.putOpt("school_code", json.optString("school_code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UserSession.getInstance(GoodsDetailActivity.this).saveUserInfo(userInfo);
                // The VOD config request is sent with no callback, so its reply is not handled
                // here.
                UserSession.getInstance(activityContext).executeTask(UserSession.buildVodConfigParams(), null);
                startShipSelectAddress(UserSession.getInstance(GoodsDetailActivity.this).getSchoolCode());
                break;
            }
            case TaskType_Get_Goods_Url: {
                // Loads the returned data.url, uses data.goods_name as the title, and only now
                // reveals the buy button.
                String urlTemp = json.optJSONObject("data").optString("url");
                webView.loadUrl(urlTemp);
                ((TextView) findViewById(R.id.navbar_top_title)).setText(json.optJSONObject("data").optString("goods_name"));
                findViewById(R.id.buy_layout).setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    public void uploadPhotos() {

        // The Handler is built on the calling thread. Message 2 shows the finish-loading dialog, 1
        // starts the uploads, and 3 closes the dialog after a failure.
        final Handler uploadHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(GoodsDetailActivity.this, "upload", Toast.LENGTH_LONG).show();
                        beginUpload();
                        break;

                    case 2:
                        showLoadingDialog(DIALOG_LOADING_FINISH);
                        break;

                    case 3:
                        removeDialog(DIALOG_LOADING_FINISH);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {

                Message msg = new Message();
                msg.what = 2;
                uploadHandler.sendMessage(msg);

                // Decodes the paths from lastRotation up to the end of selectedPaths, so paths
                // processed in an earlier batch are skipped.
                while (ImageUtils.lastRotation != ImageUtils.selectedPaths.size()) {

                    try {
                        String path = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);
                        boolean fromCamera = false;
                        // A path equal to photoPath, ignoring case, is decoded as a camera shot.
                        if (path.equalsIgnoreCase(photoPath)) {
                            fromCamera = true;
                        }

                        Bitmap bmp = ImageUtils.decodeScaled(path, fromCamera);
                        if (imageItems == null) {
                            imageItems = new ArrayList<Object>();
                        }

                        ArrayList<Object> item = new ArrayList<Object>();
                        item.add(bmp);
                        item.add(path);
                        imageItems.add(item);

                        ImageUtils.bitmaps.add(bmp);
                        // The file id is the name without directory or extension; "/a/IMG_1.jpg"
                        // gives "IMG_1".
                        String fileId = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                        FileUtils.saveBitmap(bmp, "" + fileId);
                        ImageUtils.lastRotation++;

                    } catch (Exception e) {
                        e.printStackTrace();

                        Message msg2 = new Message();
                        msg2.what = 3;
                        uploadHandler.sendMessage(msg2);
                        return;
                    }

                }
                Message msg2 = new Message();
                msg2.what = 1;
                uploadHandler.sendMessage(msg2);
            }
        }).start();
    }

    public void notifyUploadedImages(String names) {
        // Escape characters that would break out of the quoted JavaScript string
        String escaped = names == null ? null : names.replace("\\", "\\\\").replace("'", "\\'");
        // Runs the page's setUploadImg function with the comma-joined names as one quoted string
        // argument.
        String js = String.format("javascript:setUploadImg('%s')", escaped);
        webView.loadUrl(js);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored; the returned data Intent is never read.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1001: {
                if (resultCode == 123) {
                    return;
                }

                // The camera shot's path is appended to the shared selection before decoding.
                ImageUtils.selectedPaths.add(photoPath);
                uploadPhotos();
                break;
            }
            case 1002: {
                // Album results are uploaded from the shared ImageUtils.selectedPaths list as it
                // stands; no paths are added here.
                uploadPhotos();
                break;
            }
        }
    }

    @Override
    public void onBtnBackClick(View view) {
        // Same navigation as the Back key: finish if MainActivity is in the task, else start it.
        if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
            finish();
        } else {
            Intent intent = new Intent(GoodsDetailActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupWebView looks up its views, and the WebView is set up
        // before the request whose reply loads the URL into it.
        setContentView(R.layout.activity_goods_detail);
        setupWebView();
        requestGoodsUrl(getIntent().getStringExtra("code"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Child views are removed before destroy; the shared photo state is then cleared.
            webView.removeAllViews();
            webView.destroy();
        }
        clearPhotoCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // Below SDK 11, timers are paused (this applies to every WebView in the process). When
            // finishing, the page is blanked and the content replaced, and onPause is called by
            // reflection; newer versions call webView.onPause directly.
            if (AndroidUtils.getSdkVersion() < 11) {
                webView.pauseTimers();
                if (isFinishing()) {
                    webView.loadUrl("about:blank");
                    setContentView(new FrameLayout(this));
                }
                callWebViewMethod("onPause");
            } else {
                webView.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Mirrors onPause: reflective onResume below SDK 11, a direct call otherwise.
            if (AndroidUtils.getSdkVersion() < 11) {
                callWebViewMethod("onResume");
            } else {
                webView.onResume();
            }

        }
    }
}
