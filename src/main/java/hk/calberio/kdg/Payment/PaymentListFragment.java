/*
 * Shows one of three payment lists (unpaid bills, payment records grouped by month, or service
 * orders) and runs the flow that opens the payment dialog for a tapped order. Each load sends a
 * TaskParams request with this fragment as the callback, and onTaskResult dispatches on the task
 * type. Paying chains four requests: the tapped order's pay-channel request stores channels and
 * cards, then the lock-coupon request picks and marks a channel, then the amount request opens
 * PaymentDialog. That chain shares orderId, channelList, cardList, lockCouponData and the card
 * flags. Paging shares page, refreshing and orderList, and setPaymentType must be called before
 * onCreate.
 */
package hk.calberio.kdg.Payment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.prirario.AndroidUtils;
import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.CommentListActivity;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.PayRecordCell;
import hk.calberio.kdg.widget.PaymentListCell;
import hk.calberio.kdg.widget.dialog.AdvertiseDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.banner.Banner;
import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives payment outcomes from PaymentDialog through PaymentResultCallback and turns them into
 * tracking events, result dialogs or a list refresh.
 */
public class PaymentListFragment extends BaseFragment2 implements PaymentDialog.PaymentResultCallback {

    private int unusedCount = 0;
    /**
     * Set through setPaymentType before onCreate; onCreate falls back to Type_Pending when it is
     * still null, and every loader and result branch switches on it.
     */
    PaymentType type;
    FullListView listView;
    /**
     * Sent with the pay query: onCreate sets "1" for pending and "2" for records, and leaves it
     * unset for service orders.
     */
    String pageType;
    PaymentAdpter paymentAdapter;
    PayRecordAdapter recordAdapter;
    /**
     * Rows currently shown. For pending and service lists it is a flat array of orders; for
     * records it is an array of month groups, each holding an "orders" array.
     */
    JSONArray orderList;
    private JSONArray yearsList;
    JSONObject userInfo, userData;
    View headerView;
    private String currentYear;
    /**
     * True while a pull-to-refresh is in flight, so the result replaces orderList instead of
     * merging into it; onLoadMore sets it back to false.
     */
    private boolean refreshing;
    /**
     * Next page to request. onRefresh resets it to 1, and a result increments it only when more
     * rows remain, so onLoadMore asks for the page after the last one received.
     */
    int page = 1;
    /**
     * When true, the first list result starts the payment flow for the intent's order_id without a
     * tap; it is cleared once the channel result is handled or any request fails.
     */
    private boolean showFromIntent = false; //是否帶 is_show 參數進入
    private LoadingDialog loadingDialog;

    private String orderId;
    /**
     * Paging cursor for records: the id of the last order in the last month group, reset to "0" on
     * refresh.
     */
    private String lastOrderId = "0";
    /**
     * Channel list from the pay-channel result; entries are marked with "isCheck" to show which
     * channel starts selected.
     */
    private JSONArray channelList; //支付渠道
    /**
     * The "cardlist" of the first channel entry, used to preselect a saved card.
     */
    private JSONArray cardList; //卡列表
    private JSONObject orderAmount;
    /**
     * Order id and dataType saved when delivery is confirmed, passed to CommentListActivity once
     * the complete-state request succeeds.
     */
    private String orderNumber; //訂單號
    private int dataType;

    /**
     * Row index of the last tapped order; results use it to re-read the order id from orderList.
     */
    private int selectedPosition;
    private LinearLayout timeLayout, nullLayout;
    private TextView timeText, nullTip;
    private View timeLine;

    /**
     * Both flags are set in the lock-coupon branch and passed as they are to
     * PaymentDialog.createInstance.
     */
    private boolean needsCardCheck;
    private boolean isCardChecked;

    /**
     * The stored channel put aside when the server rejects it for this order; it is restored into
     * TaskParams after the payment dialog opens.
     */
    private JSONObject cachedCouponData;
    private int showChargeHint = 0;//是否显示充值手续费提示
    /**
     * Whole lock-coupon response, kept so its "coupon_list" and "lock_coupon" can be copied into
     * the later amount result.
     */
    private JSONObject lockCouponData; //锁定优惠券的数据

    /**
     * True only for the six channel codes listed; used to decide needsCardCheck for a non-card
     * channel.
     */
    private boolean isCardCode(JSONObject data) {
        String code = data.optString("code");
        return code.equals("03") || code.equals("04") || code.equals("07") || code.equals("08") || code.equals("11") || code.equals("13");
    }

