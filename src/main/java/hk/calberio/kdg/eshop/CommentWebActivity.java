/*
 * Shows a web page in a WebView, with the URL and the toolbar title taken from intent extras,
 * after appending the app's locale tag as an Accept-Language query parameter. initView configures
 * the settings and clients before onCreate loads the URL: the WebViewClient keeps navigation in
 * this WebView and asks the user how to handle SSL errors, while the WebChromeClient drives the
 * progress bar that onPageFinished hides. A JsBridge registered under "imagelistner" lets page
 * script open a nested detail page in a new instance of this activity or show images in a
 * PhotoViewPopup.
 */
package hk.calberio.kdg.eshop;

import android.content.Context;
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
import hk.calberio.kdg.R;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ColorProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentWebActivity extends BaseActivity {

    private WebView webView;
    private ColorProgressBar progressBar;
    private String url;

    /**
     * JavaScript must stay on for the JsBridge methods to be callable from the page; LOAD_NO_CACHE
     * makes every load skip the cache.
     */
    private static void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(false);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
    }

    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);

        CommentWebActivity.configureWebView(webView);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Hidden once a page finishes; onProgressChanged makes it visible again, so each
                // later navigation shows progress anew.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }


            @Override
            public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                // The handler is kept by both dialog callbacks: confirming proceeds with the load,
                // cancelling stops it.
                showMsgDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        sslErrorHandler.proceed();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                        sslErrorHandler.cancel();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                webView.loadUrl(s);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });

        // Page script reaches the bridge under the name "imagelistner".
        webView.addJavascriptInterface(new JsBridge(activityContext, webView), "imagelistner");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_web);
        // initView must run first, because it assigns webView before loadUrl below.
        initView();
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("title"));
        url = getIntent().getStringExtra("url");
        // The help-desk page brings its own header
        if ("https://helpdesk.example/".equals(url)) {
            findViewById(R.id.toolbar_layout).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }
        // Pass the app language to the page
        if (!url.contains("Accept-Language")) {
            // The separator depends on whether a query exists: a URL ending in
            // detail.html?dataId=12 gains &Accept-Language=<tag>, one with no query gains
            // ?Accept-Language=<tag>.
            if (url.contains("?")) {
                url += "&" + "Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
            } else {
                url += "?" + "Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
            }
        }
        webView.loadUrl(url);
    }

    public class JsBridge {
        private Context context;
        WebView webView;

        public JsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @JavascriptInterface
        public void goToCommentDetail(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);
                Intent intent = new Intent(activityContext, CommentWebActivity.class);
                intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                intent.putExtra("url", AppConfig.currentBaseUrl + data.optString("url"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void openImage(String position, String imagesUrls) {
            // A non-numeric position makes parseInt throw NumberFormatException.
            int index = Integer.parseInt(position);
            if (imagesUrls == null || imagesUrls.length() == 0) {
                return;
            }
            // The index is first bounded by the string's length and then by the image count inside
            // run: position "2" with "a.jpg,b.jpg" passes here, but no popup opens since only two
            // images exist.
            if (index < 0 || index < 0 || index >= imagesUrls.length()) {
                return;
            }
            final String[] images = imagesUrls.split(",");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (index < images.length) {
                        PhotoViewPopup photoViewPopup = new PhotoViewPopup(activityContext, index);
                        photoViewPopup.setUrls(images);
                        photoViewPopup.show(webView);
                    }
                }
            });
        }
    }

}
