/*
 * Hosts the coupon hub web page in a WebView and exposes CouponsJsBridge to it as "imagelistner",
 * so the page can open native screens. Coupons are redeemed in two ways: the page calls
 * exchangeCoupon, or scanCode opens the scanner and onActivityResult receives a code. Both ways go
 * through redeemCoupon, which shows a loading dialog and sends the give-coupon request;
 * onTaskResult closes that dialog and either shows the error or shows a toast and reloads the
 * page.
 */
package hk.calberio.kdg.Payment.coupon;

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

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ColorProgressBar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponsHubActivity extends BaseActivity {
    private WebView webView;
    private ColorProgressBar progressBar;

    /**
     * Needs webView and progressBar already assigned, which initView does before calling this.
     */
    private void initWebView() {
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
        webView.addJavascriptInterface(new CouponsJsBridge(), "imagelistner");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar and reveals the page once loading ends.
                progressBar.setVisibility(View.GONE);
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
                // Delegates the choice to CommonEventUtil, passing the starting url extra as the
                // reference for which links stay in this WebView.
                return CommonEventUtil.loadSameSiteOrOpenOutside(CouponsHubActivity.this, view, url, getIntent().getStringExtra("url"));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown again for any progress below 100, so it reappears on later
                // navigations and reloads.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        });

    }

    /**
     * The loading dialog opened here is closed in onTaskResult whether the request fails or
     * succeeds.
     */
    private void redeemCoupon(String couponCode) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getGiveCouponParams(couponCode);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.my_coupons_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, PaymentActivity.class);
                // Adds isGoods only for userRole 1; currentItem 1 is passed to PaymentActivity in
                // every case.
                if (userRole == 1) {
                    intent.putExtra("isGoods", true);
                }
                intent.putExtra("currentItem", 1);
                startActivity(intent);
            }
        });

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);
        initWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons_hub);
        initView();
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        // The base class gets the result first; this override then closes the loading dialog and
        // handles the give-coupon response.
        super.onTaskResult(taskType, object);

        removeDialog(DIALOG_LOADING);
        if (object instanceof Error) {
            String errorMsg = ((Error) object).getMessage();
            showMsgDialog(errorMsg, null, null);
            return;
        }

        JSONObject result = null;
        if (object instanceof JSONObject) {
            result = (JSONObject) object;
        }

        switch (taskType) {
            case TaskType_CouponSystem_GiveCoupon: {
                ToastUtils.showToastMessage("\u9818\u53d6\u6210\u529f");
                // Reloads the page after a successful redemption so that it shows the coupon's new
                // state.
                webView.reload();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1005 is the request code used by scanCode, and only a RESULT_OK scan with a couponCode
        // extra gets redeemed.
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            String couponCode = data.getStringExtra("couponCode");
            redeemCoupon(couponCode);
        }
    }

    /**
     * Each method here can be called by page script through the "imagelistner" object. Methods
     * that take JSON print a parse failure and open nothing.
     */
    public class CouponsJsBridge {
        /**
         * webview去绑定信用卡
         */
        @JavascriptInterface
        public void goToBindCard(String data) {
            try {
                JSONObject param = new JSONObject(data);

                Intent newIntent = new Intent(activityContext, BaseWebViewActivity.class);
                // Opens the couponClauseUrl field, resolved against the current base URL, in
                // BaseWebViewActivity.
                String url = AppConfig.currentBaseUrl + param.optString("couponClauseUrl");
                newIntent.putExtra("url", url);
                startActivity(newIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void gotoMyCoupons(String data) {
            Intent intent = new Intent(activityContext, PaymentActivity.class);
            intent.putExtra("currentItem", 1);
            startActivity(intent);
        }

        /**
         * 去扫描二维码界面
         */
        @JavascriptInterface
        public void scanCode() {
            Intent intent = new Intent(activityContext, MipcaActivityCapture.class);
            // The getCouponCode flag asks the scanner for a coupon code; the result comes back to
            // onActivityResult with request code 1005.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("getCouponCode", true);
            startActivityForResult(intent, 1005);
        }

        @JavascriptInterface
        public void goToGoodsDetail(String data) {
            try {
                JSONObject param = new JSONObject(data);
                Intent newIntent = new Intent(activityContext, EShopGoodsDetailActivity.class);
                newIntent.putExtra("id", param.optString("goodsId"));
                startActivity(newIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goToPage(String data) {
            try {
                JSONObject param = new JSONObject(data);
                // Only the nested "data" object is handed to CommonEventUtil.handleBanner, which
                // picks the destination.
                JSONObject dataJson = param.optJSONObject("data");
                CommonEventUtil.handleBanner(dataJson, activityContext, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 优惠条款及细则 详情页面
         */
        @JavascriptInterface
        public void goToCouponsTerms(String data) {
            try {
                UserSession userSession = UserSession.getInstance(activityContext);
                String uid = userSession.getUserId();
                String token = userSession.getToken();
                JSONObject param = new JSONObject(data);

                Intent newIntent = new Intent(activityContext, BaseWebViewActivity.class);
                // Joins token and studentid with "&", so couponClauseUrl is expected to already
                // carry a query string.
                String url = AppConfig.currentBaseUrl + param.optString("couponClauseUrl") + "&token=" + token + "&studentid=" + uid;
                newIntent.putExtra("url", url);
                startActivity(newIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void exchangeCoupon(String code) {
            // Uses the same redemption path as a scanned code.
            redeemCoupon(code);
        }
    }
}