    /**
     * Must run before initListView, which attaches or uses headerView. Pending hides all three
     * tabs, records shows three order-type tabs, and service orders hides only the first tab; the
     * title comes from entries 0 and 3 of payment_tab_names.
     */
    private void initHeaderView() {
        headerView = View.inflate(activity, R.layout.list_head_payment, null);
        TextView t1 = headerView.findViewById(R.id.tab1_name_tv);
        TextView t2 = headerView.findViewById(R.id.tab2_name_tv);
        TextView t3 = headerView.findViewById(R.id.tab3_name_tv);
        String[] tabTitles = getResources().getStringArray(R.array.payment_tab_names);
        if (type == PaymentType.Type_Pending) {
            ((TextView) headerView.findViewById(R.id.head_payment_title)).setText(tabTitles[0]);
            headerView.findViewById(R.id.tab1_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.tab2_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.tab3_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.line1).setVisibility(View.GONE);
            headerView.findViewById(R.id.line2).setVisibility(View.GONE);
        } else if (type == PaymentType.Type_Record) {
            ((TextView) headerView.findViewById(R.id.head_payment_title)).setText(R.string.payment_year_total);
            t1.setText(R.string.eshop_notice_order);
            t2.setText(R.string.eshop_school_order);
            t3.setText(R.string.eshop_community_order);
        } else {
            ((TextView) headerView.findViewById(R.id.head_payment_title)).setText(tabTitles[3]);
            headerView.findViewById(R.id.tab1_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.line1).setVisibility(View.GONE);
            t2.setText(R.string.eshop_school_service_order);
            t3.setText(R.string.eshop_community_service_order);
        }
    }

