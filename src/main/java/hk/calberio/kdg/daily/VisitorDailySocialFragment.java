/*
 * Builds a daily community screen: a pager holding a DailyHomeFragment and a DailyTopicFragment,
 * followed by one DailyArticleListFragment per tab the server sends, with a TabBarView kept in
 * step with the pager. onCreate creates the two fixed pages, then initView inflates the root,
 * shows a loading dialog and starts the daily-tags request, and loadSocialData requests the cart
 * count. Both answers arrive in onTaskResult: the tags response stores extraTabs and calls
 * setupTabs, which appends pages and attaches the adapter, while the cart response fills the
 * badge. Header buttons lead to the cart, search and QR scan, and onEventMainThread refreshes the
 * fixed lists or the badge.
 */
package hk.calberio.kdg.daily;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.bean.DailyConfig;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.eshop.ShoppingCartActivity;
import hk.calberio.kdg.widget.dialog.AwardDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class VisitorDailySocialFragment extends BaseFragment2 implements View.OnClickListener {
    TabBarView tabBar;
    ScrollViewPager pager;
    /**
     * Tabs from the list array of the daily-tags response. For each one, id picks its article
     * list, name is the label and off_color the selected colour. setupTabs replaces a missing
     * array with an empty one.
     */
    JSONArray extraTabs;
    DailyConfig dailyConfig;
    AwardDialog awardDialog;

    private RelativeLayout cartLayout;
    private TextView searchView;

    DailyHomeFragment dailyFragment;
    DailyTopicFragment interestFragment;
    /**
     * Pager pages in order: the two fixed fragments added in onCreate, then the extra tab pages
     * appended by setupTabs. The adapter reads both its pages and its count from this list.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Serves pages straight from the shared fragments list, so the count reflects everything
     * appended before the adapter is attached. Page titles are empty because the TabBarView draws
     * the labels.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter{
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        // keeps the pages alive instead of destroying them when swiping away
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(position > fragments.size()){
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * This overload adds the fragment's existing view to the pager itself and returns that
         * fragment as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fixed pages go in first so that setupTabs, which runs later from the tags response,
        // appends the server tabs after them.
        dailyFragment = new DailyHomeFragment();
        interestFragment = new DailyTopicFragment();
        fragments.add(dailyFragment);
        fragments.add(interestFragment);

        initView();
        loadSocialData();
        ((BaseActivity) activity).trackEvent("", "", "enter_daily","");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as the default tab again on each resume.
        CalberioApp.defaultTabKey = "community_daily";
    }

    /**
     * Runs when the tags response arrives. It adds one article-list page per extra tab, attaches a
     * new adapter, turns off pager swiping, and links the two views both ways: a tab click moves
     * the pager, and a page change reselects the tab.
     */
    private void setupTabs() {
        String[] tabArray = getResources().getStringArray(R.array.visitordaily_social_tabs);

        // A response without list still gives a working tab bar with only the fixed labels, since
        // getCount and createTabView both read extraTabs.
        if(extraTabs == null){
            extraTabs = new JSONArray();
        }


        for(int i = 0; i < extraTabs.length(); i++) {

            // Only the id is handed to the page; the tab bar below uses the name and colour.
            DailyArticleListFragment fragment =  DailyArticleListFragment.newInstance( extraTabs.optJSONObject(i)
                    .optString("id"));
            fragments.add(fragment);
        }
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(0);
        pager.setScrollble(false);
        tabBar = (TabBarView) rootView.findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getView(int position, View convertView) {
                return createTabView(position,convertView,false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position,convertView,true);
            }

            // fixed tabs come first, the server-provided tabs follow with their own colours
            @SuppressLint("NewApi")
            public View createTabView(int position, View convertView, boolean isSelected) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.tabcell_visitordaily_main, null);
                }
                TextView tv = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                ImageView iconView = (ImageView) ViewFinder.findCachedView(convertView, R.id.iv_icon);
                View view_line = ViewFinder.findCachedView(convertView,R.id.view_line);
                // Positions below the resource array length use the fixed labels and one fixed
                // selected colour. Later positions subtract that length to index extraTabs: with
                // two fixed labels, position 3 reads extraTabs entry 1 and, when selected, uses
                // its off_color for both the text and the underline.
                if(position < tabArray.length){
                    iconView.setVisibility(View.VISIBLE);
                    tv.setText(tabArray[position]);
                    if(isSelected){
                        tv.setTextColor(Color.parseColor("#64a5f4"));
                        view_line.setVisibility(View.VISIBLE);
                        view_line.setBackground(activity.getResources().getDrawable(getNavLineDrawable("#64a5f4")));
                    }else{
                        tv.setTextColor(Color.parseColor("#262626"));
                        view_line.setVisibility(View.INVISIBLE);
                    }
                }else{
                    tv.setText(extraTabs.optJSONObject(position - tabArray.length).optString("name"));
                    if(isSelected){
                        tv.setTextColor(Color.parseColor(extraTabs.optJSONObject(position - tabArray.length).optString("off_color")));
                        view_line.setBackground(activity.getResources().getDrawable(getNavLineDrawable(extraTabs.optJSONObject(position - tabArray.length).optString("off_color"))));
                        view_line.setVisibility(View.VISIBLE);
                    }else{
                        tv.setTextColor(Color.parseColor("#262626"));
                        view_line.setVisibility(View.INVISIBLE);
                    }
                }
                return convertView;
            }

            @Override
            public int getCount() {
                // The tab count is fixed labels plus extra tabs, so it matches the pager count
                // only while the resource array has one label per fixed fragment.
                return tabArray.length+extraTabs.length();
            }

            @Override
            public void onItemFocusChange(View view, boolean state) {
            }
        });


        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                pager.setCurrentItem(position);
            }
        });
        // Selecting tab 0 here matches setCurrentItem(0) above, because the page listener is
        // registered afterwards and only reports later changes.
        tabBar.selectPosition(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                tabBar.selectPosition(position);
            }
        });
    }

    /**
     * The cart-count result fills cart_number in onTaskResult.
     */
    private void loadSocialData() {
        HashMap<String,Object> params = UserSession.buildCartCountParams();
        UserSession.getInstance(activity).executeTask(params, this);

    }

    /**
     * Builds a statement dialog 260dp wide and centred, which closes on an outside tap or on its
     * confirm button. Its window size is set after show.
     */
    private void showStatementDialog(){
        final Dialog dialog = new Dialog(activity, R.style.AwardDialog);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_daily_statement, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        AndroidUtils.setDialogWindowParams(dialog, activity, DensityUtils.dipToPx(activity,260), Gravity.CENTER);

        contentView.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void initView(){
        // The root is inflated and the tags request starts before the views are found, so the
        // loading dialog covers the wait until onTaskResult.
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_visitordaily_social_index, null);
        ((BaseActivity)activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
        HashMap<String,Object> params = UserSession.buildDailyTagsParams(false,false);
        UserSession.getInstance(activity).executeTask(params, this);
        pager = (ScrollViewPager) rootView.findViewById(R.id.pager);

        TextView title = (TextView) rootView.findViewById(R.id.title1_tv);
        title.setText(R.string.community_daily);

        rootView.findViewById(R.id.activity_header_address_select).setVisibility(View.GONE);


        rootView.findViewById(R.id.btn_cart).setOnClickListener(this);
        rootView.findViewById(R.id.activity_header_search).setOnClickListener(this);
        rootView.findViewById(R.id.title_layout).setOnClickListener(this);
        // User types 1 and 2 get no QR button; every other type sees it, with its clicks routed to
        // onClick.
        if(UserSession.getInstance(activity).getUserType() == 1 || UserSession.getInstance(activity).getUserType() == 2){
            rootView.findViewById(R.id.activity_header_qr).setVisibility(View.GONE);
        }else{
            rootView.findViewById(R.id.activity_header_qr).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.activity_header_qr).setOnClickListener(this);
        }
        dailyConfig = UserSession.getInstance(activity).getDailyConfig();
        // For user type 5 the tip about binding a student is offered. firstLimit is cleared and
        // saved before the dialog shows, so it does not reappear even if the dialog is dismissed.
        // Choice 0 closes the dialog, while choice 1 opens ParentRegisterActivity with type_tag 5
        // and leaves the dialog open.
        if(UserSession.getInstance(activity).getUserType() == 5){
            int uID = UserSession.getInstance(activity).getLoginUserId();
            FirstUse firstUse = new AppPrefsCache().getFirstUse(activity, uID);
            // the bind-student tip is shown only once per user
            if(firstUse.firstLimit){
                firstUse.firstLimit = false;
                new AppPrefsCache().saveFirstUse(activity, firstUse);
                awardDialog = new AwardDialog(activity,
                        R.layout.visitor_bindstudent_tip);
                awardDialog.setCanceledOnTouchOutside(false);
                awardDialog.setChoiceListener(new AwardDialog.OnChoiceListener() {

                    @Override
                    public void onClick(String selection) {

                        switch (selection) {
                            case "0":
                                if (awardDialog != null) {
                                    awardDialog.dismiss();
                                }
                                break;
                            case "1":
                                Intent intent = new Intent(activity, ParentRegisterActivity.class);
                                intent.putExtra("type_tag",5);
                                intent.putExtra("title", getString(R.string.bind_add_child_account));
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                });
                awardDialog.showCentered();
            }
        }else if((dailyConfig.isHasDaily() || dailyConfig.isHasDailyInterested()) && !dailyConfig.isHasTags()){
            Intent intent = new Intent(activity, DailyInterestSelectActivity.class);
            startActivity(intent);
            return;
        }

        cartLayout = (RelativeLayout) rootView.findViewById(R.id.btn_cart);
        searchView = (TextView) rootView.findViewById(R.id.activity_header_search);
        // With accountState 2 the cart button is hidden and the search view is pinned to the
        // parent's right edge.
        if (accountState == 2) {
            cartLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            searchView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onTaskResult( ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType,  result);
        // Results that arrive after the fragment has lost its activity are dropped.
        if (activity == null) {
            return;
        }
        switch(taskType) {
            // Only the tags request opened the loading dialog, so only that result closes it. This
            // happens before the error check, so a failed request still closes it.
            case TaskType_GetDailyTagsParams:
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                break;
        }
        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
            return;
        }
        JSONObject retObj = null;
        if (result instanceof JSONObject) {
            retObj = (JSONObject)result;
        }
        switch(taskType) {
            case TaskType_GetDailyTagsParams:
                // setupTabs runs once per tags response and appends to fragments each time.
                extraTabs = retObj.optJSONArray("list");
                setupTabs();
                break;

            case TaskType_Cart_count:
                if (retObj != null) {
                    TextView cartMum = (TextView)  rootView.findViewById(R.id.cart_number);
                    // The badge shows cart_count exactly as the response sends it, as a string.
                    String cart = retObj.optString("cart_count");
                    cartMum.setText(cart);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cart:
                // With accountState 0 a cart tap asks the user to log in instead of opening the
                // cart.
                if(accountState == 0){
                    showLoginDialog();
                }else{
                    startActivity(new Intent(activity,ShoppingCartActivity.class));
                }
                break;
            case R.id.activity_header_search:
                startActivity(new Intent(activity,DailySearchActivity.class));
                break;
            case R.id.activity_header_qr:
                // The scanner starts for a result with request code 1005, and getNotice set to
                // true in its extras.
                Intent to = new Intent(activity, MipcaActivityCapture.class);
                to.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                to.putExtra("getNotice",true);
                startActivityForResult(to, 1005);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        // Tag or record updates restart refreshing in the lists of both fixed pages, and a
        // cart-count event writes its extra straight into the badge.
        if(event.type == EventType.Event_Tags ||
                event.type == EventType.Event_Update_Record){
            dailyFragment.listView.startRefresh();
            interestFragment.listView.startRefresh();
        }
        if(event.type == EventType.Event_Cart_Count){
            TextView cartMum = (TextView) rootView.findViewById(R.id.cart_number);
            cartMum.setText(event.extra.toString());
        }
    }

}
