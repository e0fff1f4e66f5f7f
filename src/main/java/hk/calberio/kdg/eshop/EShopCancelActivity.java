/*
 * Cancels an order whose JSON arrives in the "data" extra: it shows the order's title or merchant
 * header, amount and a status-dependent payment label, lets the user pick a cancel reason, and
 * submits the cancellation after a confirm dialog. The picker is ChooseReasonActivity, whose
 * result fills the reason text and the reasonCode field that confirmCancel later reads together
 * with the remark field. The reply arrives in onTaskResult, which logs an event through trackEvent
 * chosen by data_type and, once the user confirms the success dialog, finishes with RESULT_OK.
 */
package hk.calberio.kdg.eshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EShopCancelActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Matched in onActivityResult to pick up the chosen cancel reason.
     */
    private static final int REQUEST_CODE_CHANGE_REASON = 101;

    /**
     * Stays null when the "data" extra fails to parse, in which case bindOrderData leaves the
     * order views untouched.
     */
    private JSONObject orderData;

    private TextView changeReasonTv;
    private EditText cancelReasonEd;
    private EditText remarkEd;
    private TextView cancelBtn;

    /**
     * Null until a reason is chosen in ChooseReasonActivity; confirmCancel sends whatever value it
     * holds at that moment.
     */
    private String reasonCode;

    private void bindOrderData() {
        try {
            this.orderData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.orderData != null) {
            TextView order_title = findViewById(R.id.order_title);
            LinearLayout order_merchant_layout = findViewById(R.id.order_merchant_layout);
            TextView order_merchant_title = findViewById(R.id.order_merchant_title);
            ImageView order_merchant_head = findViewById(R.id.order_merchant_head);
            // data_type 3 shows a tappable merchant header with name and supplier image in place
            // of the plain title; tapping opens MerchantIndexActivity with supplier_name and
            // merchants_code.
            if (orderData.optInt("data_type") ==3 ){
                order_title.setVisibility(View.GONE);
                order_merchant_layout.setVisibility(View.VISIBLE);
                order_merchant_title.setText(orderData.optString("name"));
                // The 10dp corner radius is converted to pixels for the current screen density.
                ImageLoaderHelper.displayRoundedCorner(orderData.optString("supplier_image"),
                        order_merchant_head, DensityUtils.dpToPx(activityContext, 10.0F), R.drawable.bg_default_rounds);

                order_merchant_layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activityContext, MerchantIndexActivity.class);
                        intent.putExtra("name", orderData.optString("supplier_name"));
                        intent.putExtra("merchants_code", orderData.optString("merchants_code"));
                        activityContext.startActivity(intent);
                    }
                });
            }else{
                order_title.setVisibility(View.VISIBLE);
                order_merchant_layout.setVisibility(View.GONE);
                order_title.setText(orderData.optString("name"));
            }
            TextView order_content = findViewById(R.id.order_cetent);
            // The order_cetent view shows the expiration_date field.
            order_content.setText(orderData.optString("expiration_date"));
            TextView order_num = findViewById(R.id.order_num);
            TextView order_lable = findViewById(R.id.order_lable);
            // An amount of "120" shows as "$120".
            order_num.setText("$" + orderData.optString("amount"));

            // Statuses 1, 7 and 10 share one pair of backgrounds and differ only in the label
            // text; any other status, including a missing one read as 0, gets a second colour pair
            // and the plain payment label. The amount takes rounded top corners and the label
            // rounded bottom corners, radius 5.
            if (orderData.optInt("status") == 1) {
                order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#A3B5CD"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
                order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#B5C6D7"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                order_lable.setText(R.string.payment_approved);
            }else if(orderData.optInt("status") == 7){
                order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#A3B5CD"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
                order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#B5C6D7"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                order_lable.setText(R.string.payment_school_process);
            }else if(orderData.optInt("status") == 10){
                order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#A3B5CD"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
                order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#B5C6D7"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                order_lable.setText(R.string.payment_no_charge);
            } else {
                order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#75A714"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
                order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#9BC941"),
                        ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                order_lable.setText(R.string.payment);
            }
        }
    }

    private void confirmCancel() {
        // Trade number, reason code and remark are read when the button is tapped, before the
        // dialog opens, so edits made while it is showing are not sent.
        final String tradeNo = orderData.optString("tradeno");
        final String reason = reasonCode;
        final String remark = remarkEd.getText().toString();
        showMsgDialog(getString(R.string.eshop_order_cancel_tip), new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {
                // This loading dialog is removed again in onTaskResult once the reply arrives.
                showLoadingDialog(DIALOG_LOADING);
                HashMap<String, Object> formDatas = UserSession.buildOrderCancelParams(tradeNo, reason, remark);
                UserSession.getInstance(EShopCancelActivity.this).executeTask(formDatas, EShopCancelActivity.this);
            }
        }, new MsgDialog.CancelCallback() {
            // Declining does nothing further in this method.
            @Override
            public void onClick() {

            }
        });
    }

    /**
     * The back button, reason picker and submit button all route to this activity's onClick.
     */
    private void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.eshop_order_cancel);
        findViewById(R.id.btn_left).setOnClickListener(this);
        changeReasonTv = findViewById(R.id.change_reason_tv);
        changeReasonTv.setOnClickListener(this);
        cancelReasonEd = findViewById(R.id.cancel_reason_ed);
        remarkEd = findViewById(R.id.remark_ed);
        cancelBtn = findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultObj) {
        super.onTaskResult(taskType, resultObj);
        // Removes the loading dialog from confirmCancel before either outcome is shown.
        removeDialog(DIALOG_LOADING);
        if (resultObj instanceof Error) {
            showMsgDialog(((Error) resultObj).getMessage(), null, null);
        } else {
            JSONObject response = null;
            if (resultObj instanceof JSONObject) {
                response = (JSONObject) resultObj;
            }
            switch (taskType) {
                case TaskType_Order_Cancel:
                    // data_type 3, 4 or 5 logs plaza_cancel_order; any other type logs
                    // school_cancel_order.
                    if (this.orderData.optInt("data_type") == 3 || this.orderData.optInt("data_type") == 4|| this.orderData.optInt("data_type") == 5 ) {
                        trackEvent("","","plaza_cancel_order","");
                    }else{
                        trackEvent("","","school_cancel_order","");
                    }
                    showMsgDialog(getString(R.string.eshop_cancel_success), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            // The caller receives RESULT_OK only once the user confirms the
                            // success dialog.
                            setResult(Activity.RESULT_OK);
                            EShopCancelActivity.this.finish();
                        }
                    }, null);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without RESULT_OK leaves the previous reason text and code in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHANGE_REASON) {
                // "val" is the text shown to the user and "code" the value later sent with the
                // cancel request.
                String reason = data.getStringExtra("val");
                changeReasonTv.setText(reason);
                reasonCode = data.getStringExtra("code");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_reason_tv:
                Intent intent = new Intent(this, ChooseReasonActivity.class);
                intent.putExtra("type", ChooseReasonActivity.TYPE_CANCEL);
                startActivityForResult(intent, REQUEST_CODE_CHANGE_REASON);
                break;

            case R.id.cancel_btn:
                confirmCancel();
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first, since both methods below look up their views in this
        // layout.
        setContentView(R.layout.activity_eshop_cancel);
        initView();
        bindOrderData();
    }
}
