/*
 * Runs a two-page login screen on a looping pager: page 0 sets userType 3 and page 1 sets userType
 * 1, and the code sends password, QR-filled or third-party logins to the server through
 * TaskParams. onCreate builds the pages in initView, starts the base-data request that fills the
 * area list, and may prefill the fields from the launching intent. submitLogin, or the social
 * result in onActivityResult, then queues a login task whose reply arrives in onTaskResult. A
 * successful reply is kept in response, and completeLogin stores the last user and the saved
 * account list before opening the next screen. Saved accounts feed a popup that fills the fields.
 * The isSavedPassword flags and lastPassword decide whether a password counts as typed, which
 * completeLogin hashes with saltedHash before saving.
 */
package hk.calberio.kdg.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.prirario.AndroidUtils;
import com.prirario.StringUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.StartupActivity;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.biometrics.VerifyLoginActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.share.ShareHelper;
import hk.calberio.kdg.share.ShareUserInfo;
import hk.calberio.kdg.widget.LoginViewPager;
import hk.calberio.kdg.widget.LoopPagerAdapter;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.ValidationUtils;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener and task callback below reads and writes the same fields, so userType, the
 * saved-password flags and the password strings must stay in step across initView, submitLogin and
 * completeLogin.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Set only by the forget-password result (request 1006), then copied into LastUser and into
     * the LoginFirstActivity extras; it stays null otherwise.
     */
    private String schoolNo;
    private String schoolName;
    /**
     * Trimmed account text taken in submitLogin; completeLogin falls back to the response's
     * account when this is empty, as it is after a third-party login.
     */
    private String userName;
    /**
     * Raw password field text from submitLogin, which may replace it with storedPassword; it stays
     * null on a third-party login, so no password is saved then.
     */
    private String passWord;
    /**
     * Code of the selected area, set only on the userType 3 path; if the area list has not loaded,
     * it keeps its earlier value.
     */
    private String phoneCode;
    /**
     * Passed unchanged to BindTeacherActivity as op_type.
     */
    String opType = "1";
    /**
     * MD5 of the third-party uid; a non-null value marks a third-party login, and onTaskResult
     * uses that to route server code 303. It stays null when hashing throws.
     */
    private String thCode = null;
    private String thType;
    /**
     * Set only by fillLoginFromIntent; submitLogin, gotoBindTeacher and completeLogin compare the
     * typed password against it.
     */
    private String storedPassword;
    /**
     * Value last put into a password field from the intent or the saved list; the password watcher
     * compares edits against it, ignoring case.
     */
    private String lastPassword;
    private String thName;
    private String thHeadImg;
    /**
     * Successful login reply, stored by onTaskResult before completeLogin reads its user object.
     */
    private JSONObject response;
    private AppPrefsCache appPrefsCache;
    /**
     * Area entries from the base-data reply, with indexes shared by areaListString, selectArea and
     * the user_area value saved per account.
     */
    private JSONArray areaJsonArray;
    private String[] areaListString;
    /**
     * Index into areaJsonArray; the default of 1 matches the entry that the base-data handler
     * preselects on page 0.
     */
    private int selectArea = 1;
    /**
     * One saved-password flag per userType (3, 2, 1): true while the field holds a value filled
     * from the saved list or the intent and not yet edited.
     */
    private boolean isSavedPassword3=false;


    private LoginViewPager loginViewPager;
    private TextView parent_item_tv;
    private View header_bg_v;
    private TextView teacher_item_tv;
    private TextView header_title_tv;
    private ImageView triangle_iv;
    /**
     * Filled in initView with the display size; the indicator math divides its widthPixels by the
     * page count.
     */
    private DisplayMetrics dm = new DisplayMetrics();
    /**
     * Page views in pager order: index 0 is the login_parent layout (userType 3), index 1 is
     * login_teacher (userType 1).
     */
    private ArrayList<View> viewPagers;
    /**
     * Current login type, set by the identify extra or the selected page; the popup filter, the
     * password flags and the login params all follow it.
     */
    int userType;
    /**
     * Most recent popup; each showAccountPopup call replaces it, and the delete and item-click
     * handlers dismiss it.
     */
    PopupWindow accountPopup;
    private boolean isSavedPassword1=false;
    private boolean isSavedPassword2=false;

    /**
     * Wires the tabs, the pager and the per-page field listeners; it needs appPrefsCache already
     * created, because the quick-login check reads the saved user list.
     */
    private void initView() {
        triangle_iv = (ImageView) findViewById(R.id.login_triangle);
        header_bg_v = findViewById(R.id.header_bg);
        parent_item_tv = (TextView) findViewById(R.id.tv_parents_item);
        teacher_item_tv = (TextView) findViewById(R.id.tv_teacher_item);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other id leaves clickIndex at 0, so it acts like the first tab.
                int clickIndex = 0;
                switch (v.getId()) {
                    case R.id.tv_parents_item:
                        clickIndex = 0;
                        break;
                    case R.id.tv_teacher_item:
                        clickIndex = 1;
                        break;
                }
                int originIndex = loginViewPager.getCurrentItem();
                // Pager positions map to pages by modulo, so with three or more pages (the adapter
                // loops only then) the raw current item can be larger than the page count.
                int selectIndex = originIndex % viewPagers.size();
                // Tapping the tab that is already showing does nothing.
                if(clickIndex == selectIndex) {
                    return;
                }
                // Moves forward or back only within the current loop cycle. With three pages, if
                // originIndex is 5 (page 2) and the parent tab is tapped, the result is 5 + 0 - 2
                // = 3, and 3 % 3 = 0, so the pager shifts two steps instead of jumping across all
                // items.
                selectIndex = originIndex + clickIndex - selectIndex;
                Log.i("TAG", "orginIndex=" +  originIndex + "selectIndex=" + selectIndex);
                loginViewPager.setCurrentItem(selectIndex);
            }
        };
        parent_item_tv.setOnClickListener(clickListener);
        teacher_item_tv.setOnClickListener(clickListener);

        //  设置指示器 宽度
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        loginViewPager = (LoginViewPager) findViewById(R.id.view_pager);

        // The order of adds fixes the page-to-type mapping used by onPageSelected and the
        // item-click handler.
        viewPagers = new ArrayList<View>();
        //  添加页面
        viewPagers.add(View.inflate(this, R.layout.login_parent, null));
        viewPagers.add(View.inflate(this, R.layout.login_teacher, null));
        //  设置动画时长
        loginViewPager.setmDuration(300);
        //  设置是否可以滑动切换页面
        loginViewPager.setScrollble(true);
        //  新建adapter
        LoopPagerAdapter adapter = new LoopPagerAdapter(viewPagers);
        //  设置adapter
        loginViewPager.setAdapter(adapter);

        // Each page gets its own copy of the listeners, bound to that page's EditTexts, and the
        // two pages share the class fields.
        for (int i = 0; i < viewPagers.size(); i++) {
            TextView quickLoginTV = (TextView) viewPagers.get(i).findViewById(R.id.verify_login_tv);
            boolean isUserLogin = false;
            // The quick-login entry appears only when TaskParams reports a first login and the
            // saved list is not empty; it checks the last entry, which completeLogin appends as
            // the newest login.
            if (TaskParams.getInstance(this).isFirstLogin() && appPrefsCache.getUserList(this).length() > 0) {
                JSONArray array = appPrefsCache.getUserList(this);
                JSONObject obj = array.optJSONObject(array.length() - 1);
                if (appPrefsCache.getVerifyBeanByName(activityContext, obj.optString("account")).isLogin()) {
                    isUserLogin = true;
                }
            }
            if (isUserLogin) {
                quickLoginTV.setVisibility(View.VISIBLE);
                quickLoginTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activityContext, VerifyLoginActivity.class);
                        intent.putExtra("not_intent", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                    }
                });
            }
            // Final so that the anonymous listeners below can read this page's fields.
            final EditText userNameEt = (EditText) viewPagers.get(i).findViewById(R.id.login_user_name);
            final EditText userPassEt = (EditText) viewPagers.get(i).findViewById(R.id.login_user_pass);

            // When an empty account field gains focus, the popup is shown after a 250 ms delay; a
            // field that already has text shows nothing.
            userNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus) {
                        if(TextUtils.isEmpty(userNameEt.getText().toString())) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showAccountPopup(v);
                                }
                            }, 250);
                        }
                    }
                }
            });
            userNameEt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(TextUtils.isEmpty(userNameEt.getText().toString())){
                        showAccountPopup(v);
                    }
                }
            });
            // Clearing the account field to zero characters opens the popup again;
            // showAccountPopup returns early when no saved account matches userType.
            userNameEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int len = s.length();
                    if (len == 0) {
                        showAccountPopup(userNameEt);
                    }
                }
            });

            // When the field holds a saved value, any change that makes the text differ from
            // lastPassword, ignoring case, clears both the field and the flag, so a saved password
            // can't be partly edited and must be retyped whole. The clearing setText runs this
            // watcher again, but the flag is already false, so it stops there.
            userPassEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The switch follows userType rather than the page index, so the flag checked
                    // is the one for the type currently selected.
                    switch (userType) {
                        case 3:
                            if (isSavedPassword3) {
                                if (!s.toString().equalsIgnoreCase(lastPassword)) {
                                    isSavedPassword3 = false;
                                    userPassEt.setText("");
                                }
                            }
                            break;
                        case 2:
                            if (isSavedPassword2) {
                                if (!s.toString().equalsIgnoreCase(lastPassword)) {
                                    isSavedPassword2 = false;
                                    userPassEt.setText("");
                                }
                            }
                            break;
                        case 1:
                            if (isSavedPassword1) {
                                if (!s.toString().equalsIgnoreCase(lastPassword)) {
                                    isSavedPassword1 = false;
                                    userPassEt.setText("");
                                }
                            }
                            break;
                    }

                }
            });
        }

        //      注册页面切换
        loginViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Moves the triangle along with the swipe. With widthPixels 1080 and two pages, dis is
            // 540; with a 40 px triangle at position 0 and offset 0, leftMargin is 250. Halfway
            // through the swipe (offset 0.5) it is 520, and on page 1 it is 790.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //  设置指示器的位置
                int newPosition = position % viewPagers.size();
                int dis = dm.widthPixels / viewPagers.size();
                //   获取指示器的参数
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) triangle_iv.getLayoutParams();
                //   设置指示器的起始位置
                layoutParams.leftMargin = (int) (newPosition * dis + (dis - layoutParams.width) / 2 + dis * positionOffset);
                //  重新设置指示器的位置
                triangle_iv.setLayoutParams(layoutParams);

            }

            @Override
            public void onPageSelected(int position) {
                // The page index picks the header background and sets userType (3 for page 0, 1
                // for page 1), which later steps read.
                int newPosition = position % viewPagers.size();
                int bgDrawableId = R.drawable.login_base;
                switch (newPosition) {
                    case 0:
                        bgDrawableId = R.drawable.login_base;
                        // 改变表头的数据以及界面背景
                        userType = 3;
                        break;
                    case 1:
                        bgDrawableId = R.drawable.login_base_2;
                        userType = 1;
                        break;
                    case 2:
                        bgDrawableId = R.drawable.login_base_3;
                        break;
                }
                header_bg_v.setBackgroundResource(bgDrawableId);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before initView, whose quick-login check reads the saved user list through
        // it.
        appPrefsCache = new AppPrefsCache();

        setContentView(R.layout.activity_login_first);
        // Unless the screen was opened after a network failure or to switch accounts, the stored
        // user info and the ad file name are cleared first.
        if(!getIntent().getBooleanExtra("loginOnNetworkFail", false) && !getIntent().getBooleanExtra("isSwitchAccount", false))
        {
            TaskParams.getInstance(LoginActivity.this).saveUserInfo(null);
            AppPrefsCache.saveAppAdFileName(activityContext, null);
        }
        // Runs before updateIndicator and setCurrentItem, because it fills dm, viewPagers and
        // loginViewPager, which both depend on.
        initView();

        // The reply comes back in onTaskResult as TaskType_BaseData, which fills the area list and
        // removes this dialog.
        showLoadingDialog(DIALOG_LOADING);
        TaskParams.getInstance(this).executeTask(TaskParams.buildBaseDataParams(), LoginActivity.this);
        // The identify extra defaults to 3; only 1 opens page 1, and any other value opens page 0
        // while userType keeps the extra's value. For example, identify 2 gives page 0 with
        // userType 2.
        int identifyInt = getIntent().getIntExtra("identify", 3);
        userType = identifyInt;

        int position = (identifyInt == 1) ? 1 : 0;
        // Sets the indicator and header background for the starting page directly, using the same
        // math as onPageScrolled at offset 0.
        updateIndicator(position, 0.0F);
        int bgDrawableId = R.drawable.login_base;
        switch (position) {
            case 0:
                bgDrawableId = R.drawable.login_base;
                break;
            case 1:
                bgDrawableId = R.drawable.login_base_2;
                break;
            case 2:
                bgDrawableId = R.drawable.login_base_3;
                break;
        }
        header_bg_v.setBackgroundResource(bgDrawableId);
        loginViewPager.setCurrentItem(position);

        // Runs after setCurrentItem, because it reads the current item to choose which page's
        // fields to fill.
        fillLoginFromIntent();
        // On a first login with saved accounts, VerifyLoginActivity opens over this screen, which
        // stays underneath.
        if (TaskParams.getInstance(this).isFirstLogin() && appPrefsCache.getUserList(this).length() > 0) {
            startActivity(new Intent(this, VerifyLoginActivity.class));
            overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
        }
    }


    /**
     * Takes a page index and a swipe fraction v. Position 1 with width 1080 and a 40 px triangle
     * gives 540 + 250 = 790.
     */
    private void updateIndicator(int position, float v) {
        int dis = dm.widthPixels / viewPagers.size();
        //   获取指示器的参数
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) triangle_iv.getLayoutParams();
        //   设置指示器的起始位置
        layoutParams.leftMargin = (int) (position * dis + (dis - layoutParams.width) / 2 + dis * v);
        //  重新设置指示器的位置
        triangle_iv.setLayoutParams(layoutParams);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // A back press clears the saved intent detail and finishes; returning true keeps the
        // default back handling from running.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_DOWN) {
            AppPrefsCache.saveIntentDetail(this, null);
            finish();
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }


    @Override
    protected void onDestroy() {
        // Removes this activity from the list CalberioApp uses to close activities by name.
        super.onDestroy();
        ((CalberioApp) getApplication()).removeActivity(this);
    }

    /**
     * Request 222 carries the third-party login result; the switch after it handles the QR,
     * forget-password and unlock results, and 222 matches none of its cases.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 222) {
            if (resultCode == Activity.RESULT_OK) {
                ShareUserInfo shareUserInfo = (ShareUserInfo) data.getSerializableExtra("userInfo");
                if (shareUserInfo != null) {
                    // Maps the platform name to thType "1", "2" or "3"; any other name leaves
                    // thType as it was.
                    switch (shareUserInfo.getPlatform()) {
                        case "Facebook":
                            thType = "1";
                            break;
                        case "Wechat":
                            thType = "2";
                            break;
                        case "Google":
                            thType = "3";
                            break;
                    }

                    thName = shareUserInfo.getName();
                    thHeadImg = shareUserInfo.getAvatarUrl();
                    String token = shareUserInfo.getToken();
                    // Reset first so that a failed hash leaves thCode null rather than the value
                    // from an earlier login.
                    thCode = null;
                    try {
                        thCode = StringUtils.md5(shareUserInfo.getUid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showLoadingDialog(DIALOG_LOADING);
                    // Sends the platform type, hashed uid, current userType and token; the reply
                    // is handled in onTaskResult.
                    HashMap<String, Object> params = TaskParams.getUserLoginParams(thType,
                            thCode, userType, token);
                    TaskParams.getInstance(this).executeTask(params, this);
                }
            } else {
                // When the third-party screen returns without success, the loading dialog is
                // removed.
                removeDialog(DIALOG_LOADING);
            }
        }


        // The result-code test here lets only RESULT_OK through.
        if (resultCode == Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 1005://二维码扫描回调
                    if (data != null && data.getExtras() != null) {
                        Bundle bundle = data.getExtras();
                        String scanResult = bundle.getString("result");
                        System.out.println("===qr code > " + scanResult);
                        // Only text with the "calberio_login_name:" prefix is accepted, and the rest
                        // goes into the account field. For example, "calberio_login_name:abc" gives
                        // "abc".
                        if (scanResult != null && scanResult.startsWith("calberio_login_name:")) {
                            String str = scanResult.substring("calberio_login_name:".length(), scanResult.length());
                            ((EditText) currentPageView().findViewById(R.id.login_user_name)).setText(str);
                        } else {
                            Toast.makeText(this, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
                        }

                    }
                    break;
                // The forget-password screen may return a school; its name is written into page
                // 1's login_school_no view, and schoolNo is kept for LastUser.
                case 1006: // forget pwd
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        schoolName = data.getStringExtra("schoolName");
                        ((TextView) viewPagers.get(1).findViewById(R.id.login_school_no)).setText(schoolName);
                        ((TextView) viewPagers.get(1).findViewById(R.id.login_school_no)).setTextColor(Color.parseColor("#282828"));
                        schoolNo = data.getStringExtra("schoolNo");
                        System.out.println("===code " + schoolNo);
                    }
                    break;
                // Returned from the BlankActivity that the code 305 dialog opens.
                case 10021:
                    // 清空密码
                    ((EditText) currentPageView().findViewById(R.id.login_user_pass)).setText("");
                    break;
            }
        }
    }

    /**
     * Maps the raw pager position to a page by modulo; item 3 with two pages gives page 1.
     */
    private View currentPageView() {
        return viewPagers.get(loginViewPager.getCurrentItem() % viewPagers.size());
    }

    /**
     * Dispatches clicks by view id; ids that are not listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                AppPrefsCache.saveIntentDetail(this, null);
                finish();
                break;
            case R.id.btn_user_login:
            case R.id.btn_parent_login:
                this.submitLogin();
                break;

            case R.id.login_google:
                ShareHelper.login(this, "Google");
                break;
            case R.id.login_facebook:
                ShareHelper.login(this, "Facebook");
                break;


            case R.id.login_wechat:
                ShareHelper.login(this, "Wechat");
                break;

            case R.id.btn_qustion:
                Intent intent = new Intent(this, BaseWebViewActivity.class);
                System.out.println("====mUserType=" + userType);
                // Opens BaseWebViewActivity with a url chosen by userType.
                if (userType == 3) {
                    intent.putExtra("url", "https://support.example/");
                    startActivity(intent);
                } else if (userType == 2) {
                    intent.putExtra("url", ("https://support.example/"));
                    startActivity(intent);
                } else {
                    intent.putExtra("url", ("https://support.example/"));
                    startActivity(intent);
                }
                break;
            case R.id.tv_forgot_pwd:
                // Passes along the baseData extra this screen was opened with and the current
                // userType; the chosen school returns through request 1006.
                Intent getPass = new Intent(this, ForgetPwdActivity.class);
                getPass.putExtra("baseData", getIntent().getStringExtra("baseData"));
                getPass.putExtra("userType", userType);
                getPass.putExtra("pageType", ForgetPwdActivity.PAGE_FORGET); // 忘記密碼 id 為 1
                startActivityForResult(getPass, 1006);
                break;
            case R.id.identify_visitor:
                Intent intentRegister = new Intent(this, ParentRegisterActivity.class);
                intentRegister.putExtra("isRegister", true);
                startActivity(intentRegister);
                break;
            case R.id.theach_register:
                Intent intentTeacher = new Intent(this, WebViewActivity.class);
                intentTeacher.putExtra("url", "https://app.example/html/teacher_apply.html");
                startActivity(intentTeacher);
                break;

            // Lists the area names from the base data; the tapped index becomes selectArea. Index
            // 1 sets the login_hk_phone_hint hint and an 8-character limit, and any other index
            // sets an 11-character limit. setFilters replaces the field's filter list rather than
            // adding to it.
            case R.id.area_text:
                AlertDialog selectDialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setItems(areaListString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectArea = which;

                                if (areaJsonArray != null && areaJsonArray.length() > 0) {

                                    JSONObject areaObj = areaJsonArray.optJSONObject(selectArea);
                                    if (areaObj != null) {
                                        View currentView = currentPageView();

                                        TextView selectTV = (TextView) currentView.findViewById(R.id.area_text);
                                        selectTV.setText(areaObj.optString("name"));
                                        if (selectArea == 1) {
                                            ((EditText) currentView.findViewById(R.id.login_user_name)).setHint(R.string.login_hk_phone_hit);
                                            ((EditText) currentView.findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                        } else {
                                            ((EditText) currentView.findViewById(R.id.login_user_name)).setHint(R.string.login_phone_hit);
                                            ((EditText) currentView.findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                                        }
                                    }
                                }
                            }
                        }).create();
                selectDialog.show();
                break;

            // The scanner returns through request 1005, where only the account-name prefix is
            // accepted.
            case R.id.qr_scan://二维码扫描点击事件
                Intent qrIntent = new Intent(this, MipcaActivityCapture.class);
                qrIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                qrIntent.putExtra("getLoginName", true);
                qrIntent.putExtra("userType", userType);
                //启动扫描
                startActivityForResult(qrIntent, 1005);
                break;
        }
    }

    /**
     * Used for code 303 replies to third-party logins of types 1 and 2. If storedPassword starts
     * with passWord, for example "abc123" and "abc", the flag goes false; with passWord null, as
     * after a third-party login, pwdNeedFormat stays true. storedPassword is always sent as
     * mFormatPwd.
     */
    protected void gotoBindTeacher() {
        boolean isUseTmpPwd = true;
        if (storedPassword != null && passWord != null && storedPassword.startsWith(passWord)) {
            isUseTmpPwd = false;
            passWord = storedPassword;
        }
        Intent intent = new Intent(this, BindTeacherActivity.class);
        intent.putExtra("th_type", thType);
        intent.putExtra("th_code", thCode);
        intent.putExtra("op_type", opType);
        intent.putExtra("user_type", userType + "");
        intent.putExtra("pwdNeedFormat", isUseTmpPwd);
        intent.putExtra("mFormatPwd", storedPassword);
        startActivity(intent);
    }


    /**
     * Acts only when the screen was opened with loginOnNetworkFail. The flag for the current type
     * and lastPassword are set before the password text, so the watcher sees a saved value that
     * equals lastPassword and keeps it.
     */
    private void fillLoginFromIntent() {
        if (!getIntent().getBooleanExtra("loginOnNetworkFail", false)) return;
        if (getIntent().hasExtra("userName")) {
            // The raw current item indexes viewPagers directly here, which works while the
            // position is 0 or 1 as onCreate sets it.
            int pageIndex = loginViewPager.getCurrentItem();
            ((TextView) viewPagers.get(pageIndex).findViewById(R.id.login_user_name)).setText(getIntent().getStringExtra("userName"));
            if (getIntent().hasExtra("passWord")) {
                switch (userType) {
                    case 3:
                        isSavedPassword3 = true;
                        break;
                    case 2:
                        isSavedPassword2 = true;
                        break;
                    case 1:
                        isSavedPassword1 = true;
                        break;
                }

                lastPassword = getIntent().getStringExtra("passWord");

                storedPassword = getIntent().getStringExtra("passWord");
                ((TextView) viewPagers.get(pageIndex).findViewById(R.id.login_user_pass)).setText(storedPassword);
            }
        }
    }

    protected void submitLogin() {

        // Reads from the page now showing, so a value typed on the other page is ignored.
        AndroidUtils.hideSoftInput(this);
        View currentView = currentPageView();
        userName = ((EditText) currentView.findViewById(R.id.login_user_name)).getText().toString().trim();
        // An empty account stops the login, with a different message for type 3 than for the
        // others.
        if(userType == 3){
            if (userName.equalsIgnoreCase("")) {
                Toast.makeText(this, this.getString(R.string.login_tips37), Toast.LENGTH_SHORT).show();
                return;
            }

        }else {
            if (userName.equalsIgnoreCase("")) {
                Toast.makeText(this, this.getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
                return;
            }

        }

        // The password is not trimmed, so spaces count; an empty field stops the login.
        passWord = ((EditText) currentView.findViewById(R.id.login_user_pass)).getText().toString();
        if (passWord.equalsIgnoreCase("")) {
            Toast.makeText(this, this.getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }

        String address = AppPrefsCache.getLocationAddress(this);
        boolean isUseTmpPwd = true;
        // A field filled from the saved list or the intent sends isUseTmpPwd false; a typed one
        // sends true, and types other than 1 to 3 keep true.
        switch (userType) {
            case 3:
                isUseTmpPwd = !isSavedPassword3;
                break;
            case 2:
                isUseTmpPwd = !isSavedPassword2;
                break;
            case 1:
                isUseTmpPwd = !isSavedPassword1;
                break;
        }
        // If the stored password begins with the field text, the stored value is sent instead and
        // counts as saved. For example, stored "abc123" with field "abc" sends "abc123".
        if (storedPassword != null && storedPassword.startsWith(passWord)) {
            isUseTmpPwd = false;
            passWord = storedPassword;
        }
        // For type 3, phoneCode comes from the selected area, and a failed phone check returns
        // before any dialog is shown.
        if (userType == 3) {
            if (areaJsonArray != null && areaJsonArray.length() > 0) {
                JSONObject areaObj = areaJsonArray.optJSONObject(selectArea);
                if (areaObj != null) {
                    phoneCode = areaObj.optString("code");
                }
            }
            if(!ValidationUtils.validatePhoneNumber(this, phoneCode, userName)){
                return;
            }
            // Both paths show DIALOG_LOADING_FINISH, which onTaskResult removes when the reply
            // arrives.
            showLoadingDialog(DIALOG_LOADING_FINISH);
            HashMap<String, Object> params = TaskParams.buildUserLoginParams(null, userName, passWord, isUseTmpPwd, userType, phoneCode, address);
            TaskParams.getInstance(this).executeTask(params, this);

        } else {
            showLoadingDialog(DIALOG_LOADING_FINISH);
            HashMap<String, Object> params = TaskParams.buildUserLoginParams(null, userName, passWord, isUseTmpPwd, userType, null, address);
            TaskParams.getInstance(this).executeTask(params, this);
        }
    }

    /**
     * Shows saved accounts of the current type above anchor. Entries with user_type 5 are grouped
     * with type 3, so they appear in the type 3 popup.
     */
    private void showAccountPopup(final View anchor) {
        final JSONArray jsonArray = appPrefsCache.getUserList(this);
        final JSONArray sortJsonArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            int type = obj.optInt("user_type") == 5 ? 3 : obj.optInt("user_type");
            if (type == userType) {
                sortJsonArray.put(obj);
            }
        }
        // With no matching saved account, no popup is built, and accountPopup keeps its earlier
        // value.
        if (sortJsonArray.length() == 0) {
            return;
        }
        View customview = LayoutInflater.from(this).inflate(R.layout.layout_choose_userinfo_popup, null);

        accountPopup = new PopupWindow(customview, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView listView;
        // More than three accounts use the scrolling list, whose height is capped below; three or
        // fewer use the plain list.
        if (sortJsonArray.length() > 3) {
            listView = (ListView) customview.findViewById(R.id.scroll_listview);
            listView.setVisibility(View.VISIBLE);
            customview.findViewById(R.id.noscroll_listview).setVisibility(View.GONE);
        } else {
            listView = (ListView) customview.findViewById(R.id.noscroll_listview);
            listView.setVisibility(View.VISIBLE);
            customview.findViewById(R.id.scroll_listview).setVisibility(View.GONE);
        }
        // Types 1 and 2 get a 284 dp list and type 3 a 224 dp list; other types keep the layout's
        // width.
        switch (userType) {
            case 1:
            case 2:
                listView.getLayoutParams().width = DensityUtils.dipToPx(this, 284.0F);
                break;
            case 3:
                listView.getLayoutParams().width = DensityUtils.dipToPx(this, 224.0F);
                break;
        }

        // The adapter reads the filtered array captured above, so positions index sortJsonArray,
        // not the full saved list.
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return sortJsonArray == null ? 0 : sortJsonArray.length();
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
                if (convertView == null) {
                    convertView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.item_choose_user_login, null);
                }
                TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                TextView area = (TextView) convertView.findViewById(R.id.area_tv);
                // The area label uses the saved user_area index into areaJsonArray. If that array
                // is still null or the index is missing, an exception is thrown and caught, and
                // the label keeps whatever text it had.
                if (userType == 3) {
                    area.setVisibility(View.VISIBLE);
                    try {
                        JSONObject object = sortJsonArray.optJSONObject(position);
                        JSONObject areaObj = areaJsonArray.optJSONObject(object.optInt("user_area"));

                        area.setText(areaObj.optString("name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    area.setVisibility(View.GONE);
                }

                ImageView imageView = (ImageView) convertView.findViewById(R.id.head_img);
                ImageLoaderHelper.displayByType(sortJsonArray.optJSONObject(position).optString("user_img"), imageView, 3);
                ImageView del_img = (ImageView) convertView.findViewById(R.id.delete_img);
                del_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMsgDialog(getString(R.string.account_delete_tip), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                //删除position所有账号
                                JSONArray newArray = new JSONArray();
                                // Walks the full saved list in order, so the kept accounts are
                                // written back in their saved order. Every entry with this account
                                // name is dropped, whatever its user type. If none of this type
                                // remain, the rebuilt popup does not show.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Compares names ignoring case, so "Abc" and "abc" both go.
                                    if (!sortJsonArray.optJSONObject(position).optString("account").equalsIgnoreCase(jsonArray.optJSONObject(i).optString("account")))
                                        newArray.put(jsonArray.optJSONObject(i));
                                }
                                // Saves the reduced list, then rebuilds the popup on the same
                                // anchor so the remaining accounts show at once.
                                appPrefsCache.saveUserList(LoginActivity.this, newArray);
                                accountPopup.dismiss();
                                showAccountPopup(anchor);

                            }
                        }, new MsgDialog.CancelCallback() {
                            @Override
                            public void onClick() {

                            }
                        });


                    }
                });
                name_tv.setText(sortJsonArray.optJSONObject(position).optString("account"));


                return convertView;
            }

        });


        // Sets the saved flag and lastPassword before setText on the password, so the password
        // watcher finds the filled text equal to lastPassword and keeps it. Only types 1 and 3
        // fill fields; for any other type the tap only dismisses the popup.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (userType) {
                    case 1:
                        isSavedPassword1 = true;
                        lastPassword = sortJsonArray.optJSONObject(position).optString("password");
                        ((EditText)viewPagers.get(1).findViewById(R.id.login_user_name)).setText(sortJsonArray.optJSONObject(position).optString("account"));
                        ((EditText)viewPagers.get(1).findViewById(R.id.login_user_pass)).setText(sortJsonArray.optJSONObject(position).optString("password"));
                        break;
                    case 3:
                        // Restores the account's saved area: it updates the area label, the hint
                        // and the length limit, and since selectArea changes, submitLogin sends
                        // that area's phone code.
                        selectArea = sortJsonArray.optJSONObject(position).optInt("user_area");
                        if (areaJsonArray != null && areaJsonArray.length() > 0) {
                            JSONObject areaObj = areaJsonArray.optJSONObject(selectArea);
                            if (areaObj != null) {
                                View currentView = currentPageView();
                                TextView selectTV = (TextView) currentView.findViewById(R.id.area_text);
                                selectTV.setText(areaObj.optString("name"));
                                if (selectArea == 1) {
                                    ((EditText) currentView.findViewById(R.id.login_user_name)).setHint(R.string.login_hk_phone_hit);
                                    ((EditText) currentView.findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                } else {
                                    ((EditText) currentView.findViewById(R.id.login_user_name)).setHint(R.string.login_phone_hit);
                                    ((EditText) currentView.findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                                }

                            }
                        }
                        isSavedPassword3 = true;
                        lastPassword = sortJsonArray.optJSONObject(position).optString("password");
                        ((EditText)viewPagers.get(0).findViewById(R.id.login_user_name)).setText(sortJsonArray.optJSONObject(position).optString("account"));
                        ((EditText)viewPagers.get(0).findViewById(R.id.login_user_pass)).setText(sortJsonArray.optJSONObject(position).optString("password"));
                        break;
                }

                accountPopup.dismiss();
            }
        });


        // Measures the content with unspecified size; its measured height sets both the popup's
        // height cap and its offset above the anchor.
        customview.measure(0, 0);
        customview.getMeasuredWidth();
        int height = customview.getMeasuredHeight();

        // More than three accounts cap the popup at three times the measured height, and the list
        // scrolls within it.
        if(sortJsonArray.length() > 3)
            accountPopup.setHeight(height * 3);


        int[] location = new int[2];
        // 设置背景色使得点击popupwindow外面才能使其消失

        accountPopup.setBackgroundDrawable(new BitmapDrawable());
        // 设置点击外面可消失
        accountPopup.setOutsideTouchable(true);


        // Places the popup above the anchor. With the anchor top at 900 and a measured height of
        // 120, y is 780; with four accounts it is 900 - 360 = 540.
        anchor.getLocationOnScreen(location);
        final int x = location[0];
        int y = location[1] - height;
        if (sortJsonArray.length() > 3) {
            y = location[1] - 3 * height;
        }
        final int yy = y;
        //   设置popup的动画向上弹起
        accountPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        // The popup opens after a 100 ms delay, at the coordinates computed above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                accountPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, yy);
            }
        }, 100);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        // Both loading dialogs are removed, because either may be showing: DIALOG_LOADING for base
        // data and third-party login, DIALOG_LOADING_FINISH for submitLogin.
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);
        if (result == null) {
            return;
        }

        // An Error result shows its message, and processing stops.
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }

        // object stays null for results that are not JSONObject; the cases below check it before
        // use.
        JSONObject object = null;
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        }
        switch (taskType) {
            // Runs completeLogin on the response stored by an earlier login reply.
            case TaskOrMethod_User_Maintain_Flag:
                completeLogin();
                break;
            // Saves the base data, then builds areaListString with the same indexes as
            // areaJsonArray; entries whose object is missing stay null.
            case TaskType_BaseData:
                if (object != null) {
                    appPrefsCache.saveBaseData(this, object);
                    appPrefsCache.getBaseData(this);
                    areaJsonArray = TaskParams.getInstance(this).getPhoneCodes();
                    if (areaJsonArray != null && areaJsonArray.length() > 0) {
                        areaListString = new String[areaJsonArray.length()];
                        for (int i = 0; i < areaJsonArray.length(); i++) {
                            JSONObject areaObj = areaJsonArray.optJSONObject(i);
                            if (areaObj != null) {
                                areaListString[i] = areaObj.optString("name");
                            }
                            // Preselects index 1 on page 0, matching selectArea's default: it sets
                            // the name, the login_hk_phone_hint hint and the 8-character limit.
                            if (i == 1) {
                                selectArea = i;
                                View currentView = viewPagers.get(0);
                                TextView selectTV = (TextView) currentView.findViewById(R.id.area_text);
                                selectTV.setText(areaObj.optString("name"));
                                ((EditText) currentView.findViewById(R.id.login_user_name)).setHint(R.string.login_hk_phone_hit);
                                ((EditText) currentView.findViewById(R.id.login_user_name)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                            }
                        }

                    }
                }
                break;
            case TaskType_UserLogin:
                if (object != null) {
                    // Code 305 shows a confirm dialog; confirming opens BlankActivity in
                    // TYPE_UNLOCK mode with the account, userType and phone code, and its result
                    // 10021 clears the password. Any exception from the dialog is ignored, and
                    // processing stops either way.
                    if (object.optInt("code") == 305) {
                        try {
                            CustomerMsgDialog dialog = new CustomerMsgDialog(LoginActivity.this
                                    , null, getString(R.string.cancel), getString(R.string.confirm), object.optString("msg"));
                            dialog.setCancelListener(null);
                            dialog.setConfirmListener(new CustomerMsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {
                                    Intent intent = new Intent(LoginActivity.this, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.TYPE_UNLOCK);
                                    intent.putExtra("account", userName);
                                    intent.putExtra("userType", userType);
                                    intent.putExtra("phone_code", phoneCode);
                                    startActivityForResult(intent, 10021);

                                }
                            });

                            dialog.showCentered();
                        } catch (
                                Exception e) {

                        }
                        return;
                    } else if (object.has("code") && object.optInt("code") == 303) {
                        if (userType == 3 && thCode != null) {
                            Intent intent = new Intent(LoginActivity.this, ParentRegisterActivity.class);
                            intent.putExtra("type_tag", ParentRegisterActivity.TYPE_CHECK_VCODE);
                            intent.putExtra("th_type", thType);
                            intent.putExtra("th_code", thCode);
                            intent.putExtra("name", thName);
                            intent.putExtra("isTh", "1");
                            intent.putExtra("head_img", thHeadImg);
                            intent.putExtra("isRegister", true);
                            startActivity(intent);

                        } else if (userType == 1 && thCode != null) {
                            gotoBindTeacher();
                        } else if (userType == 2 && thCode != null) {
                            gotoBindTeacher();
                        } else {
                            showSimpleMessage(object.optString("msg"));
                        }
                    } else if (object.has("code") && object.optInt("code") != 200) {
                        showSimpleMessage(object.optString("msg"));
                        return;
                    }

                    // Stored for completeLogin, which also runs later for
                    // TaskOrMethod_User_Maintain_Flag.
                    response = object;
                    TaskParams.getInstance(this).setPlatformTag(object.optString("maintain_msg"));
                    completeLogin();
                }
                break;
        }
    }


    /**
     * Saves the login, updates the saved account list and chooses the next screen; it does nothing
     * when response has no user object.
     */
    private void completeLogin() {
        logFirebaseEvent("login", new Bundle());
        JSONObject user = response != null ? response.optJSONObject("user") : null;
        if (user != null) {

            boolean isUseTmpPwd = true;
            // The per-type flags decide here, and a password that submitLogin replaced with the
            // stored value also counts as filled. A password that was typed gets saltedHash before
            // it is saved. A value filled from the saved list or intent is saved as it is, so it
            // is not hashed twice.
            switch (userType) {
                case 3:
                    isUseTmpPwd = !isSavedPassword3;
                    break;
                case 2:
                    isUseTmpPwd = !isSavedPassword2;
                    break;
                case 1:
                    isUseTmpPwd = !isSavedPassword1;
                    break;
            }
            if (storedPassword != null && storedPassword.equals(passWord)) {
                isUseTmpPwd = false;
            }

            // Starts the school-terms request with no callback, so its result never reaches this
            // screen.
            TaskParams.getInstance(LoginActivity.this).executeTask(TaskParams.buildSchoolTermsParams(), null);
            int loginUserType = user.optInt("type");
            LastUser lastUser = new LastUser();
            lastUser.schoolCode = schoolNo;
            lastUser.schoolName = schoolName;
            // A third-party login leaves userName empty, so the name comes from the reply's
            // account.
            if(TextUtils.isEmpty(userName)){
                lastUser.userName = user.optString("account");
            }else{
                lastUser.userName = userName;
            }
            lastUser.userType = loginUserType;
            // After a third-party login passWord is null and pwd is left unset.
            if(passWord != null) {
                lastUser.pwd = isUseTmpPwd ? TaskParams.saltedHash(passWord) : passWord;
            }
            lastUser.th_code = thCode;
            lastUser.th_type = thType;
            lastUser.phoneCode = phoneCode;
            // Saves the last user and turns the gesture lock off on the current verify record
            // before leaving.
            appPrefsCache.saveLastUser(this, lastUser);
            VerifyBean bean = new AppPrefsCache().getCurrentVerifyBean(this);
            bean.isGestureLock = false;
            new AppPrefsCache().saveVerifyBean(this, bean);

            // Types 0 and 5 go to the bind-child screen; the saved account list is not updated for
            // them.
            if (loginUserType == 0 || loginUserType == 5) {

                Intent intent = new Intent(LoginActivity.this, ParentRegisterActivity.class);
                intent.putExtra("type_tag", ParentRegisterActivity.TYPE_BIND_LOGIN);
                intent.putExtra("title", getString(R.string.bind_add_child_account));
                startActivity(intent);
                finish();
            } else {

                //保存用戶列表
                if (!TextUtils.isEmpty(passWord)) {
                    // Only runs when a password was used. It drops every entry whose account
                    // equals userName, ignoring case, then appends the new one, so the newest
                    // login is last. For example, [A, b] after logging in as "B" becomes [A, B];
                    // initView's quick-login check reads that last entry.
                    JSONArray jsonArray = appPrefsCache.getUserList(this);
                    JSONArray newArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (!jsonArray.optJSONObject(i).optString("account").equalsIgnoreCase(userName))
                            newArray.put(jsonArray.optJSONObject(i));
                    }
                    JSONObject newObj = new JSONObject();
                    try {
                        newObj.put("account", userName);
                        newObj.put("password", isUseTmpPwd ? TaskParams.saltedHash(passWord) : passWord);
                        newObj.put("user_type", loginUserType);
                        newObj.put("user_img", user.optString("head_img"));
                        // selectArea is saved for every type, and the popup reads it back only for
                        // type 3.
                        newObj.put("user_area", selectArea);
                        newObj.put("name_zh", user.optString("name_zh"));
                        newObj.put("name_en", user.optString("name_en"));
                        newArray.put(newObj);
                        appPrefsCache.saveUserList(this, newArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //保存學校碼
                if (loginUserType != 1) {
                    // Types other than 1 take the school id from TaskParams' current user.
                    JSONObject currentJson = TaskParams.getInstance(this).getCurrentUser();
                    if (currentJson != null) {
                        TaskParams.getInstance(this).setSchoolId(currentJson.optString("school_code"));
                    }
                }

                // A first login for types other than 3 goes to LoginFirstActivity with the school
                // and account.
                if (user.optInt("firstlogin") == 1 && loginUserType != 3)
                {
                    Intent intent = new Intent(LoginActivity.this, LoginFirstActivity.class);
                    intent.putExtra("schoolCode", schoolNo);
                    intent.putExtra("schoolName", schoolName);
                    intent.putExtra("userName", userName);
                    startActivity(intent);
                    finish();
                    TaskParams.getInstance(this).loadInitialData(this);
                } else {
                    int  user_id = TaskParams.getInstance(this).getLoginUserId();
                    // The first-use record is kept per login user id; when firstLimit is set,
                    // LimitedActivity opens once, and the flag is saved as false so later logins
                    // go to MainActivity.
                    FirstUse firstUse = appPrefsCache.getFirstUse(this,user_id);
                    if(firstUse.firstLimit) {
                        firstUse.firstLimit = false;
                        Intent intent = new Intent(LoginActivity.this, LimitedActivity.class);
                        if (user.optInt("firstlogin") == 1 && user.optInt("type") != 3) {
                            intent.putExtra("isFirstLogin", true);
                            intent.putExtra("schoolCode", schoolNo);
                            intent.putExtra("schoolName", schoolName);
                            intent.putExtra("baseData", getIntent().getStringExtra("baseData"));
                        }
                        startActivity(intent);
                        finish();
                        appPrefsCache.saveFirstUse(this, firstUse);
                        TaskParams.getInstance(this).loadInitialData(this);
                    }else {
                        TaskParams.getInstance(this).loadInitialData(this);
                        // The login and startup activities are closed through CalberioApp, which
                        // tracks activities by class name.
                        startActivity(new Intent(this, MainActivity.class));
                        ((CalberioApp) getApplication()).finishActivityByName(LoginActivity.class.getName());
                        ((CalberioApp) getApplication()).finishActivityByName(StartupActivity.class.getName());
                    }
                }
            }
        }
    }
}
