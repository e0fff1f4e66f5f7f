/*
 * Form for adding or editing a shipping address, chosen by the "type" extra (TYPE_ADD or
 * TYPE_EDIT). Add mode fills the name from the current user's profile. Until the first-time terms
 * notice is recorded, add mode also shows a terms checkbox that must be checked before saving.
 * Edit mode fills every field from the JSON "data" extra and shows a delete action. The save and
 * delete requests both end in onTaskResult, which records the terms flag if needed, returns
 * RESULT_OK and finishes.
 */
package hk.calberio.kdg.eshop;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipAddAddressActivity extends BaseActivity implements View.OnClickListener{

    public final static int TYPE_ADD = 1;
    public final static int TYPE_EDIT = 2;
    private EditText nameEdit, emailEdit, phoneEdit, addressEdit;
    private SwitchButton defaultSwitch;
    private LinearLayout deleteLayout;
    /**
     * Set only from the "data" extra in edit mode, so in add mode it is still null when the save
     * request is built.
     */
    private String addressId;
    private int type;
    /**
     * Kept in step with the switch by its listener and by fillFormFromIntent, then sent as "1" or
     * "0".
     */
    private boolean isDefault=false;
    private LinearLayout tncLayout;
    private CheckBox agreeCheck;
    private TextView tncLink,agreeText,agreeLast;

    /**
     * Checks in a fixed order and shows a toast only for the first failure: empty name, then an
     * empty or malformed email, then an empty phone, then a disallowed character in any field.
     * Returns true only when every check passes.
     */
    private boolean validateInput(String email, String phone, String name, String address) {
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToastMessage(getString(R.string.eshop_tip5));
        } else if (TextUtils.isEmpty(email) || !isValidEmail(email)) {
            ToastUtils.showToastMessage(getString(R.string.eshop_tip2));
        } else {
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showToastMessage(getString(R.string.eshop_tip4));
            } else if (hasInvalidChar(name) || hasInvalidChar(phone) || hasInvalidChar(email) || hasInvalidChar(address)) {
                ToastUtils.showToastMessage(getString(R.string.eshop_tip21));
            } else {
                return true;
            }
        }
        return false;
    }

    public static boolean hasInvalidChar(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (!isValidXmlChar(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    // Checks whether the character falls into a range allowed in XML text
    private static boolean isValidXmlChar(char ch) {
        return ch == 0x0 || ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD) || (ch >= 0x10000 && ch <= 0x10FFFF);
    }

    /**
     * Shows the terms row and underlines the terms link; tapping the link opens the conditions URL
     * in WebViewActivity.
     */
    private void setupTncAgreement() {
        tncLayout = (LinearLayout) findViewById(R.id.confirm_tnc_layout);
        tncLayout.setVisibility(View.VISIBLE);
        agreeCheck = (CheckBox) findViewById(R.id.bottom_check);
        agreeText = (TextView) findViewById(R.id.agree_text);
        agreeLast = (TextView) findViewById(R.id.agree_last);
        tncLink = (TextView) findViewById(R.id.agree_tnc);
        tncLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tncLink.getPaint().setAntiAlias(true);
        tncLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(ShipAddAddressActivity.this, WebViewActivity.class);
                intent.putExtra("url", AppConfig.conditionsUrl);
                startActivity(intent);
            }
        });
    }

    private void submitAddress() {
        // Only the email is trimmed; the other fields are sent as typed.
        String email = emailEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString();
        String name = nameEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String isDefualt = (isDefault) ? 1+"":0+"";
        if (validateInput(email, phone, name, address)) {
            // A new address needs the terms checkbox ticked until the terms flag is recorded;
            // edits and later additions skip the check.
            if (!UserSession.getInstance(this).isFirstEShopTncShown() && type == TYPE_ADD) {
                if (agreeCheck.isChecked()) {
                    showLoadingDialog(DIALOG_LOADING);
                    UserSession.getInstance(this).executeTask(UserSession.buildSaveUserAddressParams(addressId, email, phone, address, name, isDefualt), this);
                } else {
                    ToastUtils.showToastMessage(getString(R.string.terms_check_tip));
                }
            } else {
                showLoadingDialog(DIALOG_LOADING);
                UserSession.getInstance(this).executeTask(UserSession.buildSaveUserAddressParams(addressId, email, phone, address, name, isDefualt), this);
            }
        }
    }

    private void deleteAddress() {
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.getDeleteUserAddressParams(addressId), this);
    }

    private void fillFormFromIntent() {
        try {
            // A missing or malformed "data" extra is printed and the form is left as it is; the
            // fields are set in order, so a failure leaves the later ones unset.
            JSONObject addressInfo = new JSONObject(getIntent().getStringExtra("data"));
            addressId = addressInfo.optString("id");
            emailEdit.setText(addressInfo.optString("email"));
            phoneEdit.setText(addressInfo.optString("phone"));
            nameEdit.setText(addressInfo.optString("user_name"));
            addressEdit.setText(addressInfo.optString("address"));
            // Sets the flag as well as the switch, so isDefault matches the saved value even if
            // setChecked does not call the listener.
            if (addressInfo.optInt("is_default") == 1){
                defaultSwitch.setChecked(true);
                isDefault = true;
            }else {
                defaultSwitch.setChecked(false);
                isDefault = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        type = getIntent().getIntExtra("type", 0);
        TextView topTextButton = (TextView) findViewById(R.id.navbar_top_right_text);
        topTextButton.setVisibility(View.VISIBLE);
        topTextButton.setText(getString(R.string.eshop_store));
        topTextButton.setOnClickListener(this);

        emailEdit = (EditText) findViewById(R.id.email_edit);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        addressEdit = (EditText) findViewById(R.id.address_edit);
        defaultSwitch = (SwitchButton) findViewById(R.id.switchview);
        defaultSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton switchButton, boolean isSelected) {
                isDefault = isSelected;
            }
        });
        deleteLayout = (LinearLayout) findViewById(R.id.delete_layout);
        deleteLayout.setOnClickListener(this);
        if (type == TYPE_ADD) {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_add_address));
            JSONObject userInfo = UserSession.getInstance(this).getCurrentUser();
            if (UserSession.isChineseLocale(this)){
                nameEdit.setText(userInfo.optString("name_zh"));
            }else {
                // Outside a Chinese locale the English name is used, falling back to the Chinese
                // name when the English one is empty.
                nameEdit.setText((userInfo.optString("name_en").equalsIgnoreCase("")) ? userInfo.optString("name_zh") : userInfo.optString("name_en"));
            }

            deleteLayout.setVisibility(View.GONE);
            if(!UserSession.getInstance(this).isFirstEShopTncShown() && type == TYPE_ADD){
                setupTncAgreement();
            }
        }
        if (type == TYPE_EDIT) {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_edit_address));
            deleteLayout.setVisibility(View.VISIBLE);
            fillFormFromIntent();
        }
    }

    public boolean isValidEmail(String email) {
        final Pattern EMAIL_ADDRESS_PATTERN = Pattern
                .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$");
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        if (result instanceof Error) {
            removeDialog(DIALOG_LOADING);
            showMsgDialog(((Error) result).getMessage(), null, null);
        } else {
            removeDialog(DIALOG_LOADING);
            switch (type) {
                case TaskType_Save_Or_Update_User_Address:
                case TaskType_Delete_User_Address:
                    // The terms flag is recorded after a successful request in add mode, so the
                    // checkbox is not shown again.
                    if (!UserSession.getInstance(this).isFirstEShopTncShown() && this.type == TYPE_ADD) {
                        UserSession.getInstance(this).setFirstEShopTnc(true);
                    }
                    // RESULT_OK is returned after both save and delete.
                    setResult(RESULT_OK, new Intent(this, ShipSelectAddressActivity.class));
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navbar_top_right_text:
                submitAddress();
                break;
            case R.id.btn_left:
                finish();
                break;
            case R.id.delete_layout:
                deleteAddress();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ship_address);
        initView();
    }
}
