/*
 * Fragment that shows one web page in an inflated layout with an optional top bar and a progress
 * bar. Callers set url, title and navbar visibility before the fragment is created, because
 * onCreate builds the view and starts loading straight away. The page client hides the progress
 * bar and makes the web view visible when a page finishes, while the chrome client shows the bar
 * below 100 percent. Clicked links load in the same view, and the view is destroyed along with the
 * fragment.
 */
package hk.calberio.kdg;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.beldelix.widget.ColorProgressBar;

public class WebViewFragment extends BaseFragment2 {

    /**
     * Package-private; assigned by setupWebView from the inflated layout.
     */
    WebView webView;
    private String url;
    private String title;
    private boolean showNavbar;
    private ColorProgressBar progressBar;

    /**
     * rootView must already be inflated, since the web view is looked up from it.
     */
    private void setupWebView() {

        webView = (WebView) rootView.findViewById(R.id.webview_view);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                progressBar.setVisibility(View.GONE);
                
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                showDialogMessage(getString(R.string.ssl_tips), new MsgDialog.ConfirmCallback() {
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
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                webView.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                // The bar is made visible only below 100; at 100 only the value is set, and
                // onPageFinished hides the bar.
                if (i < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(i);
            }
        });

    }

    /**
     * Inflates with the activity field, so it needs the fragment to be attached; title, navbar and
     * url are read here, so setters called afterward have no effect on this view.
     */
    private void initView() {
        rootView = (ViewGroup) View.inflate(activity, R.layout.webview_layout, null);
        progressBar = (ColorProgressBar) rootView.findViewById(R.id.webview_progress_bar);
        rootView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back in the page history; with no history, goBack does nothing.
                webView.goBack();
            }
        });

        ((TextView) rootView.findViewById(R.id.navbar_top_title)).setText(title);
        if (showNavbar) {
            rootView.findViewById(R.id.navbar_top).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.navbar_top).setVisibility(View.GONE);
        }
        setupWebView();
        // Loading starts before onCreateView hands rootView to the container.
        webView.loadUrl(url);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setShowNavbar(boolean showNavbar) {
        this.showNavbar = showNavbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the activity field has already been set.
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeAllViews followed by destroy releases the web view; the null check skips this when
        // the view was never built.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }
}
