/*
 * Lets the user pick a coupon for an order and returns the choice to the caller. The list starts
 * from the data extra and is then fetched for the order's orderId, payCode and couponId, with each
 * reply replacing it. Choosing a coupon returns that coupon and the whole list with RESULT_OK. A
 * coupon code typed in or returned by the scanner is submitted to the server, and on success the
 * list refresh is started so the new coupon can appear.
 */
package hk.calberio.kdg.Payment.coupon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.Payment.coupon.coupondialog.CouponAdapter;
import hk.calberio.kdg.Payment.coupon.coupondialog.CouponCell;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent参数
 * 1. data
 * 2. orderId
 * 3. payCode
 * 4. couponId
 * 
 * */
public class PaymentCouponSelectActivity extends BaseActivity implements View.OnClickListener {
    private FullListView listView;
    private LinearLayout emptyLayout;
    private TextView emptyTipView;
    private CouponAdapter adapter;
    private EditText couponCodeEdit;
    private TextView couponCodeSubmit;
    private ImageView qrImage;

    private String orderId;
    private String payCode;
    private String couponId;
    /**
     * Same array the adapter shows; onUseCouponAt indexes it by row position, so it and the
     * adapter's data are replaced together each time.
     */
    private JSONArray coupons;

    private void readIntentExtras(){
        try {
            // The data extra is optional; without it, coupons stays null until the first
            // order-amount reply.
            if (getIntent().getStringExtra("data") != null) {
                coupons = new JSONArray(getIntent().getStringExtra("data"));
            }
            orderId = getIntent().getStringExtra("orderId");
            payCode = getIntent().getStringExtra("payCode");
            couponId = getIntent().getStringExtra("couponId");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initListView(){
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more is off because the whole list arrives in one reply, and onTaskResult turns it
        // off again after each result.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh fetches the order's coupons again with the same IDs.
                loadCoupons();
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onStateChanged(int state) {

            }
        });
        adapter = new CouponAdapter(this);
        adapter.setMode(0);
        adapter.setSelectable(true);
        adapter.setData(coupons);
        listView.setAdapter(adapter);
        adapter.setListener(new CouponCell.CouponActionListener() {
            @Override
            public void onUseCouponAt(int position) {
                Intent result = new Intent();
                // Both values go back as JSON strings: the chosen coupon and the full current
                // list.
                result.putExtra("data", coupons.optJSONObject(position).toString());
                result.putExtra("couponArray", coupons.toString());
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onReceiveCoupon(String couponCode) {

            }
        });
    }

    private void submitCoupon(String couponCode) {
        // A null or empty code stops here with a prompt, so no request or loading dialog is
        // started.
        if (TextUtils.isEmpty(couponCode)) {
            showSimpleMessage("請輸入優惠券碼");
            return;
        }
        showLoadingDialog(DIALOG_LOADING);

        HashMap<String, Object> params = UserSession.getGiveCouponParams(couponCode);
        UserSession.getInstance(this).executeTask(params,this);
    }

    private void loadCoupons() {
        // The order-amount reply's coupon_list becomes the new coupon list in onTaskResult.
        HashMap<String, Object> params = UserSession.buildOrderAmountParams(orderId, payCode, couponId);
        UserSession.getInstance(this).executeTask(params,this);
    }

    private void initView(){
        couponCodeEdit = (EditText) findViewById(R.id.coupon_code_edit);
        couponCodeSubmit = (TextView) findViewById(R.id.coupon_code_submit);

        couponCodeEdit.setBackground(ShapeDrawables.createStrokedDrawable (this, 5, Color.WHITE, Color.parseColor("#ededed"), 1));
        couponCodeSubmit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E99D3D"), 5));
        couponCodeSubmit.setOnClickListener(this);

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.qr_btn).setOnClickListener(this);
        emptyLayout = (LinearLayout) findViewById(R.id.null_layout);
        emptyTipView = (TextView) findViewById(R.id.null_tip);
        initListView();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Every reply, including errors, resets the list state, keeps load-more off and removes
        // the loading dialog.
        listView.setRemoreable(false);
        listView.resetState();
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }

        final JSONObject root = result instanceof JSONObject ? (JSONObject) result : null;
        // A reply that is not a JSON object is ignored after that cleanup.
        if (root == null) {
            return;
        }

        switch (taskType){
            case TaskType_Order_Amount: {  //获取当前订单可用的优惠券列表
                coupons = root.optJSONArray("coupon_list");
                adapter.setData(coupons);
            }
                break;
            case TaskType_CouponSystem_GiveCoupon:   //赠送优惠券
                // The refresh listener set in initListView reloads through loadCoupons with the
                // order's IDs.
                listView.startRefresh();   //优惠券提交成功后，刷新这个列表.
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, so any RESULT_OK result is read for a couponCode extra
        // and submitted; the scanner itself is started with request 1005.
        if (resultCode == RESULT_OK) {
            String couponCode = data.getStringExtra("couponCode");
            submitCoupon(couponCode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_left:
                finish();
                break;
            case R.id.coupon_code_submit:
                submitCoupon(couponCodeEdit.getText().toString());
                break;
            case R.id.qr_btn:
                Intent intent = new Intent(this, MipcaActivityCapture.class);
                // The scanner is opened with getCouponCode set, and the code it returns is handled
                // in onActivityResult.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
                intent.putExtra("getCouponCode", true);
                startActivityForResult(intent, 1005);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry even though the layout has a code field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_payment_coupon_select);
        // Extras are read before initView because initListView hands coupons to the adapter;
        // loadCoupons then fetches the server list for the same order.
        readIntentExtras();
        initView();
        loadCoupons();

    }
}
