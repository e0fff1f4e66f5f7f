/*
 * Shows one asset borrowing application, passed in as a JSON string under the "data" extra, as a
 * header card, a tab pager of two or three fragments, and action buttons chosen by user role, tab
 * and status. onCreate styles the status bar, parses the extra into fields, fills the header and
 * buttons, then builds the pager. Cancel, approve and reject ask for confirmation and then send a
 * TaskParams request, whose reply is handled in onTaskError. Receive and return open a QR scanner
 * or a stock screen, depending on assetType. Replies and EventBus messages reload the fragments
 * and post Event_Assets_Record_List so record lists can reload.
 */
package hk.calberio.kdg.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.talrolor.assetsmanage.fragment.AssetBorrowerDetailFragment;
import hk.talrolor.assetsmanage.fragment.AssetsReceiveDetailFragment;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsDetailActivity extends AppCompatBaseActivity implements View.OnClickListener {
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Parallel to tabTitleList: index i of both lists describes the same page, and the adapter
     * reads both lists by the same position.
     */
    private ArrayList<Fragment> fragments;
    private String[] tabTitles;
    private List<String> tabTitleList;

    private LinearLayout cancelApplyLayout;
    private TextView cancelApplyText;

    private LinearLayout approvalLayout;
    private TextView approvalNotText;
    private TextView approvalYesText;

    private LinearLayout receiveReturnLayout;
    private LinearLayout receiveLayout;
    private LinearLayout returnLayout;

    private LinearLayout lostLayout;
    private TextView lostText;
    private TextView statusText;

    /**
     * Stays null when the "data" extra is missing or is not valid JSON, so every method that reads
     * it either checks for null or assumes the parse succeeded.
     */
    private JSONObject detailData;
    private String applicationId;
    private String borrowerId;
    /**
     * Copied once from AppState when the screen opens; updateButtonVisibility compares it against
     * 0, 1 and 2.
     */
    private int userRole;
    /**
     * Compared against 1, 2 and 3: type 3 drops the return tab and shows dashes in place of dates.
     */
    private int assetType;
    /**
     * Compared against "application", "lost" and "cancel"; only "application" changes labels or
     * buttons.
     */
    private String tab;
    private String useNum;
    /**
     * Status code 0 to 5 mapped to a label in refreshStatusText; any other value leaves the label
     * empty.
     */
    private int applicationStatus;
    private AssetBorrowerDetailFragment detailFragment;
    private AssetsReceiveDetailFragment applicationFragment;
    /**
     * Null when the asset type is 3, because no return tab is built; every use is guarded by a
     * null check.
     */
    private AssetsReceiveDetailFragment returnFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: setupStatusBar and initView look up views, so they must follow
        // setContentView, and loadIntentData must run before initView and initTabs, which read
        // detailData, applicationId and assetType.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_detail);
        setupStatusBar();
        loadIntentData();
        initView();
        initTabs();
    }

    private void loadIntentData() {
        // Read from shared static state, so a later change to the role is not reflected until the
        // screen is reopened.
        userRole = AppState.userRole;
        try {
            Intent intent = getIntent();
            // A missing or malformed extra throws here and the catch only logs it, leaving
            // detailData null and every later field at its default (null or 0), since the opt
            // getters below never throw.
            detailData = new JSONObject(intent.getStringExtra("data"));
            // optString gives "" and optInt gives 0 for absent keys, so a partial record still
            // fills every field.
            useNum = detailData.optString("useNum");
            applicationId = detailData.optString("id");
            assetType = detailData.optInt("assetType");
            applicationStatus = detailData.optInt("applicationStatus");
            tab = detailData.optString("tab");
            borrowerId = detailData.optString("borrowerId");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTabs() {
        tabLayout = (XTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The array needs at least three entries, because index 2 is read for every asset type
        // other than 3.
        tabTitles = getResources().getStringArray(R.array.assets_tab_detail);

        tabTitleList = new ArrayList<>();
        tabTitleList.add(tabTitles[0]);
        tabTitleList.add(tabTitles[1]);

        fragments = new ArrayList<>();
        detailFragment = AssetBorrowerDetailFragment.newInstance(applicationId);
        // Passes null for the JSON when parsing failed, so the fragment must cope without it.
        applicationFragment = AssetsReceiveDetailFragment.newInstance(applicationId, true, assetType, detailData != null ? detailData.toString() : null);

        fragments.add(detailFragment);
        fragments.add(applicationFragment);

        // A third "return" tab is built only for asset types other than 3; for example, assetType
        // 1 gives three tabs and assetType 3 gives two.
        if (detailData != null && detailData.optInt("assetType") != 3) {
            tabTitleList.add(tabTitles[2]);
            returnFragment = AssetsReceiveDetailFragment.newInstance(applicationId, false, assetType, detailData.toString());
            fragments.add(returnFragment);
        }
        // 设置要显示的tab的个数
        tabLayout.setxTabDisplayNum(tabTitleList.size());
        // The adapter reads fragments and tabTitleList directly, so both must be complete before
        // it is set.
        viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves the instances built in initTabs, so the fragment fields of the activity point at the
     * same objects the pager shows, and refreshList or loadDetail calls reach the visible pages.
     */
    public class DetailPagerAdapter extends FragmentPagerAdapter {
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from tabTitleList by the same index as fragments, so both lists must
            // keep the same length and order.
            return tabTitleList.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }

    //撤销申请
    private void cancelApplication() {
        requestCancelApplication();
    }

    //审批不通过
    private void rejectApproval() {
        // Status 4 is the value that refreshStatusText labels as not passed.
        updateApplicationStatus(4);
    }

    //审批通过
    private void approveApproval() {
        // Status 2 is the value labelled unreceived in the application tab, or passed in the other
        // tabs.
        updateApplicationStatus(2);
    }

    //撤销申请成功
    private void onApplyCancelSuccess() {
        // Tells listening record lists to reload before this screen closes.
        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
        finish();
    }

    //更改审批状态成功
    private void onApprovalFinished() {
        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
        finish();
    }

    //手动还回
    private void returnAssets(String num) {
        if (detailData == null) return;
        // Only an empty string or the exact text "0" is rejected here; any other text is sent as
        // is, without being parsed as a number.
        if (TextUtils.isEmpty(num) || num.equals("0")) {
            showSimpleMessage("请输入歸還數量");
            return;
        }
        // The dialog stays up until onTaskError dismisses it when the reply arrives.
        loadingDialog.show();
        JSONArray jsonArray = new JSONArray();
        // The request body is a one-element array, for example [{"returnNum":"2"}] for a num of
        // "2".
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("returnNum", num);
            jsonArray.put(returnObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, Object> params = TaskParams.buildAssetReturnParams(applicationId, this.borrowerId, jsonArray.toString());
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void requestCancelApplication() {
        if (detailData == null) {
            return;
        }
        loadingDialog.show();
        String assetId = detailData.optString("assetId");
        // Cancelling reuses the apply-application parameter builder, with empty strings and zeros
        // for every field except the application and asset ids; the cancel-success dialog in
        // onTaskError is keyed to the apply-application task type.
        HashMap<String, Object> params = TaskParams.buildAssetApplyApplicationParams(applicationId, assetId, "", "", "", 0, "", 0, 0, "", "", "", "0");
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        View topLayout = findViewById(R.id.top_layout);
        // The header and the toolbar line share one colour, so the toolbar blends into the header.
        topLayout.setBackgroundColor(Color.parseColor("#FFDAA3"));
        View line = findViewById(R.id.toolbar_line);
        line.setBackgroundColor(Color.parseColor("#FFDAA3"));
        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setText(R.string.assets_record_detail);
        View backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        cancelApplyLayout = (LinearLayout) findViewById(R.id.cancel_apply_layout);
        cancelApplyText = (TextView) findViewById(R.id.cancel_apply_tv);
        // A radius of 50 turns the button backgrounds into pills; the same call styles every
        // action button below.
        cancelApplyText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#EEF1F3"), 50));
        cancelApplyText.setOnClickListener(this);

        approvalLayout = (LinearLayout) findViewById(R.id.approval_layout);
        approvalNotText = (TextView) findViewById(R.id.approval_not_tv);
        approvalYesText = (TextView) findViewById(R.id.approval_yes_tv);
        approvalNotText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#EEF1F3"), 50));
        approvalYesText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#F38E26"), 50));
        approvalNotText.setOnClickListener(this);
        approvalYesText.setOnClickListener(this);

        receiveReturnLayout = (LinearLayout) findViewById(R.id.receive_return_layout);
        receiveLayout = (LinearLayout) findViewById(R.id.receive_tv_layout);
        returnLayout = (LinearLayout) findViewById(R.id.return_tv_layout);
        receiveLayout.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#03C2CA"), 50));
        returnLayout.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#EEF1F3"), 50));
        receiveLayout.setOnClickListener(this);
        returnLayout.setOnClickListener(this);

        lostLayout = (LinearLayout) findViewById(R.id.lost_layout);
        lostText = (TextView) findViewById(R.id.lost_tv);
        lostText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#EEF1F3"), 50));
        lostText.setOnClickListener(this);

        statusText = (TextView) findViewById(R.id.tool_status_tv);

        // Without parsed data, the header stays empty and setApplicationStatus is never called
        // from here, so each button row keeps its visibility from the layout XML.
        if (detailData != null) {
            ImageView coverImg = (ImageView) findViewById(R.id.cover_img);
            TextView assetsName = (TextView) findViewById(R.id.assets_name_tv);
            TextView applyUser = (TextView) findViewById(R.id.apply_user_tv);
            TextView applyCount = (TextView) findViewById(R.id.apply_count_tv);
            TextView applyLocation = (TextView) findViewById(R.id.apply_location_tv);
            TextView startDate = (TextView) findViewById(R.id.start_date_tv);
            TextView endDate = (TextView) findViewById(R.id.end_date_tv);

            View layout = findViewById(R.id.use_msg_layout);
            layout.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#80ffffff"), 8));

            // The centre crop is applied, then the corners are rounded by 4dp converted to pixels;
            // DiskCacheStrategy.ALL caches both the source image and the transformed one.
            Glide.with(coverImg).load(detailData.optString("assetCoverUrl"))
                    .centerCrop()
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(appContext, 4.0F))))
                    .placeholder(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#FAFAFA"), 4))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImg);

            // Shown as name followed by the code in brackets, for example "Projector(A01)".
            assetsName.setText(detailData.optString("assetName") + "(" + detailData.optString("assetCode") + ")");
            applyUser.setText(getString(R.string.assets_apply_user) + "：" + detailData.optString("borrower"));
            applyCount.setText(getString(R.string.assets_apply_count) + "：" + detailData.optString("applicationNum"));

            // The location shows the position name and, when children exist, only the first child;
            // for example, a position "Block A" with a child "Room 3" shows "Block A > Room 3".
            JSONObject position = detailData.optJSONObject("positionVo");
            if (position != null) {
                JSONArray children = position.optJSONArray("children");
                if (children == null || children.length() == 0) {
                    applyLocation.setText(position.optString("name"));
                } else {
                    applyLocation.setText(position.optString("name") + " > " + children.optJSONObject(0).optString("name"));
                }
            }
            // Type 3 shows dashes; useCycleType 0 shows the borrow start and end times; any other
            // cycle type shows the use time plus a lesson range.
            if (detailData.optInt("assetType") == 3) {
                startDate.setText(getString(R.string.assets_start_time) + "：- - -");
                endDate.setText(getString(R.string.assets_end_time) + "：- - -");
            } else if (detailData.optInt("useCycleType") == 0) {
                startDate.setText(getString(R.string.assets_start_time) + "：" + MiscUtils.toShortDateTime(detailData.optString("borrowStartTime")));
                endDate.setText(getString(R.string.assets_end_time) + "：" + MiscUtils.toShortDateTime(detailData.optString("borrowEndTime")));
            } else {
                startDate.setText(getString(R.string.assets_item_use_time) + detailData.optString("useTime"));
                int lessonStart = detailData.optInt("lessonStart");
                int lessonEnd = detailData.optInt("lessonEnd");
                // The range is shown only when both lesson numbers are positive, for example
                // lessonStart 2 and lessonEnd 4 format the class-count string with 2, the "to"
                // string, then the class-count string with 4; otherwise a nil text is shown.
                if (lessonEnd > 0 && lessonStart > 0) {
                    endDate.setText(getString(R.string.assets_class_count)
                            +getString(R.string.assets_count_class, lessonStart + "") + " "
                            +getString(R.string.add_othernew_to) + " "
                            +getString(R.string.assets_count_class, lessonEnd + ""));
                } else {
                    endDate.setText(R.string.assets_nil);
                }
            }
            // Drives both the status label and the action buttons from the status read out of the
            // extra.
            setApplicationStatus(applicationStatus);
        }
    }

    // 更改申请状态
    private void updateApplicationStatus(int status) {
        if (detailData == null) {
            return;
        }
        loadingDialog.show();
        // The reply comes back through onTaskError under the update-application-status task type.
        HashMap<String, Object> params = TaskParams.buildAssetApplicationStatusParams(applicationId, status);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void setupStatusBar() {
        Window window = getWindow();
        // Lays the content under a transparent status bar with dark icons, then pads top_layout by
        // the status bar height so the toolbar content sits below the system icons.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        int sysUIV = window.getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(sysUIV | flag);
        window.setStatusBarColor(Color.TRANSPARENT);
        View top_layout = findViewById(R.id.top_layout);
        top_layout.setPadding(0, DisplayUtils.getStatusBarHeight(appContext), 0, 0);
    }

    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object result) {
        super.onTaskError(taskType, result);
        // When appContext is null, the method returns before dismissing the loading dialog or
        // showing anything.
        if (appContext == null)
            return;
        loadingDialog.dismiss();
        if (result instanceof Error) {
            Error error = (Error) result;
            showSimpleMessage(error.getMessage());
            return;
        }
        switch (taskType) {
            case TaskType_Asset_Apply_Application:
                // A reply with a code other than 200 is a refusal: its msg shows and the screen stays.
                if (showRefusal(result)) {
                    break;
                }
                // The dialog's confirm action closes the screen through onApplyCancelSuccess; the
                // null second action gives the dialog no other callback.
                showMessage(getString(R.string.assets_apply_cancel_success),
                        this::onApplyCancelSuccess,
                        null);
                break;
            case TaskType_Asset_Update_Application_Status:
                // A reply with a code other than 200 is a refusal: its msg shows and the screen stays.
                if (showRefusal(result)) {
                    break;
                }
                showMessage(getString(R.string.assets_approval_finish),
                        this::onApprovalFinished,
                        null);
                break;
            // After a borrow, the application list and the detail reload; after a return, the
            // return list and the detail reload instead.
            case TaskType_Asset_Borrow:
                EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                if (applicationFragment != null) {
                    applicationFragment.refreshList();
                }
                if (detailFragment != null) {
                    detailFragment.loadDetail();
                }
                break;
            case TaskType_Asset_Return:
                EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                if (returnFragment != null) {
                    returnFragment.refreshList();
                }
                if (detailFragment != null) {
                    detailFragment.loadDetail();
                }
                break;
        }
    }

    //通过类型展示按钮
    public void showActionButtons() {
        // Resets every button row to a baseline of all rows hidden and both inner buttons shown,
        // so each call of updateButtonVisibility starts from the same state, whatever an earlier
        // status showed.
        lostLayout.setVisibility(View.GONE);
        cancelApplyLayout.setVisibility(View.GONE);
        approvalLayout.setVisibility(View.GONE);
        receiveReturnLayout.setVisibility(View.GONE);
        returnLayout.setVisibility(View.VISIBLE);
        receiveLayout.setVisibility(View.VISIBLE);
    }

    //设置申请状态
    public void setApplicationStatus(int applyStatus) {
        // The field is stored first because refreshStatusText and updateButtonVisibility both read
        // it rather than taking a parameter.
        this.applicationStatus = applyStatus;
        refreshStatusText();
        updateButtonVisibility();
    }

    public void refreshStatusText() {
        int applicationStatus = this.applicationStatus;
        String text = "";
        String statusColor = "";
        // Statuses 2 and 3 depend on the tab: for example, status 2 in the "application" tab reads
        // unreceived, and the same status elsewhere reads passed, both in orange.
        switch (applicationStatus) {
            case 0:
                text = "• " + getString(R.string.assets_cancelled);
                statusColor = "#646464";
                break;
            case 1:
                text = "• " + getString(R.string.assets_pending);
                statusColor = "#B55DCE";
                break;
            case 2:
                if ("application".equals(tab)) {
                    text = "• " + appContext.getString(R.string.assets_unreceive);
                    statusColor = "#F38E26";
                } else {
                    text = "• " + appContext.getString(R.string.lib_pass_yes);
                    statusColor = "#F38E26";
                }
                break;
            case 3:
                // This branch reads the tab from detailData instead of the field; both hold the
                // same value, and it needs detailData to be non-null.
                if ("application".equals(detailData.optString("tab"))) {
                    text = "• " + appContext.getString(R.string.assets_received);
                    statusColor = "#03C2CA";
                } else {
                    text = "• " + appContext.getString(R.string.assets_not_pass);
                    statusColor = "#646464";
                }
                break;
            case 4:
                text = "• " + getString(R.string.assets_not_pass);
                statusColor = "#646464";
                break;
            case 5:
                text = "• " + getString(R.string.assets_returned);
                statusColor = "#646464";
                break;
        }
        statusText.setText(text);
        // The label is made visible only when there is text; an unknown status sets empty text but
        // never hides the label or resets its colour.
        if (!TextUtils.isEmpty(text)) {
            statusText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#80ffffff"), 20));
            statusText.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(statusColor)) {
            statusText.setTextColor(Color.parseColor(statusColor));
        }
    }

    //根据状态和用户身份更改按钮的可见性
    public void updateButtonVisibility() {
        showActionButtons();
        // Role 0 in the application tab gets cancel while the status is 1, and a lost report only
        // for asset type 2 in status 3.
        if (userRole == 0 && "application".equals(tab)) {
            if (applicationStatus == 1) {
                cancelApplyLayout.setVisibility(View.VISIBLE);
            }
            if (applicationStatus == 3 && assetType == 2) {
                lostLayout.setVisibility(View.VISIBLE);
            }
        }
        if (userRole == 1 && "application".equals(tab) && applicationStatus == 1) {
            approvalLayout.setVisibility(View.VISIBLE);
        }
        // Role 2 in the application tab approves pending requests, or gets the receive and return
        // row in statuses 2 and 3; for example, status 3 with assetType 1 leaves only the return
        // button, and status 3 with assetType 3 shows the row with both buttons hidden.
        if (userRole == 2) {
            if ("application".equals(tab)) {
                if (applicationStatus == 1) {
                    approvalLayout.setVisibility(View.VISIBLE);
                } else if (applicationStatus == 2 || applicationStatus == 3) {
                    receiveReturnLayout.setVisibility(View.VISIBLE);
                    if (assetType == 3 || applicationStatus == 2) {
                        returnLayout.setVisibility(View.GONE);
                    }
                    if (applicationStatus == 3) {
                        receiveLayout.setVisibility(View.GONE);
                    }
                }
            } else if ("lost".equals(tab)) {
            } else if ("cancel".equals(tab)) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The scanner intent is built on every click but started only for receive or return with
        // assetType 1.
        Intent intent = new Intent(AssetsDetailActivity.this, MipcaActivityCapture.class);
        intent.putExtra("getIsQrAssets", true);
        switch (v.getId()) {
            case R.id.cancel_apply_tv:
                // Each confirmation dialog runs the matching action on confirm and a static no-op
                // on dismissal.
                showMessage(getString(R.string.assets_apply_cancel_confirm), this::cancelApplication, AssetsDetailActivity::ignoreCancel);
                break;
            case R.id.approval_not_tv:
                showMessage(getString(R.string.assets_approval_not_confirm), this::rejectApproval, AssetsDetailActivity::ignoreReject);
                break;
            case R.id.approval_yes_tv:
                showMessage(getString(R.string.assets_approval_yes_confirm), this::approveApproval, AssetsDetailActivity::ignoreApprove);
                break;
            case R.id.receive_tv_layout://通过借还类型判断跳转哪个页面
                // Asset type 1 opens the QR scanner with scanType 0; types 2 and 3 open the stock
                // screen with type 1 and the requested quantity.
                if (assetType == 1) {
                    intent.putExtra("scanType", 0);
                    intent.putExtra("applicationId", applicationId);
                    startActivity(intent);
                }
                if (assetType == 2 || assetType == 3) {
                    Intent intent3 = new Intent(this,AssetsStockReceiveActivity.class);
                    intent3.putExtra("id",applicationId);
                    intent3.putExtra("borrowerId",borrowerId);
                    intent3.putExtra("assetId",detailData.optString("assetId"));
                    intent3.putExtra("applicationNum",detailData.optInt("applicationNum"));
                    intent3.putExtra("type",1);
                    startActivity(intent3);
                }
                break;
            case R.id.return_tv_layout:
                // Return uses scanType 1 for type 1 and the stock screen with type 2 for asset
                // type 2; asset type 3 starts nothing here.
                if (assetType == 1) {
                    intent.putExtra("scanType", 1);
                    intent.putExtra("applicationId", applicationId);
                    startActivity(intent);
                }
                if (assetType == 2) {
                    Intent intent3 = new Intent(this,AssetsStockReceiveActivity.class);
                    intent3.putExtra("id",applicationId);
                    intent3.putExtra("borrowerId",borrowerId);
                    intent3.putExtra("assetId",detailData.optString("assetId"));
                    intent3.putExtra("applicationNum",detailData.optInt("applicationNum"));
                    intent3.putExtra("type",2);
                    startActivity(intent3);
                }
                break;
            case R.id.lost_tv:
                Intent intent2 = new Intent(AssetsDetailActivity.this, AssetsLostApplyActivity.class);
                // The lost-report screen gets the whole application JSON, so it needs detailData
                // to have parsed.
                intent2.putExtra("data", detailData.toString());
                startActivity(intent2);
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * Empty callbacks for the dismiss side of the confirmation dialogs.
     */
    private static void ignoreReject() {
    }

    private static void ignoreApprove() {
    }

    private static void ignoreCancel() {
    }

    private void noopRefresh() {
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        // A detail-status event reloads all three pages and rebroadcasts the record-list event; a
        // record-list event reloads only the application list and the detail, not the return list.
        switch ((EventType) (event.type)) {
            case Event_Assets_Detail_Status:
                if (applicationFragment != null) {
                    applicationFragment.refreshList();
                }
                if (detailFragment != null) {
                    detailFragment.loadDetail();
                }
                if (returnFragment != null) {
                    returnFragment.refreshList();
                }
                EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                break;
            case Event_Assets_Record_List:
                if (applicationFragment != null) {
                    applicationFragment.refreshList();
                }
                if (detailFragment != null) {
                    detailFragment.loadDetail();
                }
                break;
        }
    }
}
