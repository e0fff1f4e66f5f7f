/*
 * Shows a full-screen payment result dialog whose header holds the paid amount, a payment-mode
 * label, an optional tips line and a confirm button, and whose body lists recommended goods above
 * an advertising banner. The constructor only stores the arguments and inflates the layout.
 * Calling showFullScreen triggers onCreate, which builds the list, attaches the header to it and
 * requests the first recommendation page. The response arrives in onTaskResult, which merges goods
 * pages into recommendGoods, wraps them as a single row for the adapter and sets up the banner
 * from the same response. Confirm notifies the optional listener and then dismisses.
 */
package hk.calberio.kdg.Payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

/**
 * Registers itself as the ApiTask listener, so recommendation responses come back to onTaskResult
 * on this instance.
 */
public class PaymentSuccessDialog extends Dialog implements ApiTask.ResponseListener {
    private Context context;
    private String amount;
    private int status;
    private String payCode;
    private String code;

    private View contentView;
    private FullListView listView;
    private BaseAdapter adapter;
    private View headView;
    private boolean refreshing;
    /**
     * Accumulated goods across pages; it stays null until the first successful response.
     */
    private JSONArray recommendGoods;
    /**
     * Next page to request; onTaskResult advances it only after a full page arrives.
     */
    private int page = 1;
    private int pageSize = 10;

    public PaymentSuccessDialog(Context context, String amount, int status, String payCode, String code) {
        super(context, R.style.AwardDialog);
        // The back key can still close the dialog, but a tap outside it cannot.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        this.context = context;
        this.amount = amount;
        this.status = status;
        this.payCode = payCode;
        this.code = code;

        // Inflated here so that onCreate can pass a ready view to setContentView.
        contentView = View.inflate(context, R.layout.activity_pay_success, null);
    }

