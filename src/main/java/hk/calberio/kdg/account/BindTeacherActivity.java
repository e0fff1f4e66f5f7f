/*
 * Links a third-party login, identified by the th_type and th_code intent extras, to an account
 * the user types in. submitBind checks the inputs and sends the bind request, adding a phone code
 * from the saved last-user record when there is one. onTaskResult handles the reply. If the code
 * is "200", it stores the returned user data and the last-user record, then opens LimitedActivity
 * on a first limited login or MainActivity otherwise. If not, it shows the server's "msg".
 */
package hk.calberio.kdg.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.bean.LastUser;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.UserSession;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One click handler serves the help, back and bind buttons, which initView registers.
 */
public class BindTeacherActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private EditText userNameEdit;
    private EditText passwordEdit;

    private void initView() {
        this.titleView = (TextView) findViewById(R.id.text_title);
        this.userNameEdit = (EditText) findViewById(R.id.login_user_name);
        this.passwordEdit = (EditText) findViewById(R.id.login_user_pass);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);


        findViewById(R.id.btn_bind).setOnClickListener(this);
        titleView.setText(getString(R.string.bind));
    }

    /**
     * The account is checked before the password, so an empty account shows only the first
     * message.
     */
    protected void submitBind() {

        String account = userNameEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
            return;
        }

        String psw = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(psw)) {
            Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
            return;
        }

        String th_type = getIntent().getStringExtra("th_type");
        String th_code = getIntent().getStringExtra("th_code");
        String op_type = getIntent().getStringExtra("op_type");
        String userType = getIntent().getStringExtra("user_type");
        // With pwdNeedFormat true (the default) the typed password is sent. With false, the
        // preformatted "mFormatPwd" extra is sent instead, though the typed field must still be
        // non-empty.
        boolean pwdNeedFormat = getIntent().getBooleanExtra("pwdNeedFormat", true);
        String pwd = pwdNeedFormat ? psw : getIntent().getStringExtra("mFormatPwd");


        showLoadingDialog(DIALOG_LOADING);

        HashMap<String, Object> params = UserSession.buildBindAccountParams(th_type, th_code, op_type, account, pwd, pwdNeedFormat, userType);

        // The phone code is added only when the last saved user has a non-empty one.
        if (!TextUtils.isEmpty(new AppPrefsCache().getLastUser(BindTeacherActivity.this).phoneCode)) {
            params.put("params_phone_code", new AppPrefsCache().getLastUser(BindTeacherActivity.this).phoneCode);
        }
        UserSession.getInstance(BindTeacherActivity.this).executeTask(params, BindTeacherActivity.this);
    }

    /**
     * 保存上次登录记录
     *
     * @param account 账号
     * @param type    用户类型
     */
    protected void saveLastUser(int type, String account, String th_code, String th_type) {
        // The recorded fields are account, user type and the third-party code and type, which are
        // the values saved after a successful bind.
        LastUser lastUser = new LastUser();
        lastUser.userName = account;
        lastUser.userType = type;
        lastUser.th_code = th_code;
        lastUser.th_type = th_type;
        new AppPrefsCache().saveLastUser(BindTeacherActivity.this, lastUser);
    }

    /**
     * A null tag only removes the loading dialog; an Error tag shows its message and stops.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object tag) {
        super.onTaskResult(taskType, tag);
        removeDialog(DIALOG_LOADING);
        if (tag == null)
            return;
        if (tag instanceof Error) {
            showMsgDialog(((Error) tag).getMessage(), null, null);
            return;
        }
        JSONObject object = null;
        if (tag instanceof JSONObject) {
            object = (JSONObject) tag;
        }
        switch (taskType) {
            case TaskType_Bind_Account_th_user: {
                if (object != null) {
                    String msg;
                    // The server code is compared as the string "200".
                    if (object.has("code") && object.optString("code").equals("200")) {
                        // The message shows whether the returned user carries both th_code and
                        // th_type.
                        if (object.optJSONObject("data").optJSONObject("user").has("th_code") &&
                                object.optJSONObject("data").optJSONObject("user").has("th_type")) {
                            msg = getString(R.string.th_bing_tips6);
                        } else {
                            msg = getString(R.string.th_bing_tips7);
                        }
                        // User data is saved first and read back through getInfo, so the last-user
                        // record uses the stored values.
                        UserSession.getInstance(BindTeacherActivity.this).saveUserInfo(object.optJSONObject("data"));
                        JSONObject loginInfo = UserSession.getInstance(this).getInfo();
                        saveLastUser(loginInfo.optJSONObject("user").optInt("type"),
                                loginInfo.optJSONObject("user").optString("account"),
                                loginInfo.optJSONObject("user").optString("th_code"),
                                loginInfo.optJSONObject("user").optString("th_type"));
                        //判断用户是否第一次登陆后台定义受限用户
                        int userId = UserSession.getInstance(BindTeacherActivity.this).getLoginUserId();
                        // The first-limit flag is stored per user id. It is cleared and saved only
                        // for users whose type is not 5, so type 5 users see LimitedActivity on
                        // every successful bind.
                        FirstUse firstuse = new AppPrefsCache().getFirstUse(this, userId);
                        if (firstuse.firstLimit) {
                            firstuse.firstLimit = false;
                            Intent intent = new Intent(BindTeacherActivity.this, LimitedActivity.class);
                            startActivity(intent);
                            finish();
                            if (5 != UserSession.getInstance(BindTeacherActivity.this).getUserType()) {
                                new AppPrefsCache().saveFirstUse(this, firstuse);
                            }
                            // Initial data is loaded only on the LimitedActivity route, and the
                            // return skips the bind message.
                            UserSession.getInstance(this).loadInitialData(this);
                            return;
                        }
                        // On the MainActivity route the method goes on to showSimpleMessage after
                        // finish.
                        Intent intent = new Intent(BindTeacherActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // On failure the server's "msg" is shown, or an empty string if there is
                        // none.
                        msg = "";
                        if (object.has("msg")) {
                            msg = object.optString("msg");
                        }
                    }
                    showSimpleMessage(msg);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_execute);
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_help:
                // Help opens a fixed URL in the app's WebViewActivity.
                Intent intent = new Intent(BindTeacherActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://help.example/");
                startActivity(intent);
                break;
            case R.id.btn_bind:
                submitBind();
                break;
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }
}
