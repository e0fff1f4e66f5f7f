/*
 * Shows one e-shop goods item: it fetches the goods JSON, loads that item's HTML detail page into
 * a WebView, and drives add-to-cart, buy-now, favourite and shop navigation from native buttons
 * and from the page itself. Every server call goes through UserSession.executeTask with this
 * activity as the callback, and all replies come back to onTaskResult, which switches on the task
 * type. The goodsDetail field is the shared state: it is null until the detail reply arrives, most
 * actions do nothing or break before then, and SpecsDialogFragment replaces it through
 * onSpecsChanged. The page reaches native code in two ways: through JsBridge, registered as
 * "imagelistner", and through links caught in shouldOverrideUrlLoading. onCreate must build the
 * views before the WebView is configured, and must read the intent before the detail request is
 * sent.
 */
package hk.calberio.kdg.eshop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.coupon.coupondialog.CouponDialog;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.CommunitySearchActivity;
import hk.calberio.kdg.community.SponsorDetailActivity;
import hk.calberio.kdg.community.growth.GrowthDetailActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.adapter.ChangeStudentAdapter;
import hk.calberio.kdg.eshop.specsdialog.SpecsDialogFragment;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.share.ShareMenu;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.ApiTask;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ColorProgressBar;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import support.DetailHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the cart, favourite and merchant views through onClick, and takes spec changes
 * back from the specs dialog through onSpecsChanged.
 */
public class EShopGoodsDetailActivity extends BaseActivity implements SpecsDialogFragment.OnSpecsChangedListener , View.OnClickListener {
    protected WebView webView;
    private ColorProgressBar progressBar;
    private String goodsDetailUrl;
    /**
     * Null until the TaskType_EShopGoodsDetails reply arrives. Several places then change it in
     * place: spec items get "selected" flags, update mode adds "count" and "cart_id", and the
     * favourite reply flips "followed". The specs dialog can also replace the whole object.
     */
    private JSONObject goodsDetail;
    /**
     * Kept in a field so that flows that pause for a student switch or a registration can reopen
     * the specs dialog later with the same choice, through TaskType_UserChangeStu or
     * Event_Register_Student.
     */
    private  int purchaseType = 0;// 0 add cart  1 buy now
    /**
     * Read from the "isUpdate" extra. When true, the cart button is hidden, no cart count is
     * requested, no click is tracked, and the specs dialog opens by itself with the cart line's
     * count and cart_id.
     */
    private boolean isUpdate;

    private TextView cartCountView;
    /**
     * Written by the student-picker dialog. TaskType_UserChangeStu reads it back to decide which
     * returned student becomes the default.
     */
    private int selectedUserId;
    /**
     * When true, the buy and add buttons and the page's showGoodsItem go through
     * selectStudentOrRegister instead of opening the specs dialog directly.
     */
    private boolean isQrNotice ;
    /**
     * Request code for the growth-ladder screen that getTagLevel opens. Any return with this code
     * makes the page reload its ladder list.
     */
    private static final int REQUEST_CODE_LADDER = 101;
    /**
     * Filled only by the TaskType_Sponsor_CheckSponsor reply and false until then. A merchant tap
     * on a B2C item before that reply arrives therefore opens the merchants page, not the sponsor
     * page.
     */
    private  boolean isSponsor;
    private ImageView imageView;
    private DetailHelper helper;

