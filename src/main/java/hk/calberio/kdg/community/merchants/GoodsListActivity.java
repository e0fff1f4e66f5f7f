/*
 * Shows a two-column grid of goods that loads page by page from one of several list requests,
 * picked by intent extras in a fixed order: sponsor, growth, e-shop, recommend, topic, then the
 * general goods list. onCreate reads the extras, asks for the first page and the cart count, and
 * builds the filter chips. Every request goes through TaskParams.executeTask with this activity as
 * the callback, and onTaskResult sorts the replies by task type. A reply for page 1 replaces the
 * adapter's items, later pages are appended, and pageNo then moves on by one. In sponsor mode the
 * first reply also caches the tag and channel JSON arrays, whose "isCheck" flags the channel row
 * and tag popup toggle before turning them into the ids sent with the next page-1 reload.
 */
package hk.calberio.kdg.community.merchants;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.beldelix.widget.ycrefreshviewlib.decoration.GridSpacingDecoration;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import com.prirario.widget.CustomPopupWindow;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.eshop.ShoppingCartActivity;
import hk.calberio.kdg.eshop.specsdialog.FlowLayout;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnEmptyViewListener;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnItemClickListener;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnLoadMoreListener;

public class GoodsListActivity extends BaseActivity implements View.OnClickListener {
    public final static String TITLE_EXTRA = "title";
    public final static String CANCEL_ID_EXTRA = "cancel_id";
    public final static String SORT_EXTRA = "sort";
    public final static String SORT_ASC = "asc";
    public final static String KEYWORD_EXTRA = "keywork";
    public final static String TYPE_CODE_EXTRA = "type_code";
    public final static String IS_RECOMMEND_EXTRA = "isRecommend";
    public final static String IS_TOPIC_EXTRA = "isTopic";
    public final static String TYPE_NAME_EXTRA = "type_name";
    public final static String COUPON_ID_EXTRA = "coupon_id";

    public final static String SPONSOR_ID_EXTRA = "sponsor_id";
    public final static String IS_SPONSOR_EXTRA = "isSponsor";
    public final static String IS_GROWTH_EXTRA = "isGrowth";
    public final static String IS_ESHOP_EXTRA = "isEShop";

    private YCRefreshView refreshView;

    private GoodsListAdapter goodsAdapter;
    private TextView goodsNullTv;

    /**
     * Next page to request. Every reload sets it back to 1, and each handled list reply raises it
     * by one, so load-more asks for the page after the last one received.
     */
    private int pageNo = 1;
    private int pageSize = 10;
    private String cancelId = "";
    private String typeCode = "";
    private String sort = "";
    /**
     * Sent unchanged as the sort-order argument of the general goods list request.
     */
    private String sortOrder = "0";
    private String keyword = "";
    private String couponId = "";
    private boolean isRecommend = false;
    private boolean isTopic = false;

    private String sponsorId;
    private LinearLayout classBar;
    private LinearLayout classLayout;
    private ImageView classArrowImg;
    private ImageView closeImg;
    private View classLine;
    private LinearLayout checkTagLayout;
    private TextView checkTagTv;
    private ImageView checkTagClose;
    /**
     * Passed unchanged as the sort argument of every sponsor request.
     */
    private String sponsorSort = "3";
    private HorizontalScrollView sponsorClassScrollView;
    private LinearLayout sponsorClassLayout;

    /**
     * Recreated on each showSponsorClassPopup call. onTagsConfirmed and clearCheckedTags dismiss
     * whichever instance is current.
     */
    private CustomPopupWindow sponsorClassPopup;
    // 所有tag資料
    private JSONArray tagsArray;
    // 頻道資料
    private JSONArray sponsorClassArray;
    //選中的頻道唯一標識
    private String selectedSponsorClassId;

    private String tagClassId, tagClassGroupId, levelId, tagDirectoryId;
    private Boolean isGrowth;

    /*e-Shop*/
    private Boolean isEShop;

    private Boolean isSponsor;
    //已勾選的tag
    private String checkedTagIds;
    /**
     * This field, sponsorClassAdapter and confirmChangeTv are rebound each time the popup is
     * built.
     */
    private FlowLayout sponsorClassFlowLayout;
    private BaseAdapter sponsorClassAdapter;
    private TextView confirmChangeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters. The deep-link block rewrites the extras before
        // readIntentExtras reads them, initRecyclerView creates refreshView before refreshData
        // uses it, and readIntentExtras sets the mode flags that refreshData branches on.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goods_list);

