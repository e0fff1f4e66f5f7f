/*
 * Runs a first-login setup flow for the signed-in user as a sequence of pages in a pager that the
 * user cannot swipe. For identity types 1 and 2 the pages are, in order: password change, phone
 * verification, email binding and a welcome page. Type 3 gets only the welcome page. A page
 * submits a request through the shared UserSession task runner, and onTaskResult moves the pager
 * forward only when the reply's "code" is "200". The welcome page's button opens LimitedActivity
 * and closes this one; the back key is swallowed so the flow cannot be left another way.
 */
package hk.calberio.kdg.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.LoginViewPager;
import hk.calberio.kdg.widget.LoopPagerAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.ValidationUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user info must be loaded before initView runs, because the welcome page reads the name and
 * avatar from it. The page a click belongs to is always found as
 * pageViews.get(viewPager.getCurrentItem()).
 */
public class LoginFirstActivity extends BaseActivity {

    /**
     * Page order in this list is the pager order. Click handlers use the current pager index to
     * look up the page whose fields they read.
     */
    private ArrayList<View> pageViews;
    private LoginViewPager viewPager;
    /**
     * Set in onCreate. initView is only reached when this is non-null, and it calls has/optString
     * on it directly.
     */
    private JSONObject userInfo;
    /**
     * initView switches on 1 (admin), 2 (student) and 3 (parent). Any other value adds no pages,
     * which leaves the pager empty.
     */
    private int identityType; // 是什么身份 student admin parent

    /**
     * Each element is expected to be an object with "name" and "code". It stays null when
     * UserSession has no phone codes, and every reader checks for that.
     */
    private JSONArray areaList;         // 支持的国家地区区号数据
    /**
     * Parallel to areaList and filled by index. A slot stays null where the array element is not a
     * JSON object.
     */
    private String[] areaNames;
    /**
     * Indexes both areaList and areaNames. It starts at 1, so the second entry is the default
     * until the user picks another in the area dialog.
     */
    private int selectedAreaIndex;      // 选中的是哪个区域

    /**
     * Shows the loading dialog that onTaskResult later removes, then queues the phone code
     * request. Its reply comes back as TaskType_UserPhoneVcode, which only shows a message and
     * does not change the page.
     */
    private void requestVcode(String code, String phone) {
        showLoadingDialog(DIALOG_LOADING_FINISH);
        UserSession.getInstance(this).executeTask(
                UserSession.buildPhoneVcodeParams(code, phone, "0"), this);
    }

