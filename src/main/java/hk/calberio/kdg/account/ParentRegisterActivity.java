/*
 * Runs a multi-page sign-up, account-binding and payment-password flow within one activity class.
 * Each page is a new instance whose TYPE_TAG intent extra picks the layout and setup routine in
 * initView. Values gathered on earlier pages (phone, area code, password, third-party code and
 * type, avatar, region) travel forward through the extras that startNextPage writes, and onCreate
 * reads them back. onClick checks the input and sends requests through UserSession, passing this
 * activity as the callback. onTaskResult then branches on the task type to show messages, save
 * login data or open the next page, while picked or cropped images and QR scans come back through
 * onActivityResult.
 */
package hk.calberio.kdg.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.prirario.AndroidUtils;
import com.prirario.StringUtils;
import com.prirario.widget.StaticGridView;
import com.prirario.widget.StaticListView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.Payment.finger.FingerActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.adapter.ChildsAdapter;
import hk.calberio.kdg.adapter.RelationBindAdapter;
import hk.calberio.kdg.bean.AdvertiseBean;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.VisitorUserSettingActivity;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.share.ShareHelper;
import hk.calberio.kdg.share.ShareUserInfo;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.dialog.AdvertiseDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.Logger;
import hk.beldelix.ToastUtils;
import hk.beldelix.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher so that whichever password field a page registers with
 * addTextChangedListener(this) drives the strength indicator in afterTextChanged; the before and
 * on callbacks stay empty.
 */
public class ParentRegisterActivity extends BaseActivity implements TextWatcher {
    /**
     * Intent extra key that onCreate reads to choose the page; when it is absent the page falls
     * back to TYPE_CHECK_VCODE.
     */
    public static final String TYPE_TAG = "type_tag";
    /**
     * Page tags 0 to 8 and 9 to 11 form one switch in initView; several tags share a layout, so
     * onClick also checks typeTag to know what a shared button should do.
     */
    public static final int TYPE_CHECK_VCODE = 0;//验证验证码
    public static final int TYPE_REGISTER = 1;//注册页
    public static final int TYPE_CHILDS_BIND = 2;//关联子账户页
    public static final int TYPE_PARENT_BIND = 3;//家长关联页
    public static final int TYPE_PARENT_INFO = 4;//家长注册 设置页
    public static final int TYPE_BIND_LOGIN = 5;//登录页
    public static final int TYPE_SET_PAY_PWD = 6;//设置宝包密码
    public static final int TYPE_RESET_PAY_PWD = 7;//重置宝包密码
    public static final int TYPE_SET_PAY_PWD_AGAIN = 8;//重设宝包密码

    /**
     * Request code for the in-app camera; onActivityResult crops the file written to photoPath
     * when this code returns.
     */
    public static final int REQUEST_CAMERA = 1001;
    /**
     * These page tags carry on after the earlier ones; TYPE_STUDENT_BIND reuses the parent-binding
     * page, and TYPE_REGISTER_AREA is opened from the password step of TYPE_REGISTER.
     */
    public static final int TYPE_STUDENT_REGISTER = 9;
    public static final int TYPE_STUDENT_BIND = 10;
    public static final int TYPE_REGISTER_AREA = 11;

    /**
     * Set once in onCreate and never changed afterwards; both initView and the shared-button
     * branches in onClick depend on it.
     */
    private int typeTag;
    /**
     * When true, the relation page hides the name entry and leaves parentName empty, so the bind
     * step in onClick falls back to userName; startNextPage forwards the flag from the intent
     * rather than from this field.
     */
    private boolean isRegister = false;

    int countdownSeconds = 60;
    int resendSeconds = 60;
    /**
     * Relation code given to the single child object built after a QR login-only verification; a
     * scanned payload whose comma-split has a second field replaces it.
     */
    String defaultRelationCode = "1";

    /**
     * Sent with every verification-code request from the phone page; initCheckVcodeView may change
     * it to "1" before the first send.
     */
    private String smsType = "0";

    /**
     * Records which of the two bind buttons was pressed last: true for btn_p_bind, false for
     * btn_p_bind_next. It gates the student-registration branch in onClick and, after third-party
     * registration, sends the user to the bind-login page instead of the main screen.
     */
    private boolean isBindingFlow = false;

    /**
     * True when the stored login info already holds a token; it decides whether binding sends a
     * single userBinding request or a bulk bindUsers request, and the TaskType_UserBinding success
     * path does nothing when it is true.
     */
    boolean hasLogin;
    /**
     * Carried between pages through startNextPage extras; after a social login, onActivityResult
     * fills them from the platform profile, with thCode being an MD5 of the platform uid.
     */
    String userName, thCode, headImg;
    private String parentName;//父母亲绑定用户名
    private String relationCode;//关系code
    private String phone;//手机号码
    private String password;//密码
    String thType;//三方用户类型
    private String areaCode;//选择的区号

    private TextView areaTextView;//实名制地区下拉选择
    /**
     * Starts as the intent extra, is replaced by the server's currentCode when the region list
     * loads, and changes again when the user picks from the dialog; it must be non-empty before
     * register_area_next opens the next page.
     */
    private String regionCode;//当前选中地区code
    private JSONArray regionList;//所有可选择的地区列表

    /**
     * Holds only the classes whose integer key matches the same key of the chosen grade; it is
     * rebuilt on each grade change, and the class picker reads from it, not from classList.
     */
    private JSONArray filteredClassList;//过滤后的班级列表
    private JSONArray classList;//班级列表
    private JSONArray groupList;//年级列表
    private EditText groupEdit, classEdit, nameEdit, numberEdit;//年级，班级，姓名和学号
    private TextView registerTipsView;//文字提示


    private PictureDialog pictureDialog;
    /**
     * Read only when the 1013 request code returns.
     */
    Uri imageUri;

    private View pwStrengthView;//密码强度view
    private EditText passwordEdit;
    ImageView userPicView;//用户头像
    /**
     * Kept in a field because the camera result gives back only a result code; the REQUEST_CAMERA
     * branch of onActivityResult rebuilds the File from this path.
     */
    private String photoPath;
    /**
     * Index-aligned with phoneCodeList, so the "which" position from the picker dialog indexes
     * straight back into phoneCodeList to get the code.
     */
    private String[] phoneCodeNames;//区号名称
    private JSONArray phoneCodeList;//区号列表

    /**
     * Parsed from the "childs" extra; if parsing fails it stays null, and the bind button on that
     * page then does nothing.
     */
    private JSONArray childsArray;
    private ChildsAdapter childsAdapter;
    private RelationBindAdapter relationAdapter;
    /**
     * Set from the first grade once the school lookup returns, and overwritten on each grade pick;
     * the grade picker compares against it before refiltering.
     */
    private String groupCode;//搜索结果的年级ID
    /**
     * Set to the first filtered class, or to "" when the grade has none; register_s_next refuses
     * to continue while it is empty.
     */
    private String classCode;//搜索结果的班级ID

