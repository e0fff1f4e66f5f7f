/*
 * Shows a web page in a WebView, taking its address and title from the launching Intent and adding
 * the session token, user id and locale tag as query parameters before loading it. onCreate runs
 * initView, setupWebView and loadPage in that order. The views must be found before settings and
 * clients are attached, and the clients must be attached before loadUrl starts the load. When the
 * address is AppConfig.growingRemitUrl, a right-hand navbar button opens another copy of this
 * activity on AppConfig.remitRecordUrl. Page JavaScript can hand a URL to the system through a
 * bridge registered as imagelistner.
 */
package hk.calberio.kdg.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ColorProgressBar;

public class ExportReportActivity extends BaseActivity {

    protected WebView webView;   //webview容器
    private ColorProgressBar progressBar;//进度条控件
    private String url;
    private String title;

    private void loadPage() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.navbar_top_title)).setText(title);
        // The check runs before the query parameters are appended below, so it compares against
        // the bare address from the Intent.
        if (url != null && url.equals(AppConfig.growingRemitUrl)) {
            TextView rightText = (TextView) this.findViewById(R.id.navbar_top_right_text);
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(R.string.account_export_record);
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a new instance of this same activity. The record address passes
                    // through loadPage again and gets its own token parameters. Because it does
                    // not equal growingRemitUrl, that page shows no button.
                    Intent intent = new Intent(activityContext, ExportReportActivity.class);
                    intent.putExtra("url", AppConfig.remitRecordUrl);
                    intent.putExtra("title", getString(R.string.account_export_record));
                    startActivity(intent);
                }
            });
        }
        // Values are joined as they are, without URL encoding. For example, token abc, user id 12
        // and locale tag en give base?token=abc&studentid=12&Accept-Language=en.
        url += "?token=" + UserSession.getInstance(this).getToken() + "&studentid=" + UserSession.getInstance(this).getUserId() + "&Accept-Language=" + UserSession.getInstance(this).getLocaleTag();

        webView.loadUrl(url);
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(false);
        //开启本地DOM存储
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // With LOAD_NO_CACHE every load goes to the network, so report data is fetched fresh each
        // time the page opens.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭webview中缓存
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                // Hides the progress bar once the page has finished. This duplicates the hide in
                // onProgressChanged at 100 in case that tick is not the last event.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // On a certificate error the user decides through a dialog: confirm lets the load
                // continue and cancel stops it.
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
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView never follows in-page navigation, so the view
                // stays on the address loaded in loadPage.
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown again on every progress tick and hidden at 100, so it reappears
                // if the page starts another load.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

        });
        // Page script reaches the bridge as window.imagelistner. Only methods marked
        // @JavascriptInterface can be called from it.
        webView.addJavascriptInterface(new JsDownloadBridge(activityContext, webView), "imagelistner");

    }

    private void initView() {
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_report);

        initView();
        setupWebView();
        loadPage();
    }

    /**
     * The stored context and webView are not used by downLoad, which calls the enclosing
     * activity's startActivity.
     */
    public class JsDownloadBridge {

        WebView webView;
        private Context context;

        public JsDownloadBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @JavascriptInterface
        public void downLoad(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }
}