        // A data URI with host "goodslist" (case is ignored) is turned into the extras of a
        // sponsor listing. The title is the recommend string and the sponsor id comes from the
        // "sponsorId" query parameter, so the rest of the screen runs as if opened with those
        // extras.
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("goodslist")) {
            Uri uri = getIntent().getData();
            getIntent().putExtra(TITLE_EXTRA, getResources().getString(R.string.community_goods_recommend));
            getIntent().putExtra(IS_SPONSOR_EXTRA, true);
            getIntent().putExtra(SPONSOR_ID_EXTRA, uri.getQueryParameter("sponsorId"));
            checkLockScreen();
        }

        initRecyclerView();
        readIntentExtras();
        refreshData();

        loadCategories();
        buildTagViews();

        findViewById(R.id.btn_cart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A userRole of 0 shows the login dialog instead of opening the cart.
                if (userRole == 0) {
                    showLoginDialog();
                } else {
                    Intent intent = new Intent(GoodsListActivity.this, ShoppingCartActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The sponsor-find branch of onTaskResult uses classBar and sponsorClassLayout, which only
        // this call assigns.
        findViews();
    }

    private void findViews() {
        // Outside sponsor mode none of these views are looked up and their fields stay null. Only
        // sponsor mode attaches the click listeners that lead into the tag and channel code.
        if (!isSponsor) return;
        closeImg = findViewById(R.id.close_img);
        classBar = findViewById(R.id.class_bar);
        classLayout = findViewById(R.id.class_layout);
        classLayout.setOnClickListener(this);
        classArrowImg = findViewById(R.id.class_arrow_img);
        closeImg.setOnClickListener(this);
        classLine = findViewById(R.id.class_line);
        checkTagLayout = findViewById(R.id.check_tag_layout);
        checkTagTv = findViewById(R.id.check_tag_tv);
        checkTagTv.setOnClickListener(GoodsListActivity.this);
        checkTagClose = findViewById(R.id.check_tag_close);
        checkTagClose.setOnClickListener(GoodsListActivity.this);

        sponsorClassScrollView = findViewById(R.id.sponsor_class_scrollView);
        sponsorClassLayout = findViewById(R.id.sponsor_class_linearLayout);
    }

    /**
     * Unchecks every tag, clears the id string and the chip label, hides the chip and closes the
     * popup. It is reached from the chip's close button, which only onTagsConfirmed makes visible,
     * so by then tagsArray and sponsorClassPopup have been set.
     */
    private void clearCheckedTags() {
        try {
            for (int i = 0; i < tagsArray.length(); i++) {
                tagsArray.optJSONObject(i).put("isCheck", false);
            }
            checkedTagIds = "";
            checkTagTv.setText("");
            checkTagLayout.setVisibility(View.GONE);
            sponsorClassPopup.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels with round-half-up. For example, 10 dp at density 2.75 gives 27.5 +
     * 0.5 = 28.0, which truncates to 28.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Copies the extras into fields and binds the empty-list label and title. A missing string
     * extra yields null and overwrites the "" defaults. couponId is later checked with
     * TextUtils.isEmpty, which accepts null.
     */
    private void readIntentExtras() {
        isEShop = getIntent().getBooleanExtra(IS_ESHOP_EXTRA, false);
        isGrowth = getIntent().getBooleanExtra(IS_GROWTH_EXTRA, false);
        tagClassGroupId = getIntent().getStringExtra("tagClassGroupId");
        tagClassId = getIntent().getStringExtra("tagClassId");
        levelId = getIntent().getStringExtra("levelId");
        tagDirectoryId = getIntent().getStringExtra("tagDirectoryId");
        isSponsor = getIntent().getBooleanExtra(IS_SPONSOR_EXTRA, false);
        sponsorId = getIntent().getStringExtra(SPONSOR_ID_EXTRA);
        isRecommend = getIntent().getBooleanExtra(IS_RECOMMEND_EXTRA, false);

        isTopic = getIntent().getBooleanExtra(IS_TOPIC_EXTRA, false);
        goodsNullTv = findViewById(R.id.goods_null);

        TextView titleTv = findViewById(R.id.nav_title);
        titleTv.setText(getIntent().getStringExtra(TITLE_EXTRA));
        cancelId = getIntent().getStringExtra(CANCEL_ID_EXTRA);
        typeCode = getIntent().getStringExtra(TYPE_CODE_EXTRA);
        sort = getIntent().getStringExtra(SORT_EXTRA);
        keyword = getIntent().getStringExtra(KEYWORD_EXTRA);
        couponId = getIntent().getStringExtra(COUPON_ID_EXTRA);
    }

    /**
     * Sets up a two-column vertical staggered grid with 20 as the spacing argument of the item
     * decoration. It then wires pull-to-refresh, load-more, the no-more footer and item clicks to
     * the shared adapter.
     */
    private void initRecyclerView() {
        refreshView = findViewById(R.id.recyclerView);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE keeps the layout manager from moving items between columns on its own
        // to close gaps.
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        refreshView.setLayoutManager(staggeredGridLayoutManager);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(20);
        refreshView.addItemDecoration(itemDecoration);

        goodsAdapter = new GoodsListAdapter(this);
        refreshView.setAdapterWithProgress(goodsAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts again from page 1 and uses the same mode order as
                // refreshData.
                pageNo = 1;
                if (isSponsor) {
                    loadSponsorGoods();
                } else if (isGrowth) {
                    loadGrowthGoods();
                } else if (isEShop) {
                    loadEShopGoods();
                } else {
                    loadGoodsList();
                }
            }
        });

        goodsAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more keeps pageNo, which the last handled reply already raised, so this
                // requests the next page.
                if (isSponsor) {
                    loadSponsorGoods();
                } else if (isGrowth) {
                    loadGrowthGoods();
                } else if (isEShop) {
                    loadEShopGoods();
                } else {
                    loadGoodsList();
                }
            }
        });

        // The no-more footer is inflated with its text blanked, and its show and click callbacks
        // do nothing.
        View noMoreView = LayoutInflater.from(this).inflate(R.layout.view_nomore, null);
        TextView noMoreTextView = ((TextView) noMoreView.findViewById(R.id.text));
        noMoreTextView.setText("");
        goodsAdapter.setNoMore(noMoreView, new OnEmptyViewListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onClick() {

            }
        });

        goodsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes the adapter's full data list. The item's "prices" value is
                // passed on under the "price" key.
                Intent intent = new Intent(activityContext, EShopGoodsDetailActivity.class);
                intent.putExtra("id", goodsAdapter.getAllData().get(position).optString("id"));
                intent.putExtra("name", goodsAdapter.getAllData().get(position).optString("name"));
                intent.putExtra("price", goodsAdapter.getAllData().get(position).optString("prices"));
                activityContext.startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the chip row under the title. An optional "merchant" extra comes first. Then come
     * either the selected entries of the "tagData" JSON (filter mode) or the type-name extra.
     */
    private void buildTagViews() {
        LinearLayout lv_tag = findViewById(R.id.lv_tag);
        lv_tag.removeAllViews();
        List<String> myTypeNames = new ArrayList<>();
        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchant"))) {
            myTypeNames.add(getIntent().getStringExtra("merchant"));
        }

        if (getIntent().getBooleanExtra("isFilter", false)) {
            findViewById(R.id.horscr_tag).setVisibility(View.VISIBLE);
            JSONArray tagSteps = null;
            try {
                // If "tagData" is missing or does not parse, tagSteps stays null and no filter
                // chips are added, though the row is still shown.
                tagSteps = new JSONArray(getIntent().getStringExtra("tagData"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (tagSteps != null) {
                for (int i = 0; i < tagSteps.length(); i++) {
                    if (tagSteps.optJSONObject(i).optBoolean("selected")) {
                        myTypeNames.add(tagSteps.optJSONObject(i).optString("name"));
                    }
                }
            }
        } else {
            // The row is made visible only when the type name is non-empty, yet the name is added
            // to the list below in every case.
            if (!TextUtils.isEmpty(getIntent().getStringExtra(TYPE_NAME_EXTRA))) {
                findViewById(R.id.horscr_tag).setVisibility(View.VISIBLE);
            }

            myTypeNames.add(getIntent().getStringExtra(TYPE_NAME_EXTRA));
        }

        // 创建LayoutParams用于设置TextView的布局参数，这里只设置外边距
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // The loop overwrites this margin before any chip is added, and one LayoutParams object is
        // shared by every chip.
        params.setMargins(10, 0, 0, 0);

        for (int i = 0; i < myTypeNames.size(); i++) {
            TextView textView = new TextView(this);
            textView.setText(myTypeNames.get(i));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            textView.setTextColor(Color.parseColor("#DB8526"));
            textView.setBackgroundResource(R.drawable.bg_filter_tag);
            textView.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));

            // 设置LayoutParams给TextView
            params.setMargins(0, 5, dpToPx(7), 5);

            lv_tag.addView(textView, params);
        }

    }

    /**
     * Requests the cart count. The reply is handled in the TaskType_Cart_count branch of
     * onTaskResult, which fills the cart badge.
     */
    private void loadCategories() {
        HashMap<String, Object> params = TaskParams.buildCartCountParams();
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Only pageNo and pageSize change between calls. The other two arguments are fixed.
     */
    private void loadEShopGoods() {
        HashMap<String, Object> params = TaskParams.buildEShopMoreParams(11, 1, pageNo, pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Paging values are sent as strings. checkedTagIds and selectedSponsorClassId are null until
     * the first sponsor reply and the first tag confirmation set them.
     */
    private void loadSponsorGoods() {
        HashMap<String, Object> params = TaskParams
                .sponsorFindParams(sponsorId, sponsorSort, checkedTagIds, selectedSponsorClassId, pageNo + "", pageSize + "");
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Sends the four tag ids read from the extras, a fixed "6", and the current page.
     */
    private void loadGrowthGoods() {
        HashMap<String, Object> params = TaskParams.buildTagDataListParams(tagClassId, tagClassGroupId, levelId, tagDirectoryId, "6", pageNo, pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * The recommend flag wins over the topic flag, and the general list is the fallback.
     */
    private void loadGoodsList() {
        if (isRecommend) {
            HashMap<String, Object> params = TaskParams.buildEShopRecommendGoodsParams(pageNo, pageSize);
            TaskParams.getInstance(this).executeTask(params, this);
        } else if (isTopic) {
            HashMap<String, Object> params = TaskParams.topicGoodsPageParams(getIntent().getStringExtra("topic_id"),  pageNo, pageSize);
            TaskParams.getInstance(this).executeTask(params, this);
        } else {
            HashMap<String, Object> params = TaskParams.buildEShopGoodsListParams(cancelId, typeCode, keyword, sort, sortOrder, pageNo, pageSize);
            // The coupon id is added to the request map only when it is non-empty.
            if (!TextUtils.isEmpty(couponId)) {
                params.put("params_coupon_id", couponId);
            }
            TaskParams.getInstance(this).executeTask(params, this);
        }
    }

    /**
     * Shows the spinner and reloads from page 1. The mode order matches the pull-to-refresh
     * listener, so a change to one must go into the other too.
     */
    private void refreshData() {
        refreshView.setRefreshing(true);
        pageNo = 1;
        if (isSponsor) {
            loadSponsorGoods();
        } else if (isGrowth) {
            loadGrowthGoods();
        } else if (isEShop) {
            loadEShopGoods();
        } else {
            loadGoodsList();
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // An Error reply shows its message and stops the spinner without touching pageNo, so the
        // next refresh or load-more asks for the same page again.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            refreshView.setRefreshing(false);
            return;
        }
        JSONObject rootObject = null;
        // A reply that is not a JSONObject leaves rootObject null, and every branch below then
        // does nothing.
        if (result instanceof JSONObject) {
            rootObject = (JSONObject) result;
        }
        switch (type) {
            case TaskType_Cart_count:
                if (rootObject != null) {
                    ((TextView) findViewById(R.id.cart_number)).setText(rootObject.optString("cart_count"));
                }
                break;
            case TaskType_EShop_MORE:
                // Each list branch below follows the same steps and differs only in the array key.
                // For example, the first reply (pageNo 1) clears the adapter, adds 10 items and
                // sets pageNo to 2. A load-more reply for page 2 appends after them and sets
                // pageNo to 3.
                if (rootObject != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> dataSet = new ArrayList<>();
                    JSONArray dataArray = rootObject.optJSONArray("list");
                    for (int i = 0; i < dataArray.length(); i++) {
                        dataSet.add(dataArray.optJSONObject(i));
                    }
                    if (pageNo == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(dataSet);
                    pageNo++;
                    // The empty-list label tracks the adapter's total item count, not the size of
                    // this page.
                    if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() == 0) {
                        goodsNullTv.setVisibility(View.VISIBLE);
                    } else {
                        goodsNullTv.setVisibility(View.GONE);
                    }
                }
                break;
            case TaskType_Tags_Tag_Data_List:
                if (rootObject != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> dataSet = new ArrayList<>();
                    // Growth replies keep their items under "results".
                    JSONArray dataArray = rootObject.optJSONArray("results");
                    for (int i = 0; i < dataArray.length(); i++) {
                        dataSet.add(dataArray.optJSONObject(i));
                    }
                    if (pageNo == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(dataSet);
                    pageNo++;
                    if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() == 0) {
                        goodsNullTv.setVisibility(View.VISIBLE);
                    } else {
                        goodsNullTv.setVisibility(View.GONE);
                    }
                }
                break;

            case TaskType_V3_EShop_GoodsList:
                if (rootObject != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> dataSet = new ArrayList<>();
                    // The general goods list keeps its items under "goods".
                    JSONArray dataArray = rootObject.optJSONArray("goods");

                    for (int i = 0; i < dataArray.length(); i++) {
                        dataSet.add(dataArray.optJSONObject(i));
                    }
                    if (pageNo == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(dataSet);
                    pageNo++;
                    if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() == 0) {
                        goodsNullTv.setVisibility(View.VISIBLE);
                    } else {
                        goodsNullTv.setVisibility(View.GONE);
                    }
                }
                break;
            case TaskType_Sponsor_Find:
                if (rootObject != null) {
                    // Sponsor replies also show the channel bar.
                    classBar.setVisibility(View.VISIBLE);
                    // Tags and channels are taken only from the first reply. Later pages and
                    // reloads would otherwise replace the arrays and lose the user's "isCheck"
                    // flags.
                    if (tagsArray == null) {
                        tagsArray = rootObject.optJSONArray("tags");
                        sponsorClassArray = rootObject.optJSONArray("sponsor_class");
                        // This also sets selectedSponsorClassId from any channel the server sent
                        // as already checked.
                        renderSponsorClassTags();
                    }

                    refreshView.setRefreshing(false);
                    List<JSONObject> dataSet = new ArrayList<>();
                    // Sponsor goods are read from "goodsListVos".
                    JSONArray dataArray = rootObject.optJSONArray("goodsListVos");
                    for (int i = 0; i < dataArray.length(); i++) {
                        dataSet.add(dataArray.optJSONObject(i));
                    }
                    if (pageNo == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(dataSet);
                    pageNo++;
                    if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() == 0) {
                        goodsNullTv.setVisibility(View.VISIBLE);
                    } else {
                        goodsNullTv.setVisibility(View.GONE);
                    }
                }
                break;
            case TaskType_V3_EShop_Recommend_Goods_List:
                if (rootObject != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> dataSet = new ArrayList<>();
                    // Recommend replies keep their items under "data".
                    JSONArray dataArray = rootObject.optJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        dataSet.add(dataArray.optJSONObject(i));
                    }
                    if (pageNo == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(dataSet);
                    pageNo++;
                    if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() == 0) {
                        goodsNullTv.setVisibility(View.VISIBLE);
                    } else {
                        goodsNullTv.setVisibility(View.GONE);
                    }
                }
                break;

            case TaskType_Find_Topic_Goods_Page:
                if (rootObject != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> dataSet = new ArrayList<>();
                    // Topic replies use the same "list" key as the e-shop reply.
                    JSONArray dataArray = rootObject.optJSONArray("list");
                    for (int i = 0; i < dataArray.length(); i++) {
                        dataSet.add(dataArray.optJSONObject(i));
                    }
                    if (pageNo == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(dataSet);
                    pageNo++;
                    if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() == 0) {
                        goodsNullTv.setVisibility(View.VISIBLE);
                    } else {
                        goodsNullTv.setVisibility(View.GONE);
                    }
                }
                break;


        }
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            // The cart-count event carries the new count in event.extra, which is written to the
            // badge as text.
            case Event_Cart_Count:
                ((TextView) findViewById(R.id.cart_number)).setText(event.extra.toString());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only these two ids are acted on. A click on any other view that has this listener does
        // nothing here.
        int id = v.getId();
        if (id == R.id.check_tag_close) {
            // Clearing the tags changes the query, so the listing restarts at page 1.
            clearCheckedTags();
            refreshData();
        } else if (id == R.id.class_layout) {
            showSponsorClassPopup();
        }
    }

    /**
     * Takes the popup's edited copy as the new tag state and builds the chip label from the
     * checked names, joined with "、". For example, checked names A and B give "A、B、", and cutting
     * the last character leaves "A、B".
     */
    private void onTagsConfirmed(JSONArray tags) {
        tagsArray = tags;
        String tagText = "";
        // tags is null when the popup opened before any sponsor reply arrived. Then tagsArray
        // becomes null, the label is hidden, and updateCheckedTagIds leaves the previous ids in
        // place.
        if (tags != null) {
            for (int i = 0; i < tagsArray.length(); i++) {
                if (tagsArray.optJSONObject(i).optBoolean("isCheck")) {
                    tagText += tagsArray.optJSONObject(i).optString("name") + "、";
                }
            }
        }
        if (!TextUtils.isEmpty(tagText)) {
            tagText = tagText.substring(0, tagText.length() - 1);
        }

        if (!TextUtils.isEmpty(tagText)) {
            checkTagTv.setText(tagText);
            checkTagLayout.setVisibility(View.VISIBLE);
        } else {
            checkTagLayout.setVisibility(View.GONE);
        }

        sponsorClassPopup.dismiss();
        // The ids must be rebuilt before refreshData so that the page-1 request sends the new
        // selection.
        updateCheckedTagIds();
        refreshData();
    }

    /**
     * Sets selectedSponsorClassId to the id of the last checked channel, or to "" when none is
     * checked. The click handler in renderSponsorClassTags keeps at most one checked.
     */
    private void updateSelectedSponsorClass() {
        if (sponsorClassArray == null) return;
        //更新一下选中的频道id
        selectedSponsorClassId = "";
        for (int i = 0; i < sponsorClassArray.length(); i++) {
            if (sponsorClassArray.optJSONObject(i).optBoolean("isCheck")) {
                selectedSponsorClassId = sponsorClassArray.optJSONObject(i).optString("id");
            }
        }
    }

    /**
     * Rebuilds the channel row from sponsorClassArray, styling checked entries with an orange
     * outline and text. Each click rebuilds the row again and reloads.
     */
    private void renderSponsorClassTags() {
        if (sponsorClassLayout.getChildAt(0) != null) {
            sponsorClassLayout.removeAllViews();
        }
        // A blank view with weight 1 goes in before the chips and takes up any leftover space in
        // the row.
        View blankView = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        blankView.setLayoutParams(params);
        sponsorClassLayout.addView(blankView);

        int paddingHorizontal = DensityUtils.dp2px(this, 8);
        int paddingVertical = DensityUtils.dp2px(this, 4);
        int cornerRadius = DensityUtils.dp2px(this, 10);

        for (int i = 0; i < sponsorClassArray.length(); i++) {
            JSONObject obj = sponsorClassArray.optJSONObject(i);
            TextView textView = new TextView(this);
            textView.setText(obj.optString("name"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            textView.setGravity(Gravity.CENTER);
            if (obj.optBoolean("isCheck")) {
                textView.setBackground(ShapeDrawables.createStrokedDrawable(this, cornerRadius, 0, Color.parseColor("#e99d3d"), 1));
                textView.setTextColor(Color.parseColor("#e99d3d"));
            } else {
                textView.setBackground(null);
                textView.setTextColor(Color.parseColor("#646464"));
            }
            // Copied into a local variable so the click listener captures this entry's index.
            int position = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Toggles the clicked channel and unchecks all others, so one channel or
                        // none is selected.
                        for (int j = 0; j < sponsorClassArray.length(); j++) {
                            if (position == j) {
                                if (sponsorClassArray.optJSONObject(j).optBoolean("isCheck")) {
                                    sponsorClassArray.optJSONObject(j).put("isCheck", false);
                                } else {
                                    sponsorClassArray.optJSONObject(j).put("isCheck", true);
                                }
                            } else {
                                sponsorClassArray.optJSONObject(j).put("isCheck", false);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Rebuilding the row also runs updateSelectedSponsorClass, so the id matches
                    // the flags before refreshData sends it.
                    renderSponsorClassTags();
                    refreshData();
                }
            });
            sponsorClassLayout.addView(textView);
        }
        // Keeps the selected id in step with the flags each time the row is drawn.
        updateSelectedSponsorClass();
    }

    /**
     * Joins the ids of checked tags with commas and drops the trailing one. For example, ids 3 and
     * 7 give "3,7," and then "3,7". With none checked the result is "".
     */
    private void updateCheckedTagIds() {
        if (tagsArray == null) return;
        checkedTagIds = "";
        for (int i = 0; i < tagsArray.length(); i++) {
            if (tagsArray.optJSONObject(i).optBoolean("isCheck")) {
                checkedTagIds += tagsArray.optJSONObject(i).optString("id") + ",";
            }
        }
        if (!TextUtils.isEmpty(checkedTagIds)) {
            checkedTagIds = checkedTagIds.substring(0, checkedTagIds.length() - 1);
        }
    }

    private void showSponsorClassPopup() {
        // The popup edits a deep copy made by serializing and parsing tagsArray again. Toggles
        // change tagsArray only when confirm hands the copy to onTagsConfirmed, and closing the
        // popup any other way discards them.
        JSONArray tags = null;
        try {
            if (tagsArray != null) {
                tags = new JSONArray(tagsArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONArray finalTags = tags;

        LinearLayout contentView = (LinearLayout) View.inflate(this, R.layout.function_sponsor_class, null);
        sponsorClassFlowLayout = contentView.findViewById(R.id.fl_container);
        sponsorClassFlowLayout.setHorizontalSpacing(DensityUtils.dp2px(this, 7));
        sponsorClassFlowLayout.setVerticalSpacing(DensityUtils.dp2px(this, 7));

        confirmChangeTv = contentView.findViewById(R.id.confirm_change_tv);
        confirmChangeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTagsConfirmed(finalTags);
            }
        });
        sponsorClassAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // With no tags loaded, the adapter reports zero items and the flow layout stays
                // empty.
                return finalTags == null ? 0 : finalTags.length();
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
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Reused views are bound again in full below, so stale text or styling from
                // another position is replaced.
                if (convertView == null) {
                    convertView = LayoutInflater.from(GoodsListActivity.this).inflate(R.layout.item_sponsor_class_tag, null);
                }

                JSONObject obj = finalTags.optJSONObject(position);

                TextView tagView = convertView.findViewById(R.id.tag_tv);
                tagView.setText(obj.optString("name"));
                int cornerRadius = DensityUtils.dp2px(GoodsListActivity.this, 2);
                if (obj.optBoolean("isCheck")) {
                    tagView.setBackground(ShapeDrawables.createStrokedDrawable(GoodsListActivity.this, cornerRadius, Color.parseColor("#fff6e1"),
                            Color.parseColor("#e2841a"), 1));
                    tagView.setTextColor(Color.parseColor("#e2841a"));
                } else {
                    tagView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ededed"), cornerRadius));
                    tagView.setTextColor(Color.parseColor("#282828"));
                }
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Toggles only the copy's flag and redraws the grid. No request is
                            // sent until confirm.
                            if (finalTags.optJSONObject(position).optBoolean("isCheck")) {
                                finalTags.optJSONObject(position).put("isCheck", false);
                            } else {
                                finalTags.optJSONObject(position).put("isCheck", true);
                            }

                            sponsorClassAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                return convertView;
            }
        };

        sponsorClassFlowLayout.setAdapter(sponsorClassAdapter);
        sponsorClassPopup = new CustomPopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, a non-null background and outside-touchable together let a tap outside the
        // popup close it.
        sponsorClassPopup.setFocusable(true);
        sponsorClassPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        sponsorClassPopup.setOutsideTouchable(true);

        // A tap on this area inside the popup's own layout also closes it.
        View rootView = contentView.findViewById(R.id.view_null);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sponsorClassPopup.dismiss();
            }
        });
        sponsorClassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On every close, the arrow goes back to pointing right. It points down while the
                // popup is open.
                classArrowImg.setImageResource(R.drawable.arrow_right_b);
            }
        });
        // The popup opens below the divider line under the channel bar.
        sponsorClassPopup.showAsDropDown(classLine);
        classArrowImg.setImageResource(R.drawable.arrow_down_b);
    }
}