    /**
     * Inflates and styles every page, fills in the user data, then builds the page list for the
     * user's identity and attaches it to the pager. All pages are built for every identity, but
     * type 3 only adds the welcome page.
     */
    private void initView() {
        // 屏蔽左上角返回按钮
        findViewById(R.id.btn_back).setVisibility(View.GONE);

        // Rebuilt here, so the indices used by onClick and onTaskResult always refer to the pages
        // added below.
        pageViews = new ArrayList<>();
        identityType = UserSession.getInstance(this).getUserType();

        // 激活账号
        // 第二页
        final View view2 = View.inflate(this, R.layout.login_first_page2, null);
        // The top of each page gets rounded top corners and its bottom button gets rounded bottom
        // corners, so together they look like one card.
        view2.findViewById(R.id.top_layout).setBackground(
                ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL)));
        view2.findViewById(R.id.login_page2_next_btn).setBackground(
                ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
        final EditText newPwdInput = ((EditText) view2.findViewById(R.id.new_pwd));
        final View passStrongView = view2.findViewById(R.id.login_page2_pass_strong);
        // Updates the strength bar on every edit of the new password field.
        newPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads from the field rather than the editable, which holds the same text once
                // the change is applied.
                int type = ValidationUtils.getPasswordStrength(newPwdInput.getText().toString());

                // Only results 0 to 3 have a drawable. Any other value leaves the bar showing the
                // previous level.
                switch (type) {
                    case 0:// 很弱
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_0);
                        break;
                    case 1:
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_1);
                        break;
                    case 2:
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_2);
                        break;
                    case 3:
                        passStrongView.setBackgroundResource(R.drawable.pw_strong_3);
                        break;
                }

            }
        });

        // 第三页
        final View checkPhoneView = View.inflate(this, R.layout.layout_check_phone, null);
        // The phone page starts with the confirm button grey, the "ignore" text shown and the next
        // view hidden. The code watcher below switches these once four digits are typed.
        checkPhoneView.findViewById(R.id.view_select).setVisibility(View.INVISIBLE); // 有个下拉箭头
        checkPhoneView.findViewById(R.id.page1_top).setBackground(
                ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL)));

        checkPhoneView.findViewById(R.id.parent_check_btn).setBackground(
                ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#777777"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
        checkPhoneView.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);
        checkPhoneView.findViewById(R.id.check_phone_ignore_text).setVisibility(View.VISIBLE);
        // The label is only filled when the list has at least two entries. With one entry,
        // optJSONObject(1) is out of range and returns null, so the labels keep their layout text.
        selectedAreaIndex = 1; // 默认地区
        areaList = UserSession.getInstance(this).getPhoneCodes();
        final TextView phoneCodeText = (TextView) checkPhoneView.findViewById(R.id.phone_code_text);
        final TextView areaCodeText = (TextView)  checkPhoneView.findViewById(R.id.area_code_text);
        if (areaList != null && areaList.length() > 0) {
            areaNames = new String[areaList.length()];
            for (int i = 0; i < areaList.length(); i++) {
                JSONObject p = areaList.optJSONObject(i);
                if (p != null) {
                    areaNames[i] = p.optString("name");
                }
            }
            JSONObject selectDic = areaList.optJSONObject(selectedAreaIndex); // 是默认地区
            if (selectDic != null) {
                phoneCodeText.setText(selectDic.optString("name"));
                areaCodeText.setText("+" + selectDic.optString("code"));
            }
        }
        // Spreads the typed code over four single-character boxes.
        final EditText checkCodeInput = (EditText) checkPhoneView.findViewById(R.id.parent_check_code);
        checkCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field already holds the new text when onTextChanged fires, so the switch
                // below sees the current length.
                String code = checkCodeInput.getText().toString();


                ((TextView) checkPhoneView.findViewById(R.id.check_phone_num1)).setText("");
                ((TextView) checkPhoneView.findViewById(R.id.check_phone_num2)).setText("");
                ((TextView) checkPhoneView.findViewById(R.id.check_phone_num3)).setText("");
                ((TextView) checkPhoneView.findViewById(R.id.check_phone_num4)).setText("");

                // Every edit first resets all four boxes and the button to the "not ready" state.
                // Deleting a digit therefore also undoes the ready state set by case 4.
                checkPhoneView.findViewById(R.id.parent_check_btn).setBackground(
                        ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#777777"),
                                ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                checkPhoneView.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);
                checkPhoneView.findViewById(R.id.check_phone_ignore_text).setVisibility(View.VISIBLE);



                // Example: typing "57" gives length 2, so box 1 shows "5", box 2 shows "7", boxes
                // 3 and 4 stay blank, and the button stays grey. Lengths of 0 or above 4 fill no
                // box at all.
                switch (code.length()) {
                    case 1: {
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num1)).setText(code.substring(0, 1));
                    }
                    break;
                    case 2: {
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num1)).setText(code.substring(0, 1));
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num2)).setText(code.substring(1, 2));
                    }
                    break;
                    case 3: {
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num1)).setText(code.substring(0, 1));
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num2)).setText(code.substring(1, 2));
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num3)).setText(code.substring(2, 3));
                    }
                    break;
                    case 4: {
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num1)).setText(code.substring(0, 1));
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num2)).setText(code.substring(1, 2));
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num3)).setText(code.substring(2, 3));
                        ((TextView) checkPhoneView.findViewById(R.id.check_phone_num4)).setText(code.substring(3, 4));

                        // A full four-digit code shows the next view, hides the ignore text and
                        // gives the confirm button the same pressed colours as the other next
                        // buttons.
                        checkPhoneView.findViewById(R.id.check_phone_next_view).setVisibility(View.VISIBLE);
                        checkPhoneView.findViewById(R.id.check_phone_ignore_text).setVisibility(View.GONE);

                        checkPhoneView.findViewById(R.id.parent_check_btn).setBackground(
                                ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));

                    }
                    break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        // Underlines the text that asks for another code. Its click goes to the same branch in
        // onClick as bind_parent_check_num_btn.
        TextView textView = (TextView) checkPhoneView.findViewById(R.id.bind_parent_send_again);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线

        // 绑定邮箱
        final View emailView = View.inflate(this, R.layout.page_first_login_email, null);
        emailView.findViewById(R.id.page_top).setBackground(
                ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL)));


        // The ignore and next buttons sit side by side, so each rounds only its own outer bottom
        // corner.
        emailView.findViewById(R.id.btn_email_ignore).setBackground(
                ShapeDrawables.createPressedDrawable(Color.parseColor("#e5e5e5"), Color.parseColor("#777777"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT)));
        emailView.findViewById(R.id.btn_email_next).setBackground(
                ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT)));
        // 第一页
        final View page1 = View.inflate(this, R.layout.login_first_page1, null);
        // The school name comes from the launching intent's "schoolName" extra.
        page1.findViewById(R.id.content_layout).setBackground(
                ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL)));
        page1.findViewById(R.id.login_page1_next_btn).setBackground(
                ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
        ((TextView) page1.findViewById(R.id.login_page1_school_name)).setText(getIntent().getStringExtra("schoolName"));
        // A missing or empty "head_img" falls back to the bundled default picture, rounded with
        // roundBitmap(b, 150).
        if (userInfo.has("head_img") && !userInfo.optString("head_img").equalsIgnoreCase("")) {
            ImageLoaderHelper.displayByType(userInfo.optString("head_img"), (ImageView) page1.findViewById(R.id.login_user_header), 2);
        } else {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.def_student);
            b = ImageLoaderHelper.roundBitmap(b, 150);
            ((ImageView) page1.findViewById(R.id.login_user_header)).setImageBitmap(b);
        }
        // Admin and student differ only in the identity label used in the titles. Parent skips the
        // password, phone and email pages and shows the extra second title line.
        switch (identityType) {
            case 1: { // admin
                ((TextView) page1.findViewById(R.id.login_first_page1_title)).setText(String.format(getString(R.string.login_tips5), getString(R.string.identify_admin)));
                ((TextView) page1.findViewById(R.id.login_page1_user_name)).setText(userInfo.optString("name"));

                ((TextView) checkPhoneView.findViewById(R.id.login_page3_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_admin)));
                ((TextView) emailView.findViewById(R.id.login_page4_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_admin)));

                // onTaskResult and the skip buttons advance by adding 1 to the current index, so
                // this order is the step order of the flow.
                pageViews.add(view2);
                pageViews.add(checkPhoneView);
                pageViews.add(emailView);
                pageViews.add(page1);
                break;
            }
            case 2: { // student
                ((TextView) page1.findViewById(R.id.login_first_page1_title)).setText(String.format(getString(R.string.login_tips5), getString(R.string.identify_student)));
                ((TextView) page1.findViewById(R.id.login_page1_user_name)).setText(userInfo.optString("name"));

                ((TextView) checkPhoneView.findViewById(R.id.login_page3_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_student)));
                ((TextView) emailView.findViewById(R.id.login_page4_identity)).setText(String.format(getString(R.string.login_tips8), getString(R.string.identify_student)));

                pageViews.add(view2);
                pageViews.add(checkPhoneView);
                pageViews.add(emailView);
                pageViews.add(page1);
                break;
            }
            case 3: { // parent
                ((TextView) page1.findViewById(R.id.login_first_page1_title)).setText(String.format(getString(R.string.login_tips5), getString(R.string.identify_parent)));
                ((TextView) page1.findViewById(R.id.login_page1_user_name)).setText(userInfo.optString("name"));
                page1.findViewById(R.id.login_first_page1_title2).setVisibility(View.VISIBLE);
                pageViews.add(page1);
                break;
            }
        }

        // Swiping is turned off, so pages only change through the setCurrentPage and
        // setCurrentItem calls in this class. The pager starts at index 0, which is the password
        // page for types 1 and 2.
        viewPager = (LoginViewPager) findViewById(R.id.view_pager);
        viewPager.setmDuration(300);
        viewPager.setScrollble(false); // 不允许用户自己切换
        viewPager.setAdapter(new LoopPagerAdapter(pageViews));
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's ACTION_DOWN is consumed. Its ACTION_UP and all other keys go on to
        // the base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 取消返回键
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Receives every task result for this activity. The pager advances only when the reply is a
     * JSONObject whose "code" is "200". Any other reply leaves the user on the same page.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // Both dialog ids are removed because the email submit shows DIALOG_LOADING while the
        // other requests show DIALOG_LOADING_FINISH.
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);

        // A null result returns only after the dialogs are removed, so the spinner never stays on
        // screen.
        if (result == null) return;

        // Error results show their message and stop here, so the page does not change.
        if (result instanceof Error) {
            Error err = (Error) result;
            showMsgDialog(err.getMessage(), null, null);
            return;
        }

        // A non-JSON result leaves obj null, and every case below then does nothing.
        JSONObject obj = null;
        if (result instanceof JSONObject) obj = (JSONObject) result;

        switch (type) {
            case TaskType_UserModifyPwd: { // 新密码设置
                if (obj != null && obj.optString("code").equalsIgnoreCase("200")) {
                    // 保存默认登录的用户
                    LastUser lu = new LastUser();
                    // The new password is read and hashed before setCurrentPage runs, so the
                    // current item is still the password page that holds R.id.new_pwd.
                    lu.pwd = UserSession.saltedHash(((EditText) pageViews.get(viewPager.getCurrentItem()).
                            findViewById(R.id.new_pwd)).getText().toString());
                    lu.userName = getIntent().getStringExtra("userName");
                    lu.userType = identityType;
                    // Copies phoneCode from the previously stored last user, because saveLastUser
                    // stores the whole object and the code would otherwise be lost.
                    lu.phoneCode = (new AppState()).getLastUser(this).phoneCode;
                    (new AppState()).saveLastUser(this, lu);

                    viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                }
                break;
            }
            case TaskType_UserConfirmEmail: {
                // Only server code "200" advances past the email page.
                if (obj != null && obj.optString("code").equalsIgnoreCase("200")) {
                    Toast.makeText(this, getString(R.string.login_tips33), Toast.LENGTH_SHORT).show();
                    viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                }
                break;
            }
            // A successful code request only tells the user the code was sent. The page is
            // advanced later by TaskType_UserConfirmPhone.
            case TaskType_UserPhoneVcode: { // 请求手机校验码
                if (obj != null && obj.has("code") && obj.optString("code").equalsIgnoreCase("200")) {
                    showMsgDialog(getString(R.string.login_tips32), null, null);
                }
                break;
            }
            case TaskType_UserConfirmPhone: { // 手机校验码验证
                if (obj != null && obj.optString("code").equalsIgnoreCase("200")) {
                    viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches on the clicked view's id. Every page reads its inputs from the current pager
     * page, so a handler only works while its own page is showing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // The checks run in this order and stop at the first failure: old, new and confirm
            // must all be non-empty; new must equal confirm exactly; new must differ from old
            // ignoring case; new must be at least 8 characters.
            case R.id.login_page2_next_btn: { // 密码设置页下一部
                View pageView = pageViews.get(viewPager.getCurrentItem());
                String oldPass = ((EditText) pageView.findViewById(R.id.login_page2_new_pass)).getText().toString(); // 原密码
                String newPass = ((EditText) pageView.findViewById(R.id.new_pwd)).getText().toString(); // 新密码
                String reNewPass = "";

                if (oldPass.equalsIgnoreCase("")) {
                    showMsgDialog(getString(R.string.login_tips38), null, null);
                    return;
                }
                if (newPass.equalsIgnoreCase("")) {
                    showMsgDialog(getString(R.string.login_tips38), null, null);
                    return;
                }
                reNewPass = ((EditText) pageView.findViewById(R.id.login_page2__confirm_pass)).getText().toString();
                if (reNewPass.equalsIgnoreCase("")) {
                    showMsgDialog(getString(R.string.login_tips38), null, null);
                    return;
                }
                if (!newPass.equals(reNewPass)) {
                    showMsgDialog(getString(R.string.login_tips29), null, null);
                    return;
                }
                // Example: old "abc" with new and confirm "ABC" is rejected here, because the
                // comparison ignores case.
                if (newPass.equalsIgnoreCase(oldPass)) {
                    showMsgDialog(getString(R.string.login_tips39), null, null);
                    return;
                }
                if (newPass.length() < 8) {
                    showMsgDialog(getString(R.string.login_tips40), null, null);
                    return;
                }

                showLoadingDialog(DIALOG_LOADING_FINISH);
                // The reply comes back as TaskType_UserModifyPwd. Only then are the last user
                // saved and the page advanced.
                UserSession.getInstance(this).executeTask(UserSession.userModifyPwdParams(oldPass, newPass, null, null), this);

                break;
            }
            // Confirms the phone code when one was typed. An empty code skips the phone step with
            // no server call.
            case R.id.parent_check_btn: { // 确认按钮
                View pageView = pageViews.get(viewPager.getCurrentItem());

                String phone = ((EditText) pageView.findViewById(R.id.bind_parent_phone)).getText().toString();
                String code = ((EditText) pageView.findViewById(R.id.parent_check_code)).getText().toString(); // 手机验证码

                // Moves to the next page directly through setCurrentItem instead of
                // setCurrentPage.
                if (code.equalsIgnoreCase("")) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    return;
                }

                // Codes of 1 to 3 characters get a toast. The watcher limits longer input only in
                // how it fills the boxes, not in this check.
                if (code.length() < 4) {
                    Toast.makeText(this, getString(R.string.login_tips31), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The area code comes from the selected entry. With no area list or no "code", the
                // click returns silently before any dialog or request.
                String areaCode = "";
                if (areaList != null && areaList.length() > 0) {
                    JSONObject selectDic = areaList.optJSONObject(selectedAreaIndex);

                    if (selectDic != null) { // 地区号
                        areaCode = selectDic.optString("code");
                    }

                }
                System.out.println("===" + areaCode);
                if (areaCode.equalsIgnoreCase("")) return;

                // A successful reply is handled as TaskType_UserConfirmPhone and advances the
                // pager.
                showLoadingDialog(DIALOG_LOADING_FINISH);
                UserSession.getInstance(this).executeTask(UserSession.buildConfirmPhoneParams(phone, code, areaCode), this);

                break;
            }
            // Both the send button and the underlined "send again" text request a new code using
            // the same steps.
            case R.id.bind_parent_check_num_btn:
            case R.id.bind_parent_send_again: {
                // 发送验证码
                String areaCode = "";
                // Guards against a null area list here, unlike the check above, which also tested
                // for an empty list. optJSONObject returns null for an empty array anyway.
                JSONObject selectDic = areaList != null ? areaList.optJSONObject(selectedAreaIndex) : null;
                if (selectDic != null) areaCode = selectDic.optString("code");
                if (areaCode.equalsIgnoreCase("")) return;
                View pageView = pageViews.get(viewPager.getCurrentItem());
                String phoneNum = ((EditText) pageView.findViewById(R.id.bind_parent_phone)).
                        getText().toString();
                // ValidationUtils gets the area code together with the number. When it rejects the
                // pair, no request is sent.
                if (!ValidationUtils.validatePhoneNumber(this,areaCode, phoneNum))
                    return;

                requestVcode(areaCode, phoneNum);


                break;
            }

            // Opens a list of areaNames. Picking an entry updates the selected index, the clicked
            // label and the "+code" label on the current page.
            case R.id.phone_code_text: {
                new AlertDialog.Builder(this).
                        setTitle(this.getString(R.string.bind_parent_select_area)).
                        setCancelable(true).
                        setItems(areaNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // `which` is the position in areaNames, which is the same index
                                // into areaList because the two arrays were filled in parallel.
                                selectedAreaIndex = which;
                                if (areaList != null && areaList.length() > 0) {
                                    JSONObject selectDic = areaList.optJSONObject(selectedAreaIndex);
                                    if (selectDic != null) {
                                        ((TextView) view).setText(selectDic.optString("name"));

                                        ((TextView) pageViews.get(viewPager.getCurrentItem()).
                                                findViewById(R.id.area_code_text)).setText("+" + selectDic.optString("code"));
                                    }

                                }

                            }
                        }).create().show();


                break;
            }

            // Skips email binding with no request.
            case R.id.btn_email_ignore: {
                viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
                break;
            }
            // Only checks that the field is non-empty before sending. The address is read from
            // R.id.login_new_pass on the email page.
            case R.id.btn_email_next: {
                View pageView = pageViews.get(viewPager.getCurrentItem());
                String email = ((EditText) pageView.findViewById(R.id.login_new_pass)).getText().toString();
                if (email.equalsIgnoreCase("")) {
                    Toast.makeText(this, this.getString(R.string.login_input_email_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Uses DIALOG_LOADING instead of DIALOG_LOADING_FINISH. onTaskResult removes both.
                showLoadingDialog(DIALOG_LOADING);
                UserSession.getInstance(this).executeTask(UserSession.buildConfirmEmailParams(email), this);

                break;
            }

            // Opens LimitedActivity and finishes this one. This is the only path out of the flow,
            // since the back key is blocked.
            case R.id.login_page1_next_btn: { // 第一页进入 LimitedActivity
                startActivity(new Intent(this, LimitedActivity.class));
                finish();


                break;
            }
            default:
                break;
        }
    }

    /**
     * getUserInfo is read once here. When it returns null, initView is skipped and the pager never
     * gets an adapter.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login_first);
        if ((userInfo = UserSession.getInstance(this).getUserInfo()) != null) {
            initView();
        }
    }

}
