/*
 * Shows the saved login accounts in a list, lets the user switch to one by logging in again with
 * its stored password, and in edit mode lets the user delete accounts from the saved list.
 * buildItems turns the stored account list into a flat array of typed rows, and the adapter and
 * AccountItemHolder render and wire each row by its type. A confirmed switch stores the chosen
 * account in fields, then starts a login task with this activity as the callback. onTaskResult
 * handles the reply and calls completeLogin, which reads those same fields to save the account and
 * open the next screen.
 */
package hk.calberio.kdg.account;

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
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the callback for login tasks, so its fields carry state from the row click
 * through to completeLogin.
 */
public class AccountSwitchActivity extends BaseActivity {

    private BaseAdapter adapter;
    private ListView listView;
    /**
     * editMode is 0 for the switch view (check marks) and 1 for the manage view (delete icons).
     * onRightTextClick toggles it and buildItems rebuilds the rows.
     */
    private int editMode = 0;
    /**
     * Row model for the adapter: one JSONObject per row, whose item_type key picks the layout and
     * the binding.
     */
    private JSONArray items;
    /**
     * Read once in initView from the last saved user, and compared without case in buildItems to
     * mark which row gets the pressed check mark.
     */
    private String currentAccount;
    private TextView titleView, rightTextView;

    /**
     * Set when a switch is confirmed, and read after the login reply to save the account.
     * completeLogin updates the saved list only when password is non-empty.
     */
    private String account, password;
    /**
     * area is used as an index into the session's phone code array, not as a code itself.
     */
    private int area, userType;
    /**
     * Holds the whole login reply, and completeLogin reads its nested user object.
     */
    private JSONObject userInfo;