    /**
     * Load-more starts disabled and is only turned on by a result that reports more rows.
     */
    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh always starts from page 1 so the result rebuilds the list from the
                // top.
                page = 1;
                refreshing = true;
                if (type == PaymentType.Type_Pending) {
                    loadPendingOrders();
                } else if (type == PaymentType.Type_Record) {
                    // Records page by the last order id as well as the page number, so the cursor
                    // must restart too.
                    lastOrderId = "0";
                    loadPayRecords();
                } else {
                    loadOrderList();
                }
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                if (type == PaymentType.Type_Pending) {
                    loadPendingOrders();
                } else if (type == PaymentType.Type_Record) {
                    loadPayRecords();
                } else {
                    loadOrderList();
                }
            }

            @Override
            public void onStateChanged(int scrollState) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

        });
        // Pending and service lists share PaymentAdpter; records use PayRecordAdapter and get
        // their header only once a result has rows.
        if (type == PaymentType.Type_Pending) {
            paymentAdapter = new PaymentAdpter(activity);
            listView.setAdapter(paymentAdapter);
            paymentAdapter.setListener(new PaymentListCell.OnCellActionListener() {
                @Override
                public void onAction(int position, View v) {
                    // Taps can arrive before the first result, when orderList is still null.
                    if (orderList == null) return;
                    selectedPosition = position;
                    JSONObject order = orderList.optJSONObject(position);
                    if (order == null) return;
                    // Rows whose has_payrool is 1 are ignored; any other row starts the payment
                    // chain with its id.
                    if (order.optInt("has_payrool") != 1) {
                        orderId = order.optString("id");
                        loadingDialog.show();
                        loadOrderAmount();
                    }
                }
            });
            listView.addHeader(headerView);
        } else if (type == PaymentType.Type_Record) {
            headerView.findViewById(R.id.total_tip_layout).setVisibility(View.VISIBLE);
            recordAdapter = new PayRecordAdapter(activity);
            recordAdapter.setExpressStatusListener(new PayRecordCell.ExpressStatusListener() {
                @Override
                public void onExpressStatusClick(final String orderId, int dataType_) {
                    // Saved before asking, because the complete-state result needs both values to
                    // open the comment screen.
                    orderNumber = orderId;
                    dataType = dataType_;
                    showDialogMessage(getString(R.string.eshop_delivery_confirm), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                    // Runs only when the user confirms the dialog; cancelling does
                                    // nothing.
                                    confirmReceipt(orderId);
                                }
                            }, new MsgDialog.CancelCallback() {
                                @Override
                                public void onClick() {
                                }
                            }
                    );
                }
            });
            listView.setAdapter(recordAdapter);
        } else {
            // The second constructor argument 2 is passed on to the adapter for the service-order
            // layout.
            paymentAdapter = new PaymentAdpter(activity, 2);
            listView.setAdapter(paymentAdapter);
            paymentAdapter.setListener(new PaymentListCell.OnCellActionListener() {
                @Override
                public void onAction(int position, View v) {
                    selectedPosition = position;
                    JSONObject order = orderList.optJSONObject(position);
                    if (order == null) return;
                    if (order.optInt("has_payrool") != 1) {
                        orderId = order.optString("id");
                        loadingDialog.show();
                        loadOrderAmount();
                    }
                }
            });
            listView.addHeader(headerView);
        }
    }

    /**
     * Called after years_list arrives. It shows the year bar and selects the entry whose status is
     * 1; if several match, the last one wins, and if none match currentYear stays empty.
     */
    private void initTimeSelector() {
        timeLayout = rootView.findViewById(R.id.time_layout);
        timeText = rootView.findViewById(R.id.time_tv);
        timeLine = rootView.findViewById(R.id.time_line);
        timeLayout.setVisibility(View.VISIBLE);
        timeLine.setVisibility(View.VISIBLE);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearPicker();
            }
        });
        if (yearsList != null && yearsList.length() > 0) {
            for (int i = 0; i < yearsList.length(); i++) {
                if (yearsList.optJSONObject(i).optInt("status") == 1) {
                    timeText.setText(yearsList.optJSONObject(i).optString("year_name"));
                    currentYear = yearsList.optJSONObject(i).optString("year");
                }
            }
        }
    }

    private void loadPendingOrders() {
        // Sends pageType and page as the paged query for unpaid bills.
        HashMap<String, Object> hashMap = TaskParams.buildPayQueryPagedParams(pageType, page);
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    /**
     * Requests the amount for an order with a given channel code; the third argument is empty
     * here, while the locked-coupon path fills it with the coupon id.
     */
    private void loadPayAmountByChannel(String id, String code) {
        HashMap<String, Object> hashMap = TaskParams.buildOrderAmountParams(id, code, "");
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    private void loadPayChannels(String orderId) {
        // Sends the lock-coupon request for the order; its result arrives as
        // TaskType_OrderLockCoupon.
        HashMap<String, Object> hashMap = TaskParams.orderLockCouponParams(orderId);
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    private void loadOrderAmount() {
        // Despite the name, this sends the pay-channel request for the current orderId; its result
        // arrives as TaskType_Pay_Channel and starts the rest of the payment chain.
        HashMap<String, Object> hashMap = TaskParams.buildPayChannelParams(orderId);
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    private void loadOrderList() {
        HashMap<String, Object> hashMap = TaskParams.orderListParams(page);
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    private void loadPayRecords() {
        // Records are queried by school year, page and the last order id seen.
        HashMap<String, Object> hashMap = TaskParams.getPayRecordParams(currentYear, page, lastOrderId);
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    private void confirmReceipt(String orderId) {
        // The loading dialog stays up until the TaskType_Set_Complete_State result dismisses it,
        // or the error branch does.
        loadingDialog.show();
        HashMap<String, Object> hashMap = TaskParams.buildSetCompleteStateParams(orderId);
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    private void loadCurrentSchoolYear() {
        HashMap<String, Object> hashMap = TaskParams.buildCurrentSchoolYearParams();
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    /**
     * Sends the same Firebase events for every outcome; only the custom tracking event differs
     * between pending and other list types.
     */
    private void logPaymentEvents() {
        if (type == PaymentType.Type_Pending) {
            ((BaseActivity) activity).trackEvent("", "", "school_confirm_pay", "");
        } else {
            ((BaseActivity) activity).trackEvent("", "", "plaza_confirm_pay", "");
        }
        ((BaseActivity) activity).logFirebaseEvent("purchase", new Bundle());
        ((BaseActivity) activity).logFirebaseEvent("add_payment_info", new Bundle());
        ((BaseActivity) activity).logFirebaseEvent("begin_checkout", new Bundle());
        ((BaseActivity) activity).logFirebaseEvent("add_shipping_info", new Bundle());
    }

    /**
     * An intent-driven open uses the intent's order_id; otherwise the id is read from the last
     * tapped row if that row still exists.
     */
    private void updateSelectedOrderId() {
        if (showFromIntent) {
            orderId = activity.getIntent().getStringExtra("order_id");
        } else if (orderList != null && orderList.optJSONObject(selectedPosition) != null) {
            orderId = orderList.optJSONObject(selectedPosition).optString("id");
        }
    }

    /**
     * Shows the paid-amount dialog. The left button refreshes the bills list, and the right one
     * asks PaymentActivity for its default page.
     */
    private void showPaySuccessDialog(String totalAmount) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialog_view = layoutInflater.inflate(R.layout.dialog_pay_success, null);
        final Dialog dialog = new Dialog(activity, R.style.AwardDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialog_view);
        ((TextView) dialog.findViewById(R.id.money_text)).setText(totalAmount);
        ((TextView) dialog.findViewById(R.id.money_text)).setText(totalAmount);
        dialog.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.startRefresh(); //刷新帳單列表
                dialog.dismiss();
            }
        });
        // 5dp in pixels; only the fifth and sixth corner values are set, so the right button gets
        // a single rounded corner.
        int radius = DensityUtils.dipToPx(activity, 5.0F);
        TextView right_btn = dialog.findViewById(R.id.right_btn);
        float[] radii = new float[]{0, 0, 0, 0, radius, radius, 0, 0};
        right_btn.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#64A5F4"), radii));
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PaymentActivity) activity).selectDefaultPage();
                dialog.dismiss();
            }
        });
        dialog.show();
        // Window parameters are applied after show(), fixing the width at 280dp and centring the
        // dialog.
        AndroidUtils.setDialogWindowParams(dialog, getContext(), DensityUtils.dipToPx(getContext(), 280.0F), Gravity.CENTER);
    }

    /**
     * Full-screen dialog shown after a payment is submitted; confirming moves PaymentActivity's
     * pager.
     */
    private void showPayFlowDialog(String orderId, int feeType, String amount, String notice){
        PaymentSuccessDialog dialog = new PaymentSuccessDialog(activity, orderId, feeType, amount , notice);
        dialog.setListener(new PaymentSuccessDialog.PaymentSuccessListener() {
            @Override
            public void onConfirm() {
                try {
                    PaymentActivity paymentActivity = (PaymentActivity)getActivity();
                    if (paymentActivity != null && paymentActivity.fragments != null && paymentActivity.viewPager != null) {
                        // With four pages the pager goes to index 2, otherwise to index 0.
                        if (paymentActivity.fragments.size() == 4) {
                            paymentActivity.viewPager.setCurrentItem(2);
                        } else {
                            paymentActivity.viewPager.setCurrentItem(0);
                        }
                    }
                } catch (Exception e ) {
                    e.printStackTrace();
                }

            }
        });
        dialog.showFullScreen();
    }

    public void loadPaymentSummary() {
        // Sends the card-list request; this fragment's result switch has no case for that task
        // type.
        HashMap<String, Object> hashMap = TaskParams.buildCardListParams();
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object data) {
        // Results can come back after the fragment has left its activity; those are dropped before
        // any view is touched.
        super.onTaskResult(type, data);
        if (activity == null) return;
        if (!isAdded()) return;
        // Every result, success or error, ends the list's loading state.
        listView.resetState();
        if (data instanceof Error) {
            if (type == ApiTask.TaskType.TaskType_Order_Amount) {
                Error error = (Error) data;
                // When the server rejects the stored payment method for this order, the stored
                // channel is set aside and cleared. The chain then restarts, so the lock-coupon
                // step falls back to the first channel.
                if (error.getMessage().equals("該訂單不能使用此支付方式") || error.getMessage().equals("This payment method cannot be used for placing an order")) {
                    cachedCouponData = TaskParams.getInstance(getActivity()).getChannel();
                    TaskParams.getInstance(getActivity()).setChannel(null);
                    loadOrderAmount();
                    return;
                }
            }
            // Any other failure ends the intent-driven flow so it is not retried, and closes the
            // loading dialog.
            showFromIntent = false;
            showDialogMessage(((Error) data).getMessage(), null, null);
            loadingDialog.dismiss();
        } else {
            JSONObject object = null;
            if (data instanceof JSONObject) {
                object = (JSONObject) data;
            }
            switch (type) {
                case TaskType_Order_List:
                case TaskType_Pay_Query:
                    if (null != object) {
                        // An empty or missing "list" shows the empty view and hides the totals
                        // strip.
                        if (object.optJSONArray("list") == null || object.optJSONArray("list").length() == 0) {
                            nullLayout.setVisibility(View.VISIBLE);
                            headerView.findViewById(R.id.total_tip_layout).setVisibility(View.GONE);
                        } else {
                            nullLayout.setVisibility(View.GONE);
                            headerView.findViewById(R.id.total_tip_layout).setVisibility(View.VISIBLE);
                        }
                        final JSONArray banners = object.optJSONArray("advertising_list");
                        Banner banner = headerView.findViewById(R.id.banner);
                        // With adverts the plain title is swapped for an auto-playing banner.
                        if (banners != null && banners.length() > 0) {
                            headerView.findViewById(R.id.titleView).setVisibility(View.GONE);
                            banner.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
                            // Banner height keeps a 428:137 ratio to the screen width; for example
                            // a 1080 px wide screen gives 1080 * 137 / 428 = 345 px after integer
                            // division.
                            layoutParams.height = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 137 / 428;
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            banner.setLayoutParams(layoutParams);
                            banner.setAutoPlay(true);
                            //設置輪播時間
                            banner.setDelayTime(5000);
                            //設置指示器位置（當banner模式中有指示器時）
                            banner.setIndicatorGravity(0);
                            //設置圖片加載器
                            banner.setImageLoader(new BannerImageLoader() {
                                @Override
                                public void displayImage(Context context, Object path, ImageView imageView) {
                                    // Image requests for an activity that has already gone are
                                    // skipped.
                                    if (CalberioApp.isActivityGone(activity))
                                        return;
                                    RequestBuilder builder = Glide.with(activity)
                                            .load((String) path)
                                            .error(R.drawable.bg_banner_null)
                                            .fallback(R.drawable.bg_banner_null);
                                    builder.into(imageView);
                                }

                            });
                            List images = new ArrayList<>();
                            // Left empty so the banner shows images without titles.
                            ArrayList<String> titles = new ArrayList<>();
                            for (int i = 0; i < banners.length(); i++) {
                                JSONObject item = banners.optJSONObject(i);
                                images.add(item.optString("bannerImage"));
                            }
                            //設置圖片集合
                            banner.setImages(images);
                            banner.setBannerTitles(titles);
                            //banner設置方法全部調用完畢時最後調用
                            banner.start();
                            banner.setOnBannerClickListener(new OnBannerClickListener() {
                                @Override
                                public void onBannerClick(int position) {
                                    // The click position indexes the advertising_list captured
                                    // when the banner was built.
                                    JSONObject object = banners.optJSONObject(position);
                                    CommonEventUtil.handleBanner(object, activity, true);
                                }
                            });
                        } else {
                            banner.setVisibility(View.GONE);
                        }
                        // Load-more appends the new page to orderList. Paging stops once the
                        // merged list reaches the server's "total"; for example with total 25 and
                        // 10 rows so far, page moves to 2 and load-more stays on.
                        if (!refreshing) {
                            JSONArray releaseDatas = object.optJSONArray("list");
                            JSONArray result = MiscUtils.mergeJsonArrays(orderList, releaseDatas);
                            orderList = result;
                            if (orderList == null || orderList.length() >= object.optInt("total")) {
                                listView.setRemoreable(false);
                            } else {
                                page++;
                                listView.setRemoreable(true);
                            }
                            paymentAdapter.setData(orderList);
                        } else {
                            JSONArray releaseDatas = object.optJSONArray("list");
                            // A refresh rebuilds the list from this page alone and compares just
                            // this page's size with "total", then fills the header totals.
                            orderList = MiscUtils.mergeJsonArrays(null, releaseDatas);
                            if (releaseDatas == null || releaseDatas.length() >= object.optInt("total")) {
                                listView.setRemoreable(false);
                            } else {
                                page++;
                                listView.setRemoreable(true);
                            }

                            ((TextView) headerView.findViewById(R.id.head_peyment_price)).setText("$" + object.optString("total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab1_price_tv)).setText("$" + object.optString("notice_total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab2_price_tv)).setText("$" + object.optString("school_service_total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab3_price_tv)).setText("$" + object.optString("b2c_total_amount"));

                            paymentAdapter.setData(orderList);
                        }
                        // Re-reads the selected id because the rows may have moved after a merge
                        // or refresh.
                        updateSelectedOrderId();
                        // The intent-driven flow starts only after the first list result, so the
                        // chain has rows to fall back on.
                        if (showFromIntent) {
                            loadingDialog.show();
                            loadOrderAmount();
                        }
                    }
                    break;
                case TaskType_Pay_Record:
                    if (null != object) {
                        // Counts individual orders across all month groups on this page; exactly
                        // 20 is taken as a full page, and only then is load-more enabled.
                        JSONArray payRecords = object.optJSONArray("list");
                        int count = 0;
                        if (payRecords != null) {
                            for (int i = 0; i < payRecords.length(); i++) {
                                JSONArray orders = payRecords.optJSONObject(i).optJSONArray("orders");
                                for (int j = 0; j < orders.length(); j++) {
                                    count += 1;
                                }
                            }
                        }
                        if (!refreshing) {
                            // The copy holds the same month objects as orderList, so the loop
                            // walks only the groups that existed before this page while orderList
                            // itself grows.
                            JSONArray orders = new JSONArray();
                            for (int i = 0; i < orderList.length(); i++) {
                                orders.put(orderList.optJSONObject(i));
                            }
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject order = orders.optJSONObject(i);
                                if (payRecords != null) {
                                    for (int j = 0; j < payRecords.length(); j++) {
                                        JSONObject payRecord = payRecords.optJSONObject(j);
                                        // When a new group's month matches an existing group, all
                                        // its orders are appended to that group; the length check
                                        // compares an array with itself, so it always passes.
                                        if (order.optString("month").equals(payRecord.optString("month"))) {
                                            for (int k = 0; k < payRecord.optJSONArray("orders").length(); k++) {
                                                if (orderList.optJSONObject(i).optJSONArray("orders").length() == order.optJSONArray("orders").length()) {
                                                    orderList.optJSONObject(i).optJSONArray("orders").put(payRecord.optJSONArray("orders").optJSONObject(k));
                                                }
                                            }
                                        } else {
                                            // A month that does not match the current group is
                                            // appended as a new group, but only if no group in
                                            // orderList already has that month.
                                            boolean monthExists = false;
                                            for (int k = 0; k < orderList.length(); k++) {
                                                if (orderList.optJSONObject(k).optString("month").equals(payRecord.optString("month"))) {
                                                    monthExists = true;
                                                }
                                            }
                                            if (!monthExists) {
                                                orderList.put(payRecord);
                                            }
                                        }
                                    }
                                }
                            }
                            // Example: two months with 12 and 8 orders give count 20, so page
                            // advances and load-more stays on; 19 would turn it off.
                            if (count == 20) {
                                page += 1;
                                listView.setRemoreable(true);
                            } else {
                                listView.setRemoreable(false);
                            }
                            ((TextView) headerView.findViewById(R.id.head_peyment_price)).setText("$" + object.optString("total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab1_price_tv)).setText("$" + object.optString("notice_total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab2_price_tv)).setText("$" + object.optString("school_service_total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab3_price_tv)).setText("$" + object.optString("b2c_total_amount"));
                            recordAdapter.setData(orderList);
                        } else {
                            // A refresh replaces all groups with this page's groups.
                            orderList = MiscUtils.mergeJsonArrays(null, payRecords);
                            if (count == 20) {
                                page += 1;
                                listView.setRemoreable(true);
                            } else {
                                listView.setRemoreable(false);
                            }
                            ((TextView) headerView.findViewById(R.id.head_peyment_price)).setText("$" + object.optString("total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab1_price_tv)).setText("$" + object.optString("notice_total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab2_price_tv)).setText("$" + object.optString("school_service_total_amount"));
                            ((TextView) headerView.findViewById(R.id.tab3_price_tv)).setText("$" + object.optString("b2c_total_amount"));
                            recordAdapter.setData(orderList);
                        }
                        // The header is shown only when this page has groups; it is detached first
                        // and attached again on each non-empty result.
                        if (object.optJSONArray("list") == null || object.optJSONArray("list").length() == 0) {
                            nullLayout.setVisibility(View.VISIBLE);
                            listView.removeHeader(headerView);
                        } else {
                            listView.removeHeader(headerView);
                            listView.addHeader(headerView);
                            nullLayout.setVisibility(View.GONE);
                        }
                        // The cursor for the next page is the id of the final order in the final
                        // month group of the merged list.
                        if (payRecords != null && payRecords.length() > 0) {
                            JSONArray orderSubList = orderList.optJSONObject(orderList.length() - 1).optJSONArray("orders");
                            JSONObject orderSub = orderSubList.optJSONObject(orderSubList.length() - 1);
                            lastOrderId = orderSub.optString("id");
                        }
                    }
                    break;
                case TaskType_Pay_Channel:
                    if (null == object) {
                        loadingDialog.dismiss();
                        return;
                    }
                    // Kept for the payment dialog, which receives it as the charge-hint flag.
                    showChargeHint = object.optInt("show_charge_hint");
                    if (object.optJSONArray("list") != null && object.optJSONArray("list").length() != 0) {
                        channelList = object.optJSONArray("list");
                        // Cards are read from the first channel entry only.
                        cardList = channelList.optJSONObject(0).optJSONArray("cardlist");
                        if (showFromIntent) {
                            // For an intent-driven open, the intent's order_id is used, falling
                            // back to the first row's id when it is empty. The flag is then
                            // cleared so later taps use selectedPosition.
                            orderId = activity.getIntent().getStringExtra("order_id");
                            if (orderList != null && orderList.length() > 0 && TextUtils.isEmpty(orderId)) {
                                orderId = orderList.optJSONObject(0).optString("id");
                            }
                            showFromIntent = false;
                        } else if (orderList != null && orderList.optJSONObject(selectedPosition) != null) {
                            orderId = orderList.optJSONObject(selectedPosition).optString("id");
                        }
                        // Next step of the chain: lock any coupon for this order before requesting
                        // the amount.
                        loadPayChannels(orderId);
                    } else {
                        // No channels means the payment cannot continue, so the user is told and
                        // the loading dialog closes.
                        showDialogMessage(getString(R.string.payment_channel_failed), null, null);
                        loadingDialog.dismiss();
                    }
                    break;
                case TaskType_Order_Amount:
                    loadingDialog.dismiss();
                    // The loading dialog is dismissed first, so it closes whether or not the
                    // payment dialog opens.
                    orderAmount = object;
                    // Coupon data from the earlier lock-coupon result is copied into the amount
                    // object so the payment dialog sees it.
                    if (lockCouponData != null) {
                        try {
                            orderAmount.put("coupon_list", lockCouponData.optJSONArray("coupon_list"));
                            orderAmount.put("lock_coupon", lockCouponData.optJSONObject("lock_coupon"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only status 2 opens the payment dialog; any other status refreshes the list
                    // instead.
                    if (orderAmount.optInt("status") != 2) {
                        listView.startRefresh();
                        return;
                    } //将可用优惠券传入payDetailfragment中
                    PaymentDialog dialog = PaymentDialog.createInstance(orderAmount, cardList, channelList, needsCardCheck, isCardChecked, showChargeHint);
                    dialog.setResultCallback(this);
                    dialog.show(getChildFragmentManager(), "payDetailFragment");
                    // Puts back the stored channel that was cleared after the rejected-method
                    // error.
                    if (cachedCouponData != null)
                        TaskParams.getInstance(activity).setChannel(cachedCouponData);
                    // Clears the intent flag so this fragment does not start the intent-driven
                    // payment again when it is created anew.
                    activity.getIntent().putExtra("is_show", false);
                    break;
                case TaskType_Set_Complete_State:
                    loadingDialog.dismiss();
                    listView.startRefresh();
                    // After the order is marked complete, the list refreshes and the comment
                    // screen opens with the saved order number and dataType.
                    Intent intent = new Intent(activity, CommentListActivity.class);
                    intent.putExtra("dataType", dataType);
                    intent.putExtra("orderNumber", orderNumber);
                    startActivity(intent);
                    break;
                case TaskType_Get_Current_School_Year:
                    loadingDialog.dismiss();
                    if (object != null) {
                        yearsList = object.optJSONArray("years_list");
                        // Only after the years arrive is currentYear known, so the year bar is set
                        // up first and then the records load.
                        initTimeSelector();
                        listView.startRefresh();
                    }
                    break;
                case TaskType_OrderLockCoupon:
                    // No locked coupon: the channel to preselect comes from the channel stored in
                    // TaskParams, or from the defaults when none is stored.
                    if (object == null || object.optJSONObject("lock_coupon") == null) {
                        lockCouponData = null; //置空优惠券对象
                        if (TaskParams.getInstance(activity).getChannel() == null) {
                            // With no stored channel and saved cards, the first card is checked
                            // and both flags are set. The amount is still requested with the first
                            // channel's code.
                            if (cardList != null && cardList.length() > 0) {
                                try {
                                    cardList.optJSONObject(0).put("isCheck", 1);
                                    needsCardCheck = true;
                                    isCardChecked = true;
                                    loadPayAmountByChannel(orderId, channelList.optJSONObject(0).optString("code"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // With no cards, the first channel is checked and
                                    // needsCardCheck depends on whether its code is one of the
                                    // card codes.
                                    needsCardCheck = isCardCode(channelList.optJSONObject(0));
                                    isCardChecked = false;
                                    channelList.optJSONObject(0).put("isCheck", 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                loadPayAmountByChannel(orderId, channelList.optJSONObject(0).optString("code"));
                            }
                        } else {
                            JSONObject channel = TaskParams.getInstance(activity).getChannel();
                            // The stored channel was a card. Without any cards, the first channel
                            // is used with both flags off.
                            if (channel.optInt("isCard") == 1) {//卡
                                if (cardList == null || cardList.length() == 0) {
                                    try {
                                        needsCardCheck = false;
                                        isCardChecked = false;
                                        channelList.optJSONObject(0).put("isCheck", 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    loadPayAmountByChannel(orderId, channelList.optJSONObject(0).optString("code"));
                                    return;
                                }
                                boolean isSelect = false;
                                int index = 0;
                                // Finds the stored card by cardid, and the last match wins; if
                                // none matches, the first card is checked instead.
                                for (int i = 0; i < cardList.length(); i++) {
                                    if (channel.optString("cardid").equals(cardList.optJSONObject(i).optString("cardid"))) {
                                        index = i;
                                        isSelect = true;
                                    }
                                }
                                if (isSelect) {
                                    try {
                                        needsCardCheck = true;
                                        isCardChecked = true;
                                        cardList.optJSONObject(index).put("isCheck", 1);
                                        // Card payments request the amount with code "01"
                                        // whichever card is checked.
                                        loadPayAmountByChannel(orderId, "01");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        needsCardCheck = true;
                                        isCardChecked = true;
                                        cardList.optJSONObject(0).put("isCheck", 1);
                                        loadPayAmountByChannel(orderId, "01");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {//其他支付方式
                                boolean isSelect = false;
                                int index = 0;
                                // The stored non-card channel is matched by code, falling back to
                                // the first channel when the server no longer offers it.
                                for (int i = 0; i < channelList.length(); i++) {
                                    if (channel.optString("code").equals(channelList.optJSONObject(i).optString("code"))) {
                                        index = i;
                                        isSelect = true;
                                    }
                                }
                                if (isSelect) {
                                    try {
                                        needsCardCheck = isCardCode(channel);
                                        isCardChecked = false;
                                        channelList.optJSONObject(index).put("isCheck", 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    loadPayAmountByChannel(orderId, channelList.optJSONObject(index).optString("code"));
                                } else {
                                    try {
                                        needsCardCheck = isCardCode(channelList.optJSONObject(0));
                                        isCardChecked = false;
                                        channelList.optJSONObject(0).put("isCheck", 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    loadPayAmountByChannel(orderId, channelList.optJSONObject(0).optString("code"));
                                }
                            }
                        }
                    } else {//有优惠券
                        // A coupon is locked: every channel whose code equals the coupon's
                        // pay_type is checked. The amount is then requested with that pay_type and
                        // the coupon id.
                        needsCardCheck = true;
                        isCardChecked = false;
                        JSONObject coupon = object.optJSONObject("lock_coupon");
                        JSONArray counponList = object.optJSONArray("coupon_list");
                        if (channelList != null) {
                            for (int i = 0; i < channelList.length(); i++) {
                                if (channelList.optJSONObject(i).optString("code").equals(coupon.optString("pay_type"))) {
                                    try {
                                        channelList.optJSONObject(i).put("isCheck", 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Caching the whole response lets the amount result copy its coupon fields
                        // in.
                        lockCouponData = object; //缓存优惠券的完整数据对象，将之拼接入最后的orderAmount对象
                        HashMap<String, Object> request = TaskParams.buildOrderAmountParams(orderId, coupon.optString("pay_type"), coupon.optString("id"));
                        TaskParams.getInstance(activity).executeTask(request, this);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPaymentSubmitted(String orderId, int feeType, String amount, String notice) {
        logPaymentEvents();
        showPayFlowDialog(orderId, feeType, amount, notice);
    }

    @Override
    public void onPayFinished(String totalAmount) {
        logPaymentEvents();
        showPaySuccessDialog(totalAmount);
    }

    @Override
    public void showWaitingMessage(String msg) {
        logPaymentEvents();
        showDialogMessage(msg, new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {
                listView.startRefresh();
            }
        }, null);
    }

    public void setPaymentType(PaymentType type) {
        this.type = type;
    }

    /**
     * Opens AdvertiseDialog with the given type 500 ms later, and skips it if the fragment has
     * lost its activity by then.
     */
    public void showDelayedDialog(final int type) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity == null) return;
                new AdvertiseDialog(activity, type).showAdvertise();
            }
        }, 500L);
    }

    /**
     * Lists every entry of yearsList in a drop-down under the year bar. Picking one sets
     * currentYear and refreshes the records for that year.
     */
    public void showYearPicker() {
        LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.function_payment_time_list, null);
        // This local list shadows the listView field, which is why the click handler names the
        // field through PaymentListFragment.this.
        ListView listView = layout.findViewById(R.id.listview);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return yearsList == null ? 0 : yearsList.length();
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
                // Reuses the recycled row view when one is given and only rewrites its year text.
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_choose_record_time, null);
                TextView timeText = convertView.findViewById(R.id.time_tv);
                timeText.setText(yearsList.optJSONObject(position).optString("year_name"));
                return convertView;
            }
        });
        final CustomPopupWindow cp = new CustomPopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setFocusable(true);
        cp.setBackgroundDrawable(new ColorDrawable(0x00000000));
        cp.setOutsideTouchable(true);
        cp.showAsDropDown(timeLine);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup's position indexes yearsList directly, as the adapter has no header
                // rows.
                timeText.setText(yearsList.optJSONObject(position).optString("year_name"));
                currentYear = yearsList.optJSONObject(position).optString("year");
                PaymentListFragment.this.listView.startRefresh();
                cp.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view is inflated here rather than in onCreateView, so the view fields below are
        // ready before any load starts.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_payment, null);
        nullLayout = rootView.findViewById(R.id.null_layout);
        nullTip = rootView.findViewById(R.id.null_tip);

        if (type == null) type = PaymentType.Type_Pending;
        if (type == PaymentType.Type_Pending) {
            ((BaseActivity) activity).trackEvent("", "", "enter_calberio_pay_unpaidbill", "");
            // Pending and service lists read the intent's is_show extra; records never start the
            // payment flow from the intent.
            showFromIntent = activity.getIntent().getBooleanExtra("is_show", false);
            pageType = "1";
            nullTip.setText(R.string.payment_no_waitings);
        } else if (type == PaymentType.Type_Record) {
            ((BaseActivity) activity).trackEvent("", "", "enter_calberio_pay_paymentrecords", "");
            Date date = new Date();
            SimpleDateFormat simpDate = new SimpleDateFormat("yyyy");
            pageType = "2";
            nullTip.setText(R.string.payment_no_records);
        } else {
            ((BaseActivity) activity).trackEvent("", "", "enter_calberio_pay_serviceorder", "");
            showFromIntent = activity.getIntent().getBooleanExtra("is_show", false);
            nullTip.setText(R.string.payment_no_waitings);
        }
        // The loading dialog can be cancelled with back but not by touching outside it.
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The header must exist before initListView attaches it.
        initHeaderView();
        initListView();
    }

    /**
     * Selects which list, header layout, loader and adapter the fragment uses.
     */
    public enum PaymentType {
        Type_Pending,
        Type_Record,
        Type_Service
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records need a school year before they can load, so the first resume fetches the current
        // year and the refresh follows its result. Other types, and records once a year is set,
        // refresh directly.
        if (type != PaymentType.Type_Record || !TextUtils.isEmpty(currentYear)) {
            listView.startRefresh();
        } else {
            loadCurrentSchoolYear();
        }
        // User info is re-read from TaskParams on each resume.
        userInfo = TaskParams.getInstance(activity).getInfo();
        userData = userInfo.optJSONObject("user");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the page becomes visible the list refreshes if it has been set up. Pending
        // lists then queue advert type 7 and service lists type 8.
        if (isVisibleToUser) {
            if (listView != null) listView.startRefresh();
            if (type == PaymentType.Type_Pending) {
                showDelayedDialog(7);
            }
            if (type == PaymentType.Type_Service) {
                showDelayedDialog(8);
            }
        }
    }
}
