/*
 * Shows the detail page of a community activity or course. The id and page type come from intent
 * extras or from a coursedetail deep link, and a detail request is sent for them. onTaskResult
 * then stores the returned JSON, fills the native author header and bottom bar, and only after
 * that sets up the X5WebView and loads the page's h5_details address. Links tapped inside the page
 * never navigate the WebView itself: shouldOverrideUrlLoading turns them into app screens,
 * main-tab switches, API requests or an outside viewer. The page calls back through the JsBridge
 * object, while the activity calls page functions through javascript: URLs. activityData and
 * createUser are shared state filled by the detail response and edited in place when a collect or
 * follow request succeeds.
 */
package hk.calberio.kdg.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.Payment.BankCardActivity;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.community.growth.GrowthDetailActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.CommentWebActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.eshop.widget.SignupDialogFragment;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.share.ShareMenu;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.KeyboardHeightWatcher;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.X5WebView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程 活动 详情
 */
public class ActivityClassDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the tag ladder screen opened by getTagLevel. When any result comes back
     * with this code, onActivityResult asks the page to reload its ladder through getLadderList(),
     * whatever the result code was.
     */
    private static final int REQUEST_REFRESH_LADDER = 101;
    /**
     * Request code for the all-comments screen opened by goToAllComment. On return the page's
     * initComment() is called so that new comments show up.
     */
    private static final int REQUEST_COMMENT = 102;

    /**
     * Values of pageType. They choose the detail request, the collect request and the "source"
     * extra passed to the growth screen. The default of 0, or any other value, makes loadDetail
     * show an error toast instead of sending a request.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_COURSE = 2;

    /**
     * Detail JSON from the server. It is null until the detail response arrives, so the methods
     * that read it first check for null or run only after that point. Its "collected" field is
     * flipped locally after a successful collect request.
     */
    JSONObject activityData;

    private TextView authorNameTv;
    private TextView createTimeTv;
    private LinearLayout bottomLayout;
    private TextView commentNumTv;
    private TextView commentTv;
    private RelativeLayout commentLayout;
    private LinearLayout channelLayout;
    private LinearLayout collectLayout;
    private LinearLayout watchLayout;
    private LinearLayout shareLayout;
    private LinearLayout likeLayout;
    private TextView bookmarkRightBtn;
    private ShareMenu shareHelper;
    /**
     * The "create_user" object inside activityData. Its "followed" field is rewritten locally
     * after a follow request succeeds, and updateFollowState reads it back.
     */
    private JSONObject createUser;
    private ImageView authorHeadImg;
    private LinearLayout followLayout;
    private ImageView collectImg;
    private TextView collectTv;
    private TextView watchTv;
    private ProgressBar progressBar;

    /**
     * Read from the "pageType" extra in initIntentData, after a deep link may have rewritten that
     * extra.
     */
    private int pageType;
    /**
     * Id of the activity or course. It is used for the detail request, for tracking and for the
     * growth screen's source_id.
     */
    private String sourceId;
    /**
     * Assigned only by setupWebView, which runs when the detail response arrives. Until then it is
     * null, which is why onDestroy, onKeyDown and onNewIntent check it before use.
     */
    private X5WebView webView;
    /**
     * Filled by the sponsor-check response. It stays false until that response arrives, so an
     * earlier tap on the author opens the merchants page.
     */
    private boolean isSponsor;

    /**
     * Builds the launch intent for this screen. jsData is stored as a JSON string and is skipped
     * when it is null; this class itself reads back only "id" and "pageType".
     */
    public static Intent createIntent(Context context, String id, JSONObject jsData, int type) {
        Intent in = new Intent(context, ActivityClassDetailActivity.class);
        in.putExtra("id", id);
        if (jsData != null) {
            in.putExtra("jsData", jsData.toString());
        }
        in.putExtra("pageType", type);
        return in;
    }

    /**
     * A deep link whose host is coursedetail, compared without regard to case, is turned into
     * ordinary extras. For example, a link with courseid=42&type=2 becomes id "42" and pageType 2.
     * A missing, empty or non-numeric type becomes 0, which loadDetail later rejects. Links with
     * any other host leave the existing extras as they are.
     */
    private void initIntentData() {
        if (getIntent().getData() != null) {
            if(getIntent().getData().getHost().equalsIgnoreCase("coursedetail")){
                Uri uri = getIntent().getData();
                getIntent().putExtra("id", uri.getQueryParameter("courseid"));
                int type = 0;
                try {
                    type = Integer.parseInt(TextUtils.isEmpty(uri.getQueryParameter("type"))?"0":uri.getQueryParameter("type"));
                } catch (NumberFormatException e) {
                    type = 0;
                }
                getIntent().putExtra("pageType",type);
                // Called only on the deep-link path, after the extras have been rewritten.
                checkLockScreen();
            }
        }
        // Read after the rewrite above, so values from a deep link override the extras the intent
        // was started with.
        pageType = getIntent().getIntExtra("pageType", 0);
        sourceId = getIntent().getStringExtra("id");
    }

    /**
     * Runs once per detail response, from onTaskResult. It installs the navigation client, the
     * chrome client, the settings and the JS bridge before loadUrl is called there.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = (X5WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Undoes what shouldOverrideUrlLoading set before a navigation. Once a page has
                // finished, cached content is preferred again and network images are unblocked, so
                // images that were held back now load.
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                view.getSettings().setBlockNetworkImage(false);
                getProgressBar(ActivityClassDetailActivity.this).setVisibility(View.GONE);
                // First calls the page's own imgHolder() function, then injects the img_click.js
                // asset, which sends image taps to JsBridge.openImage.
                getWebView(ActivityClassDetailActivity.this).loadUrl("javascript:imgHolder()");
                applyImageScript(ActivityClassDetailActivity.this, view);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // On an SSL error the load waits for the user. Confirming the dialog calls proceed
                // and the other callback calls cancel; exactly one of the two should run.
                showMsgDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        handler.proceed();
                    }
                }, () -> handler.cancel());
            }

            // Adds nothing of its own; every request gets the default handling.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }


            // Routes each tapped URL by substring checks in a fixed order, and the first match
            // wins. Every branch ends in return true, so the WebView never follows a link itself,
            // even when no case matches.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Blocks network images and turns off the cache before the URL is handled;
                // onPageFinished turns both back the next time a page finishes.
                view.getSettings().setBlockNetworkImage(true);
                //在重定向之前设置缓存模式
                view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                //处理router
                if(url.contains("transfer?")){
                    String type = MiscUtils.extractUrlParam(url,"type");
                    String id = MiscUtils.extractUrlParam(url,"id");
                    Intent intent = null;
                    switch (type){
                        case "1":
                            intent = DailyArticleDetailActivity.createIntent(activityContext,null,id);
                            break;
                        case "3":
                            intent = DailyTopicDetailActivity.createIntentWithId(activityContext,null,id);
                            break;
                        case "4":
                            intent = ActivityClassDetailActivity.createIntent(activityContext,id,null,TYPE_ACTIVITY);
                            break;
                        case "5":
                            intent = ActivityClassDetailActivity.createIntent(activityContext,id,null,TYPE_COURSE);
                            break;
                        case "6":
                            intent = new Intent(activityContext,EShopGoodsDetailActivity.class);
                            intent.putExtra("id",id);
                            break;
                        // Types 7 to 9 need a non-empty id. They show the loading dialog and send
                        // a request with this activity as listener; onTaskResult removes the
                        // dialog whatever comes back.
                        case "7":
                            if(!TextUtils.isEmpty(id)){
                                showLoadingDialog(DIALOG_LOADING);
                                HashMap<String,Object> hashMap = TaskParams.buildEShopChannelDataParams(id);
                                TaskParams.getInstance(activityContext).executeTask(hashMap, ActivityClassDetailActivity.this);
                            }
                            break;
                        case "8":
                            if(!TextUtils.isEmpty(id)){
                                showLoadingDialog(DIALOG_LOADING);
                                HashMap<String,Object> hashMap = TaskParams.buildBaseGoodsTypesParams(id);
                                TaskParams.getInstance(activityContext).executeTask(hashMap, ActivityClassDetailActivity.this);
                            }
                            break;
                        case "9":
                            if(!TextUtils.isEmpty(id)){
                                showLoadingDialog(DIALOG_LOADING);
                                HashMap<String,Object> hashMap = TaskParams.buildGoodsTypesParams(id);
                                TaskParams.getInstance(activityContext).executeTask(hashMap, ActivityClassDetailActivity.this);
                            }
                            break;
                        default:
                    }

                    if(intent!= null){
                        startActivity(intent);
                    }

                    return true;
                }else if(url.contains("openpush?")){//查看推送
                    if(userRole == 0){
                        showLoginDialog();
                    } else {
                        if (TaskParams.getInstance(activityContext).getPushSetting()==2) {
                            showOpenPushDialog();
                        }
                    }
                    return true;

                }else if(url.contains("paycentre?")){
                    if(userRole != 0){
                        Intent intent = null;
                        String area = MiscUtils.extractUrlParam(url,"winindex");
                        switch (area){
                            case "1":
                                intent = new Intent(activityContext,PaymentActivity.class);
                                intent.putExtra("currentItem",1);
                                break;
                            case "2":
                                intent = new Intent(activityContext,PaymentActivity.class);
                                intent.putExtra("currentItem",0);
                                break;
                            case "3":
                                intent = new Intent(activityContext,PaymentActivity.class);
                                intent.putExtra("currentItem",2);
                                break;
                            case "4":
                                intent = new Intent(activityContext,PaymentActivity.class);
                                intent.putExtra("currentItem",3);
                                break;
                            case "5":
                                intent = new Intent(activityContext,BankCardActivity.class);
                                break;

                        }

                        if(intent != null){
                            startActivity(intent);
                        }
                       return true;

                    }else {
                        showLoginDialog();
                        return true;
                    }
                }

                // The next three checks switch the main screen to tab 0, 3 or 4 if MainActivity is
                // still running. In all three, every activity except the main one is then
                // finished, even when MainActivity was not found.
                if (url.contains("calberio/community")) {
                    MainActivity act = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                    if (act != null) {
                        act.onTabSelected(0, 0);
                    }

                    CalberioApp.getInstance().finishAllExceptMain();
                    return true;
                }
                if (url.contains("calberio/daily")) {
                    MainActivity act = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                    if (act != null) {
                        act.onTabSelected(3, 0);
                    }

                    CalberioApp.getInstance().finishAllExceptMain();
                    return true;
                }
                if (url.contains("calberio/mycentre")) {
                    MainActivity act = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                    if (act != null) {
                        act.onTabSelected(4, 0);
                    }

                    CalberioApp.getInstance().finishAllExceptMain();
                    return true;
                }
                // winindex 1 to 4 becomes sub-item 0 to 3 on tab 1; any other value keeps 0.
                // Unlike the tab checks above, the other activities are finished only when a
                // MainActivity instance was found.
                if (url.contains("plaza?")) {
                    MainActivity act;
                    int currentItem = 0;
                    Activity activity = CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                    String area = MiscUtils.extractUrlParam(url,"winindex");
                    switch (area){
                        case "1":
                            currentItem = 0;
                            break;
                        case "2":
                            currentItem = 1;
                            break;
                        case "3":
                            currentItem = 2;
                            break;
                        case "4":
                            currentItem = 3;
                            break;
                    }
                    if (activity != null && (activity instanceof MainActivity)) {
                        act = (MainActivity) activity;
                        act.onTabSelected(1, currentItem);

                        CalberioApp.getInstance().finishAllExceptMain();
                    }
                    return true;
                }
                // Always opens the login screen in switch-account mode. usertype 1, 2, 3 or 5 is
                // passed on as "identify", and any other value leaves that extra out.
                if (url.contains("login?")) {
                    Intent intent = new Intent(activityContext, LoginActivity.class);
                    intent.putExtra("isSwitchAccount", true);
                    String param = MiscUtils.extractUrlParam(url, "usertype");
                    switch (param) {
                        case "1":
                            intent.putExtra("identify", 1);
                            break;
                        case "2":
                            intent.putExtra("identify", 2);
                            break;
                        case "3":
                            intent.putExtra("identify", 3);
                            break;
                        case "5":
                            intent.putExtra("identify", 5);
                            break;
                    }
                    startActivity(intent);
                    return true;
                }
                // This match is on a plain substring, so any URL containing "enroll" anywhere
                // opens parent registration before the generic web check below is reached.
                if (url.contains("enroll")) {
                    Intent intent = new Intent(activityContext, ParentRegisterActivity.class);
                    startActivity(intent);
                    return true;
                }
                // Plain web URLs open in the app's own WebViewActivity when inappwebview=1, and in
                // the system handler for ACTION_VIEW otherwise. URLs that are not web URLs, such
                // as custom schemes, reach no branch and are simply consumed by the final return
                // true.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    Uri purchaseURI = Uri.parse(url);
                    String openInWebView = MiscUtils.extractUrlParam(url, "inappwebview");
                    if (!TextUtils.isEmpty(openInWebView) && openInWebView.equals("1")) {
                        Intent intent = new Intent(activityContext, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(purchaseURI);
                        startActivity(intent);
                    }

                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // State for fullscreen video: the player view, the container it replaced, and the
            // callback that must be told when fullscreen ends.
            View customView;
            View contentView;
            CustomViewCallback customViewCallback;
            @Override
            public void onHideCustomView() {
                if(customViewCallback != null){
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }

                if(customView != null){
                    ViewGroup elementParent = (ViewGroup) customView.getParent();
                    elementParent.removeView(customView);
                    elementParent.addView(contentView);
                }


            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            // Shows the bar and updates it on every progress step, then hides it at 100.
            // onPageFinished hides it as well.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                getProgressBar(ActivityClassDetailActivity.this).setVisibility(View.VISIBLE);
                getProgressBar(ActivityClassDetailActivity.this).setProgress(newProgress);
                if (newProgress == 100) {
                    getProgressBar(ActivityClassDetailActivity.this).setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            // Enters fullscreen by putting the page's view in place of the web_filechooser
            // container inside the same parent. The view, the container and the callback are kept
            // so that onHideCustomView can reverse the swap.
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

                FrameLayout fullscreenContainer = (FrameLayout) findViewById(R.id.web_filechooser);
                ViewGroup elementParent = (ViewGroup) fullscreenContainer.getParent();
                elementParent.removeView(fullscreenContainer);
                elementParent.addView(view);
                customView = view;
                contentView = fullscreenContainer;
                customViewCallback = callback;
            }
        });

        // Zoom is switched on here but switched off again further down, so the final state has no
        // zoom at all.
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // The WebView databases and geolocation data are stored in directories private to the app.
        String dir = this.getDir("databases", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(dir);
        settings.setGeolocationDatabasePath(getDir("geolocation", 0).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Exposes JsBridge to page scripts under the name imagelistner. Only its
        // @JavascriptInterface methods can be called from JS.
        webView.addJavascriptInterface(new JsBridge(activityContext,webView), "imagelistner");

        // These calls come after the zoom settings above and override them.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        // Sets up the cookie sync manager and then runs a sync.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

    }

    /**
     * Does nothing until the detail has loaded. The pageType picks the activity or the course
     * collect request, and the response flips "collected" in onTaskResult.
     */
    private void toggleCollect() {
        if(activityData == null) return;
        showLoadingDialog(DIALOG_LOADING);
        if(pageType == TYPE_ACTIVITY){
            HashMap<String,Object> map = TaskParams.buildCollectActivityParams(activityData.optString("id"));
            TaskParams.getInstance(this).executeTask(map,this);
        }
        if(pageType == TYPE_COURSE){
            HashMap<String,Object> map = TaskParams.communityCollectParams(activityData.optString("id"));
            TaskParams.getInstance(this).executeTask(map,this);
        }
    }

    /**
     * Sends the detail request that the rest of the screen waits on. When the page type is neither
     * activity nor course, the loading dialog is removed at once and an error toast is shown.
     */
    private void loadDetail(String id) {
        showLoadingDialog(DIALOG_LOADING);
        if(pageType == TYPE_ACTIVITY){
            HashMap<String,Object> map = TaskParams.communityActivityDetailParams(id);
            TaskParams.getInstance(this).executeTask(map,this);
        }else if(pageType == TYPE_COURSE){
            HashMap<String,Object> map = TaskParams.communityCurriculumDetailParams(id);
            TaskParams.getInstance(this).executeTask(map,this);
        }else {
            removeDialog(DIALOG_LOADING);
            ToastUtils.showToastMessage("頁面類型錯誤");
        }
    }

    /**
     * Sends a follow request for the creator's id. onTaskResult flips "followed" when a JSON
     * response comes back.
     */
    private void toggleFollow() {
        if(createUser == null){
            return;
        }
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String,Object> map = TaskParams.dailyFavSubmitUserParams(createUser.optString("id"));
        TaskParams.getInstance(this).executeTask(map,this);

    }

    /**
     * Checks whether the creator is a sponsor, without a loading dialog. The result sets
     * isSponsor, which openAuthorPage reads.
     */
    private void loadCreatorInfo() {
        if(createUser == null){
            return;
        }
        HashMap<String,Object> map = TaskParams.sponsorCheckParams(createUser.optString("id"));
        TaskParams.getInstance(this).executeTask(map,this);
    }

    /**
     * Only a "collected" value of 1 shows the on state. 2, as written by the local toggle, a
     * missing field (read as 0) or any other value shows the off state.
     */
    private void updateCollectState() {
        if(activityData == null){
            return;
        }
        if(activityData.optInt("collected") == 1){
            collectImg.setImageResource(R.drawable.icon_bookmark_collect_on);
            collectTv.setText(R.string.collected);
        }else {
            collectImg.setImageResource(R.drawable.icon_bookmark_collect_off);
            collectTv.setText(R.string.collect);
        }
    }

    /**
     * Builds the native parts around the web content from activityData. Courses also get the
     * comment input and the count badge. The creator block, read count, follow state and collect
     * state are filled only when createUser exists, because the method returns early otherwise.
     */
    private void showDetail() {


        if(activityData == null){
            return;
        }

        if (pageType == TYPE_COURSE) {
            commentTv.setOnClickListener(this);
            commentLayout.setVisibility(View.VISIBLE);
            commentLayout.setOnClickListener(this);
            setCommentCount(activityData.optInt("comment_num"));
        }

        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.shadow_layout).setVisibility(View.VISIBLE);

        // Activities whose activity_type is not 1 swap like and share for the sign-up button. That
        // button is drawn orange when activityPeriodList is present, which is also the only case
        // in which onClick opens the sign-up dialog, and grey when it is not.
        if(pageType == TYPE_ACTIVITY&& activityData.optInt("activity_type") != 1){
            likeLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
            bookmarkRightBtn.setVisibility(View.VISIBLE);
            // 25dp converted to pixels, used for every entry of the eight-value radius array given
            // to the gradient.
            int radius = DensityUtils.dipToPx(ActivityClassDetailActivity.this, 25.0F);
            if(activityData.has("activityPeriodList")){
                bookmarkRightBtn.setBackground(ShapeDrawables.createColorGradient(new int[]{0xFFEF9420, 0xFFE88406}, new float[]{radius, radius, radius, radius, radius, radius, radius, radius}));

            }else {
                bookmarkRightBtn.setBackground(ShapeDrawables.createColorGradient(new int[]{0xFF9B9B9B, 0xFF646464}, new float[]{radius, radius, radius, radius, radius, radius, radius, radius}));

            }

            findViewById(R.id.channel_line).setVisibility(View.VISIBLE);
            findViewById(R.id.collect_line).setVisibility(View.VISIBLE);
        }else {
            likeLayout.setVisibility(View.GONE);
            bookmarkRightBtn.setVisibility(View.GONE);
        }

        if(createUser == null){
            return;
        }
        ImageLoaderHelper.displayByType(createUser.optString("head_img"), authorHeadImg, 3);
        authorNameTv.setText(createUser.optString("name"));
        createTimeTv.setText(MiscUtils.formatRelativeDay(this, activityData.optString("publish_time")));
        // An empty read_count, which also covers a missing field, is shown as "0".
        watchTv.setText(TextUtils.isEmpty(activityData.optString("read_count")) ? "0" : activityData.optString("read_count"));
        updateFollowState();
        updateCollectState();

    }

    /**
     * A "followed" value of "1", compared without regard to case, shows the followed style. Every
     * other value shows the follow button style.
     */
    private void updateFollowState() {
        if(createUser == null){
            return;
        }
        if (createUser.optString("followed").equalsIgnoreCase("1")) {
            ((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_followed);
            ((ImageView) findViewById(R.id.follow_img)).setImageResource(R.drawable.icon_follow_mer_on);
            ((TextView) findViewById(R.id.follow_tv)).setTextColor(Color.parseColor("#E99D3D"));
            followLayout.setBackground(ShapeDrawables.createStrokedDrawable(this, 50, 0, Color.parseColor("#E99D3D"), 1));

        } else {
            ((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_follow);
            ((ImageView) findViewById(R.id.follow_img)).setImageResource(R.drawable.icon_follow_mer_off);
            ((TextView) findViewById(R.id.follow_tv)).setTextColor(Color.WHITE);
            followLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E99D3D"), 50));

        }
    }

    /**
     * Hands the whole detail JSON to the sign-up dialog fragment.
     */
    private void showSignUpDialog() {
        SignupDialogFragment.newInstance(activityData).show(getSupportFragmentManager(), "signUpDialog");
    }

    /**
     * Fills the share menu from the given JSON. The cover of the first entry in "imgs" is used
     * only when that array exists and is not empty.
     */
    private void shareContent(JSONObject data) {
        ShareMenu shareHelper = new ShareMenu(this);
        shareHelper.setContent(data.optString("title"));
        shareHelper.setTitle(data.optString("share_content"));
        if(data.optJSONArray("imgs") != null &&  data.optJSONArray("imgs").length() >0){
            shareHelper.setImageUrl(data.optJSONArray("imgs").optJSONObject(0).optString("cover"));
        }
        shareHelper.setUrl(data.optString("share_url"));
        shareHelper.showWebViewMenu();
    }

    /**
     * Looks up the views, which is why it must run after setContentView, and wires their clicks to
     * onClick. The watch row starts hidden, and the follow button gets its outlined look before
     * the real follow state is known.
     */
    private void initView() {
        authorHeadImg = (ImageView) findViewById(R.id.author_head_img);
        authorNameTv = (TextView) findViewById(R.id.author_name_tv);
        createTimeTv = (TextView) findViewById(R.id.create_time_tv);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        commentNumTv = (TextView) findViewById(R.id.comment_num_tv);
        commentNumTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F7598F"), 20));
        commentTv = (TextView) findViewById(R.id.comment_tv);
        commentTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F8F8F8"), 40));


        commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        channelLayout = (LinearLayout) findViewById(R.id.channel_layout);
        collectLayout = (LinearLayout) findViewById(R.id.collect_layout);
        watchLayout = (LinearLayout) findViewById(R.id.watch_layout);
        likeLayout = (LinearLayout) findViewById(R.id.like_layout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        bookmarkRightBtn = (TextView) findViewById(R.id.bookmark_right_btn);


        channelLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        watchLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        bookmarkRightBtn.setOnClickListener(this);
        watchLayout.setVisibility(View.GONE);

        followLayout = (LinearLayout) findViewById(R.id.follow_btn);
        followLayout.setOnClickListener(this);
        followLayout.setBackground(ShapeDrawables.createStrokedDrawable(this, 50, 0, Color.parseColor("#E99D3D"), 1));


        collectImg = (ImageView) findViewById(R.id.collect_img);
        collectTv = (TextView) findViewById(R.id.collect_tv);
        watchTv = (TextView) findViewById(R.id.watch_tv);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
    }


    /**
     * The asset's text is handed to loadUrl unchanged, so the file has to hold something loadUrl
     * can run, such as a javascript: URL.
     */
    private void injectImageScript(WebView view) {
        final String javaScript = AndroidUtils.readAssetFile(activityContext, "img_click.js");
        view.loadUrl(javaScript);
    }


    /**
     * This and the static helpers below give the anonymous classes and JsBridge access to private
     * fields and methods of the given instance.
     */
    static int getPageType(ActivityClassDetailActivity activityClassDetailActivity) {
        return activityClassDetailActivity.pageType;
    }

    static X5WebView getWebView(ActivityClassDetailActivity activityClassDetailActivity) {
        return activityClassDetailActivity.webView;
    }

    static ProgressBar getProgressBar(ActivityClassDetailActivity activityClassDetailActivity) {
        return activityClassDetailActivity.progressBar;
    }

    static String getSourceId(ActivityClassDetailActivity activityClassDetailActivity) {
        return activityClassDetailActivity.sourceId;
    }

    static LinearLayout getBottomLayout(ActivityClassDetailActivity activityClassDetailActivity) {
        return activityClassDetailActivity.bottomLayout;
    }

    static void applyImageScript(ActivityClassDetailActivity activityClassDetailActivity, WebView view) {
        activityClassDetailActivity.injectImageScript(view);

    }

    static void shareViaBridge(ActivityClassDetailActivity activityClassDetailActivity, JSONObject activityData) {
        activityClassDetailActivity.shareContent(activityData);
    }


    public class JsBridge {
        private Context context;
        X5WebView webView ;
        /**
         * 与js交互时用到的方法，在js里直接调用的
         */
        @JavascriptInterface
        public void openImage(String img,String imgUrls) {
            // img is the tapped image's index and imgUrls a comma-separated list. For example, "2"
            // with "a,b,c" opens the viewer on the third URL. An empty list or a negative index
            // returns early, and an index at or past the end of the list shows nothing.
            int index = Integer.parseInt(img);
            if(imgUrls == null || imgUrls.length() == 0|| index < 0){
                return;
            }
            final String[] urls = imgUrls.split(",");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(index<urls.length){
                        PhotoViewPopup popup = new PhotoViewPopup(activityContext, index);
                        popup.setUrls(urls);
                        popup.show(webView);
                    }
                }
            });



        }

        /**
         * Keeps the context and the WebView; openImage uses the WebView as the anchor for the
         * popup.
         */
        public JsBridge(Context context, X5WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        /**
         * Turns the page's tag data into the level list that GrowthDetailActivity expects. A
         * "whole level" tag is put in front of each level's tags, the level to open is chosen, and
         * its checked tag is marked. The screen is started for a result so that the ladder
         * refreshes on return.
         */
        @JavascriptInterface
        public void getTagLevel(final String json) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        JSONObject object = new JSONObject(json);
                        Intent intent = new Intent(activityContext, GrowthDetailActivity.class);

                        JSONArray data = new JSONArray();

                        JSONArray jsonArray = object.optJSONArray("data");

                        if (TaskParams.isChineseLocale(activityContext)) {
                            intent.putExtra("title", object.optString("tag_Class_NameZh"));
                        } else {
                            intent.putExtra("title", object.optString("tag_Class_NameEn"));
                        }
                        intent.putExtra("tagClassGroupId", object.optString("tagClassGroupId"));
                        intent.putExtra("tagClassId", object.optString("tagClassId"));

                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                JSONObject wholeLevelTag = new JSONObject();
                                wholeLevelTag.put("id", jsonObject.optString("allChildTagId"));
                                wholeLevelTag.put("nameZh", jsonObject.optString("skillLevelNameZh"));
                                wholeLevelTag.put("nameEn", jsonObject.optString("skillLevelNameEn"));
                                wholeLevelTag.put("contentNum", jsonObject.optString("contentNum"));

                                // The whole-level count is the sum of the level's tag "num"
                                // values. Tags with 3 and 4 give "7", and a sum of 0 gives an
                                // empty string instead of "0".
                                int totalNum = 0;
                                if (jsonObject.optJSONArray("tags") != null) {
                                    for (int j = 0; j < jsonObject.optJSONArray("tags").length(); j++) {
                                        totalNum = totalNum + jsonObject.optJSONArray("tags").optJSONObject(j).optInt("num");
                                    }
                                }
                                wholeLevelTag.put("num", totalNum == 0 ? "" : totalNum + "");
                                JSONArray tags = new JSONArray();
                                tags.put(wholeLevelTag);
                                JSONArray levelTags = jsonObject.optJSONArray("tags");
                                // The synthetic tag always sits at index 0, followed by the
                                // level's own tags in their original order. The level's "tags"
                                // array is then replaced by this new one.
                                for (int o = 0; levelTags != null && o < levelTags.length(); o++) {
                                    tags.put(levelTags.optJSONObject(o));
                                }
                                jsonObject.put("tags", tags);
                                data.put(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                        // The loop never breaks, so the last level with myLevel set wins. For
                        // levels [false, true, true] position is 2, and with no match it stays 0.
                        int position = 0;
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject level = data.optJSONObject(i);
                            if (level.optBoolean("myLevel")) {
                                position = i;
                            }
                        }

                        try {
                            data.optJSONObject(position).put("isCheck", true);
                            String checkTags = data.optJSONObject(position).optString("myCheckTagId");
                            if (!TextUtils.isEmpty(checkTags)) {
                                // Only the part after the first "/" is used when there is one.
                                // "5/17" gives "17", while "17" stays "17".
                                String[] split = checkTags.split("/");
                                if (split.length > 1) {
                                    checkTags = split[1];
                                }
                                JSONArray tags = data.optJSONObject(position).optJSONArray("tags");

                                for (int i = 0; i < tags.length(); i++) {
                                    // Index 0 is the synthetic whole-level tag; it is checked only
                                    // when the id is "-1". Any other tag is checked when its id
                                    // equals checkTags, and all the rest are cleared.
                                    if (i == 0) {
                                        if ("-1".equals(checkTags)) {
                                            tags.optJSONObject(i).put("myLevel", true);
                                            tags.optJSONObject(i).put("isCheck", true);
                                        } else {
                                            tags.optJSONObject(i).put("myLevel", false);
                                            tags.optJSONObject(i).put("isCheck", false);
                                        }
                                    } else if (tags.optJSONObject(i).optString("id").equals(checkTags)) {
                                        tags.optJSONObject(i).put("myLevel", true);
                                        tags.optJSONObject(i).put("isCheck", true);
                                    } else {
                                        tags.optJSONObject(i).put("myLevel", false);
                                        tags.optJSONObject(i).put("isCheck", false);
                                    }
                                }

                            } else {
                                // With no myCheckTagId, the whole-level tag of the chosen level is
                                // marked as both checked and the user's level.
                                data.optJSONObject(position).optJSONArray("tags").optJSONObject(0).put("myLevel", true);
                                data.optJSONObject(position).optJSONArray("tags").optJSONObject(0).put("isCheck", true);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("currPosition", position);
                        intent.putExtra("data", data.toString());
                        // "source" is set only for the two known page types; any other pageType
                        // leaves the extra out.
                        if (getPageType(ActivityClassDetailActivity.this) == ActivityClassDetailActivity.TYPE_ACTIVITY) {
                            intent.putExtra("source", "activity");
                        } else if (getPageType(ActivityClassDetailActivity.this) == ActivityClassDetailActivity.TYPE_COURSE) {
                            intent.putExtra("source", "course");
                        }
                        intent.putExtra("source_id", getSourceId(ActivityClassDetailActivity.this));
                        startActivityForResult(intent, REQUEST_REFRESH_LADDER);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Opens community search with the JSON's "name" as keyword, starting the screen straight
         * from the bridge thread. goActiveList below does the same.
         */
        @JavascriptInterface
        public void goCourseList(String json) {
            try {
                JSONObject data = new JSONObject(json);
                Intent intent = new Intent(ActivityClassDetailActivity.this, CommunitySearchActivity.class);
                intent.putExtra("keyword", data.optString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goActiveList(String json) {
            try {
                JSONObject data = new JSONObject(json);
                Intent intent = new Intent(ActivityClassDetailActivity.this, CommunitySearchActivity.class);
                intent.putExtra("keyword", data.optString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goCourseDetail(String json) {
            try {
                JSONObject data = new JSONObject(json);
                // Opens another instance of this screen as a course, passing the page's JSON along
                // as jsData.
                Intent intent = createIntent(context, data.optString("id"), data, TYPE_COURSE);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void goActiveDetail(String json) {
            try {
                JSONObject data = new JSONObject(json);
                // Same as goCourseDetail, but opens the screen as an activity.
                Intent intent = createIntent(context, data.optString("id"), data, TYPE_ACTIVITY);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void goAuthor() {
            // Runs openAuthorPage, so the sponsor or merchants choice applies here too.
            openAuthorPage();
        }

        @JavascriptInterface
        public void goToAllComment(String json) {

            // A user with userRole 0 gets the login dialog on the UI thread. Otherwise the
            // relative "url" is appended to the current base URL, and the screen is started with
            // REQUEST_COMMENT so that the page reloads its comments on return.
            if (userRole == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog();
                    }
                });
            } else {
                try {
                    JSONObject data = new JSONObject(json);
                    Intent intent = new Intent(activityContext, CommentWebActivity.class);
                    intent.putExtra("title", getString(R.string.eshop_comment_all));
                    intent.putExtra("url", AppConfig.currentBaseUrl +data.optString("url"));
                    startActivityForResult(intent,REQUEST_COMMENT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @JavascriptInterface
        public void goToCommentDetail(String json) {
            // Same gating and URL building as goToAllComment, but no result is requested, so the
            // comments are not reloaded on return.
            if (userRole == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog();
                    }
                });
            } else {
                try {
                    JSONObject data = new JSONObject(json);
                    Intent intent = new Intent(activityContext, CommentWebActivity.class);
                    intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                    intent.putExtra("url", AppConfig.currentBaseUrl +data.optString("url"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @JavascriptInterface
        public void goGoodsDetails(String json) {
            // Malformed JSON leaves data null, and nothing is opened. The price is taken from the
            // "prices" field.
            JSONObject data = null;
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null) {
                Intent intent = new Intent(activityContext, EShopGoodsDetailActivity.class);
                intent.putExtra("id", data.optString("id"));
                intent.putExtra("name", data.optString("name"));
                intent.putExtra("price", data.optString("prices"));
                activityContext.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void sendCommentNumber(final String json) {
            try {
                // The JSON is parsed on the bridge thread; only the badge update is posted to the
                // UI thread.
                JSONObject data = new JSONObject(json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCommentCount(data.optInt("commentNumber"));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void shareActity(String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareViaBridge(ActivityClassDetailActivity.this,activityData);
                }
            });

        }

        @JavascriptInterface
        public void checkToken(String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginDialog();
                }
            });
        }

        @JavascriptInterface
        public void selectCourse() {
            Intent intent = new Intent(ActivityClassDetailActivity.this,ClassListActivity.class);
            intent.putExtra("data",activityData.optJSONArray("curriculum_classes").toString());
            startActivity(intent);
        }

    }

    /**
     * Does nothing without a creator. It opens the sponsor page when the sponsor check said so,
     * and the merchants page with the creator's name and id otherwise.
     */
    public void openAuthorPage() {
        if(createUser == null){
            return;
        }
        if (isSponsor){
            Intent intent = new Intent(activityContext, SponsorDetailActivity.class);
            intent.putExtra("id",createUser.optString("id"));
            activityContext.startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, CommunityMerchantsActivity.class);
        intent.putExtra("name", createUser.optString("name"));
        intent.putExtra("id", createUser.optString("id"));
        startActivity(intent);
    }

    /**
     * 0 hides the badge, counts above 99 show "99+", and any other value is shown as is. For
     * example, 150 shows "99+" and 42 shows "42".
     */
    public void setCommentCount(int count) {
        if (count == 0) {
            commentNumTv.setVisibility(View.GONE);
        } else {
            commentNumTv.setVisibility(View.VISIBLE);
            if (count > 99) {
                commentNumTv.setText("99+");
            } else {
                commentNumTv.setText(count + "");
            }
        }
    }

    /**
     * A dialog replaces the base login prompt. Before LoginActivity starts, a JSON with type 2,
     * the page type and the id extra is stored through AppPrefsCache.saveIntentDetail. The dialog
     * is 320dp wide and centered.
     */
    @Override
    protected void showLoginDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(view);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject json = new JSONObject();
                try {
                    json.put("type", 2);
                    json.put("page_type", getPageType(ActivityClassDetailActivity.this));
                    json.put("id", getIntent().getStringExtra("id"));
                    AppPrefsCache.saveIntentDetail(ActivityClassDetailActivity.this,json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(ActivityClassDetailActivity.this, LoginActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        int width = DensityUtils.dipToPx(this, 320.0F);
        AndroidUtils.setDialogWindowParams(dialog, this, width, Gravity.CENTER);
    }

    /**
     * Confirming sends two requests, a daily-setting update and a push-status update with value 1.
     * Their responses are handled in onTaskResult. The dialog is 270dp wide.
     */
    public void showOpenPushDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_push, null);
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
                HashMap<String,Object> hashMap = TaskParams.buildDailySettingParams(false);
                TaskParams.getInstance(activityContext).executeTask(hashMap,ActivityClassDetailActivity.this);
                HashMap<String,Object> map = TaskParams.buildPushStatusParams(1);
                TaskParams.getInstance(activityContext).executeTask(map,ActivityClassDetailActivity.this);
                dialog.dismiss();
            }
        });
        int width = DensityUtils.dipToPx(this, 270.0F);
        AndroidUtils.setDialogWindowParams(dialog, this, width, Gravity.CENTER);
    }


    /**
     * The base class sees each result first, and the loading dialog is removed for every result.
     * Error results show their message and stop there; any result that is not JSON leaves
     * jsonObject null.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof java.lang.Error) {
            showSimpleMessage(((java.lang.Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = result instanceof JSONObject ? (JSONObject) result : null;
        switch (taskType) {
            // Both detail types share this path, and the order matters. The creator is extracted
            // before the sponsor check and showDetail use it, and the WebView is set up before
            // loading. The language is appended with "&", so h5_details is expected to carry a
            // query already; "…/p?id=1" becomes "…/p?id=1&Accept-Language=" followed by the locale
            // tag.
            case TaskType_GetCommunityActivityDetail://课程/活动详情
            case TaskType_GetCommunityCurriculumDetail:
                if(jsonObject!= null){
                    activityData = jsonObject;
                    createUser = activityData.optJSONObject("create_user");
                    loadCreatorInfo();
                    showDetail();
                    setupWebView(); //课程富文本
                    webView.loadUrl(activityData.optString("h5_details")+"&Accept-Language="+TaskParams.getInstance(this).getLocaleTag());
                }
                break;
            case TaskType_Sponsor_CheckSponsor://课程/活动返回的是否是赞助商
               isSponsor = jsonObject.optBoolean("checkSponsor");
                break;
            case TaskType_GetDailySubmitFavUserParams://圈子关注
                if (jsonObject!= null){
                    try {
                        // After a successful follow request, "1" becomes "2" and any other value
                        // becomes "1", so the button flips without reloading the detail.
                        createUser.put("followed",createUser.optString("followed").equalsIgnoreCase("1")?"2":"1");
                        updateFollowState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TaskType_GetCommunityCollect:
            case TaskOrMethod_Activity_Collect:
                if(jsonObject!= null){
                        try {
                            // Collect flips the same way: 1 becomes 2 and anything else becomes 1.
                            // updateCollectState treats only 1 as collected.
                            activityData.put("collected",activityData.optInt("collected") == 1?2:1);
                            updateCollectState();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                }
                break;
            case TaskType_V3_EShop_Channel_Data:
                // The merchants page opens only when the response holds a "channel" object.
                if(jsonObject!= null && jsonObject.optJSONObject("channel")!=null ){
                    Intent intent = new Intent(activityContext,CommunityMerchantsActivity.class);
                    intent.putExtra("name", jsonObject.optJSONObject("channel").optString("name"));
                    intent.putExtra("id", jsonObject.optJSONObject("channel").optString("id"));
                    startActivity(intent);
                }
                break;
            // The type code is wrapped in a one-element JSON array string. This branch also passes
            // channel_id as cancel_id, which the base-types branch below leaves out.
            case  TaskType_Get_Goods_Types:
                if(jsonObject!= null ){
                    Intent intent = new Intent(activityContext,GoodsListActivity.class);
                    intent.putExtra("title", getString(R.string.community_classification));
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject.optString("code"));
                    intent.putExtra("type_code", jsonArray.toString());
                    intent.putExtra("cancel_id", jsonObject.optString("channel_id"));
                    intent.putExtra("type_name", jsonObject.optString("name"));
                    startActivity(intent);
                }
                break;
            case  TaskType_Get_Base_Goods_Types:
                if(jsonObject!= null ){
                    Intent intent = new Intent(activityContext,GoodsListActivity.class);
                    intent.putExtra("title", getString(R.string.community_classification));
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject.optString("code"));
                    intent.putExtra("type_code", jsonArray.toString());
                    intent.putExtra("type_name", jsonObject.optString("name"));
                    startActivity(intent);
                }
                break;
            // Writes close_daily "2" into the cached user info and saves it, then marks the
            // community push prompt as already seen for the logged-in user. When the daily config
            // records interests, these are submitted too, with the loading dialog shown again.
            case TaskType_GetDailySetting:
                JSONObject  object = TaskParams.getInstance(activityContext).getInfo();
                  try {
                      object.optJSONObject("user").put("close_daily","2");
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                TaskParams.getInstance(activityContext).saveUserInfo(object);
                FirstUse firstUse = new AppPrefsCache().getFirstUse(this, TaskParams.getInstance(this).getLoginUserId());
                firstUse.firstCommunityPush = false; // not the first time now
                new AppPrefsCache().saveFirstUse(this, firstUse);
                  if (TaskParams.getInstance(this).getDailyConfig().isHasDailyInterested()) {
                      showLoadingDialog(DIALOG_LOADING);
                      HashMap<String, Object> params = TaskParams.buildDailyInterestSubmitParams();
                      TaskParams.getInstance(this).executeTask(params,this);
                  }
                break;
            case TaskType_Update_Push_Status:
                // Records push as enabled locally once the server has accepted the status change.
                TaskParams.getInstance(activityContext).setPushEnabled(1);
                break;
        }

    }

    ValueCallback<Uri> fileUploadCallback;
    /**
     * A RESULT_OK with request code 0 passes the returned Uri to a pending fileUploadCallback, and
     * a cancelled result passes null. In both cases the callback is cleared afterwards, so it is
     * answered only once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if (requestCode == 0) {
                Uri uri = null;
                if (data != null && resultCode == RESULT_OK)
                    uri = data.getData();
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(uri);
                    fileUploadCallback = null;
                }
            }
        }else if(resultCode == RESULT_CANCELED) {
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
        }

        // These refreshes run for any result code, including a cancel.
        if(requestCode == REQUEST_REFRESH_LADDER){
            webView.loadUrl("javascript:getLadderList()");
        }

        if(requestCode == REQUEST_COMMENT){
            webView.loadUrl("javascript:initComment()");
        }
    }
    /**
     * Routes bottom-bar and header taps. Collect, follow, the comment input and sign-up ask for
     * login first when userRole is 0.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.channel_layout:
                openAuthorPage();
                break;
            case R.id.collect_layout:
                if (userRole == 0) {
                    showLoginDialog();
                    return;
                }
                toggleCollect();
                break;
            case R.id.share_layout:
                shareContent(activityData);
                break;
            case R.id.bookmark_right_btn:
                // userRole 0 gets the login dialog and userRole 2 a tip message. Any other role
                // opens sign-up only when activityPeriodList is present.
                if(userRole== 0){
                    showLoginDialog();
                }else if(userRole == 2){
                    showMsgDialog(getString(R.string.community_tip1), null, null);
                }else {
                    if(activityData.has("activityPeriodList")) {
                        showSignUpDialog();
                    }
                }
                break;
            case R.id.comment_layout:
                // Leaves the navigation to the page's own gotoAll() function.
                webView.loadUrl("javascript:gotoAll()");
                break;
            case R.id.follow_btn:
                if(userRole== 0){
                    showLoginDialog();
                }else {
                    toggleFollow();
                }
                break;
            case R.id.comment_tv:
                if(userRole== 0){
                    showLoginDialog();
                }else {
                    // The comment input itself lives in the page; the native bar only triggers it.
                    webView.loadUrl("javascript:showCommentInput()");
                }
                break;
        }
    }

    /**
     * setContentView must come before initView, and initIntentData before loadDetail, since
     * loadDetail needs sourceId and pageType. The WebView is set up later, when the detail
     * arrives. While the soft keyboard is open the bottom bar is hidden, so it does not sit over
     * the page's comment input.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // The window is set to be hardware accelerated before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_activity_class_detail);
        initIntentData();
        initView();
        loadDetail(sourceId);
        new KeyboardHeightWatcher(findViewById(R.id.content_layout)).addListener(new KeyboardHeightWatcher.OnKeyboardChangeListener() {
            @Override
            public void onShown(int keyboardHeight) {
                getBottomLayout(ActivityClassDetailActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onHidden() {
                getBottomLayout(ActivityClassDetailActivity.this).setVisibility(View.VISIBLE);
            }
        });
        // app tracking
        if(pageType == TYPE_ACTIVITY){
            // Tracks the opening as an activity or a curriculum click with sourceId. Other page
            // types send no event.
            trackEvent(CalberioApp.defaultTabKey, "", "click_activity", sourceId);
        }else if(pageType ==TYPE_COURSE){
            trackEvent(CalberioApp.defaultTabKey, "", "click_curriculum", sourceId);
        }

    }

    /**
     * The WebView is destroyed before the activity's own teardown, and only if the detail ever
     * loaded.
     */
    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the WebView history while it can go back. SDK is read as a string and
        // parsed. From API 16 onward the key is consumed; on older versions it still reaches super
        // after goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            if (Integer.parseInt(Build.VERSION.SDK) >= 16)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent with data reloads the WebView only when the URI passes isOwnPageUrl. Other
        // links, including coursedetail deep links, are ignored once the activity exists.
        if (intent != null && webView != null && intent.getData() != null) {
            Uri data=intent.getData();
            if (isOwnPageUrl(data)) {
                String path = data.toString();
                webView.loadUrl(path);
            }
        }

    }

    /**
     * Accepts only http or https URIs with a non-empty host that matches, ignoring case, either
     * the host of AppConfig.currentBaseUrl or, once the detail is loaded, the host of h5_details.
     * For example, an https link on the base URL's host passes, while an ftp link or one on any
     * other host returns false.
     */
    private boolean isOwnPageUrl(Uri uri) {
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (host.equalsIgnoreCase(Uri.parse(String.valueOf(AppConfig.currentBaseUrl)).getHost())) {
            return true;
        }
        return activityData != null
                && host.equalsIgnoreCase(Uri.parse(activityData.optString("h5_details")).getHost());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
