/*
 * Shows a web page passed in the intent inside a WebView, with the user's session token added to
 * the url, a progress bar while it loads and a back button that closes the screen. Page scripts
 * can call goToAppClass through a bridge object to open the native growth type list for a tag
 * class group. An advertise dialog of the growth type is shown each time the activity is created.
 */
package hk.calberio.kdg.community.growth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.AdvertiseDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ColorProgressBar;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthMoreWebActivity extends BaseActivity {

    private WebView webView;
    private ImageView backButton;
    private ColorProgressBar progressBar;

    /**
     * Pinch zoom without on-screen controls, DOM storage and JavaScript on, and LOAD_NO_CACHE so
     * each load goes to the network instead of the cache.
     */
    private void configureWebView() {
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(false);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(false);
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar and reveals the WebView once the page is done; onProgressChanged
                // shows the bar again when a later load begins.
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The load stays paused until the handler gets a decision: the dialog's confirm
                // calls proceed and its cancel calls cancel.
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
                // Override all url
                view.loadUrl(url);
                // Having loaded the url in this same view, returning true stops the system from
                // handing the link to another app, so navigation stays in this screen.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only values below 100 show the bar, so the final update does not reopen it after
                // onPageFinished has hidden it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        });
        // Page scripts reach the bridge as a global object named imagelistner; only its
        // @JavascriptInterface methods can be called from there.
        webView.addJavascriptInterface(new GrowthJsBridge(activityContext, webView), "imagelistner");
    }

    public class GrowthJsBridge {
        WebView webView;

        private Context context;

        public GrowthJsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        /**
         * Expects a JSON string; tagClassGroupId, tag_Class_NameZh and tag_Class_NameEn are passed
         * on as the id, nameZh and nameEn extras that GrowthTypeActivity reads. A string that is
         * not valid JSON is logged and nothing opens.
         */
        @JavascriptInterface
        public void goToAppClass(String data) {
            try {
                JSONObject dataJsonObject = new JSONObject(data);
                Intent intent = new Intent(activityContext, GrowthTypeActivity.class);
                intent.putExtra("id", dataJsonObject.optString("tagClassGroupId"));
                intent.putExtra("nameZh", dataJsonObject.optString("tag_Class_NameZh"));
                intent.putExtra("nameEn", dataJsonObject.optString("tag_Class_NameEn"));
                activityContext.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#55ffffff"), 100));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView = (WebView)findViewById(R.id.webView);
        progressBar = (ColorProgressBar)findViewById(R.id.webview_progress_bar);

        // Must run after the lookups above, since it uses webView and progressBar.
        configureWebView();
    }

    public void showIntroDialog() {
        AdvertiseDialog dialog = new AdvertiseDialog(this, AdvertiseDialog.TYPE_GROWTH);
        dialog.showAdvertise();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_more_web);
        initView();
        // The token is joined with "?", so the url extra is expected to carry no query string of
        // its own.
        webView.loadUrl(getIntent().getStringExtra("url") + "?token=" + UserSession.getInstance(this).getToken());

        // Logs the entry under the key left by the previous screen, then stores this page's key
        // for the next screen's event.
        trackEvent(CalberioApp.defaultTabKey, "", "enter_growth_path_indroduce_h5", "");
        CalberioApp.defaultTabKey = "growth_path_indroduce_h5";

        showIntroDialog();
    }
}
