/*
 * Shows the saved accounts, newest first, with an add row at the end, and lets the user switch to
 * one of them. Tapping an account asks for confirmation. Depending on the stored VerifyBean, the
 * row is either handed back to the calling VerifyLoginActivity as a result, or a login request is
 * sent through UserSession with this activity as the callback. The reply comes back in
 * onTaskResult. Code 305 offers an unlock screen, other non-200 codes show their message, and
 * anything else is stored in loginResult before completeLogin saves the user and opens
 * MainActivity. The account, password, userArea and userType fields carry the chosen row's values
 * across this asynchronous round trip.
 */
package hk.calberio.kdg.biometrics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account switcher for the verify flow; it ends either by returning a result to its caller or by
 * starting MainActivity or ParentRegisterActivity.
 */
public class VerifySwitchUserActivity extends BaseActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Rows the adapter renders; every row object carries ITEM_TYPE_KEY, whose value selects both
     * the layout and the binding branch.
     */
    private JSONArray accountList;
    /**
     * Set only from a login reply that passed the code checks, immediately before completeLogin
     * reads its "user" object.
     */
    private JSONObject loginResult;

    /**
     * These four are copied from the tapped row in ConfirmListener before the login task starts,
     * so that onTaskResult and completeLogin can still use them when the reply arrives.
     */
    private String account;
    private String password;
    /**
     * Used as an index into the UserSession phone-code array, not as a code itself.
     */
    private int userArea;
    private int userType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_switch_user);

        // initView must run first because loadAccounts calls adapter.notifyDataSetChanged, and the
        // adapter is only created in initView.
        initView();
        loadAccounts();
    }

    /**
     * Does nothing unless loginResult holds a "user" object; otherwise it decides where the
     * logged-in user goes and persists them as the last user and in the saved account list.
     */
    private void completeLogin() {
        JSONObject userObj = (loginResult != null ? loginResult.optJSONObject("user") : null);
        if (userObj != null) {
            int user_type = userObj.optInt("type");
            //1 - teacher, 2 - student, 3 - parent, 5 - guest
            if(user_type == 0 || user_type == 5) {
                Intent intent = new Intent(this, ParentRegisterActivity.class);
                intent.putExtra("type_tag", 5);
                intent.putExtra("title", getString(R.string.bind_add_child_account));
                startActivity(intent);
                return;
            }
        }
        if (userObj != null) {
            // Fires the school-terms request with no callback, so its result is not seen here.
            UserSession.getInstance(this).executeTask(UserSession.buildSchoolTermsParams(), null);
            String userName = account;
            String password = this.password;
            int userType = userObj.optInt("type");
            JSONArray phoneCodes = UserSession.getInstance(this).getPhoneCodes();
            String phoneCode = null;
            if (phoneCodes != null && phoneCodes.length() > 0) {
                // userArea picks an entry by position: for example, userArea 1 reads the second
                // element. A missing entry leaves phoneCode null.
                JSONObject phoneCodeObj = phoneCodes.optJSONObject(userArea);
                if (phoneCodeObj != null) {
                    phoneCode = phoneCodeObj.optString("code");
                }
            }
            LastUser lastUser = new LastUser();
            lastUser.userName = userName;
            lastUser.phoneCode = phoneCode;
            lastUser.userType = userType;
            // With no password the pwd field of LastUser is left at its default.
            if (password != null) {
                lastUser.pwd = password;
            }
            AppState appState = new AppState();
            appState.saveLastUser(this, lastUser);

            //save user
            if (!TextUtils.isEmpty(this.password)) {
                JSONArray originUserList = appState.getUserList(VerifySwitchUserActivity.this);
                JSONArray newUserList = new JSONArray();
                for (int i = 0; i < originUserList.length(); i++) {
                    if (!originUserList.optJSONObject(i).optString("account").equalsIgnoreCase(userName)) {
                        newUserList.put(originUserList.optJSONObject(i));
                    }
                }
                JSONObject newUserObj = new JSONObject();
                try {
                    newUserObj.put("account", userName);
                    newUserObj.put("password", password);
                    newUserObj.put("user_type", userType);
                    newUserObj.put("user_img", userObj.optString("head_img"));
                    newUserObj.put("user_area", userArea);
                    newUserObj.put("name_zh", userObj.optString("name_zh"));
                    newUserObj.put("name_en", userObj.optString("name_en"));
                    newUserList.put(newUserObj);
                    JSONArray sortedUserList = new JSONArray();
                    for (int i = newUserList.length() - 1; i >= 0; i--) {
                        sortedUserList.put(newUserList.optJSONObject(i));
                    }
                    // The list is stored oldest to newest; loadAccounts reads it backwards so the
                    // latest login shows at the top.
                    appState.saveUserList(VerifySwitchUserActivity.this, newUserList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Every type except teacher (1) takes its school id from the session's current user,
            // when one is present.
            if (userType != 1) {
                JSONObject userInfo = UserSession.getInstance(this).getCurrentUser();
                if (userInfo != null) {
                    UserSession.getInstance(this).setSchoolId(userInfo.optString("school_code"));
                }
            }
            // Initial data is requested before MainActivity is started.
            UserSession.getInstance(this).loadInitialData(this);

            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Rebuilds accountList from AppState, walking backwards so the most recently appended account
     * comes first, then always ends with one TYPE_ADD row. A JSONException partway through leaves
     * the rows built so far without the add row.
     */
    private void loadAccounts() {
        accountList = new JSONArray();
        JSONObject titleObj = new JSONObject();
        JSONObject userObj = new JSONObject();
        JSONObject addObj = new JSONObject();
        try {
            AppState appState = new AppState();
            JSONArray userList = appState.getUserList(this);
            if (userList != null) {
                for (int i = userList.length() - 1; i >= 0; i--) {
                    userObj = new JSONObject();
                    userObj.put(AccountItemView.ITEM_TYPE_KEY, AccountItemView.TYPE_ACCOUNT);
                    userObj.put("account", userList.optJSONObject(i).optString("account"));
                    userObj.put("password", userList.optJSONObject(i).optString("password"));
                    userObj.put("user_type", userList.optJSONObject(i).optInt("user_type"));
                    userObj.put("user_img", userList.optJSONObject(i).optString("user_img"));
                    // user_area is copied as a string here; ConfirmListener reads it back with
                    // optInt, which org.json converts from numeric strings.
                    userObj.put("user_area", userList.optJSONObject(i).optString("user_area"));
                    userObj.put("name_zh", userList.optJSONObject(i).optString("name_zh"));
                    userObj.put("name_en", userList.optJSONObject(i).optString("name_en"));
                    accountList.put(userObj);
                }
            }
            addObj.put(AccountItemView.ITEM_TYPE_KEY, AccountItemView.TYPE_ADD);
            accountList.put(addObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
       adapter.notifyDataSetChanged();
    }

    private void initView() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.verify_switch_account);
        listView = (ListView) findViewById(R.id.listView);
        // Gives the list a white background with rounded corners of radius 10.
        listView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 10));
        adapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                if (accountList == null || accountList.length() == 0) {
                    return 0;
                }
                return accountList.length();
            }

            @Override
            public int getViewTypeCount() {
                // Android requires each getItemViewType value to lie in 0 to count minus 1. A
                // count of 5 covers the item types 1 to 4 and the fallback 0.
                return 5;
            }

            @Override
            public int getItemViewType(int position) {
                if (accountList != null) {
                    // Positions past the end return 0, which is what getView receives when it
                    // looks up position + 1 for the final row.
                    if (position >= accountList.length()) {
                        return 0;
                    }
                    JSONObject item = accountList.optJSONObject(position);
                    if (item != null) {
                        return item.optInt(AccountItemView.ITEM_TYPE_KEY);
                    }
                }
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final JSONObject item = accountList.optJSONObject(position);
                if(item != null) {
                    int viewType = item.optInt(AccountItemView.ITEM_TYPE_KEY);
                    // Inflates only when no recycled view is supplied. A recycled view always has
                    // the same type, because the list recycles by getItemViewType.
                    if(convertView == null) {
                        switch (viewType) {
                            case AccountItemView.TYPE_HEADER:
                                convertView = new AccountItemView(VerifySwitchUserActivity.this, R.layout.item_list_header).getItemView();
                                break;
                            case AccountItemView.TYPE_ACCOUNT:
                                convertView = new AccountItemView(VerifySwitchUserActivity.this, R.layout.item_account_verify).getItemView();
                                break;
                            case AccountItemView.TYPE_SET_MSG:
                                convertView = new AccountItemView(VerifySwitchUserActivity.this, R.layout.item_account_set_msg).getItemView();
                                break;
                            case AccountItemView.TYPE_ADD:
                                convertView = new AccountItemView(VerifySwitchUserActivity.this, R.layout.item_account_add).getItemView();
                                break;
                            default:
                                break;
                        }
                    }

                    // lastSection stays true only when the next row has the same type. For the
                    // final row the lookup returns 0, so it is false there.
                    int nextViewType = getItemViewType(position + 1);
                    boolean lastSection = true;
                    if(nextViewType != viewType) {
                        lastSection = false;
                    }

                    // The cast relies on the row view's tag being the AccountItemView that created
                    // it.
                    AccountItemView accountsView = (AccountItemView) convertView.getTag();
                    accountsView.bindView(position, item, lastSection);
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Per-row holder. It is built once per inflated row and rebinds whatever item the row shows
     * next.
     */
    class AccountItemView extends ViewHolder {

        public static final String ITEM_TYPE_KEY = "item_type";

        /**
         * These values double as adapter view types, so they must stay inside the range set by
         * getViewTypeCount.
         */
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ACCOUNT = 2;
        public static final int TYPE_SET_MSG = 3;
        public static final int TYPE_ADD = 4;

        public AccountItemView(Context context, int layoutID) {
            super(context, layoutID);
        }

        public void bindView(int position, JSONObject item, boolean lastSection) {
            if(item == null) {
                return;
            }
            int viewType = item.optInt(AccountItemView.ITEM_TYPE_KEY);
            // Clears any listener left over from a previous binding of a recycled row. Header and
            // set-message rows therefore end up not clickable.
            itemView.setOnClickListener(null);
            switch (viewType) {
                case TYPE_HEADER: {
                    ((TextView) itemView.findViewById(R.id.title)).setText(item.optString("title"));
                    break;
                }
                case TYPE_ACCOUNT: {
                    ImageView headImg = (ImageView) itemView.findViewById(R.id.head_img);
                    TextView accountTv = (TextView) itemView.findViewById(R.id.account_tv);
                    TextView typeTv = (TextView) itemView.findViewById(R.id.type_tv);
                    ImageLoaderHelper.displayByType(item.optString("user_img"), headImg, 3);
                    accountTv.setText(item.optString("account"));

                    int user_type = item.optInt("user_type");
                    // Maps user_type to a label: 1 teacher, 2 student, 3 parent, 5 visitor. Any
                    // other value leaves the text as it was.
                    switch (user_type) {
                        case 2:
                            typeTv.setText(R.string.addnew_msg_student);
                            break;
                        case 3:
                            typeTv.setText(R.string.addnew_msg_patriarch);
                            break;
                        case 1:
                            typeTv.setText(R.string.account_set_teacher);
                            break;
                        case 5:
                            typeTv.setText(R.string.user_type_visitor);
                            break;
                        default: break;
                    }
                    itemView.setOnClickListener(new ItemClickListener(item));
                    break;
                }
                case TYPE_SET_MSG: {
                    break;
                }
                case TYPE_ADD: {
                    ImageView addImg = (ImageView) itemView.findViewById(R.id.add_img);
                    addImg.setImageResource(R.drawable.icon_account_add_ver);
                    TextView textTv = (TextView) itemView.findViewById(R.id.text_tv);
                    textTv.setTextColor(Color.parseColor("#282828"));
                    textTv.setText(R.string.verify_order_account);
                    itemView.setBackgroundColor(Color.WHITE);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The add row does no login here; it returns RESULT_OK with isFinish
                            // true to the caller and closes this screen.
                            Intent intent = new Intent(VerifySwitchUserActivity.this, VerifyLoginActivity.class);
                            intent.putExtra("isFinish", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }

        class ItemClickListener implements View.OnClickListener {

            /**
             * The row JSON whose values are used once the user confirms the switch.
             */
            final JSONObject item;

            ItemClickListener(JSONObject item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                // Nothing happens until the user confirms; cancel runs the empty CancelListener.
                showMsgDialog(getString(R.string.account_switch_tip), new ConfirmListener(), new CancelListener());
            }

            class ConfirmListener implements MsgDialog.ConfirmCallback {
                @Override
                public void onClick() {
                    // The VerifyBean for this account decides the path. If it is logged in with a
                    // non-zero verify type, the whole row goes back to the caller as "userInfo"
                    // and this screen closes without logging in.
                    VerifyBean verifyBean = new AppState().getVerifyBeanByName(context, item.optString("account"));
                    if(verifyBean.isLogin() && verifyBean.getVerifyType() != 0) {
                        Intent intent = new Intent(context, VerifyLoginActivity.class);
                        intent.putExtra("userInfo", item.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Stored on the activity so that onTaskResult and completeLogin can read
                        // them after the reply.
                        account = item.optString("account");
                        password = item.optString("password");
                        userArea = item.optInt("user_area");
                        userType = item.optInt("user_type");
                        final String userIP = AppState.getLocationAddress(VerifySwitchUserActivity.this);
                        //user_type : 3 - parent, 5 - guest
                        if (userType == 3 || userType == 5) {
                            String phoneCode = null;
                            JSONArray phoneCodes = UserSession.getInstance(VerifySwitchUserActivity.this).getPhoneCodes();
                            if (phoneCodes != null && phoneCodes.length() > 0) {
                                JSONObject phoneCodeObj = phoneCodes.optJSONObject(userArea);
                                if (phoneCodeObj != null) {
                                    phoneCode = phoneCodeObj.optString("code");
                                }
                            }
                            // The loading dialog stays open until onTaskResult removes it.
                            showLoadingDialog(DIALOG_LOADING_FINISH);
                            // Passing this activity as the callback routes the reply to
                            // onTaskResult as TaskType_UserLogin.
                            UserSession.getInstance(VerifySwitchUserActivity.this).executeTask(UserSession.buildUserLoginParams(null, account, password, false, userType, phoneCode, userIP), VerifySwitchUserActivity.this);
                        } else {
                            showLoadingDialog(DIALOG_LOADING_FINISH);
                            // Other user types log in with no phone code.
                            UserSession.getInstance(VerifySwitchUserActivity.this).executeTask(UserSession.buildUserLoginParams(null, account, password, false, userType, null, userIP), VerifySwitchUserActivity.this);
                        }
                    }
                }
            }
            class CancelListener implements MsgDialog.CancelCallback {
                @Override
                public void onClick() {

                }
            }
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object objResult) {
        super.onTaskResult(taskType, objResult);
        // Both loading dialogs are removed before any result check, so they close even on null or
        // error results.
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);
        // A null result ends handling silently.
        if(objResult == null) {
            return;
        }
        // A failed task delivers an Error object, and its message is shown in a dialog.
        if ((objResult instanceof Error)) {
            Error result = (Error) objResult;
            showMsgDialog(result.getMessage(), null, null);
            return;
        }
        JSONObject jsonResult = objResult instanceof JSONObject ? (JSONObject) objResult : null;

        switch (taskType) {
            case TaskType_UserLogin:
                if (jsonResult != null) {
                    // Code 305 shows the server message with confirm and cancel. Confirm opens
                    // BlankActivity in unlock mode, using request code 10021 and carrying the
                    // account, type and phone code.
                    if (jsonResult.optInt("code") == 305) {
                        try {
                            CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(this, null, getString(R.string.cancel), getString(R.string.confirm), jsonResult.optString("msg"));
                            customerMsgDialog.setCancelListener(null);
                            customerMsgDialog.setConfirmListener(new CustomerMsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {
                                    Intent intent = new Intent(VerifySwitchUserActivity.this, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.TYPE_UNLOCK);
                                    intent.putExtra("account", account);
                                    intent.putExtra("userType", userType);
                                    // Unlike the login path, the phone code here falls back to an
                                    // empty string rather than null.
                                    String phoneCode = "";
                                    JSONArray phoneCodes = UserSession.getInstance(activityContext).getPhoneCodes();
                                    if (phoneCodes != null && phoneCodes.length() > 0) {
                                        JSONObject phoneCodeObj = phoneCodes.optJSONObject(userArea);
                                        if (phoneCodeObj != null) {
                                            phoneCode = phoneCodeObj.optString("code");
                                        }
                                    }
                                    intent.putExtra("phone_code", phoneCode);
                                    startActivityForResult(intent, 10021);
                                }
                            });
                            customerMsgDialog.showCentered();
                        } catch (Exception e) {
                        }
                        return;
                    } else if (jsonResult.has("code") && jsonResult.optInt("code") != 200) {
                        showSimpleMessage(jsonResult.optString("msg"));
                        return;
                    }
                    loginResult = jsonResult;

                    // The maintain_msg text is stored as the platform tag before completeLogin
                    // runs.
                    UserSession.getInstance(this).setPlatformTag(jsonResult.optString("maintain_msg"));
                    completeLogin();
                }
                break;
            default:
                break;
        }
    }
}
