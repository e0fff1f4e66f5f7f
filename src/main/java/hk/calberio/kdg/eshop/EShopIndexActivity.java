/*
 * Builds the e-shop home screen: a banner header over a list of sections assembled from several
 * chained server responses. Opening the screen sends the set-read-user request and shows an
 * advertise dialog. Each list refresh sends the external e-shop index request and the cart-count
 * request. onTaskResult chains the index responses: the first result becomes indexData, the
 * modules and banner responses are merged into it in turn, and only the banner step renders it
 * through showIndexData. Banner taps dispatch on each banner's code to open a detail screen or to
 * switch tabs in MainActivity, and the cart badge follows both the cart-count response and
 * cart-count events.
 */
package hk.calberio.kdg.eshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.Payment.coupon.PaymentCouponMastercardActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.X5WebViewActivity;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.adapter.EShopIndexAdapter;
import hk.calberio.kdg.widget.dialog.AdvertiseDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.banner.Banner;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EShopIndexActivity extends BaseActivity implements View.OnClickListener {
    private FullListView listView;
    private EShopIndexAdapter adapter;
    private TextView cartNumber;
    /**
     * Accumulated index data: set from the first response of the chain, then given activeList,
     * articleList, goodsList, courseList and banners by the later responses before showIndexData
     * reads it.
     */
    private JSONObject indexData;

    /**
     * False until the first non-empty banner list arrives; it chooses between setImages plus
     * adding the header and a plain update, so bannerView is added to the list only once.
     */
    private boolean bannerLoaded;
    /**
     * The latest non-empty banner list received. Click positions index into this array, so it must stay in
     * step with what the banner shows.
     */
    JSONArray banners;
    /**
     * Created in initBanner; showIndexData dereferences both this and bannerView, so initBanner
     * must run before the first index chain finishes.
     */
    Banner banner;
    View bannerView;
    /**
     * Set to this in onCreate and returned by getHostActivity to the anonymous listeners; it is
     * null before onCreate runs.
     */
    private Activity activity;

    private void initBanner() {
        bannerView = View.inflate(activityContext, R.layout.layout_list_header_banner, null);
        banner = bannerView.findViewById(R.id.banner);
        //set banner height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // Height keeps a 170:375 ratio to the screen width, plus 24dp converted to pixels;
        // multiplying before dividing keeps integer precision, e.g. a 1080 px wide screen gives
        // 1080*170/375 = 489 px before the 24dp is added.
        params.height = getWindow().getWindowManager().getDefaultDisplay().getWidth() * 170 / 375 + DensityUtils.dpToPx(this, 24);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        banner.setLayoutParams(params);
        //add banner
        banner.setAutoPlay(true);
        // Slides advance every 5000 ms while auto-play is on.
        banner.setDelayTime(5000);
        banner.setBannerStyle(5);
        banner.setImageLoader(new hk.beldelix.widget.banner.loader.BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Skips the load when the app reports this activity as invalid, so Glide is never
                // asked to load into a finished screen.
                if (CalberioApp.isActivityInvalid(EShopIndexActivity.this)) {
                    return;
                }
                // The path is the icon_img string collected in showIndexData; a failed load or a
                // null path shows the bg_banner_null drawable instead.
                Glide.with(EShopIndexActivity.this)
                        .load((String) path)
                        .error(R.drawable.bg_banner_null)
                        .fallback(R.drawable.bg_banner_null)
                        .into(imageView)
                ;
            }
        });
        banner.setOnBannerListener(new hk.beldelix.widget.banner.listener.OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {
                ((BaseActivity) activityContext).trackEvent("", "", "click_banner", "");
                ((BaseActivity) activityContext).trackEvent("", "", "show_banner", "");
                // Taps before any non-empty banner list has arrived do nothing; a position past
                // the stored array makes optJSONObject return null and the handler returns.
                if (banners != null && banners.length() > 0) {
                    // This local shadows the banner field, so inside this listener banner means
                    // the tapped item's JSON, not the Banner view.
                    JSONObject banner = banners.optJSONObject(position);
                    if (banner == null) return;
                    // Looked up before the switch for the tab-switching codes; the instanceof
                    // checks below also cover a null result when no MainActivity is registered.
                    Activity mainActivity = CalberioApp.getInstance().findActivityByName(MainActivity.class.getName());

                    // Stays null for codes that do not open a new screen (the tab-switching ones
                    // and any unlisted code), which the null check after the switch depends on.
                    Intent intent = null;
                    switch (banner.optInt("code")) {
                        // Tracks click_article with the data_id, then opens
                        // DailyArticleDetailActivity with both the whole banner object and its
                        // data_id.
                        case 401:
                            ((BaseActivity) getHostActivity(EShopIndexActivity.this)).trackEvent("", "", "click_article", banner.optString("data_id"));
                            intent = DailyArticleDetailActivity.createIntent(getHostActivity(EShopIndexActivity.this), banner, banner.optString("data_id"));
                            break;
                        case 402://主題
                            intent = DailyTopicDetailActivity.createIntentWithId(getHostActivity(EShopIndexActivity.this), banner.toString(), banner.optString("data_id"));
                            break;
                        case 403://跳轉鏈接
                            intent = X5WebViewActivity.createIntent(getHostActivity(EShopIndexActivity.this), banner.optString("name"), banner.optString("jump_url"), null);
                            break;
                        case 404://活動詳情
                            ((BaseActivity) getHostActivity(EShopIndexActivity.this)).trackEvent("", "", "click_activity", banner.optString("data_id"));
                            // Codes 404 and 405 open the same detail screen and differ only in the
                            // last argument, 1 here and 2 for 405.
                            intent = ActivityClassDetailActivity.createIntent(getHostActivity(EShopIndexActivity.this), banner.optString("data_id"), null, 1);
                            break;
                        case 405://課程詳情
                            ((BaseActivity) getHostActivity(EShopIndexActivity.this)).trackEvent("", "", "click_curriculum", banner.optString("data_id"));
                            intent = ActivityClassDetailActivity.createIntent(getHostActivity(EShopIndexActivity.this), banner.optString("data_id"), null, 2);
                            break;
                        case 406://商品詳情
                            ((BaseActivity) getHostActivity(EShopIndexActivity.this)).trackEvent("", "", "click_goods", banner.optString("data_id"));
                            intent = new Intent(getHostActivity(EShopIndexActivity.this), EShopGoodsDetailActivity.class);
                            intent.putExtra("id", banner.optString("data_id"));
                            break;
                        case 407://商家詳情
                            intent = new Intent(getHostActivity(EShopIndexActivity.this), CommunityMerchantsActivity.class);
                            intent.putExtra("id", banner.optString("data_id"));
                            break;
                        // Each of these codes finishes this screen and then drives MainActivity
                        // directly. 411 only calls onSpecialTabClick; 408, 410, 412 and 413 first
                        // set the saved position and, for 410 and 413, the sub-index, so these
                        // values are already in place when onSpecialTabClick runs.
                        case 411:
                            finish();
                            if (mainActivity instanceof MainActivity) {
                                ((MainActivity) mainActivity).onSpecialTabClick();
                            }
                            break;
                        case 408:
                            finish();
                            if (mainActivity instanceof MainActivity) {
                                ((MainActivity) mainActivity).setSavedPosition(1);
                                ((MainActivity) mainActivity).onSpecialTabClick();
                            }
                            break;
                        case 412:
                            finish();
                            if (mainActivity instanceof MainActivity) {
                                ((MainActivity) mainActivity).setSavedPosition(3);
                                ((MainActivity) mainActivity).onSpecialTabClick();
                            }
                            break;
                        case 410:
                            finish();
                            if (mainActivity instanceof MainActivity) {
                                ((MainActivity) mainActivity).setSavedPosition(1);
                                ((MainActivity) mainActivity).setSelectedSubIndex(2);
                                ((MainActivity) mainActivity).onSpecialTabClick();
                            }
                            break;
                        case 413:
                            finish();
                            if (mainActivity instanceof MainActivity) {
                                ((MainActivity) mainActivity).setSavedPosition(1);
                                ((MainActivity) mainActivity).setSelectedSubIndex(3);
                                ((MainActivity) mainActivity).onSpecialTabClick();
                            }
                            break;
                        case 409://优惠券
                            // The banner's jump_url is handed over under the "url" extra.
                            intent = new Intent(getHostActivity(EShopIndexActivity.this), PaymentCouponMastercardActivity.class);
                            intent.putExtra("url", banner.optString("jump_url"));
                            break;
                        default:
                            break;
                    }
                    if (intent != null)
                        startActivity(intent);
                }
            }
        });
    }

    private void initList() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more stays off here and is turned off again after list responses, so the list only
        // supports pull-to-refresh.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts the index chain from its first request and, independently,
                // refreshes the cart badge; the two responses arrive separately.
                loadHotGoods(EShopIndexActivity.this);
                loadRecommend(EShopIndexActivity.this);
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        adapter = new EShopIndexAdapter(this);
        listView.setAdapter(adapter);
    }

    private void requestRecommend() {
        // Builds the cart-count params and runs them with this activity as the result callback.
        HashMap<String, Object> params = UserSession.buildCartCountParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestModules() {
        // Third request of the index chain, sent only after the modules response has been merged;
        // asks for the e-shop banner list for the user's school code.
        HashMap<String, Object> params = UserSession.buildEShopBannerParams(2, UserSession.getInstance(this).getSchoolCode(), 2);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestHotGoods() {
        // First request of the index chain; sent on every refresh.
        HashMap<String, Object> params = UserSession.buildExternalEShopIndexParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestIndex() {
        // Second request of the chain, sent only once the first response is stored in indexData.
        HashMap<String, Object> params = UserSession.buildEShopIndexModulesParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestBanner() {
        // Sent once from onCreate; onTaskResult answers a TaskType_SetReadUser result with the
        // client-remind request.
        HashMap<String, Object> params = UserSession.buildSetReadUserParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void showIndexData(JSONObject data) {
        JSONArray newBanners = data.optJSONArray("banners");
        // A missing or empty banner list leaves the previous banners and header untouched, so
        // click positions still match what the banner shows.
        if (newBanners != null && newBanners.length() > 0) {
            banners = newBanners;
            List<Object> icons = new ArrayList<Object>();
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < banners.length(); i++) {
                // Titles follow the current locale per item, name for Chinese and name_en
                // otherwise; icons are collected in the same order, so the index lines up with
                // banners.
                if (UserSession.isChineseLocale(this))
                    titles.add(banners.optJSONObject(i).optString("name"));
                else
                    titles.add(banners.optJSONObject(i).optString("name_en"));
                icons.add(banners.optJSONObject(i).optString("icon_img"));
            }
            //first set banner
            if (!bannerLoaded) {
                banner.setImages(icons);
                banner.setBannerTitles(titles);
                listView.addHeader(bannerView);
                bannerLoaded = true;
            } else {
                //update
                banner.update(icons, titles);
            }
            // Restarts playback after either the first setup or an update.
            banner.start();
        }
        // Sections are appended in a fixed order (merchant types, new goods, hot goods, one row
        // per article, goods, activities, courses), and any section whose array is missing or
        // empty is left out; CellViewType tags each row for the adapter.
        JSONArray array = new JSONArray();
        /*
            0 商户分类
            1 新品上架
            2 热门销量
            3 活动对接
            4 课程对接
            5 商品对接
            6 文章对接
         */
        JSONArray merchants = data.optJSONArray("merchants_type");
        JSONArray news = data.optJSONArray("new_goods");
        JSONArray scale = data.optJSONArray("hot_goods");
        JSONArray activeList = data.optJSONArray("activeList");
        JSONArray articleList = data.optJSONArray("articleList");
        JSONArray goodsList = data.optJSONArray("goodsList");
        JSONArray courseList = data.optJSONArray("courseList");
        if (merchants != null && merchants.length() > 0) {
            JSONObject jDataListCategory = new JSONObject();
            try {
                jDataListCategory.put("CellViewType", 0);
                jDataListCategory.put("items", merchants);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jDataListCategory);
        }
        if (news != null && news.length() > 0) {
            JSONObject jDataListCategory = new JSONObject();
            try {
                jDataListCategory.put("CellViewType", 1);
                jDataListCategory.put("items", news);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jDataListCategory);
        }
        if (scale != null && scale.length() > 0) {
            JSONObject jDataListCategory = new JSONObject();
            try {
                jDataListCategory.put("CellViewType", 2);
                jDataListCategory.put("items", scale);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jDataListCategory);
        }

        // Unlike the other sections, each article becomes its own row, and null entries are
        // skipped. The article objects are changed in place, so the entries held in indexData
        // carry these extra keys afterwards.
        if (articleList != null && articleList.length() > 0) {
            int size = articleList.length();
            for (int i = 0; i < size; i++) {
                JSONObject baseData = articleList.optJSONObject(i);
                if (baseData != null) {
                    try {
                        baseData.put("CellViewType", 6);//文章
                        baseData.put("CATE_TITLE_TAG_ID", 12);

                        // With three articles, index 0 gets the section title and index 2 the
                        // bottom divider; a single article gets both.
                        if (i == 0) {
                            baseData.put("CATE_TITLE_TAG", getResources().getString(R.string.community_related_article));
                        }
                        if (i == size - 1) {
                            baseData.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(baseData);
                }
            }
        }

        if (goodsList != null && goodsList.length() > 0) {
            JSONObject jDataListCategory = new JSONObject();
            try {
                jDataListCategory.put("CellViewType", 5);//商品
                jDataListCategory.put("items", goodsList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jDataListCategory);
        }

        // Activities are copied one by one into a fresh array instead of reusing activeList
        // itself.
        if (activeList != null && activeList.length() > 0) {
            int size = activeList.length();
            JSONObject jDataListCategory = new JSONObject();
            JSONArray items = new JSONArray();
            try {
                for (int i = 0; i < size; i++) {
                    JSONObject baseData = activeList.optJSONObject(i);
                    items.put(baseData);
                }
                jDataListCategory.put("CellViewType", 3);//活动
                jDataListCategory.put("items", items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jDataListCategory);
        }

        if (courseList != null && courseList.length() > 0) {
            JSONObject jDataListCategory = new JSONObject();
            try {
                jDataListCategory.put("CellViewType", 4);//课程
                jDataListCategory.put("items", courseList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jDataListCategory);
        }

        // Runs even when every section was skipped, so the adapter then receives an empty array.
        adapter.setData(array);
    }

    private void initView() {
        TextView textView = findViewById(R.id.navbar_top_title);
        textView.setText(getString(R.string.eshop_service));
        findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_cart).setOnClickListener(this);
        cartNumber = findViewById(R.id.cart_number);
    }

    public void showAdvertiseDialog() {
        AdvertiseDialog advertiseDialog = new AdvertiseDialog(this, AdvertiseDialog.TYPE_SCHOOL_SERVICE);
        advertiseDialog.showAdvertise();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultObject) {
        super.onTaskResult(taskType, resultObject);
        // Errors from the cart-count and set-read-user requests leave the refresh state alone
        // because they are not part of the list load; any other error stops the refresh and turns
        // load-more off again. The error message is shown in every case.
        if (resultObject instanceof Error) {
            if (taskType != ApiTask.TaskType.TaskType_Cart_count && taskType != ApiTask.TaskType.TaskType_SetReadUser) {
                listView.resetState();
                listView.setRemoreable(false);
            }
            showSimpleMessage(((Error) resultObject).getMessage());
            return;
        }
        // object stays null when the result is neither an Error nor a JSONObject.
        JSONObject object = null;
        if (resultObject instanceof JSONObject) {
            object = (JSONObject) resultObject;
        }
        switch (taskType) {
            case TaskType_EShopIndex:
                // Replaces any earlier index data, so a new refresh starts the merge from this
                // response.
                indexData = object;
                requestIndex();
                break;
            case TaskType_EShopIndexModules:
                try {
                    // These four keys are the ones showIndexData reads for the activity, article,
                    // goods and course sections.
                    indexData.put("activeList", object.optJSONArray("activeList"));
                    indexData.put("articleList", object.optJSONArray("articleList"));
                    indexData.put("goodsList", object.optJSONArray("goodsList"));
                    indexData.put("courseList", object.optJSONArray("courseList"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestModules();
                break;
            case TaskType_EShop_Banner:
                // Last step of the chain: the refresh indicator is reset here, not in the earlier
                // steps, so it stays visible until the banners arrive.
                listView.resetState();
                listView.setRemoreable(false);
                try {
                    indexData.put("banners", object.optJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showIndexData(indexData);
                break;
            case TaskType_SetReadUser:
                // Uses the activity field set in onCreate as the session context.
                UserSession.getInstance(activity).executeTask(UserSession.buildClientRemindParams(), this);
                break;
            case TaskType_Cart_count:
                // Shows the server's cart_count string as the badge text.
                cartNumber.setText(object.optString("cart_count"));
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cart:
                Intent intent = new Intent(this, ShoppingCartActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_index);
        // Must be set before any listener calls getHostActivity.
        activity = this;
        initView();
        initList();
        // initList has already created listView and its adapter, which the refresh and the
        // response handlers rely on.
        listView.startRefresh();
        // Runs in onCreate, ahead of any later refresh, because showIndexData needs banner and
        // bannerView.
        initBanner();
        requestBanner();
        showAdvertiseDialog();
    }

    /**
     * Static accessor used by the banner listener to reach the private activity field.
     */
    static Activity getHostActivity(EShopIndexActivity activity) {
        return activity.activity;
    }

    /**
     * Static bridges that let the list listener call the private request methods.
     */
    static void loadRecommend(EShopIndexActivity activity) {
        activity.requestRecommend();
    }

    static void loadHotGoods(EShopIndexActivity activity) {
        activity.requestHotGoods();
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        switch ((EventType) eventMessage.type) {
            case Event_Cart_Count:
                // The event's extra becomes the badge text through toString.
                cartNumber.setText(eventMessage.extra.toString());
                break;
            default:
                break;
        }
    }
}
