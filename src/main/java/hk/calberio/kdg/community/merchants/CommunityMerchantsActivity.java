/*
 * Shows one merchant channel's page, with a tab bar and a pager whose tabs come from a menu
 * returned by the server. onCreate reads the channel id from the extras or from a channeldetail
 * deep link. It then fires three requests (menu, cart count and channel data), and all replies
 * arrive in onTaskResult, told apart by task type. The menu reply builds the parallel titles and
 * fragments lists, then initTabs and initPager link the TabBarView and pager so that each selects
 * the other. The tab bar is held in a public static field, which onDestroy clears only while it
 * still refers to this activity's own view.
 */
package hk.calberio.kdg.community.merchants;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.ShoppingCartActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityMerchantsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The channel id comes from the id extra and stays null if neither the extra nor the deep link
     * supplies one.
     */
    private String channelId;

    private ScrollViewPager pager;
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;
    private TabBarView.TabAdapter tabAdapter;
    public static TabBarView tabBarView;


    private void readIntentExtras() {
        // For a channeldetail deep link, the channelid query parameter is copied into the id
        // extra, so the common path below reads it like a normal launch.
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("channeldetail")) {

            Uri uri = getIntent().getData();
            getIntent().putExtra("id", uri.getQueryParameter("channelid"));

            checkLockScreen();


        }
        channelId = getIntent().getStringExtra("id");
        TextView tvTitle = (TextView) findViewById(R.id.navbar_top_title);
        // The title starts from the name extra and is replaced when the channel data reply
        // arrives.
        tvTitle.setText(getIntent().getStringExtra("name"));

    }


    private void initPager() {
        // Copies the static tab bar into a local, so the listener keeps the bar that was present
        // when the pager was set up.
        final TabBarView bar = tabBarView;
        pager.setAdapter(new MerchantPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(0);
        // Swiping is disabled, so pages change only through tab selection.
        pager.setScrollble(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                bar.selectPosition(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initTabs() {
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        // The adapter reads titles lazily, so titles must be built before it is used, which
        // buildTabs ensures.
        tabAdapter = new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public View getView(int position, View view) {

                if (view == null) view = LayoutInflater.from(CommunityMerchantsActivity.this).inflate(R.layout.item_community_merchants_tab, null);

                TextView tv = (TextView) view.findViewById(R.id.tv_name);
                ImageView tab_img = (ImageView) view.findViewById(R.id.tab_img);
                View tab_line = view.findViewById(R.id.tab_line);
                tab_line.setVisibility(View.INVISIBLE);

                // Position 0 is the home tab and shows an icon instead of text. getView uses the
                // off icon and a hidden underline, while getSelectedView uses the on icon and
                // shows the underline.
                if (position == 0) {
                    tv.setVisibility(View.GONE);
                    tab_img.setVisibility(View.VISIBLE);
                    tab_img.setImageResource(R.drawable.icon_mer_home_off);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tab_img.setVisibility(View.GONE);
                    tv.setText(titles.get(position));
                }
                return view;
            }

            @Override
            public View getSelectedView(int position, View view) {
                if (view == null) view = LayoutInflater.from(CommunityMerchantsActivity.this).inflate(R.layout.item_community_merchants_tab, null);

                TextView tv = (TextView) view.findViewById(R.id.tv_name);
                ImageView tab_img = (ImageView) view.findViewById(R.id.tab_img);
                View tab_line = view.findViewById(R.id.tab_line);
                tab_line.setVisibility(View.VISIBLE);
                if (position == 0) {
                    tv.setVisibility(View.GONE);
                    tab_img.setVisibility(View.VISIBLE);
                    tab_img.setImageResource(R.drawable.icon_mer_home_on);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tab_img.setVisibility(View.GONE);
                    tv.setText(titles.get(position));
                }
                return view;
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }
        };
        tabBarView.setAdapter(tabAdapter);
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                pager.setCurrentItem(position);
            }
        });
        // Selects the home tab on open.
        tabBarView.selectPosition(0);
    }


    private void requestCartCount() {
        HashMap<String, Object> params = UserSession.buildCartCountParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestChannelData() {
        HashMap<String, Object> params = UserSession.getEShopChannelDataParams(channelId);
        UserSession.getInstance(activityContext).executeTask(params, this);
    }

    private void requestMenu() {
        // The loading dialog is shown only for the menu request, but onTaskResult removes it on
        // any reply. Whichever of the three replies comes first therefore dismisses it.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildEShopMenuParams(channelId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * The home tab is always first. Menu entries with a known code follow in server order, and
     * unknown codes are skipped, so titles and fragments stay index-aligned. Example: codes
     * [eshop, foo, article] give home, the eshop name and the article name, backed by three
     * fragments.
     */
    private void buildTabs(JSONObject jsonObject) {

        titles = new ArrayList<>();
        fragments = new ArrayList<>();
        titles.add("首頁");
        fragments.add(MerchantCommunityFragment.newInstance(channelId));

        JSONArray menu = jsonObject.optJSONArray("menu");
        // Without a "menu" array only the home entry is built.
        if (menu == null) menu = new JSONArray();

        for (int i = 0; i < menu.length(); i++) {
            JSONObject subData = menu.optJSONObject(i);
            switch (subData.optString("code")) {
                case "eshop":
                    titles.add(subData.optString("name"));

                    fragments.add(MerchantGoodsFragment.newInstanceWithChannel(MerchantGoodsFragment.PAGE_TYPE_MERCHANT, channelId));
                    break;
                case "curriculum":
                    titles.add(subData.optString("name"));

                    fragments.add(MerchantContentFragment.newInstance(MerchantContentFragment.PAGE_COURSE, channelId));
                    break;
                case "activity":
                    titles.add(subData.optString("name"));

                    fragments.add(MerchantContentFragment.newInstance(MerchantContentFragment.PAGE_ACTIVITY, channelId));
                    break;
                case "article":
                    titles.add(subData.optString("name"));
                    fragments.add(MerchantContentFragment.newInstance(MerchantContentFragment.PAGE_DAILY, channelId));
                    break;
                default:
                    break;
            }
        }

        // initTabs must run before initPager, because initPager copies the tabBarView that
        // initTabs assigns.
        initTabs();
        initPager();
    }


    private void initView() {
        useLoadingStyle = true;
        pager = (ScrollViewPager) findViewById(R.id.pager);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.btn_cart).setOnClickListener(this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskId, Object result) {
        super.onTaskResult(taskId, result);
        removeDialog(DIALOG_LOADING);
        // An Error result shows its message and stops, so no case below runs.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());

            return;
        }

        JSONObject jsonObject = null;
        // A result that is not a JSONObject leaves jsonObject null, and each case checks for that
        // before using it.
        if (result instanceof JSONObject)
            jsonObject = (JSONObject) result;

        switch (taskId) {

            case TaskType_V3_EShop_Memu:
                if (jsonObject != null) buildTabs(jsonObject);
                break;
            case TaskType_Cart_count:
                if (jsonObject != null) {
                    TextView cartNumber = (TextView) findViewById(R.id.cart_number);
                    cartNumber.setText(jsonObject.optString("cart_count"));
                }
                break;
            case TaskType_V3_EShop_Channel_Data:
                if (jsonObject != null && jsonObject.optJSONObject("channel") != null) {

                    TextView tvTitle = (TextView) findViewById(R.id.navbar_top_title);
                    tvTitle.setText(jsonObject.optJSONObject("channel").optString("name"));
                }
                break;
            default:
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.btn_cart) {
            // A userRole of 0 shows the login dialog instead of opening the cart.
            if (userRole == 0) {
                showLoginDialog();
            } else {
                startActivity(new Intent(this, ShoppingCartActivity.class));
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_merchants);
        readIntentExtras();
        initView();
        // The three replies may arrive in any order, since each case in onTaskResult updates a
        // separate part of the screen.
        requestMenu();
        requestCartCount();
        requestChannelData();
        trackEvent("", "", "click_channel", channelId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static field only when it still refers to this activity's own tab bar, so a
        // later instance's bar is left in place.
        if (tabBarView != null && tabBarView == findViewById(R.id.tabBarView)) tabBarView = null;
    }


    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);

        switch ((EventType) event.type) {
            case Event_Cart_Count:
                TextView tvCartNumber = (TextView) findViewById(R.id.cart_number);
                // Cart count events update the badge with the text of event.extra.
                tvCartNumber.setText(event.extra.toString());
                break;
            default:
        }

    }

    /**
     * Serves pages straight from the fragments list built in buildTabs. Page titles are empty
     * because the TabBarView draws the tab labels.
     */
    public class MerchantPagerAdapter extends FragmentStatePagerAdapter {

        public MerchantPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return "";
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


        // Pages are kept alive; an in-range position is never destroyed
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int pagesize = fragments.size();
            if (position > pagesize) {
                super.destroyItem(container, position, object);

            }
        }
    }
}
