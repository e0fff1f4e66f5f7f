/*
 * Shows the user's coupons as groups in a paged pull-to-refresh list. The list header holds a
 * coupon-code entry and an optional advertising banner, and a button leads to a coupon hub web
 * page. Every server call goes through TaskParams.executeTask with this fragment as the callback.
 * onTaskResult then acts on the task type: a code redemption restarts the list, a group-list
 * result replaces or extends groupData, and a QR-code-setting result chooses between opening the
 * hub and asking the user to scan. The page and isRefreshing fields are shared between the list
 * listener and onTaskResult, so each load sets them before calling loadCoupons.
 */
package hk.calberio.kdg.Payment.coupon;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.banner.Banner;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCouponFragment extends BaseFragment2 implements View.OnClickListener{
    private View headerView;
    private View footerView;
    private FullListView couponListView;
    private EditText codeEdit;
    private TextView submitButton;
    private TextView expiredTv;
    private TextView hubTv;

    private PaymentCouponGroupAdapter groupAdapter;

    /**
     * Groups currently shown. A refresh rebuilds this from scratch, and each load-more page is
     * merged onto it.
     */
    private JSONArray groupData;
    /**
     * True when the pending group-list request came from pull-to-refresh, so that onTaskResult
     * replaces groupData. False for load-more, so that it appends.
     */
    private boolean isRefreshing;
    /**
     * Page for the next group-list request. It is reset to 1 on refresh and advanced only after a
     * page with at least pageSize items arrives.
     */
    private int page = 1;
    private int pageSize = 5;

    /**
     * Confirm action of the scan dialog, whose confirm button is labelled cancel, so that button
     * runs no extra action.
     */
    private static void doNothing() {

    }

    /**
     * Builds the list header (code entry and submit button, plus the banner and title views that
     * onTaskResult fills later) and the footer. It needs couponListView, so it runs from
     * initListView after that lookup.
     */
    private void setupHeaderAndFooter() {
        headerView = View.inflate(activity, R.layout.list_head_coupon, null);
        codeEdit = headerView.findViewById(R.id.coupon_code_edit);
        submitButton = headerView.findViewById(R.id.coupon_code_submit);
        codeEdit.setBackground(ShapeDrawables.createStrokedDrawable(getActivity(), 5, Color.WHITE, Color.parseColor("#E5E5E5"), 1));
        submitButton.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#E99D3D"), 5));
        submitButton.setOnClickListener(this);
        couponListView.addHeader(headerView);

        footerView = View.inflate(activity, R.layout.list_foot_coupon, null);
        TextView goTv = footerView.findViewById(R.id.coupon_go_tv);
        goTv.setBackground(ShapeDrawables.createStrokedDrawable(getActivity(), 20, Color.WHITE, Color.parseColor("#DB8526"), 1));
        goTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                TaskParams taskParams = TaskParams.getInstance(activity);
                String userId = taskParams.getUserId();
                String token = taskParams.getToken();
                String schoolCode = taskParams.getSchoolCode();
                String language = taskParams.getLocaleTag();

                Intent intent = new Intent(activity, CouponsHubActivity.class);
                // The hub page gets school code, token, student id, locale and app version as
                // query parameters, the same URL that openCouponHub builds.
                intent.putExtra("url", AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid=" + userId + "&Accept-Language=" + language+"&version="+ AndroidUtils.getVersionCode(activity));
                startActivity(intent);
            }
        });
    }

    /**
     * Wires the list's refresh and load-more callbacks to loadCoupons and attaches the header
     * before the adapter is set.
     */
    private void initListView() {
        couponListView = rootView.findViewById(R.id.listView);
        couponListView.setScrollbarFadingEnabled(false);
        couponListView.setVerticalScrollBarEnabled(false);
        couponListView.setReadmoreText(getString(R.string.refresh_more));
        couponListView.setReadmoreResource(R.drawable.refresh_animation_list);
        couponListView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 1 and flags the load so that the result replaces
                // the whole list.
                page = 1;
                isRefreshing = true;
                loadCoupons();
            }

            @Override
            public void onLoadMore() {
                // Load-more keeps the current page, which onTaskResult already advanced after the
                // last full page.
                isRefreshing = false;
                loadCoupons();
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        groupAdapter = new PaymentCouponGroupAdapter(activity);
        setupHeaderAndFooter();
        couponListView.setAdapter(groupAdapter);
    }

    /**
     * Opens the scanner screen for a result under request code 1005. FLAG_ACTIVITY_CLEAR_TOP means
     * an existing scanner instance is reused rather than stacked.
     */
    private void openScanner() {
        Intent intent = new Intent(activity, MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("getNotice", true);
        startActivityForResult(intent, 1005);
    }

    /**
     * An empty or null code shows a prompt and sends nothing. Otherwise it shows the loading
     * dialog, which onTaskResult dismisses, and sends a give-coupon request whose success clears
     * the field and refreshes the list.
     */
    private void submitCouponCode(String code) {
        if (TextUtils.isEmpty(code)) {
            showMessage(getString(R.string.coupon_input_code));
            return;
        }
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.getGiveCouponParams(code);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadCoupons() {
        // For accountState 5, the user id is taken from the first entry of "students". If that
        // array is missing or empty, no request is sent and onTaskResult never runs for this
        // load, so the list's refresh/load state is reset here instead.
        if(accountState==5){
            try {
                JSONArray students=TaskParams.getInstance(activity).getInfo().optJSONArray("students");
                JSONObject jsonObject=students.optJSONObject(0);
                String userId=jsonObject.optString("userid");
                HashMap<String, Object> params = TaskParams.buildCouponGroupListParams(userId, page, pageSize);
                TaskParams.getInstance(activity).executeTask(params, this);
            } catch (Exception e) {
                e.printStackTrace();
                couponListView.resetState();
                if (!isRefreshing) {
                    // Only a failed load-more re-enables loading more, matching the error path in
                    // onTaskResult.
                    couponListView.setRemoreable(true);
                }
            }
        }else{
            // Other account states request the coupons for the id returned by getUserId.
            String userId = TaskParams.getInstance(activity).getUserId();
            HashMap<String, Object> params = TaskParams.buildCouponGroupListParams(userId, page, pageSize);
            TaskParams.getInstance(activity).executeTask(params, this);
        }
    }

    /**
     * rootView must be set before initListView looks up the list inside it.
     */
    private void initView() {
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_payment_coupon, null);
        expiredTv = rootView.findViewById(R.id.coupon_expired_tv);
        expiredTv.setOnClickListener(this);
        expiredTv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EEF1F3"), 50));
        hubTv = rootView.findViewById(R.id.coupon_hub_tv);
        hubTv.setOnClickListener(this);
        hubTv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF9420"), 50));

        initListView();
    }

    /**
     * Called when the QR-code setting needs no code or when the server's code matches the stored
     * one.
     */
    public void openCouponHub() {
        TaskParams taskParams = TaskParams.getInstance(activity);
        String userId = taskParams.getUserId();
        String token = taskParams.getToken();
        String schoolCode = taskParams.getSchoolCode();
        String language = taskParams.getLocaleTag();

        Intent intent = new Intent(activity, CouponsHubActivity.class);
        intent.putExtra("url", AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid=" + userId + "&Accept-Language=" + language+"&version="+ AndroidUtils.getVersionCode(activity));
        startActivity(intent);
    }

    /**
     * One-off hint about scanning for coupons, with Chinese or English text chosen by locale. The
     * English text uses non-breaking spaces so lines break only at the br tags. The window is
     * sized to 280dp after show() is called.
     */
    public void showFirstUseDialog() {

        final Dialog dialog = new Dialog(activity, R.style.AwardDialog);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_first_payment, null);


        TextView contentTv = (TextView) dialogView.findViewById(R.id.content_tv);

        if (TaskParams.isChineseLocale(activity)) {
            contentTv.setText(Html.fromHtml("<font color='#72a410'>新增掃碼領取優惠券</font><br>可點擊右上角的<br>「更多功能」，掃碼領取優惠券"));
        } else {
            contentTv.setText(Html.fromHtml("<font color='#72a410'>Scan\u00a0the\u00a0code\u00a0to\u00a0get\u00a0the\u00a0coupon</font><br>You\u00a0can\u00a0click\u00a0the\u00a0top\u00a0right\u00a0to\u00a0scan\u00a0the\u00a0code\u00a0and\u00a0get\u00a0the\u00a0coupon"));
        }

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.content_layout);
        layout.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#FFFFFF"), 2));
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        AndroidUtils.setDialogWindowParams(dialog, activity, DensityUtils.dip2px(activity, 280), Gravity.CENTER);

        dialogView.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when the server's required code differs from the stored one. The confirm slot reads
     * cancel and does nothing, while the cancel slot reads go-scan and opens the scanner. Any
     * failure while building the dialog is only logged.
     */
    protected void showScanDialog() {
        try {
            MsgDialog verifyDialog = new MsgDialog(activity, null, null, getString(R.string.coupon_discout_limit_tip));

            verifyDialog.setConfirmText(getString(R.string.cancel));
            verifyDialog.setCancelText(getString(R.string.coupon_go_scan));
            verifyDialog.setConfirmListener(() -> doNothing());
            verifyDialog.setCancelListener(() -> openScanner());
            verifyDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (activity == null) return;
        dismissDialog(BaseActivity.DIALOG_LOADING);
        couponListView.resetState();
        // On an error, load-more is re-enabled only if the failed call was not a refresh, and then
        // the message is shown.
        if (result instanceof Error) {
            // fail
            if (!isRefreshing) {
                couponListView.setRemoreable(true);
            }
            showDialogMessage(((Error) result).getMessage(), null, null);
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }
        // Results that are neither an Error nor a JSONObject are dropped after the reset above.
        if (json == null) return;
        switch (taskType) {
            case TaskType_CouponSystem_GiveCoupon:
                codeEdit.setText("");
                // This refresh goes through the list listener, which resets page and isRefreshing
                // before reloading.
                couponListView.startRefresh();
                break;

            case TaskType_Coupon_User_Coupon_Group_List: {
                // Load-more appends this page. With pageSize 5, a page of 5 items advances page by
                // one and keeps load-more on, while a page of 3 leaves page unchanged and turns
                // load-more off.
                if (!isRefreshing) {
                    JSONArray list = json.optJSONArray("list");
                    groupData = MiscUtils.mergeJsonArrays(groupData, list);
                    if (list != null && list.length() >= pageSize) {
                        page++;
                        couponListView.setRemoreable(true);
                    } else {
                        couponListView.setRemoreable(false);
                    }
                } else {//刷新
                    // A refresh discards the old groups. A non-empty bind_card_list becomes a
                    // first group with isBind true, a localised name and its coupons under
                    // coupon_list, ahead of the list items.
                    groupData = null;

                    JSONArray bind_card_list = json.optJSONArray("bind_card_list");
                    if (bind_card_list != null && bind_card_list.length() > 0) {
                        groupData = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("isBind", true);
                            jsonObject.put("coupon_list", bind_card_list);
                            jsonObject.put("name", getString(R.string.mastercard_binding_discount));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        groupData.put(jsonObject);
                    }
                    JSONArray list = json.optJSONArray("list");
                    groupData = MiscUtils.mergeJsonArrays(groupData, list);
                    if (list != null && list.length() >= pageSize) {
                        page++;
                        couponListView.setRemoreable(true);
                    } else {
                        couponListView.setRemoreable(false);
                    }
                }
                groupAdapter.setData(groupData);

                //add banner
                final JSONArray advertising = json.optJSONArray("advertising_list");

                Banner banner = headerView.findViewById(R.id.banner);

                if (advertising != null && advertising.length() > 0) {
                    // The title view gives way to the banner while ads are shown.
                    headerView.findViewById(R.id.titleView).setVisibility(View.GONE);
                    banner.setVisibility(View.VISIBLE);
                    //计算布局高度宽度
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
                    int width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                    // The height keeps a 428:137 ratio to the screen width. For example, 1080 px
                    // wide gives 1080 * 137 / 428 = 345 px after integer division.
                    layoutParams.height = width * 137 / 428;
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    banner.setLayoutParams(layoutParams);

                    //轮播配置
                    // 设置是否自动轮播
                    banner.setAutoPlay(true);
                    // 设置轮播图片间隔时间
                    banner.setDelayTime(5000);

                    banner.setBannerStyle(0);
                    // 绑定图片加载
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object path, ImageView imageView) {
                            // Skips image loading once the activity is gone.
                            if(CalberioApp.isActivityGone(activity)){
                                return;
                            }
                            Glide.with(activity).load((String) path).error(R.drawable.bg_banner_null).fallback(R.drawable.bg_banner_null).into(imageView);
                        }
                    });

                    List<Object> images = new ArrayList<>();
                    ArrayList<String> titles = new ArrayList<String>();
                    for (int i = 0; i < advertising.length(); i++) {//解析
                        JSONObject advertisingObject = advertising.optJSONObject(i);
                        // Each ad contributes its bannerImage URL in order, so image positions
                        // match indexes in advertising, which the click handler relies on.
                        String url = advertisingObject.optString("bannerImage");
                        images.add(url);
                    }
                    banner.setImages(images);
                    banner.setBannerTitles(titles);
                    banner.start();

                    //轮播点击
                    banner.setOnBannerListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int position) {
                            JSONObject temp_json = advertising.optJSONObject(position);
                            CommonEventUtil.handleBanner(temp_json, activity, true);
                        }
                    });
                } else {
                    banner.setVisibility(View.GONE);
                }
                break;
            }
            case TaskType_CouponSystem_Qrcode_Setting:
                // When a code is required, the hub opens only if the server's code equals the
                // locally stored discount code. When isNeedCode is not 1, including when it is
                // absent (optInt gives 0), the hub opens directly.
                if (json.optInt("isNeedCode") == 1) {
                    String code = json.optString("code");
                    String local_code = TaskParams.getInstance(activity).getCouponDiscountCode();
                    if (code.equals(local_code)) {
                        openCouponHub();
                    } else {
                        showScanDialog();
                    }
                } else {
                    openCouponHub();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // The expired tab opens a separate coupon screen, submit redeems the typed code, and the
        // hub tab first asks the server whether a code is needed, with the answer handled in
        // onTaskResult.
        int id = v.getId();
        if (id == R.id.coupon_expired_tv) {
            Intent intent1 = new Intent(activity, PaymentCouponActivity.class);
            startActivity(intent1);
        } else if (id == R.id.coupon_code_submit) {
            submitCouponCode(codeEdit.getText().toString());
        } else if (id == R.id.coupon_hub_tv) {
            forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
            HashMap<String, Object> params = TaskParams.getCouponQrcodeSettingParams();
            TaskParams.getInstance(activity).executeTask(params, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseActivity) activity).trackEvent("", "", "enter_calberio_pay_coupon", "");
        // The views are built here so that couponListView exists before onResume refreshes it.
        initView();
    }

    @Override
    public void onResume() {
        // Reloads the list from page 1 every time the fragment resumes.
        couponListView.startRefresh();
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if(couponListView!=null){
                couponListView.startRefresh();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppPrefsCache appPrefsCache = new AppPrefsCache();
                    FirstUse firstUse = appPrefsCache.getFirstUse(activity, TaskParams.getInstance(activity).getLoginUserId());
                    if (firstUse.firstCouponQr) {
                        showFirstUseDialog();
                        firstUse.firstCouponQr = false;
                        new AppPrefsCache().saveFirstUse(activity, firstUse);
                    }
                }
            }, 500);
        }
    }
}
