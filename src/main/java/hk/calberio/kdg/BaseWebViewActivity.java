/*
 * Hosts a web page given by the "url" and "title" intent extras and connects it to native screens.
 * Link clicks are intercepted. In browser mode they reload in this WebView; otherwise
 * CommonEventUtil.handleWebEvent handles them and reports back through webActionListener. That
 * listener closes the screen, opens an option sheet or launches CosUploadActivity. Upload results
 * come back in onActivityResult and are handed to the page function whose name was stored in
 * callbackName, so a start-upload call must come before its result. Page script can also open
 * payment screens through JsBridge, and Event_Web_Result events push QR data into the page.
 */
package hk.calberio.kdg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.calberio.kdg.Payment.BankCardAddActivity;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.cos.CosUploadActivity;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.CacheCallback;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ColorProgressBar;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebViewActivity extends BaseActivity {

    /**
     * The request code both upload launches use; onActivityResult handles only this code.
     */
    private static final int REQUEST_UPLOAD = 101;
    private static final int REQUEST_UPLOAD_ALT = 102;
    private ColorProgressBar progressBar;
    private FrameLayout moreButton;
    private TextView titleView;
    private WebView webView;
    private String title;
    private String url;
    /**
     * Name of the page JavaScript function set by startUpload or startUploadWithLimit and called
     * by sendUploadResult.
     */
    private String callbackName;
    /**
     * canNum and maxNum start at 1 and keep the last limit from startUploadWithLimit, so a later
     * startUpload reuses that limit.
     */
    private int canNum = 1;
    private int maxNum = 1;
    /**
     * Replaced on each non-empty upload result, so only the latest batch is sent to the page.
     */
    private JSONArray uploadedFiles;
    /**
     * Set only in onCreate for the help address; when true, intercepted links load in this WebView
     * instead of going to handleWebEvent.
     */
    private boolean isBrowserMode;
    /**
     * Maps each callback to an action here: onComplete closes the screen, onArrayResult opens the
     * option sheet, onError starts an upload with the given callback name, and onPairResult starts
     * an upload with a count limit.
     */
    CacheCallback webActionListener = new CacheCallback() {
        @Override
        public void onComplete() {
            finish();
        }

        @Override
        public void onArrayResult(JSONArray items, String callback) {
            showOptionsDialog(items, callback);
        }

        @Override
        public void onError(String callback) {
            startUpload(callback);
        }

        @Override
        public void onPairResult(String callback, String num) {
            startUploadWithLimit(callback, num);
        }
    };

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(false);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(false);
        ws.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network rather than the WebView cache.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        // Binding JavaScript
        webView.addJavascriptInterface(new JsBridge(), "imagelistner");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar shown by onProgressChanged is hidden here and the WebView made
                // visible once loading ends.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The load waits on the user's choice: confirming the dialog proceeds, cancelling
                // it aborts the load.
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
                // Returning true stops the WebView navigating by itself; in browser mode the same
                // URL is reloaded in this view instead.
                if (isBrowserMode) {
                    webView.loadUrl(url);
                    return true;
                }
                // Every other link becomes an app event, and the WebView never follows it
                // directly.
                CommonEventUtil.handleWebEvent(activityContext, view, url, webActionListener);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown for any progress below 100 and hidden only in onPageFinished.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                updateTitle(title);
            }
        });
    }

    private void onMoreClick(View view) {
        showMoreMenu();
    }

    /**
     * A non-empty intent title takes priority, e.g. a "title" extra of Help keeps Help in the bar
     * whatever the page reports; a null or empty extra shows the page's own title.
     */
    private void updateTitle(String webTitle) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(webTitle);
        }
    }

    /**
     * Builds a fixed bottom sheet with refresh (type 1), copy link (type 2) and cancel (type 0).
     * The last row gets a 3 dp top margin and the others a 1 dp bottom margin, so the #ededed list
     * background shows as a gap and thin dividers.
     */
    private void showMoreMenu() {
        // 底部操作菜单
        final ListView listView = new ListView(activityContext);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#ededed"));
        listView.setSelector(new ColorDrawable(0));
        final CustomBottomDialog dialog = new CustomBottomDialog(activityContext, listView);
        final BaseAdapter adapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                TextView textView = null;
                if (convertView == null) {
                    FrameLayout frameLayout  =  new FrameLayout(activityContext);
                    convertView = frameLayout;
                    textView = new TextView(activityContext);
                    // 正常态字体及颜色
                    textView.setTextSize(16);
                    textView.setTextColor(Color.parseColor("#282828"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(activityContext, 45));
                    if (i == items.length() - 1) {
                        params.topMargin = DensityUtils.dpToPx(activityContext, 3);
                    } else {
                        params.topMargin = DensityUtils.dpToPx(activityContext, 0);
                        params.bottomMargin = DensityUtils.dpToPx(activityContext, 1);
                    }
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundColor(Color.WHITE);
                    frameLayout.addView(textView);
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    FrameLayout frameLayout = (FrameLayout) convertView;
                    textView = (TextView) frameLayout.getChildAt(0);
                }
                JSONObject json = items.optJSONObject(i);
                textView.setText(json.optString("title"));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        final JSONArray options = new JSONArray();
        try {
            JSONObject refresh = new JSONObject();
            refresh.put("title", getString(R.string.refresh));
            refresh.put("type", 1);
            JSONObject copyLink = new JSONObject();
            copyLink.put("title", getString(R.string.copy_link));
            copyLink.put("type", 2);
            JSONObject cancel = new JSONObject();
            cancel.put("title", getString(R.string.cancel));
            cancel.put("type", 0);
            options.put(refresh);
            options.put(copyLink);
            options.put(cancel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.setItems(options);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismiss();
                JSONObject json = options.optJSONObject(i);
                // Cancel (type 0) matches no case and only dismisses the sheet.
                switch (json.optInt("type")) {
                    case 1: {
                        if (webView != null) {
                            webView.reload();
                        }
                        break;
                    }
                    case 2: {
                        // 复制链接
                        ClipboardManager clipboardManager = (ClipboardManager) activityContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the url field, which by now includes the Accept-Language
                        // parameter appended in onCreate.
                        clipboardManager.setText(url);
                        Toast.makeText(activityContext, R.string.copy_success, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the options sent by a page event. A cancel row is appended to the given array itself,
     * so its index is items.length() - 1 when a row is clicked.
     */
    private void showOptionsDialog(JSONArray items, final String callback) {
        // 底部操作菜单
        final ListView listView = new ListView(activityContext);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#ededed"));
        listView.setSelector(new ColorDrawable(0));
        final CustomBottomDialog dialog = new CustomBottomDialog(activityContext, listView);
        final BaseAdapter adapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                TextView textView = null;
                if (convertView == null) {
                    FrameLayout frameLayout  =  new FrameLayout(activityContext);
                    convertView = frameLayout;
                    textView = new TextView(activityContext);
                    // 正常态字体及颜色
                    textView.setTextSize(16);
                    textView.setTextColor(Color.parseColor("#64A5F4"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(activityContext, 45));
                    if (i == items.length() - 1) {
                        params.topMargin = DensityUtils.dpToPx(activityContext, 3);
                    } else {
                        params.topMargin = DensityUtils.dpToPx(activityContext, 0);
                        params.bottomMargin = DensityUtils.dpToPx(activityContext, 1);
                    }
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundColor(Color.WHITE);
                    frameLayout.addView(textView);
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    FrameLayout frameLayout = (FrameLayout) convertView;
                    textView = (TextView) frameLayout.getChildAt(0);
                }
                JSONObject json = items.optJSONObject(i);
                textView.setText(json.optString("title"));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        if (items != null) {
            JSONObject endItem = new JSONObject();
            try {
                endItem.put("title", getString(R.string.cancel));
                items.put(endItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setItems(items);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismiss();
                if (i == items.length() - 1) {
                    return;
                }
                JSONObject json = items.optJSONObject(i);
                // A row with a "link" is handled as an app link; otherwise its "value" goes to the
                // page callback, and a missing value gives an empty string.
                String link = json.optString("link");
                String value = json.optString("value");
                if (!TextUtils.isEmpty(link)) {
                    CommonEventUtil.handleLinkWithCallback(activityContext, link, webActionListener);
                } else {
                    // javascript 版
                    webView.evaluateJavascript(callback + "(" + JSONObject.quote(value) + ")", null);
                }
            }
        });
        dialog.show();

    }

    private void sendUploadResult() {
        // The JSON text is percent-encoded by Uri.encode so it fits inside the single-quoted
        // argument, e.g. [{"a":1}] becomes %5B%7B%22a%22%3A1%7D%5D, and the page must decode it.
        String ret = uploadedFiles.toString();
        webView.loadUrl("javascript:" + callbackName + "('" + Uri.encode(ret) + "')");
    }

    /**
     * Uses the current canNum and maxNum, which are 1 unless an earlier startUploadWithLimit
     * changed them.
     */
    private void startUpload(String callback) {
        callbackName = callback;
        Intent i = new Intent(activityContext, CosUploadActivity.class);
        i.putExtra("canNum", canNum);
        i.putExtra("maxNum", maxNum);
        startActivityForResult(i, REQUEST_UPLOAD);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    private void startUploadWithLimit(String callback, String limit) {
        callbackName = callback;
        // The limit sets both counts, e.g. "5" gives 5 and 5, "0" is raised to 1, and a
        // non-numeric string is caught and leaves the previous values.
        if (!TextUtils.isEmpty(limit)) {
            try {
                int tm = Integer.parseInt(limit);
                canNum = tm;
                maxNum = tm;
                if (canNum == 0) {
                    canNum = 1;
                }
                if (maxNum == 0) {
                    maxNum = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent(activityContext, CosUploadActivity.class);
        i.putExtra("canNum", canNum);
        i.putExtra("maxNum", maxNum);
        // Unlike startUpload, this launch also passes selector_type 1.
        i.putExtra("selector_type", 1);
        startActivityForResult(i, REQUEST_UPLOAD);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    /**
     * Methods here are called from page script on a WebView background thread, and both ignore
     * their text argument.
     */
    public class JsBridge {

        @JavascriptInterface
        public void Binding(String txt) {
            //指定跳转页面
            Intent intent = new Intent(activityContext, BankCardAddActivity.class);
            intent.putExtra("pageType", BankCardAddActivity.PAGE_TYPE_BIND);
            startActivity(intent);
        }

        @JavascriptInterface
        public void gotoMyCoupons(String txt) {
            //我的卡券
            Intent intent = new Intent(activityContext, PaymentActivity.class);
            // userRole 1 adds the isGoods flag; currentItem is always 1.
            if (userRole == 1)
                intent.putExtra("isGoods", true);
            intent.putExtra("currentItem", 1);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker leaves the page untouched and the callback is not called.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_UPLOAD) {
            try {
                // The result must be a JSON array string in the "data" extra; an empty array
                // returns without calling the page, and a parse error is only logged.
                JSONArray files = new JSONArray(data.getStringExtra("data"));
                if (files.length() == 0) return;

                uploadedFiles = new JSONArray();
                for (int i=0; i<files.length(); i++) {
                    JSONObject one = files.optJSONObject(i);
                    uploadedFiles.put(one);
                }
                sendUploadResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBtnBackClick(View btn) {
        // The isFinish extra makes back close the screen even when the page has history; otherwise
        // back walks the WebView history first.
        boolean isFinish = getIntent().getBooleanExtra("isFinish", false);
        if (isFinish) {
            finish();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBtnBackClick(btn);
        }
    }

    private void initView() {
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
        titleView = (TextView) findViewById(R.id.navbar_top_title);
        titleView.setMaxWidth(DensityUtils.dpToPx(this, 250));
        // The flag must be passed as the string "1"; any other value leaves the more button
        // hidden.
        boolean showMoreSetting = "1".equals(getIntent().getStringExtra("showMoreSetting"));
        if (showMoreSetting) {
            moreButton = (FrameLayout) findViewById(R.id.btn_memu);
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener((view)->{
                onMoreClick(view);
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web_view);
        // initView finds webView and progressBar, which initWebView configures, so it must run
        // first, and both must come before loadUrl.
        initView();
        initWebView();
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        if (url.equals("https://help.example/") || url.equals("https://help.example/")) {
            // For the help page a button opens the url in an external browser; the click reads the
            // url field, so it gets the address after the Accept-Language parameter is added
            // below.
            findViewById(R.id.borwser_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.borwser_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.showToastMessage(getString(R.string.url_invalid_address));
                        e.printStackTrace();
                    }
                }
            });
            isBrowserMode = true;
        }
        // Adds the locale as a query parameter unless one is present, e.g. page becomes
        // page?Accept-Language=tag and page?id=1 becomes page?id=1&Accept-Language=tag.
        if (url != null && !url.contains("Accept-Language")) {
            if (url.contains("?")) {
                url += "&Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
            } else {
                url += "?Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
            }
        }
        webView.loadUrl(url);
        updateTitle(title);
        // Like showMoreSetting, the bar is hidden only for the string "1".
        boolean isHiddenBar = "1".equals(getIntent().getStringExtra("isHiddenBar"));
        if (isHiddenBar) {
            findViewById(R.id.navbar_top).setVisibility(View.GONE);
        }
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            case Event_Web_Result: {
                JSONObject dat = (JSONObject) event.extra;
                // The event's extra must be a JSONObject; it reaches getQRCodeInfoResult as a
                // quoted JSON string the page must parse, and other event types are left to super.
                webView.evaluateJavascript("getQRCodeInfoResult(" + JSONObject.quote(dat.toString()) + ")", null);
                break;
            }
        }
    }
}
