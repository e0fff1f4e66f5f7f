/*
 * Shows a banner title and HTML content passed in the intent, rendering the content in a WebView
 * with JavaScript enabled and a bridge object registered as imagelistner. setupWebView sets up the
 * WebView and its clients and has to run before onCreate loads the content. Scripts in the page
 * can call the bridge to open the bank-card binding screen, or the payment screen at page index 1.
 */
package hk.calberio.kdg.library;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.Payment.BankCardAddActivity;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;

public class LibBannerActivity extends BaseActivity {

    private WebView webView;

    @SuppressLint("JavascriptInterface")
    private void setupWebView(){
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);  ///支持缩放
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);  ///设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false);  ///隐藏原生的缩放控件
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);  //设置可以访问文件
        webSettings.setLoadWithOverviewMode(false);  //是否以概览模式加载页面，根据宽度比例缩小内容，页面将不会超出WebView控件宽度，一般用于页面内容宽度>WebView控件宽度时
        webSettings.setJavaScriptEnabled(true);//设置支持js
        // With caching off, every opening of the banner fetches any remote resources in the
        // content again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置用户可以打开新窗口,否则网页弹出窗口无法点击事件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Scripts in the page reach JsBridge as window.imagelistner, and only its
        // @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(new JsBridge(), "imagelistner");
        webView.setWebViewClient(new WebViewClient(){
            //页面加载完毕时调用
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The WebView is made visible only once the page has finished loading.
                webView.setVisibility(View.VISIBLE);
            }

            //网页https认证
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // On an SSL error the user decides: confirming proceeds with the load, and
                // cancelling cancels it.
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
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true tells the WebView the host has handled the URL, and nothing else
                // is done with it, so links in the content do not navigate.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
            }
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // The page title goes to the activity title, not to title_tv, which keeps the
                // title from the intent.
                setTitle(title);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_banner);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.content_tv)).setText(getIntent().getStringExtra("content"));
        ((TextView) findViewById(R.id.title_tv)).setText(getIntent().getStringExtra("title"));
        setupWebView();
        // The same content extra is loaded as HTML with no base URL. setupWebView has already
        // installed the bridge and clients by this point.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("content"), "text/html", "utf-8", null);
    }

    /**
     * Bridge methods run on a WebView background thread, not the UI thread. Each one only builds
     * and starts an Intent, and both ignore the value passed from the page.
     */
    public class JsBridge{
        @JavascriptInterface
        public void Binding(String value){
            Intent intent = new Intent(activityContext,BankCardAddActivity.class);
            intent.putExtra("pageType",BankCardAddActivity.PAGE_TYPE_BIND);
            startActivity(intent);
        }

        @JavascriptInterface
        public void gotoMyCoupons(String value){
            Intent intent = new Intent(activityContext,PaymentActivity.class);
            // userRole comes from BaseActivity, and role 1 adds isGoods. Every role opens the
            // payment screen at page index 1 through currentItem.
            if(userRole == 1){
               intent.putExtra("isGoods",true);
            }
            intent.putExtra("currentItem",1);
            startActivity(intent);
        }

    }
}
