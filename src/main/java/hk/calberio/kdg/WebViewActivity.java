/*
 * Hosts a WebView that shows either a URL or an HTML string taken from the launching Intent, and
 * turns page navigations into native actions. initWebView, run from onCreate, adds a language
 * query parameter to some configured URLs, sets up the WebView, and installs clients whose
 * shouldOverrideUrlLoading consumes every navigation: an image-upload request opens a picture
 * dialog, an openpush request shows login or push prompts, and the rest goes to CommonEventUtil.
 * Photos from the camera or album return through onActivityResult. uploadPendingPhotos decodes
 * them on a worker thread into the static lists in ImageUtils. startUploads and onTaskResult then
 * upload the encoded thumbnails one at a time and finally pass the joined server file names to the
 * page's setUploadImg function.
 */
package hk.calberio.kdg;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppState;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.widget.ColorProgressBar;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    /**
     * Null until initWebView runs, which is why the lifecycle methods check it before use.
     */
    protected WebView webView;
    private String url;
    /**
     * Set when a language parameter was added to the URL; onReceivedTitle then replaces the navbar
     * title with the page's own title.
     */
    private boolean languageAppended;
    private ColorProgressBar progressBar;
    /**
     * Created once on first use and reused for every later upload request from the page.
     */
    PictureDialog pictureDialog;
    /**
     * Each element is a two-item list holding a decoded bitmap and its source path, appended by
     * the decoding thread.
     */
    ArrayList<Object> uploadedImages = null;//批量上传图片
    /**
     * Absolute path of the file handed to the camera screen; onActivityResult adds it to the
     * selected paths, and decoding compares paths against it.
     */
    String photoPath;
    /**
     * Server-side names gathered from upload results, in the order the uploads finished.
     */
    ArrayList<String> uploadedNames;
    /**
     * Index into ImageUtils.encodedThumbs of the upload currently in flight.
     */
    int uploadIndex;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; any
     * lookup or invocation exception is swallowed, so an absent method makes this a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method targetMethod = WebView.class.getMethod(methodName);
            targetMethod.invoke(webView);
        } catch (Exception e) {
        }
    }

    /**
     * Resets the static selection state in ImageUtils: bitmaps are recycled before their list is
     * emptied, and each non-empty list is replaced by a new instance, so anyone still holding the
     * old reference keeps an empty list.
     */
    private void clearPhotoCache() {
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<String>();
        }
        if (ImageUtils.bitmaps.size() != 0) {
            for (Bitmap b : ImageUtils.bitmaps) {
                b.recycle();
            }
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<Bitmap>();
            System.gc();
        }
        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }
        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        // uploadPendingPhotos uses this as the index of the next selected path to decode, so
        // resetting it makes the next batch start from the first path.
        ImageUtils.lastRotation = 0;
        // showPictureDialog lowers this to 6 once the user picks a dialog item.
        ImageUtils.maxSelection = 9;

        FileUtils.clearCache();
    }

    /**
     * The navbar title comes from the "title" extra, and the "topbar_color" extra switches the
     * bar, back icon and title text to an alternate style.
     */
    private void initWebView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("title"));
        if (getIntent().getBooleanExtra("topbar_color", false)) {
            this.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#08b8bf"));
            this.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
            ((TextView)findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#ffffff"));
        }
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // A missing url extra becomes an empty string so the checks below cannot throw, and the
        // load step then falls back to the textHtml extra.
        if (url == null) {
            url = "";
        }

        // Exact matches on the conditions or help page get the language as the first query
        // parameter with "?", e.g. a help URL becomes help-URL?Accept-Language=<locale tag>; the
        // substring checks below append with "&" instead.
        if (url.equals(AppConfig.conditionsUrl) || url.equals(AppConfig.helpPageUrl)) {
            url += "?Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
            languageAppended = true;
        }
        if (url.contains(AppConfig.couponRuleSetUrl)){
            url += "&Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
            languageAppended = true;
        }
        if (url.contains(AppConfig.freightRulesUrl)){
            url += "&Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
            languageAppended = true;
        }
        // Grade analysis pages show a cross icon on the back button instead of the default.
        if (url.contains(AppConfig.gradeAnalysisUrl)){
            this.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_cross);
        }
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        // The wide viewport starts off and is switched on 500 ms later by the delayed runnable
        // below.
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        // 延迟启用宽视口
        Handler handler = new Handler();
        // The runnable is posted to the handler of the thread running onCreate, so the settings
        // change happens on the main thread after the first layout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setUseWideViewPort(true);
            }
        }, 500);

        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        try {
            // setLayerType is only called on API 11 and above; any exception is printed and the
            // WebView keeps its default layer type.
            if (AndroidUtils.getSdkVersion() >= 11) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown again whenever a new page starts reporting progress;
                // onPageFinished hides it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Without an added language parameter the title from the Intent stays in place.
                if(languageAppended && title!=null){
                    ((TextView)(findViewById(R.id.navbar_top_title))).setText(title);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            // Loading waits until the user answers the message dialog; the choice made there
            // decides whether the handler proceeds or cancels.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                showMsgDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        handler.proceed();//忽略ssl错误，继续加载页面
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                        handler.cancel();//取消加载页面
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
                Uri uri = Uri.parse(urlStr);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme.equalsIgnoreCase("localaccess")) {
                    Set<String> paramNames = uri.getQueryParameterNames();
                    if (paramNames != null) {
                        Logger.warnMessage("uri=" + uri);
                        if (host.equals("gotopage")) {
                            String type = uri.getQueryParameter("type");
                            if (type.equalsIgnoreCase("appuploadimg")) {
                                showPictureDialog();
                                return true;
                            }
                        }
                    }
                }

                // Guests (userRole 0) get the login dialog, while logged-in users see the push
                // dialog only when their push setting is 2; the URL is consumed in every case.
                if(urlStr.contains("openpush?")){
                    if(userRole == 0){
                        showLoginDialog();
                    }else{
                        int _is_open = UserSession.getInstance(activityContext).getPushSetting();
                        if(_is_open == 2){
                            showOpenPushDialog();
                        }
                    }
                    return true;
                }

                // All remaining URLs are delegated together with the WebView, and the WebView
                // itself loads nothing.
                CommonEventUtil.handleWebEvent(activityContext, view, urlStr, null);
                return true;
            }
        });
        String textHtml = intent.getStringExtra("textHtml");
        // A non-empty url wins over textHtml. URLs ending in .pdf, in any case, are wrapped in an
        // online document viewer URL rather than loaded directly.
        if ((url != null) && !url.equalsIgnoreCase("")) {
            if (url.toLowerCase().endsWith(".pdf")) {
                webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
            } else {
                webView.loadUrl(url);
            }
        } else if (textHtml != null) {
            // With a null base URL the string is rendered as UTF-8 HTML.
            webView.loadDataWithBaseURL(null, textHtml, "text/html", "UTF-8", null);
        }
    }

    private void showPictureDialog() {
        // The cache is cleared only when the dialog is first built; later calls just show the
        // existing dialog.
        if (pictureDialog == null) {
            //在启动拍照和从相册选择之前，需要清除之前的缓存
            clearPhotoCache();
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int menuItemId) {
                    // Set for every item, including cancel.
                    ImageUtils.maxSelection = 6;
                    switch (menuItemId) {
                        case R.id.dialog_item1://拍照
                            // Request codes 1001 for the camera and 1002 for the album are the
                            // ones onActivityResult switches on.
                            File pictureFile = FileHelper.createCameraImageFile(WebViewActivity.this);
                            photoPath = pictureFile.getAbsolutePath();
                            Intent cameraIntent = new Intent(WebViewActivity.this, Camera.class);
                            cameraIntent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            cameraIntent.putExtra("extra_output_file", photoPath);
                            startActivityForResult(cameraIntent, 1001);
                            break;
                        case R.id.dialog_item2://从相册中选择
                            Intent intent = new Intent(WebViewActivity.this, PhotoAlbumActivity.class);
                            startActivityForResult(intent, 1002);
                            break;
                        case R.id.dialog_item3://取消
                            pictureDialog.dismiss();
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * Builds the parameters for a POST upload task, named from the current time in milliseconds
     * plus ".jpg"; the result comes back to onTaskResult as TaskType_Uploadfile because this
     * activity is passed as the callback.
     */
    private void uploadFile(String encodedThumb) {
        HashMap<String, Object> uploadParams = new HashMap<String, Object>();
        uploadParams.put("taskType", ApiTask.TaskType.TaskType_Uploadfile);
        uploadParams.put("isPost", true);
        uploadParams.put("params_file", encodedThumb);
        uploadParams.put("params_fileName", new Date().getTime() + ".jpg");
        UserSession.getInstance(this).executeTask(uploadParams, this);
    }

    //客户端上传图片是通过循环执行上传文件任务的，直到所有图片都上传完成，才执行js里的回调函数
    private void startUploads() {
        // Names and index are reset so a new batch does not mix with the previous one. If
        // encodedThumbs is empty, no upload starts and the page receives no setUploadImg call.
        if (uploadedNames == null) uploadedNames = new ArrayList<>();
        uploadedNames.clear();
        uploadIndex = 0;

        if (ImageUtils.encodedThumbs != null && ImageUtils.encodedThumbs.size() > 0) {
            uploadFile(ImageUtils.encodedThumbs.get(uploadIndex));
        }
    }

    /**
     * 将选中的图片bitmap存入内存中。然后将图片上传到服务器
     */
    public void uploadPendingPhotos() {
        // The handler belongs to the thread that calls this method (the main thread when called
        // from onActivityResult), so message 1 starts uploads there. Message 2 shows the loading
        // dialog and message 3 removes it.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(WebViewActivity.this, "upload", Toast.LENGTH_LONG).show();
                        startUploads();
                        break;
                    case 2:
                        // 正在生成缩略图，弹框提示
                        showLoadingDialog(DIALOG_LOADING_FINISH);
                        break;
                    case 3:
                        // 移除缩略图生成过程中弹出的提示框
                        removeDialog(DIALOG_LOADING_FINISH);
                }

                super.handleMessage(msg);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 2;
                handler.sendMessage(m);
                Bitmap newbitmap = null;
                // lastRotation persists between calls, so only paths added since the last run are
                // decoded; each failure still advances it, which guarantees the loop ends.
                while (ImageUtils.lastRotation != ImageUtils.selectedPaths.size()) {
                    try {
                        String mPath = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);
                        // The second argument is true only for the camera's own file, compared
                        // case-insensitively.
                        newbitmap = ImageUtils.decodeScaled(mPath, (mPath.equalsIgnoreCase(photoPath)));
                        if (uploadedImages == null) {
                            uploadedImages = new ArrayList<>();
                        }

                        ArrayList<Object> pair = new ArrayList<Object>();
                        pair.add(newbitmap);
                        pair.add(mPath);
                        uploadedImages.add(pair);
                        ImageUtils.bitmaps.add(newbitmap);

                        // The cached file is named after the path's file name without extension,
                        // e.g. /dir/a.jpg gives "a". A path with no dot makes substring throw, and
                        // the catch treats it as a failed image.
                        FileUtils.saveBitmap(newbitmap, "" + mPath.substring(mPath.lastIndexOf("/") + 1, mPath.lastIndexOf(".")));
                        ImageUtils.lastRotation++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 跳过处理失败的图片
                        ImageUtils.lastRotation++;
                        Message failMsg = new Message();
                        failMsg.what = 3;
                        handler.sendMessage(failMsg);
                    }
                }
                // Sent after the loop whether or not images failed, so uploads always start once
                // decoding ends.
                Message m1 = new Message();
                m1.what = 1;
                handler.sendMessage(m1);
            }
        }).start();

    }

    /**
     * JSONObject.quote makes a JavaScript string literal, e.g. a,b becomes setUploadImg("a,b").
     * API 19 and above use evaluateJavascript, and older versions load a javascript: URL.
     */
    public void notifyUploadedImages(String filenames) {
        String script = "setUploadImg(" + JSONObject.quote(filenames) + ")";
        if (AndroidUtils.getSdkVersion() >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picker results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1001: {
                if (resultCode == 123) {
                    return;
                } else {
                    // Album results add nothing here; decoding picks up whatever
                    // ImageUtils.selectedPaths holds beyond lastRotation.
                    ImageUtils.selectedPaths.add(photoPath);
                }
                uploadPendingPhotos();
                break;
            }
            case 1002: {
                uploadPendingPhotos();
                break;
            }
        }

    }

    @Override
    public void onBtnBackClick(View view) {
        // Back first steps through the page history, and leaves the screen only when there is
        // none.
        if (webView.canGoBack()){
            webView.goBack();
        }
        else super.onBtnBackClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed before the photo cache is cleared and its bitmaps recycled.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        clearPhotoCache();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            // Below API 11, timers are paused, a finishing screen loads a blank page and swaps in
            // an empty layout, and onPause is called reflectively. Newer versions call it
            // directly.
            if (AndroidUtils.getSdkVersion() < 11) {
                webView.pauseTimers();
                if (isFinishing()) {
                    webView.loadUrl("about:blank");
                    setContentView(new FrameLayout(this));
                }
                invokeWebViewMethod("onPause");
            } else {
                webView.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            if (AndroidUtils.getSdkVersion() < 11) {
                invokeWebViewMethod("onResume");
            } else {
                webView.onResume();
            }
        }
    }

    /**
     * Shows a centered dialog 270 dp wide. Confirm sends two tasks, a daily-setting change with
     * false and push status 1, whose results arrive in onTaskResult.
     */
    public void showOpenPushDialog(){
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.dialog_open_push, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSession.getInstance(activityContext).executeTask(UserSession.buildDailySettingParams(false), WebViewActivity.this);
                UserSession.getInstance(activityContext).executeTask(UserSession.buildPushStatusParams(1), WebViewActivity.this);
                dialog.dismiss();
            }
        });

        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dipToPx(this, 270.0F), Gravity.CENTER);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        // A null or Error result ends handling for every task type except uploads, so a failed
        // upload still advances to the next thumbnail and adds no name. E.g. three thumbnails with
        // the second failing give "n1,n3".
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);//任务结果返回的过程中，移除弹出框

        if (result == null) {
            if (taskType != ApiTask.TaskType.TaskType_Uploadfile) {
                removeDialog(DIALOG_LOADING_FINISH);
                return;
            }
        }

        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            if (taskType != ApiTask.TaskType.TaskType_Uploadfile) {
                removeDialog(DIALOG_LOADING_FINISH);
                return;
            }
        }

        JSONObject resultObj = null;
        if (result instanceof JSONObject)
            resultObj = (JSONObject) result;

        switch (taskType) {
            case TaskType_Uploadfile:
                if (resultObj != null) {
                    if (uploadedNames == null)
                        uploadedNames = new ArrayList<>();
                    uploadedNames.add(resultObj.optString("name"));
                }

                uploadIndex++;
                // Past the last thumbnail the photo cache is cleared (uploadedNames is not part of
                // it), the names are comma-joined, and the trailing comma is dropped. An empty
                // list stays "".
                if (uploadIndex > ImageUtils.encodedThumbs.size() - 1) {
                    removeDialog(DIALOG_LOADING_FINISH);
                    clearPhotoCache();
                    String completefiles = "";
                    for (int i1 = 0; i1 < uploadedNames.size(); i1++)
                        completefiles = completefiles + uploadedNames.get(i1) + ",";
                    notifyUploadedImages(completefiles.isEmpty() ? "" : completefiles.substring(0, completefiles.length() - 1));
                } else {
                    uploadFile(ImageUtils.encodedThumbs.get(uploadIndex));
                }
                break;
            // Marks close_daily as "2" in the stored user info, clears the first-community-push
            // flag for the logged-in user, and submits daily interests behind a loading dialog
            // when the config has any.
            case TaskType_GetDailySetting:
                JSONObject info = UserSession.getInstance(activityContext).getInfo();
                try {
                    info.optJSONObject("user").put("close_daily", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UserSession.getInstance(activityContext).saveUserInfo(info);

                FirstUse firstUse22 = new AppState().getFirstUse(this, UserSession.getInstance(this).getLoginUserId());
                firstUse22.firstCommunityPush = false;
                new AppState().saveFirstUse(this, firstUse22);
                
                if(UserSession.getInstance(this).getDailyConfig().isHasDailyInterested()){
                    showLoadingDialog(DIALOG_LOADING);
                    UserSession.getInstance(this).executeTask(UserSession.buildDailyInterestSubmitParams(), this);
                }
                break;
            default:
                break;
        }
    }
}
