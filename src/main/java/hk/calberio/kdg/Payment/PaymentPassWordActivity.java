/*
 * Once all six digits are in the grid, the check request is sent, and onTaskResult decides what
 * follows from the type read in onCreate. For the unbind type, a successful check chains a second
 * request, and only its answer finishes the screen. Every other type finishes right after the
 * check. An error at either step clears the grid for another try.
 */
package hk.calberio.kdg.Payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ForgetPwdActivity;
import hk.calberio.kdg.widget.gridpassword.GridPasswordView;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

/**
 * Asks for the 6-digit payment password and checks it on the server. "type" 1 (binding a card in
 * BankCardAddActivity) returns RESULT_OK once the password is accepted; "type" 2 (unbinding in
 * BankCardRelieveActivity) then unbinds the card "cardid" and returns RESULT_OK; "type" 3 (changing it in
 * PaymentManageActivity) returns the accepted password as "password".
 */
public class PaymentPassWordActivity extends BaseActivity implements View.OnClickListener {
    public static final int TYPE_BIND_CARD = 1;
    public static final int TYPE_RELIEVE_CARD = 2;
    public static final int TYPE_CHECK = 3;

    private GridPasswordView passwordView;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_password);
        // With no "type" extra, the screen behaves as for binding a card.
        type = getIntent().getIntExtra("type", TYPE_BIND_CARD);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_password_title));
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.forget_password_tv).setOnClickListener(this);
        passwordView = (GridPasswordView) findViewById(R.id.password_view);
        passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onInputFinish(String password) {
                showLoadingDialog(DIALOG_LOADING);
                UserSession.getInstance(PaymentPassWordActivity.this).executeTask(UserSession.buildCheckPayPwdParams(password), PaymentPassWordActivity.this);
            }

            @Override
            public void onTextChanged(String psw) {
            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);
        removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            // Cleared so the next full entry starts a new check.
            passwordView.setPassword("");
            showMsgDialog(((Error) obj).getMessage(), null, null);
            return;
        }
        switch (taskType) {
            case TaskOrMethod_Check_Pay_Pwd:
                if (type == TYPE_RELIEVE_CARD) {
                    showLoadingDialog(DIALOG_LOADING);
                    // A new loading dialog is needed because the one for the check was just
                    // removed. The answer returns here as TaskType_Relieve_Card.
                    UserSession.getInstance(this).executeTask(UserSession.buildRelieveCardParams(getIntent().getStringExtra("cardid")), this);
                } else {
                    // Types 1 and 3 both come here, and the accepted password goes into the result
                    // either way. It is read from the grid, since the task result is not used.
                    setResult(RESULT_OK, new Intent().putExtra("password", passwordView.getPassWord()));
                    finish();
                }
                break;
            case TaskType_Relieve_Card:
                // Only RESULT_OK is returned, with no data.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.forget_password_tv:
                Intent intent = new Intent(this, ForgetPwdActivity.class);
                intent.putExtra("pageType", ForgetPwdActivity.PAGE_PARENT);
                // Opens the reset screen on top, and this screen stays open underneath.
                startActivity(intent);
                break;
        }
    }
}
