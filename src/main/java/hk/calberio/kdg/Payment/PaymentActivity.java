/*
 * Shows payment lists in a pager whose tab bar and pages follow each other. onCreate builds the
 * fragment list from userRole and the "isGoods" extra: pending, an optional coupon page, record,
 * then an optional service page. initView then wires the title, buttons, tabs and pager, so the
 * list must be complete before it runs. New intents either jump to a page or are held in
 * pendingIntent until an optional verify-lock screen returns, then go to the registered
 * IntentHandler. Activity results go to the TapNGoResultListener or PaymentResultListener, and
 * back (button or key) shows a one-time first-payment dialog per login user before finishing.
 */
package hk.calberio.kdg.Payment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualevia.tapngosdk.TapNGoResult;
import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import app.utils.LogUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.Payment.coupon.PaymentCouponFragment;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.biometrics.VerifyLockActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ScrollViewPager;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;

import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements View.OnClickListener {
    TabBarView tabBar;
    ScrollViewPager viewPager;
    /**
     * Set from the "isGoods" extra in onCreate. When userRole is 1 it decides whether the coupon
     * and service pages exist and which tab names are used.
     */
    private boolean isGoods;//商品
    /**
     * Order is fixed by onCreate: index 0 is pending, then coupon and service only in the 4-page
     * layout. Code elsewhere relies on these indexes: page 1 is the coupon page and page 2 the
     * record page when the size is 4.
     */
    ArrayList<Fragment> fragments = new ArrayList();
    private IntentHandler intentHandler;
    /**
     * Intent from onNewIntent that waits here while VerifyLockActivity runs. It is delivered when
     * REQUEST_VERIFY returns, or at once when no verification is needed.
     */
    private Intent pendingIntent;

    /**
     * Gives the held intent to the handler if one is registered, and always makes it the
     * activity's intent so later getIntent() calls see it even with no handler set.
     */
    private void deliverPendingIntent() {
        if (intentHandler != null) {
            intentHandler.handleIntent(pendingIntent);
        }
        setIntent(pendingIntent);
    }
    /**
     * 初始化选项卡
     */
    private void setupTabs() {
        final String[] tabNames;
        // Teachers (userRole 1) outside goods mode get the teacher tab names. Everyone else gets
        // the payment names. This is the same condition that leaves the fragment list at 2 pages
        // instead of 4.
        if(userRole ==1)
            tabNames = isGoods?getResources().getStringArray(R.array.payment_tab_names):getResources().getStringArray(R.array.teacher_pay_tab_names);
        else
            tabNames = getResources().getStringArray(R.array.payment_tab_names);
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getView(int position, View convertView) {
                return buildTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return buildTabView(position, convertView, true);
            }

            // Reuses convertView when given and inflates a cell otherwise. The selected tab shows
            // its underline view and the payment item color. Unselected tabs hide the underline
            // (INVISIBLE, so the layout keeps its height) and use dark grey text.
            public View buildTabView(int position, View convertView, boolean select) {
                if (convertView == null)
                    convertView = View.inflate(PaymentActivity.this, R.layout.tabcell_daily_main, null);
                TextView textView = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                textView.setText(tabNames[position]);
                View vline = ViewFinder.findCachedView(convertView, R.id.view_line);
                if (select){
                    vline.setVisibility(View.VISIBLE);
                    textView.setTextColor(getResources().getColor(R.color.payment_item_color));
                }
                else{
                    vline.setVisibility(View.INVISIBLE);
                    textView.setTextColor(Color.parseColor("#262626"));
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return tabNames.length;
            }

            @Override
            public void onItemFocusChange(View itemView, boolean hasFocus) {
            }
        });
        // Tab taps move the pager, and the pager's onPageSelected moves the tab selection back.
        // Either side can start a page change without the two drifting apart.
        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });
        tabBar.selectPosition(0);
    }
    public class PaymentPagerAdapter extends FragmentPagerAdapter {

        public PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        // Pages are never destroyed, the fragments stay in the pager
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position > fragments.size()) {
                super.destroyItem(container, position, object);
            }
        }
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(fragments.get(arg1).getView());
            return fragments.get(arg1);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

    }
    private void initView() {
        // User type 3, or goods mode, gets the generic payment title. Any other user gets the
        // teacher payment title.
        if(TaskParams.getInstance(PaymentActivity.this).getUserType() == 3)
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_title));
        else if(isGoods)
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_title));
        else
            ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.payment_teacher_title);
        // All three clicks go to onClick in this activity.
        findViewById(R.id.img_card).setOnClickListener(this);
        findViewById(R.id.img_menu).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        // The tabs are set up before the pager exists. Tab clicks read viewPager only when tapped,
        // so the order is safe for the click listener.
        setupTabs();
        viewPager = (ScrollViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(new PaymentPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                tabBar.selectPosition(i);
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Only the 4-page layout honours the "currentItem" extra. With 2 pages the pager always
        // starts at page 0, so an index meant for the larger layout can't point past the end.
        if(fragments.size() == 4)
            viewPager.setCurrentItem(getIntent().getIntExtra("currentItem",0));
        else
            viewPager.setCurrentItem(0);
        viewPager.setScrollble(false);
    }
    /**
     * Opens the record list in either layout. With 4 pages (pending, coupon, record, service) that
     * is index 2. With 2 pages (pending, record) it is index 1. It does nothing before initView
     * has created the pager.
     */
    public void selectDefaultPage()
    {
        if(viewPager!=null)
        {
            if(fragments.size() == 4)
                viewPager.setCurrentItem(2);
            else
                viewPager.setCurrentItem(1);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the keyboard opens, and keeps the keyboard
        // hidden when the screen is entered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.acivity_payment);
        trackEvent("", "", "enter_calberio_pay", "");
        // Must be read before the fragment list is built, because the userRole 1 branches below
        // depend on it.
        isGoods= getIntent().getBooleanExtra("isGoods",false);
        // The pending list always comes first, so index 0 is the same in both layouts.
        PaymentListFragment paymentListFragment = new PaymentListFragment();
        paymentListFragment.setPaymentType(PaymentListFragment.PaymentType.Type_Pending);
        fragments.add(paymentListFragment);
        // Non-teachers always get the coupon page. Teachers get it only in goods mode. Example:
        // userRole 1 with isGoods false gives [pending, record], size 2.
        if(userRole!= 1){
            PaymentCouponFragment paymentCouponFragment = new PaymentCouponFragment();
            fragments.add(paymentCouponFragment);
        }else{
            if(isGoods){
                PaymentCouponFragment paymentCouponFragment = new PaymentCouponFragment();
                fragments.add(paymentCouponFragment);
            }

        }
        // The record list always exists. It lands at index 2 or 1 depending on whether a coupon
        // page was added, which is what selectDefaultPage assumes.
        PaymentListFragment recordListFragment = new PaymentListFragment();
        recordListFragment.setPaymentType(PaymentListFragment.PaymentType.Type_Record);
        fragments.add(recordListFragment);
        // The service page follows the same rule as the coupon page, so the list size is either 4
        // or 2 and never 3.
        if(userRole!= 1) {
            TaskParams param = TaskParams.getInstance(this);
            param.getInfo();
            PaymentListFragment serviceListFragment = new PaymentListFragment();
            serviceListFragment.setPaymentType(PaymentListFragment.PaymentType.Type_Service);
            fragments.add(serviceListFragment);
        }else{
            if(isGoods){
                TaskParams param = TaskParams.getInstance(this);
                param.getInfo();
                PaymentListFragment serviceListFragment = new PaymentListFragment();
                serviceListFragment.setPaymentType(PaymentListFragment.PaymentType.Type_Service);
                fragments.add(serviceListFragment);
            }
        }
        // Runs after the list is complete, because the adapter count and the size-4 checks in
        // initView read it.
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A nonzero "currentItem" extra only switches pages, again only in the 4-page layout, and
        // the intent is not stored. Example: currentItem 3 with 4 pages opens the service page,
        // but with 2 pages goes to page 0. A zero or missing extra sends the intent through the
        // verify path.
        if(intent.getIntExtra("currentItem",0)!= 0){
            if(viewPager!=null)
            {
                if(fragments.size() == 4)
                    viewPager.setCurrentItem(intent.getIntExtra("currentItem",0));
                else
                    viewPager.setCurrentItem(0);
            }
        }else {
            pendingIntent = intent;
            // Verification is considered only when the saved verify setting has start-up
            // verification on. Otherwise the intent is delivered at once.
            boolean openVerify = new AppState().getCurrentVerifyBean(this).isStartUp();
            if (openVerify) {
                // The lock screen opens when the session flag is set, or when a heartbeat has been
                // recorded (nonzero time) and is stale. In any other case the intent is handed
                // over directly.
                if (CalberioApp.isSessionValid
                        || (CalberioApp.lastHeartbeatTime != 0
                        && CalberioApp.isHeartbeatStale())) {
                    startActivityForResult(new Intent(activityContext, VerifyLockActivity.class), REQUEST_VERIFY);
                } else {
                    deliverPendingIntent();
                }
                // Cleared in both branches, so the stale-heartbeat clause above stays false until
                // lastHeartbeatTime is set to a nonzero value again.
                CalberioApp.lastHeartbeatTime = 0;
            } else {
                deliverPendingIntent();
            }
        }

    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        super.onTaskResult(taskType, object);
        // The loading dialog is removed before anything else, so it closes on both error and
        // success.
        removeDialog(DIALOG_LOADING);
        // An Error result is shown as a message dialog and stops handling there.
        if (object instanceof Error) {
            showMsgDialog(((Error) object).getMessage(), null, null);
            return;
        }
        JSONObject dataObject = null;
        if (object instanceof JSONObject)
            dataObject = (JSONObject) object;
        switch (taskType) {
        }
    }

    private TapNGoResultListener tapNGoResultListener;
    /**
     * Request codes that tell apart the activities started from here or by code using this
     * activity. onActivityResult branches on them.
     */
    private static final int REQUEST_PAYMENT = 100;
    private static final int REQUEST_MANAGE = 101;
    private static final int REQUEST_VERIFY = 102;
    private static final int REQUEST_PAY_RESULT = 104;

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);
        if(requestcode ==REQUEST_PAYMENT){
            if (resultcode == RESULT_OK) {
                // Only a non-null result code equal to "0" counts as success. Any other code,
                // including null, goes to onPaymentFailed.
                TapNGoResult result = new TapNGoResult(data, PaymentActivity.this);
                if (result.getResultCode() != null
                        && result.getResultCode().equals("0")) {
                    LogUtils.log("onPaymentSuccess, result code:" + result.getResultCode());
                    if(tapNGoResultListener !=null)
                        tapNGoResultListener.onPaymentSuccess(result);
                } else {
                    LogUtils.log("onPaymentFail, result code:" + result.getResultCode());
                    if(tapNGoResultListener !=null)
                        tapNGoResultListener.onPaymentFailed(result);
                }

            } else {
                // A result other than RESULT_OK, such as a cancel, is reported as a failure built
                // from a fixed code, so the listener always receives exactly one callback.
                TapNGoResult result = new TapNGoResult("SA998", PaymentActivity.this);
                if(tapNGoResultListener !=null)
                    tapNGoResultListener.onPaymentFailed(result);
            }
        }else if(requestcode ==REQUEST_MANAGE){
            // The manage screen's result code is compared with REQUEST_MANAGE (101), not
            // RESULT_OK. PaymentManageActivity must finish with 101 for its giveCoupon flag to be
            // read.
            if(resultcode ==REQUEST_MANAGE){
                boolean giveCoupon =  data.getBooleanExtra("giveCoupon",false);
                if(giveCoupon) {
                    // Page 1 is the coupon page only in the 4-page layout, so the jump is skipped
                    // when there are 2 pages.
                    if(viewPager!=null&&fragments.size() == 4)
                       viewPager.setCurrentItem(1);
                }
            }
        }else if (requestcode == REQUEST_VERIFY) {
            // The held intent is delivered whatever result the lock screen returns.
            deliverPendingIntent();
        }else if(requestcode == REQUEST_PAY_RESULT){
            // RESULT_OK maps to onSucceeded and RESULT_CANCELED to onCanceled. Any other result
            // code triggers neither callback.
            if(resultcode == RESULT_OK){
                if(resultListener!=null)
                    resultListener.onSucceeded();
            }
            if(resultcode == RESULT_CANCELED){
                if(resultListener!=null)
                    resultListener.onCanceled();
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Same first-use rule as the back key in dispatchKeyEvent. The first time for this
            // login user it shows the dialog and saves the flag as false. After that it just
            // finishes.
            case R.id.btn_left:
                FirstUse firstUse = new AppState().getFirstUse(PaymentActivity.this, TaskParams.getInstance(PaymentActivity.this).getLoginUserId());
                if (firstUse.firstPayment) {
                    showFirstPaymentDialog();
                    // The flag is cleared and saved before the user closes the dialog, so the
                    // dialog appears at most once per saved FirstUse record even if it is
                    // dismissed by touching outside.
                    firstUse.firstPayment = false;
                    new AppState().saveFirstUse(PaymentActivity.this, firstUse);
                } else {
                    finish();
                }
                break;
            case R.id.img_card:
                Intent intent = new Intent(this, BankCardActivity.class);
                startActivity(intent);
                break;
            case R.id.img_menu:
                Intent intent1 = new Intent(this, PaymentManageActivity.class);
                // Started for a result so the REQUEST_MANAGE branch can switch to the coupon page.
                startActivityForResult(intent1,REQUEST_MANAGE);
                break;
        }
    }
    /**
     * Only one listener is held. Setting a new one replaces the earlier one, and with none set,
     * payment results are only logged.
     */
    interface TapNGoResultListener {
        void onPaymentSuccess(TapNGoResult result);
        void onPaymentFailed(TapNGoResult result);
    }
    public void setTapNGoResultListener(TapNGoResultListener tapNGoResultListener) {
        this.tapNGoResultListener = tapNGoResultListener;
    }
    private PaymentResultListener resultListener;
    /**
     * Receives the outcome of whatever was started with REQUEST_PAY_RESULT. As with the Tap & Go
     * listener, the latest setter wins.
     */
    interface PaymentResultListener{
        void onSucceeded();
        void onCanceled();
    }
    public void setResultListener(PaymentResultListener resultListener) {
        this.resultListener = resultListener;
    }
    /**
     * Receives intents released by deliverPendingIntent. If none is set, those intents are only
     * stored with setIntent.
     */
    interface IntentHandler {
        void handleIntent(Intent intent);
    }
    public void setIntentHandler(IntentHandler intentHandler) {
        this.intentHandler = intentHandler;
    }
    /**
     * The dialog's submit button closes it and finishes the activity. A touch outside only closes
     * the dialog and leaves the payment screen open.
     */
    public void showFirstPaymentDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View shareView = LayoutInflater.from(this).inflate(R.layout.dialog_first_payment, null);

        TextView content = (TextView)shareView.findViewById(R.id.content_tv);
        // The text is chosen by locale, and its highlighted part is rendered from HTML by
        // Html.fromHtml.
        if (TaskParams.isChineseLocale(this)){
            content.setText(Html.fromHtml("所有訂單詳情可在<br><font color='#f7598f'> 『個人』>『Acme Wallet』 </font>中查看"));
        }else{
            content.setText(Html.fromHtml("All order details can be viewed in<br><font color='#f7598f'> \"Me\" - \"Acme Wallet\" </font>"));
        }
        LinearLayout contentLayout = (LinearLayout)shareView.findViewById(R.id.content_layout);
        contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FFFFFF"), 2));
        dialog.setContentView(shareView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // 280 dp is converted to pixels for the current screen density. The window size and
        // centering are applied after show().
        int width = DensityUtils.dipToPx(this,280.0F);
        int gravity = Gravity.CENTER;
        AndroidUtils.setDialogWindowParams(dialog, this, width, gravity);
        shareView.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();

            }
        });
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The FirstUse record is read for every key event, but only a back key press (ACTION_DOWN)
        // acts on it. The event is still passed to super afterwards.
        FirstUse firstUse = new AppState().getFirstUse(PaymentActivity.this, TaskParams.getInstance(PaymentActivity.this).getLoginUserId());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (firstUse.firstPayment) {
                showFirstPaymentDialog();
                firstUse.firstPayment = false;
                new AppState().saveFirstUse(PaymentActivity.this, firstUse);
            } else {
                finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
