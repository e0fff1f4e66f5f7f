/*
 * Payment result screen. A header shows the paid amount, the payment method and a button that
 * opens PaymentActivity; below it is a paged list of recommended goods, plus banner ads, loaded
 * from the server for the order in the "orderId" extra. onCreate must build the list before the
 * header, because setupHeadView adds the header to listView. Requests start only from the list's
 * refresh and load-more callbacks, which set the shared page and isRefresh fields. onTaskResult
 * then reads those fields to decide whether to replace or append goods, and rebuilds the adapter
 * data and the banner from each reply.
 */
package hk.calberio.kdg.Payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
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

import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccessActivity extends BaseActivity {

    private FullListView listView;

    /**
     * Kept after setup because onTaskResult updates its banner and more_tv on every reply.
     */
    private View headView;

    private BaseAdapter adapter;

    /**
     * Set by the refresh and load-more callbacks just before a request, and read when the reply
     * arrives to choose between replacing and appending.
     */
    private boolean isRefresh;

    /**
     * Page number for the next request. It resets to 1 on refresh and goes up only after a full
     * page arrives.
     */
    private int page = 1;
    /**
     * A reply with fewer than this many goods is taken as the last page and turns load-more off.
     */
    private int pageSize = 10;

    /**
     * Goods gathered from every page loaded since the last refresh.
     */
    private JSONArray goodsList;

    /**
     * Needs listView to exist already, since the finished header is added to it at the end.
     */
    private void setupHeadView() {
        headView = View.inflate(PaySuccessActivity.this, R.layout.layout_paysuccess_headview, null);
        headView.findViewById(R.id.titleView).setVisibility(View.GONE);
        // Gives the check icon a solid green rounded background with a radius of 54.
        headView.findViewById(R.id.check_img).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#70b72a"), 54));
        // Opens PaymentActivity on item 2 and closes this screen, so back does not return here.
        headView.findViewById(R.id.final_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, PaymentActivity.class);
                intent.putExtra("currentItem", 2);
                startActivity(intent);
                finish();
            }
        });

        // Only dataType 3 or 4 makes tips_tv visible. Any other value, including the default 0
        // when the extra is missing, leaves it as the layout sets it.
        int dataType = getIntent().getIntExtra("dataType", 0);
        if (dataType == 3 || dataType == 4) {
            headView.findViewById(R.id.tips_tv).setVisibility(View.VISIBLE);
        }

        TextView amountTv = headView.findViewById(R.id.amount_tv);
        amountTv.setText(getIntent().getStringExtra("amount"));

        TextView payType = headView.findViewById(R.id.pay_type_tv);
        String pc = getIntent().getStringExtra("payCode");//02(visa),08(tag&go),11(payme),04(wechat),03(alipay),01(master),0(free)
        String paycode = "";
        // The payCode extra must be present, because a switch on a null String throws
        // NullPointerException. A code not listed here leaves the label empty.
        switch (pc) {
            case "02":
                paycode = getString(R.string.pay_mode_visa);
                break;
            case "08":
                paycode = getString(R.string.pay_mode_tagandgo);
                break;
            case "11":
                paycode = getString(R.string.pay_mode_payme);
                break;
            case "04":
                paycode = getString(R.string.pay_mode_wechat);
                break;
            case "03":
                paycode = getString(R.string.pay_mode_alipay);
                break;
            case "01":
                paycode = getString(R.string.pay_mode_master);
                break;
            case "0":
                paycode = getString(R.string.pay_mode_free);
                break;
        }
        payType.setText(paycode);

        listView.addHeader(headView);
    }

    private void setupListView() {
        // 列表控件
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {

            @Override
            public void onRefresh() {
                // A refresh always starts again from page 1, and its reply replaces the goods
                // gathered so far.
                page = 1;
                isRefresh = true;
                requestRecommendGoods();
            }

            @Override
            public void onLoadMore() {
                // Load-more keeps page as it is, since the handler already moved it forward after
                // the previous full page.
                isRefresh = false;
                requestRecommendGoods();
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        // Each data entry is one row showing a title ("items_title") over a grid of goods
        // ("items"). onTaskResult builds at most one such row.
        adapter = new BaseAdapter(this) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new GoodsGridWidget(context, 0).getItemView();
                }
                JSONObject jsonData = data.optJSONObject(position);
                GoodsGridWidget s = (GoodsGridWidget) convertView.getTag();
                TextView titleTv = convertView.findViewById(R.id.tv_title);
                titleTv.setText(jsonData.optString("items_title"));
                JSONArray goodsArr = jsonData.optJSONArray("items");
                s.bindTopicGoods(goodsArr);
                // Hides the footer, background and divider of the grid widget for this screen.
                convertView.findViewById(R.id.bottom_more).setVisibility(View.GONE);
                convertView.findViewById(R.id.bg_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);

                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Uses page and pageSize as they are at call time, so callers must set page and isRefresh
     * before calling.
     */
    private void requestRecommendGoods() {
        String orderId = getIntent().getStringExtra("orderId");
        HashMap<String, Object> params = UserSession.getRecommendGoodsParams(page, pageSize, orderId);
        UserSession.getInstance(this).execute(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);
        // Ends the list's refresh or load-more state whether the reply succeeded or failed.
        listView.resetState();

        if (result instanceof Error) {
            // After a failed load-more, load-more is turned back on so the user can try the same
            // page again. A failed refresh leaves it as it was.
            if (!isRefresh) {
                listView.setRemoreable(true);
            }
            showMsgDialog(((Error) result).getMessage(), null, null);
        } else {
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }

            switch (taskType) {
                case TaskType_V3_EShop_Pay_Success_Recommend_Goods_List:
                    // Load-more appends. For example, page 1 returns 10 goods, so page becomes 2
                    // and load-more stays on. Page 2 then returns 4 goods, making 14 in total, so
                    // load-more turns off and page stays 2.
                    if (!isRefresh) {
                        JSONArray list = jsonObject.optJSONArray("list");
                        goodsList = MiscUtils.mergeJsonArrays(goodsList, list);
                        if (null == list || list.length() < pageSize) {
                            listView.setRemoreable(false);
                        } else {
                            page++;
                            listView.setRemoreable(true);
                        }
                    } else {
                        // Refresh replaces: merging with null keeps only this reply's list, and a
                        // full page still moves page on to 2.
                        JSONArray list = jsonObject.optJSONArray("list");
                        goodsList = MiscUtils.mergeJsonArrays(null, list);
                        if (null == list || list.length() < pageSize) {
                            listView.setRemoreable(false);
                        } else {
                            page++;
                            listView.setRemoreable(true);
                        }
                    }

                    // Wraps all gathered goods into one row. With no goods, the data is an empty
                    // array and no goods row is shown.
                    JSONArray adapterData = new JSONArray();
                    if (null != goodsList && goodsList.length() > 0) {
                        JSONObject itemData = new JSONObject();
                        try {
                            itemData.put("CellViewType", 2);
                            itemData.put("items", goodsList);
                            itemData.put("items_title", getString(R.string.community_goods_recommend));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapterData.put(itemData);
                    }
                    adapter.setData(adapterData);

                    // Banner广告图
                    JSONArray advertising = jsonObject.optJSONArray("advertising_list");
                    // The banner is rebuilt from the advertising_list of every reply, load-more
                    // replies included. more_tv is shown only when that list is non-empty.
                    if (null != advertising && advertising.length() > 0) {
                        headView.findViewById(R.id.more_tv).setVisibility(View.VISIBLE);
                    } else {
                        headView.findViewById(R.id.more_tv).setVisibility(View.GONE);
                    }
                    Banner banner = headView.findViewById(R.id.banner);
                    if (null != advertising && advertising.length() > 0) {
                        banner.setVisibility(View.VISIBLE);
                        // Slides advance on their own every 5000 ms.
                        banner.setAutoPlay(true);
                        banner.setDelayTime(5000);
                        banner.setBannerStyle(0);
                        banner.setImageLoader(new BannerImageLoader() {
                            @Override
                            public void displayImage(Context context, Object path, ImageView imageView) {
                                // Skips loading once CalberioApp.isActivityGone reports this
                                // activity gone, so Glide is not started on it.
                                if (CalberioApp.isActivityGone(PaySuccessActivity.this)) {
                                    return;
                                }
                                Glide.with(PaySuccessActivity.this).load((String) path).error(R.drawable.bg_banner_null)
                                        .fallback(R.drawable.bg_banner_null)
                                        .into(imageView);
                            }
                        });
                        // Images come from each ad's bannerImage, in list order. The titles list
                        // stays empty, so no captions are set.
                        List images = new ArrayList<>();
                        ArrayList<String> titles = new ArrayList<>();
                        for (int i = 0; i < advertising.length(); i++) {
                            JSONObject obj = advertising.optJSONObject(i);
                            images.add(obj.optString("bannerImage"));
                        }
                        //设置图片集合
                        banner.setImages(images);
                        //设置 标题集合
                        banner.setBannerTitles(titles);
                        banner.setOnBannerListener(new OnBannerClickListener() {
                            @Override
                            public void onBannerClick(int position) {
                                // The click position indexes the same advertising array the images
                                // came from, so the tapped slide's ad object is passed to
                                // handleBanner.
                                CommonEventUtil.handleBanner(advertising.optJSONObject(position), PaySuccessActivity.this, true);
                            }
                        });
                        banner.start();
                    } else {
                        banner.setVisibility(View.GONE);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        // The list must exist before setupHeadView adds the header to it.
        setupListView();
        setupHeadView();
        // Nothing is requested directly here; the first page is loaded through the listener
        // callbacks set in setupListView.
        listView.startRefresh();
    }
}
