/*
 * Builds a sign-up order for one goods item, lets the user choose a delivery address, and submits
 * the order. The item's details and ids come in as extras on the launching intent. onCreate fills
 * the views and requests the user's address page, and onTaskResult preselects the address flagged
 * as default. Tapping the name, email, phone or choose-address views opens
 * ShipSelectAddressActivity for a result, and the JSON it returns replaces selectedAddress. The
 * pay button sends the intent ids, the address fields and the remark; a successful submit returns
 * RESULT_OK to the caller and closes the screen.
 */
package hk.calberio.kdg.eshop;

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
import hk.welrolor.UserSession;
import hk.welrolor.ApiTask;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitSignupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * onActivityResult matches this code to tell the address picker's result apart from any other
     * result.
     */
    private static final int REQUEST_CODE_ADDRESS = 101;
    private LinearLayout nameLayout, emailLayout, phoneLayout, addressLayout;
    private View nameLine, emailLine, phoneLine;

    private TextView nameTv, emailTv, phoneTv, addressTv;

    private EditText remarkEdit;
    private ImageView goodsImg;
    private TextView goodsNameTv, goodsPeriodTv, goodsSpecTv, goodsPriceTv;
    private TextView totalPriceTv, payBtn;
    private TextView isApproveTv, chooseAddressTv;

    /**
     * The address currently on screen. It stays null until the default address arrives or the user
     * picks one, and submitOrder refuses to send while it is null.
     */
    private JSONObject selectedAddress;

    /**
     * The price extra is shown twice, as the unit price and as the total, both prefixed with
     * "$HK", and is not multiplied by any quantity.
     */
    private void showGoodsInfo() {
        goodsNameTv.setText(getIntent().getStringExtra("goods_name"));
        goodsPeriodTv.setText(getIntent().getStringExtra("goods_period"));
        goodsSpecTv.setText(getIntent().getStringExtra("goods_tickets"));
        goodsPriceTv.setText("$HK" + getIntent().getStringExtra("goods_price"));
        totalPriceTv.setText("$HK" + getIntent().getStringExtra("goods_price"));

        // The approval label is shown only when the extra is exactly 1. A missing extra reads as
        // 0, which leaves the label's visibility as the layout set it.
        if (getIntent().getIntExtra("isApprove", 0) == 1)
            isApproveTv.setVisibility(View.VISIBLE);
        // The corner radius is 5dp, converted to pixels for the current screen density.
        ImageLoaderHelper.displayRoundedCorner(getIntent().getStringExtra("goods_img"), goodsImg, DensityUtils.dip2px(this, 5), R.drawable.bg_banner_null);
    }

    /**
     * Shows a tip and sends nothing until an address is selected. optString turns any missing
     * address key into an empty string, so the request is still sent with that field blank.
     */
    private void submitOrder() {
        if (selectedAddress == null)
            showSimpleMessage(getString(R.string.eshop_tip17));
        else {
            String id = getIntent().getStringExtra("acitivtyId");
            String priceId = getIntent().getStringExtra("periodId");
            String dataList = getIntent().getStringExtra("orderArray");

            String addressId = selectedAddress.optString("id");
            String username = selectedAddress.optString("user_name");
            String address = selectedAddress.optString("address");
            String phone = selectedAddress.optString("phone");
            String email = selectedAddress.optString("email");
            String remark = remarkEdit.getText().toString();
            // The loading dialog is opened before the task starts; onTaskResult removes it whether
            // the call fails or succeeds.
            showLoadingDialog(DIALOG_LOADING);
            HashMap<String, Object> params = UserSession.buildOrderActivitySubmitParams(id, priceId, dataList,
                    addressId, username, address, phone, email, remark);
            // This activity is passed as the callback, so the submit result comes back through
            // onTaskResult.
            UserSession.getInstance(this).executeTask(params, this);
        }
    }


    /**
     * The null check leaves the fields unchanged when this is called before any address exists.
     */
    private void showSelectedAddress() {
        if (selectedAddress != null) {
            nameTv.setText(selectedAddress.optString("user_name"));
            emailTv.setText(selectedAddress.optString("email"));
            phoneTv.setText(selectedAddress.optString("phone"));
            addressTv.setText(selectedAddress.optString("address"));
        }
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.navbar_top_title);
        title.setText(getString(R.string.eshop_delivery_message));
        goodsImg = (ImageView) findViewById(R.id.goods_img);
        goodsNameTv = (TextView) findViewById(R.id.goods_name_tv);
        goodsPeriodTv = (TextView) findViewById(R.id.goods_period_tv);
        goodsSpecTv = (TextView) findViewById(R.id.goods_spec_tv);
        goodsPriceTv = (TextView) findViewById(R.id.goods_price_tv);
        remarkEdit = (EditText) findViewById(R.id.remark_ed);
        chooseAddressTv = (TextView) findViewById(R.id.choose_address_tv);
        // The choose-address view and the name, email and phone views below all share this
        // listener, so a tap on any of them opens the address picker.
        chooseAddressTv.setOnClickListener(this);
        nameLayout = (LinearLayout) findViewById(R.id.name_layout);
        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
        addressLayout = (LinearLayout) findViewById(R.id.address_layout);
        nameLine = findViewById(R.id.name_line);
        emailLine = findViewById(R.id.email_line);
        phoneLine = findViewById(R.id.phone_line);
        nameTv = (TextView) findViewById(R.id.name_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
        phoneTv = (TextView) findViewById(R.id.phone_tv);
        addressTv = (TextView) findViewById(R.id.address_tv);
        nameTv.setOnClickListener(this);
        emailTv.setOnClickListener(this);
        phoneTv.setOnClickListener(this);
        totalPriceTv = (TextView) findViewById(R.id.total_price_tv);
        isApproveTv = (TextView) findViewById(R.id.isApprove_tv);
        payBtn = (TextView) findViewById(R.id.pay_btn);
        payBtn.setOnClickListener(this);
        payBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E99D3D"), 50));
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        super.onTaskResult(taskType, object);
        // The dialog is removed for every task result, including the address page request, which
        // opened none.
        removeDialog(DIALOG_LOADING);
        // Error results show their message and skip the switch entirely.
        if (object instanceof Error) {
            showMsgDialog(((Error) object).getMessage(), null, null);
        } else {
            // data stays null when the result is not a JSONObject.
            JSONObject data = null;
            if (object instanceof JSONObject) {
                data = (JSONObject) object;
            }

            switch (taskType) {
                case TaskType_Query_User_Address_Page:
                    // preselect the user's default address
                    JSONArray list = data.optJSONArray("list");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.optJSONObject(i);
                            if (obj.optInt("is_default") == 1) {
                                selectedAddress = obj;
                                showSelectedAddress();
                            }
                        }
                    }
                    break;
                case TaskType_OrderActivitySubmit:
                    // RESULT_OK tells the launching screen that the order was submitted.
                    setResult(RESULT_OK);
                    finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are needed. A cancelled pick, or a result for another request code, keeps
        // the current selection.
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_ADDRESS)) {
            try {
                // The picker returns the address as a JSON string in the "data" extra. Malformed
                // JSON is only printed, and the previous selection stays.
                selectedAddress = new JSONObject(data.getStringExtra("data"));
                showSelectedAddress();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.name_tv:
            case R.id.email_tv:
            case R.id.phone_tv:
            case R.id.choose_address_tv:
                Intent intent = new Intent(SubmitSignupActivity.this, ShipSelectAddressActivity.class);
                intent.putExtra("isChoose", true);
                startActivityForResult(intent, REQUEST_CODE_ADDRESS);
                break;
            case R.id.pay_btn:
                submitOrder();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_signup);
        initView();
        showGoodsInfo();
        // The address request is sent only after initView, because its result writes into nameTv
        // and the other address views.
        UserSession.getInstance(this).executeTask(UserSession.buildUserAddressPageParams(), this);
    }
}
