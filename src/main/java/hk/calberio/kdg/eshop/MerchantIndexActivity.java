/*
 * Shows one merchant's shop page: a looping banner of cover images, a tab bar of goods categories
 * with an "all" tab, and a list with one goods section per category, plus a cart counter. onCreate
 * first copies the query parameters of a deep-link URI into intent extras, so every later step
 * reads intent extras the same way. It then checks the user role and, for permitted roles, builds
 * the views before starting the merchant and cart-count requests. Both requests answer in
 * onTaskResult, which fills the banner, stores goodsTypes, rebuilds the tabs and shows all
 * categories. The tab bar, filterGoods and CategoryAdapter all share the goodsTypes array.
 */
package hk.calberio.kdg.eshop;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.widget.AutoPlayGallery;
import com.prirario.widget.StaticListView;
import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.widget.EShopGoodsGridCell;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantIndexActivity extends BaseActivity implements View.OnClickListener{
    private AutoPlayGallery bannerGallery;
    private TabBarView tabBar;
    /**
     * Category objects from the merchant response, each with an "id", a "name" and a "goods"
     * array; the tab labels and list filtering both index into it.
     */
    private JSONArray goodsTypes;
    private StaticListView goodsList;
    private CategoryAdapter goodsAdapter;
    private LinearLayout contentLayout;
    /**
     * Tab labels: index 0 is the "all" label and index i is the name of goodsTypes[i-1], so the
     * array is always one longer than goodsTypes.
     */
    private String[] categoryNames;
    private TextView cartCountView;
    private boolean isQrNotice = false;

    /**
     * A null or empty image array hides the gallery; otherwise the banner height is scaled to the
     * screen width at a 375:170 ratio.
     */
    private void setupBanner(final JSONArray coverImages) {
        bannerGallery = (AutoPlayGallery) findViewById(R.id.gallery_banner);
        if(coverImages!=null && coverImages.length() != 0) {
            bannerGallery.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams bannerParams = (LinearLayout.LayoutParams) bannerGallery.getLayoutParams();
            int screenWidth = (getWindow().getWindowManager().getDefaultDisplay().getWidth());
            // Integer math, e.g. a 1080-pixel-wide screen gives 1080 * 170 / 375 = 489 pixels.
            int heightBan = screenWidth * 170 / 375;
            bannerParams.height = heightBan;
            bannerParams.width = bannerParams.MATCH_PARENT;
            bannerGallery.setLayoutParams(bannerParams);
            bannerGallery.setAdapter(new BaseAdapter(this) {

                @Override
                public int getCount() {
                    // Reports a huge count so the gallery can keep scrolling forward; getItem maps
                    // each position back onto the real images.
                    return (coverImages == null || coverImages.length() == 0) ? 0 : Integer.MAX_VALUE;
                }

                @Override
                public Object getItem(int position) {
                    JSONObject banner;
                    // Positions past the end wrap around, e.g. with 3 images position 7 gives 7 %
                    // 3 = image 1.
                    if (position < coverImages.length()) {
                        banner = coverImages.optJSONObject(position);
                    } else {
                        banner = coverImages.optJSONObject(position % coverImages.length());
                    }
                    return banner;
                }

                @TargetApi(21)
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // The indicator dots are added only when a cell is first inflated, so a reused
                    // cell keeps its dots and they are not added twice.
                    if(convertView == null) {
                        convertView = View.inflate(MerchantIndexActivity.this, R.layout.daily_banner_item, null);

                        LinearLayout ll= (LinearLayout)convertView.findViewById(R.id.banner_ll);

                        for (int i=0; i<coverImages.length(); i++){
                            View view= new View(MerchantIndexActivity.this);
                            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(30, 10);
                            layoutParam.setMargins(20, 0, 0,0);
                            // Each dot's view id is its image index, so the lookups below can find
                            // the dot for an index with findViewById.
                            view.setId(i);
                            view.setLayoutParams(layoutParam);
                            view.setBackground(getResources().getDrawable(R.drawable.banner_dot_off));
                            ll.addView(view);
                        }
                    }

                    final JSONObject banner = (JSONObject) getItem(position);
                    if (banner != null) {


                        // Resets every dot to off, then turns on only the dot of the current
                        // image, using the same wrap-around index as getItem.
                        for (int i=0; i<coverImages.length(); i++){
                            convertView.findViewById(i).setBackground(getResources().getDrawable(R.drawable.banner_dot_off));
                        }
                        if(position < coverImages.length()) {
                            View view= convertView.findViewById(position);
                            view.setBackground(getResources().getDrawable(R.drawable.banner_dot_on));
                        }else{
                            View view= convertView.findViewById(position % coverImages.length());
                            view.setBackground(getResources().getDrawable(R.drawable.banner_dot_on));
                        }

                        ((TextView)convertView.findViewById(R.id.banner_tv)).setText("");
                        ImageView iv = (ImageView) convertView.findViewById(R.id.banner_iv);
                        // The image is sized to the screen width and the banner height computed
                        // above, so it fills the gallery cell.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, heightBan);
                        iv.setLayoutParams(layoutParams);
                        ImageLoaderHelper.displayByType(banner.optString("img"), iv, R.drawable.bg_default);
                    }
                    return convertView;
                }
            });
        }else{
            bannerGallery.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the tab labels from goodsTypes, treating null as an empty list so that only the
     * "all" tab remains. The adapter is attached on the first call only; later calls rebuild the
     * existing tab bar.
     */
    private void setupTabBar() {
        if(goodsTypes == null) {
            goodsTypes = new JSONArray();
        }
        categoryNames = new String[goodsTypes.length() + 1];

        for(int i=0; i<goodsTypes.length()+1; i++){
            if(i==0){
                categoryNames[0] = getString(R.string.eshop_all);
            }else{
                categoryNames[i] = goodsTypes.optJSONObject(i-1).optString("name");
            }
        }

        if(tabBar == null) {
            tabBar = (TabBarView) findViewById(R.id.school_mer_tabbar);
            tabBar.setAdapter(new TabBarView.TabAdapter() {

                @Override
                public View getView(int position, View convertView) {
                    return createTabView(position, convertView, false);
                }

                @Override
                public View getSelectedView(int position, View convertView) {
                    return createTabView(position, convertView, true);
                }

                @Override
                public int getCount() {
                    return categoryNames.length;
                }

                // Shared by the normal and selected tab views; only the selected tab shows its
                // underline and uses the highlight color.
                public View createTabView(int position, View convertView, boolean isSelected) {
                    if(convertView == null) {
                        convertView = View.inflate(activityContext, R.layout.tab_cell_merchant, null);
                    }
                    TextView tvName = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                    tvName.setText(categoryNames[position]);
                    View viewLine = ViewFinder.findCachedView(convertView, R.id.view_line);
                    if(isSelected) {
                        viewLine.setVisibility(View.VISIBLE);
                        tvName.setTextColor(Color.parseColor("#78AF0F"));
                    } else {
                        viewLine.setVisibility(View.INVISIBLE);
                        tvName.setTextColor(Color.parseColor("#282828"));
                    }
                    return convertView;
                }

                @Override
                public void onItemFocusChange(View convertView, boolean hasFocus) {

                }
            });
            // Tab clicks go to onTabSelected, which turns the tab position into a category id.
            tabBar.setOnItemClickListener(this::onTabSelected);
        } else {
            // Any exception from selecting position 1 is printed and ignored, so rebuild still
            // runs.
            try {tabBar.selectPosition(1);}catch (Exception e){e.printStackTrace();}
            tabBar.rebuild();
        }
        // Both paths finish with the "all" tab selected.
        tabBar.selectPosition(0);
    }

    /**
     * Position 0 is "all" and becomes id 0; position i becomes the id of goodsTypes[i-1], matching
     * the label order in categoryNames.
     */
    private void onTabSelected(int selectedPosition) {
        if(selectedPosition == 0){
            filterGoods(0);
        }else{
            filterGoods(goodsTypes.optJSONObject(selectedPosition-1).optInt("id"));
        }
    }

    private void loadCartCount(){
        HashMap<String, Object> map = UserSession.buildCartCountParams();
        UserSession.getInstance(this).executeTask(map, this);
    }

    /**
     * Uses the "schoolcode" extra when it is set and otherwise the school code stored in the
     * session. The response reaches onTaskResult as TaskType_MerchantIndex.
     */
    private void loadMerchantData() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> map;
        if (TextUtils.isEmpty(getIntent().getStringExtra("schoolcode"))){
            map = UserSession.buildMerchantIndexParams(getIntent().getStringExtra("merchants_code"), UserSession.getInstance(this).getSchoolCode());
        }else{
            map = UserSession.buildMerchantIndexParams(getIntent().getStringExtra("merchants_code"), getIntent().getStringExtra("schoolcode"));
        }
        UserSession.getInstance(this).executeTask(map, this);
    }

    /**
     * Id 0 shows every category; any other id shows only the categories whose "id" equals it, so
     * the list is empty when none match.
     */
    private void filterGoods(int categoryId){
        if(categoryId == 0){
            goodsAdapter.setItems(goodsTypes);
        }else{
            JSONArray filterArray = new JSONArray();
            for (int i=0;i<goodsTypes.length();i++){
                if (categoryId == goodsTypes.optJSONObject(i).optInt("id")){
                    filterArray.put(goodsTypes.optJSONObject(i));
                }
            }
            goodsAdapter.setItems(filterArray);
        }
    }

    private void initView() {
        // contentLayout stays hidden until the merchant response arrives and onTaskResult makes it
        // visible.
        useLoadingStyle = true;
        ((TextView)findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("name"));

        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentLayout.setVisibility(View.GONE);

        cartCountView = (TextView) findViewById(R.id.cart_number);

        findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_cart).setOnClickListener(this);
        cartCountView = (TextView) findViewById(R.id.cart_number);

        goodsList = (StaticListView) findViewById(R.id.listview);
        goodsAdapter = new CategoryAdapter(this);
        goodsList.setAdapter(goodsAdapter);
    }

    private class CategoryAdapter extends BaseAdapter {

        public CategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is built on each call and convertView is ignored; the cell's item view
            // carries its holder as its tag.
            EShopGoodsGridCell gridCell = new EShopGoodsGridCell(context, 0);

            View itemView = gridCell.getItemView();
            EShopGoodsGridCell cellHolder = (EShopGoodsGridCell) itemView.getTag();

            JSONArray goods = null;
            JSONObject category = items.optJSONObject(position);
            if (category != null) {
                goods = category.optJSONArray("goods");
            }

            // Only QR-notice entries pass the school code and the student-register flag on to the
            // cell.
            if(getIntent().getBooleanExtra("isQrNotice",false)){
                cellHolder.setQrNotice(getIntent().getBooleanExtra("isQrNotice",false));
                cellHolder.setSchoolCode(getIntent().getStringExtra("schoolcode"));
                // Deep-link intents carry the flag as a string extra
                if (getIntent().getData()!=null && getIntent().getData().getHost().equalsIgnoreCase("grwthservices")){
                    // The deep-link path in onCreate always stores this extra as "1" or "2", so
                    // parseInt receives a digit string there.
                    cellHolder.setStudentRegister(Integer.parseInt(getIntent().getStringExtra("has_student_register")));
                }else{
                    // Extras from other activities use an int, with 2 as the default when it is
                    // missing.
                    cellHolder.setStudentRegister(getIntent().getIntExtra("has_student_register",2));
                }
            }
            cellHolder.bindGoodsWithTitle(goods,category.optString("name"));

            return itemView;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key down only: it finishes when MainActivity is already in the task,
        // otherwise it starts MainActivity. Both down and up events return true, so the default
        // back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                    finish();
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
            }
            // Back key events are consumed here
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // On an error result the loading dialog is removed and the error message is shown,
        // whichever request failed.
        if(result instanceof Error) {
            removeDialog(DIALOG_LOADING);
            showMsgDialog(((Error)result).getMessage(), null, null);
        } else {
            JSONObject object = null;
            if(result instanceof JSONObject) {
                object = (JSONObject)result;
            }
            switch(type) {
                case TaskType_MerchantIndex: {
                    removeDialog(DIALOG_LOADING);
                    if(object != null) {
                        // Order matters: the banner is built first, then goodsTypes is stored
                        // before setupTabBar and filterGoods read it.
                        contentLayout.setVisibility(View.VISIBLE);
                        setupBanner(object.optJSONArray("cover_imgs"));
                        goodsTypes = object.optJSONArray("goods_types");
                        setupTabBar();
                        filterGoods(0);
                    }
                    break;
                }
                case TaskType_Cart_count:
                    // Shows the "cart_count" field of the cart-count response.
                    cartCountView.setText(object.optString("cart_count"));
                    break;

            }
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        // Same target as the hardware back key in dispatchKeyEvent.
        if(CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_cart:
                startActivity(new Intent(this, ShoppingCartActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_index);

        // A deep-link URI with this host is rewritten into the same extras that in-app launches
        // use. A has_student_register value other than "1" becomes "2".
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("grwthservices")){
            Uri url = getIntent().getData();
            getIntent().putExtra("isQrNotice", true);
            getIntent().putExtra("name", url.getQueryParameter("merchants_name"));
            getIntent().putExtra("merchants_code", url.getQueryParameter("merchants_code"));
            getIntent().putExtra("schoolcode", url.getQueryParameter("school_code"));
            getIntent().putExtra("has_student_register","1".equals(url.getQueryParameter("has_student_register")) ? url.getQueryParameter("has_student_register"):"2");
            isQrNotice = true;
            checkLockScreen();
        }

        // Role 0 is sent to login and roles 1 and 2 get a message that closes the page. Any other
        // role builds the views first, because the request callbacks use contentLayout and
        // goodsAdapter.
        if(this.userRole == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if(this.userRole == 1 || this.userRole == 2) {
            showMsgDialog(getString(R.string.eshop_tip19), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);
        } else {
            initView();
            loadMerchantData();
            loadCartCount();
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        switch ((EventType)message.type) {
            case Event_Cart_Count:
                // Cart-count events carry the new count in extra; it is shown through toString.
                cartCountView.setText(message.extra.toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A deep link that arrives while the page is open replaces the current intent's data and
        // extras and reloads the merchant data. The data is copied as well because CategoryAdapter
        // checks getIntent().getData() to choose how to parse has_student_register.
        if (intent.getData() != null && intent.getData().getHost().equalsIgnoreCase("grwthservices")){
            Uri url = intent.getData();
            getIntent().setData(url);
            getIntent().putExtra("isQrNotice", true);
            getIntent().putExtra("name", url.getQueryParameter("merchants_name"));
            getIntent().putExtra("merchants_code", url.getQueryParameter("merchants_code"));
            getIntent().putExtra("schoolcode", url.getQueryParameter("school_code"));
            getIntent().putExtra("has_student_register","1".equals(url.getQueryParameter("has_student_register")) ? url.getQueryParameter("has_student_register"):"2");
            isQrNotice = true;
            ((TextView)findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("name"));
            loadMerchantData();
        }
    }
}
