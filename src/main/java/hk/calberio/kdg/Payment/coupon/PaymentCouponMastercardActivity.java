/*
 * Hosts a web campaign page for a card-binding coupon offer, loaded from the launch intent's url
 * extra into a WebView with JavaScript on and a jsInterface bridge. When the page calls bang_ka, a
 * user with userRole 0 gets a login prompt, and any other user triggers a bind-status request. The
 * reply, handled in onTaskResult, shows a reward dialog, opens BankCardAddActivity in bind mode,
 * or shows the server's error and then closes. Requests show a loading dialog that onTaskResult
 * removes before handling each reply. A file-chooser path hands picked image URIs to a pending
 * WebView callback through onActivityResult.
 */
package hk.calberio.kdg.Payment.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.Payment.BankCardAddActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ColorProgressBar;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 万事达领优惠
 */
public class PaymentCouponMastercardActivity extends BaseActivity{
    private WebView webView;
    private ColorProgressBar progressBar;

    /**
     * Sets up settings, the bridge and both clients; it must run before the first loadUrl so the
     * page starts with JavaScript and the bridge in place.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        // JavaScript must be on for the page to reach the jsInterface bridge registered below.
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许JS弹窗
        settings.setPluginState(WebSettings.PluginState.ON);

        // The page calls the bridge as jsInterface.bang_ka() and jsInterface.go_back(); only
        // methods marked @JavascriptInterface are exposed.
        webView.addJavascriptInterface(new MastercardJsInterface(), "jsInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is hidden only here, because onProgressChanged never hides it;
                // the WebView itself is made visible when a page finishes.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The SSL error stays pending until the user answers the dialog: confirming calls
                // proceed and cancelling calls cancel.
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
                // Returning true tells the WebView not to load the URL itself; CommonEventUtil
                // makes that choice, using the launch URL as the reference page.
                return CommonEventUtil.loadSameSiteOrOpenOutside(PaymentCouponMastercardActivity.this, view, url, getIntent().getStringExtra("url"));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown for any progress below 100 and updated on every call, e.g. 30
                // shows it at 30; the call at 100 only sets the value and leaves hiding to
                // onPageFinished.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        });
    }

    private void requestBindStatus(){
        // Both request helpers show the shared loading dialog first, and onTaskResult removes it
        // for every reply, whether success or error.
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.buildCheckBindMasterCardParams(), this);
    }

    private void requestActivityInfo(){
        showLoadingDialog(DIALOG_LOADING);
        // The reply carries activity_url, which onTaskResult loads into the WebView.
        UserSession.getInstance(this).executeTask(UserSession.buildCouponActivityParams(), this);
    }

    /**
     * Pending WebView file-chooser callback; it must be answered once and then cleared, which
     * handleFileChooserResult does.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private static final int FILE_CHOOSER_REQUEST_CODE = 10000;

    /**
     * Builds the URI array for the pending callback. A cancelled result or missing intent gives
     * null, several picks come back through ClipData, and a data string, when present, replaces
     * the ClipData array with that single URI.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        String dataString = intent.getDataString();
                        ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        if (dataString != null) {
                            results = new Uri[] { Uri.parse(dataString) };
                        }
                    }
                }
                // The callback is answered even with null so the page's chooser is released, then
                // dropped so a later result cannot answer it a second time.
                filePathCallback.onReceiveValue(results);// 传递uri数据
                filePathCallback = null;
            }
        }
    }

    /**
     * Uses FILE_CHOOSER_REQUEST_CODE so the result comes back through onActivityResult to
     * handleFileChooserResult.
     */
    private void openImageChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");//这样就只显示图片
        // 选择多张图片
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_REQUEST_CODE);
    }

    private void initView(){
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);

        setupWebView();
    }

    @Override
    protected void showLoginDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        contentView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before LoginActivity starts, a record with type 5 and this page's launch URL is
                // saved in AppPrefsCache; the dialog is then dismissed and this activity stays
                // open.
                JSONObject intentData = new JSONObject();
                try {
                    intentData.put("type", 5);
                    intentData.put("url", getIntent().getStringExtra("url"));
                    AppPrefsCache.saveIntentDetail(PaymentCouponMastercardActivity.this, intentData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(PaymentCouponMastercardActivity.this, LoginActivity.class));
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dipToPx(this, 320), Gravity.CENTER);
    }
    
    /**
     * 显示绑定成功优惠弹窗
     * */
    public void showBindSuccessDialog(JSONObject data) {
        // The dialog cannot be cancelled by back or by touching outside, so the more button below
        // is its only exit, and that exit also closes the activity.
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_mastercard_final, null);

        TextView tv1 = (TextView) contentView.findViewById(R.id.title_tv);
        TextView tv2 = (TextView) contentView.findViewById(R.id.tip2_tv);
        TextView tv3 = (TextView) contentView.findViewById(R.id.tip3_tv);
        tv3.setText(getString(R.string.coupon_dialog_tip3));
        TextView tv4 = (TextView) contentView.findViewById(R.id.more_tv);  //更多优惠
        ImageView priceImg = (ImageView) contentView.findViewById(R.id.price_img);

        // give_type picks the amount text and image: 1 shows 40, 2 shows 20, and 3 shows 60 with a
        // Chinese or English image depending on locale. Any other value leaves the layout's
        // defaults for both.
        int give_type = data.optInt("give_type");
        switch (give_type) {
            case 1:
                tv2.setText(String.format(activityContext.getString(R.string.coupon_dialog_tip2), "40"));
                priceImg.setImageResource(R.drawable.icon_price_40);
                break;
            case 2:
                tv2.setText(String.format(activityContext.getString(R.string.coupon_dialog_tip2), "20"));
                priceImg.setImageResource(R.drawable.icon_price_20);
                break;
            case 3:
                tv2.setText(String.format(activityContext.getString(R.string.coupon_dialog_tip2), "60"));
                if (UserSession.isChineseLocale(this)) {
                    priceImg.setImageResource(R.drawable.icon_price_60);
                } else {
                    priceImg.setImageResource(R.drawable.icon_price_60_en);
                }
                break;
        }

        //按钮背景
        int cornerRadius = DensityUtils.dipToPx(this, 5);
        int[] gradientColors = {0xffEF9420, 0xffE88406};
        // Eight radii given as x/y pairs per corner: the first two corners stay square and the
        // last two get cornerRadius.
        float[] radiusArray = new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
        tv4.setBackground(ShapeDrawables.createColorGradient(gradientColors, radiusArray));

        //更多优惠活动
        tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a broadcast with action MASTERCARD_BIND_RESULT before closing the page.
                Intent intent = new Intent("MASTERCARD_BIND_RESULT");
                sendBroadcast(intent);
                finish();
            }
        });

        dialog.setContentView(contentView);
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dipToPx(this, 320), Gravity.CENTER);
        dialog.show();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The loading dialog is removed for every reply before branching; an Error shows its
        // message and leaves the screen open.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }

        JSONObject root = result instanceof JSONObject ? (JSONObject)result : null;
        switch (taskType){
            case TaskType_Coupon_Activity:
                webView.loadUrl(root.optString("activity_url"));
                break;
            case TaskType_CheckBindMasterCard:
                // A reply without error_msg is read as bind status. A value of 1 shows the reward
                // dialog built from the same reply, 2 sends the user to add a card in bind mode
                // and closes this page, and any other value does nothing.
                if (!root.has("error_msg")){
                    if (root.optInt("hasBindMasterCard") == 1) {
                        showBindSuccessDialog(root);
                        
                    } else if (root.optInt("hasBindMasterCard") == 2) {
                        //去添加信用卡
                        Intent intent = new Intent(PaymentCouponMastercardActivity.this, BankCardAddActivity.class);
                        intent.putExtra("pageType", BankCardAddActivity.PAGE_TYPE_BIND);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // When error_msg is present, its msg is shown, and confirming closes the
                    // activity.
                    showMsgDialog(root.optJSONObject("error_msg").optString("msg"), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    }, null);
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only chooser results with a pending callback are forwarded; other request codes are
        // ignored here.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
            handleFileChooserResult(requestCode, resultCode, data);
        }
    }

    public class MastercardJsInterface {
        @JavascriptInterface
        public void bang_ka() {
            // 绑定信用卡(js接口在js线程调用, 弹窗要在主线程)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // userRole comes from BaseActivity; 0 leads to the login prompt, and any other
                    // value leads to the bind-status check.
                    if (userRole == 0) {
                        showLoginDialog();
                    } else {
                        requestBindStatus();  //用于检测用户是否绑定万事达卡
                    }
                }
            });
        }

        @JavascriptInterface
        public void go_back() {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_coupon_mastercard);
        // initView must run first so the WebView is found and configured before the launch URL is
        // loaded.
        initView();

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

}
