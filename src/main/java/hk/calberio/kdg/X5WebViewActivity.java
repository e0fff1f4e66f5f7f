/*
 * Activity that shows a URL or raw HTML in an X5WebView under a thin progress bar, built in code
 * and added to the navbar activity's content container. createIntent packs title, url and html
 * extras; onCreate reads url and html and builds the web view 100 ms later, and onDestroy cancels
 * that pending build and destroys the view. The URL interceptor turns app links into native
 * actions: push and payment prompts, switching MainActivity tabs, login and registration screens,
 * and other web addresses opened in an in-app web view or an external app. The chrome client swaps
 * full-screen custom views such as video in place of a container and restores it when they end.
 */
package hk.calberio.kdg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.Payment.BankCardActivity;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.welrolor.TaskParams;
import hk.beldelix.X5WebView;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ColorProgressBar;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class X5WebViewActivity  extends NavbarActivity {

    X5WebView webView;
    ColorProgressBar progressBar;
    String url;
    String html;
    /**
     * Holds the delayed build task; onDestroy clears its queue.
     */
    final Handler initHandler = new Handler();


    /**
     * Either url or html may be null; when both are set, url is the one loaded.
     */
    public static Intent createIntent(Context context, String title, String url, String html) {
        Intent intent = new Intent(context, X5WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("html", html);
        return intent;
    }


    /**
     * Builds a vertical column of a 2dp progress bar over a full-size web view and adds it to
     * contentContainer.
     */
    private void initWebView() {

        webView = new X5WebView(this, null);
        progressBar = new ColorProgressBar(this, Color.parseColor("#63A5F3"));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(activityContext, 2.0F));

        linearLayout.addView(progressBar, params);
        linearLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentContainer.addView(linearLayout, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                
                // Branches match substrings in order, so a URL containing several patterns takes
                // the first match; e.g. one containing both "plaza?" and "login?" goes to the
                // plaza branch.
                if (url.contains("openpush?")) {
                    // A userRole of 0 gets the login prompt and no push dialog.
                    if (userRole == 0) {
                        showLoginDialog();
                        return true;
                    }
                    // The push dialog appears only when the stored push setting is 2; otherwise
                    // the link is consumed and nothing happens.
                    if (TaskParams.getInstance(activityContext).getPushSetting() == 2) {
                        showOpenPushDialog();
                    }
                    return true;
                } else if(url.contains("paycentre?")){
                    // Guests get the login prompt and the URL is not handled further
                    if(userRole == 0){
                        showLoginDialog();
                        return true;
                    }else{
                        Intent intent = null;
                        // winindex selects the page: 1 opens payment item 1, 2 item 0, 3 item 2, 4
                        // item 3, 5 bank cards; any other value leaves intent null and nothing
                        // opens.
                        String winIndex = MiscUtils.extractUrlParam(url, "winindex");
                        switch (winIndex){
                            case "1":
                                intent = new Intent(activityContext, PaymentActivity.class);
                                intent.putExtra("currentItem",1);
                                break;
                            case "2":
                                intent = new Intent(activityContext, PaymentActivity.class);
                                intent.putExtra("currentItem",0);
                                break;
                            case "3":
                                intent = new Intent(activityContext, PaymentActivity.class);
                                intent.putExtra("currentItem",2);
                                break;
                            case "4":
                                intent = new Intent(activityContext, PaymentActivity.class);
                                intent.putExtra("currentItem",3);
                                break;
                            case "5":
                                intent = new Intent(activityContext, BankCardActivity.class);
                                break;
                        }
                        if(intent != null){
                            startActivity(intent);
                        }
                        return true;
                    }
                }
                // The community, daily and mycentre links switch MainActivity to tab 0, 3 or 4 and
                // finish every other activity; if MainActivity is not found, nothing happens, but
                // the link is still consumed.
                if (url.contains("calberio/community")) {
                    MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                    if (mainActivity != null) {
                        mainActivity.onTabSelected(0, 0);
                        CalberioApp.getInstance().finishAllExceptMain();
                    }
                    return true;
                } else if (url.contains("calberio/daily")) {
                    MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                    if (mainActivity != null) {
                        mainActivity.onTabSelected(3, 0);
                        CalberioApp.getInstance().finishAllExceptMain();
                    }
                    return true;
                } else if (url.contains("calberio/mycentre")) {
                    MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());
                    if (mainActivity != null) {
                        mainActivity.onTabSelected(4, 0);
                        CalberioApp.getInstance().finishAllExceptMain();
                    }
                    return true;
                } else if (url.contains("plaza?")) {
                    Activity mainActivity = CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());

                    int i = 0;
                    // winindex 1 to 4 selects sub-item 0 to 3 of tab 1; any other value keeps 0.
                    String winIndex = MiscUtils.extractUrlParam(url, "winindex");
                    switch (winIndex){
                        case "1":
                            i = 0;
                            break;
                        case "2":
                            i = 1;
                            break;
                        case "3":
                            i = 2;
                            break;
                        case "4":
                            i = 3;
                            break;
                    }
                    if (mainActivity != null && mainActivity instanceof MainActivity) {
                        ((MainActivity) mainActivity).onTabSelected(1, i);
                        
                        CalberioApp.getInstance().finishAllExceptMain();
                    }
                    return true;
                } 
                else if (url.contains("login?")) {
                    // Opens login in switch-account mode; a usertype of 1, 2, 3 or 5 is passed as
                    // identify, and other values leave it out.
                    Intent intent = new Intent(activityContext, LoginActivity.class);
                    intent.putExtra("isSwitchAccount",true);

                    String userType = MiscUtils.extractUrlParam(url, "usertype");
                    switch (userType) {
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
                else if (url.contains("enroll")) {
                    // Any URL containing "enroll" opens parent registration.
                    Intent intent = new Intent(activityContext, ParentRegisterActivity.class);
                    startActivity(intent);
                    return true;
                } else if (Patterns.WEB_URL.matcher(url).matches()) {
                    Uri uri = Uri.parse(url);
                    
                    boolean shouldOverrideUrlLoading = false;
                    String urlparam = MiscUtils.extractUrlParam(url, "inappwebview");
                    if (!TextUtils.isEmpty(urlparam)) {
                        if (urlparam.equals("1")) {
                            shouldOverrideUrlLoading = true;
                        }
                    }
                    if (shouldOverrideUrlLoading) {

                        Intent intent = new Intent(activityContext, WebViewActivity.class);
                        intent.putExtra("url", url);
                        
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                } 
                // Every URL is consumed, so this web view never navigates on its own; URLs that
                // match no branch and are not web addresses are dropped.
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            View originalView;
            View customView;
            CustomViewCallback customViewCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Puts the custom view in place of the web_filechooser container inside its
                // parent, keeping the container and the callback so onHideCustomView can undo the
                // swap.
                FrameLayout videoContainer = (FrameLayout) findViewById(R.id.web_filechooser);
                ViewGroup parent = (ViewGroup) videoContainer.getParent();
                parent.removeView(videoContainer);
                parent.addView(view);
                customView = view;
                originalView = videoContainer;
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                // Notifies the web view that the custom view has gone, then clears the callback so
                // it is not notified a second time.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                // Puts the original container back into the parent that held the custom view.
                if (customView != null) {
                    ViewGroup parent = (ViewGroup) customView.getParent();
                    parent.removeView(customView);
                    parent.addView(originalView);
                }
            }

            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                return super.onJsAlert(null, s, s1, jsResult);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                // The bar is shown on every update, including 100; onPageFinished is what hides
                // it.
                super.onProgressChanged(webView, i);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(i);
            }
        });

        WebSettings webSetting = webView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setDatabasePath(getDir("databases", 0).getPath());
        webSetting.setGeolocationDatabasePath(getDir("geolocation", 0).getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // These three calls override the zoom settings made above, so zoom ends up disabled.
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false);


        // CookieSyncManager.getInstance throws unless createInstance has been called first, so the
        // order matters.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

        // url takes precedence over html; when both are null, nothing is loaded.
        if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            
            webView.loadHtml(html);
        }
    }

    
    /**
     * Push prompt: confirm sends two tasks, a daily setting with false and a push status of 1,
     * both reporting back to this activity, then dismisses; close only dismisses.
     */
    public void showOpenPushDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_open_push, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        layout.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                TaskParams.getInstance(activityContext).executeTask(TaskParams.buildDailySettingParams(false), X5WebViewActivity.this);
                
                TaskParams.getInstance(activityContext).executeTask(TaskParams.buildPushStatusParams(1), X5WebViewActivity.this);

                dialog.dismiss();
            }
        });
        // Sizes the window to 270dp converted to pixels, centered.
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dipToPx(this, 270.0F), Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // Read before the delayed build runs, so initWebView finds them already set.
        url = getIntent().getStringExtra("url");
        html = getIntent().getStringExtra("html");
        
        // The web view is built 100 ms after onCreate, so webView and progressBar stay null until
        // then and earlier code must check for null.
        initHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWebView();
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        
        // Drops the pending build so initWebView cannot run after the activity is destroyed.
        initHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            // Cleared so later null checks see that the view is gone.
            webView = null;
        }
        super.onDestroy();
    }
}