    /**
     * Creates the picker dialog on first use and reuses it afterwards; the listener is attached
     * only once, at creation.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int position) {
                    // clearPhotoAlbum sets maxSelection back to 9, so the single-image limit must
                    // be set after this call or the album would allow nine picks.
                    clearPhotoAlbum();
                    //默认只能选一张图片
                    ImageUtils.maxSelection = 1;
                    // The first item takes a photo, the second picks from the album and the third
                    // just closes the dialog; the first two report back through onActivityResult.
                    switch (position) {
                        case R.id.dialog_item1:
                            // The output file is created before the camera starts, and its path is
                            // handed to the camera through the extra so both sides agree on where
                            // the photo is written.
                            File file = FileHelper.createCameraImageFile(ParentRegisterActivity.this);//拍照的图片被存了这里
                            photoPath = file.getAbsolutePath();
                            Intent intent = new Intent(ParentRegisterActivity.this, Camera.class);
                            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            intent.putExtra("extra_output_file", photoPath);//拍照后图片保存的路径
                            startActivityForResult(intent, REQUEST_CAMERA);
                            break;
                        case R.id.dialog_item2:
                            Intent albumIntent = new Intent(ParentRegisterActivity.this, PhotoAlbumActivity.class);
                            // Request code 1002 is matched in onActivityResult, which crops the
                            // first path in ImageUtils.selectedPaths.
                            ParentRegisterActivity.this.startActivityForResult(albumIntent, 1002);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }

    //切换视图
    private void initView() {
        // Sets the layout and runs the matching init method for typeTag; a tag outside these cases
        // leaves the activity without a content view.
        switch (typeTag) {
            case TYPE_CHECK_VCODE:
                setContentView(R.layout.page_p_register_check_vcode);
                initCheckVcodeView();
                break;
            case TYPE_REGISTER:
                setContentView(R.layout.page_p_register);
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_register));
                initLoginRegisterView();
                break;
            case TYPE_CHILDS_BIND:
                setContentView(R.layout.page_p_binding);
                initChildsView();
                break;
            // The student registration page loads its grades and classes from the server as soon
            // as it opens.
            case TYPE_STUDENT_REGISTER:
                setContentView(R.layout.page_student_register);
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_register));
                initStudentView();
                break;
            case TYPE_REGISTER_AREA:
                setContentView(R.layout.page_register_area);
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_register));
                initAreaView();
                break;
            // Parent and student binding share one layout and setup; onClick tells them apart by
            // typeTag and isBindingFlow.
            case TYPE_PARENT_BIND:
            case TYPE_STUDENT_BIND:
                setContentView(R.layout.page_p_binding);
                initBindParentView();
                break;
            case TYPE_PARENT_INFO:
                setContentView(R.layout.page_p_binding);
                initUserInfoView();
                break;
            case TYPE_BIND_LOGIN:
                setContentView(R.layout.page_p_bind_login);
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.bind_title2));
                // The binding-related pages paint the navigation bar with this fixed colour.
                findViewById(R.id.navbar_parent_register).setBackgroundColor(Color.parseColor("#C779C0"));
                // Set when this page is reached after third-party registration during a binding
                // flow; it hides the back button and the ignore row.
                if (getIntent().getBooleanExtra("isAssociated", false)) {
                    findViewById(R.id.btn_back).setVisibility(View.GONE);
                    findViewById(R.id.ignore_layout).setVisibility(View.GONE);
                    findViewById(R.id.ignore_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks up the stored advertisement list under key "6". With at least
                            // one entry, the continue routing runs when the ad is clicked; with
                            // none, it runs at once.
                            JSONObject jsonObject = new AppState().getAdvertiseData(activityContext);
                            JSONArray adsArray = null;
                            if (null != jsonObject) {
                                JSONObject advertisingObject = jsonObject.optJSONObject("advertising_list");
                                if (advertisingObject != null) {
                                    adsArray = advertisingObject.optJSONArray("6");
                                }
                            }
                            if (null != adsArray && adsArray.length() > 0) {
                                AdvertiseDialog adDialog = new AdvertiseDialog(ParentRegisterActivity.this, AdvertiseDialog.TYPE_REGISTER);
                                adDialog.setDismissListener(new AdvertiseDialog.AdClickListener() {
                                    @Override
                                    public void onAdClick(int position) {
                                        int userId = UserSession.getInstance(ParentRegisterActivity.this).getLoginUserId();
                                        FirstUse fu = new AppState().getFirstUse(ParentRegisterActivity.this, userId);
                                        // On the user's first time through, the flag is cleared,
                                        // LimitedActivity opens, and the updated record is saved
                                        // unless the login type is 5; otherwise the main screen
                                        // opens.
                                        if (fu.firstLimit) {
                                            fu.firstLimit = false;
                                            Intent intent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
                                            startActivity(intent);
                                            finish();
                                            if (5 != UserSession.getInstance(ParentRegisterActivity.this).getLoginType())
                                                new AppState().saveFirstUse(ParentRegisterActivity.this, fu);
                                            UserSession.getInstance(ParentRegisterActivity.this).onLoginComplete(ParentRegisterActivity.this);
                                        } else {
                                            startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                                        }
                                    }
                                });
                                adDialog.showAdvertise();

                            } else {
                                int userId = UserSession.getInstance(ParentRegisterActivity.this).getLoginUserId();
                                FirstUse fu = new AppState().getFirstUse(ParentRegisterActivity.this, userId);
                                if (fu.firstLimit) {
                                    fu.firstLimit = false;
                                    Intent intent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
                                    startActivity(intent);
                                    finish();
                                    if (5 != UserSession.getInstance(ParentRegisterActivity.this).getLoginType())
                                        new AppState().saveFirstUse(ParentRegisterActivity.this, fu);
                                    UserSession.getInstance(ParentRegisterActivity.this).onLoginComplete(ParentRegisterActivity.this);
                                } else {
                                    startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                                }
                            }
                        }
                    });
                }
                break;
            // The three payment-password tags share the register layout; setting and setting again
            // show the same title, and onClick separates them by typeTag.
            case TYPE_SET_PAY_PWD:
                setContentView(R.layout.page_p_register);
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.pay_set_pay_password));
                initPayPasswordView();
                break;
            case TYPE_RESET_PAY_PWD:
                setContentView(R.layout.page_p_register);
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.pay_re_set_pay_password));
                initPayPasswordView();
                break;
            case TYPE_SET_PAY_PWD_AGAIN:
                setContentView(R.layout.page_p_register);
                ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.pay_set_pay_password));
                initPayPasswordView();
                break;
        }
    }

    /**
     * Turns the register password page into a numeric, masked, six-digit entry; the length cap
     * matches the exact-length check that onClick applies before sending.
     */
    private void initPayPasswordView() {
        ((TextView) findViewById(R.id.password_tips)).setText(getString(R.string.pay_set_pay_password_tips));
        passwordEdit = (EditText) findViewById(R.id.bind_pwd);
        pwStrengthView = findViewById(R.id.pw_strong);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        // 设置最大输入长度
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        passwordEdit.setFilters(filters);
        EditText pwdConfirmEdit = (EditText) findViewById(R.id.bind_pwd_confirm);
        pwdConfirmEdit.setFilters(filters);
        pwdConfirmEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Resets the static photo-album state, meaning selected paths, bitmaps, encoded thumbnails,
     * last rotation and a nine-image limit, together with two app-level flags and the file cache,
     * so a new pick does not inherit an earlier selection.
     */
    private void clearPhotoAlbum() {
        // Each list is cleared and then replaced with a new one, and only when it is non-empty, so
        // an empty list keeps its existing instance.
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }
        if (ImageUtils.bitmaps.size() != 0) {
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
        }
        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }
        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;

