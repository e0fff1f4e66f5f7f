/*
 * Shows a notice page in a WebView below a header built from the JSON in the "data" extra: the
 * title, the date range, an out-of-date marker and a marker for student status 3. onCreate fills
 * the header, configures the WebView, then loads the "url" extra. Page scripts can call annunciate
 * through the bridge registered as "imagelistner", which opens a reply page in WebViewActivity.
 * That page's URL is built from the notice id, the session token and the question and option the
 * script sends.
 */
package hk.calberio.kdg.message;

import android.content.Context;
import android.content.Intent;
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
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ColorProgressBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeWebActivity extends BaseActivity {
    protected WebView webView;
    private ColorProgressBar progressBar;
    /**
     * Notice fields from the extra. This stays null when the extra is absent, and the bridge then
     * ignores calls.
     */
    private JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_web);
        initView();
        configureWebView();
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    /**
     * JavaScript is enabled so that the bridge registered at the end can be called from the page.
     * The cache mode makes each load come from the network rather than the cache.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // 监听网页变化
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                showMsgDialog(getString(R.string.ssl_tips),
                        new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                handler.proceed();
                            }
                        },
                        new MsgDialog.CancelCallback() {
                            @Override
                            public void onClick() {
                                handler.cancel();
                            }
                        });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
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

        // Page scripts reach the bridge under this name, for example by calling
        // imagelistner.annunciate with a JSON string.
        webView.addJavascriptInterface(new JsBridge(activityContext, webView),"imagelistner");
    }

    /**
     * Without a "data" extra, only the two views are looked up and the header keeps its layout
     * defaults.
     */
    private void initView() {
        progressBar = findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
        try {
            if (getIntent().getStringExtra("data") == null) {
                return;
            }
            data = new JSONObject(getIntent().getStringExtra("data"));
            TextView title = (TextView) findViewById(R.id.navbar_top_title);
            title.setText(data.optString("title"));
            String startDate = data.optString("start_date");
            String endDate = data.optString("end_date");

            // Both dates are parsed and reformatted with the same pattern. If either fails to
            // parse, the date line is left unset and the markers below are still set.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date start = dateFormat.parse(startDate);
                Date end = dateFormat.parse(endDate);
                String showDate = dateFormat.format(start) + getString(R.string.notice_to) + dateFormat.format(end);
                TextView dateView = (TextView) findViewById(R.id.notice_start_date);
                dateView.setText(showDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // isOutOfDate compares whole days, so the marker appears only after the end day has
            // passed.
            boolean outdate = isOutOfDate(data.optString("end_date"));
            if (outdate) {
                findViewById(R.id.notice_out_date).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice_out_date).setVisibility(View.GONE);
            }

            // Status 3 shows the replenish marker. Any other value hides it, including a missing
            // value, which optInt reads as 0.
            if (data.optInt("student_status") == 3) {
                findViewById(R.id.notice_replenish).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice_replenish).setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The current moment is formatted and parsed back, which gives midnight of today. Because of
     * this, a notice ending today is not out of date; only one ending yesterday or earlier is. An
     * end date that cannot be parsed counts as not out of date.
     */
    protected boolean isOutOfDate(String end) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date endDate = dateFormat.parse(end);
            Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
            return currentDate.getTime() > endDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Exposed to the page's scripts; opens the written reply page for a chosen option
    public class JsBridge {
        private Context context;
        WebView webView;
        public JsBridge(Context context, WebView webView ) {
            this.context = context;
            this.webView = webView;
        }

        /**
         * Script calls arrive off the UI thread, so the activity start is posted to it. Empty or
         * malformed input is ignored. The title combines the input's questionIndex, optionIndex
         * and title, while the URL uses its questionid and optionid.
         */
        @JavascriptInterface
        public void annunciate(String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    final JSONObject object = new JSONObject(data);

                    NoticeWebActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (NoticeWebActivity.this.data == null) {
                                return;
                            }
                            String url =  AppConfig.currentBaseUrl
                                    + "portal_h5/mobile/app-nest/#/WritingReply?noticeId="
                                    + NoticeWebActivity.this.data.optString("id")
                                    + "&token=" + TaskParams.getInstance(NoticeWebActivity.this).getToken()
                                    + "&questionid=" + object.optString("questionid")
                                    + "&optionid=" + object.optString("optionid");
                            Intent intent = new Intent(NoticeWebActivity.this, WebViewActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "問題" + object.optString("questionIndex") + ":選項" + object.optString("optionIndex") + ":" + object.optString("title") );
                            startActivity(intent);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
