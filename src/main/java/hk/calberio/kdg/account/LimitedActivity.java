/*
 * Shows a statement page in a WebView with a check box that must be ticked before the next button
 * leads into the app. The isAgree extra, read in onCreate before initView, marks a user who has
 * already agreed. For that user the bottom agree bar is hidden, the statement dialog is skipped
 * and the back key can close the screen. Without it, back only steps through WebView history and
 * never leaves. Once the box is ticked, next opens the daily interest picker when daily features
 * are on but no tags are set, and MainActivity otherwise.
 */
package hk.calberio.kdg.account;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.DailyConfig;
import hk.calberio.kdg.daily.DailyInterestSelectActivity;
import hk.calberio.kdg.widget.TipsDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;

public class LimitedActivity extends BaseActivity {
    /**
     * Assigned in initView, which runs from onCreate before any key event can arrive.
     */
    WebView webView;
    /**
     * Set from the isAgree extra. It controls the statement dialog, the bottom bar and whether
     * back can finish.
     */
    boolean agreed = false;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //拦截返回键，WebView可以后退时执行后退操作。
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Back first walks back through pages visited inside the statement.
            if (webView.canGoBack()) {
                webView.goBack();//返回上个页面
            } else {
                // A user who has not yet agreed cannot leave with back. Only ticking the box and
                // pressing next moves on.
                if(agreed) {
                    finish();
                }
            }
            // The release of back is always consumed here, whether or not anything happened.
            return true;
        }
        // The back key's other actions are consumed too, so only its release acts here.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    protected void initView() {
        // Shows the centered statement dialog only for user type 2 who have not yet agreed.
        if(UserSession.getInstance(this).getUserType() == 2 &&!agreed) {
            final TipsDialog dialog = new TipsDialog(LimitedActivity.this,TipsDialog.TYPE_STATEMENT,null,null);
            dialog.showCentered();
        }

        // The left navbar button is hidden, so dispatchKeyEvent is the only way back out.
        findViewById(R.id.btn_left).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.calberio_report_statement));
        webView = (WebView) findViewById(R.id.webView);
        // Certificate errors go through the same confirm or cancel dialog used by the other web
        // screens.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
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
        });

        // The statement address is chosen by locale: stateUrl for Chinese and stateEnUrl
        // otherwise.
        if (UserSession.isChineseLocale(this)) {
            webView.loadUrl(AppConfig.stateUrl);
        } else {
            webView.loadUrl(AppConfig.stateEnUrl);
        }
        ((CheckBox) findViewById(R.id.bottom_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the button's look changes: green selector when ticked, grey when not. The
                // button stays clickable, which is why onClick checks the box again.
                if (isChecked) {
                    findViewById(R.id.next_btn).setBackgroundResource(R.drawable.btn_green_selector);
                } else {
                    findViewById(R.id.next_btn).setBackgroundColor(Color.parseColor("#cccccc"));
                }
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.next_btn:
                // With the box unticked, next does nothing.
                if (((CheckBox) findViewById(R.id.bottom_check)).isChecked()) {
                    DailyConfig dailyConfig = UserSession.getInstance(this).getDailyConfig();
                    // Example: hasDaily true and hasTags false goes to interest selection. Once
                    // hasTags is true, MainActivity opens whatever the other two flags are.
                    if((dailyConfig.isHasDaily() || dailyConfig.isHasDailyInterested()) && !dailyConfig.isHasTags()) {
                        startActivity(DailyInterestSelectActivity.createLimitIntent(activityContext,true));
                        // Both paths finish this screen, so back from the next screen does not
                        // return to the statement.
                        finish();
                    }else {
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
            case R.id.check_layout:
                // Tapping the surrounding row toggles the box, which fires the listener that
                // restyles the next button.
                CheckBox checkBox = (CheckBox) findViewById(R.id.bottom_check);
                checkBox.setChecked(!checkBox.isChecked());
                break;

            default:
                break;

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_tnc);
        // Read before initView because initView checks it to decide whether to show the statement
        // dialog.
        agreed = getIntent().getBooleanExtra("isAgree",false);
        if(agreed) {
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        }
        initView();
    }


}
