/*
 * Shows a paged, two-column list of goods in one of two modes chosen by the "page_type" argument:
 * a merchant's goods, with a category popup, sort filters and an order toggle, or favorited goods
 * with no filters. Each load (first open, pull-to-refresh, load-more, filter change) sends an
 * asynchronous request through TaskParams with this fragment as the callback. onTaskResult then
 * branches on the task type to fill the goods adapter or the category grid. The fields pageNum,
 * sortFilter, sortOrder and selectedClassCode are shared between the click handlers and the
 * request builders. pageNum is set to 1 before a fresh load and advanced after each page arrives,
 * so page 1 replaces the list and later pages append to it.
 */
package hk.calberio.kdg.community.merchants;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;
import com.prirario.widget.CustomPopupWindow;
import hk.beldelix.widget.ycrefreshviewlib.decoration.GridSpacingDecoration;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnEmptyViewListener;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnItemClickListener;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantGoodsFragment extends BaseFragment2 implements View.OnClickListener {

    private LinearLayout classLayout;//分类
    private ImageView classArrowImg;//分类Img
    private LinearLayout termLayout;
    private ImageView sortImg;
    private TextView hotTv;
    private TextView newTv;
    private TextView priceTv;
    private ImageView closeImg;//关闭

    /** 我的商家的商品 */
    public static final int PAGE_TYPE_MERCHANT = 1;
    /**收藏的商品 */
    public static final int PAGE_TYPE_FAVORITE = 2;
    /**
     * Read from the "page_type" argument; every branch treats any value other than
     * PAGE_TYPE_MERCHANT as favorite mode.
     */
    private int pageType;//用来标识是 商家（收藏）的商品类型
    /**
     * Null when the fragment was built with newInstance, because only newInstanceWithChannel
     * stores "channel_id"; it is passed to both merchant requests.
     */
    private String channelId;
    private TextView goodsNullView; //无商品提示
    private YCRefreshView refreshView;
    private GoodsListAdapter goodsAdapter;
    //分类弹出框
    private CustomPopupWindow classPopup;
    private GridView classGrid;
    private ClassPopupAdapter classAdapter;
    //商品列表请求
    private int pageNum = 1;
    private int pageSize = 10;

    public static MerchantGoodsFragment newInstance(int pageType) {
        MerchantGoodsFragment fragment = new MerchantGoodsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page_type", pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static MerchantGoodsFragment newInstanceWithChannel(int pageType, String channelId) {
        MerchantGoodsFragment fragment = new MerchantGoodsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", channelId);
        bundle.putInt("page_type", pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must run after bindFilterViews, because the dismiss listener uses classArrowImg, termLayout
     * and closeImg. A selection is stored as a one-element JSON array string: a type whose code is
     * x1 gives ["x1"]. Unchecking an item, or picking one with an empty code, sets the filter back
     * to "". Either way the popup closes and the list reloads from page 1.
     */
    private void initClassFilter() {
        LinearLayout layout = (LinearLayout) View
                .inflate(activity, R.layout.functioin_goods_class_grid, null);
        classGrid = (GridView) layout.findViewById(R.id.grid_view);
        classAdapter = new ClassPopupAdapter(activity);
        classGrid.setAdapter(classAdapter);
        classAdapter.setSelectionListener(new ClassPopupAdapter.SelectionListener() {
            @Override
            public void onItemSelected(int position, boolean isChecked) {
                // position indexes merchantTypes, the same array given to classAdapter.setItems
                // when the types response arrived, so grid positions line up with it.
                if(isChecked && !TextUtils.isEmpty(merchantTypes.optJSONObject(position).optString("code"))){
                    JSONArray array = new JSONArray();
                    array.put(merchantTypes.optJSONObject(position).optString("code"));
                    selectedClassCode = array.toString();
                }else{
                    selectedClassCode = "";
                }
                // Dismissing fires the dismiss listener below, which restores the filter bar
                // before the reload starts.
                classPopup.dismiss();
                reloadGoods();
            }
        });
        classPopup = new CustomPopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        classPopup.setFocusable(true);
        // A transparent background is set so that, together with setOutsideTouchable, a touch
        // outside the popup dismisses it.
        classPopup.setBackgroundDrawable(new ColorDrawable(0));
        classPopup.setOutsideTouchable(true);
        // The blank area inside the popup layout acts as a tap-to-close region.
        View nullView = layout.findViewById(R.id.view_null);
        nullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classPopup.dismiss();
            }
        });
        // Undoes what opening the popup did (arrow, term layout, close icon). It runs on every way
        // of closing the popup: close icon, outside touch, blank area or a category selection.
        classPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                classArrowImg.setImageResource(R.drawable.arrow_right_b);
                termLayout.setVisibility(View.VISIBLE);
                closeImg.setVisibility(View.GONE);
            }
        });
        // The reply arrives in onTaskResult as TaskType_V3_EShop_Merchant_Goods_Types and fills
        // the grid.
        requestClassTypes();
    }

    /**
     * bind 筛选的控件并处理点击
     */
    private void bindFilterViews() {
        // The filter bar container is made visible only here, so favorite mode never shows it.
        rootView.findViewById(R.id.class_content_layout).setVisibility(View.VISIBLE);
        classLayout = rootView.findViewById(R.id.class_layout);
        classLayout.setOnClickListener(this);
        classArrowImg = rootView.findViewById(R.id.class_arrow_img);
        termLayout = rootView.findViewById(R.id.term_layout);
        sortImg = rootView.findViewById(R.id.sort_img);
        sortImg.setOnClickListener(this);
        hotTv = rootView.findViewById(R.id.hot_tv);
        hotTv.setOnClickListener(this);
        newTv = rootView.findViewById(R.id.new_tv);
        newTv.setOnClickListener(this);
        priceTv = rootView.findViewById(R.id.price_tv);
        priceTv.setOnClickListener(this);
        closeImg = rootView.findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
    }

    /**
     * 商品列表
     */
    private void initGoodsList() {
        refreshView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);
        // Two vertical columns. GAP_HANDLING_NONE stops the layout manager from reshuffling items
        // to close gaps between columns.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        refreshView.setLayoutManager(manager);
        GridSpacingDecoration decoration = new GridSpacingDecoration(20);
        refreshView.addItemDecoration(decoration);
        goodsAdapter = new GoodsListAdapter(activity);
        refreshView.setAdapterWithProgress(goodsAdapter);
        // Pull-to-refresh sets pageNum back to 1 and re-requests with the current filters, so the
        // reply replaces the list.
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;
                if (pageType == PAGE_TYPE_MERCHANT) {
                    callRequestGoods();
                } else {
                    requestFavoriteGoods();
                }
            }
        });
        // Load-more uses pageNum as it stands, which onTaskResult has already advanced past the
        // last page loaded.
        goodsAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                if (pageType == PAGE_TYPE_MERCHANT) {
                    callRequestGoods();
                } else {
                    requestFavoriteGoods();
                }
            }
        });
        View view = LayoutInflater.from(activity).inflate(R.layout.view_nomore, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        // The no-more footer is shown with empty text and ignores its callbacks.
        textView.setText("");
        goodsAdapter.setNoMore(view, new OnEmptyViewListener(){

            @Override
            public void onShow() {

            }

            @Override
            public void onClick() {

            }
        });
        //商品item点击
        goodsAdapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(int i) {
                // Reads the tapped item's "id", "name" and "prices" from the adapter data at
                // position i. "prices" is passed on under the extra key "price".
                Intent intent = new Intent(activity, EShopGoodsDetailActivity.class);
                intent.putExtra("id", goodsAdapter.getAllData().get(i).optString("id"));
                intent.putExtra("name", goodsAdapter.getAllData().get(i).optString("name"));
                intent.putExtra("price", goodsAdapter.getAllData().get(i).optString("prices"));
                startActivity(intent);
            }
        });
    }

    /**
     * 加载商品
     **/
    private void callRequestGoods() {
        // Sends the current category code, sort filter, sort order and paging along with
        // channelId; the third argument is always an empty string.
        HashMap<String, Object> m = TaskParams.buildEShopGoodsListParams(channelId, selectedClassCode, "", sortFilter, sortOrder, pageNum, pageSize);
        TaskParams.getInstance(activity).executeTask(m, this);
    }
    //商家发布自家的商品类型
    private void requestClassTypes(){
        HashMap<String, Object> m = TaskParams.buildEShopMerchantGoodsTypesParams(channelId);
        TaskParams.getInstance(activity).executeTask(m, this);
    }

    /**
     * 加载收藏的商品
     **/
    private void requestFavoriteGoods() {
        // The favorites request carries only paging; category and sort filters do not apply to it.
        HashMap<String, Object> m = TaskParams.buildFavoriteGoodsParams(pageNum, pageSize);
        TaskParams.getInstance(activity).executeTask(m, this);
    }


    private JSONArray merchantTypes;//商家商品分类

    /**
     * Shows the refresh spinner and resets to page 1. Used by the first load and by every filter
     * or sort change.
     */
    private void reloadGoods() {
        refreshView.setRefreshing(true);
        pageNum = 1;
        if (pageType == PAGE_TYPE_MERCHANT) {
            callRequestGoods();
        } else {
            requestFavoriteGoods();
        }
    }


    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object taskResult) {
        super.onTaskResult(taskType, taskResult);
        // On an error the spinner stops and the method returns before pageNum changes, so the next
        // refresh or load-more asks for the same page again.
        if (taskResult != null && taskResult instanceof Error) {
            refreshView.setRefreshing(false);
            showMessage(((Error) taskResult).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        // Any other kind of result leaves jsonObject null. The list cases then leave the adapter
        // and pageNum untouched, but still recompute whether the empty hint shows.
        if (taskResult instanceof JSONObject) {
            jsonObject = (JSONObject) taskResult;
        }
        switch (taskType) {
            case TaskType_V3_EShop_GoodsList:
                if (jsonObject != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> items = new ArrayList<>();
                    // If the "goods" array is missing, items stays empty; on page 1 the list is
                    // still cleared, so the empty hint appears.
                    JSONArray jsonArray = jsonObject.optJSONArray("goods");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            items.add(jsonArray.optJSONObject(i));
                        }
                    }
                    if (pageNum == 1) {
                        //重新添加 第一页
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(items);
                    // pageNum advances even when the page came back empty.
                    pageNum++;
                }
                // The empty hint depends on the adapter's total data, not on this page alone.
                if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() <= 0) {
                    goodsNullView.setVisibility(View.VISIBLE);
                } else {
                    goodsNullView.setVisibility(View.GONE);
                }
                break;
            case TaskType_V3_Favorite_GOODS:
                if (jsonObject != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> items = new ArrayList<>();
                    // Favorites arrive under "list" rather than "goods"; otherwise this case
                    // handles the response the same way as the merchant case.
                    JSONArray jsonArray = jsonObject.optJSONArray("list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            items.add(jsonArray.optJSONObject(i));
                        }
                    }
                    if (pageNum == 1) {
                        //重新添加 第一页
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(items);
                    pageNum++;
                }
                if (goodsAdapter.getAllData() == null || goodsAdapter.getAllData().size() <= 0) {
                    goodsNullView.setVisibility(View.VISIBLE);
                } else {
                    goodsNullView.setVisibility(View.GONE);
                }
                break;
            case TaskType_V3_EShop_Merchant_Goods_Types:
                if (jsonObject != null) {
                    // merchantTypes is null if "types" is absent; the category listener indexes it
                    // by grid position.
                    merchantTypes = jsonObject.optJSONArray("types");
                    classAdapter.setItems(merchantTypes);
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is inflated here, so every view lookup and the first request happen during
        // onCreate.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mer_goods, null);
        channelId = getArguments().getString("channel_id");
        pageType = getArguments().getInt("page_type");
        goodsNullView = rootView.findViewById(R.id.goods_null);
        goodsNullView.setText(getString(R.string.content_message_null,getString(R.string.product)));
        // Only merchant mode gets the filter bar and category popup, and bindFilterViews must come
        // first because initClassFilter's listeners use the views it binds.
        if (pageType == PAGE_TYPE_MERCHANT) {
            bindFilterViews();
            initClassFilter();
        }
        initGoodsList();
        // Requests page 1 at once, with the spinner showing.
        reloadGoods();
    }

    //筛选
    //空字符串 无筛选
    private String sortFilter = "";
    /**
     * Toggles between "0" and "1" on each tap of sort_img.
     */
    private String sortOrder = "0";//默认0

    //分类
    private String selectedClassCode = "";//选中的分类


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //分类
            case R.id.class_layout:
                // Opening the popup hides the term layout, shows the close icon, points the arrow
                // down and anchors the popup below class_line.
                closeImg.setVisibility(View.VISIBLE);
                termLayout.setVisibility(View.GONE);
                classArrowImg.setImageResource(R.drawable.arrow_down_b);
                classPopup.showAsDropDown(rootView.findViewById(R.id.class_line));
                break;
            case R.id.close_img:
                classPopup.dismiss();
                break;
            //筛选与颜色的改变 推荐 新品 价格
            case R.id.hot_tv:
                // Tapping the active filter clears it. For example, "" becomes "hot", which
                // highlights hot and resets new and price to the default colour; a second tap sets
                // it back to "" and resets hot. Every tap reloads from page 1.
                if (sortFilter.equals("hot")) {
                    sortFilter = "";
                    hotTv.setTextColor(Color.parseColor("#282828"));
                } else {
                    sortFilter = "hot";
                    hotTv.setTextColor(Color.parseColor("#E99D3D"));
                    newTv.setTextColor(Color.parseColor("#282828"));
                    priceTv.setTextColor(Color.parseColor("#282828"));
                }
                reloadGoods();
                break;
            case R.id.new_tv:
                // Same toggle as hot: selecting "new" replaces any other filter, and a second tap
                // clears it.
                if (sortFilter.equals("new")) {
                    sortFilter = "";
                    newTv.setTextColor(Color.parseColor("#282828"));
                } else {
                    sortFilter = "new";
                    hotTv.setTextColor(Color.parseColor("#282828"));
                    newTv.setTextColor(Color.parseColor("#E99D3D"));
                    priceTv.setTextColor(Color.parseColor("#282828"));
                }
                reloadGoods();
                break;
            case R.id.price_tv:
                // Same toggle for "price"; only the colour of the chosen text changes, while
                // sortOrder is left as it is.
                if (sortFilter.equals("price")) {
                    sortFilter = "";
                    priceTv.setTextColor(Color.parseColor("#282828"));
                } else {
                    sortFilter = "price";
                    hotTv.setTextColor(Color.parseColor("#282828"));
                    newTv.setTextColor(Color.parseColor("#282828"));
                    priceTv.setTextColor(Color.parseColor("#E99D3D"));
                }
                reloadGoods();
                break;
            case R.id.sort_img:
                // Flips sortOrder between "0" and "1", swaps the icon and reloads, keeping the
                // current sortFilter and category.
                if (sortOrder.equals("0")) {
                    sortImg.setImageResource(R.drawable.icon_goods_nosort);
                    sortOrder = "1";
                } else {
                    sortOrder = "0";
                    sortImg.setImageResource(R.drawable.icon_goods_sort);
                }
                reloadGoods();
                break;
        }
    }

}