    /**
     * Must run after initListView, because it adds the header to listView, which is null until
     * then.
     */
    private void initHeadView() {
        headView = View.inflate(context, R.layout.layout_paysuccess_headview, null);
        headView.findViewById(R.id.titleView).setVisibility(View.GONE);

        headView.findViewById(R.id.check_img).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#70B72A"), 54));
        headView.findViewById(R.id.final_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the dialog is dismissed whether or not one is set.
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        // The tips line shows only for status 3 or 4; for any other value it keeps its layout
        // visibility.
        if (status == 3 || status == 4) {
            headView.findViewById(R.id.tips_tv).setVisibility(View.VISIBLE);
        }

        ((TextView) headView.findViewById(R.id.amount_tv)).setText(amount);
        TextView payTypeTv = (TextView) headView.findViewById(R.id.pay_type_tv);
        String payTypeStr = "";
        // Maps payCode to a localized payment-mode label; a code with no case leaves the label
        // empty. payCode must be non-null, because a switch on a null String throws.
        switch (payCode) {
            case "01"://Master
                payTypeStr = context.getString(R.string.pay_mode_master);
                break;
            case "02"://Visa
                payTypeStr = context.getString(R.string.pay_mode_visa);
                break;
            case "04":
                payTypeStr = context.getString(R.string.pay_mode_wechat);
                break;
            case "03"://支付宝
                payTypeStr = context.getString(R.string.pay_mode_alipay);
                break;
            case "08":
                payTypeStr = context.getString(R.string.pay_mode_tagandgo);
                break;
            case "11":
                payTypeStr = context.getString(R.string.pay_mode_payme);
                break;
            case "0":
                payTypeStr = context.getString(R.string.pay_mode_free);
                break;
        }
        payTypeTv.setText(payTypeStr);
        // Headers are added to the list itself, so the payment summary scrolls together with the
        // recommended goods.
        listView.addHeader(headView);
    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(context.getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        // Each adapter row is one topic object holding an items_title string and an items array
        // that a GoodsGridWidget draws.
        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row view is built through GoodsGridWidget; the cast below relies on that
                // view's tag being its GoodsGridWidget.
                if (convertView == null) {
                    GoodsGridWidget widget = new GoodsGridWidget(context, 0);
                    convertView = widget.getItemView();
                }

                JSONObject data = this.dataArray.optJSONObject(position);
                GoodsGridWidget widget = (GoodsGridWidget) convertView.getTag();

                ((TextView) convertView.findViewById(R.id.tv_title)).setText(data.optString("items_title"));
                widget.bindTopicGoods(data.optJSONArray("items"));
                // Hides the "more" footer, background and divider so the recommendation row sits
                // flat under the header.
                convertView.findViewById(R.id.bottom_more).setVisibility(View.GONE);
                convertView.findViewById(R.id.bg_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);

                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void initViews() {
        initListView();
        initHeadView();
    }

    /**
     * Requests the current page with the order code; the result is delivered to onTaskResult.
     */
    private void loadData() {
        HashMap<String, Object> params = UserSession.buildEShopPaySuccessRecommendParams(page, pageSize, code);
        UserSession.getInstance(context).executeTask(params, this);
    }

    /**
     * Builds a message dialog with optional confirm and cancel callbacks and shows it after 100 ms
     * through a Handler on the calling thread's looper. Any exception while building it is printed
     * and no dialog appears.
     */
    private void showMsgDialog(String msg, final MsgDialog.ConfirmCallback confirm, final MsgDialog.CancelCallback cancel) {
        try {
            final MsgDialog dialog = new MsgDialog(context, null, null, msg);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            if (confirm != null) {
                dialog.setConfirmListener(confirm);
            }
            if (cancel != null) {
                dialog.setCancelListener(cancel);
            }

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.showDialog();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The start, end, progress and success callbacks are left empty; all response handling happens
     * in onTaskResult.
     */
    @Override
    public void onTaskStart(ApiTask.TaskType taskType) {

    }

    @Override
    public void onTaskEnd(ApiTask.TaskType taskType) {

    }

    @Override
    public void onTaskProgress(ApiTask.TaskType taskType, int currentProgress, int maxProgress) {

    }

    @Override
    public void onTaskSuccess(ApiTask.TaskType taskType, Object object, Object userData) {

    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        // Clears the list's loading state first, so both the error path and the success path leave
        // it idle.
        listView.resetState();
        // On an Error result, load-more is re-enabled unless refreshing, the message is shown, and
        // the data already loaded is kept.
        if (object instanceof Error) {
            if (!refreshing) {
                listView.setRemoreable(true);
            }
            String errorMsg = ((Error) object).getMessage();
            showMsgDialog(errorMsg, null, null);
            return;
        }

        JSONObject result = null;
        if (object instanceof JSONObject) {
            result = (JSONObject) object;
        }

        switch (taskType) {
            case TaskType_V3_EShop_Pay_Success_Recommend_Goods_List: {
                // When not refreshing, the new page is appended to recommendGoods; when
                // refreshing, the merge with null replaces what was there.
                if (!refreshing) {
                    JSONArray listData = result.optJSONArray("list");
                    recommendGoods = MiscUtils.mergeJsonArrays(recommendGoods, listData);
                    // Load-more stays on only after a full page: with pageSize 10, a list of 10
                    // moves page from 1 to 2 and enables it, while a list of 7 or a missing list
                    // turns it off.
                    if (listData != null && listData.length() >= pageSize) {
                        page++;
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                } else {
                    JSONArray listData = result.optJSONArray("list");
                    recommendGoods = MiscUtils.mergeJsonArrays(null, listData);
                    if (listData != null && listData.length() >= pageSize) {
                        page++;
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                }

                // 拼装
                JSONArray topicArray = new JSONArray();
                if (recommendGoods != null && recommendGoods.length() > 0) {
                    JSONObject recommend = new JSONObject();
                    try {
                        recommend.put("CellViewType", 2);
                        recommend.put("items", recommendGoods);
                        recommend.put("items_title", context.getString(R.string.community_goods_recommend));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    topicArray.put(recommend);
                }

                adapter.setData(topicArray);

                // Advertising comes in the same response, so the banner and the "more" label are
                // updated on every page result.
                final JSONArray advertising = result.optJSONArray("advertising_list");
                // more_tv
                if (advertising != null && advertising.length() > 0) {
                    headView.findViewById(R.id.more_tv).setVisibility(View.VISIBLE);
                } else {
                    headView.findViewById(R.id.more_tv).setVisibility(View.GONE);
                }

                Banner banner = (Banner) headView.findViewById(R.id.banner);
                if (advertising != null && advertising.length() > 0) {
                    banner.setVisibility(View.VISIBLE);
                    banner.setAutoPlay(true);
                    // Auto-plays with a 5000 ms gap between slides.
                    banner.setDelayTime(5000);
                    banner.setBannerStyle(0);

                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object path,
                                                             ImageView imageView) {
                            // Skips loading when the dialog's context is null; otherwise Glide
                            // shows the error or fallback drawable if a URL fails or is null.
                            if (PaymentSuccessDialog.this.context == null) {
                                return;
                            }

                            Glide.with(PaymentSuccessDialog.this.context)
                                    .load((String) path)
                                    .error(R.drawable.bg_banner_null).fallback(R.drawable.bg_banner_null)
                                    .into(imageView);
                        }
                    });

                    List<String> imageList = new ArrayList<>();
                    // No titles are filled in, so the banner gets an empty title list alongside
                    // one image per advertising item.
                    List<String> titleList = new ArrayList<>();
                    for (int i = 0; i < advertising.length(); ++i) {
                        JSONObject advertisingItem = advertising.optJSONObject(i);
                        imageList.add(advertisingItem.optString("bannerImage"));
                    }
                    banner.setImages(imageList);
                    banner.setBannerTitles(titleList);

                    banner.setOnBannerClickListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int position) {
                            // The click position indexes the same advertising array that supplied
                            // the images, so each slide opens its own item.
                            JSONObject banner = advertising.optJSONObject(position);
                            CommonEventUtil.handleBanner(banner, context, true);
                        }
                    });

                    banner.start();
                } else {
                    banner.setVisibility(View.GONE);
                }
            }
            break;
            default:
                break;
        }
    }

    public void setListener(PaymentSuccessListener listener) {
        this.listener = listener;
    }

    private PaymentSuccessListener listener;

    /**
     * Returns without showing if the context is a finishing Activity. The window attributes are
     * set after show(), once the window exists; they make it fill the screen behind a partly
     * transparent background.
     */
    public void showFullScreen() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
        }

        show();

        Window win = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);

        ColorDrawable dw = new ColorDrawable(Color.parseColor("#88000000"));
        win.setBackgroundDrawable(dw);
    }

    /**
     * Runs on the first show(); initViews must come before loadData so that onTaskResult finds the
     * list, adapter and header ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));

        initViews();
        loadData();
    }

    /**
     * Invoked when the user taps the confirm button in the header.
     */
    public interface PaymentSuccessListener {
        void onConfirm();
    }
}
