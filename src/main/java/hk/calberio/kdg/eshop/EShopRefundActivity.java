/*
 * Shows a refund request form for one order, passed in as the JSON strings in the intent extras
 * "data" (order summary) and "detail" (order detail). It pre-fills the contact fields from the
 * detail's address and renders the order summary and its status label. The reason is picked in
 * ChooseReasonActivity, which returns a display text and a code; only the code is sent. Submitting
 * checks the required fields, asks for confirmation, then sends the request through UserSession.
 * The reply comes back in onTaskResult, which on success returns RESULT_OK to the caller and
 * closes the screen.
 */
package hk.calberio.kdg.eshop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import hk.beldelix.ToastUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 申請退款
public class EShopRefundActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that lets onActivityResult tell the reason picker's reply apart from other
     * results.
     */
    private static final int REQUEST_CHOOSE_REASON = 0x65;
    /**
     * Order detail; only its "user_address" object is read, to pre-fill the contact fields.
     */
    private JSONObject detailJson;
    private TextView reasonTv;
    private EditText refundReasonEd;
    private EditText contactEd;
    private EditText phoneEd;
    private EditText emailEd;
    private EditText remarkEd;
    private TextView refundBtn;
    /**
     * Reason code from the picker; it stays null until a reason is chosen, and submitRefund
     * refuses to send while it is empty.
     */
    private String reasonCode;
    /**
     * Order summary; it supplies the displayed order fields and the "tradeno" and "items" sent
     * with the refund request.
     */
    private JSONObject dataJson;

    /**
     * Both extras are parsed in one try block, so a malformed "data" string also leaves detailJson
     * unset and the address pre-fill is skipped; the exception is only printed.
     */
    private void bindOrderData() {
        try {
            dataJson = new JSONObject(getIntent().getStringExtra("data"));
            detailJson = new JSONObject(getIntent().getStringExtra("detail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without an address object the contact fields stay empty and the user must type them
        // before submitting.
        if(detailJson != null && detailJson.optJSONObject("user_address") != null){
            contactEd.setText(detailJson.optJSONObject("user_address").optString("name"));
            phoneEd.setText(detailJson.optJSONObject("user_address").optString("phone"));
            emailEd.setText(detailJson.optJSONObject("user_address").optString("email"));
        }

        if(dataJson != null){
            ((TextView) findViewById(R.id.order_cetent)).setText(dataJson.optString("complate_time"));
            ((TextView) findViewById(R.id.order_num)).setText("$" + dataJson.optString("amount"));
            TextView orderTitle = (TextView) findViewById(R.id.order_title);
            LinearLayout orderMerchantLayout = (LinearLayout) findViewById(R.id.order_merchant_layout);
            TextView orderMerchantTitle = (TextView) findViewById(R.id.order_merchant_title);
            ImageView orderMerchantHead = (ImageView) findViewById(R.id.order_merchant_head);

            // A merchant order hides the plain title and shows the merchant name and logo; any
            // other data_type shows only the title.
            if (dataJson.optInt("data_type") == 3) { // 3 是商戶
                orderTitle.setVisibility(View.GONE);
                orderMerchantLayout.setVisibility(View.VISIBLE);
                orderMerchantTitle.setText(dataJson.optString("name"));
                // The 10dp corner radius is converted to pixels for the screen density;
                // bg_default_rounds is the placeholder image.
                ImageLoaderHelper.displayRoundedCorner(dataJson.optString("supplier_image"), orderMerchantHead, DensityUtils.dpToPx(activityContext, 10.0F), R.drawable.bg_default_rounds);
            } else {
                orderTitle.setVisibility(View.VISIBLE);
                orderMerchantLayout.setVisibility(View.GONE);
                orderTitle.setText(dataJson.optString("name"));
            }
        }

        // Each status is checked with a separate string comparison, and the values differ, so at
        // most one branch applies. Only 3, 31 and 32 make the status label visible; the other
        // statuses set its text and colour but leave its visibility as the layout sets it.
        if(dataJson.optString("status").equals("3")){ // 3 已訂單支付
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#64A5F4"));
            ((TextView) findViewById(R.id.order_statu)).setText(String.format(activityContext.getString(R.string.payment_pay_with), dataJson.optString("pay_type_name")));
            ((TextView) findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#64A5F4"));
        }
        if(dataJson.optString("status").equals("31")){ // 31 支付處理中
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText(R.string.payment_process);
            ((TextView) findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
        }
        if(dataJson.optString("status").equals("32")){ // 32 支付失败
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText("支付失败");
            ((TextView) findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
        }
        if(dataJson.optString("status").equals("4")){ // 4 已取消
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText(R.string.payment_cancelled);
        }
        if(dataJson.optString("status").equals("6")){ // 6 已過期
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText(activityContext.getString(R.string.payment_expired));
        }
        if(dataJson.optString("status").equals("7")){ // 7 學校處理中
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText(R.string.payment_school_process);
        }

        if(dataJson.optString("status").equals("5")){ // 5 退款完成
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText("退款完成");
        }
        if(dataJson.optString("status").equals("51")){ // 51 申請退款
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText("申請退款");
        }
        if(dataJson.optString("status").equals("52")){ // 52 退款通过
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText("退款通过");
        }
        if(dataJson.optString("status").equals("53")){ // 53 退款不通过
            ((TextView) findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_statu)).setText("退款不通过");
        }
    }

    /**
     * Gathers the trade number, item ids and form fields into the refund request and checks the
     * required fields before asking for confirmation.
     */
    private void submitRefund() {
        String no = dataJson.optString("tradeno");
        JSONArray items = dataJson.optJSONArray("items");
        String itemIds = "";
        if(items != null){
            List<String> ids = new ArrayList<>();
            for(int i=0;i<items.length(); i++){
                // The ids are joined with ArrayList.toString, so items with ids "11" and "12" are
                // sent as "[11, 12]". With no "items" array an empty string is sent.
                ids.add(items.optJSONObject(i).optString("id"));
            }
            itemIds = ids.toString();
        }
        // itemIds is assigned twice, so it is not effectively final. This copy is the one the
        // confirm callback below captures.
        String s_itemIds = itemIds;
        String reason = reasonCode;
        String contact = contactEd.getText().toString();
        String phone = phoneEd.getText().toString();
        String email = emailEd.getText().toString();
        String remark = remarkEd.getText().toString();

        // Checks run in order (reason, then contact name, then phone), and the first empty one
        // shows its toast and stops. Email and remark may be empty.
        if(TextUtils.isEmpty(reason)){
            ToastUtils.showToastMessage(getString(R.string.eshop_change_reason_tip));
            return;
        }
        if(TextUtils.isEmpty(contact)){
            ToastUtils.showToastMessage(getString(R.string.eshop_input_name));
            return;
        }
        if(TextUtils.isEmpty(phone)){
            ToastUtils.showToastMessage(getString(R.string.eshop_input_phone));
            return;
        }
        // The request is sent only after the user confirms. Cancelling leaves the form as it is.
        showMsgDialog(getString(R.string.eshop_refund_confirm_tip), new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {
                // The loading dialog shown here is removed in onTaskResult, whatever the outcome.
                showLoadingDialog(DIALOG_LOADING);
                HashMap<String, Object> httpParams = UserSession.orderRefundParams(no, s_itemIds, reason, contact, phone, email, remark);
                // Passing this activity as the listener routes the reply to onTaskResult.
                UserSession.getInstance(EShopRefundActivity.this).executeTask(httpParams, EShopRefundActivity.this);
            }
        }, new MsgDialog.CancelCallback() {
            @Override
            public void onClick() {

            }
        });
    }

    private void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.eshop_refund_app);
        findViewById(R.id.btn_left).setOnClickListener(this);
        reasonTv = (TextView) findViewById(R.id.change_reason_tv);
        reasonTv.setOnClickListener(this);
        refundReasonEd = (EditText) findViewById(R.id.refund_reason_ed);
        contactEd = (EditText) findViewById(R.id.contact_ed);
        phoneEd = (EditText) findViewById(R.id.phone_ed);
        emailEd = (EditText) findViewById(R.id.email_ed);
        remarkEd = (EditText) findViewById(R.id.remark_ed);
        refundBtn = (TextView) findViewById(R.id.refund_btn);
        refundBtn.setOnClickListener(this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);
        if(result instanceof Error){
            Error ret = (Error) result;
            showMsgDialog(ret.getMessage(), null, null);
            return;
        }

        JSONObject jResult = null;
        if(result instanceof JSONObject){
            jResult = (JSONObject) result;
        }

        switch (type){
            // On success the "refund" analytics event is logged with an empty bundle. Confirming
            // the success dialog sets RESULT_OK and finishes, so the screen that opened this one
            // receives RESULT_OK.
            case TaskType_Order_Refund: { // 申请退款
                logFirebaseEvent("refund", new Bundle());
                showMsgDialog(getString(R.string.eshop_app_success), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, null);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns "val" as the text to display and "code" as the value to send. A
        // cancelled picker keeps the previous choice.
        if(RESULT_OK == resultCode){
            if(requestCode == REQUEST_CHOOSE_REASON){
                reasonTv.setText(data.getStringExtra("val"));
                reasonCode = data.getStringExtra("code");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_left:
                finish();
                break;

            // Opens the reason list in refund mode; its answer arrives in onActivityResult under
            // REQUEST_CHOOSE_REASON.
            case R.id.change_reason_tv: {
                Intent intent = new Intent(EShopRefundActivity.this, ChooseReasonActivity.class);
                intent.putExtra("type", ChooseReasonActivity.TYPE_REFUND);
                startActivityForResult(intent, REQUEST_CHOOSE_REASON);
            }
            break;

            case R.id.refund_btn:
                submitRefund();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_refund);
        initView();
        // initView must run first, because bindOrderData writes into the EditText fields that
        // initView looks up.
        bindOrderData();
    }
}