        FileUtils.clearCache();
    }

    /**
     * Checks the phone number against the selected area code and needs a code of at least four
     * characters. It stores the phone so later pages get it through startNextPage, and the
     * TaskType_RegUserConfirmPhone result decides the next page.
     */
    private void submitPhoneVerify() {
        String telPhone = ((EditText) findViewById(R.id.bind_parent_phone)).getText().toString();
        String code = ((EditText) findViewById(R.id.parent_check_code)).getText().toString();
        if (!ValidationUtils.validatePhoneNumber(this, areaCode, telPhone)) {
            return;
        }
        if (code.length() < 4) {
            Toast.makeText(this, getString(R.string.login_tips31), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty area code stops here without a message, after the phone check has already
        // passed.
        if (areaCode.equalsIgnoreCase("")) {
            return;
        }
        showLoadingDialog(DIALOG_LOADING_FINISH);

        phone = telPhone;
        UserSession.getInstance(this).sendRequest(UserSession.confirmPhoneParams(telPhone, code, areaCode), this);

    }

    //宝包头像
    private void uploadAvatar(Bitmap bitmap) {
        // Scales the bitmap with a limit of 1024, compresses it to JPEG at quality 100,
        // Base64-encodes and text-encodes the bytes, and names the file with the current epoch
        // milliseconds plus ".jpg", for example 12345.jpg.
        Bitmap bitmapReduced = AndroidUtils.scaleBitmap(bitmap, 1024);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmapReduced.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imgBytes = baos.toByteArray();
        try {
            showLoadingDialog(DIALOG_LOADING);
            // The TaskType_Uploadfile result stores the returned "src" in headImg and shows it in
            // the avatar view.
            UserSession.getInstance(this).sendRequest(UserSession.uploadFileParams(AndroidUtils.encodeText(Base64.encodeToString(imgBytes, Base64.DEFAULT)), new Date().getTime() + ".jpg"), this);
        } catch (Exception e) {
            // If building or sending the request throws, only the loading dialog is removed and
            // nothing is shown to the user.
            removeDialog(DIALOG_LOADING);
        }
    }

    /**
     * Builds the relation picker for the binding page and keeps parentName in step with it. The
     * default name combines the student's name with the chosen relation's name through the
     * bind_tip10 format.
     */
    private void initBindParentView() {
        findViewById(R.id.btn_p_bind).setVisibility(View.GONE);
        findViewById(R.id.tip_bind_layout).setVisibility(View.GONE);
        findViewById(R.id.navbar_parent_register).setBackgroundColor(Color.parseColor("#C779C0"));
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.bind_title2));
        findViewById(R.id.layout_relation).setVisibility(View.VISIBLE);
        StaticGridView staticGridView = (StaticGridView) findViewById(R.id.gridView);
        staticGridView.setAdapter(relationAdapter = new RelationBindAdapter(this));
        final JSONArray parentRelas = UserSession.getInstance(this).getBaseData().optJSONArray("parentRelas");

        // A relationCode extra, set from the first child on the previous page, preselects the
        // relation; without it, code "1" is used.
        String selectedCode = getIntent().hasExtra("relationCode") ? getIntent().getStringExtra("relationCode") : "1";
        JSONObject obj = null;

        for (int i = 0; i < parentRelas.length(); i++) {
            JSONObject item = parentRelas.optJSONObject(i);
            if (item != null && item.optString("code").equalsIgnoreCase(selectedCode)) {
                obj = item;
                break;
            }
        }

        // If no relation matches the selected code, the first relation provides the name, though
        // the adapter is still told the original code.
        if (obj == null) obj = parentRelas.optJSONObject(0);

        // Fills the two placeholders of bind_tip10 with the student_name extra and the relation's
        // display name, in that order.
        parentName = String.format(getString(R.string.bind_tip10), getIntent().getStringExtra("student_name"), obj.optString("name"));
        final EditText yourNameEdit = (EditText) findViewById(R.id.et_your_name);
        yourNameEdit.setText(parentName);
        yourNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the field overwrites parentName, so a hand-edited name is what gets
                // sent when binding.
                parentName = yourNameEdit.getText().toString();
            }
        });

        // The selected code is set before the data so the adapter can mark the chosen cell when it
        // first draws the grid.
        relationAdapter.setSelectedCode(selectedCode);
        relationAdapter.setData(parentRelas);
        relationAdapter.setListener(new RelationBindAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Picking a relation stores its code in relationCode, which onClick and bindUsers
                // then use in place of the child's own rela_code.
                JSONObject obj = parentRelas.optJSONObject(position);
                if (obj != null) {
                    relationCode = obj.optString("code");
                    // In the register flow the name stays empty, as set below, and is not rebuilt
                    // from the relation.
                    if (!isRegister) {
                        parentName = String.format(getString(R.string.bind_tip10), getIntent().getStringExtra("student_name"), obj.optString("name"));
                    }
                    yourNameEdit.setText(parentName);
                    // Puts the cursor at the end of the name just written into the field.
                    yourNameEdit.setSelection(parentName.length());
                }
            }
        });
        //对于从注册进来的，无需设置名字
        if(isRegister){
            // Left empty on purpose: the TYPE_PARENT_BIND branch of onClick replaces an empty
            // parentName with userName.
            parentName = "";
            findViewById(R.id.tv_your_name).setVisibility(View.GONE);
            findViewById(R.id.v_your_name).setVisibility(View.GONE);
            yourNameEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Fills in the name field and the avatar: a remote image when headImg is set, otherwise the
     * rounded default head icon. It hides btn_p_bind_next, and its registration is handled by the
     * TYPE_PARENT_INFO branch of onClick.
     */
    private void initUserInfoView() {
        ((EditText) findViewById(R.id.name)).setText(userName);
        userPicView = (ImageView) findViewById(R.id.user_pic);
        if (headImg != null && headImg.length() > 0)
            ImageLoaderHelper.displayByType(headImg, userPicView, 3);
        else {
            Bitmap defaultHead = BitmapFactory.decodeResource(getResources(), R.drawable.icon_head);
            defaultHead = ImageLoaderHelper.roundBitmap(defaultHead, 10000);

            userPicView.setImageBitmap(defaultHead);
        }
        findViewById(R.id.layout_userinfo).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_register));

        ((TextView) findViewById(R.id.check_phone_ignore_text)).setText(getString(R.string.bind_title0));
        findViewById(R.id.btn_p_bind_next).setVisibility(View.GONE);
    }

    /**
     * After a registration that reports students, asks the server which students are linked to the
     * phone from this page's intent. The last saved phone code is added when there is one, and the
     * result opens the children binding page.
     */
    private void requestUnbindStudents() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_UserUnBindingStudents);
        params.put("params_phone", getIntent().getStringExtra("phone"));
        AppState appState = new AppState();
        LastUser lu = appState.getLastUser(this);
        if (!TextUtils.isEmpty(lu.phoneCode)) {
            params.put("params_phone_code", lu.phoneCode);
        }
        UserSession.getInstance(this).sendRequest(params, this);
    }

    /**
     * Lists the children passed in the "childs" extra and shows their count. On a parse failure
     * the count is not set and the adapter gets a null array.
     */
    private void initChildsView() {
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.bind_title2));
        findViewById(R.id.layout_childs).setVisibility(View.VISIBLE);
        findViewById(R.id.navbar_parent_register).setBackgroundColor(Color.parseColor("#C779C0"));
        findViewById(R.id.btn_p_bind).setVisibility(View.GONE);
        findViewById(R.id.tip_bind_layout).setVisibility(View.GONE);
        try {
            childsArray = new JSONArray(getIntent().getStringExtra("childs"));
            ((TextView) findViewById(R.id.tv_link_count)).setText(String.format(getString(R.string.bind_link_count), "" + childsArray.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        StaticListView listView = (StaticListView) findViewById(R.id.listView);
        listView.setAdapter(childsAdapter = new ChildsAdapter(this));
        childsAdapter.setItems(childsArray);
    }

    /**
     * Hooks the password field to the strength indicator; the confirmation field is read only when
     * the register button is pressed.
     */
    private void initLoginRegisterView() {
        passwordEdit = (EditText) findViewById(R.id.bind_pwd);
        pwStrengthView = findViewById(R.id.pw_strong);
        passwordEdit.addTextChangedListener(this);
    }

    /**
     * Wires the region selector and requests the region list for the chosen area code. The
     * TaskType_User_RegionList result sets the default region, and until it arrives taps on the
     * selector do nothing.
     */
    private void initAreaView() {
        areaTextView = (TextView) findViewById(R.id.area_tv);
        areaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == regionList || regionList.length() == 0)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(ParentRegisterActivity.this);
                // Dialog items follow regionList order, so "which" indexes the same entry to get
                // its code.
                String[] items = new String[regionList.length()];
                for (int i = 0; i < regionList.length(); i++) {
                    items[i] = regionList.optJSONObject(i).optString("name");
                }
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        regionCode = regionList.optJSONObject(which).optString("code");
                        areaTextView.setText(regionList.optJSONObject(which).optString("name"));
                    }
                });
                builder.show();
            }
        });
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).sendRequest(UserSession.regionListParams(areaCode, "", ""), this);
    }

    /**
     * Keeps references to the four student fields, then looks up the school's grades and classes
     * using the schoolcode extra; TaskType_FindSchoolClassByCode fills them in.
     */
    private void initStudentView() {
        groupEdit = (EditText) findViewById(R.id.group_edit);
        classEdit = (EditText) findViewById(R.id.class_edit);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        numberEdit = (EditText) findViewById(R.id.number_edit);
        registerTipsView = (TextView) findViewById(R.id.register_tips);
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).sendRequest(UserSession.findSchoolClassParams(getIntent().getStringExtra("schoolcode")), this);
    }

    /**
     * Prepares the phone verification page. A th_type extra means the user came through a social
     * login, so the social buttons and teacher link are hidden and btn_register_next replaces
     * btn_p_register_next; both call submitPhoneVerify.
     */
    private void initCheckVcodeView() {
        if (getIntent().hasExtra("th_type")) {
            findViewById(R.id.login_facebook).setVisibility(View.GONE);
            findViewById(R.id.login_google).setVisibility(View.GONE);
            findViewById(R.id.th_tips).setVisibility(View.GONE);
            findViewById(R.id.login_wechat).setVisibility(View.GONE);
            findViewById(R.id.btn_p_register_next).setVisibility(View.GONE);
            findViewById(R.id.btn_register_next).setVisibility(View.VISIBLE);
            findViewById(R.id.rv_theach_register).setVisibility(View.GONE);
        }
        if (getIntent().hasExtra(""))
            smsType = "1";
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.login_register));
        phoneCodeList = UserSession.getInstance(this).getPhoneCodeList();
        if (null != phoneCodeList && phoneCodeList.length() > 0) {
            // An entry that is not a JSON object leaves a null name at its index.
            phoneCodeNames = new String[phoneCodeList.length()];
            for (int i = 0; i < phoneCodeList.length(); i++) {
                JSONObject jsonObject = phoneCodeList.optJSONObject(i);
                if (null != jsonObject) {
                    phoneCodeNames[i] = jsonObject.optString("name");
                }
            }
        }

        // Entry 1 is the default code, with the 8-digit limit and the matching hint that the
        // picker in onClick also applies when position 1 is chosen. With fewer than two entries,
        // areaCode keeps the value from the intent.
        if (null != phoneCodeList && phoneCodeList.length() > 0) {
            JSONObject jsonObject = phoneCodeList.optJSONObject(1);
            if (null != jsonObject) {
                areaCode = jsonObject.optString("code");
                ((TextView) findViewById(R.id.phone_code_text)).setText(jsonObject.optString("name"));
                ((EditText) findViewById(R.id.bind_parent_phone)).setHint(R.string.login_hk_phone_hit);
                ((EditText) findViewById(R.id.bind_parent_phone)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            }
        }
    }

    /**
     * Copies every carried value, including the password, into the next page's intent under the
     * same keys onCreate reads, so a key renamed here must also be renamed there. isRegister is
     * taken from this page's own intent.
     */
    public void startNextPage(Intent intent) {
        intent.putExtra("phone", phone);
        intent.putExtra("areaCode", areaCode);
        intent.putExtra("parentName", parentName);
        intent.putExtra("", password);
        intent.putExtra("name", userName);
        intent.putExtra("th_code", thCode);
        intent.putExtra("th_type", thType);
        intent.putExtra("head_img", headImg);
        intent.putExtra("regionCode", regionCode);
        intent.putExtra("isRegister", getIntent().getBooleanExtra("isRegister", false));
        startActivity(intent);
    }

    /**
     * Starts the cropper with guidelines and a fixed 1:1 ratio; its result comes back to
     * onActivityResult as request code 203.
     */
    public void cropAvatar(Uri savedUri) {
        CropImage.activity(savedUri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this);
    }

    /**
     * Serves two callers. The info page passes a password and name for a full phone registration;
     * the phone-confirm result passes null for both when registering only a social account. A null
     * password or name skips its blank check and leaves out the head image, password and name
     * parameters.
     */
    protected void registerThirdParty(String phone, String password, String thCode, String thType, String headImg, String name) {
        //校验
        if (null == areaCode)
            return;

        if (phone.trim().equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips37), Toast.LENGTH_SHORT).show();
            return;
        }
        if (password != null && password.trim().equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }
        if (name != null && name.trim().equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips41), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ValidationUtils.validatePhoneNumber(this, areaCode, phone)) {
            return;
        }
        showLoadingDialog(DIALOG_LOADING_FINISH);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_ThReg);
        params.put("params_phone", phone);
        params.put("params_phone_code", areaCode);
        params.put("params_region_code", regionCode);
        // The head image, encrypted password and name are sent together, and only when both
        // password and name are present.
        if (password != null && name != null) {
            params.put("params_head_img", headImg);
            params.put("params_pwd", UserSession.encryptPassword(password));
            params.put("params_name", name);
        }
        // The third-party code and type are sent only as a pair; the TaskType_ThReg result handles
        // the reply.
        if (thCode != null && thType != null) {
            params.put("params_th_code", thCode);
            params.put("params_th_type", thType);

        }
        UserSession.getInstance(this).sendRequest(params, this);
    }

    /**
     * Trims the user name but not the password, so spaces in a password are kept. It logs in with
     * mode 2 and the last saved phone code.
     */
    protected void loginByPassword() {
        //校验
        String name = ((EditText) findViewById(R.id.login_user_name)).getText().toString().trim();
        if (name.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
            return;
        }
        String pass = ((EditText) findViewById(R.id.login_user_pass)).getText().toString();
        if (pass.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog(DIALOG_LOADING_FINISH);
        UserSession.getInstance(this).sendRequest(UserSession.loginParams(null, name, pass, null, 2, new AppState().getLastUser(this).phoneCode), this);
    }

    //密码强度
    @Override
    public void afterTextChanged(Editable s) {
        // Maps strength levels 0 to 3 to four drawables; any other value leaves the indicator
        // unchanged. The register page and the payment-password pages both use it.
        int pwStrength = ValidationUtils.getPasswordStrength(passwordEdit.getText().toString());
        switch (pwStrength) {
            case 0:
                pwStrengthView.setBackgroundResource(R.drawable.pw_strong_0);
                break;
            case 1:
                pwStrengthView.setBackgroundResource(R.drawable.pw_strong_1);
                break;
            case 2:
                pwStrengthView.setBackgroundResource(R.drawable.pw_strong_2);
                break;
            case 3:
                pwStrengthView.setBackgroundResource(R.drawable.pw_strong_3);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getIntent().getBooleanExtra("isServiceOrder", false)) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                        finish();
                    } else {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                }
            }
            // Returning true here also stops the default back handling from running for any key.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        // Both loading dialogs are removed before anything else, so every request that shows
        // either one ends its spinner here, whatever the result.
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);
        super.onTaskResult(taskType, result);
        if (null == result) {
            return;
        } else if (result instanceof Error) {
            // A failed login-only verification started from a QR code closes the page when the
            // message is confirmed; other errors only show the message.
            if (taskType == ApiTask.TaskType.TaskType_UserLoginOnlyVerify && getIntent().hasExtra("qr_code")) {
                showMsgDialog(((Error) result).getMessage(), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        ParentRegisterActivity.this.finish();
                    }
                }, null);
            } else
                showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }
        final JSONObject responseObject;
        // Results that are neither an Error nor a JSONObject are ignored.
        if (result instanceof JSONObject) {
            responseObject = (JSONObject) result;
        } else {
            return;
        }
        if (null == responseObject)
            return;
        switch (taskType) {
            // Code 200 confirms the SMS was sent and starts the resend countdown. 601 shows a
            // dialog whose cancel button closes the page, 905 shows a fixed tip, and any other
            // code shows the server's message.
            case TaskType_RegUserPhoneVcode:
                if (responseObject.optString("code").equalsIgnoreCase("200")) {
                    showMsgDialog(getString(R.string.login_tips33), null, null);
                    startCountdown();
                } else if (responseObject.optString("code").equalsIgnoreCase("601")) {
                    CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, this.getString(R.string.login), this.getString(R.string.cancel), responseObject.optString("msg"));
                    dialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                            ParentRegisterActivity.this.finish();
                        }
                    });
                    dialog.showCentered();
                } else if (responseObject.optString("code").equalsIgnoreCase("905")) {
                    showMsgDialog(getString(R.string.login_tips51), null, null);
                } else {
                    showMsgDialog(responseObject.optString("msg"), null, null);
                }
                break;
            case TaskType_RegUserConfirmPhone:
                if (responseObject.optString("code").equalsIgnoreCase("200")) {
                    JSONObject data = responseObject.optJSONObject("data");
                    // A registered value of "2" goes to the password page. Any other value means
                    // the phone already has an account: it is linked to the pending social login
                    // if there is one; otherwise the user is told this phone is registered and
                    // should log in.
                    String registered = data.optString("registered");
                    if (registered.equalsIgnoreCase("2")) {
                        Intent intent = new Intent(this, ParentRegisterActivity.class);
                        intent.putExtra(TYPE_TAG, TYPE_REGISTER);
                        startNextPage(intent);
                    } else {
                        if (thCode != null && thType != null) {
                            registerThirdParty(phone, null, this.thCode, this.thType, null, null);
                        } else {
                            showMsgDialog("該手機已註冊,請前往登錄", null, null);
                        }
                    }
                } else {
                    if (responseObject.has("msg")) {
                        showMsgDialog(responseObject.optString("msg"), null, null);
                    }
                }
                break;
            case TaskType_UserUnBindingStudents: {
                // Passes the server's student list on to the children binding page through the
                // "childs" extra.
                JSONArray studentsArray = responseObject.optJSONArray("students");
                Intent intent = new Intent(this, ParentRegisterActivity.class);
                intent.putExtra(TYPE_TAG, TYPE_CHILDS_BIND);
                intent.putExtra("childs", studentsArray.toString());
                startNextPage(intent);
                break;
            }
            case TaskType_UserLoginOnlyVerify: {
                // Wraps the single verified user, adding the school name, class number and default
                // relation, into a one-item child array so the children binding page can use it
                // like a server list. A response without "user" stops here.
                Intent intent = new Intent(this, ParentRegisterActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra(TYPE_TAG, TYPE_CHILDS_BIND);
                JSONObject object = responseObject.optJSONObject("user");
                if (null == object)
                    return;
                try {
                    object.put("school_name", responseObject.optString("school_name"));
                    object.put("user_id", object.optString(""));
                    object.put("class_no", responseObject.optString("class_no"));
                    object.put("rela_code", defaultRelationCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONArray childarray = new JSONArray().put(object);
                intent.putExtra("childs", childarray.toString());
                startNextPage(intent);
                break;
            }
            case TaskType_UserBindings: {
                // Code 200 saves the login and updates the last user and account list, then routes
                // through the ad and first-use checks. 500 shows a simple message, and any other
                // code shows a toast and closes every open instance of this activity.
                int code = responseObject.optInt("code");
                if (code == 200) {
                    //登录成功
                    JSONObject data = responseObject.optJSONObject("data");

                    UserSession.getInstance(this).saveLoginInfo(data);
                    int userType = data.optJSONObject("user").optInt("type");
                    AppState appState = new AppState();
                    LastUser lu = appState.getLastUser(this);
                    // The account name comes from the last saved user, or from the server's phone
                    // when none is saved; the same name is matched against the saved account list
                    // below.
                    String userName = lu.userName;
                    if (TextUtils.isEmpty(userName)) {
                        userName = data.optJSONObject("user").optString("phone");
                    }
                    // For an account that was last used with a social login, the social code and
                    // type are refreshed from the server so that saveLastUser stores current
                    // values.
                    if (new AppState().getLastUser(this).th_code != null) {
                        this.thCode = data.optJSONObject("user").optString("th_code");
                        this.thType = data.optJSONObject("user").optString("th_type");
                    }
                    saveLastUser(userType, userName);
                    JSONArray array = new AppState().getAccountList(this);
                    // Each saved account whose name matches gets the user type the server
                    // returned.
                    for (int i = 0; i < array.length(); i++) {
                        if (array.optJSONObject(i).optString("account").equals(userName)) {
                            try {
                                array.optJSONObject(i).put("user_type", userType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    new AppState().saveAccountList(this, array);

                    JSONArray adsArray = null;
                    JSONObject jsonObject = new AppState().getAdvertiseData(activityContext);
                    if (null != jsonObject) {
                        JSONObject advertisingObject = jsonObject.optJSONObject("advertising_list");
                        if (advertisingObject != null) {
                            adsArray = advertisingObject.optJSONArray("6");
                        }
                    }
                    if (null != adsArray && adsArray.length() > 0) {
                        // Even with ads available, the dialog appears only after a registration
                        // path has set needShowAd; otherwise the first-use routing runs at once.
                        if (CalberioApp.needShowAd) {
                            AdvertiseDialog adDialog = new AdvertiseDialog(ParentRegisterActivity.this, AdvertiseDialog.TYPE_REGISTER);
                            adDialog.setDismissListener(new AdvertiseDialog.AdClickListener() {
                                @Override
                                public void onAdClick(int position) {
                                    int userId = UserSession.getInstance(ParentRegisterActivity.this).getLoginUserId();
                                    FirstUse fu = new AppState().getFirstUse(ParentRegisterActivity.this, userId);
                                    if (fu.firstLimit) {
                                        fu.firstLimit = false;
                                        Intent intent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
                                        startActivity(intent);
                                        finish();
                                        if (5 != UserSession.getInstance(ParentRegisterActivity.this).getLoginType())
                                            new AppState().saveFirstUse(ParentRegisterActivity.this, fu);
                                        UserSession.getInstance(ParentRegisterActivity.this).onLoginComplete(ParentRegisterActivity.this);
                                    } else {
                                        // The keyboard is hidden before switching to the main
                                        // screen so it does not stay open over the next activity.
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                        startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                                    }
                                }
                            });
                            adDialog.showAdvertise();

                        } else {
                            int userId = UserSession.getInstance(ParentRegisterActivity.this).getLoginUserId();
                            FirstUse fu = new AppState().getFirstUse(ParentRegisterActivity.this, userId);
                            if (fu.firstLimit) {
                                fu.firstLimit = false;
                                Intent intent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
                                startActivity(intent);
                                finish();
                                if (5 != UserSession.getInstance(ParentRegisterActivity.this).getLoginType())
                                    new AppState().saveFirstUse(ParentRegisterActivity.this, fu);
                                UserSession.getInstance(ParentRegisterActivity.this).onLoginComplete(ParentRegisterActivity.this);
                            } else {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                            }
                        }

                    } else {
                        int userId = UserSession.getInstance(ParentRegisterActivity.this).getLoginUserId();
                        FirstUse fu = new AppState().getFirstUse(ParentRegisterActivity.this, userId);
                        if (fu.firstLimit) {
                            fu.firstLimit = false;
                            Intent intent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
                            startActivity(intent);
                            finish();
                            if (5 != UserSession.getInstance(ParentRegisterActivity.this).getLoginType())
                                new AppState().saveFirstUse(ParentRegisterActivity.this, fu);
                            UserSession.getInstance(ParentRegisterActivity.this).onLoginComplete(ParentRegisterActivity.this);
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                            startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                        }
                    }
                } else if (code == 500) {
                    showSimpleMessage(responseObject.optString("msg"));
                } else {
                    Toast.makeText(this, responseObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    ((CalberioApp) getApplication()).finishActivityByName(ParentRegisterActivity.class.getName());
                }
                break;
            }

            case TaskType_UserBinding: {
                // Uses the same ad check as the bindings case, but when the dialog is shown,
                // handling of the result code waits until the ad is clicked. That is why
                // responseObject is final: the listener reads it later.
                JSONObject jsonObject = new AppState().getAdvertiseData(activityContext);
                JSONArray adsArray = null;
                if (null != jsonObject) {
                    JSONObject advertisingObject = jsonObject.optJSONObject("advertising_list");
                    if (advertisingObject != null) {
                        adsArray = advertisingObject.optJSONArray("6");
                    }
                }
                if (null != adsArray && adsArray.length() > 0) {
                    if (CalberioApp.needShowAd) {
                        AdvertiseDialog adDialog = new AdvertiseDialog(ParentRegisterActivity.this, AdvertiseDialog.TYPE_REGISTER);
                        adDialog.setDismissListener(new AdvertiseDialog.AdClickListener() {
                            @Override
                            public void onAdClick(int position) {
                                int code = responseObject.optInt("code");
                                if (code == 200) {
                                    // On success, a user who was not logged in gets the returned
                                    // login saved, a user-info update event and a toast. The main
                                    // screen opens, and all instances of this activity and of the
                                    // visitor settings screen are closed.
                                    if (!hasLogin) {
                                        JSONObject data = responseObject.optJSONObject("data");
                                        UserSession.getInstance(ParentRegisterActivity.this).saveLoginInfo(data);
                                        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
                                        Toast.makeText(ParentRegisterActivity.this, getString(R.string.bind_parent_bind_success), Toast.LENGTH_SHORT).show();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                        startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                                        ((CalberioApp) getApplication()).finishActivityByName(ParentRegisterActivity.class.getName());
                                        ((CalberioApp) getApplication()).finishActivityByName(VisitorUserSettingActivity.class.getName());
                                    }
                                } else if (code == 602) {
                                    showMsgDialog(responseObject.optString("msg"), null, null);
                                }
                            }
                        });
                        adDialog.showAdvertise();

                    } else {
                        int code = responseObject.optInt("code");
                        if (code == 200) {
                            if (!hasLogin) {
                                JSONObject data = responseObject.optJSONObject("data");
                                UserSession.getInstance(ParentRegisterActivity.this).saveLoginInfo(data);
                                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
                                Toast.makeText(ParentRegisterActivity.this, getString(R.string.bind_parent_bind_success), Toast.LENGTH_SHORT).show();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                                ((CalberioApp) getApplication()).finishActivityByName(ParentRegisterActivity.class.getName());
                                ((CalberioApp) getApplication()).finishActivityByName(VisitorUserSettingActivity.class.getName());
                            }
                        } else if (code == 602) {
                            showMsgDialog(responseObject.optString("msg"), null, null);
                        }
                    }

                } else {
                    int code = responseObject.optInt("code");
                    if (code == 200) {
                        if (!hasLogin) {
                            JSONObject data = responseObject.optJSONObject("data");
                            UserSession.getInstance(ParentRegisterActivity.this).saveLoginInfo(data);
                            EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
                            Toast.makeText(ParentRegisterActivity.this, getString(R.string.bind_parent_bind_success), Toast.LENGTH_SHORT).show();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                            startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                            ((CalberioApp) getApplication()).finishActivityByName(ParentRegisterActivity.class.getName());
                            ((CalberioApp) getApplication()).finishActivityByName(VisitorUserSettingActivity.class.getName());
                        }
                    } else if (code == 602) {
                        showMsgDialog(responseObject.optString("msg"), null, null);
                    }
                }
                break;
            }
            case TaskType_ThReg: {
                //注册成功
                logFirebaseEvent("sign_up", new Bundle());
                if (responseObject.optString("code").equalsIgnoreCase("605")) {
                    showMsgDialog(responseObject.optString("msg"), null, null);
                } else if (responseObject.optString("code").equalsIgnoreCase("905")) {
                    showMsgDialog(responseObject.optString("msg"), null, null);
                } else {
                    // When the server reports linked students, the user and login are saved and
                    // the unbind-students request follows, whose result opens the children binding
                    // page; needShowAd is set so that step can show an ad.
                    if (responseObject.optString("has_students").equalsIgnoreCase("1")) {
                        int userType = responseObject.optJSONObject("user").optInt("type");
                        // The phone becomes the saved account name for both branches of a new
                        // registration.
                        String userName = this.phone;
                        // A head image from the profile or an upload is kept; the server's is used
                        // only when none was set, and saveLastUser stores it with the account.
                        if (TextUtils.isEmpty(headImg)) {
                            headImg = responseObject.optJSONObject("user").optString("head_img");
                        }
                        this.saveLastUser(userType, userName);
                        UserSession.getInstance(this).saveLoginInfo(responseObject);
                        requestUnbindStudents();
                        CalberioApp.needShowAd = true;
                    } else {
                        CalberioApp.advertise = new AdvertiseBean();
                        Toast.makeText(this, this.getString(R.string.bind_parent_register_success), Toast.LENGTH_SHORT).show();
                        int userType = responseObject.optJSONObject("user").optInt("type");
                        String userName = this.phone;
                        if (TextUtils.isEmpty(headImg)) {
                            headImg = responseObject.optJSONObject("user").optString("head_img");
                        }
                        this.saveLastUser(userType, userName);
                        UserSession.getInstance(this).saveLoginInfo(responseObject);
                        // User types 0 and 5 go straight to the bind-login page to add a child
                        // account, skipping the ad and first-use routing.
                        if (userType == 0 || userType == 5) {
                            Intent intent = new Intent(this, ParentRegisterActivity.class);
                            intent.putExtra(TYPE_TAG, TYPE_BIND_LOGIN);
                            intent.putExtra("title", this.getString(R.string.bind_add_child_account));
                            startActivity(intent);
                            return;
                        } else {
                            // Registration started from btn_p_bind goes to the bind-login page in
                            // associated mode, which hides back and ignore. The route is set up
                            // through the stored activity context.
                            if (this.isBindingFlow) {
                                CalberioApp.needShowAd = true;
                                Intent intent = new Intent(ParentRegisterActivity.this.activityContext, ParentRegisterActivity.class);
                                intent.putExtra(TYPE_TAG, TYPE_BIND_LOGIN);
                                intent.putExtra("isAssociated", true);
                                intent.putExtra("title", this.getString(R.string.bind_add_child_account));
                                ParentRegisterActivity.this.activityContext.startActivity(intent);
                            } else {
                                JSONObject jsonObject = new AppState().getAdvertiseData(activityContext);
                                JSONArray adsArray = null;
                                if (null != jsonObject) {
                                    JSONObject advertisingObject = jsonObject.optJSONObject("advertising_list");
                                    if (advertisingObject != null) {
                                        adsArray = advertisingObject.optJSONArray("6");
                                    }
                                }
                                if (null != adsArray && adsArray.length() > 0) {
                                    final AdvertiseDialog adDialog = new AdvertiseDialog(ParentRegisterActivity.this, AdvertiseDialog.TYPE_REGISTER);
                                    adDialog.setDismissListener(new AdvertiseDialog.AdClickListener() {
                                        @Override
                                        public void onAdClick(int position) {
                                            int userId = UserSession.getInstance(ParentRegisterActivity.this).getLoginUserId();
                                            FirstUse fu = new AppState().getFirstUse(ParentRegisterActivity.this, userId);
                                            if (fu.firstLimit) {
                                                fu.firstLimit = false;
                                                Intent intent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
                                                startActivity(intent);
                                                finish();
                                                if (5 != UserSession.getInstance(ParentRegisterActivity.this).getLoginType())
                                                    new AppState().saveFirstUse(ParentRegisterActivity.this, fu);
                                                UserSession.getInstance(ParentRegisterActivity.this).onLoginComplete(ParentRegisterActivity.this);
                                            } else {
                                                startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                                                // The ad dialog is dismissed before every instance
                                                // of this activity is closed, so it is not left
                                                // attached to a finishing window.
                                                adDialog.dismiss();
                                                ((CalberioApp) getApplication()).finishActivityByName(ParentRegisterActivity.class.getName());
                                            }
                                        }
                                    });
                                    adDialog.showAdvertise();

                                } else {
                                    int userId = UserSession.getInstance(ParentRegisterActivity.this).getLoginUserId();
                                    FirstUse fu = new AppState().getFirstUse(ParentRegisterActivity.this, userId);
                                    if (fu.firstLimit) {
                                        fu.firstLimit = false;
                                        Intent intent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
                                        startActivity(intent);
                                        finish();
                                        if (5 != UserSession.getInstance(ParentRegisterActivity.this).getLoginType())
                                            new AppState().saveFirstUse(ParentRegisterActivity.this, fu);
                                        UserSession.getInstance(ParentRegisterActivity.this).onLoginComplete(ParentRegisterActivity.this);
                                    } else {
                                        startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
                                        ((CalberioApp) getApplication()).finishActivityByName(ParentRegisterActivity.class.getName());
                                    }
                                }
                            }
                        }

                    }
                }
                break;
            }
            case TaskType_Check_th_user:
                // 605 shows the server's message. Otherwise the social account is new, and the
                // phone page opens with the platform name, avatar, code and type so that
                // submitPhoneVerify can link or register it.
                if (responseObject.optString("code").equalsIgnoreCase("605")) {
                    showMsgDialog(responseObject.optString("msg"), null, null);
                } else {
                    Intent intent = new Intent(this, ParentRegisterActivity.class);
                    intent.putExtra(TYPE_TAG, TYPE_CHECK_VCODE);
                    intent.putExtra("th_type", thType);
                    intent.putExtra("th_code", thCode);
                    intent.putExtra("name", userName);
                    intent.putExtra("head_img", headImg);
                    intent.putExtra("", "1");
                    startActivity(intent);
                }
                break;

            case TaskType_Uploadfile:
                // headImg now holds the uploaded image's address; registerThirdParty and
                // saveLastUser send and store this value.
                headImg = responseObject.optString("src");
                if (userPicView == null) {
                    userPicView = (ImageView) findViewById(R.id.user_pic);
                }
                ImageLoaderHelper.displayByType(headImg, (ImageView) findViewById(R.id.user_pic), 3);
                break;
            case TaskOrMethod_Pay_Save_Pwd: {
                //刷新数据
                JSONObject userInfo = UserSession.getInstance(this).getLoginInfo();
                JSONObject user = userInfo.optJSONObject("user");

                try {
                    user.putOpt("pay_pwd", "1");
                    userInfo.put("user", user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UserSession.getInstance(this).saveLoginInfo(userInfo);
                setResult(RESULT_OK);
                showMsgDialog(getString(R.string.payment_password_tips6), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(ParentRegisterActivity.this, FingerActivity.class);
                        intent.putExtra("isServiceOrder", getIntent().getBooleanExtra("isServiceOrder", false));
                        startActivity(intent);
                        finish();
                    }
                }, null);
                break;
            }
            case TaskOrMethor_Pay_Change_Pwd:
                removeDialog(DIALOG_LOADING);
                showMsgDialog(getString(R.string.payment_password_tips4), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        ParentRegisterActivity.this.finish();
                    }
                }, null);
                break;
            case TaskOrMethor_Pay_Modify_Pwd:
                removeDialog(DIALOG_LOADING);
                showMsgDialog(getString(R.string.payment_password_tips5), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
                break;
            case TaskType_FindSchoolClassByCode:
                // The school name fills the tip: Chinese UI uses name_zh, and other languages use
                // name_en, falling back to name_zh when name_en is empty.
                if (UserSession.isChinese(this)) {
                    registerTipsView.setText(String.format(getString(R.string.eshop_register_student_tip), responseObject.optJSONObject("school").optString("name_zh")));//中文
                } else {
                    registerTipsView.setText(String.format(getString(R.string.eshop_register_student_tip), responseObject.optJSONObject("school").optString("name_en").equals("") ? responseObject.optJSONObject("school").optString("name_zh") : responseObject.optJSONObject("school").optString("name_en")));//英文
                }
                groupList = responseObject.optJSONArray("glist");// 年级集合 组
                classList = responseObject.optJSONArray("list");// 班级集合 子对象数组
                //未选择年级的情况下，提供第一个年级
                if (groupList != null && groupList.length() != 0) {
                    groupEdit.setText(groupList.optJSONObject(0).optString("name"));
                    groupCode = groupList.optJSONObject(0).optString("");
                    //过滤班级列表
                    if (classList != null && classList.length() != 0) {
                        filteredClassList = new JSONArray();
                        int groupValue = groupList.optJSONObject(0).optInt("");
                        for (int i = 0; i < classList.length(); i++) {
                            if (groupValue == classList.optJSONObject(i).optInt("")) {
                                filteredClassList.put(classList.optJSONObject(i));
                            }
                        }
                    }
                }
                //年级内无班级时，班级置空
                if (filteredClassList != null && filteredClassList.length() != 0) {
                    classEdit.setText(filteredClassList.optJSONObject(0).optString("name"));
                    classCode = filteredClassList.optJSONObject(0).optString("");
                } else {
                    classEdit.setText("");
                    classCode = "";
                }
                break;
            case TaskType_Student_Reg: {
                // Saves the returned login and the last user, updates the matching account's type,
                // hides the keyboard, and posts a student-registered event. It then closes every
                // instance of this activity, which ends the whole registration chain.
                UserSession.getInstance(this).saveLoginInfo(responseObject);
                //保存用户
                int userType = responseObject.optJSONObject("user").optInt("type");
                String userName = new AppState().getLastUser(this).userName;
                if (TextUtils.isEmpty(userName)) {
                    userName = responseObject.optJSONObject("user").optString("phone");
                }
                if (new AppState().getLastUser(this).th_code != null) {
                    this.thCode = responseObject.optJSONObject("user").optString("th_code");
                    this.thType = responseObject.optJSONObject("user").optString("th_type");
                }
                saveLastUser(userType, userName);
                JSONArray array = new AppState().getAccountList(this);
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i).optString("account").equals(userName)) {
                        try {
                            array.optJSONObject(i).put("user_type", userType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                new AppState().saveAccountList(this, array);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                EventBus.getDefault().post(new EventMessage(EventType.Event_Register_Student));
                CalberioApp.getInstance().finishActivityByName(ParentRegisterActivity.class.getName());
                break;
            }
            case TaskType_User_RegionList:
                // The server's current region becomes the default, and its name is shown when the
                // list contains that code. If the list is missing, the selector stays empty and
                // unusable.
                regionCode = responseObject.optString("currentCode");
                regionList = responseObject.optJSONArray("list");
                if (null == regionList)
                    return;
                for (int i = 0; i < regionList.length(); i++) {
                    if (regionCode.equals(regionList.optJSONObject(i).optString("code")))
                        areaTextView.setText(regionList.optJSONObject(i).optString("name"));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 222 returns the social profile. The platform name sets thType ("Facebook"
        // gives "1", "Wechat" "2", "Google" "3", and any other platform leaves it unchanged), then
        // name, avatar and the MD5 of the uid are stored, and the server is asked whether this
        // social account already exists.
        if (requestCode == 222) {
            if (resultCode == RESULT_OK) {
                ShareUserInfo userInfo = (ShareUserInfo) data.getSerializableExtra("userInfo");
                if (null != userInfo) {
                    switch (userInfo.getPlatform()) {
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
                    userName = userInfo.getName();
                    headImg = userInfo.getAvatarUrl();
                    try {
                        thCode = StringUtils.md5(userInfo.getUid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showLoadingDialog(DIALOG_LOADING);
                    UserSession.getInstance(this).sendRequest(UserSession.checkThirdUserParams(this.thType, this.thCode), this);
                }
            } else {
                // A cancelled or failed social login only removes any loading dialog still
                // showing.
                removeDialog(DIALOG_LOADING);
            }
            return;
        }

        // Every other request code is handled only on RESULT_OK.
        if (resultCode != RESULT_OK)
            return;
        Bitmap bitmap = null;
        switch (requestCode) {
            // Decodes the cropped image from the cropper's URI and uploads it as the avatar; a
            // decode that returns null is skipped.
            case 203: {//头像剪切
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    bitmap = FileHelper.decodeBitmapFromUri(this, resultUri);
                    if (bitmap != null) {
                        uploadAvatar(bitmap);
                    }
                } else if (resultCode == 204) {
                    result.getError();
                }
                break;
            }
            case 1013:
                if (data == null) {
                    return;
                }
                try {
                    // If the stream cannot be opened, bitmap stays null and is still passed to
                    // uploadAvatar.
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                uploadAvatar(bitmap);
                break;
            case REQUEST_CAMERA: {
                if (resultCode == 123) {
                    return;
                }
                File file = new File(photoPath);
                if (Build.VERSION.SDK_INT >= 24) {
                    cropAvatar(FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", file));
                } else {
                    cropAvatar(Uri.fromFile(file));
                }
                break;
            }
            case 1002:
                try {
                    // Takes the first path the album stored; an empty selection throws and is
                    // caught below, so nothing happens.
                    File file = new File(ImageUtils.selectedPaths.get(0));
                    if (Build.VERSION.SDK_INT >= 24) {
                        cropAvatar(FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", file));
                    } else {
                        cropAvatar(Uri.fromFile(file));
                    }
                } catch (Exception e) {
                }
                break;
            case 1005: {
                if (data == null || data.getExtras() == null) {
                    return;
                }
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("result");
                //添加账户
                if (scanResult != null && scanResult.startsWith("")) {
                    // Drops the first 12 characters of the scan and keeps the rest as the payload
                    // sent in a mode-3 login.
                    String payload = scanResult.substring(12, scanResult.length());
                    showLoadingDialog(DIALOG_LOADING_FINISH);
                    //获取默认的亲属关系
                    String[] splited = payload.split(",");
                    if (null != splited && splited.length > 1) {
                        defaultRelationCode = splited[1];
                        System.out.println("====default identify>" + defaultRelationCode);
                    }
                    UserSession.getInstance(this).sendRequest(UserSession.loginParams(null, null, null, payload, 3, new AppState().getLastUser(this).phoneCode), this);
                    return;
                }
                if (scanResult != null && scanResult.startsWith("calberio_login_name:")) {
                    String loginName = scanResult.substring("calberio_login_name:".length(), scanResult.length());
                    ((EditText) findViewById(R.id.login_user_name)).setText(loginName);
                } else {
                    Toast.makeText(this, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        super.onBtnBackClick(v);
        if (getIntent().getBooleanExtra("isServiceOrder", false)) {
            if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                finish();
            } else {
                startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
            }
        } else {
            finish();
        }
    }


    /**
     * Each branch validates its own inputs before sending a request or opening a page; results
     * arrive in onTaskResult or onActivityResult.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_wechat:
                ShareHelper.login(activityContext, "Wechat");
                break;
            case R.id.login_google:
                ShareHelper.login(activityContext, "Google");
                break;
            case R.id.login_facebook:
                ShareHelper.login(activityContext, "Facebook");
                break;
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_help: {
                Intent helpIntent = new Intent(this, BaseWebViewActivity.class);
                helpIntent.putExtra("url", "https://support.example/");
                this.startActivity(helpIntent);
                break;
            }
            // Both verification-code buttons send the same request using the current area code and
            // smsType; a 200 reply starts the countdown on the resend button.
            case R.id.bind_parent_check_num_btn://验证码
            case R.id.bind_parent_resSend_sms_btn: {// 发送验证码
                String telPhoneNumber = ((EditText) findViewById(R.id.bind_parent_phone)).getText().toString();
                if (!ValidationUtils.validatePhoneNumber(this, areaCode, telPhoneNumber)) {
                    return;
                }
                showLoadingDialog(DIALOG_LOADING_FINISH);
                UserSession.getInstance(this).sendRequest(UserSession.phoneVcodeParams(areaCode,telPhoneNumber,smsType), this);
                break;
            }
            case R.id.btn_p_register_next:
                this.submitPhoneVerify();
                break;
            case R.id.profile_pic:
                this.showPictureDialog();
                break;
            case R.id.btn_p_bind:
            case R.id.btn_p_bind_next: {
                // Set before any branch runs, so later branches and the ThReg result see which
                // button started the step.
                isBindingFlow = v.getId() == R.id.btn_p_bind;
                int position = 0;
                // On the children page, builds one entry per child with its user_id and relation
                // code under both relation keys. The first child's name and relation go to the
                // parent binding page; an empty or unparsed list does nothing.
                if (typeTag == TYPE_CHILDS_BIND) {
                    Intent intent = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
                    if (null != childsArray && childsArray.length() != 0) {
                        intent.putExtra("student_name", null == childsArray.optJSONObject(0) ? "" : childsArray.optJSONObject(0).optString("name"));
                        intent.putExtra("relationCode", null != childsArray.optJSONObject(0) ? childsArray.optJSONObject(0).optString("rela_code") : "");
                        intent.putExtra(TYPE_TAG, TYPE_PARENT_BIND);
                        JSONArray bindJsonArray = new JSONArray();
                        for (; position < childsArray.length(); position++) {
                            JSONObject obj = childsArray.optJSONObject(position);
                            if (null != obj) {
                                JSONObject innerObject = new JSONObject();
                                try {
                                    innerObject.put("user_id", obj.optString("user_id"));
                                    innerObject.put("relation_type", obj.optString("rela_code"));
                                    innerObject.put("rela_code", obj.optString("rela_code"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                bindJsonArray.put(innerObject);
                            }
                        }
                        intent.putExtra("bindUsers", bindJsonArray.toString());
                        startNextPage(intent);
                    }
                } else if (typeTag == TYPE_PARENT_BIND) {
                    // Register flows arrive with an empty parentName, so the user's own name is
                    // sent instead.
                    if ("".equalsIgnoreCase(parentName))
                        parentName = userName;
                    JSONArray attachmentsArr = null;
                    try {
                        // If the bindUsers extra cannot be parsed, attachmentsArr stays null.
                        attachmentsArr = new JSONArray(getIntent().getStringExtra("bindUsers"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ArrayList<HashMap<String, String>> bindUserList = new ArrayList<>();
                    String userId = "", identity = "";
                    for (; position < attachmentsArr.length(); position++) {
                        JSONObject obj = attachmentsArr.optJSONObject(position);
                        if (null != obj) {
                            HashMap<String, String> user = new HashMap<String, String>();
                            user.put("user_id", obj.optString("user_id"));
                            user.put("relation_type", obj.optString("rela_code"));
                            bindUserList.add(user);
                            // Only the first entry provides the user id and relation for a single
                            // binding. A relation the user picked on this page takes precedence
                            // over the child's own code.
                            if (position == 0) {
                                userId = obj.optString("user_id");
                                if (null == relationCode) {
                                    identity = obj.optString("rela_code");
                                } else {
                                    identity = relationCode;//自己选择的亲属关系代码
                                }
                            }
                        }
                    }

                    Logger.warnMessage(">>>>===" + bindUserList);
                    // Without a login, the first child is bound with userBinding and the reply
                    // arrives as TaskType_UserBinding. With a login, the whole array goes through
                    // bindUsers and the reply arrives as TaskType_UserBindings.
                    if (!hasLogin) {
                        showLoadingDialog(DIALOG_LOADING_FINISH);
                        UserSession.getInstance(this).sendRequest(UserSession.userBindingParams(parentName, userId, identity, null, null, null, 0, false), this);

                    } else {
                        showLoadingDialog(DIALOG_LOADING);
                        bindUsers(phone, parentName, password, attachmentsArr);
                    }
                } else if (typeTag == TYPE_PARENT_INFO) {
                    //注册
                    userName = ((EditText) findViewById(R.id.name)).getText().toString();
                    registerThirdParty(phone, password, thCode, thType, headImg, userName);
                } else if (typeTag == TYPE_STUDENT_BIND && !isBindingFlow) {
                    String studentName = getIntent().getStringExtra("student_name");
                    String number = getIntent().getStringExtra("number");
                    String classId = getIntent().getStringExtra("classId");
                    String schoolCode = getIntent().getStringExtra("schoolcode");
                    if (TextUtils.isEmpty(relationCode)) {
                        relationCode = "1";
                    }
                    showLoadingDialog(DIALOG_LOADING);
                    UserSession.getInstance(this).sendRequest(UserSession.studentRegParams(studentName, schoolCode, classId, number, relationCode, parentName), this);
                }
                break;
            }
            case R.id.btn_register: {//设置密码 注册 下一步
                String newPassword = ((EditText) findViewById(R.id.bind_pwd)).getText().toString();
                String pwdConfirm = ((EditText) findViewById(R.id.bind_pwd_confirm)).getText().toString();
                // The password and its confirmation must both be non-empty and identical before
                // any page-specific rule runs.
                if (newPassword.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pwdConfirm.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPassword.equals(pwdConfirm)) {
                    Toast.makeText(this, getString(R.string.login_tips29), Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (typeTag) {
                    case TYPE_REGISTER://密码注册页面
                        // The phone comes from the intent and the password is kept in the field;
                        // startNextPage carries both to the region page, and from there to
                        // registration.
                        phone = getIntent().getStringExtra("phone");
                        password = newPassword;
                        Intent intent = new Intent(this, ParentRegisterActivity.class);
                        intent.putExtra(TYPE_TAG, TYPE_REGISTER_AREA);
                        startNextPage(intent);
                        break;
                    case TYPE_RESET_PAY_PWD:
                        // Payment passwords must be exactly six digits and may not be "123456";
                        // the same two checks repeat for each payment tag.
                        if (newPassword.length() != 6) {
                            Toast.makeText(this, getString(R.string.payment_password_tips2), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (newPassword.matches("") || newPassword.equals("123456")) {
                            ToastUtils.showToastMessage(getString(R.string.payment_password_tips3));
                            return;
                        }
                        String code = getIntent().getStringExtra("code");
                        if (TextUtils.isEmpty(code)) {
                            ToastUtils.showToast(R.string.reset_pwd_input_vcode);
                        }
                        showLoadingDialog(DIALOG_LOADING);
                        UserSession.getInstance(this).sendRequest(UserSession.resetPayPasswordParams(newPassword, code), this);
                        break;
                    case TYPE_SET_PAY_PWD_AGAIN:
                        if (newPassword.length() != 6) {
                            Toast.makeText(this, getString(R.string.payment_password_tips2), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (newPassword.matches("") || newPassword.equals("123456")) {
                            ToastUtils.showToastMessage(getString(R.string.payment_password_tips3));
                            return;
                        }
                        // Changing the payment password needs the old one, which the previous page
                        // passes in the "password" extra.
                        String pwdOld = getIntent().getStringExtra("password");
                        if (TextUtils.isEmpty(pwdOld)) {
                            ToastUtils.showToastMessage(getString(R.string.login_tips28));
                            return;
                        }
                        showLoadingDialog(DIALOG_LOADING);
                        UserSession.getInstance(this).sendRequest(UserSession.modifyPayPasswordParams(pwdOld, newPassword), this);
                        break;
                    case TYPE_SET_PAY_PWD://设置宝包密码
                        if (newPassword.length() != 6) {
                            Toast.makeText(this, getString(R.string.payment_password_tips2), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (newPassword.matches("") || newPassword.equals("123456")) {
                            ToastUtils.showToastMessage(getString(R.string.payment_password_tips3));
                            return;
                        }
                        UserSession.getInstance(this).sendRequest(UserSession.savePayPasswordParams(newPassword), this);
                        break;
                }
                break;
            }
            case R.id.btn_register_next:
                submitPhoneVerify();
                break;
            case R.id.register_area_next: {
                if (TextUtils.isEmpty(regionCode)) {
                    ToastUtils.showToastMessage("");
                    return;
                }
                Intent regionIntent = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
                regionIntent.putExtra(TYPE_TAG, TYPE_PARENT_INFO);
                startNextPage(regionIntent);
                break;
            }
            case R.id.phone_layout:
                // The phone-code picker shows the names from phoneCodeList. Position 1 gets the
                // 8-digit limit and its own hint; every other position gets an 11-digit limit and
                // the general hint.
                new AlertDialog.Builder(this).setCancelable(true).setItems(phoneCodeNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != phoneCodeList && phoneCodeList.length() > 0) {
                            JSONObject jsonObject = phoneCodeList.optJSONObject(which);
                            if (null != jsonObject) {
                                areaCode = jsonObject.optString("code");
                                ((TextView) findViewById(R.id.phone_code_text)).setText(jsonObject.optString("name"));
                                if (which == 1) {
                                    ((EditText) findViewById(R.id.bind_parent_phone)).setHint(R.string.login_hk_phone_hit);
                                    ((EditText) findViewById(R.id.bind_parent_phone)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                } else {
                                    ((EditText) findViewById(R.id.bind_parent_phone)).setHint(R.string.login_phone_hit);
                                    ((EditText) findViewById(R.id.bind_parent_phone)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                                }

                            }
                        }
                    }
                }).create().show();
                break;
            case R.id.btn_qr_scan: {//扫一扫
                Intent intent = new Intent(ParentRegisterActivity.this, MipcaActivityCapture.class);
                // The scanner opens with CLEAR_TOP and the getBindStudent flag, and its result
                // arrives as request code 1005.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getBindStudent", true);
                startActivityForResult(intent, 1005);
                break;
            }
            case R.id.btn_bind_login:
                loginByPassword();
                break;

            case R.id.class_edit: {
                // 未选择年级时
                if (null == filteredClassList)
                    return;
                // The class picker lists filteredClassList in order, so "which" maps straight back
                // to the class whose name and key are stored.
                List<String> classNames = new ArrayList<String>();
                for (int i = 0; i < filteredClassList.length(); i++) {
                    classNames.add(filteredClassList.optJSONObject(i).optString("name"));
                }
                String[] strings = new String[classNames.size()];
                for (int i = 0; i < classNames.size(); i++) {
                    strings[i] = classNames.get(i);
                }
                new AlertDialog.Builder(this).setCancelable(true).setItems(strings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        classEdit.setText(filteredClassList.optJSONObject(which).optString("name"));
                        classCode = filteredClassList.optJSONObject(which).optString("");
                    }

                }).create().show();
                break;
            }
            case R.id.group_edit: {
                //还未获取年级
                if (null == groupList)
                    return;
                // The grade picker lists groupList in order. A new grade refilters the classes and
                // preselects the first one, or clears the class when the grade has none.
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < groupList.length(); i++) {
                    names.add(groupList.optJSONObject(i).optString("name"));
                }
                String[] strings2 = new String[names.size()];
                for (int i = 0; i < names.size(); i++) {
                    strings2[i] = names.get(i);
                }
                new AlertDialog.Builder(this).setCancelable(true).setItems(strings2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //该年级与之前相同时，不执行任何操作
                        if (groupCode == groupList.optJSONObject(which).optString(""))
                            return;
                        groupEdit.setText(groupList.optJSONObject(which).optString("name"));
                        groupCode = groupList.optJSONObject(which).optString("");
                        if (null != classList && classList.length() != 0) {
                            filteredClassList = new JSONArray();
                            for (int i = 0; i < classList.length(); i++) {
                                if (groupList.optJSONObject(which).optInt("") == classList.optJSONObject(i).optInt("")) {
                                    filteredClassList.put(classList.optJSONObject(i));
                                }
                            }
                        }
                        if (null == filteredClassList || filteredClassList.length() == 0) {
                            classEdit.setText("");
                            classCode = "";
                        } else {
                            classEdit.setText(filteredClassList.optJSONObject(0).optString("name"));
                            classCode = filteredClassList.optJSONObject(0).optString("");
                        }
                    }

                }).create().show();
                break;
            }
            case R.id.register_s_next: {
                // Needs a class and a name, while the student number may be empty. It opens the
                // student bind page with the school, code and notice extras passed through and
                // relation "1" preselected.
                String name = nameEdit.getText().toString();
                String number = numberEdit.getText().toString();
                if (TextUtils.isEmpty(classCode)) {
                    ToastUtils.showToastMessage(getString(R.string.eshop_tip9));
                } else if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToastMessage(getString(R.string.eshop_tip5));
                } else {
                    Intent studentIntent = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
                    studentIntent.putExtra(TYPE_TAG, TYPE_STUDENT_BIND);
                    studentIntent.putExtra("student_name", name);
                    studentIntent.putExtra("number", number);
                    studentIntent.putExtra("classId", classCode);
                    studentIntent.putExtra("schoolcode", getIntent().getStringExtra("schoolcode"));
                    studentIntent.putExtra("code", getIntent().getStringExtra("code"));
                    studentIntent.putExtra("noticeId", getIntent().getStringExtra("noticeId"));
                    studentIntent.putExtra("relationCode", "1");
                    startActivity(studentIntent);
                }
                break;
            }
            case R.id.theach_register: {
                // Opens the teacher application page in a web view.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "https://app.example/html/teacher_apply.html");
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeTag = getIntent().getIntExtra(TYPE_TAG, TYPE_CHECK_VCODE);
        isRegister = getIntent().getBooleanExtra("isRegister",false);
        phone = getIntent().getStringExtra("phone");
        areaCode = getIntent().getStringExtra("areaCode");
        password = getIntent().getStringExtra("");
        this.thType = getIntent().getStringExtra("th_type");
        this.userName = getIntent().getStringExtra("name");
        this.thCode = getIntent().getStringExtra("th_code");
        headImg = getIntent().getStringExtra("head_img");
        regionCode = getIntent().getStringExtra("regionCode");

        JSONObject accessToken = UserSession.getInstance(this).getLoginInfo();
        if (accessToken != null && accessToken.has("token")) {
            this.hasLogin = true;
        }
        initView();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    protected void bindUsers(String phone, String userName, String password, JSONArray attachmentsArr) {
        // A relation the user picked overrides relation_type on the first entry only; the other
        // entries keep their own codes.
        if (relationCode != null) {
            try {
                attachmentsArr.optJSONObject(0).put("relation_type", relationCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This dialog opens on top of the DIALOG_LOADING the caller already showed; onTaskResult
        // removes both when the TaskType_UserBindings reply arrives.
        showLoadingDialog(DIALOG_LOADING_FINISH);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_UserBindings);
        params.put("params_bind_users", attachmentsArr);
        AppState appState = new AppState();
        LastUser lu = appState.getLastUser(this);
        // The phone code from the last saved user goes with the request only when it is non-empty.
        if (!TextUtils.isEmpty(lu.phoneCode)) {
            params.put("params_phone_code", lu.phoneCode);
        }
        UserSession.getInstance(this).sendRequest(params, this);

    }

    protected void startCountdown() {
        // Starts a daemon Timer that runs CountdownTask every second after a one-second delay; the
        // task receives the resend button and the timer.
        final TextView btn = (TextView) findViewById(R.id.bind_parent_resSend_sms_btn);
        Timer timer = new Timer(true);
        timer.schedule(new CountdownTask(this, btn, timer), 1000, 1000);
    }

    /**
     * Saves the last user. A phone registration, with a password and no social data, stores the
     * encrypted password. A social registration, with social data and no password, stores none.
     * Any other mix keeps the previously saved password.
     */
    protected void saveLastUser(int userType, String userName) {
        LastUser lu = new LastUser();
        lu.userName = userName;
        lu.userType = userType;
        if (password != null && thCode == null && thType == null) {//手机号注册
            lu.pwd = UserSession.encryptPassword(password);
        } else if (password == null && thCode != null && thType != null) {//三方
            lu.pwd = null;
        } else {//手机号登录
            lu.pwd = new AppState().getLastUser(this).pwd;
        }
        lu.th_code = thCode;
        lu.th_type = thType;
        // The area code from this flow is used when present; otherwise the previously saved phone
        // code is kept.
        if (!TextUtils.isEmpty(areaCode)) {
            lu.phoneCode = areaCode;
        } else {
            lu.phoneCode = new AppState().getLastUser(this).phoneCode;
        }
        new AppState().saveLastUser(this, lu);

        // When a password is known, the account list is rebuilt without entries whose name matches
        // case-insensitively, and a new entry is appended, so each account appears once with its
        // latest encrypted password, type and avatar.
        if (!TextUtils.isEmpty(password)) {
            JSONArray array = new AppState().getAccountList(this);
            JSONArray newAccountList = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                if (!array.optJSONObject(i).optString("account").equalsIgnoreCase(userName)) {
                    newAccountList.put(array.optJSONObject(i));
                }
            }
            JSONObject accountObject = new JSONObject();
            int position = 0;
            try {
                if (!TextUtils.isEmpty(areaCode)) {
                    phoneCodeList = UserSession.getInstance(this).getPhoneCodeList();
                    if (null != phoneCodeList && phoneCodeList.length() > 0) {
                        // user_area is the index of the area code in the phone code list, taking
                        // the last match. With codes ["x", "y"] and areaCode "y" it stores 1; with
                        // no match or no area code it stores 0.
                        for (int i = 0; i < phoneCodeList.length(); i++) {
                            if (phoneCodeList.optJSONObject(i).optString("code").equals(areaCode)) {
                                position = i;
                            }
                        }
                    }
                }
                accountObject.put("account", userName);
                accountObject.put("password", UserSession.encryptPassword(password));
                accountObject.put("user_type", userType);
                accountObject.put("user_img", headImg);
                accountObject.put("user_area", position);
                newAccountList.put(accountObject);
                new AppState().saveAccountList(this, newAccountList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
