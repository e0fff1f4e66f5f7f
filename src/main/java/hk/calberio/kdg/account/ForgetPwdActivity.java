/*
 * Runs a password-reset flow over three screens, chosen by the pageType extra. PAGE_FORGET
 * collects the account and phone and requests a verification code. PAGE_CONFIRM takes the new
 * password. PAGE_PARENT requests a code for the session's account and then hands off to
 * ParentRegisterActivity. onCreate loads the phone-code list from UserSession into areaList and
 * areaNames before setupPage inflates a layout, because the forget and parent screens read
 * areaList to preselect a country code. Requests go through UserSession.executeTask with this
 * activity as the callback, and replies come back to onTaskResult. verifyVcode checks the typed
 * code against the stored reply and opens a new instance of this activity on the confirm screen.
 */
package hk.calberio.kdg.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.ValidationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity {
    /**
     * These are the accepted values of the pageType extra. Any other value, including the default
     * 0, matches no branch in setupPage, so no layout is set.
     */
    public static final int PAGE_FORGET = 1;
    public static final int PAGE_CONFIRM = 2;
    public static final int PAGE_PARENT = 3;
    private int pageType = 0;
    private String[] areaNames;
    private JSONArray areaList;
    /**
     * Holds the JSON reply to the last successful code request and stays null until one arrives.
     * verifyVcode and goToParentRegister both refuse to continue while it is null. Each activity
     * instance has its own copy, so the confirm screen gets user_id and the code through Intent
     * extras instead.
     */
    private JSONObject vcodeResult;
    /**
     * Holds the country calling code without the leading plus sign. It is sent with the code
     * request and passed to phone validation.
     */
    private String areaCode;
    private String schoolName;
    private String schoolNo;

    public void setupPage() {
        // userType defaults to 3. The value 3 is treated as the parent case: school and name rows
        // are hidden, and sendVcode uses the phone number as the username.
        int userType = getIntent().getIntExtra("userType", 3);
        pageType = getIntent().getIntExtra("pageType", 0);
        // Only the confirm screen has the new_pwd and confirm_pass fields that resetPassword
        // reads.
        if (pageType == PAGE_CONFIRM) {
            setContentView(R.layout.activity_forget_pwd_confirm);
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.login_tips23));
            final EditText newPwd = ((EditText) findViewById(R.id.new_pwd));
            final View strengthView = findViewById(R.id.pass_strong);
            newPwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Strength levels 0 to 3 each map to their own drawable. Any other value
                    // leaves the indicator background unchanged.
                    int pwdStrength = ValidationUtils.getPasswordStrength(newPwd.getText().toString());
                    switch (pwdStrength) {
                        case 0:
                            strengthView.setBackgroundResource(R.drawable.pw_strong_0);
                            break;
                        case 1:
                            strengthView.setBackgroundResource(R.drawable.pw_strong_1);
                            break;
                        case 2:
                            strengthView.setBackgroundResource(R.drawable.pw_strong_2);
                            break;
                        case 3:
                            strengthView.setBackgroundResource(R.drawable.pw_strong_3);
                            break;
                    }
                }
            });

        } else if (pageType == PAGE_FORGET) {
            setContentView(R.layout.activity_forget_pwd);
            if (areaList != null && areaList.length() > 0) {
                // Preselects the entry at index 1, the second in the list. With a one-entry list,
                // optJSONObject(1) returns null and nothing is preselected.
                JSONObject obj = areaList.optJSONObject(1);
                if (obj != null) {
                    areaCode = obj.optString("code");
                    ((TextView) findViewById(R.id.phone_address_code)).setText(obj.optString("name"));
                    ((TextView) findViewById(R.id.area_code_text)).setText("+" + areaCode);
                }
            }
            try {
                // When opened from a logged-in state, the userInfo extra (a JSON string) fills in
                // the phone, country code and account. If the JSON is malformed, a JSONException
                // skips the rest of the block, and the screen setup below still runs.
                if (getIntent().getBooleanExtra("isLogin", false)) {
                    JSONObject userInfo = new JSONObject(getIntent().getStringExtra("userInfo"));
                    ((TextView) findViewById(R.id.phone_num)).setText(userInfo.optString("phone"));
                    // The user's stored phone_code replaces the code preselected above.
                    areaCode = userInfo.optString("phone_code");
                    if (areaList != null) {
                        for (int i = 0; i < areaList.length(); i++) {
                            // Scans every entry, so if more than one matches, the name of the last
                            // matching entry is shown in the label.
                            if (areaCode.equals(areaList.optJSONObject(i).optString("code"))) {
                                ((TextView) findViewById(R.id.phone_address_code)).setText(areaList.optJSONObject(i).optString("name"));
                            }
                        }
                    }
                    ((TextView) findViewById(R.id.area_code_text)).setText("+" + areaCode);
                    ((TextView) findViewById(R.id.login_user_name)).setText(userInfo.optString("account"));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.login_tips23));
            TextView titleHint = (TextView) findViewById(R.id.title_hint);
            // The parent case hides the school and name rows and uses its own hint text. Every
            // other user type keeps both rows.
            if (userType == 3) {
                findViewById(R.id.school_layout).setVisibility(View.GONE);
                findViewById(R.id.name_layout).setVisibility(View.GONE);
                titleHint.setText(getString(R.string.reset_pwd_hint_parent));
            } else {
                titleHint.setText(getString(R.string.reset_pwd_hint));
            }
            // phone_text is the field verifyVcode reads as the verification code. The watcher
            // copies its first four characters into four separate boxes.
            final EditText phoneText = (EditText) findViewById(R.id.phone_text);
            final TextView phone1 = (TextView) findViewById(R.id.phone_num1);
            final TextView phone2 = (TextView) findViewById(R.id.phone_num2);
            final TextView phone3 = (TextView) findViewById(R.id.phone_num3);
            final TextView phone4 = (TextView) findViewById(R.id.phone_num4);
            phoneText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Example: typing 73 sets phone1 to 7 and phone2 to 3 and clears the other two
                    // boxes. A length of 5 or more matches no case, so the boxes keep the values
                    // they had at length 4.
                    String text = phoneText.getText().toString();
                    int length = text.length();
                    switch (length) {
                        case 0:
                            phone1.setText("");
                            phone2.setText("");
                            phone3.setText("");
                            phone4.setText("");
                            break;
                        case 1:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText("");
                            phone3.setText("");
                            phone4.setText("");
                            break;
                        case 2:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText(text.substring(1, 2));
                            phone3.setText("");
                            phone4.setText("");
                            break;
                        case 3:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText(text.substring(1, 2));
                            phone3.setText(text.substring(2, 3));
                            phone4.setText("");
                            break;
                        case 4:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText(text.substring(1, 2));
                            phone3.setText(text.substring(2, 3));
                            phone4.setText(text.substring(3, 4));
                            break;
                    }
                }
            });
            ((TextView) findViewById(R.id.send_msg)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        } else if (pageType == PAGE_PARENT) {
            // Uses the same layout as the forget screen but hides the title hint and skips the
            // userInfo prefill. sendVcode later replaces the username with the session's account.
            setContentView(R.layout.activity_forget_pwd);
            if (areaList != null && areaList.length() > 0) {
                JSONObject obj = areaList.optJSONObject(1);
                if (obj != null) {
                    areaCode = obj.optString("code");
                    ((TextView) findViewById(R.id.phone_address_code)).setText(obj.optString("name"));
                    ((TextView) findViewById(R.id.area_code_text)).setText("+" + areaCode);

                }
            }
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.login_tips23));
            TextView titleHint = (TextView) findViewById(R.id.title_hint);
            titleHint.setVisibility(View.GONE);
            if (userType == 3) {
                findViewById(R.id.school_layout).setVisibility(View.GONE);
                findViewById(R.id.name_layout).setVisibility(View.GONE);
            }
            final EditText phoneText = (EditText) findViewById(R.id.phone_text);
            final TextView phone1 = (TextView) findViewById(R.id.phone_num1);
            final TextView phone2 = (TextView) findViewById(R.id.phone_num2);
            final TextView phone3 = (TextView) findViewById(R.id.phone_num3);
            final TextView phone4 = (TextView) findViewById(R.id.phone_num4);
            // Mirrors the code field into the four boxes exactly as the forget screen does.
            phoneText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = phoneText.getText().toString();
                    int length = text.length();
                    switch (length) {
                        case 0:
                            phone1.setText("");
                            phone2.setText("");
                            phone3.setText("");
                            phone4.setText("");
                            break;
                        case 1:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText("");
                            phone3.setText("");
                            phone4.setText("");
                            break;
                        case 2:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText(text.substring(1, 2));
                            phone3.setText("");
                            phone4.setText("");
                            break;
                        case 3:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText(text.substring(1, 2));
                            phone3.setText(text.substring(2, 3));
                            phone4.setText("");
                            break;
                        case 4:
                            phone1.setText(text.substring(0, 1));
                            phone2.setText(text.substring(1, 2));
                            phone3.setText(text.substring(2, 3));
                            phone4.setText(text.substring(3, 4));
                            break;
                    }
                }
            });
            ((TextView) findViewById(R.id.send_msg)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    protected void verifyVcode() {
        String vcode = ((EditText) findViewById(R.id.phone_text)).getText().toString();

        // Only an empty code is rejected here. goToParentRegister also requires at least four
        // characters.
        if (vcode.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.reset_pwd_input_vcode), Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a stored reply there is nothing to compare against, so the user is told the code
        // is wrong.
        if (vcodeResult == null) {
            Toast.makeText(this, getString(R.string.reset_pwd_vcode_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The typed code is salted and hashed with UserSession.saltedHash and compared, ignoring
        // case, with the vcode field of the server reply. The check is done locally, with no
        // second request.
        String vcodeSalted = UserSession.saltedHash(vcode);
        if (vcodeSalted.equalsIgnoreCase(vcodeResult.optString("vcode"))) {
            // Opens a fresh instance on the confirm screen. The plain code and user_id travel as
            // extras, and resetPassword on that screen reads them back from its own Intent.
            Intent intent = new Intent(this,
                    ForgetPwdActivity.class);
            intent.putExtra("page", PAGE_FORGET);
            intent.putExtra("vcode", vcode);
            intent.putExtra("user_id", vcodeResult.optString("user_id"));
            intent.putExtra("pageType", PAGE_CONFIRM);

            startActivity(intent);
        } else {
            showMsgDialog(getString(R.string.reset_pwd_vcode_error), null, null);
        }

    }

    protected void goToParentRegister() {
        String vcode = ((EditText) findViewById(R.id.phone_text)).getText().toString();

        // Requires at least four characters. This matches the four display boxes filled by the
        // code field's watcher.
        if (vcode.equalsIgnoreCase("") || vcode.length() < 4) {
            Toast.makeText(this, getString(R.string.reset_pwd_input_vcode), Toast.LENGTH_SHORT).show();
            return;
        }
        if (vcodeResult == null) {
            Toast.makeText(this, getString(R.string.reset_pwd_vcode_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Passes the typed code on with the TYPE_RESET_PAY_PWD tag. The code is not compared with
        // vcodeResult here; only its presence is required. finish then removes this screen, so
        // back does not return to it.
        Intent intent = new Intent(this,
                ParentRegisterActivity.class);
        intent.putExtra("type_tag", ParentRegisterActivity.TYPE_RESET_PAY_PWD);
        intent.putExtra("code", vcode);

        startActivity(intent);
        finish();


    }

    protected void resetPassword() {
        String newPwd = ((EditText) findViewById(R.id.new_pwd)).getText().toString();
        String confirmPwd = ((EditText) findViewById(R.id.confirm_pass)).getText().toString();
        // Checks run in a fixed order: empty new password, shorter than 8 characters, empty
        // confirmation, then a mismatch. The first failure shows a toast and stops. For example,
        // abc1234 fails on length, while abc12345 typed twice passes.
        if (newPwd.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips38), Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPwd.length() < 8) {
            Toast.makeText(this, getString(R.string.login_tips40), Toast.LENGTH_SHORT).show();
            return;
        }
        if (confirmPwd.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_tips38), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(this, getString(R.string.login_tips29), Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values come from the extras set by verifyVcode. If the confirm screen is opened any
        // other way, they are null.
        String userId = getIntent().getStringExtra("user_id");
        String vcode = getIntent().getStringExtra("vcode");
        // The loading dialog is removed at the start of onTaskResult, whatever the outcome.
        showLoadingDialog(DIALOG_LOADING_FINISH);
        CalberioApp.isPushRegistered = true;
        // This activity is passed as the callback, so the reply is delivered to onTaskResult.
        UserSession.getInstance(this).executeTask(UserSession.userModifyPwdParams(null, newPwd, userId, vcode), this);

    }


    protected void sendVcode() {
        int userType = getIntent().getIntExtra("userType", 3);
        String username = "";
        // Non-parent users must enter an account name. Parents are identified by their phone
        // number instead.
        if (userType != 3) {
            username = ((EditText) findViewById(R.id.login_user_name)).getText().toString().trim();
            if (username.equalsIgnoreCase("")) {
                Toast.makeText(this, getString(R.string.reset_pwd_username_tip), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            //家长以手机号作为用户名
            username = ((EditText) findViewById(R.id.phone_num)).getText().toString().trim();
            if (username.equalsIgnoreCase("")) {
                Toast.makeText(this, getString(R.string.reset_pwd_phone_tip), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // On the parent screen, the session's stored account replaces whatever was typed. The
        // field check above still has to pass first.
        if (pageType == PAGE_PARENT) {
            //使用当前登录用户的账号
            username = UserSession.getInstance(this).getInfo().optJSONObject("user").optString("account");
        }
        // The phone is read again and checked separately, because for non-parent users it has not
        // been checked yet.
        String phone = ((EditText) findViewById(R.id.phone_num)).getText().toString().trim();
        if (phone.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.reset_pwd_phone_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // areaCode is either the preselected entry, the userInfo code, or the one picked from the
        // list dialog.
        if (!ValidationUtils.validatePhoneNumber(this, areaCode, phone)) {
            return;
        }
        showLoadingDialog(DIALOG_LOADING_FINISH);
        // Sends username, phone, userType and areaCode together. A successful reply arrives in
        // onTaskResult as TaskType_ResetPwdVcode.
        UserSession.getInstance(this).executeTask(UserSession.buildResetPwdVcodeParams(null, username, phone, userType, areaCode), this);

    }


    public void onClick(View v) {
        switch (v.getId()) {

            // The underlined send_msg text and check_vcode_btn both request a new code.
            case R.id.send_msg:
                sendVcode();
                break;
            case R.id.check_vcode_btn:
                sendVcode();
                break;
            case R.id.forget_next_btn:
                // The next button branches by screen: the parent screen moves on to
                // ParentRegisterActivity, and the forget screen verifies the code locally.
                if (pageType == PAGE_PARENT) {
                    goToParentRegister();
                } else {
                    verifyVcode();

                }
                break;
            case R.id.parent_pwd_reset:
                resetPassword();
                break;
            case R.id.phone_layout:
                // The dialog lists areaNames. The chosen index reads the same index from areaList,
                // because both were filled in the same order in onCreate. The labels are looked up
                // inside the tapped view v.
                new AlertDialog.Builder(this).setCancelable(true).setItems(areaNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (areaList != null && areaList.length() > 0) {
                            JSONObject obj = areaList.optJSONObject(which);
                            if (obj != null) {
                                areaCode = obj.optString("code");
                                ((TextView) v.findViewById(R.id.phone_address_code)).setText(obj.optString("name"));
                                ((TextView) v.findViewById(R.id.area_code_text)).setText("+" + areaCode);
                            }
                        }
                    }
                }).create().show();
                break;
            default:
                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If the list is null or empty, areaNames stays null and the picker dialog has no items.
        areaList = UserSession.getInstance(this).getPhoneCodes();
        if(areaList!=null &&areaList.length() > 0){
            areaNames = new String[areaList.length()];
            for(int i =0; i<areaList.length(); i++) {
                JSONObject obj = areaList.optJSONObject(i);
                if(obj !=null)
                {
                    areaNames[i] = obj.optString("name");
                }
            }
        }
        // Must come after areaList is filled, because the forget and parent screens read it to
        // preselect a code.
        setupPage();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // The dialog is removed before any result check, so it also closes on a null or error
        // result.
        removeDialog(DIALOG_LOADING_FINISH);

        if (result == null) {
            return;
        }
        // An Error result shows its message, and the dialog's confirm button only closes it.
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {

                }
            }, null);
            return;
        }

        // Any result that is not a JSONObject becomes null, and every branch below then does
        // nothing.
        JSONObject json = (result instanceof JSONObject) ? (JSONObject) result : null;

        switch (type) {
            case TaskType_ResetPwdVcode: {
                if (json != null) {
                    // Stored for verifyVcode and goToParentRegister. The user is told a code was
                    // sent.
                    vcodeResult = json;
                    showMsgDialog(getString(R.string.reset_pwd_vcode_send), null, null);

                }

                break;
            }

            case TaskType_UserResetPwd: {
                JSONObject response = json;
                // Success is only the string 200 in the code field. Any other reply, or one
                // without a code field, shows nothing.
                if (response != null && response.has("code")) {
                    if (response.optString("code").equalsIgnoreCase("200")) {
                        showMsgDialog(getString(R.string.login_tips32), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        }, null);
                    }
                }

                break;
            }

            case TaskType_UserModifyPwd: {
                if (json != null) {
                    // On confirm, this screen finishes, and then CalberioApp.finishActivityByName
                    // is called with this class's name.
                    showMsgDialog(getString(R.string.reset_pwd_modify_success), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                    finish();
                                    ((CalberioApp)getApplication()).finishActivityByName(ForgetPwdActivity.class.getName());
                                }
                            },
                            null);

                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1006 with RESULT_OK and non-null data is handled. The returned school
        // name is shown in login_school_no, and the school number is kept in schoolNo.
        if (requestCode == 1006
                && resultCode == RESULT_OK) {
            if (data != null) {
                schoolName = data.getStringExtra("schoolName");
                TextView schoolNameText = (TextView) findViewById(R.id.login_school_no);
                schoolNameText.setText(schoolName);
                schoolNo = data.getStringExtra("schoolNo");

            }
        }

    }
}
