/*
 * Shows a community home feed: a banner header, module cells built from one home-data response,
 * and a paged list of new activities for the chosen area. A pull-to-refresh resets to page one and
 * requests home data and the cart count; the home-data result then requests the area list and the
 * first activity page, and each activity result is written back into the stored home data before
 * the whole cell list is rebuilt. The shared static area code is set from the user's base region,
 * the area list, or the area popup, and a popup choice is broadcast as an event. That event sets
 * the area code again and restarts the refresh.
 */
package hk.calberio.kdg.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirario.widget.CustomPopupWindow;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.adapter.AddressPopupAdapter;
import hk.calberio.kdg.community.adapter.CommunityAdapter;
import hk.calberio.kdg.community.message.CommunityNewMessageActivity;
import hk.calberio.kdg.daily.DailySearchActivity;
import hk.calberio.kdg.eshop.ShoppingCartActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.banner.Banner;

import hk.beldelix.widget.banner.listener.OnBannerClickListener;

import hk.beldelix.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends BaseFragment2 implements View.OnClickListener {
    /**
     * Static, so every instance and any other class reads and writes the same value; the home,
     * activity and area requests all send whatever it holds at call time.
     */
    public static String areaCode = "";

    FullListView listView;
    CommunityAdapter adapter;
    Banner                  banner;
    private RelativeLayout cartButton;
    private ImageView qrButton;
    private TextView searchView;

    /**
     * Starts at 1; onRefresh resets it to 1, onLoadMore increments it before requesting, and a
     * failed load-more steps it back.
     */
    int page = 1;
    /**
     * Also the test for more pages: a reply with exactly this many items turns load-more on.
     */
    int pageSize = 10;

    View headerView;
    private TextView addressText;
    private GridView addressGrid;
    private CustomPopupWindow addressPopup;
    private AddressPopupAdapter addressAdapter;
    /**
     * True for a pull-to-refresh and false for a load-more; it decides whether an activity reply
     * replaces or extends activityNewList, and whether a failure rolls back page.
     */
    boolean refreshing;

    JSONArray bannerList;

    JSONArray cellItems;
    private JSONArray areaList;  //地区列表
    /**
     * The last home-data reply, kept so each activity page can be written into its "activity_new"
     * key and the full feed re-rendered.
     */
    private JSONObject homeData;
    /**
     * Activities collected across pages; reset on refresh and merged on each load-more.
     */
    private JSONArray activityNewList; //新发布
    private RelativeLayout pushButton;
    private TextView pushNumber;

    /**
     * Keeps the banner header from being added to the list more than once.
     */
    private boolean bannerInited;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is built here rather than in onCreateView, so initView and the first
        // refresh can run as soon as the fragment is created.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_recommend, null);
        initView();
        // Runs only after initView has set areaCode and installed the list listener, so the first
        // onRefresh sends the user's region.
        listView.startRefresh();
    }

    private void initAddressPopup(){
        LinearLayout content = (LinearLayout) View.inflate(activity, R.layout.function_community_address_grid, null);
        addressGrid = (GridView) content.findViewById(R.id.grid_view);
        addressAdapter = new AddressPopupAdapter(activity);
        addressGrid.setAdapter(addressAdapter);
        //地址弹出框点击事件
        addressAdapter.setOnItemClickListener(new AddressPopupAdapter.OnPopupItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // Choosing an area closes the popup, shows the item's name, stores its code, and
                // posts the event that onEventMainThread handles by restarting the refresh.
                addressPopup.dismiss();
                addressText.setText(areaList.optJSONObject(position).optString("name_zh"));
                areaCode = areaList.optJSONObject(position).optString("code");
                EventBus.getDefault().post(new EventMessage(EventType.Event_UpDate_Area, areaCode));
            }
        });
        addressPopup = new CustomPopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addressPopup.setFocusable(true);
        // A background drawable is set alongside focus and outside-touch so a tap outside the
        // popup can dismiss it.
        addressPopup.setBackgroundDrawable(new ColorDrawable(0));
        addressPopup.setOutsideTouchable(true);
        // The empty area of the popup layout closes it as well.
        content.findViewById(R.id.view_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressPopup.dismiss();
            }
        });

    }

    private void initBanner() {
        headerView = (View) View.inflate(activity, R.layout.layout_list_header_banner, null);
        banner = (Banner) headerView.findViewById(R.id.banner);
        LinearLayout.LayoutParams bannerLayout = (LinearLayout.LayoutParams) banner.getLayoutParams();
        int width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // Height grows with screen width: a fixed 24 dp plus 170 px per 375 px of width. For a
        // 1080 px screen, 170 * 1080 / 375 is 489 in integer division, plus the 24 dp converted to
        // pixels.
        bannerLayout.height = DensityUtils.dpToPx(activity, 24) + 170 * width / 375;
        bannerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        banner.setLayoutParams(bannerLayout);

        banner.setAutoPlay(true); // 开启自动轮播
        banner.setDelayTime(5000); // 轮播时间
        banner.setIndicatorGravity(5);    // 指示器位置
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object x, ImageView view) {
                // Images are not loaded when CalberioApp reports the activity invalid, so Glide is
                // never started for it in that state.
                if (CalberioApp.isActivityInvalid(activity)) return;
                Glide.with(activity).load((String) x).placeholder(R.drawable.bg_banner_null).error(R.drawable.bg_banner_null).into(view);
            }
        });

        //轮播点击事件
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {
                // Clicks before any banner data has arrived do nothing; otherwise the entry at the
                // clicked position goes to CommonEventUtil.
                if (bannerList == null || bannerList.length() <= 0) {
                    return;
                }
                JSONObject data = bannerList.optJSONObject(position);
                CommonEventUtil.handleBannerData(activity, data);
            }
        });
    }

    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        //listView的下拉刷新 监听器
        FullListView.FullListListener fullListListener = new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page one and requests home data and the cart count
                // in parallel; the activity list is requested only after the home data arrives.
                page = 1;
                refreshing = true;
                loadHomeData();
                loadCartCount();
            }

            @Override
            public void onLoadMore() {
                // Load-more requests only the next activity page; renderHomeData then rebuilds the
                // whole feed with the merged list.
                refreshing = false;
                page++;
                loadActivityNew();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {

            }

            @Override
            public void onStateChanged(int lastVisibleItem) {
            }
        };
        listView.setOnListener(fullListListener);
        adapter = new CommunityAdapter(activity);
        listView.setAdapter(adapter);
    }

    /**
     * 加载模块数据
     */
    private void loadHomeData() {
        HashMap<String,Object> param = TaskParams.communityHomeListParams(areaCode);
        TaskParams.getInstance(activity).executeTask(param,this);
    }

    /**
     * 加载购物车数量
     */
    private void loadCartCount() {
        HashMap<String, Object> params = TaskParams.buildCartCountParams();
        TaskParams.getInstance(activity).executeTask(params, this);

    }

    /**
     * 加载推送消息消息数量
     **/
    private void loadPushRemindNum() {
        // With accountState 0 no request is sent and the badge is hidden; otherwise the count
        // reply sets its visibility in onTaskResult.
        if(accountState == 0){
            pushNumber.setVisibility(View.GONE);
        }else{
            HashMap<String, Object> params = TaskParams.getPushMessageRemindNumParams();
            TaskParams.getInstance(activity).executeTask(params, this);
        }

    }

    /**
     *  地区活动馆最新活动
     */
    private void loadActivityNew(){
        HashMap<String,Object> params = TaskParams.buildNewActivityParams(page,pageSize,areaCode);
        TaskParams.getInstance(activity).executeTask(params,this);
    }

    /**
     * 模块数据拼装
     * @param data
     */
    private void renderHomeData(JSONObject data){
        if(activity == null){
            return ;
        }
        // The banner is touched only when the reply has entries, so a reply with none leaves the
        // previous images and header in place.
        bannerList = data.optJSONArray("banners");
        if(bannerList != null && bannerList.length() > 0){
            List<String> images = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i<bannerList.length();i++){
                images.add(bannerList.optJSONObject(i).optString("img_url"));
                titles.add(bannerList.optJSONObject(i).optString("title"));
            }
            // The first non-empty reply sets images and adds the header; later replies only swap
            // the content.
            if (!bannerInited) {
                banner.setImages(images);
                banner.setBannerTitles(titles);
                listView.addHeader(headerView);
                bannerInited = true;
            } else {
                banner.update(images, titles);
            }
            banner.start();
        }

        // A fresh array on every render; the adapter gets a complete cell list in a fixed module
        // order, and a module is left out when its array is missing or empty.
        cellItems = new JSONArray();
        JSONArray article = null; //最新文章
        JSONArray topics = null;  //热门话题
        JSONArray channelNew = null;   //最新频道
        JSONArray activities = null;  //活动馆
        JSONArray goodRecommend = null;  //好货推荐
        JSONArray curriculums = null; //最新课程

        JSONArray tagClassGroups = new JSONArray();//模块详情
        JSONArray homeIcons = new JSONArray(); //Home Icon列表
        JSONArray newSponsorAds = null; //New Sponsor Ad
        if(data.optJSONArray("new_articles") != null){
            article = data.optJSONArray("new_articles");
        }
        if(data.optJSONObject("topic_hot_list")!= null){
            topics = data.optJSONObject("topic_hot_list").optJSONArray("list");
        }
        if(data.optJSONArray("channel_new")!= null){
            channelNew = data.optJSONArray("channel_new");
        }
        if(data.optJSONArray("activity_new")!= null){
            activities = data.optJSONArray("activity_new");
        }
        if(data.optJSONArray("goods_recommend")!= null){
            goodRecommend = data.optJSONArray("goods_recommend");
        }
        if(data.optJSONArray("curriculum_new")!= null){
            curriculums = data.optJSONArray("curriculum_new");
        }
        if(data.optJSONArray("sponsors")!= null){
            newSponsorAds = data.optJSONArray("sponsors");
        }
        if(data.optJSONArray("tagClassGroups") != null){
            tagClassGroups = data.optJSONArray("tagClassGroups");
        }
        if(data.optJSONArray("homeIcons") != null){
            homeIcons = data.optJSONArray("homeIcons");
        }
        //home ICOn
        if(homeIcons != null && homeIcons.length() > 0){
            JSONObject json = new JSONObject();
            try {
                // CellViewType tags each module object with the cell layout the adapter uses;
                // modules go in as a single cell holding an "items" array.
                json.put("CellViewType", 11);
                json.put("items", homeIcons);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }
        //sponsor New
        if(newSponsorAds != null && newSponsorAds.length() > 0){
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 9);
                json.put("items", newSponsorAds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }
        //article
        if(article != null && article.length() > 0){
            int articleLen = article.length();
            int showLen = 0;
            if(articleLen > 4){
                showLen = 4;
            }else{
                showLen = articleLen;
            }
            for (int i = 0; i<showLen;i++){
                JSONObject json = article.optJSONObject(i);
                // Non-object entries are skipped, so fewer than showLen rows can be added and the
                // last-row flags may then be missing.
                if(json == null){
                    continue;
                }
                try {
                    //新文章
                    json.put("CATE_TITLE_TAG_ID", 4);
                    if(i == 0){
                        json.put("CATE_TITLE_TAG", activity.getResources().getString(R.string.community_new_artcle));
                    }
                    if(i == showLen -1){
                        // The extra "line" flag is set when there are at least four articles,
                        // including exactly four.
                        if(articleLen >= 4){
                            json.put("line",true);
                            json.put("CATE_BOTTOM_DIVIDER",true);
                        }else{
                            json.put("CATE_BOTTOM_DIVIDER",true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellItems.put(json);
            }
        }
        //Tag class group
        if(tagClassGroups != null && tagClassGroups.length() > 0){
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 10);
                // The tag-group cell also carries four styling strings from the top level of the
                // reply, each an empty string when absent.
                json.put("gpath_font_color",data.optString("gpath_font_color"));
                json.put("gpath_text",data.optString("gpath_text"));
                json.put("gpath_top_image",data.optString("gpath_top_image"));
                json.put("gpath_background_image",data.optString("gpath_background_image"));
                json.put("items", tagClassGroups);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }
        //topic
        if(topics != null && topics.length() > 0){
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 4);
                json.put("items", topics);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }
        //最新频道
        if(channelNew != null && channelNew.length() > 0){
            int channelLen = channelNew.length();
            JSONObject json = new JSONObject();
            JSONArray sendArray = new JSONArray();
            int showLen = 0;
            // Channels are capped at eight: with 10 in the reply, only the first 8 are passed on.
            if(channelLen > 8){
                showLen = 8;
            }else{
                showLen = channelLen;
            }
            for (int i = 0; i<showLen;i++){
                JSONObject itemJson = channelNew.optJSONObject(i);
                sendArray.put(itemJson);
            }
            try {
                json.put("CellViewType", 2);
                json.put("items", sendArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }
        //好货推荐
        if(goodRecommend != null && goodRecommend.length() > 0){
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 6);
                json.put("items", goodRecommend);
                json.put("items_title", getString(R.string.community_goods_recommend));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }
        //最新课程
        if(curriculums != null && curriculums.length() > 0){
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 7);
                // Course and activity cells receive the area code current at render time.
                json.put("areaCode", areaCode);
                json.put("items", curriculums);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }
        //活动馆
        if(activities != null && activities.length() > 0){
            int activitiesLen = activities.length();
            JSONObject json = new JSONObject();
            JSONArray activitiesArray = new JSONArray();

            try {
                // All activities are copied, without a cap, since this array holds every page
                // merged so far.
                for (int i = 0; i<activitiesLen;i++){
                    JSONObject itemJson = activities.optJSONObject(i);
                    activitiesArray.put(itemJson);
                }
                json.put("CellViewType", 3);
                json.put("areaCode", areaCode);
                json.put("items", activitiesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }

        // Each render passes the adapter the whole rebuilt list, not the changes since the last
        // render.
        adapter.setItems(cellItems);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        addressText = (TextView) rootView.findViewById(R.id.activity_header_address_select);
        addressText.setOnClickListener(this);

        cartButton = (RelativeLayout) rootView.findViewById(R.id.btn_cart);
        cartButton.setOnClickListener(this);

        searchView = (TextView) rootView.findViewById(R.id.activity_header_search);
        searchView.setOnClickListener(this);

        qrButton = (ImageView) rootView.findViewById(R.id.activity_header_qr);
        qrButton.setOnClickListener(this);
        pushButton = (RelativeLayout) rootView.findViewById(R.id.btn_push);
        pushButton.setOnClickListener(this);

        cartButton.setVisibility(View.INVISIBLE);
        pushButton.setVisibility(View.VISIBLE);
        pushNumber = (TextView) rootView.findViewById(R.id.push_number);

        initAddressPopup();
        initBanner();
        initListView();
        if (TaskParams.getInstance(activity).getUserType() == 2){
            qrButton.setVisibility(View.GONE);
        }else{
            qrButton.setVisibility(View.VISIBLE);
        }
        JSONObject userJson = TaskParams.getInstance(activity).getInfo();
        JSONObject baseRegion = null;
        if(userJson!= null && userJson.optJSONObject("user") != null){
            baseRegion = userJson.optJSONObject("user").optJSONObject("base_region");
        }
        if(baseRegion == null){
            areaCode = "0001";
        }else{
            areaCode = baseRegion.optString("code");
        }

    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object ret) {
        super.onTaskResult(taskType, ret);
        // Replies that come back after the fragment has lost its activity are ignored.
        if(activity == null){
            return ;
        }
        JSONObject json = null;
        // A failed request stops the refresh or load-more indicator and shows the message.
        // A failed load-more steps the page back so the same page is requested next time.
        if(ret instanceof Error){
            if (taskType == ApiTask.TaskType.TaskType_Activity_New && !refreshing) {
                page--;
            }
            listView.resetState();
            showMessage(((Error) ret).getMessage());
            return;
        }
        if(ret instanceof JSONObject){
            json = (JSONObject) ret;
        }
        // A reply that is neither an Error nor a JSONObject ends the indicator and turns load-more
        // off, whatever the task type.
        if(json == null) {
            listView.resetState();
            listView.setRemoreable(false);
            return;
        }
        switch (taskType){
            case TaskType_GetCommunityHomeList:
                // Home data triggers the area-list request and the first activity page; the home
                // object is only stored here and is rendered once the activities arrive.
                HashMap<String,Object> params = TaskParams.buildActivityAreaListParams();
                TaskParams.getInstance(activity).executeTask(params,this);
                homeData = json;
                listView.resetState();
                loadActivityNew();
                break;
            case TaskOrMethod_Activity_Area_List:
                areaList = json.optJSONArray("data");
                if (areaList != null && areaList.length() > 0) {
                    boolean find = false;
                    for (int i = 0; i < areaList.length(); i++) {
                        // Marks the item whose code equals areaCode as selected and the rest as
                        // not, so the popup shows one selection.
                        if (areaList.optJSONObject(i).optString("code").equals(areaCode)) {     //传入的地区
                            try {
                                areaList.optJSONObject(i).put("selected", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            addressText.setText(areaList.optJSONObject(i).optString("name"));
                            find = true;
                        } else {
                            try {
                                areaList.optJSONObject(i).put("selected", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // When areaCode matches no item, the first area becomes the current one. Only
                    // areaCode and the label change here; the content already requested for the
                    // old code is not reloaded.
                    if (!find) {    //没有找到传入的地区
                        try {
                            areaCode = areaList.optJSONObject(0).optString("code");
                            addressText.setText(areaList.optJSONObject(0).optString("name"));       //默认加载第一个分类

                            areaList.optJSONObject(0).put("selected", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    addressAdapter.setItems(areaList);
                }
                break;
            case TaskType_Activity_New:
                JSONArray list = json.optJSONArray("list");
                // Refresh replaces the list; load-more appends the new page to what is already
                // held.
                if (refreshing) {
                    activityNewList = list;
                } else {
                    activityNewList = MiscUtils.mergeJsonArrays(activityNewList, list);
                }

                // A page of exactly pageSize items allows another load-more; 7 of 10, an empty
                // list, or a missing list ends paging.
                if (list != null && list.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                listView.resetState();
                // An activity reply before any home data ends the indicator without rendering.
                if(homeData == null) {
                    return;
                }
                try {
                    homeData.put("activity_new", activityNewList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                renderHomeData(homeData);
                break;
            case TaskType_Pushmsg_Remind_Num:
                int remindNum = json.optInt("data");
                // Only a positive count shows the badge; zero or a missing value hides it.
                if (remindNum > 0) {
                    pushNumber.setVisibility(View.VISIBLE);
                } else {
                    pushNumber.setVisibility(View.GONE);
                }
                break;
            case TaskType_Cart_count:
                ((TextView) rootView.findViewById(R.id.cart_number)).setText(json.optString("cart_count"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_header_address_select:
                // The popup opens at once; when the area list has not arrived yet, it is requested
                // here and the adapter is filled when the reply comes.
                if(areaList == null){       //加载地区
                    HashMap<String,Object> params = TaskParams.buildActivityAreaListParams();
                    TaskParams.getInstance(activity).executeTask(params,this);
                }
                RelativeLayout topView = (RelativeLayout) rootView.findViewById(R.id.rl_top);
                addressPopup.showAsDropDown(topView);
                break;
            case R.id.activity_header_qr:
                Intent intent = new Intent(activity, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice", true);
                // The scanner opens for a result, with a flag telling it to deliver its notice.
                startActivityForResult(intent, 1005);
                break;
            case R.id.activity_header_search:
                startActivity(new Intent(activity, DailySearchActivity.class));
                break;
            case R.id.btn_push:
                // With accountState 0 the message and cart buttons show the login dialog instead
                // of opening their screens.
                if (accountState == 0) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(activity, CommunityNewMessageActivity.class));
                }
                break;
            case R.id.btn_cart:
                if (accountState == 0) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(activity, ShoppingCartActivity.class));
                }
                break;

        }
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            case Event_Cart_Count:
                ((TextView) rootView.findViewById(R.id.cart_number)).setText(event.extra.toString());
                break;
            case Event_UpDate_Area:
                // Sets the area code from the event extra; a refresh then reloads every module for
                // it, when the list view exists.
                areaCode = event.extra.toString();
                if(listView != null) {
                    listView.startRefresh();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The push badge is refreshed on every resume, not only on pull-to-refresh.
        loadPushRemindNum();
        CalberioApp.defaultTabKey = "community_index";
        checkDebugFlags("community_index_id");
    }
}
