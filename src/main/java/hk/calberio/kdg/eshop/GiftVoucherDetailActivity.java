/*
 * Shows a voucher detail web page, loaded from the intent's "url" extra, in a WebView with
 * JavaScript enabled and a progress bar. A JavaScript bridge registered as "imagelistner" lets the
 * page open links outside the app and show images in a PhotoViewPopup. When the URL equals
 * AppConfig.growingRemitUrl, the title bar also gets an export-record button. onCreate runs
 * initView, setupWebView and loadPage in that order, so settings and the bridge are in place
 * before loadUrl.
 */
package hk.calberio.kdg.eshop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ExportReportActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ColorProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftVoucherDetailActivity extends BaseActivity {
    protected WebView webView;
    private ColorProgressBar progressBar;
    private String url, title;

    private void loadPage() {
        url = getIntent().getStringExtra("url");
        title = getString(R.string.voucher_detail);

        ((TextView) findViewById(R.id.navbar_top_title)).setText(title);
        // The export button appears only for the remit page. It opens ExportReportActivity with
        // remitRecordUrl and the export-record title.
        if(AppConfig.growingRemitUrl.equals(url)){
            TextView rightTv = (TextView) findViewById(R.id.navbar_top_right_text);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText(R.string.account_export_record);
            rightTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activityContext, ExportReportActivity.class);
                    intent.putExtra("url", AppConfig.remitRecordUrl);
                    intent.putExtra("title", getString(R.string.account_export_record));
                    startActivity(intent);
                }
            });
        }
        webView.loadUrl(url);
    }

    private void setupWebView() {
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setSupportZoom(true);
        mWebSettings.setUseWideViewPort(false);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);//隐藏界面的缩放按钮
        mWebSettings.setAllowFileAccess(true);// 可以读取文件
        mWebSettings.setLoadWithOverviewMode(false);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setJavaScriptEnabled(true); // 设置支持javascript脚本
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes every link navigation, so the WebView stays on the
                // loaded page. Pages leave through the bridge's goToUrl instead.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page stays hidden behind the progress bar until loading finishes.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The user decides on certificate errors: confirming continues loading and
                // cancelling aborts it.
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
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {//载入进度改变而触发
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // The bar is shown again on every progress change and hidden at 100;
                // onPageFinished hides it as well.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Page scripts reach the JsBridge methods under the name "imagelistner".
        webView.addJavascriptInterface(new JsBridge(activityContext, webView), "imagelistner");
    }

    private void initView(){
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
    }

    /**
     * Only non-empty http or https URLs are opened. The first attempt lets the system pick any app
     * for ACTION_VIEW. If no app is found, the second attempt names the stock browser class
     * directly, and if that also fails a toast is shown.
     */
    public void openExternalUrl(String url) {
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            ToastUtils.showToast(R.string.payment_link_null);
        } else {
            try {
                // 方式一, 提醒用户选择打开的方式（webview还是外部浏览器）
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    // 方式二，直接指定用外部浏览器打开
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.showToast(R.string.payment_web_null);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_voucher_detail);
        initView();
        setupWebView();
        loadPage();
    }

    public class JsBridge {
        private Context context;
        WebView webView;

        public JsBridge(Context context, android.webkit.WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @JavascriptInterface
        public void goToUrl(String msg) {
            try {
                JSONObject jObject = new JSONObject(msg);
                String url = jObject.optString("url");

                openExternalUrl(url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openImage(String position, String urls) {
            int index = Integer.parseInt(position);
            String[] URLS = urls.split(",");

            // An empty list or a negative index opens nothing.
            if (urls.length() == 0) {
                return;
            }

            if (index < 0) {
                return;
            }

            // 相对路径补上基础地址
            for(int i = 0; i < URLS.length; i++){
                // Any entry that contains "http" anywhere is kept as it is; every other entry is
                // treated as a path relative to the current base URL.
                if(!URLS[i].contains("http")){
                    URLS[i] = AppConfig.currentBaseUrl + URLS[i];
                }
            }

            // Bridge calls do not arrive on the UI thread, so the popup is built there. An index
            // past the last URL opens nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(index < URLS.length){
                        PhotoViewPopup popup = new PhotoViewPopup(activityContext, index);
                        popup.setUrls(URLS);
                        popup.show(webView);
                    }
                }
            });
        }
    }
}
