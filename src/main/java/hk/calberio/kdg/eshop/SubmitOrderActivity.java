/*
 * Drives an order confirmation screen. It loads cart goods from a JSON intent extra or from a
 * re-order request, sends several UserSession tasks, and fills the goods list, delivery choice,
 * contact details and price summary from the JSON that comes back through onTaskResult. The
 * express list is the shared state: the entry carrying is_default 1 is treated as the chosen
 * delivery method by applyDefaultExpress, requestFreight, checkOrderBeforePay and submitOrder, and
 * ChooseExpressActivity receives and returns the whole array as text. selectedAddress holds the
 * contact entry. Pay runs checkOrderBeforePay before submitOrder, and a successful submit hands
 * the order id to PaymentActivity and closes this screen.
 */
package hk.calberio.kdg.eshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prirario.widget.StaticListView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so every tappable row in the layout routes through the single
 * onClick switch. Every API result arrives through the inherited onTaskResult callback, which
 * switches on the task type.
 */
public class SubmitOrderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell an
     * express choice, returned as a JSON array string, from an address choice, returned as a JSON
     * object string.
     */
    private static final int REQUEST_CHOOSE_EXPRESS = 100;
    private static final int REQUEST_CHOOSE_ADDRESS = 101;
    private ScrollView scrollLayout;
    private StaticListView goodsList;
    private TextView chooseExpressTv;
    private TextView expressNameTv;
    private TextView expressPriceTv;
    private TextView expressDescTv;
    private TextView cabinetCodeTv;
    private TextView chooseAddressTv;
    private LinearLayout nameLayout;
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout addressLayout;
    private View nameLine;
    private View emailLine;
    private View phoneLine;
    private TextView nameTv;
    private TextView emailTv;
    private TextView phoneTv;
    private TextView addressTv;
    private LinearLayout specialOfferLayout;
    private TextView specialNameTv;
    private TextView specialPriceTv;
    private TextView totalPriceTv;
    private TextView payBtn;


    /**
     * JSON array text of the goods' cart_id values; goods with cart_id 7 and 9 give "[7,9]". It
     * stays null until initData finds a goods array, and it is sent with the preview, freight and
     * submit requests.
     */
    private String cartIds;
    /**
     * Goods rows shown by the list adapter, read from cartJson under "goods".
     */
    private JSONArray goodsArray;
    /**
     * Built from the "cart" extra or by the re-order result. Once it is non-null, initData no
     * longer parses the extra.
     */
    private JSONObject cartJson;
    /**
     * Delivery options from the server. The entry with is_default 1 is the current choice.
     * applyDefaultExpress rewrites every other entry's is_default to the string "0", which optInt
     * still reads as 0.
     */
    private JSONArray expressList;
    /**
     * Last type passed to applyExpressType. checkOrderBeforePay reads it to require an address for
     * type 5.
     */
    private int expressType;
    /**
     * Contact entry used for display and submission. It is null until a default address arrives or
     * the picker returns one, and checkOrderBeforePay blocks submission while it is null.
     */
    private JSONObject selectedAddress;
    private EditText remarkEt;
    /**
     * Copied by applyDefaultExpress from the applied entry's select_address flag.
     */
    private boolean selectAddress;
    private String orderSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_order);
        initView();

        if (getIntent().getBooleanExtra("isReOrder", false)) {
            requestReOrder();
        } else {
            initData();
        }
    }

    /**
     * Looks up and wires every view. The scroll layout starts hidden and is shown only when a
     * non-empty express list arrives. The express rows and contact rows all use this activity as
     * their click listener.
     */
    private void initView() {
        useLoadingStyle = true;
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_submit_order));
        scrollLayout = findViewById(R.id.scroll_layout);
        scrollLayout.setVisibility(View.GONE);
        goodsList = findViewById(R.id.goods_list);
        chooseExpressTv = findViewById(R.id.choose_express_tv);
        chooseExpressTv.setOnClickListener(this);
        findViewById(R.id.top_layout).setOnClickListener(this);
        findViewById(R.id.exp_bottom_layout).setOnClickListener(this);

        expressNameTv = findViewById(R.id.express_name_tv);
        expressPriceTv = findViewById(R.id.express_price_tv);
        expressDescTv = findViewById(R.id.express_desc_tv);
        cabinetCodeTv = findViewById(R.id.cabinet_code_tv);

        remarkEt = findViewById(R.id.remark_ed);

        chooseAddressTv = findViewById(R.id.choose_address_tv);
        chooseAddressTv.setOnClickListener(this);
        nameLayout = findViewById(R.id.name_layout);
        emailLayout = findViewById(R.id.email_layout);
        phoneLayout = findViewById(R.id.phone_layout);
        addressLayout = findViewById(R.id.address_layout);

        nameLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);

        nameLine = findViewById(R.id.name_line);
        emailLine = findViewById(R.id.email_line);
        phoneLine = findViewById(R.id.phone_line);

        nameTv = findViewById(R.id.name_tv);
        emailTv = findViewById(R.id.email_tv);
        phoneTv = findViewById(R.id.phone_tv);
        addressTv = findViewById(R.id.address_tv);

        specialOfferLayout = findViewById(R.id.special_offer_layout);
        findViewById(R.id.special_content_layout).setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 2, Color.parseColor("#fff1db"), Color.parseColor("#e99d3d"), 1));
        specialNameTv = findViewById(R.id.special_name_tv);
        specialPriceTv = findViewById(R.id.special_price_tv);
        totalPriceTv = findViewById(R.id.total_price_tv);
        payBtn = findViewById(R.id.pay_btn);
        payBtn.setOnClickListener(this);
        payBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E99D3D"), 50));


    }

    /**
     * 根据配送方式类型显示所需的联系信息栏
     */
    public void applyExpressType(int type) {
        // Stored before the switch, so checkOrderBeforePay sees the type even for values outside
        // the listed cases, which fall to the default layout.
        this.expressType = type;
        switch (type) {
            // Types 1 and 6 show only email and phone. The phone separator is hidden because phone
            // is then the last visible row.
            case 1:
            case 6:
                nameLayout.setVisibility(View.GONE);
                nameLine.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                cabinetCodeTv.setVisibility(View.GONE);
                break;
            // Types 2 and 4 show all four contact rows with their separators and no cabinet code.
            case 2:
            case 4:
                nameLayout.setVisibility(View.VISIBLE);
                nameLine.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.VISIBLE);
                cabinetCodeTv.setVisibility(View.GONE);
                break;
            // Types 3 and 5 start from name, email and phone, with the cabinet code line shown and
            // the address hidden.
            case 3:
            case 5:
                nameLayout.setVisibility(View.VISIBLE);
                nameLine.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                cabinetCodeTv.setVisibility(View.VISIBLE);
                // expressType was just set to type, so this holds only for type 5. Type 5 then
                // ends with the same visibility as types 2 and 4: address shown, cabinet code
                // hidden.
                if (this.expressType == 5) {
                    addressLayout.setVisibility(View.VISIBLE);
                    phoneLine.setVisibility(View.VISIBLE);
                    cabinetCodeTv.setVisibility(View.GONE);
                }
                break;
            default:
                nameLayout.setVisibility(View.VISIBLE);
                nameLine.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.VISIBLE);
                cabinetCodeTv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Applies the first entry with is_default 1 to the delivery rows and demotes every other
     * entry, including any later default, so at most one default remains for requestFreight,
     * checkOrderBeforePay and submitOrder. Called after the express list arrives and after
     * ChooseExpressActivity returns an edited list.
     */
    public void applyDefaultExpress() {
        if (null != expressList) {
            // Stays true until the first default entry is applied, which keeps a second default
            // from being applied.
            boolean findDefaultExpress = true;
            for (int i = 0; i < expressList.length(); i++) {
                JSONObject expressJson = expressList.optJSONObject(i);
                if (expressJson.optInt("is_default") == 1 && findDefaultExpress) {
                    expressNameTv.setText(expressJson.optString("express_name"));
                    // A zero express_sales shows the free label; otherwise the price is shown with
                    // a plus sign, so "25" shows "+HK$25".
                    if (expressJson.optDouble("express_sales") == 0) {
                        expressPriceTv.setText(R.string.eshop_free);
                    } else {
                        expressPriceTv.setText("+HK$" + expressJson.optString("express_sales"));
                    }
                    // Requests a new price summary now that a default exists; requestFreight reads
                    // the same is_default flag to pick the id.
                    requestFreight();
                    // Type 5 replaces the price text set above with the freight-collect label.
                    if (expressJson.optInt("express_type") == 5) {
                        expressPriceTv.setText(R.string.freight_collect);
                    }
                    expressDescTv.setText(expressJson.optString("express_remarks"));
                    // The cabinet line joins the label with either the stored cabinet code or the
                    // input prompt, and always ends with ")".
                    if (TextUtils.isEmpty(expressJson.optString("cabinet_code"))) {
                        cabinetCodeTv.setText(getString(R.string.eshop_dianma) + getString(R.string.eshop_input_dianma) + ")");
                    } else {
                        cabinetCodeTv.setText(getString(R.string.eshop_dianma) + expressJson.optString("cabinet_code") + ")");
                    }
                    selectAddress = expressJson.optBoolean("select_address");
                    // Runs last, so the contact rows match the type of the applied entry.
                    applyExpressType(expressJson.optInt("express_type"));
                    findDefaultExpress = false;
                } else {
                    try {
                        // Same entry as expressJson. The string "0" still reads as 0 through
                        // optInt.
                        expressList.optJSONObject(i).put("is_default", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The top layout background shows whether a default entry was found.
            if (!findDefaultExpress) {
                findViewById(R.id.top_layout).setBackgroundResource(R.drawable.bg_order_delivery_trr3);
            } else {
                findViewById(R.id.top_layout).setBackgroundResource(R.drawable.bg_order_delivery_null);
            }
        }
    }

    /**
     * Parses the extra only while cartJson is null, so the cartJson built from a re-order result
     * is kept. If the text is not valid JSON, cartJson stays null and cartIds stays unset, yet all
     * three requests still go out.
     */
    private void initData() {
        if (null == cartJson) {
            try {
                cartJson = new JSONObject(getIntent().getStringExtra("cart"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (null != cartJson) {
            goodsArray = cartJson.optJSONArray("goods");
            if (null != goodsArray) {
                JSONArray cart_ids = new JSONArray();
                // Collects only cart_id; a missing cart_id becomes 0 through optInt.
                for (int i = 0; i < goodsArray.length(); i++) {
                    cart_ids.put(goodsArray.optJSONObject(i).optInt("cart_id"));
                }
                cartIds = cart_ids.toString();
            }
        }
        // The adapter reads goodsArray, so a missing goods array gives a list with zero rows.
        requestOrderPreview();
        requestExpressList();
        setGoodsAdapter();
    }

    private void setGoodsAdapter() {
        goodsList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return goodsArray == null ? 0 : goodsArray.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a row only when no recycled view is passed in. The child views are
                // looked up again on every bind.
                if (null == convertView) {
                    convertView = LayoutInflater.from(SubmitOrderActivity.this).inflate(R.layout.item_order_detail_list, null);
                }
                TextView goodsNameTv = convertView.findViewById(R.id.goods_name_tv);
                TextView goodsSpecTv = convertView.findViewById(R.id.goods_spec_tv);
                TextView goodsPriceTv = convertView.findViewById(R.id.goods_price_tv);
                ImageView goodsImgIv = convertView.findViewById(R.id.goods_img);
                JSONObject jsonObject = goodsArray.optJSONObject(position);
                goodsNameTv.setText(jsonObject.optString("name"));
                // Joins spec_des, an enumeration comma, the quantity label and the number;
                // spec_des "S" with number 2 gives "S、" + label + "2".
                goodsSpecTv.setText(jsonObject.optString("spec_des") + "、" + getString(R.string.notice_number_text) + jsonObject.optString("number"));
                goodsPriceTv.setText("HK$" + jsonObject.optString("amount"));
                // Converts 5dp to pixels for the corner radius and uses a rounded placeholder
                // drawable.
                ImageLoaderHelper.displayRoundedCorner(jsonObject.optString("img"),
                        goodsImgIv, DensityUtils.dip2px(activityContext, 5), R.drawable.bg_default_rounds5);
                return convertView;
            }

        });
    }

    /**
     * Shows the loading dialog, which onTaskResult removes on an error, a submit result or an
     * express-list result. Then it sends the task built by UserSession.expressParams for the
     * current cartIds.
     */
    private void requestOrderPreview() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> parameters = UserSession.expressParams(cartIds);
        UserSession.getInstance(this).executeTask(parameters, this);
    }

    /**
     * Uses the id of the first entry with is_default 1, or an empty id when the list is null or
     * has no default. Unlike the other requests, it shows no loading dialog.
     */
    private void requestFreight() {
        String expressId = "";
        for (int i = 0; null != expressList && i < expressList.length(); i++) {
            JSONObject expressJson = expressList.optJSONObject(i);
            if (expressJson.optInt("is_default") == 1) {
                expressId = expressJson.optString("id");
                break;
            }
        }
        HashMap<String, Object> parameters = UserSession.buildEShopCountParams(cartIds, expressId);
        UserSession.getInstance(this).executeTask(parameters, this);
    }

    /**
     * Sends the task built by buildUserAddressPageParams, which takes no cart data.
     */
    private void requestExpressList() {
        HashMap<String, Object> parameters = UserSession.buildUserAddressPageParams();
        UserSession.getInstance(this).executeTask(parameters, this);
    }

    /**
     * Takes the order number from the "orderNumber" extra. The loading dialog stays up through the
     * re-order result, which then calls initData.
     */
    private void requestReOrder() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> parameters = UserSession.buildEshopReOrderParams(getIntent().getStringExtra("orderNumber"));
        UserSession.getInstance(this).executeTask(parameters, this);
    }

    /**
     * Relies on checkOrderBeforePay having passed, so selectedAddress and expressList are
     * non-null. The first default entry supplies the express id. Its express_type goes into
     * shipCompanyId for the checks below, and its cabinet code is taken only for types 3 and 5.
     */
    private void submitOrder() {
        String userEmail = selectedAddress.optString("email");
        String userPhone = selectedAddress.optString("phone");
        String userId = selectedAddress.optString("id");
        String userName = selectedAddress.optString("user_name");
        String userAddress = selectedAddress.optString("address");
        String remark = remarkEt.getText().toString();
        int shipCompanyId = 0;
        String expressId = "";
        String cabinetCode = "";
        for (int i = 0; i < expressList.length(); i++) {
            JSONObject expressJson = expressList.optJSONObject(i);
            if (expressJson.optInt("is_default") == 1) {
                expressId = expressJson.optString("id");
                shipCompanyId = expressJson.optInt("express_type");
                if (expressJson.optInt("express_type") == 3 || expressJson.optInt("express_type") == 5) {
                    cabinetCode = expressJson.optString("cabinet_code");
                }
                break;
            }
        }
        // Only type 3 needs a cabinet code here; type 5 is submitted with whatever code it has.
        if (shipCompanyId == 3 && TextUtils.isEmpty(cabinetCode)) {
            showSimpleMessage(getString(R.string.eshop_input_dianma));
            return;
        }
        // Type 2 needs a street address; checkOrderBeforePay has already checked the same for type
        // 5.
        if (shipCompanyId == 2 && TextUtils.isEmpty(userAddress)) {
            showMsgDialog(getString(R.string.eshop_tip18), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(SubmitOrderActivity.this, ShipSelectAddressActivity.class);
                    intent.putExtra("isChoose", true);
                    startActivityForResult(intent, REQUEST_CHOOSE_ADDRESS);
                }
            }, null);
            return;
        }
        // The loading dialog stays until the submit result or an error removes it.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> parameters = UserSession.buildOrderSubmitParams(cartIds,
                orderSource,
                userEmail,
                userPhone,
                userId,
                userName,
                userAddress,
                cabinetCode,
                expressId,
                remark);
        UserSession.getInstance(this).executeTask(parameters, this);
    }

    private void showAddressInfo() {
        // Keeps the previous text when no address has been chosen yet.
        if (null != selectedAddress) {
            nameTv.setText(selectedAddress.optString("user_name"));
            emailTv.setText(selectedAddress.optString("email"));
            phoneTv.setText(selectedAddress.optString("phone"));
            addressTv.setText(selectedAddress.optString("address"));
        }
    }

    /**
     * Always shows the total as "HK$" plus totalamount. The offer box appears only when status is
     * non-zero and express_price is non-zero; status 1 with express_price "20" shows "-HK$20",
     * while status 0 hides the box whatever the price.
     */
    private void showPriceSummary(JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        totalPriceTv.setText("HK$" + jsonObject.optString("totalamount"));
        if (jsonObject.optInt("status") == 0) {
            specialOfferLayout.setVisibility(View.GONE);
        } else {
            if (jsonObject.optDouble("express_price") == 0) {
                specialOfferLayout.setVisibility(View.GONE);
            } else {
                specialOfferLayout.setVisibility(View.VISIBLE);
                specialPriceTv.setText("-HK$" + jsonObject.optString("express_price"));
            }
        }
    }

    /**
     * 校验配送方式与收货信息
     */
    private boolean checkOrderBeforePay() {
        // Checks run in a fixed order and stop at the first failure: no options, no default
        // option, no address, then a type 5 option with an empty address. Each dialog's confirm
        // action opens the screen where the user can fill the missing piece.
        if (null == expressList || expressList.length() == 0) {
            showSimpleMessage(getString(R.string.eshop_tip16));
            return false;
        } else {
            String expressId = "";
            for (int i = 0; i < expressList.length(); i++) {
                JSONObject expressJson = expressList.optJSONObject(i);
                if (expressJson.optInt("is_default") == 1) {
                    expressId = expressJson.optString("id");
                    break;
                }
            }
            if (TextUtils.isEmpty(expressId)) {//配送方式未选择
                showMsgDialog(getString(R.string.eshop_tip16), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        if (null != expressList) {
                            Intent intent = new Intent(activityContext, ChooseExpressActivity.class);
                            intent.putExtra("data", expressList.toString());
                            startActivityForResult(intent, REQUEST_CHOOSE_EXPRESS);
                        }
                    }
                }, null);
                return false;
            } else {
                if (null == selectedAddress) {
                    showMsgDialog(getString(R.string.eshop_tip17), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(SubmitOrderActivity.this, ShipSelectAddressActivity.class);
                            intent.putExtra("isChoose", true);
                            startActivityForResult(intent, REQUEST_CHOOSE_ADDRESS);
                        }
                    }, null);
                    return false;
                } else {
                    if (expressType == 5) {//该配送方式需要填写收货地址
                        if (TextUtils.isEmpty(selectedAddress.optString("address"))) {
                            showMsgDialog(getString(R.string.eshop_tip18), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                    Intent intent = new Intent(SubmitOrderActivity.this, ShipSelectAddressActivity.class);
                                    intent.putExtra("isChoose", true);
                                    startActivityForResult(intent, REQUEST_CHOOSE_ADDRESS);
                                }
                            }, null);
                            return false;

                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onTaskResult(ApiTask.TaskType ret, Object val) {
        super.onTaskResult(ret, val);
        if (val instanceof Error) {
            // Dialog id 1000 is the loading dialog shown by every request that calls
            // showLoadingDialog(DIALOG_LOADING).
            removeDialog(DIALOG_LOADING);
            showSimpleMessage(((Error) val).getMessage());
        } else {
            JSONObject data = null;
            if (val instanceof JSONObject) {
                data = (JSONObject) val;
            }
            switch (ret) {
                case TaskType_Order_Submit:
                    // Updates the cart badge through EventBus with cart_count, then opens payment
                    // with order_id.
                    trackEvent("", "", "plaza_confirm_order", "");
                    removeDialog(DIALOG_LOADING);
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Cart_Count, data.optString("cart_count")));
                    Intent intent = new Intent(this, PaymentActivity.class);
                    intent.putExtra("is_show", true);
                    intent.putExtra("order_id", data.optString("order_id"));
                    intent.putExtra("currentItem", 3);
                    intent.putExtra("isGoods", true);
                    // If a payment screen is already open, it is closed along with the goods
                    // detail and goods list screens before the new payment screen starts. This
                    // screen always finishes.
                    if (CalberioApp.getInstance().isActivityOpen(PaymentActivity.class)) {
                        CalberioApp.getInstance().finishActivityByName(PaymentActivity.class.getName());
                        CalberioApp.getInstance().finishActivityByName(EShopGoodsDetailActivity.class.getName());
                        CalberioApp.getInstance().finishActivityByName(GoodsListActivity.class.getName());
                    }
                    startActivity(intent);
                    finish();
                    break;
                case TaskType_Eshop_ReOrder:
                    // Wraps the old order's "data" array as {"goods": [...]} so that initData
                    // reads it like a cart extra.
                    try {
                        JSONObject cartJson = new JSONObject();
                        cartJson.put("goods", data.optJSONArray("data"));
                        this.cartJson = cartJson;
                        initData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case TaskType_EShop_Count:
                    showPriceSummary(data);
                    break;
                case TaskType_Express:
                    removeDialog(DIALOG_LOADING);
                    // Every entry's is_default is reset to 0 first, so applyDefaultExpress finds
                    // no default here. It marks each entry "0" and sets the empty-state
                    // background, and checkOrderBeforePay then asks the user to pick an option
                    // through ChooseExpressActivity.
                    expressList = data.optJSONArray("data");
                    if (null != expressList && expressList.length() > 0) {
                        try {
                            for (int i = 0; i < expressList.length(); i++) {
                                JSONObject expressJson = expressList.optJSONObject(i);
                                expressJson.put("is_default", 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The content appears only for a non-empty list; otherwise the scroll
                        // layout stays hidden.
                        scrollLayout.setVisibility(View.VISIBLE);
                        applyDefaultExpress();
                    }
                    // Runs even when no entry is default, so the freight request goes out with an
                    // empty expressId. requestFreight skips the list lookup when expressList is null.
                    requestFreight();
                    break;
                case TaskType_Query_User_Address_Page:
                    // Scans the whole list. If several entries have is_default 1, the last one
                    // wins; with none, selectedAddress keeps its earlier value.
                    JSONArray jsonArray = data.optJSONArray("list");
                    if (null != jsonArray) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject.optInt("is_default") == 1) {
                                selectedAddress = jsonObject;
                                showAddressInfo();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_ADDRESS:
                    try {
                        selectedAddress = new JSONObject(data.getStringExtra("data"));
                        showAddressInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CHOOSE_EXPRESS:
                    try {
                        expressList = new JSONArray(data.getStringExtra("data"));
                        applyDefaultExpress();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_express_tv:
            case R.id.top_layout:
            case R.id.exp_bottom_layout:
                if (null != expressList) {
                    Intent intent = new Intent(this, ChooseExpressActivity.class);
                    intent.putExtra("data", expressList.toString());
                    startActivityForResult(intent, REQUEST_CHOOSE_EXPRESS);
                }
                break;
            case R.id.choose_address_tv:
            case R.id.name_layout:
            case R.id.email_layout:
            case R.id.phone_layout:
            case R.id.address_layout:
                Intent intent = new Intent(this, ShipSelectAddressActivity.class);
                intent.putExtra("isChoose", true);
                startActivityForResult(intent, REQUEST_CHOOSE_ADDRESS);
                break;
            case R.id.pay_btn:
                if (checkOrderBeforePay()) {
                    submitOrder();
                }
                break;
        }
    }
}
