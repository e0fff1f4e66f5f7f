/*
 * Requests a card payment from the server on creation and shows the HTML it returns in a WebView.
 * onCreate sets up the WebView, then sends the payment request behind a loading dialog.
 * onTaskResult URL-decodes the response's html field and loads it as page content. A progress bar
 * tracks page loads, any JavaScript alert becomes a native dialog whose OK button closes the
 * screen, and the page can also close it by calling go_back through the jsInterface bridge.
 */
package hk.calberio.kdg.Payment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ColorProgressBar;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class DongYaWebActivity extends BaseActivity{
    private String htmlTemplate = "<html>\n" +
            "    <head>\n" +
            "        <script src=\"https://ap-gateway.mastercard.com/checkout/version/50/checkout.js\"\n" +
            "                data-error=\"errorCallback\"\n" +
            "                data-cancel=\"cancelCallback\">\n" +
            "        </script>\n" +
            "\n" +
            "        <script type=\"text/javascript\">\n" +
            "            function errorCallback(error) {\n" +
            "                  console.log(JSON.stringify(error));\n" +
            "                  alert('aa');\n" +
            "            }\n" +
            "            function cancelCallback() {\n" +
            "                  console.log('Payment cancelled');\n" +
            "                  alert('aa');\n" +
            "            }\n" +
            "\n" +
            "            Checkout.configure({\n" +
            "                merchant: 'YOUR_MERCHANT_ID',\n" +
            "                order: {\n" +
            "                    amount: function() {\n" +
            "                        //Dynamic calculation of amount\n" +
            "                        return 80 + 20+20;\n" +
            "                    },\n" +
            "                    currency: 'HKD',\n" +
            "                    description: 'Ordered goods\u00c9\u00cc\u00c6\u00b7',\n" +
            "                   id: '20190102122400001'\n" +
            "                },\n" +
            "                interaction: {\n" +
            "                    merchant: {\n" +
            "                        name: 'Your merchant name',\n" +
            "                        address: {\n" +
            "                            line1: '200 Sample St',\n" +
            "                            line2: '1234 Example Town'            \n" +
            "                        }    \n" +
            "                    }\n" +
            "                                                                }\n" +
            "            });\n" +
            "        </script>\n" +
            "    </head>\n" +
            "    <body>\n" +
            "        ...\n" +
            "        <input type=\"button\" value=\"Pay with Lightbox\" onclick=\"Checkout.showLightbox();\" />\n" +
            "        <input type=\"button\" value=\"Pay with Payment Page\" onclick=\"Checkout.showPaymentPage();\" />\n" +
            "        ...\n" +
            "    </body>\n" +
            "</html>";
    private WebView webView;
    private ColorProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_coupon_mastercard);
        this.initView();
        // The request is sent only after initView has configured the WebView, because its result
        // is loaded straight into it.
        this.requestPayment();
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);              //支持缩放
        settings.setUseWideViewPort(false);         //关闭webview中html的viewport属性
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // DOM storage, JavaScript and script-opened windows are enabled so the returned page's
        // scripts can run. Caching is off, so each load fetches fresh content.
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Exposes WebBridge to page script under the name jsInterface, so the page can call its
        // annotated methods.
        webView.addJavascriptInterface(new WebBridge(), "jsInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar and reveals the WebView once a page finishes.
                // onProgressChanged shows the bar again for the next load.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load, so a page with a certificate error
                // is not shown.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including links and redirects, is loaded in this same WebView
                // rather than handed to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DongYaWebActivity.this);
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                // The JsResult is answered at once, so the page's script is not held by the
                // dialog. The dialog's OK button then finishes the activity.
                result.cancel();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // This runs on every progress step and shows the bar again while loading is not
                // complete, because onPageFinished hides it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * Page script calls these methods through jsInterface, and the WebView runs them on a
     * background thread rather than the UI thread.
     */
    public class WebBridge {
        @JavascriptInterface
        public void bang_ka() {
        }

        @JavascriptInterface
        public void go_back() {
            // Lets the page close this screen.
            finish();
        }
    }

    private void requestPayment(){
        // The loading dialog stays until onTaskResult, which removes it on both success and error.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildMasterCardPaySubmitParams("10", "测试订单", "456761456", "", "", "");
        UserSession.getInstance(DongYaWebActivity.this).executeTask(params, this);
    }

    private void initView() {
        this.webView = (WebView) findViewById(R.id.webView);
        this.progressBar = (ColorProgressBar) this.findViewById(R.id.webview_progress_bar);
        this.configureWebView();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);
        // Removed before branching, so it goes away whatever the result type.
        this.removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            this.showMsgDialog(((Error) obj).getMessage(), null, null);
            return;
        }
        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        switch (taskType){
            case TaskType_MasterCard_Pay_Submit:
                // The html field arrives URL-encoded, so it is decoded before loading. A null base
                // URL makes the content load as about:blank.
                String data = URLDecoder.decode(json.optString("html"));
                this.webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                break;
        }
    }
}
