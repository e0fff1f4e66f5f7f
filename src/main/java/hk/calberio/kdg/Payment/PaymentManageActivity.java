/*
 * Each tapped row either starts another screen or, for the coupon button, sends a request through
 * UserSession whose answer comes back in onTaskResult. The loading dialog shown before that
 * request is removed at the start of onTaskResult. Changing an existing password takes two steps:
 * PaymentPassWordActivity checks the old one and returns it, then onActivityResult forwards it to
 * ParentRegisterActivity. Only a redeemed coupon finishes this screen with a result.
 */
package hk.calberio.kdg.Payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.finger.FingerActivity;
import hk.calberio.kdg.account.ForgetPwdActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import org.json.JSONObject;

/**
 * Payment settings opened from the menu button of PaymentActivity: set or change the payment
 * password (ParentRegisterActivity type_tag 6, or 8 after PaymentPassWordActivity checked the old one), reset it (ForgetPwdActivity pageType 3),
 * fingerprint payment (FingerActivity) and redeeming a coupon code. A redeemed code returns result
 * code 101 with "giveCoupon" true, so PaymentActivity shows its coupon page.
 */
public class PaymentManageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The result code PaymentActivity checks on return; it is sent only after a coupon code was
     * redeemed.
     */
    public static final int RESULT_MANAGE = 101;
    /**
     * Request code for the old-password check, whose answer is read in onActivityResult.
     */
    private static final int REQUEST_OLD_PASSWORD = 102;

    private EditText couponCodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_manage);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_manage_title));
        couponCodeEdit = (EditText) findViewById(R.id.coupon_code_ed);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.pay_password_layout).setOnClickListener(this);
        findViewById(R.id.forget_password_layout).setOnClickListener(this);
        findViewById(R.id.finger_layout).setOnClickListener(this);
        findViewById(R.id.coupon_exchange_btn).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled check, or one without data, opens nothing.
        if (requestCode == REQUEST_OLD_PASSWORD && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, ParentRegisterActivity.class);
            intent.putExtra("type_tag", ParentRegisterActivity.TYPE_SET_PAY_PWD_AGAIN);
            // The password PaymentPassWordActivity accepted, passed on with the type_tag for
            // setting it again.
            intent.putExtra("password", data.getStringExtra("password"));
            startActivity(intent);
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);
        // Removed before the error check, so it also goes away on failure.
        removeDialog(DIALOG_LOADING);
        // On an error the screen stays open and nothing is returned.
        if (obj instanceof Error) {
            showMsgDialog(((Error) obj).getMessage(), null, null);
            return;
        }
        if (taskType == ApiTask.TaskType.TaskType_CouponSystem_GiveCoupon) {
            Intent data = new Intent();
            data.putExtra("giveCoupon", true);
            setResult(RESULT_MANAGE, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.pay_password_layout: {
                JSONObject user = UserSession.getInstance(this).getInfo().optJSONObject("user");
                // pay_pwd 1 in the stored user info means a payment password is already set. With
                // no user object it counts as not set, and the set-new-password screen opens.
                if (user != null && user.optInt("pay_pwd") == 1) {
                    // changing it: the current password is checked first and handed on (type_tag 8)
                    startActivityForResult(new Intent(this, PaymentPassWordActivity.class).putExtra("type", PaymentPassWordActivity.TYPE_CHECK), REQUEST_OLD_PASSWORD);
                    break;
                }
                Intent intent = new Intent(this, ParentRegisterActivity.class);
                intent.putExtra("type_tag", ParentRegisterActivity.TYPE_SET_PAY_PWD);
                startActivity(intent);
                break;
            }
            case R.id.forget_password_layout: {
                Intent intent = new Intent(this, ForgetPwdActivity.class);
                intent.putExtra("pageType", ForgetPwdActivity.PAGE_PARENT);
                startActivity(intent);
                break;
            }
            case R.id.finger_layout:
                startActivity(new Intent(this, FingerActivity.class));
                break;
            case R.id.coupon_exchange_btn: {
                // Trimmed so that blank or space-only input never reaches the server.
                String code = couponCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    showMsgDialog(getString(R.string.coupon_input_code), null, null);
                    return;
                }
                showLoadingDialog(DIALOG_LOADING);
                // The answer arrives in onTaskResult as TaskType_CouponSystem_GiveCoupon.
                UserSession.getInstance(this).executeTask(UserSession.getGiveCouponParams(code), this);
                break;
            }
        }
    }
}