    /**
     * Passes the whole text of the asset file to loadUrl, so the asset's content itself is treated
     * as the URL to load.
     */
    private void injectImageClickScript(WebView webView) {
        String js = AndroidUtils.readAssetFile(activityContext, "img_click.js");
        webView.loadUrl(js);
    }
    /**
     * User type 5 never sees a student list: it either goes to parent registration or gets the
     * eshop_tip14 message. Other users pick from their students at the intent's school. Only when
     * none match does the same register-or-message choice apply. The "has_student_register" extra
     * defaults to 2, so registration is offered only when the caller passed 1 explicitly.
     */
    private void selectStudentOrRegister(){
        if(UserSession.getInstance(this).getUserType() == 5){
            if(getIntent().getIntExtra("has_student_register", 2) == 1) {
                openParentRegister(getIntent().getStringExtra("schoolcode"));
            }else{
                showMsgDialog(getString(R.string.eshop_tip14),null,null);
            }
        }else{
            JSONArray students = UserSession.getInstance(this).getInfo().optJSONArray("students");
            JSONArray newStudents = new JSONArray();
            String schoolCode = getIntent().getStringExtra("schoolcode");
            if(students != null) {
                for (int i = 0; i < students.length(); i++) {
                    // optString never returns null, so a missing "schoolcode" extra makes every
                    // comparison false. The user then falls through to the register-or-message
                    // branch.
                    if(students.optJSONObject(i).optString("school_code").equals(schoolCode)){
                        newStudents.put(students.optJSONObject(i));
                    }
                }
            }
            // Students from other schools were dropped above. A user whose children all attend
            // other schools is treated as having no students here.
            if(newStudents.length() != 0) {
                showChangeStudentDialog(newStudents);
            }else {
                if(getIntent().getIntExtra("has_student_register", 2) == 1) {
                    openParentRegister(getIntent().getStringExtra("schoolcode"));
                }else{
                    showMsgDialog(getString(R.string.eshop_tip14),null,null);
                }
            }
        }
    }
    /**
     * Builds a dash-joined code string in one of two ways. With no "goods_specifications_id"
     * extra, it takes the single code of every spec group that has exactly one item. Example:
     * groups [R], [L, M] and [X] give "R-X". With an id, it takes the "codes" of the specs_items
     * entry whose id matches case-insensitively, and the last match wins. If an expected array is
     * missing, the exception is caught and the partial result, usually "", is returned.
     */
    private String getSpecCodes() {
        String codes ="";
        try {
            String id = getIntent().getStringExtra("goods_specifications_id");
            if(TextUtils.isEmpty(id)){
                for (int i=0; i< goodsDetail.optJSONArray("specs").length() ; i++){
                    JSONArray items = goodsDetail.optJSONArray("specs").optJSONObject(i).optJSONArray("items");
                    if(items != null && items.length() == 1){
                        codes += items.optJSONObject(0).optString("code")+"-";
                    }
                }
                if(!TextUtils.isEmpty(codes)) {
                    // Every appended code carries a trailing "-", so the last character is cut
                    // off. "R-X-" becomes "R-X".
                    codes = codes.substring(0, codes.length() - 1);
                }
            }else {
                for (int i = 0; i < goodsDetail.optJSONArray("specs_items").length(); i++) {
                    JSONObject specs_items = goodsDetail.optJSONArray("specs_items").optJSONObject(i);
                    if(specs_items.optString("id").equalsIgnoreCase(id)){
                        codes = specs_items.optString("codes");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return codes;
    }
    /**
     * A deep link whose host is "goodsdetail" carries the goods id as the "goodsid" query
     * parameter. It is copied into the "id" extra because requestGoodsDetail, tracking and the
     * login dialog all read "id".
     */
    private void initFromIntent() {
        if(getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("goodsdetail")){
            Uri uri = getIntent().getData();
            String goodsid = uri.getQueryParameter("goodsid");
            getIntent().putExtra("id",goodsid);
            checkLockScreen();
        }
        isUpdate = getIntent().getBooleanExtra("isUpdate",false);
        isQrNotice = getIntent().getBooleanExtra("isQrNotice",false);
        // Update mode edits an existing cart line, so the cart button and its count are left out
        // entirely. Otherwise the count is requested, and its reply fills cartCountView.
        if(isUpdate){
            findViewById(R.id.btn_cart).setVisibility(View.GONE);
        }else {
            requestAppConfig();
            findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cart).setOnClickListener(this);
        }
        // Runs after the branch above, so role 2 hides the cart button even when not in update
        // mode.
        if(userRole ==2){
            findViewById(R.id.btn_cart).setVisibility(View.GONE);
        }
    }

    /**
     * The titles come from the goods_detail_tab string array. Unselected tabs show grey text with
     * a hidden underline, and the selected tab shows orange text with the underline. Choosing a
     * tab does not change pages; it calls a scroll function inside the loaded detail page.
     * Positions past 3 do nothing.
     */
    private void setupTabBar() {
        final TabBarView tabBarView = findViewById(R.id.top_tabBarView);
        tabBarView.setVisibility(View.VISIBLE);
        final String[] tabs = getResources().getStringArray(R.array.goods_detail_tab);

        tabBarView.setIsWeight(true);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getView(final int position, View convertView) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(EShopGoodsDetailActivity.this).inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView tabNameView = convertView.findViewById(R.id.tv_name);
                View line = convertView.findViewById(R.id.tab_line);
                line.setVisibility(View.INVISIBLE);
                tabNameView.setText(tabs[position]);
                int tabColorSelect = Color.parseColor("#282828");
                tabNameView.setTextColor(tabColorSelect);
                return convertView;
            }

            @Override
            public void onItemFocusChange(View child, boolean hasFocus) {

            }

            @Override
            public View getSelectedView(int position, View convertView) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(EShopGoodsDetailActivity.this).inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView tabNameView = convertView.findViewById(R.id.tv_name);
                View line = convertView.findViewById(R.id.tab_line);
                tabNameView.setText(tabs[position]);
                int tabColorSelect = Color.parseColor("#CD7A1D");
                tabNameView.setTextColor(tabColorSelect);
                line.setVisibility(View.VISIBLE);
                return convertView;
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

        });
        // Selects the first tab at start, which matches the page opening at its top.
        tabBarView.setSelectIcon(0);
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        webView.loadUrl("javascript:goTop()");
                        break;
                    case 1:
                        webView.loadUrl("javascript:goComment()");
                        break;
                    case 2:
                        webView.loadUrl("javascript:goDetails()");
                        break;
                    case 3:
                        webView.loadUrl("javascript:goSimilarGoods()");
                        break;
                }
            }
        });
    }
    /**
     * Pages start loading with no cache. onPageFinished switches to the default cache mode and
     * unblocks network images. Every intercepted link sets images back to blocked and the cache
     * back to none, and only the next onPageFinished undoes that.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // These settings are restored only here, so they stay changed until a page
                // finishes loading.
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setBlockNetworkImage(false);
                webView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.getSettings().setBlockNetworkImage(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                if (url.contains("transfer?")) {
                    // The "type" parameter picks the target. For example, "transfer?type=6&id=42"
                    // opens another copy of this screen for goods "42". Types 7, 8 and 9 open
                    // nothing at once: they show the loading dialog and start a server task, and
                    // onTaskResult dismisses that dialog when the reply arrives.
                    String typeStr = MiscUtils.extractUrlParam(url, "type");
                    String idStr = MiscUtils.extractUrlParam(url, "id");
                    Intent intent = null;
                    // A type value with no case, or a case whose id is empty, leaves intent null,
                    // so the link is swallowed without opening anything.
                    switch (typeStr) {
                        case "3":
                            intent = DailyTopicDetailActivity.createIntentWithId(activityContext, null, idStr);
                            break;
                        case "1":
                            intent = DailyArticleDetailActivity.createIntent(activityContext, null, idStr);
                            break;
                        case "4":
                            intent = ActivityClassDetailActivity.createIntent(activityContext, idStr, null, 1);
                            break;
                        case "5":
                            intent = ActivityClassDetailActivity.createIntent(activityContext, idStr, null, 2);
                            break;
                        case "9":
                            if (!TextUtils.isEmpty(idStr)) {
                                showLoadingDialog(DIALOG_LOADING);
                                UserSession.getInstance(activityContext).executeTask(UserSession.buildGoodsTypesParams(idStr),
                                        EShopGoodsDetailActivity.this);
                            }
                            break;
                        case "8":
                            if (!TextUtils.isEmpty(idStr)) {
                                showLoadingDialog(DIALOG_LOADING);
                                UserSession.getInstance(activityContext).executeTask(UserSession.buildBaseGoodsTypesParams(idStr),
                                        EShopGoodsDetailActivity.this);
                            }
                            break;
                        case "7":
                            if (!TextUtils.isEmpty(idStr)) {
                                showLoadingDialog(DIALOG_LOADING);
                                UserSession.getInstance(activityContext).executeTask(UserSession.getEShopChannelDataParams(idStr),
                                        EShopGoodsDetailActivity.this);
                            }
                            break;
                        case "6":
                            intent = new Intent(activityContext, EShopGoodsDetailActivity.class);
                            intent.putExtra("id", idStr);
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                } else if(url.contains("openpush?")){
                    // A guest (role 0) is asked to log in. For a logged-in user, the enable-push
                    // dialog appears only when the stored push setting is 2. Any other value does
                    // nothing.
                    if (userRole == 0) {
                        showLoginDialog();
                    }else {
                        int pushSetting = UserSession.getInstance(activityContext).getPushSetting();
                        if(pushSetting == 2) {
                            showOpenPushDialog();
                        }
                    }
                    return true;
                }else {
                    // Every other link is handed to the shared web-event handler together with
                    // this WebView.
                    CommonEventUtil.handleWebEvent(activityContext, webView, url, null);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webView, int i) {
            }
        });
        // Scripts in the page call these methods as window.imagelistner.<method>. The WebView runs
        // them on its own background thread, not the UI thread, which is why some bridge methods
        // wrap their work in runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(activityContext, webView), "imagelistner");
    }
    /**
     * Registration opens with type_tag 9 and receives the school code plus the "noticeId" and
     * "code" extras that this screen was started with.
     */
    private void openParentRegister(String schoolcode) {
        Intent intent = new Intent(EShopGoodsDetailActivity.this, ParentRegisterActivity.class);
        intent.putExtra("type_tag",9);
        intent.putExtra("schoolcode", schoolcode);
        intent.putExtra("noticeId", getIntent().getStringExtra("noticeId"));
        intent.putExtra("code", getIntent().getStringExtra("code"));
        startActivity(intent);
    }
    /**
     * Despite its name, this sends only the cart-count request. Its reply is handled under
     * TaskType_Cart_count.
     */
    private void requestAppConfig() {
        HashMap<String, Object> param = UserSession.buildCartCountParams();
        UserSession.getInstance(EShopGoodsDetailActivity.this).executeTask(param, EShopGoodsDetailActivity.this);
    }
    private void requestGoodsDetail() {
        showLoadingDialog(DIALOG_LOADING);
        // Uses the "id" extra. For deep links, initFromIntent must have run first to copy the id
        // in.
        HashMap<String, Object> param = UserSession.buildEShopGoodsDetailsParams(getIntent().getStringExtra("id"));
        UserSession.getInstance(EShopGoodsDetailActivity.this).executeTask(param, EShopGoodsDetailActivity.this);
    }
    private void requestCollectGoods() {
        showLoadingDialog(DIALOG_LOADING);
        // Sends the same request for both adding and removing a favourite, with type 9. The reply
        // is not read; the local "followed" flag is simply flipped in onTaskResult.
        HashMap<String, Object> param = UserSession.buildFavoriteAddOrDelParams(getIntent().getStringExtra("id"),9);
        UserSession.getInstance(EShopGoodsDetailActivity.this).executeTask(param, EShopGoodsDetailActivity.this);
    }
    private void requestChannelDetail() {
        showLoadingDialog(DIALOG_LOADING);
        // Needs goodsDetail and its "channel" object to be present. It is reached only from the
        // page's favChannel call.
        HashMap<String, Object> param = UserSession.dailyFavSubmitUserParams(goodsDetail.optJSONObject("channel").optString("id"));
        UserSession.getInstance(EShopGoodsDetailActivity.this).executeTask(param, EShopGoodsDetailActivity.this);
    }
    /**
     * Asks the server whether the item's channel is a sponsor. It is skipped when the detail is
     * missing or has no channel, and isSponsor then stays false.
     */
    private void requestChannelExtra() {
        if(goodsDetail==null){
            return;
        }
        if(goodsDetail.optJSONObject("channel") != null) {
            HashMap<String, Object> param = UserSession.sponsorCheckParams(goodsDetail.optJSONObject("channel").optString("id"));
            UserSession.getInstance(EShopGoodsDetailActivity.this).executeTask(param, EShopGoodsDetailActivity.this);
        }
    }
    /**
     * For each code from getSpecCodes, finds every spec group that contains it. In those groups
     * the matching item gets selected=true and its siblings get selected=false. Groups without the
     * code are left unchanged. Example: with code "R" and a colour group [R, B], R is selected and
     * B is cleared. This runs before the specs dialog opens, so the dialog shows these choices.
     */
    private void markSelectedSpecs(){
        String codes = getSpecCodes();
        if(TextUtils.isEmpty(codes)){
            return;
        }
        String[] specCodes = codes.split("-");
        try {
            for (int i = 0; i < specCodes.length; i++) {
                JSONArray specsArray = goodsDetail.optJSONArray("specs");
                for (int n = 0; n < specsArray.length(); n++) {
                    JSONArray items = specsArray.optJSONObject(n).optJSONArray("items");
                    boolean match = false ;
                    for (int m = 0; m < items.length(); m++) {
                        JSONObject item = items.optJSONObject(m);
                        // Codes are compared ignoring case, both here in the search pass and in
                        // the marking pass below.
                        if(specCodes[i].equalsIgnoreCase(item.optString("code"))){
                            match = true;
                        }
                    }
                    if(match){
                        for (int m = 0; m < items.length(); m++) {
                            JSONObject item = items.optJSONObject(m);
                            if(specCodes[i].equalsIgnoreCase(item.optString("code"))){
                                try {
                                    item.put("selected",true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                try {
                                    item.put("selected",false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private void updateFollowIcon() {
        if(goodsDetail != null){
            ImageView imageView = findViewById(R.id.icon_follow_goods);
            // Only the value 1 counts as followed. 2, 0 and a missing key all show the off icon.
            if(goodsDetail.optInt("followed")==1){
                imageView.setImageResource(R.drawable.icon_shoucang_on);
            }else {
                imageView.setImageResource(R.drawable.icon_shoucang_off);
            }
        }
    }
    private void showSpecsDialog(int purchaseType) {
        // The dialog gets the current goodsDetail. Any changes it makes come back through
        // onSpecsChanged.
        SpecsDialogFragment specsDialogFragment = SpecsDialogFragment.newInstance(goodsDetail,isUpdate,purchaseType);
        specsDialogFragment.setOnSpecsChangedListener(this);
        specsDialogFragment.show(getSupportFragmentManager(), "specsDialog");
    }
    /**
     * Checks the first student in the list (isCheck 1) and unchecks the rest before the list
     * reaches the adapter. When confirm is tapped, the checked flags are read back from the
     * adapter's data, so any change the user made in the list takes effect. The footer row for
     * adding a student appears only when registration is allowed.
     */
    private void showChangeStudentDialog( final JSONArray newStudents) {
        selectedUserId = 0;
        if(newStudents != null) {
            for (int i = 0; i < newStudents.length(); i++) {
                try {
                    if(i==0) {
                        newStudents.optJSONObject(i).put("isCheck", 1);
                        selectedUserId = newStudents.optJSONObject(i).optInt("userid");
                    }else {
                        newStudents.optJSONObject(i).put("isCheck", 0);
                        selectedUserId = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_open_change_student, null);
        ListView listView = contentView.findViewById(R.id.listView);
        if(getIntent().getIntExtra("has_student_register", 2) == 1) {
            View footerView = inflater.inflate(R.layout.layout_add_student, null);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openParentRegister(getIntent().getStringExtra("schoolcode"));
                    dialog.dismiss();
                }
            });
            listView.addFooterView(footerView);
        }
        final ChangeStudentAdapter adapter = new ChangeStudentAdapter(this);
        listView.setAdapter(adapter);

        TextView confirmTV = contentView.findViewById(R.id.confirm_tv);
        confirmTV.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#169BD4"), 3));
        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If several rows are checked, the last one wins. A result of 0 means no usable
                // selection, and the user sees the eshop_tip7 toast instead.
                JSONArray datalist = adapter.getData();
                if(datalist != null) {
                    for (int i = 0; i < datalist.length(); i++) {
                        if (datalist.optJSONObject(i).optInt("isCheck") == 1) {
                            selectedUserId = datalist.optJSONObject(i).optInt("userid");
                        }
                    }
                    if(selectedUserId !=0) {
                        showLoadingDialog(DIALOG_LOADING);
                        // The dialog closes only after a valid student is chosen. The
                        // change-student reply then saves the new default and reopens the specs
                        // dialog.
                        UserSession.getInstance(EShopGoodsDetailActivity.this).executeTask(UserSession.buildUserChangeStuParams(selectedUserId),EShopGoodsDetailActivity.this);
                        dialog.dismiss();
                    }else {
                        ToastUtils.showToastMessage(getString(R.string.eshop_tip7));
                    }
                }else {
                    ToastUtils.showToastMessage(getString(R.string.eshop_tip7));
                }
            }
        });

        adapter.setData(newStudents);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Window size and gravity are applied after show(), so they act on the dialog window that
        // now exists.
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dp2px(this, 300), Gravity.CENTER);
    }
    /**
     * The page's "title" becomes the share content and its "desc" becomes the share title. The
     * tracking call reads goodsDetail, so that field must already be loaded.
     */
    private void shareGoods(JSONObject shareObject) {
        ShareMenu shareMenu = new ShareMenu(this);
        shareMenu.setContent(shareObject.optString("title"));
        shareMenu.setTitle(shareObject.optString("desc"));
        shareMenu.setImageUrl(shareObject.optString("img"));
        shareMenu.setUrl(shareObject.optString("url"));
        shareMenu.showNavbarMenu();
        trackEvent("", "", "click_share_goods", goodsDetail.optString("id"));
    }
    @Override
    public void onSpecsChanged(JSONObject goodsDetail) {
        // Replaces the reference entirely. Later spec marking, buttons and sharing all see the
        // dialog's version of the data.
        this.goodsDetail = goodsDetail;
    }
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }
        JSONObject dataObject = null ;
        if(result instanceof JSONObject) {
            dataObject = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_Cart_count:
                if(dataObject != null){
                    cartCountView.setText(dataObject.optString("cart_count"));
                }
                break;
            case TaskType_EShopGoodsDetails:
                removeDialog(DIALOG_LOADING);
                goodsDetail = dataObject;
                requestChannelExtra();
                updateFollowIcon();
                if(goodsDetail != null){
                    // "&" is appended directly, so h5_details is expected to carry a query string
                    // already. For example, "/h5/goods?id=5" with locale tag "en" becomes
                    // "/h5/goods?id=5&Accept-Language=en".
                    goodsDetailUrl = goodsDetail.optString("h5_details") + "&Accept-Language=" + UserSession.getInstance(EShopGoodsDetailActivity.this).getLocaleTag();
                }
                // The built URL is never empty once goodsDetail exists, even when h5_details is
                // blank. So on a first load this return happens only when the reply was not an
                // object, and the buy bar then stays hidden.
                if (TextUtils.isEmpty(goodsDetailUrl))
                    return;
                ((TextView)findViewById(R.id.navbar_top_title)).setText(goodsDetail.optString("name"));
                markSelectedSpecs();
                // Update mode copies the cart line's "number" and "cart_id" extras into the
                // detail. It then opens the specs dialog straight away with purchase type 0.
                if(isUpdate) {
                    try {
                        goodsDetail.put("count",getIntent().getStringExtra("number"));
                        goodsDetail.put("cart_id",getIntent().getStringExtra("cart_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SpecsDialogFragment specsDialogFragment = SpecsDialogFragment.newInstance(goodsDetail,isUpdate,0);
                    specsDialogFragment.setOnSpecsChangedListener(this);
                    specsDialogFragment.show(getSupportFragmentManager(), "specsDialog");
                }
                webView.loadUrl(goodsDetailUrl);
                // The bottom buy bar and its divider appear only after a successful detail load.
                // Until then no purchase button can be reached.
                findViewById(R.id.goods_buy_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                break;
            case TaskType_UserChangeStu:
                removeDialog(DIALOG_LOADING);
                JSONObject user_info = UserSession.getInstance(this).getInfo();
                try {
                    // Marks the chosen student as default with 1 and every other student with 2.
                    // It also sets the school id from the chosen student. The students, app_config
                    // and school_code from the reply then replace those entries in the saved user
                    // info.
                    JSONArray students =  dataObject.optJSONArray("students");
                    if(students != null){

                        for (int i = 0; i< students.length();i++) {
                            JSONObject userObject = students.optJSONObject(i);
                            if(userObject.optInt("userid")== selectedUserId) {
                                userObject.put("default",1);
                                UserSession.getInstance(this).setSchoolId(""+userObject.optString("school_code"));
                            }else {
                                userObject.put("default",2);
                            }
                        }
                    }
                    user_info.putOpt("students",students);
                    user_info.putOpt("app_config",dataObject.optJSONObject("app_config"));
                    user_info.putOpt("school_code",dataObject.optString("school_code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UserSession.getInstance(this).saveUserInfo(user_info);
                // Once the switch is saved, the purchase continues with the type the user picked
                // before choosing a student.
                showSpecsDialog(purchaseType);
                UserSession.getInstance(activityContext).executeTask(UserSession.buildVodConfigParams(), null);
                // MainActivity is closed by class name after a student switch.
                CalberioApp.getInstance().finishActivityByName(MainActivity.class.getName());
                break;
            case TaskType_V3_Favorite_Addordel:
                try {
                    // Flips the flag between 1 and 2: a value of 1 becomes 2, and anything else
                    // becomes 1. The icon is then redrawn.
                    goodsDetail.put("followed",(goodsDetail.optInt("followed") == 1 ? 2 : 1));
                    updateFollowIcon();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TaskType_Sponsor_CheckSponsor:
                isSponsor = dataObject.optBoolean("checkSponsor");
                break;
            case TaskType_GetDailySetting:
                // Handles the reply to the daily-setting request sent from the push dialog. It
                // stores close_daily as "2", clears the first-community-push flag for the
                // logged-in user, and submits the daily interests only if the daily config has
                // any.
                JSONObject user = UserSession.getInstance(activityContext).getInfo();
                try {
                    user.optJSONObject("user").put("close_daily", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UserSession.getInstance(activityContext).saveUserInfo(user);
                FirstUse firstUse = new AppPrefsCache().getFirstUse(this, UserSession.getInstance(this).getLoginUserId());
                firstUse.firstCommunityPush = false;
                new AppPrefsCache().saveFirstUse(this, firstUse);
                if (UserSession.getInstance(this).getDailyConfig().isHasDailyInterested()) {
                    showLoadingDialog(DIALOG_LOADING);
                    UserSession.getInstance(this).executeTask(UserSession.buildDailyInterestSubmitParams(), this);
                }
                break;
            case TaskType_Update_Push_Status:
                // The reply to the push-status request marks push as enabled locally.
                UserSession.getInstance(activityContext).setPushEnabled(1);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's ladder list is reloaded whatever the result code, so cancelling the ladder
        // screen also triggers a reload.
        if (requestCode == REQUEST_CODE_LADDER) {
            webView.loadUrl("javascript:getLadderList()");
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the goods detail has loaded.
        if (goodsDetail != null){
            switch (v.getId()){
                case R.id.btn_cart:
                    if (userRole == 0) {
                        showLoginDialog();
                    }else {
                        startActivity(new Intent(this, ShoppingCartActivity.class));
                    }
                    break;
                case R.id.collect_layout:
                    if (userRole == 0) {
                        showLoginDialog();
                    }else {
                        requestCollectGoods();
                    }
                    break;
                case R.id.merchant_layout:
                    goToMerchantOrChannel();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        try {
            // Build.VERSION.SDK is a string, so it is parsed first. Any parse failure is swallowed
            // and hardware acceleration is simply not requested.
            int currentversion = Integer.parseInt(Build.VERSION.SDK);
            if (currentversion >= 11) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
        }
        setContentView(R.layout.activity_eshop_goods_detail);
        // initView assigns webView, which setupTabBar's listener and setupWebView both use, so it
        // has to run first. initFromIntent must run before requestGoodsDetail so that a deep
        // link's id is already in the "id" extra.
        initView();
        setupTabBar();
        setupWebView();
        initFromIntent();
        requestGoodsDetail();

        if(!isUpdate) {
            // A click is tracked only when opening the item normally, not when editing a cart
            // line.
            trackEvent(CalberioApp.defaultTabKey, "", "click_goods", getIntent().getStringExtra("id"));
        }
    }
    /**
     * Looks up the views, styles the two purchase buttons and wires their clicks. The two corner
     * arrays complement each other: add_cart rounds indices 0, 1, 6 and 7, and buy_btn rounds
     * indices 2 to 5, so together they form one rounded bar.
     */
    private void initView() {
        imageView = new ImageView(this);
        helper = new DetailHelper();
        useLoadingStyle = true;
        findViewById(R.id.navbar_top_title).setVisibility(View.GONE);
        cartCountView = findViewById(R.id.cart_number);
        progressBar = findViewById(R.id.webview_progress_bar);
        webView = findViewById(R.id.webview_view);
        float radius = DensityUtils.dp2px(this, 25);
        findViewById(R.id.add_cart).setBackground(ShapeDrawables.createColorGradient(new int[]{0xFFEF9420, 0xFFE88406}
                , new float[]{radius,radius,0,0,0,0,radius,radius}));
        findViewById(R.id.add_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // purchaseType is set before the role checks, so any later flow, including login
                // and student switching, remembers which button was pressed.
                purchaseType = 0;
                if(goodsDetail != null) {
                    if (userRole == 0) {
                        showLoginDialog();
                    } else if (userRole == 2) {
                        showMsgDialog(getString(R.string.community_tip1), null, null);
                    } else {
                        // For QR notices a student must be chosen or registered first. The specs
                        // dialog then opens from the change-student reply or from the registration
                        // event.
                        if (isQrNotice) {
                            selectStudentOrRegister();
                        } else {
                            showSpecsDialog(purchaseType);
                        }

                    }
                }
            }
        });
        findViewById(R.id.buy_btn).setBackground(ShapeDrawables.createColorGradient(new int[]{0xFFEF7220, 0xFFE85606}
                ,new float[]{0,0,radius,radius,radius,radius,0,0}));
        findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as add_cart, with purchaseType 1.
                purchaseType = 1;
                if(goodsDetail != null) {
                    if (userRole == 0) {
                        showLoginDialog();
                    } else if (userRole == 2) {
                        showMsgDialog(getString(R.string.community_tip1), null, null);
                    } else {
                        if(isQrNotice){
                            selectStudentOrRegister();
                        }else {
                            showSpecsDialog(purchaseType);
                        }
                    }
                }
            }
        });
        findViewById(R.id.collect_layout).setOnClickListener(this);
        findViewById(R.id.merchant_layout).setOnClickListener(this);
    }
    /**
     * Before opening login, saves a type-3 record with this item's id, name and price extras
     * through AppPrefsCache.saveIntentDetail. The item may therefore arrive with "name" and
     * "price" extras, as goGoodsDetails sets them.
     */
    @Override
    protected void showLoginDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject data = new JSONObject();
                try {
                    data.put("type",3);
                    data.put("id",getIntent().getStringExtra("id"));
                    data.put("name",getIntent().getStringExtra("name"));
                    data.put("price",getIntent().getStringExtra("price"));
                    AppPrefsCache.saveIntentDetail(EShopGoodsDetailActivity.this, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(EShopGoodsDetailActivity.this, LoginActivity.class));
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dp2px(this, 320), Gravity.CENTER);
    }
    /**
     * Needs goodsDetail to be loaded, with a "channel" object for B2C items or a "merchants"
     * object otherwise. isSponsor comes from the earlier sponsor check.
     */
    public void goToMerchantOrChannel() {
        // B2C goods open the channel page (sponsor detail for sponsors), other goods open the merchant's shop page
        if (goodsDetail.optInt("is_b2c") == 1) {
            if (isSponsor) {
                Intent intent = new Intent(activityContext, SponsorDetailActivity.class);
                intent.putExtra("id", goodsDetail.optJSONObject("channel").optString("id"));
                activityContext.startActivity(intent);
            }else {
                Intent intent = new Intent(EShopGoodsDetailActivity.this, CommunityMerchantsActivity.class);
                intent.putExtra("name",goodsDetail.optJSONObject("channel").optString("name"));
                intent.putExtra("id", goodsDetail.optJSONObject("channel").optString("id"));
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(activityContext, MerchantIndexActivity.class);
            intent.putExtra("name",goodsDetail.optJSONObject("merchants").optString("name"));
            intent.putExtra("merchants_code", goodsDetail.optJSONObject("merchants").optString("merchants_code"));
            activityContext.startActivity(intent);
        }
    }
    /**
     * Reads the whole file into memory in 1024-byte chunks and returns an in-memory stream over
     * those bytes. If openFileInput throws, null is returned. If reading fails after the file
     * opened, the original file stream is returned instead.
     */
    public InputStream readInternalFile(String filename) {
        FileInputStream fis = null;
        try {
            fis = openFileInput(filename);
            byte[] len = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            while ((read = fis.read(len)) != -1) {
                baos.write(len, 0, read);
            }
            byte[] buffer = baos.toByteArray();
            ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
            baos.close();
            fis.close();
            return stream;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fis;
    }
    /**
     * 显示开启广播消息弹窗
     */
    public void showOpenPushDialog() {
        // Confirm sends two requests. Their replies are handled by the TaskType_GetDailySetting
        // and TaskType_Update_Push_Status cases in onTaskResult. Closing the dialog sends nothing.
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_push, null);
        dialog.setContentView(view);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserSession.getInstance(activityContext).executeTask(UserSession.buildDailySettingParams(false), EShopGoodsDetailActivity.this);
                UserSession.getInstance(activityContext).executeTask(UserSession.buildPushStatusParams(1), EShopGoodsDetailActivity.this);
                dialog.dismiss();
            }
        });
        AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dp2px(this, 270), Gravity.CENTER);
    }
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        // Event_Cart_Count carries the new count as its extra. Event_Register_Student means a
        // student was registered elsewhere, so the purchase continues with the remembered
        // purchaseType.
        switch ((EventType) event.type) {
            case Event_Cart_Count:
                cartCountView.setText(event.extra.toString());
                break;
            case Event_Register_Student:
                CalberioApp.getInstance().finishActivityByName(MainActivity.class.getName());
                showSpecsDialog(purchaseType);
                break;
        }
    }
    public void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Methods the detail page calls. They run on the WebView's background thread, and some of them
     * post their UI work to the main thread with runOnUiThread.
     */
    public class JsBridge{
        WebView webView;
        private Context context;
        public JsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }
        /**
         * Same role and QR-notice branching as the bottom buttons, using the last purchaseType set
         * by those buttons, or 0 if none was pressed.
         */
        @JavascriptInterface
        public void showGoodsItem() {
            if (userRole == 0) {
                showLoginDialog();
            } else if(userRole == 2) {
                showMsgDialog(getString(R.string.community_tip1), null, null);
            }else {
                if(isQrNotice){
                    selectStudentOrRegister();
                }else {
                    showSpecsDialog(purchaseType);
                }

            }
        }
        @JavascriptInterface
        public void checkToken(String tag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginDialog();
                }
            });
        }
        @JavascriptInterface
        public void goChannel() {
            goToMerchantOrChannel();
        }
        @JavascriptInterface
        public void favChannel() {
            if (userRole == 0) {
                showLoginDialog();
            } else {
                requestChannelDetail();
            }
        }
        @JavascriptInterface
        public void shareChannel(String json) {
            try {
                JSONObject shareObject = new JSONObject(json);
                shareGoods(shareObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void goGoodsList(String json) {
            try {
                JSONObject shareObject = new JSONObject(json);
                Intent intent = new Intent(EShopGoodsDetailActivity.this, CommunitySearchActivity.class);
                intent.putExtra("keyword",shareObject.optString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void goToAllComment(String json) {
            if (userRole == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog();
                    }
                });
            }else {
                try {
                    JSONObject shareObject = new JSONObject(json);
                    Intent intent = new Intent(activityContext, CommentWebActivity.class);
                    intent.putExtra("title", getString(R.string.eshop_comment_all));
                    intent.putExtra("url", AppConfig.currentBaseUrl + shareObject.optString("url"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @JavascriptInterface
        public void goToCommentDetail(String json) {
            if (userRole == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog();
                    }
                });
            }else {
                try {
                    JSONObject shareObject = new JSONObject(json);
                    Intent intent = new Intent(activityContext, CommentWebActivity.class);
                    intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                    intent.putExtra("url",AppConfig.currentBaseUrl + shareObject.optString("url"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @JavascriptInterface
        public void getTagLevel(String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject info = new JSONObject(json);
                        Intent intent = new Intent(activityContext, GrowthDetailActivity.class);
                        if(UserSession.isChineseLocale(activityContext)) {
                            intent.putExtra("title", info.optString("tag_Class_NameZh"));
                        }else {
                            intent.putExtra("title", info.optString("tag_Class_NameEn"));
                        }
                        intent.putExtra("tagClassGroupId", info.optString("tagClassGroupId"));
                        intent.putExtra("tagClassId", info.optString("tagClassId"));
                        JSONArray array = new JSONArray();
                        // A missing "data" array throws here. The JSONException catch below does
                        // not cover that, since it is not a JSONException.
                        JSONArray data = info.optJSONArray("data");
                        for (int i=0; i< data.length(); i++) {
                            try {
                                JSONObject dataObject = data.optJSONObject(i);
                                JSONObject firstTag =new JSONObject();
                                firstTag.put("id",dataObject.optString("allChildTagId"));
                                firstTag.put("nameZh",dataObject.optString("skillLevelNameZh"));
                                firstTag.put("nameEn",dataObject.optString("skillLevelNameEn"));
                                firstTag.put("contentNum",dataObject.optString("contentNum"));
                                int num = 0;
                                if(dataObject.optJSONArray("tags") != null) {
                                    for (int n = 0; n < dataObject.optJSONArray("tags").length(); n++) {
                                        num = num + dataObject.optJSONArray("tags").optJSONObject(n).optInt("num");
                                    }
                                }
                                String numStr = "";
                                if(num != 0){
                                    numStr+=num;
                                }
                                firstTag.put("num",numStr);
                                JSONArray tags = new JSONArray();
                                tags.put(firstTag);
                                JSONArray levelArray = dataObject.optJSONArray("tags");
                                if(levelArray != null) {
                                    for (int n = 0; n < levelArray.length(); n++) {
                                        tags.put(levelArray.optJSONObject(n));
                                    }
                                }
                                dataObject.put("tags",tags);
                                array.put(dataObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        int currPosition = 0;
                        // Later matches overwrite earlier ones, so the last level flagged myLevel
                        // is the one chosen.
                        for (int i=0; i<array.length(); i++) {
                            if(array.optJSONObject(i).optBoolean("myLevel")){
                                currPosition = i;
                            }
                        }
                        try {
                            array.optJSONObject(currPosition).put("isCheck",true);
                            String myCheckTagId = array.optJSONObject(currPosition).optString("myCheckTagId");
                            if(!TextUtils.isEmpty(myCheckTagId)){
                                // Only the part after the first "/" is kept when one is present.
                                // For example, "12/34" becomes "34", and "34" stays "34".
                                String[] split = myCheckTagId.split("/");
                                if(split.length>1){
                                    myCheckTagId = split[1];
                                }
                                JSONArray tags = array.optJSONObject(currPosition).optJSONArray("tags");
                                for (int j = 0; j < tags.length(); j++) {
                                    // Index 0 is the summary tag added above. It is checked only
                                    // for the value "-1" and cleared otherwise. The real tags are
                                    // matched by id.
                                    if(j==0){
                                        if("-1".equals(myCheckTagId)){
                                            tags.optJSONObject(j).put("myLevel",true);
                                            tags.optJSONObject(j).put("isCheck",true);
                                            continue;
                                        }else {
                                            tags.optJSONObject(j).put("myLevel",false);
                                            tags.optJSONObject(j).put("isCheck",false);
                                            continue;
                                        }

                                    }
                                    if(tags.optJSONObject(j).optString("id").equals(myCheckTagId)){
                                        tags.optJSONObject(j).put("myLevel",true);
                                        tags.optJSONObject(j).put("isCheck",true);
                                    }else {
                                        tags.optJSONObject(j).put("myLevel",false);
                                        tags.optJSONObject(j).put("isCheck",false);
                                    }
                                }
                            }else {
                                // With no myCheckTagId, the summary tag of the current level is
                                // both the user's level and the checked one.
                                array.optJSONObject(currPosition).optJSONArray("tags").optJSONObject(0).put("myLevel",true);
                                array.optJSONObject(currPosition).optJSONArray("tags").optJSONObject(0).put("isCheck",true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("currPosition",currPosition);
                        intent.putExtra("data",array.toString());
                        intent.putExtra("source","goods");
                        intent.putExtra("source_id",getIntent().getStringExtra("id"));
                        startActivityForResult(intent,REQUEST_CODE_LADDER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        @JavascriptInterface
        public void openImage(String position, String urls) {
            // The position arrives as a string and the URLs as one comma-separated string. For
            // example, "1" with "a.jpg,b.jpg" opens the popup on b.jpg. Empty URL text or a
            // negative position is ignored. The upper bound is checked on the UI thread, so "2"
            // with two URLs also shows nothing.
            final int finalPosition = Integer.parseInt(position);
            final String[] finalUrls = urls.split(",");
            if (urls.length() != 0 && finalPosition >= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(finalPosition < finalUrls.length){
                            PhotoViewPopup photoViewPopup = new PhotoViewPopup(activityContext, finalPosition);
                            photoViewPopup.setUrls(finalUrls);
                            photoViewPopup.show(webView);
                        }
                    }
                });
            }
        }
        @JavascriptInterface
        public void goArticleDetail(String idStr) {
            try {
                JSONObject json = new JSONObject(idStr);
                // Uses the bridge's own context and passes the whole parsed object along with its
                // id.
                Intent intent = DailyArticleDetailActivity.createIntent(context, json, json.optString("id"));
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void goGoodsDetails(String json) {
            JSONObject data = null;
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null) {
                Intent intent = new Intent(activityContext, EShopGoodsDetailActivity.class);
                intent.putExtra("id",data.optString("id"));
                intent.putExtra("name",data.optString("name"));
                intent.putExtra("price",data.optString("prices"));
                activityContext.startActivity(intent);
            }
        }
        @JavascriptInterface
        public void goFreightRules(String id) {
            // The id argument is not used. The dialog gets the loaded item's merchants_code and
            // this screen's "id" extra, so goodsDetail must already be loaded.
            CouponDialog couponDialog= CouponDialog.newInstance(goodsDetail.optString("merchants_code"),getIntent().getStringExtra("id"));
            couponDialog.show(getSupportFragmentManager(),"CouponDialog");
        }
    }
}
