/*
 * Shows one shop order as a vertical stack of cards inside contentLayout and lets the user pay,
 * cancel, ask for a refund, open the receipt or confirm delivery. onCreate reads either an order
 * id or a whole order JSON from the intent and requests the order. The TaskType_Order_Amount
 * result replaces order and adds the payment card. For data_type 3, 4 or 5 a second request by
 * trade number fills orderDetail and appends the delivery, code, message, voucher and action
 * cards; other orders get their invoice and action cards at once. Child screens report back
 * through onActivityResult, which reloads or reopens this screen.
 */
package hk.calberio.kdg.eshop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.StaticListView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.message.NoticeDetailActivity;
import hk.calberio.kdg.widget.PaymentListCell;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current order lives in two JSON fields: order from the first response and orderDetail from
 * the second. Each card is built from these and added to contentLayout in call order, so the order
 * of add* calls in onTaskResult is the order on screen. Click listeners go through getOrder and
 * getDetail, so they read the fields when tapped.
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Action mode: the payment card is a PaymentListCell whose action opens PaymentActivity, and
     * the cancel card is offered. addPaymentView picks it when the intent gives no mode and status
     * is 1, 2, 7 or 10.
     */
    public static final int PAGE_TYPE_PAY = 1;//支付或取消

    /**
     * Read-only mode: the payment card is inflated from item_order_payment and filled by
     * fillPaymentView, and the refund card may appear in place of the cancel card.
     */
    public static final int PAGE_TYPE_DETAIL = 2;//展示详情

    /**
     * Intent extra holding PAGE_TYPE_PAY or PAGE_TYPE_DETAIL; a missing extra reads as 0, which
     * leaves the choice to addPaymentView.
     */
    public static final String KEY_PAGE_TYPE = "pageType";

    /**
     * Intent extra holding an order serialized with JSONObject.toString; read only when no "id"
     * extra is given, and also passed on to the cancel and refund screens.
     */
    public static final String KEY_DATA = "data";

    /**
     * Request codes for the refund and cancel screens; onActivityResult acts on them only when the
     * result is RESULT_OK.
     */
    private static final int REQUEST_REFUND = 101;

    private static final int REQUEST_CANCEL = 102;

    /**
     * 0 until resolved; set from the intent in readIntentData and, if still 0, from the order
     * status in addPaymentView before any action card is chosen.
     */
    private int pageType;

    /**
     * Order from the intent data, later replaced by the TaskType_Order_Amount response. When the
     * screen is opened by "id" it stays null until that response arrives.
     */
    private JSONObject order;

    /**
     * The "data" object of the second response; it stays null for orders whose data_type is not 3,
     * 4 or 5, because that request is sent only for those.
     */
    private JSONObject orderDetail;

    /**
     * Last payment card added; the Set_Complete_State handler reads its express_status_tv, which
     * exists only in the detail layout.
     */
    private View paymentView;

    /**
     * Last delivery card added; the Set_Complete_State handler hides its confirm button once the
     * server accepts delivery.
     */
    private View deliveryView;

    /**
     * These hold the most recent card of each kind; only paymentView and deliveryView are read
     * again after the card is built.
     */
    private View messageView;

    private View pickupCodeView;

    private View waybillView;

    private View cancelView;

    private View refundView;

    private View invoiceView;

    private View giftVoucherView;

    private View qrCodeView;

    /**
     * Id sent with the first request and again on a refund reload; taken from the "id" extra or
     * from the id field of the intent's order JSON.
     */
    private String orderId;

    /**
     * Container for every card; initView must set it before any add* method runs.
     */
    private LinearLayout contentLayout;

    /**
     * Wires the back button to onClick and looks up the container; onCreate runs this before the
     * request is sent, so contentLayout is set by the time a response is handled.
     */
    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        contentLayout = findViewById(R.id.content_layout);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back button is registered with this listener; tapping it closes the screen.
        if (id == R.id.btn_left) {
            finish();
        }
    }


    private void readIntentData() {
        // A missing extra yields 0, meaning the mode is decided later from the order status.
        pageType = getIntent().getIntExtra(KEY_PAGE_TYPE, 0);
        // An "id" extra takes priority over the data extra. Without it the data string is parsed;
        // if it is not valid JSON, order and orderId stay null and onCreate still sends that null
        // id.
        if (TextUtils.isEmpty(getIntent().getStringExtra("id"))) {
            String data = getIntent().getStringExtra(KEY_DATA);
            try {
                order = new JSONObject(data);
                orderId = order.optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            orderId = getIntent().getStringExtra("id");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Order matters: initView sets contentLayout, readIntentData sets pageType and orderId,
        // and only then is the order requested.
        initView();
        readIntentData();
        loadOrderDetail(orderId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out, leaves the page as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_REFUND:
                    // After a refund the order is fetched again; the cards are cleared so the ones
                    // rebuilt from the new responses replace the old rows instead of stacking
                    // below them.
                    loadOrderDetail(orderId);
                    contentLayout.removeAllViews();
                    break;
                case REQUEST_CANCEL:
                    // After a cancel this screen reopens itself in detail mode with the current
                    // order JSON and no "id" extra, so the new instance takes orderId from that
                    // JSON, fetches it again and shows it read-only; finish removes the old
                    // instance.
                    Intent intent = new Intent(activityContext, OrderDetailActivity.class);
                    intent.putExtra(KEY_PAGE_TYPE, PAGE_TYPE_DETAIL);
                    intent.putExtra(KEY_DATA, order.toString());
                    activityContext.startActivity(intent);
                    finish();
                    break;
            }
        }
    }

    private void loadOrderDetail(String orderId) {
        // The loading dialog is removed at the start of onTaskResult, whatever the outcome.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildOrderAmountParams(orderId, "", "");
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestPaymentStatus() {
        // Uses the trade number rather than orderId, so order must already hold the first
        // response; the shown code calls this only from the TaskType_Order_Amount branch. No
        // loading dialog is shown, as onTaskResult has already removed the first one.
        String tradeNo = order.optString("tradeno");
        HashMap<String, Object> params = UserSession.buildEshopOrderDetailParams(tradeNo);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestConfirmDelivery() {
        // Started from the confirm dialog in addDeliveryView; the TaskType_Set_Complete_State
        // result then hides the confirm button.
        showLoadingDialog(DIALOG_LOADING);
        String tradeNo = order.optString("tradeno");
        HashMap<String, Object> params = UserSession.buildSetCompleteStateParams(tradeNo);
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object item) {
        super.onTaskResult(taskType, item);
        // Every response, error or not, first dismisses the loading dialog.
        removeDialog(DIALOG_LOADING);
        // An Error result only shows its message and adds no cards, so a failed first request
        // leaves the page empty.
        if (item instanceof Error) {
            showMsgDialog(((Error) item).getMessage(), null, null);
            return;
        }
        JSONObject report = (item instanceof JSONObject) ? (JSONObject) item : null;
        switch (taskType) {
            case TaskType_ShowEshopOrderDetail:
                // A missing data object skips every card below but still adds the bottom spacer.
                orderDetail = report.optJSONObject("data");
                if (orderDetail != null) {
                    // data_type 5 gets a shorter set of cards: delivery without address, messages,
                    // QR code, invoice, then cancel or refund, in that order. It returns before
                    // the spacer, so these pages end without it.
                    if (order.optInt("data_type") == 5) {
                        //配送地址
                        addDeliveryView(true);

                        //商家留言
                        if (orderDetail.optJSONArray("merchant_message") != null
                                && orderDetail.optJSONArray("merchant_message").length() != 0) {
                            addMessageView();
                        }

                        //二维码
                        addQrCodeView();


                        //发票
                        if (!TextUtils.isEmpty(order.optString("receipt_url"))) {
                            addInvoiceView();

                        }

                        // pageType was already resolved by addPaymentView while handling the
                        // earlier Order_Amount response.
                        if (pageType == PAGE_TYPE_PAY) {
                            addCancelView();
                        } else {


                            //退款
                            if (order.optInt("refund_status") == -1) {
                                // refund_status -1 is the only value that offers a refund; any
                                // other value, including a missing one that optInt reads as 0,
                                // adds no card.
                                addRefundView();
                            }
                        }
                        return;
                    }else {
                        //配送地址
                        if (order.optInt("data_type") != 5){
                            // Other data types show the full delivery card, then the pickup code
                            // and waybill number when present; QR code, invoice, messages and
                            // vouchers follow.
                            addDeliveryView(false);
                            //取货码
                            addPickupCodeView();

                            //快递单号
                            addWaybillView();
                        }
                        //二维码
                        addQrCodeView();

                        //发票
                        if (!TextUtils.isEmpty(order.optString("receipt_url"))) {
                            addInvoiceView();

                        }

                        //商家留言
                        if (orderDetail.optJSONArray("merchant_message") != null
                                && orderDetail.optJSONArray("merchant_message").length() != 0) {
                            addMessageView();
                        }

                        //店铺优惠券
                        if (orderDetail.optJSONArray("order_gift_voucher_data") != null
                                && orderDetail.optJSONArray("order_gift_voucher_data").length() != 0) {
                            addGiftVoucherView();
                        }
                        if (pageType == PAGE_TYPE_PAY) {
                            addCancelView();
                        } else {


                            //退款
                            if (order.optInt("refund_status") == -1) {
                                addRefundView();
                            }
                        }
                    }


                }
                // A blank view of height dip2px(this, 10) pads the end of the card list.
                View bottomView = new View(this);
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 10)));
                contentLayout.addView(bottomView);
                break;
            case TaskType_Order_Amount:
                // The response replaces whatever order the intent gave, so later cards and click
                // handlers see the server's values.
                order = report;
                // The payment card always comes first; it also resolves pageType when the intent
                // left it at 0.
                addPaymentView();
                // Orders of data_type 3, 4 or 5 need the second request; their invoice and action
                // cards are added from its result instead of here.
                if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
                    requestPaymentStatus();
                } else {
                    // Other orders never get orderDetail, so the invoice and the cancel or refund
                    // card are decided from order alone.
                    if (!TextUtils.isEmpty(order.optString("receipt_url"))) {
                        addInvoiceView();

                    }
                    if (pageType == PAGE_TYPE_PAY) {
                        addCancelView();
                    } else {
                        if (order.optInt("refund_status") == -1) {
                            addRefundView();
                        }
                    }
                }

                break;
            case TaskType_Set_Complete_State:
                // The button is hidden so the same delivery is not confirmed again from this page.
                deliveryView.findViewById(R.id.confirm_delivery).setVisibility(View.GONE);
                // Only the detail layout has express_status_tv; in pay mode the card is a
                // PaymentListCell view, so the status text is updated only in detail mode, to the
                // same string express_status 14 shows.
                if (pageType == PAGE_TYPE_DETAIL) {
                    TextView statusTv = paymentView.findViewById(R.id.express_status_tv);
                    statusTv.setText(R.string.eshop_status_4);
                }
                break;
            default:
                break;
        }
    }

    private void addPaymentView() {
        // Example: no mode in the intent and status "7" gives PAY; status "3" gives DETAIL.
        // optString also turns a numeric 7 in the JSON into "7", so both forms match.
        if (pageType == 0) {
            String status = order.optString("status");
            if (status.equals("1") || status.equals("2") || status.equals("7") || status.equals("10")) {
                pageType = PAGE_TYPE_PAY;
            } else {
                pageType = PAGE_TYPE_DETAIL;
            }
        }
        if (pageType == PAGE_TYPE_PAY) {
            // The next line expects this view's tag to be its PaymentListCell, which is how the
            // cell is reached to configure it.
            paymentView = new PaymentListCell(this, 0).getItemView();
            PaymentListCell cell = (PaymentListCell) paymentView.getTag();
            cell.setClickListener(new PaymentListCell.OnCellActionListener() {
                @Override
                public void onAction(int action, View sender) {
                    // An open PaymentActivity is finished first, so the new one does not sit on
                    // top of an older payment screen.
                    if (CalberioApp.getInstance().isActivityOpen(PaymentActivity.class)) {
                        CalberioApp.getInstance().finishActivityByName(PaymentActivity.class.getName());
                    }
                    Intent intent = new Intent(OrderDetailActivity.this, PaymentActivity.class);
                    intent.putExtra("is_show", true);
                    intent.putExtra("order_id", order.optString("id"));
                    intent.putExtra("currentItem", 3);
                    intent.putExtra("isGoods", true);
                    startActivity(intent);
                }
            });
            cell.setMode(2);
            cell.setShowDetail(false);
            // The cell binds from an array and an index, so the single order is wrapped in a
            // one-element array and bound at index 0.
            JSONArray data = new JSONArray();
            data.put(order);
            cell.bind(data, 0);
            contentLayout.addView(paymentView);

        } else if (pageType == PAGE_TYPE_DETAIL) {
            paymentView = LayoutInflater.from(this).inflate(R.layout.item_order_payment, null);
            // fillPaymentView reads paymentView, so it must be assigned before this call.
            fillPaymentView();
            contentLayout.addView(paymentView);
        }
    }

    private void addMessageView() {
        messageView = LayoutInflater.from(this).inflate(R.layout.layout_order_message, null);
        TextView msgTitleTv = messageView.findViewById(R.id.count_msg_tv);
        ListView msgListView = messageView.findViewById(R.id.message_list);
        // The title count and the rows read the same array; a null array gives a count of 0 and an
        // empty list, though onTaskResult adds this card only for a non-empty array.
        final JSONArray messages = orderDetail.optJSONArray("merchant_message");
        msgTitleTv.setText(String.format(getString(R.string.eshop_new_message), messages == null ? "0" : messages.length()));
        msgListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return messages == null ? 0 : messages.length();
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
                // A fresh row is inflated for every position; convertView is not reused.
                View view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.item_detail_message, null);
                JSONObject message = messages.optJSONObject(position);
                TextView time = view.findViewById(R.id.time_tv);
                TextView content = view.findViewById(R.id.message_tv);
                time.setText(message.optString("create_time"));
                content.setText(message.optString("content"));
                return view;
            }
        });
        contentLayout.addView(messageView);
    }

    private void addGiftVoucherView() {
        // Captured when the card is built; each row shows the voucher title and "X" plus num, so
        // num 2 shows X2.
        final JSONArray giftVouchers = orderDetail.optJSONArray("order_gift_voucher_data");
        giftVoucherView = LayoutInflater.from(this).inflate(R.layout.layout_gift_voucher, null);
        TextView detailTv = giftVoucherView.findViewById(R.id.detail_tv);
        // setFlags replaces all paint flags with the underline, so anti-aliasing is switched back
        // on right after.
        detailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        detailTv.getPaint().setAntiAlias(true);//抗锯齿
        detailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this, GiftVoucherDetailActivity.class);
                // The voucher page URL is read from orderDetail when tapped.
                intent.putExtra("url", getDetail(OrderDetailActivity.this).optString("order_gift_voucher_h5_url"));
                startActivity(intent);
            }
        });
        StaticListView listView = giftVoucherView.findViewById(R.id.listview);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return giftVouchers == null ? 0 : giftVouchers.length();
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
                // Rows are recycled here, but each one sets its divider, title and count again, so
                // nothing from an earlier position remains.
                if (convertView == null) {
                    convertView = View.inflate(OrderDetailActivity.this.activityContext, R.layout.payment_item, null);
                }
                JSONObject giftVoucher = giftVouchers.optJSONObject(position);
                // Only the first row shows the top divider line.
                if (position == 0) {
                    convertView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.view_line).setVisibility(View.GONE);
                }
                TextView name = convertView.findViewById(R.id.payment_item_tv);
                TextView price = convertView.findViewById(R.id.payment_item_price);
                name.setText(giftVoucher.optString("title"));
                price.setText("X" + giftVoucher.optString("num"));
                return convertView;
            }
        });
        contentLayout.addView(giftVoucherView);
    }

    private void addQrCodeView() {
        // order is checked for null before use; an empty or missing qrcode adds no card.
        if (order != null && !TextUtils.isEmpty(order.optString("qrcode"))) {
            qrCodeView = LayoutInflater.from(this).inflate(R.layout.layout_orderdetail_qrcode, null);
            ImageView qrCode = qrCodeView.findViewById(R.id.qr_code_img);
            ImageLoaderHelper.displayDefault(order.optString("qrcode"), qrCode);
            contentLayout.addView(qrCodeView);
        }
    }

    private void addPickupCodeView() {
        if (!TextUtils.isEmpty(order.optString("pickup_code"))) {
            pickupCodeView = LayoutInflater.from(this).inflate(R.layout.layout_pickup_code, null);
            // Fixed height of dip2px(this, 60), the same as the waybill card.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 60));
            pickupCodeView.setLayoutParams(layoutParams);
            TextView codeTv = pickupCodeView.findViewById(R.id.pickup_code_tv);
            codeTv.setText(order.optString("pickup_code"));
            contentLayout.addView(pickupCodeView);
        }
    }

    /**
     * 字符间插入空格
     */
    private String spaceCharacters(String input) {
        // Example: "AB12" gives "A B 1 2 " with a trailing space; an empty string gives "" and
        // null throws NullPointerException on toCharArray.
        char[] ch = input.toCharArray();
        String str = "";
        for (int i = 0; i < ch.length; i++) {
            str = str + ch[i] + " ";
        }
        return str;
    }

    private void addWaybillView() {
        // The waybill number comes from orderDetail, while the pickup code comes from order.
        if (!TextUtils.isEmpty(orderDetail.optString("waybill_number"))) {
            waybillView = LayoutInflater.from(this).inflate(R.layout.layout_waybill_code, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 60));
            waybillView.setLayoutParams(layoutParams);
            TextView codeTv = waybillView.findViewById(R.id.waybill_code_tv);
            codeTv.setText(orderDetail.optString("waybill_number"));
            contentLayout.addView(waybillView);
        }
    }

    /**
     * In the shown calls isWeb is true only for data_type 5.
     */
    private void addDeliveryView(boolean isWeb) {
        deliveryView = LayoutInflater.from(this).inflate(R.layout.layout_delivery, null);
        TextView confirmDelivert = deliveryView.findViewById(R.id.confirm_delivery);
        TextView expressName = deliveryView.findViewById(R.id.delivery_tv);
        TextView cabinetTv = deliveryView.findViewById(R.id.cabinet_tv);
        TextView name = deliveryView.findViewById(R.id.name_tv);
        TextView email = deliveryView.findViewById(R.id.email_tv);
        TextView phone = deliveryView.findViewById(R.id.phone_tv);
        TextView address = deliveryView.findViewById(R.id.address_tv);
        JSONObject delivery = orderDetail.optJSONObject("user_address");
        // A missing user_address is replaced by an empty object, so each optString below yields an
        // empty string instead of failing.
        if (delivery == null) delivery = new JSONObject();
        expressName.setText(delivery.optString("express_name"));
        name.setText(delivery.optString("name"));
        email.setText(delivery.optString("email"));
        phone.setText(delivery.optString("phone"));
        address.setText(delivery.optString("address"));
        LinearLayout delivery_layout = deliveryView.findViewById(R.id.delivery_layout);

        // This branch hides the delivery block and the address, leaves the contact fields and the
        // confirm button as inflated, and gives the contact block a rounded #f4f7fa background.
        if (isWeb) {
            delivery_layout.setVisibility(View.GONE);
            address.setVisibility(View.GONE);
            contentLayout.addView(deliveryView);
            View contactLayout = deliveryView.findViewById(R.id.contact_layout);
            contactLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#f4f7fa"), 4));
        } else {
            //express_type 物流方式 1电邮 2宅配 3到柜
            int type = delivery.optInt("express_type");
            // Any express_type other than 1, 2 or 3, including a missing one read as 0, leaves
            // field visibility as inflated.
            switch (type) {
                case 1:
                    name.setVisibility(View.GONE);
                    email.setVisibility(View.VISIBLE);
                    phone.setVisibility(View.VISIBLE);
                    address.setVisibility(View.GONE);
                    break;
                case 2:
                    name.setVisibility(View.VISIBLE);
                    email.setVisibility(View.VISIBLE);
                    phone.setVisibility(View.VISIBLE);
                    address.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    name.setVisibility(View.VISIBLE);
                    email.setVisibility(View.VISIBLE);
                    phone.setVisibility(View.VISIBLE);
                    address.setVisibility(View.GONE);
                    // Example: cabinet_code "A12" shows the eshop_dianma text, then A12, then a
                    // closing bracket.
                    cabinetTv.setText(getString(R.string.eshop_dianma) + delivery.optString("cabinet_code") + ")");
                    break;
            }
            // Only data_type 3 with express_status 13 shows the button; after the server confirms,
            // the detail header shows the same text as express_status 14.
            if (order.optInt("data_type") == 3 && order.optInt("express_status") == 13) {
                confirmDelivert.setVisibility(View.VISIBLE);
                confirmDelivert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel callback is empty, so dismissing the dialog sends no request.
                        showMsgDialog(OrderDetailActivity.this.getString(R.string.eshop_delivery_confirm), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                confirmDelivery(OrderDetailActivity.this);
                            }
                        }, new MsgDialog.CancelCallback() {
                            @Override
                            public void onClick() {

                            }
                        });
                    }
                });
            } else {
                confirmDelivert.setVisibility(View.GONE);
            }
            contentLayout.addView(deliveryView);
        }
    }

    private void addInvoiceView() {
        // The receipt URL is read from order when tapped, and openUrl rejects anything that is not
        // http or https.
        invoiceView = LayoutInflater.from(this).inflate(R.layout.layout_order_invoice, null);
        TextView url = invoiceView.findViewById(R.id.refund_url);
        url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getOrder(OrderDetailActivity.this).optString("receipt_url"));
            }
        });
        url.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        url.getPaint().setAntiAlias(true);
        contentLayout.addView(invoiceView);
    }

    /**
     * 使用第三方应用打开web页面
     */
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {

            try {
                // First try any app that handles ACTION_VIEW for the link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app is found, retry with the Android browser activity named by its class;
                // any failure there shows payment_web_null.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    startActivity(intent);
                } catch (Exception exp) {
                    ToastUtils.showToast(R.string.payment_web_null);
                }
            }
        } else {
            ToastUtils.showToast(R.string.payment_link_null);
        }
    }

    private void addCancelView() {
        // The cancel and refund cards share layout_order_operate and differ in title, button text,
        // description and target screen.
        cancelView = LayoutInflater.from(this).inflate(R.layout.layout_order_operate, null);
        TextView titleTv = cancelView.findViewById(R.id.title_tv);
        titleTv.setText(R.string.eshop_order_cancel);
        TextView operateBtn = cancelView.findViewById(R.id.operate_btn);
        operateBtn.setText(R.string.eshop_order_cancel_btn);
        operateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this, EShopCancelActivity.class);
                // The current order JSON goes to the cancel screen; a RESULT_OK reply reopens this
                // page in detail mode.
                intent.putExtra(KEY_DATA, getOrder(OrderDetailActivity.this).toString());
                startActivityForResult(intent, REQUEST_CANCEL);
            }
        });
        TextView desc = cancelView.findViewById(R.id.desc_tv);
        desc.setText(R.string.eshop_cancel_desc);
        contentLayout.addView(cancelView);
    }



    private void addRefundView() {
        refundView = LayoutInflater.from(this).inflate(R.layout.layout_order_operate, null);
        TextView titleTv = refundView.findViewById(R.id.title_tv);
        titleTv.setText(R.string.eshop_app_refund);
        TextView operateBtn = refundView.findViewById(R.id.operate_btn);
        operateBtn.setText(R.string.eshop_refund_app);
        operateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this, EShopRefundActivity.class);
                intent.putExtra(KEY_DATA, getOrder(OrderDetailActivity.this).toString());
                // orderDetail is null for orders outside data_type 3, 4 and 5, so those pass an
                // empty detail string.
                intent.putExtra("detail", getDetail(OrderDetailActivity.this) == null ? "" : getDetail(OrderDetailActivity.this).toString());
                // A RESULT_OK reply fetches the order again and rebuilds the cards.
                startActivityForResult(intent, REQUEST_REFUND);
            }
        });
        TextView desc = refundView.findViewById(R.id.desc_tv);
        // refund_day fills the placeholder in eshop_refund_desc; a missing value gives an empty
        // string.
        desc.setText(getString(R.string.eshop_refund_desc, order.optString("refund_day")));
        contentLayout.addView(refundView);
    }

    private void fillPaymentView() {
        // Called only in detail mode, after paymentView has been inflated from item_order_payment.
        View paymentBottomDivider = paymentView.findViewById(R.id.bottom_line);
        paymentBottomDivider.setVisibility(View.VISIBLE);

        TextView cetent = paymentView.findViewById(R.id.order_cetent);
        // The header shows complate_time and the amount with a dollar sign, so amount 25.5 shows
        // $25.5.
        cetent.setText(order.optString("complate_time"));
        TextView num = paymentView.findViewById(R.id.order_num);
        num.setText("$" + order.optString("amount"));
        TextView title = paymentView.findViewById(R.id.order_title);
        LinearLayout merchantLayout = paymentView.findViewById(R.id.order_merchant_layout);
        TextView merchantTitle = paymentView.findViewById(R.id.order_merchant_title);
        ImageView merchantHead = paymentView.findViewById(R.id.order_merchant_head);
        // Orders of data_type 3, 4 or 5 swap the plain title for a merchant row with name,
        // supplier image and a link to the merchant page.
        if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
            title.setVisibility(View.GONE);
            merchantLayout.setVisibility(View.VISIBLE);
            merchantTitle.setText(order.optString("name"));
            ImageLoaderHelper.displayRoundedCorner(order.optString("supplier_image"), merchantHead, DensityUtils.dip2px(activityContext, 10), R.drawable.bg_head_default);
            merchantLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // data_type 3 opens MerchantIndexActivity by merchants_code; 4 and 5 open
                    // CommunityMerchantsActivity by daily_channel_id.
                    if (getOrder(OrderDetailActivity.this).optInt("data_type") == 3) {
                        Intent intent = new Intent(activityContext, MerchantIndexActivity.class);
                        intent.putExtra("name", getOrder(OrderDetailActivity.this).optString("supplier_name"));
                        intent.putExtra("merchants_code", getOrder(OrderDetailActivity.this).optString("merchants_code"));
                        activityContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activityContext, CommunityMerchantsActivity.class);
                        intent.putExtra("name", getOrder(OrderDetailActivity.this).optString("supplier_name"));
                        intent.putExtra("id", getOrder(OrderDetailActivity.this).optString("daily_channel_id"));
                        activityContext.startActivity(intent);
                    }

                }
            });
        } else {
            title.setVisibility(View.VISIBLE);
            merchantLayout.setVisibility(View.GONE);
            title.setText(order.optString("name"));
        }

        // The status checks below are separate ifs, but status is one string and each compares it
        // to a different literal, so at most one applies; an unlisted status leaves order_statu as
        // inflated.
        if (order.optString("status").equals("3")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            // Status "3" alone gets the blue amount and status, with the pay method name inserted
            // into payment_pay_with.
            orderNumTv.setTextColor(Color.parseColor("#64A5F4"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setText(String.format(activityContext.getString(R.string.payment_pay_with), order.optString("pay_type_name")));
            orderStatuTv.setVisibility(View.VISIBLE);
            orderStatuTv.setTextColor(Color.parseColor("#64A5F4"));
        }
        if (order.optString("status").equals("31")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setText(R.string.payment_process);
            orderStatuTv.setVisibility(View.VISIBLE);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
        }
        if (order.optString("status").equals("32")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setText("支付失败");
            orderStatuTv.setVisibility(View.VISIBLE);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
        }
        if (order.optString("status").equals("4")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText(R.string.payment_cancelled);
        }
        if (order.optString("status").equals("6")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText(activityContext.getString(R.string.payment_expired));
        }
        if (order.optString("status").equals("7")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText(R.string.payment_school_process);
        }
        if (order.optString("status").equals("5")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText("退款完成");
        }
        if (order.optString("status").equals("51")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText("申請退款");
        }
        if (order.optString("status").equals("52")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText("退款通过");
        }
        if (order.optString("status").equals("53")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText("退款不通过");
        }
        if (order.optString("status").equals("8")) {
            TextView orderNumTv = paymentView.findViewById(R.id.order_num);
            orderNumTv.setTextColor(Color.parseColor("#282828"));
            TextView orderStatuTv = paymentView.findViewById(R.id.order_statu);
            orderStatuTv.setTextColor(Color.parseColor("#282828"));
            orderStatuTv.setText(R.string.payment_cancelled);
        }
        // The border is hidden only when items exists and is empty; a missing items array keeps it
        // visible.
        if (order.optJSONArray("items") != null && order.optJSONArray("items").length() == 0) {
            paymentView.findViewById(R.id.payment_broder).setVisibility(View.GONE);
        } else {
            paymentView.findViewById(R.id.payment_broder).setVisibility(View.VISIBLE);
        }

        // Tapping the card opens the notice only when the order carries a notice object, which is
        // handed over through UserSession rather than the intent.
        paymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOrder(OrderDetailActivity.this).optJSONObject("notice") != null) {
                    UserSession.getInstance(activityContext).setExtraInfo(getOrder(OrderDetailActivity.this).optJSONObject("notice"));
                    Intent intent = new Intent(activityContext, NoticeDetailActivity.class);
                    intent.putExtra("isPayRecord", true);
                    activityContext.startActivity(intent);
                }
            }
        });

        final JSONArray items = order.optJSONArray("items");
        StaticListView listView = paymentView.findViewById(R.id.order_item);
        // With a coupon the list gets a #f4f7fa background and the coupon row shows its name and a
        // minus amount, so amount 10 shows -$10; without one the coupon row is hidden.
        JSONObject coupon = order.optJSONObject("coupon");
        //优惠券
        if (coupon != null) {
            listView.setBackgroundColor(Color.parseColor("#f4f7fa"));
            paymentView.findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
            TextView couponTitle = paymentView.findViewById(R.id.payment_item_tv);
            couponTitle.setText(coupon.optString("name"));
            TextView couponNumber = paymentView.findViewById(R.id.payment_item_price);
            couponNumber.setText("-$" + coupon.optString("amount"));
        } else {
            listView.setBackgroundResource(R.drawable.bg_payment_item_bottom);
            paymentView.findViewById(R.id.coupon_layout).setVisibility(View.GONE);
        }

        // These orders show the service block with trade number, supplier and express status text;
        // an express_status outside 10 to 15 leaves the status text as inflated.
        if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
            TextView service = paymentView.findViewById(R.id.delivery_tv);
            TextView supplier = paymentView.findViewById(R.id.supplier_name_tv);
            TextView orderNumber = paymentView.findViewById(R.id.order_number_tv);
            TextView expressStatus = paymentView.findViewById(R.id.express_status_tv);
            paymentView.findViewById(R.id.service_layout).setVisibility(View.VISIBLE);
            TextView deliveryDetail = paymentView.findViewById(R.id.detail_tv);
            //订单评论
            TextView commentTv = paymentView.findViewById(R.id.comment_tv);
            orderNumber.setText(": " + order.optString("tradeno"));
            supplier.setText(order.optString("supplier_name"));
            switch (order.optInt("express_status")) {
                case 10:
                    expressStatus.setText(activityContext.getString(R.string.eshop_status_0));
                    break;
                case 11:
                    expressStatus.setText(activityContext.getString(R.string.eshop_status_1));
                    break;
                case 12:
                   expressStatus.setText(activityContext.getString(R.string.eshop_status_2));
                    break;
                case 13:
                    expressStatus.setText(activityContext.getString(R.string.eshop_status_3));
                    break;
                case 14:
                    expressStatus.setText(activityContext.getString(R.string.eshop_status_4));

                    break;
                case 15:
                    expressStatus.setText(activityContext.getString(R.string.eshop_status_5));
                    break;
            }
            // Only express_status 14 lets the user open the comment list for this trade number and
            // data type.
            if (order.optInt("express_status") == 14) {
                commentTv.setVisibility(View.VISIBLE);
                commentTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OrderDetailActivity.this, CommentListActivity.class);
                        intent.putExtra("dataType", getOrder(OrderDetailActivity.this).optInt("data_type"));
                        intent.putExtra("orderNumber", getOrder(OrderDetailActivity.this).optString("tradeno"));
                        startActivity(intent);
                    }
                });
            } else {
                commentTv.setVisibility(View.GONE);
            }
            service.setVisibility(View.GONE);
            deliveryDetail.setVisibility(View.INVISIBLE);
        } else {
            paymentView.findViewById(R.id.service_layout).setVisibility(View.GONE);
        }
        TextView refundStatus = paymentView.findViewById(R.id.refund_status);
        if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
            refundStatus.setBackgroundColor(Color.parseColor("#FFF0F3"));
        } else {
            refundStatus.setBackgroundResource(R.drawable.bg_refound_status);
        }
        TextView expiredStatus = paymentView.findViewById(R.id.expired_status);
        TextView againTv = paymentView.findViewById(R.id.again_tv);
        // Status "9" alone shows the expired badge.
        if (order.optString("status").equals("9")) {
            expiredStatus.setVisibility(View.VISIBLE);
        } else {
            expiredStatus.setVisibility(View.GONE);
        }
        TextView goodsStatus = paymentView.findViewById(R.id.goods_type);
        // data_type 3 is labelled as a school order in green, and 4 and 5 as community orders in
        // orange, each with a matching outline.
        if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
            goodsStatus.setVisibility(View.VISIBLE);
            if (order.optInt("data_type") == 3) {
                goodsStatus.setText(R.string.eshop_school_order);
                goodsStatus.setTextColor(Color.parseColor("#77AE0E"));
                goodsStatus.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 2, 0, Color.parseColor("#77AE0E"), 1));
            }
            if (order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
                goodsStatus.setText(R.string.eshop_community_order);
                goodsStatus.setTextColor(Color.parseColor("#E99D3D"));
                goodsStatus.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 2, 0, Color.parseColor("#E99D3D"), 1));
            }
        } else {
            goodsStatus.setVisibility(View.GONE);
        }

        // A missing refund_status reads as 99, matches no case and leaves the badge as inflated.
        // 1, 2 and 3 show it, with 2 inserting refund_review_time; 0, -1 and 4 hide it.
        switch (order.optInt("refund_status", 99)) {
            case 1:
                refundStatus.setText(R.string.eshop_refund_status1);
                refundStatus.setVisibility(View.VISIBLE);
                break;
            case 2:
                refundStatus.setText(activityContext.getString(R.string.eshop_refund_status2, order.optString("refund_review_time")));
                refundStatus.setVisibility(View.VISIBLE);
                break;
            case 3:
                refundStatus.setText(R.string.eshop_refund_status3);
                refundStatus.setVisibility(View.VISIBLE);
                break;
            case 4:
                refundStatus.setVisibility(View.GONE);
                break;
            case 0:
                refundStatus.setText(R.string.eshop_refund_status0);
                refundStatus.setVisibility(View.GONE);
                break;
            case -1:
                refundStatus.setText(R.string.eshop_refund_status);
                refundStatus.setVisibility(View.GONE);
                break;
        }
        // Statuses 4 and 8 are checked after the refund switch, so their text and visibility
        // override it.
        if (order.optString("status").equals("4")) {
            refundStatus.setText(R.string.eshop_refund_status4);
            refundStatus.setVisibility(View.VISIBLE);
        }
        if (order.optString("status").equals("8")) {
            refundStatus.setText(R.string.eshop_activity_status_2);
            refundStatus.setVisibility(View.VISIBLE);
        }

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items == null ? 0 : items.length();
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
                // A new row is inflated each time instead of reusing convertView, so
                // strike-through flags and colours set for one item never carry over to another
                // row.
                View view = View.inflate(OrderDetailActivity.this.activityContext, R.layout.payment_item, null);
                JSONObject item = items.optJSONObject(position);
                // An entry that is not a JSON object is shown as an empty row.
                if (item == null) {
                    return view;
                }
                if (position == 0) {
                    view.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.view_line).setVisibility(View.GONE);
                }
                //商品名称
                TextView itemText = view.findViewById(R.id.payment_item_tv);

                //商品价格
                TextView amountText = view.findViewById(R.id.payment_item_price);

                //商品劃線
                TextView emanText = view.findViewById(R.id.eman_tv);

                // For user type 1, data_type 4 rows follow the same pricing rule as other users;
                // other data types show student_num in place of the price and hide the extra
                // label.
                if (UserSession.getInstance(activityContext).getUserType() == 1) {
                    if (getOrder(OrderDetailActivity.this).optInt("data_type") == 4) {
                        if (item.optInt("approval_status") == 4) {
                            // setFlags replaces every flag, so anti-aliasing is set again with
                            // the strike-through. The other branch sets anti-aliasing alone,
                            // which also clears any strike-through.
                            amountText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中划线
                            itemText.setTextColor(Color.parseColor("#e3639a"));
                            amountText.setTextColor(Color.parseColor("#e3639a"));
                            amountText.setText("$" + item.optString("amount"));
                            emanText.setVisibility(View.VISIBLE);
                        } else {
                            amountText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                            itemText.setTextColor(Color.parseColor("#5B7896"));
                            amountText.setTextColor(Color.parseColor("#5B7896"));
                            amountText.setText("$" + item.optString("amount"));
                            emanText.setVisibility(View.GONE);
                        }
                    } else {
                        emanText.setVisibility(View.GONE);
                        amountText.setText(item.optString("student_num"));
                    }

                } else {
                    // approval_status 4 marks the item in pink with the price struck through and
                    // the extra label shown; any other value uses the #5B7896 colour with no
                    // strike-through.
                    if (item.optInt("approval_status") == 4) {
                        amountText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中划线
                        itemText.setTextColor(Color.parseColor("#e3639a"));
                        amountText.setTextColor(Color.parseColor("#e3639a"));
                        amountText.setText("$" + item.optString("amount"));
                        emanText.setVisibility(View.VISIBLE);
                    } else {
                        amountText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                        itemText.setTextColor(Color.parseColor("#5B7896"));
                        amountText.setTextColor(Color.parseColor("#5B7896"));
                        amountText.setText("$" + item.optString("amount"));
                        emanText.setVisibility(View.GONE);
                    }
                }
                // Example: name Pen with num 3 shows PenX3; num 1 or missing shows just Pen.
                if (item.optInt("num") > 1) {
                    itemText.setText(item.optString("name") + "X" + item.optString("num"));
                } else {
                    itemText.setText(item.optString("name"));
                }

                // ruleStatus 1 replaces the price or student count with the deadline text built
                // from ruleTime.
                if (item.optInt("ruleStatus") == 1) {
                    amountText.setText(String.format(activityContext.getString(R.string.eshop_deadline_less), item.optString("ruleTime")));
                }
                return view;
            }
        });


    }
    /**
     * Static accessors used by the listeners, so each click reads whatever order and orderDetail
     * hold at that moment rather than values captured when the listener was made.
     */
    static JSONObject getDetail(OrderDetailActivity orderDetailActivity) {
        return orderDetailActivity.orderDetail;
    }
    static JSONObject getOrder(OrderDetailActivity orderDetailActivity) {
        return orderDetailActivity.order;
    }
    /**
     * Lets the delivery confirm dialog start the request; order must already hold the trade number
     * it sends.
     */
    static void confirmDelivery(OrderDetailActivity orderDetailActivity) {
        orderDetailActivity.requestConfirmDelivery();
    }
}
