/*
 * Shows a coupon's terms page in a WebView above a checkbox and close and confirm buttons.
 * onCreate reads the code and url extras, adds the user's token and locale to the URL, then loads
 * it. Confirm works only when the checkbox is checked: it saves the coupon code and replaces this
 * screen with CouponsHubActivity, using a hub URL built from the session.
 */
package hk.calberio.kdg.Payment.coupon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

public class CouponDiscountTermsActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private String url;
    private String code;
    private ImageView closeImage;
    private CheckBox checkBox;
    private TextView closeButton;
    private TextView certainButton;

    /**
     * The url extra must be present, because contains() is called on it.
     */
    private void buildUrl() {
        code = getIntent().getStringExtra("code");

        url = getIntent().getStringExtra("url");

        // Picks the separator by whether a query exists: "a?x=1" becomes "a?x=1&token=T", and "a"
        // becomes "a?token=T".
        if (url.contains("?")) {
            url += "&token=" + UserSession.getInstance(this).getToken();
        } else {
            url += "?token=" + UserSession.getInstance(this).getToken();
        }

        // Always joined with "&", which is valid because the token step has already started a
        // query.
        url += "&Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        webView = findViewById(R.id.webView);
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
        // Registers JsImageListener, which has no methods, under the name "imagelistner".
        webView.addJavascriptInterface(new JsImageListener(), "imagelistner");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Sets the WebView visible once a page finishes loading.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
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
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

    }

    /**
     * Both close controls and the confirm button share this activity's onClick.
     */
    private void initView() {
        closeImage = findViewById(R.id.close_img);
        closeImage.setOnClickListener(this);
        checkBox = findViewById(R.id.check_box);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        certainButton = findViewById(R.id.certain_button);
        certainButton.setOnClickListener(this);
        certainButton.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E99D3D"), 6));
        closeButton.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EEEEEE"), 6));
    }

    /**
     * Builds the hub URL from session values plus the app version code, for example
     * base?schoolCode=S&token=T&studentid=U&Accept-Language=L&version=V. finish() takes the terms
     * screen off the back stack.
     */
    public void openCouponsHub() {
        UserSession userSession = UserSession.getInstance(this);
        String uid = userSession.getUserId();
        String token = userSession.getToken();
        String schoolCode = userSession.getSchoolCode();
        String locale = userSession.getLocaleTag();
        String url = AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid=" + uid + "&Accept-Language=" + locale;

        Intent newIntent = new Intent(this, CouponsHubActivity.class);
        String version = "&version=" + AndroidUtils.getVersionCode(activityContext);

        url = url + version;
        newIntent.putExtra("url", url);
        startActivity(newIntent);
        finish();
    }

    /**
     * 注入js函数监听
     */
    public class JsImageListener {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The close icon and the close button both just finish without saving anything.
            case R.id.close_img:
            case R.id.close_button:
                finish();
                break;
            case R.id.certain_button:
                // The coupon code is saved only after the user ticks the checkbox; otherwise a
                // toast asks them to accept the terms.
                if (checkBox.isChecked()) {
                    UserSession.getInstance(this).saveCouponCode(code);
                    openCouponsHub();
                } else {
                    ToastUtils.showToastMessage(getString(R.string.daily_open_tc_check));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_discount_terms);
        // buildUrl must run before loadUrl, and initWebView before it too, so that the settings
        // and clients are in place for the first load.
        buildUrl();
        initView();
        initWebView();
        webView.loadUrl(url);
    }
}