    /**
     * Only TaskType_UserLogin is handled here; any other task type falls through the switch after
     * the dialogs are cleared.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object taskResult) {
        super.onTaskResult(taskType, taskResult);

        // Both loading dialog ids are removed because the switch flow shows DIALOG_LOADING_FINISH
        // before starting the login.
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);

        // A null result ends handling quietly, with no message shown.
        if (taskResult == null) {
            return;
        }

        // An Error result is shown to the user by its message, and the login flow stops.
        if (taskResult instanceof Error) {

            // treat error
            showMsgDialog(((Error) taskResult).getMessage(), null, null);

            return;
        }

        // Non-JSON results become null, so the login case then does nothing.
        JSONObject result = taskResult instanceof JSONObject
                ? (JSONObject) taskResult : null;

        switch (taskType) {
            case TaskType_UserLogin: {
                if (result != null) {
                    // Code 305 offers an unlock flow instead of a plain error message. Any
                    // exception while the dialog is built is swallowed and the case still ends.
                    if(result.optInt("code") == 305)
                    {
                        try {
                            // The cancel listener is null, so declining only closes the dialog and
                            // the user stays on this list.
                            CustomerMsgDialog msgDialog = new CustomerMsgDialog(this, null, getString(R.string.cancel),
                                    getString(R.string.confirm), result.optString("msg"));
                            msgDialog.setCancelListener(null);
                            msgDialog.setConfirmListener(new CustomerMsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {
                                    // The unlock screen gets the account and user type chosen by
                                    // the last switch, because those fields were set before the
                                    // login was sent.
                                    Intent intent = new Intent(AccountSwitchActivity.this, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.TYPE_UNLOCK);
                                    intent.putExtra("account", account);
                                    intent.putExtra("userType", userType);
                                    // The phone code is looked up by the stored area index. If the
                                    // list is empty or has no entry there, an empty string is
                                    // sent. For example, area 1 with three codes sends the code of
                                    // the second entry.
                                    JSONArray arr = UserSession.getInstance(activityContext).
                                            getPhoneCodes();
                                    String code = "";
                                    if(arr != null && arr.length() > 0) {
                                        JSONObject obj = arr.optJSONObject(area);
                                        if(obj != null)
                                            code = obj.optString("code");
                                    }
                                    intent.putExtra("phone_code", code);
                                    // Request code 10021 marks the unlock screen's result.
                                    startActivityForResult(intent, 10021);
                                }
                            });
                            msgDialog.showCentered();
                        }
                        catch (Exception e){}
                        break;
                    }
                    // A reply with no code key counts as success. Only a present code other than
                    // 200 shows the server message and stops.
                    if (result.has("code") && result.optInt("code") != 200) {
                        showSimpleMessage(result.optString("msg"));
                        break;
                    }

                    // Kept so completeLogin can read the nested user object. The maintain_msg text
                    // is stored as the session's platform tag before the login is finished.
                    userInfo = result;
                    UserSession.getInstance(this).setPlatformTag(result.optString("maintain_msg"));
                    completeLogin();
                }
            }
            break;
        }
    }

    /**
     * Needs userInfo to hold a user object; otherwise it does nothing and the user stays on this
     * screen.
     */
    private void completeLogin() {
        JSONObject user = null;
        if (userInfo != null)
            user = userInfo.optJSONObject("user");

        if (user != null) {
            // The school terms request is fired with no callback, so its result never reaches
            // onTaskResult.
            UserSession.getInstance(this).executeTask(
                    UserSession.buildSchoolTermsParams(),
                    null);

            // This local userType comes from the server reply and hides the field set from the
            // row. The branches below use the server value.
            int userType = user.optInt("type");
            // save account
            JSONArray codes = UserSession.getInstance(this).getPhoneCodes();
            String code = null;
            if(codes != null && codes.length() > 0) {
                JSONObject code_obj = codes.optJSONObject(area);
                if(code_obj != null)
                    code = code_obj.optString("code");
            }
            // The last user record uses the phone code resolved from area, or null when none is
            // found. The password is copied only when one exists.
            LastUser lastUser = new LastUser();
            lastUser.userName = account;
            lastUser.phoneCode = code;
            lastUser.userType = userType;
            if (password != null)
                lastUser.pwd = password;
            new AppState().saveLastUser(this, lastUser);

            // With an empty password the saved list is left as it is, so the account is not added
            // or moved.
            if (!TextUtils.isEmpty(password)) {
                JSONArray oldAccListArray = new AppState().getUserList(this); //得到保存在本地的已登录帐号信息的集合
                JSONArray newAccListArray = new JSONArray(); // 创建一个新的集合

                // Entries whose account matches the new one, ignoring case, are dropped, so each
                // account appears once. For example, a stored [A, B] after logging in as A becomes
                // [B] and then [B, A].
                for (int i = 0; i < oldAccListArray.length(); i++) {
                    if ((oldAccListArray.optJSONObject(i).optString("account").equalsIgnoreCase(account))) {
                        continue;
                    } else
                        newAccListArray.put(oldAccListArray.optJSONObject(i)); //把原集合中与新加入的账户不同的加入新集合中
                }


                // The entry keeps the fields that buildItems later reads back: the avatar and
                // names come from the reply, and the area is the stored index.
                JSONObject item = new JSONObject();
                try {
                    item.put("account", account);
                    item.put("password", password);
                    item.put("user_type", userType);
                    item.put("user_img", user.optString("head_img"));
                    item.put("user_area", area);
                    item.put("name_zh", user.optString("name_zh"));
                    item.put("name_en", user.optString("name_en"));
                    newAccListArray.put(item);  // 新加入的账户放在集合的最后

                    JSONArray reverseArray = new JSONArray();
                    for (int i = newAccListArray.length() - 1; i >= 0; i--) {
                        reverseArray.put(newAccListArray.optJSONObject(i));
                    }

                    // The list is saved in oldest-first order. buildItems walks it backwards, so
                    // the newest login is listed first.
                    new AppState().saveUserList(this, newAccListArray);   //再存入本地
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // 设置session用户学校ID
            if(userType != 1) {
                // Teachers (type 1) skip this step. For other types the school id is copied from
                // the session's current user when there is one.
                JSONObject sessionUser = UserSession.getInstance(this).getCurrentUser();
                if (sessionUser != null)
                    UserSession.getInstance(this).setSchoolId(
                            sessionUser.optString("school_code"));
            }
            UserSession.getInstance(this).loadInitialData(this);
            // Types 0 and 5 clear the activity stack and open parent registration with type_tag 5
            // to add a child. All other types go to the main screen.
            if(userType == 0 || userType == 5){
                CalberioApp.getInstance().finishAllActivities();
                Intent intent = new Intent(this, ParentRegisterActivity.class);
                intent.putExtra("type_tag", 5);
                intent.putExtra("title", getString(R.string.bind_add_child_account));
                startActivity(intent);
            }else
                startActivity(new Intent(AccountSwitchActivity.this, MainActivity.class));
        }
    }
    /**
     * Builds the rows in this order: a title header, the saved accounts newest first, an
     * add-account row, a logout header, then the exit footer. It then refreshes the adapter, so
     * initView must have created the adapter first.
     */
    private void buildItems() {
        items= new JSONArray();

        JSONObject accountManage = new JSONObject();
        JSONObject accountItem;
        JSONObject addAccount = new JSONObject();
        JSONObject logoutItem = new JSONObject();
        JSONObject exitItem = new JSONObject();

        try {
            // The header title follows editMode, so toggling edit changes the first row's text as
            // well.
            if(editMode == 0)
                accountManage.put("title", getString(R.string.account_switch));
            else
                accountManage.put("title", getString(R.string.account_manage));
            accountManage.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_HEADER);
            items.put(accountManage);

            // When no list is stored, only the header, add, logout and exit rows are shown.
            JSONArray accountList = new AppState().getUserList(this);
            if(accountList != null)
                for(int i = accountList.length()-1; i>=0; i--) {
                    accountItem = new JSONObject();
                    accountItem.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_ACCOUNT);
                    accountItem.put("account", accountList.optJSONObject(i).optString("account"));
                    accountItem.put("password", accountList.optJSONObject(i).optString("password"));
                    accountItem.put("user_type", accountList.optJSONObject(i).optInt("user_type"));
                    accountItem.put("user_img", accountList.optJSONObject(i).optString("user_img"));
                    // The area is copied as a string, but the switch handler reads it back with
                    // optInt, which parses numeric strings.
                    accountItem.put("user_area", accountList.optJSONObject(i).optString("user_area"));
                    accountItem.put("name_zh", accountList.optJSONObject(i).optString("name_zh"));
                    accountItem.put("name_en", accountList.optJSONObject(i).optString("name_en"));
                    // Marks the row for the current account. A null currentAccount matches no row.
                    if(accountList.optJSONObject(i).optString("account").equalsIgnoreCase(currentAccount))
                        accountItem.put("isdefault", 1);
                    else
                        accountItem.put("isdefault", 0);
                    items.put(accountItem);
                }

            // The add-account row needs only its type, because its layout carries no data.
            addAccount.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_ADD_ACCOUNT);
            items.put(addAccount);

            logoutItem.put("title", getString(R.string.account_logout));
            logoutItem.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_HEADER);
            items.put(logoutItem);

