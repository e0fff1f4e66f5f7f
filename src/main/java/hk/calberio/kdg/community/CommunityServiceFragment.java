/*
 * Shows the community plaza screen: a header with area picker, cart, search and QR buttons, above
 * a pager of list pages driven by two tab bars. Creation shows a loading dialog and requests the
 * menu. The menu reply builds the page, title and icon lists, and only then are the area popup,
 * pager and tab bars built and the area list and cart count fetched. Picking an area updates the
 * static areaCode and areaName and posts an event, whose handler refetches the area list and tells
 * child pages the area changed. The pager and both bars keep their selections in step, and each
 * page change sets CalberioApp.defaultTabKey and may log a tracking event.
 */
package hk.calberio.kdg.community;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.CustomPopupWindow;
import com.prirario.widget.TabBarView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.adapter.AddressPopupAdapter;
import hk.calberio.kdg.daily.DailySearchActivity;
import hk.calberio.kdg.eshop.ShoppingCartActivity;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header buttons, and as
 * CommunityListFragment.OnItemClickListener so child pages can switch the visible tab bar through
 * onItemClick2.
 */
public class CommunityServiceFragment extends BaseFragment2
        implements View.OnClickListener, CommunityListFragment.OnItemClickListener {
    /**
     * Shown only by requestMenu but dismissed at the start of every task result, whatever its
     * type.
     */
    private LoadingDialog loadingDialog;
    private ScrollViewPager viewPager;
    private TextView titleText;
    private TextView addressText;
    private RelativeLayout cartLayout;
    private TextView searchText;
    private ImageView qrImage;

    private CustomPopupWindow addressPopup;

    private GridView addressGrid;
    private AddressPopupAdapter addressAdapter;

    /**
     * Entries from the last area-list reply, read for "code" and "name_zh"; the entry matching
     * areaCode gets "selected" set to true, and popup positions index into this array.
     */
    private JSONArray areaList;

    /**
     * Static, so each run of initTabBars overwrites the shared reference seen by every instance
     * and by other classes.
     */
    public static TabBarView topTabBar;
    private TabBarView.TabAdapter topTabAdapter;
    public static TabBarView bottomTabBar;
    private TabBarView.TabAdapter bottomTabAdapter;

    /**
     * Shared current area, empty until applyMenu runs; set from the user's base region, from a
     * popup pick, from Event_UpDate_Area, or from the first area when the list has no match.
     */
    public static String areaCode = "";
    public static String areaName = "";

    /**
     * Filled in applyMenu: titles and both icon lists always hold one more entry than fragments,
     * the trailing filter tab, which has no pager page.
     */
    private ArrayList<String> titles;
    private ArrayList<Fragment> fragments;
    private ArrayList<Integer> normalIcons;
    private ArrayList<Integer> selectedIcons;


    /**
     * Built in applyMenu; onTaskResult only passes the area list to addressAdapter once it exists,
     * so a reply that arrives before this runs leaves the grid without items.
     */
    private void initAddressPopup(){
        LinearLayout popLayout = (LinearLayout) View.inflate(activity, R.layout.function_community_address_grid, null);
        addressGrid = (GridView)popLayout.findViewById(R.id.grid_view);
        addressAdapter = new AddressPopupAdapter(activity);
        addressGrid.setAdapter(addressAdapter);
        addressAdapter.setOnItemClickListener(new AddressPopupAdapter.OnPopupItemClickListener() {
            @Override
            public void onItemClick(int position) {
                addressPopup.dismiss();
                // The position indexes areaList because onTaskResult hands the adapter that same
                // array; the static fields are written before the event is posted, so handlers
                // that read them see the new area.
                areaName = areaList.optJSONObject(position).optString("name_zh");
                areaCode = areaList.optJSONObject(position).optString("code");
                addressText.setText(areaName);
                //传选择的地区
                EventBus.getDefault().post(new EventMessage(EventType.Event_UpDate_Area,areaCode));
            }
        });

        addressPopup = new CustomPopupWindow(
                popLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 设置PopupWindow的背景
        addressPopup.setFocusable(true); //设置PopupWindow可获得焦点
        // Setting a background, even a transparent one, together with focus and outside touch lets
        // a tap outside the popup dismiss it; the view_null region dismisses it for taps inside
        // the layout.
        ColorDrawable dw = new ColorDrawable(0x00000000); // 实例化一个透明的ColorDrawable
        addressPopup.setBackgroundDrawable(dw);
        addressPopup.setOutsideTouchable(true); //设置非PopupWindow区域可触摸
        popLayout.findViewById(R.id.view_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressPopup.dismiss();
            }
        });
    }

    private void initViewPager() {
        viewPager.setAdapter(new CommunityPagerAdapter(getChildFragmentManager()));
        // Swiping is off, so pages change only through the tab bars, setCurrentPage or the saved
        // sub-index in applyMenu.
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Guarded because the lists exist only after applyMenu; the cast holds since
                // applyMenu adds only CommunityListFragment pages. The home page only sets the tab
                // key, while the other three also check debug flags and log an entry event.
                if (fragments!=null && fragments.size()>0) {
                    switch (((CommunityListFragment) fragments.get(position)).getPageType()) {
                        case CommunityListFragment.TYPE_HOME:
                            //广场-推荐
                            CalberioApp.defaultTabKey = "community_plaza_recommend";
                            break;
                        case CommunityListFragment.TYPE_HOT:
                            //广场-商品
                            CalberioApp.defaultTabKey = "community_plaza_goods";
                            checkDebugFlags("community_plaza_goods_index");
                            ((BaseActivity) activity).trackEvent("", "", "enter_plaza_goods", "");
                            break;
                        case CommunityListFragment.TYPE_ACTIVITY:
                            //广场-活动
                            CalberioApp.defaultTabKey = "community_plaza_activity";
                            checkDebugFlags("community_plaza_activity_index");
                            ((BaseActivity) activity).trackEvent("", "", "enter_plaza_activity", "");
                            break;
                        case CommunityListFragment.TYPE_COURSE:
                            //广场-课程
                            CalberioApp.defaultTabKey = "community_plaza_course";
                            checkDebugFlags("community_plaza_course_index");
                            ((BaseActivity) activity).trackEvent("", "", "enter_plaza_curriculum", "");
                            break;
                    }
                }
                // Both bars follow the pager, so the hidden bar shows the right tab when
                // onItemClick2 reveals it.
                topTabBar.selectPosition(position);
                bottomTabBar.selectPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Both bars read the same titles and icon lists; the top bar shows icons and edge separators,
     * the bottom bar text only. Each bar's selection moves the pager and mirrors itself on the
     * other bar.
     */
    private void initTabBars() {
        topTabBar = rootView.findViewById(R.id.tabBarView);
        bottomTabBar = rootView.findViewById(R.id.tabBarView2);
        topTabAdapter = new TabBarView.TabAdapter() {
            @Override
            public View getView(int position, View convertView) {
                // A recycled view may carry the state of another position, so every image, text
                // and visibility is set again on each call.
                if (convertView == null){
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = convertView.findViewById(R.id.tab_img);
                TextView txt = convertView.findViewById(R.id.tab_name);
                img.setImageResource(normalIcons.get(position));
                txt.setText(titles.get(position));
                convertView.findViewById(R.id.tab_line).setVisibility(View.INVISIBLE);
                // Only the first tab shows right_line and only the last shows left_line; with a
                // single title both show.
                if (position == 0){
                    convertView.findViewById(R.id.right_line).setVisibility(View.VISIBLE);
                }else {
                    convertView.findViewById(R.id.right_line).setVisibility(View.GONE);
                }
                if (position == titles.size() -1){
                    convertView.findViewById(R.id.left_line).setVisibility(View.VISIBLE);
                }else {
                    convertView.findViewById(R.id.left_line).setVisibility(View.GONE);
                }
                return convertView;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                if (convertView == null){
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = convertView.findViewById(R.id.tab_img);
                TextView txt = convertView.findViewById(R.id.tab_name);
                img.setImageResource(selectedIcons.get(position));
                txt.setText(titles.get(position));
                // The selected view shows tab_line; the unselected one sets it INVISIBLE, which
                // keeps its layout space, rather than GONE.
                convertView.findViewById(R.id.tab_line).setVisibility(View.VISIBLE);
                if (position == 0){
                    convertView.findViewById(R.id.right_line).setVisibility(View.VISIBLE);
                }else {
                    convertView.findViewById(R.id.right_line).setVisibility(View.GONE);
                }
                if (position == titles.size() -1){
                    convertView.findViewById(R.id.left_line).setVisibility(View.VISIBLE);
                }else {
                    convertView.findViewById(R.id.left_line).setVisibility(View.GONE);
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }
        };

        bottomTabBar = rootView.findViewById(R.id.tabBarView2);
        bottomTabAdapter = new TabBarView.TabAdapter() {
            @Override
            public View getView(int position, View convertView) {
                if (convertView == null){
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = convertView.findViewById(R.id.tab_img);
                TextView txt = convertView.findViewById(R.id.tab_name);
                img.setImageResource(normalIcons.get(position));
                txt.setText(titles.get(position));
                convertView.findViewById(R.id.tab_line).setVisibility(View.INVISIBLE);
                // The bottom bar hides the icon in both states, so its tabs show only the title
                // and the selection line.
                img.setVisibility(View.GONE);
                return convertView;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                if (convertView == null){
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = convertView.findViewById(R.id.tab_img);
                TextView txt = convertView.findViewById(R.id.tab_name);
                img.setImageResource(selectedIcons.get(position));
                txt.setText(titles.get(position));
                convertView.findViewById(R.id.tab_line).setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);
                return convertView;
            }

            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }
        };

        // Both bars get the same listener through setmLastOnClickListener, and it opens
        // SelectInterestActivity.
        topTabBar.setmLastOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择兴趣
                Intent intent = new Intent(activity, SelectInterestActivity.class);
                startActivity(intent);
            }
        });

        bottomTabBar.setmLastOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择兴趣
                Intent intent = new Intent(activity, SelectInterestActivity.class);
                startActivity(intent);
            }
        });

        topTabBar.setAdapter(topTabAdapter);
        bottomTabBar.setAdapter(bottomTabAdapter);
        // Selecting on either bar moves the pager and selects the same position on the other bar;
        // onPageSelected then selects it on both again.
        topTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                viewPager.setCurrentItem(position);
                bottomTabBar.selectPosition(position);
            }
        });
        bottomTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                viewPager.setCurrentItem(position);
                topTabBar.selectPosition(position);
            }
        });
        // Starts both bars on the recommend tab to match pager page 0.
        topTabBar.selectPosition(0);
        bottomTabBar.selectPosition(0);
    }

    /**
     * The reply arrives in onTaskResult under TaskOrMethod_Activity_Area_List, where the current
     * area is matched and marked.
     */
    private void requestAreaList() {
        HashMap<String, Object> hashMap = TaskParams.buildActivityAreaListParams();
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }
    /**
     * The reply arrives in onTaskResult under TaskType_Cart_count and sets the cart badge.
     */
    private void requestCartCount() {
        HashMap<String, Object> hashMap = TaskParams.buildCartCountParams();
        TaskParams.getInstance(activity).executeTask(hashMap, this);
    }

    private void requestMenu() {
        // The dialog opened here is closed by whichever task result arrives first.
        this.loadingDialog.show();
        TaskParams.getInstance(activity).executeTask(TaskParams.getCommunityMenuParams(), this);
    }

    /**
     * Runs on the menu reply and builds the screen: it resolves areaCode, fills the parallel
     * lists, then creates the popup, pager and tab bars that read them, and restores the sub-page
     * MainActivity asked for.
     */
    private void applyMenu(JSONObject response) {
        JSONObject userInfo = TaskParams.getInstance(activity).getInfo();
        JSONObject area = null;
        if (userInfo != null && userInfo.optJSONObject("user")!=null){
            area = userInfo.optJSONObject("user").optJSONObject("base_region");
        }

        // With no user base_region the code falls back to "0001"; if the area list later has no
        // entry with that code, onTaskResult switches to the first area.
        if (area==null){
            areaCode = "0001";
        }else {
            areaCode = area.optString("code");
        }

        JSONArray menus = response.optJSONArray("menu");
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
        normalIcons = new ArrayList<>();
        selectedIcons = new ArrayList<>();

        fragments.add(CommunityListFragment.newInstance(CommunityListFragment.TYPE_HOME, this));
        titles.add(getString(R.string.community_service_recommend));
        normalIcons.add(R.drawable.icon_home_off);
        selectedIcons.add(R.drawable.icon_home_on);

        // Example: menu [{code:"eshop",name:"Shop"},{code:"news"},{code:"activity",name:"Events"}]
        // gives pages HOME, HOT, ACTIVITY and titles recommend, Shop, Events, filter; unknown
        // codes are skipped and the reply's order is kept.
        if (menus != null && menus.length() > 0) {
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menu = menus.optJSONObject(i);
                switch (menu.optString("code")) {
                    case "activity":
                        titles.add(menu.optString("name"));
                        fragments.add(CommunityListFragment.newInstance(CommunityListFragment.TYPE_ACTIVITY, this));
                        normalIcons.add(R.drawable.icon_active_off);
                        selectedIcons.add(R.drawable.icon_active_on);
                        break;
                    case "eshop":
                        titles.add(menu.optString("name"));
                        fragments.add(CommunityListFragment.newInstance(CommunityListFragment.TYPE_HOT, this));
                        normalIcons.add(R.drawable.icon_store_off);
                        selectedIcons.add(R.drawable.icon_store_on);
                        break;
                    case "curriculum":
                        titles.add(menu.optString("name"));
                        fragments.add(CommunityListFragment.newInstance(CommunityListFragment.TYPE_COURSE, this));
                        normalIcons.add(R.drawable.icon_couse_off);
                        selectedIcons.add(R.drawable.icon_couse_on);
                        break;
                }
            }
        }
        // The filter tab gets a title and icons but no fragment, so the bars have one more tab
        // than the pager has pages.
        titles.add(getString(R.string.filter));
        normalIcons.add(R.drawable.icon_filter_off);
        selectedIcons.add(R.drawable.icon_filter_on);
        // The lists must be complete before initViewPager and initTabBars, since their adapters
        // read sizes and entries from them.
        requestAreaList();
        requestCartCount();
        initAddressPopup();
        initViewPager();
        initTabBars();
        //获取点击Tab带过来的Index
        if (((MainActivity)activity).selectedSubIndex < fragments.size()){
            viewPager.setCurrentItem(((MainActivity)activity).selectedSubIndex);
        }
        ((MainActivity)activity).setSelectedSubIndex(0);
    }

    private void initView() {
        rootView.findViewById(R.id.title_layout).setVisibility(View.GONE);
        String[] TabNames = getResources().getStringArray(R.array.mainbar_social_names);
        ((TextView) rootView.findViewById(R.id.title_tv)).setText(TabNames[1]);

        addressText = rootView.findViewById(R.id.activity_header_address_select);
        addressText.setOnClickListener(this);
        cartLayout = rootView.findViewById(R.id.btn_cart);
        cartLayout.setOnClickListener(this);
        searchText = rootView.findViewById(R.id.activity_header_search);
        searchText.setOnClickListener(this);
        qrImage = rootView.findViewById(R.id.activity_header_qr);
        qrImage.setOnClickListener(this);
        // accountState 1 or 2 hides the QR button; state 2 also hides the cart and aligns search
        // to the parent's right edge in its place.
        if (accountState==1 || accountState==2){
            qrImage.setVisibility(View.GONE);
        }else {
            qrImage.setVisibility(View.VISIBLE);
        }

        titleText = rootView.findViewById(R.id.title_tv);
        viewPager = rootView.findViewById(R.id.pager);
        titleText.setVisibility(View.VISIBLE);

        loadingDialog = new LoadingDialog(activity);
        // The back key can close the dialog but touches outside it cannot.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        if( accountState==2){
            cartLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchText.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            searchText.setLayoutParams(params);
        }
    }

    /**
     * Serves the prebuilt fragments list, so its count leaves out the filter tab.
     */
    public class CommunityPagerAdapter extends FragmentStatePagerAdapter {
        public CommunityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // super.destroyItem runs only for a position above the list size, so pages inside the
            // list are not removed when they leave the pager's window.
            if (position > fragments.size()) {
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty because the tab bars show the labels.
            return "";
        }
    }

    /**
     * Needs initView to have set viewPager; before applyMenu gives the pager its adapter, the call
     * has no effect.
     */
    public void setCurrentPage(int number) {
        viewPager.setCurrentItem(number);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        loadingDialog.dismiss();
        // An Error result only shows its message; a result that isn't a JSONObject leaves data
        // null, so every case below skips it.
        if (result instanceof Error) {
            String err = ((Error) result).getMessage();
            showMessage(err);
        }else{
            JSONObject data = null;
            if (result instanceof JSONObject){
                data = (JSONObject) result;
            }
            switch (type){
                case TaskType_V3_Community_Menu:
                    if (data!=null){
                        applyMenu((JSONObject) result);
                    }
                    break;
                case TaskType_Cart_count:
                    if (data!=null){
                        ((TextView) rootView.findViewById(R.id.cart_number)).setText(data.optString("cart_count"));
                    }
                    break;
                case TaskOrMethod_Activity_Area_List:
                    if (data!=null){
                        // Each entry whose code equals areaCode is marked selected and shown; if
                        // several match, the last one's name stays.
                        areaList = data.optJSONArray("data");
                        if (areaList!=null && areaList.length()>0){
                            boolean selected = false;
                            for (int i=0;i<areaList.length();i++){
                                if (areaList.optJSONObject(i).optString("code").equals(areaCode)){
                                    selected = true;
                                    try {
                                        areaList.optJSONObject(i).put("selected",true);
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                    areaName = areaList.optJSONObject(i).optString("name_zh");
                                    addressText.setText(areaName);
                                }
                            }

                            // Example: areaCode "0001" with no matching entry makes the first
                            // entry's code and name current and marks that entry selected.
                            if (!selected){
                                //未匹配到当前地区时默认第一个
                                try {
                                    areaCode = areaList.optJSONObject(0).optString("code");
                                    areaName = areaList.optJSONObject(0).optString("name_zh");
                                    addressText.setText(areaName);
                                    areaList.optJSONObject(0).put("selected",true);
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                            //数据更新
                            if (addressAdapter!=null){
                                addressAdapter.setItems(areaList);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick2(int tab) {
        // 4 shows the top bar and hides the bottom one, 3 does the reverse, and any other value
        // changes nothing; both bars track the same position, so the revealed bar already shows
        // the current tab.
        if (tab==4){
            topTabBar.setVisibility(View.VISIBLE);
            bottomTabBar.setVisibility(View.GONE);
        }else if (tab==3){
            topTabBar.setVisibility(View.GONE);
            bottomTabBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cart:
                // accountState 0 gets the login dialog instead of the cart.
                if(accountState == 0){
                    showLoginDialog();
                }else{
                    //购物车
                    Intent intent1 = new Intent(activity, ShoppingCartActivity.class);
                    startActivity(intent1);
                }
                break;
            case R.id.activity_header_address_select:
                // If no area list has arrived yet, it is requested again; the popup opens at once
                // and its grid fills when the reply calls setItems.
                if (areaList==null){
                    HashMap<String, Object> param = TaskParams.buildActivityAreaListParams();
                    TaskParams.getInstance(activity).executeTask(param, this);
                }
                //地址popup
                RelativeLayout header = rootView.findViewById(R.id.rl_top);
                // The popup exists only after applyMenu, so a tap before the menu reply only sends
                // the request.
                if (addressPopup != null) {
                    addressPopup.showAsDropDown(header);
                }
                break;
            case R.id.activity_header_search:
                //搜索
                Intent intent = new Intent(activity, DailySearchActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_header_qr:
                // Opens the scanner with CLEAR_TOP and the getNotice extra under request code
                // 1005.
                Intent it = new Intent(activity, MipcaActivityCapture.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("getNotice",true);
                startActivityForResult(it, 1005);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is built in onCreate, so initView and requestMenu run once per fragment
        // instance; defaultTabKey starts on the recommend key to match page 0.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_service, null);
        initView();

        requestMenu();
        CalberioApp.defaultTabKey = "community_plaza_recommend";
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch ((EventType) msg.type) {
            case Event_Cart_Count:
                ((TextView) rootView.findViewById(R.id.cart_number)).setText(msg.extra.toString());
                break;
            case Event_UpDate_Area:
                areaCode = msg.extra.toString();
                //地区改变后刷新地区列表
                requestAreaList();
                //通知子Fragment地区改变
                EventBus.getDefault().post(new EventMessage(EventType.Event_Change_Area));
                break;
        }
    }

    @Override
    public void onResume() {
        // Reapplies the tab key and entry event for the current page when the screen returns, but
        // without checkDebugFlags; the guard skips this until the menu has built the pages.
        super.onResume();
        if (viewPager!=null && fragments!=null && fragments.size()>0){
            switch (((CommunityListFragment) fragments.get(viewPager.getCurrentItem())).getPageType()) {
                case CommunityListFragment.TYPE_HOME:
                    //广场-推荐
                    CalberioApp.defaultTabKey = "community_plaza_recommend";
                    break;
                case CommunityListFragment.TYPE_HOT:
                    //广场-商品
                    CalberioApp.defaultTabKey = "community_plaza_goods";
                    ((BaseActivity) activity).trackEvent("", "", "enter_plaza_goods", "");
                    break;
                case CommunityListFragment.TYPE_ACTIVITY:
                    //广场-活动
                    CalberioApp.defaultTabKey = "community_plaza_activity";
                    ((BaseActivity) activity).trackEvent("", "", "enter_plaza_activity", "");
                    break;
                case CommunityListFragment.TYPE_COURSE:
                    //广场-课程
                    CalberioApp.defaultTabKey = "community_plaza_course";
                    ((BaseActivity) activity).trackEvent("", "", "enter_plaza_curriculum", "");
                    break;
            }
        }
    }
}