            exitItem.put("leftText", getString(R.string.account_exit));
            exitItem.put(AccountItemHolder.ITEM_TYPE_KEY, AccountItemHolder.TYPE_FOOTER);
            items.put(exitItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must run after the rows are rebuilt; without it the list keeps showing the old rows
        // until it next redraws.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets up the nav bar text and the adapter, and reads the current account. onCreate calls this
     * before buildItems because buildItems needs both the adapter and currentAccount.
     */
    private void initView() {
        titleView = findViewById(R.id.navbar_top_title);
        rightTextView = findViewById(R.id.navbar_top_right_text);
        titleView.setText(getString(R.string.account_manage));
        rightTextView.setText(getString(R.string.edit));
        rightTextView.setVisibility(View.VISIBLE);

        listView = findViewById(R.id.listView);
        // Rows use item_type values 1 to 4. Any position without a row reports type 0.
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // Returns 0 for a null or empty array, and otherwise the row count.
                return (items == null || items.length() == 0) ? 0 : items.length();
            }

            @Override
            public int getItemViewType(int position) {
                // Positions past the end return 0. getView uses this when it looks one row past
                // the last item.
                if(items != null) {
                    if(position >= items.length())
                        return 0;
                    else {
                        JSONObject item = items.optJSONObject(position);
                        if(item != null)
                            return item.optInt(AccountItemHolder.ITEM_TYPE_KEY);
                    }
                }
                return 0;
            }

            // Five view types cover the values 0 to 4, since ListView needs every type to be below
            // this count.
            @Override
            public int getViewTypeCount() {
                return 5;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Uses optJSONObject, so a position with no object returns the recycled view
                // unchanged.
                final JSONObject item = items.optJSONObject(position);
                if (item == null)
                    return convertView;

                // The type picks the layout when a view is created. It is also compared with the
                // next row's type to form the flag passed to bind, which is true only when the
                // next row has the same type. For the exit footer, the last row, the lookup one
                // past the end gives 0, which differs from 3, so the flag is false.
                int type_tag = item.optInt(AccountItemHolder.ITEM_TYPE_KEY);
                // New views are inflated through AccountItemHolder, whose item view carries the
                // holder as its tag. Recycled views reuse that holder, which is safe because the
                // adapter recycles views by type.
                if(convertView == null) {
                    switch (type_tag) {
                        case AccountItemHolder.TYPE_HEADER:
                            convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_list_header).getItemView();
                            break;
                        case AccountItemHolder.TYPE_ACCOUNT:
                            convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_account_manage).getItemView();
                            break;
                        case AccountItemHolder.TYPE_ADD_ACCOUNT:
                            convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_account_add).getItemView();
                            break;
                        case AccountItemHolder.TYPE_FOOTER:
                            convertView = new AccountItemHolder(AccountSwitchActivity.this, R.layout.item_account_set_msg).getItemView();
                            break;
                        default:
                            break;
                    }
                }

                ((AccountItemHolder) convertView.getTag()).bind(position, item,
                        getItemViewType(position + 1) != type_tag ? false : true);

                return convertView;
            }
        };

        listView.setAdapter(adapter);
        // The current account is the last saved user's name, read once here. It is not refreshed
        // when edit mode toggles.
        currentAccount = new AppState().getLastUser(this).userName;
    }

    /**
     * The order matters: initView must create the adapter and read currentAccount before
     * buildItems fills and refreshes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_switch);

        initView();
        buildItems();
    }

    /**
     * Toggles between edit and finish, and rebuilds the rows so the header title and each
     * account's icons match the new mode.
     */
    public void onRightTextClick(View view){
        if(editMode == 0) {
            rightTextView.setText(R.string.finish);
            editMode = 1;
        }else {
            rightTextView.setText(R.string.edit);
            editMode = 0;
        }
        buildItems();
    }

    /**
     * Inner class, so bind can read editMode, call dialogs and change the login fields of the
     * outer activity.
     */
    class AccountItemHolder extends ViewHolder {
        /**
         * These type values are stored in each row object and returned by getItemViewType.
         */
        public static final String ITEM_TYPE_KEY = "item_type";
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ACCOUNT = 2;
        public static final int TYPE_FOOTER = 3;
        public static final int TYPE_ADD_ACCOUNT = 4;


        public AccountItemHolder(Context context, int resourceId) {
            super(context, resourceId);
        }

        /**
         * isLast is used only by the footer, to decide whether its divider line shows.
         */
        public void bind(int position, final JSONObject item, boolean isLast) {
            if(item == null)
                return;
            int type_tag = item.optInt(ITEM_TYPE_KEY);

            // Clears any click listener left from a recycled view. Header rows then stay with no
            // click action.
            itemView.setOnClickListener(null);
            switch (type_tag) {
                case TYPE_HEADER:
                    ((TextView) itemView.findViewById(R.id.title)).setText(item.optString("title"));
                    break;
                case TYPE_ACCOUNT:
                    final ImageView head_img = itemView.findViewById(R.id.head_img);
                    final ImageView delete_img = itemView.findViewById(R.id.delete_img);
                    final ImageView check_img = itemView.findViewById(R.id.check_img);
                    final TextView account_tv = itemView.findViewById(R.id.account_tv);
                    final TextView type_tv = itemView.findViewById(R.id.type_tv);
                    // In switch mode the check mark shows pressed for the current account and
                    // normal for the others. In edit mode a delete icon replaces it.
                    if(editMode == 0){
                        delete_img.setVisibility(View.GONE);
                        check_img.setVisibility(View.VISIBLE);
                        if(item.optInt("isdefault") == 1) {
                            check_img.setImageResource(R.drawable.icon_check_account_press);
                        }else
                            check_img.setImageResource(R.drawable.icon_check_account_normal);
                    }else{
                        delete_img.setVisibility(View.VISIBLE);
                        // Deleting needs confirmation. Only the saved list and a verify record
                        // change; the current session is not touched.
                        delete_img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMsgDialog(getString(R.string.account_delete_tip), new MsgDialog.ConfirmCallback() {
                                    @Override
                                    public void onClick() {
                                        // Removes every stored entry whose account matches this
                                        // row, ignoring case, and keeps the rest in their order.
                                        JSONArray oldArr = new AppState().getUserList(AccountSwitchActivity.this);  // 得到保存在本地的账户信息
                                        JSONArray newArr = new JSONArray();
                                        for(int i=0; i<oldArr.length(); i++){
                                            if(item.optString("account").equalsIgnoreCase(oldArr.optJSONObject(i).optString("account")))
                                              continue;
                                            else
                                                newArr.put(oldArr.optJSONObject(i));  // 创建一个新的集合，将除了要删除的帐户外的其他帐户保存到新的集合中
                                        }
                                        // The rows are rebuilt from the new saved list, so the
                                        // deleted account disappears at once.
                                        new AppState().saveUserList(context, newArr);  // 将新的集合再存入本地
                                        buildItems();
                                        // Stores a verify record holding only the deleted
                                        // account's user name.
                                        VerifyBean verifyBean = new VerifyBean();
                                        verifyBean.setUserName(item.optString("account"));
                                        AppState appState = new AppState();
                                        appState.saveVerifyBean(context, verifyBean);
                                    }
                                }, new MsgDialog.CancelCallback() {
                                    @Override
                                    public void onClick() {
                                    }
                                });
                            }
                        });
                        check_img.setVisibility(View.GONE);
                    }
                    // The avatar URL is passed with display type 3.
                    ImageLoaderHelper.displayByType(item.optString("user_img"), head_img, 3);
                    account_tv.setText(item.optString("account"));
                    // User type codes 1, 2, 3 and 5 map to the teacher, student, parent and
                    // visitor labels.
                    switch (item.optInt("user_type")){
                        case 1: type_tv.setText(R.string.account_set_teacher); break;
                        case 2: type_tv.setText(R.string.addnew_msg_student); break;
                        case 3: type_tv.setText(R.string.addnew_msg_patriarch); break;
                        case 5: type_tv.setText(R.string.user_type_visitor); break;
                    }
                    // Switching is offered only from non-current accounts; a tap on the current
                    // account does nothing.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 当前选择帐户为默认时，不做任何响应
                            if(item.optInt("isdefault") == 1)
                                return;

                            showMsgDialog(getString(R.string.account_switch_tip), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {

                                    // These fields are read back by completeLogin and by the 305
                                    // unlock dialog, so they must be set before the task starts.
                                    account = item.optString("account");
                                    password = item.optString("password");
                                    area = item.optInt("user_area");
                                    userType = item.optInt("user_type");
                                    String location = AppState.getLocationAddress(AccountSwitchActivity.this);
                                    // Only types 3 and 5 send a phone code, found by the area
                                    // index. Other types log in with a null code.
                                    if (userType == 3 || userType == 5) {
                                        String code = null;
                                        JSONArray codes = UserSession.getInstance(AccountSwitchActivity.this).getPhoneCodes();
                                        if (codes != null && codes.length() > 0) {
                                            JSONObject code_obj = codes.optJSONObject(area);
                                            if (code_obj != null)
                                                code = code_obj.optString("code");
                                        }
                                        // The loading dialog shown here is removed in onTaskResult
                                        // when the reply arrives.
                                        showLoadingDialog(DIALOG_LOADING_FINISH);
                                        UserSession.getInstance(AccountSwitchActivity.this).executeTask(
                                                UserSession.buildUserLoginParams(null, account, password, false, userType, code, location),
                                                AccountSwitchActivity.this);
                                    } else {
                                        showLoadingDialog(DIALOG_LOADING_FINISH);
                                        UserSession.getInstance(AccountSwitchActivity.this).executeTask(
                                                UserSession.buildUserLoginParams(null, account, password, false, userType, null, location),
                                                AccountSwitchActivity.this);
                                    }
                                }
                            }, new MsgDialog.CancelCallback() {
                                @Override
                                public void onClick() {
                                }
                            });
                        }
                    });
                    break;
                case TYPE_ADD_ACCOUNT:
                    // 跳转到登陆界面
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AccountSwitchActivity.this, LoginActivity.class);
                            // The flag marks the login screen as opened from account switching.
                            intent.putExtra("isSwitchAccount", true);
                            startActivity(intent);
                        }
                    });
                    break;
                case TYPE_FOOTER:
                    // The divider shows only when the flag is true. For the exit footer, the last
                    // row, the flag is false, so the line is hidden.
                    itemView.findViewById(R.id.line).setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);
                    ((TextView)itemView.findViewById(R.id.left_text)).setTextColor(Color.parseColor("#777777"));
                    itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_edit_text).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                    itemView.findViewById(R.id.user_header).setVisibility(View.GONE);

                    ((TextView) itemView.findViewById(R.id.right_text)).setTextColor(Color.parseColor("#5F9DE6"));
                    ((TextView) itemView.findViewById(R.id.right_text)).setText(item.optString("rightText"));
                    ((TextView)itemView.findViewById(R.id.left_text)).setText(item.optString("leftText"));
                    ((TextView) itemView.findViewById(R.id.center_text)).setText(item.optString("centerText"));

                    // The exit row asks for confirmation. The dialog's cancel callback sets
                    // RESULT_OK and finishes this activity. A null title is passed, and the
                    // confirm and cancel labels are given in that order.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomerMsgDialog dialog = new CustomerMsgDialog(AccountSwitchActivity.this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.logout_confirm));
                            dialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                                @Override
                                public void onClick() {
                                    setResult(RESULT_OK);
                                    AccountSwitchActivity.this.finish();
                                }
                            });
                            dialog.showCentered();
                        }
                    });
                    break;
            }
        }

    }
}
