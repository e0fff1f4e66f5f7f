/*
 * Builds and runs the account settings screen as a list of JSON-described rows. refreshMenu reads
 * the user, language, push and IM state from the UserSession singleton and rebuilds menuItems. The
 * list adapter then turns each entry into a SettingItemHolder, whose click handlers open other
 * screens, toggle settings or start requests through UserSession.executeTask with this activity as
 * the callback. Every request result comes back through onTaskResult, which updates the cached
 * session data, then calls refreshMenu and notifyDataSetChanged so the rows show the new state.
 * Results from other screens arrive in onActivityResult, keyed by request code, and event-bus
 * messages arrive in onEventMainThread; both follow the same refresh path.
 */
package hk.calberio.kdg.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.prirario.AndroidUtils;
import com.prirario.FileDeleter;
import com.prirario.StringUtils;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.attendance.AccountQrCodeActivity;
import hk.calberio.kdg.biometrics.VerifySetActivity;
import hk.calberio.kdg.bean.DailyConfig;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.share.ShareHelper;
import hk.calberio.kdg.share.ShareUserInfo;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.calberio.kdg.widget.SwitchButton;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen activity. onCreate must run refreshMenu before initView so menuItems exists by
 * the time the adapter first asks for its count.
 */
public class AccountSetActivity extends BaseActivity {
    /**
     * Session user object shown in the first menu row. refreshMenu reads it from a different place
     * for user type 3 than for other types.
     */
    private JSONObject user;
    /**
     * Row model for the list. Each entry carries an item-type key, and most carry an itemId.
     * refreshMenu replaces the whole array each time it runs, and the adapter reads it directly by
     * position.
     */
    private JSONArray menuItems;
    /**
     * Adapter created in initView. It is still null during the refreshMenu call in onCreate, so
     * only code that runs after initView may call notifyDataSetChanged on it without a check.
     */
    private BaseAdapter menuAdapter;
    private ListView listView;
    /**
     * Bind-mode value sent with a social bind request: "1" when the chosen provider is not yet
     * bound, "2" when it is. Row clicks set it before login, and the bind result sets it again.
     */
    String socialBindType = "1";
    /**
     * These three flags mirror th_type from the last refreshMenu (1, 2 and 3 respectively). Social
     * rows use them to refuse binding one provider while another is bound.
     */
    private boolean facebookBound;
    private boolean wechatBound;
    private boolean googleBound = false;
    /**
     * Language code waiting to be saved. The TaskType_Save_Lang result reads it again to mark the
     * selected language, so it has to stay unchanged until that result arrives.
     */
    private String pendingLangCode;
    /**
     * Set while a push status update started from the daily setting result is pending.
     */
    private boolean awaitingPushSync = false;

    /**
     * Tap count that opens the hidden server picker (taps on version info in test mode).
     */
    int clickThreshold = 5;

    /**
     * Window in milliseconds for the tap-count detection.
     * If clickThreshold taps occur within this window, the server picker opens.
     */
    long clickWindowMs = 1000;

    /**
     * Timestamp ring buffer tracking recent tap times.
     */
    long[] clickTimes = new long[clickThreshold];

    /**
     * Detects a burst of rapid taps. Every tap shifts the buffer left and appends the current
     * uptime, so clickTimes[0] always holds the tap clickThreshold taps ago. For example, with
     * taps at 10000, 10200, 10400, 10600 and 10800 ms, the oldest tap (10000) is within 1000 ms of
     * 10800, and the picker opens. If the first of those taps had been at 9700, it would not open.
     */
    private void recordClickAndCheck()
    {
        // Record tap timestamp in ring buffer.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        // The buffer starts as zeros, so the check cannot pass until clickThreshold real taps fill
        // it, provided uptime already exceeds clickWindowMs. The reset below restores the zeros,
        // so the next opening needs a fresh set of taps.
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();

        // If all taps fall within the detection window, open the server picker.
        if (clickTimes[0] >= (SystemClock.uptimeMillis() - clickWindowMs)) {
            // Reset buffer after the picker opens.
            clickTimes = new long[clickThreshold];
            showServerPicker();
        }
    }


    /**
     * Opens the system notification settings page for this app in a new task.
     * checkNotificationPermission uses it as the fallback when notifications are off.
     */
    private void openNotificationSettings() {

        Intent intent = new Intent();
        // From API 26 the settings page takes the package through the platform's EXTRA_APP_PACKAGE
        // constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            // On older releases the same action is given the package name and uid under the plain
            // keys "app_package" and "app_uid".
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }
        // setFlags replaces any flags set earlier with FLAG_ACTIVITY_NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows the loading dialog and sends the save-language request for the current user.
     * onTaskResult under TaskType_Save_Lang closes the dialog and applies the result.
     */
    private void submitLanguageChange(){
        showLoadingDialog(DIALOG_LOADING);
        // pendingLangCode must be set before this point; changeLanguage is the only caller shown,
        // and it sets the field first.
        HashMap<String, Object> params = UserSession.buildSaveLangParams(pendingLangCode, UserSession.getInstance(this).getUserId());
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Records the code first, because both the request parameters and the later result handling
     * read pendingLangCode.
     */
    private void changeLanguage(String langCode) {
        pendingLangCode = langCode;
        submitLanguageChange();
    }
    /**
     * Shows a bottom dialog that lists three server entries (types 1, 2 and 3) plus a cancel entry
     * (type 0). Picking a server stores its type and restarts the app. refreshMenu reads the same
     * stored value back to label the version row.
     */
    private void showServerPicker() {

        ListView listview = new ListView(activityContext);
        listview.setDividerHeight(0);
        listview.setBackgroundColor(Color.parseColor("#ededed"));
        // A transparent selector stops row taps from flashing over the custom white row
        // backgrounds.
        listview.setSelector(new ColorDrawable(0));

        CustomBottomDialog customBottomDialog = new CustomBottomDialog(activityContext, listview);
        // Each row is a white TextView inside a transparent FrameLayout. The gaps left by the
        // margins show the grey list background, which makes the separators.
        hk.beldelix.widget.BaseAdapter adapter = new hk.beldelix.widget.BaseAdapter(activityContext){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout buttonView = null;
                TextView popText = null;
                if(convertView == null)
                {
                    buttonView = new FrameLayout(activityContext);
                    convertView = buttonView;

                    // 更新button ui
                    popText = new TextView(activityContext);
                    popText.setTextSize(16);
                    popText.setTextColor(Color.parseColor("#282828"));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(activityContext, 45));
                    // The last row (cancel) gets a 3dp top margin to set it apart. Every other row
                    // gets a 1dp bottom gap. The margins are set only when a row view is first
                    // created.
                    if(position == items.length() - 1)
                    {
                        layoutParams.topMargin = DensityUtils.dipToPx(activityContext, 3f);
                    }
                    else
                    {
                        layoutParams.topMargin = DensityUtils.dipToPx(activityContext, 0);
                        layoutParams.bottomMargin = DensityUtils.dipToPx(activityContext, 1f);
                    }
                    layoutParams.gravity= Gravity.CENTER;
                    popText.setLayoutParams(layoutParams);

                    popText.setGravity(Gravity.CENTER);
                    popText.setBackgroundColor(Color.WHITE);


                    buttonView.addView(popText);

                    // The frame stays transparent so the white text view and the grey list
                    // background make up the whole look.
                    buttonView.setBackgroundColor(0x00000000);
                }
                else
                {
                    buttonView = (FrameLayout)convertView;
                    popText = (TextView)buttonView.getChildAt(0);
                }

                popText.setText(items.optJSONObject(position).optString("title"));

                return convertView;
            }
        };
        listview.setAdapter(adapter);

        // Entry order here fixes the order of the rows, and the click handler reads this same
        // array by position. Reordering therefore changes both together.
        JSONArray array = new JSONArray();
        try {
            JSONObject testServerItem = new JSONObject();
            testServerItem.put("title", "測試服");
            testServerItem.put("type", 1);

            JSONObject uatServerItem = new JSONObject();
            uatServerItem.put("title", "UAT服");
            uatServerItem.put("type", 2);

            JSONObject productionServerItem = new JSONObject();
            productionServerItem.put("title", "正式服");
            productionServerItem.put("type", 3);



            JSONObject cancelItem = new JSONObject();
            cancelItem.put("title", getString(R.string.cancel));
            cancelItem.put("type", 0);

            array.put(testServerItem);
            array.put(uatServerItem);
            array.put(productionServerItem);
            array.put(cancelItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter receives the array only after all four entries are added. A JSONException
        // during building leaves out the remaining entries.
        adapter.setItems(array);

        // Click handling works on the row position, looked up in the local array.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog closes on every click, including cancel and the clicks ignored
                // outside test mode.
                customBottomDialog.dismiss();

                int type = array.optJSONObject(position).optInt("type");
                // Outside test mode the choice is dropped, so the stored server type changes only
                // in test mode.
                if (!UserSession.isTestMode()) {
                    return;
                }
                if(type == 0)
                {
                    return;
                }



                // Stores the chosen type (1, 2 or 3). refreshMenu maps these same values to the
                // labels in the version row.
                AppPrefsCache.saveAppTypeVersion(activityContext, type);

                // Restarting makes the new server type take effect.
                CalberioApp.getInstance().restartApp(AccountSetActivity.this, true);
            }
        });

        customBottomDialog.show();
    }
    /**
     * An Error result shows its message and returns before any cached state changes. Any
     * TaskType_Update_Push_Status result, including an Error, clears awaitingPushSync.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        // The superclass handler runs before any dialog is closed or any state changes.
        super.onTaskResult(taskType, result);
        // Requests start with either DIALOG_LOADING or DIALOG_LOADING_FINISH, so both are removed
        // whatever the task type was.
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);
        if(result instanceof Error){
            if (taskType == ApiTask.TaskType.TaskType_Update_Push_Status) {
                awaitingPushSync = false;
            }
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }

        JSONObject jsonObject = null;
        // jsonObject stays null for results that are neither an Error nor a JSONObject. Only the
        // bind and save-language branches read it.
        if(result instanceof JSONObject){
            jsonObject = (JSONObject) result;
        }
        switch (taskType){
            // Logout clears the session, closes every activity and opens the login screen. This
            // activity finishes together with the others.
            case TaskType_UserLogout:
                // Pending tasks are cancelled before the stored user is cleared, so late results
                // are not handled against an empty session.
                UserSession.getInstance(AccountSetActivity.this).cancelAll();
                UserSession.getInstance(AccountSetActivity.this).saveUserInfo(null);
                ((CalberioApp)getApplication()).finishAllActivities();
                // The login screen starts after finishAllActivities, so it is the only screen
                // left.
                Intent it = new Intent(this, LoginActivity.class);
                startActivity(it);
                ((CalberioApp) getApplication()).clearNotificationState();
                break;
            // Runs after the daily-message switch request. It copies the new daily setting into
            // the cached user info, then brings the community push setting into line with it.
            case TaskType_GetDailySetting:
                DailyConfig dailyConfig = UserSession.getInstance(activityContext).getDailyConfig();
                JSONObject j = UserSession.getInstance(activityContext).getInfo();
                // close_daily is "2" when the daily config says closed and "1" when it is open.
                // The same 1/2 encoding is used for push settings below.
                String close_daily = "2";
                if (!dailyConfig.isCloseDaily()) {
                    close_daily = "1";
                }
                // The put goes into the user object inside the info returned by getInfo.
                // saveUserInfo then stores that same info object.
                try {
                    j.optJSONObject("user").put("close_daily", close_daily);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The daily state is saved before any push request starts, so the
                // TaskType_Update_Push_Status branch can read it.
                UserSession.getInstance(activityContext).saveUserInfo(j);

                // Keep the push setting in step with the daily setting.
                if (close_daily.equals("2")) {
                    // Daily closed while push is on (1): request push 2 and wait. When the states
                    // already match, only the rows are refreshed.
                    if (UserSession.getInstance(activityContext).getPushSetting() == 1) {
                        awaitingPushSync = true;
                        showLoadingDialog(DIALOG_LOADING);
                        UserSession.getInstance(activityContext).executeTask(
                                UserSession.buildPushStatusParams(2), this);
                    } else {
                        refreshMenu();
                        menuAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Daily open while push is off (2): request push 1. awaitingPushSync tells the
                    // push result to copy the daily state instead of toggling.
                    if (UserSession.getInstance(activityContext).getPushSetting() == 2) {
                        awaitingPushSync = true;
                        showLoadingDialog(DIALOG_LOADING);
                        UserSession.getInstance(activityContext).executeTask(
                                UserSession.buildPushStatusParams(1), this);
                    } else {
                        refreshMenu();
                        menuAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Two sources lead here: a sync started by the daily branch above, and a user tap on
            // the community push row. The local push value is updated differently for each.
            case TaskType_Update_Push_Status:
                // Closed daily maps to push 2 and open daily maps to push 1, matching what the
                // daily branch requested.
                if (awaitingPushSync) {
                    // Update was started from the daily setting result: derive push status from the daily config.
                    if (UserSession.getInstance(activityContext).getDailyConfig().isCloseDaily()) {
                        UserSession.getInstance(activityContext).setPushEnabled(2);
                    } else {
                        UserSession.getInstance(activityContext).setPushEnabled(1);
                    }
                    awaitingPushSync = false;
                } else {
                    // User toggle: flip current push status
                    if (UserSession.getInstance(activityContext).getPushSetting() == 1) {
                        // A tap on the row requests the opposite of the current value. This flips
                        // the cached value to match, for example 1 becomes 2.
                        UserSession.getInstance(activityContext).setPushEnabled(2);
                    } else {
                        UserSession.getInstance(activityContext).setPushEnabled(1);
                    }
                }
                refreshMenu();
                menuAdapter.notifyDataSetChanged();
                break;
            // The tap handler sent the opposite of the cached IM push status, so the cached value
            // is flipped here the same way.
            case TaskType_Update_Im_Push_Status:
                if (UserSession.getInstance(activityContext).getImPushStatus() == 1) {
                    UserSession.getInstance(activityContext).setImPush(2);
                } else {
                    UserSession.getInstance(activityContext).setImPush(1);
                }
                refreshMenu();
                menuAdapter.notifyDataSetChanged();
                // onReset runs after the rows are refreshed with the new IM push value.
                UserSession.getInstance(activityContext).onReset();
                break;
            // Handles both binding and unbinding a social account. The returned user tells which
            // one happened.
            case TaskType_Bind_Account_th_user:
                String msg = "";
                if(jsonObject != null)
                {
                    // The code is compared as a string, so "200" passes whether the server sends
                    // it as a number or as text.
                    if(jsonObject.has("code") && jsonObject.optString("code").equals("200"))
                    {
                        // A returned user with both th_code and th_type means the account is now
                        // bound. The next action on the row would then be an unbind, so
                        // socialBindType becomes "2".
                        if(jsonObject.optJSONObject("data").optJSONObject("user").has("th_code") && jsonObject.optJSONObject("data").optJSONObject("user").has("th_type"))
                        {
                            // 綁定
                            msg = getString(R.string.th_bing_tips6);
                            socialBindType = "2";
                        }
                        else {
                            // 解绑
                            msg = getString(R.string.th_bing_tips7);
                            socialBindType = "1";
                        }
                        // The returned data replaces the stored user info before the rows are
                        // rebuilt, so the bound flags and row labels come from the new th_type.
                        UserSession.getInstance(this).saveUserInfo(jsonObject.optJSONObject("data"));

                        refreshMenu();
                        menuAdapter.notifyDataSetChanged();
                    }
                    else if(jsonObject.has("msg"))
                    {
                        msg = jsonObject.optString("msg");
                    }
                }
                // Called even when msg is still empty, which happens with a null result or a
                // failed reply that has no "msg" field.
                showSimpleMessage(msg);
                break;
            // Marks the chosen language in the cached info, stores the app_config from the reply,
            // then recreates the main screen so it is rebuilt with the new settings.
            case TaskType_Save_Lang:
                JSONObject info = UserSession.getInstance(this).getInfo();

                try {
                    // langs must exist here. A missing array makes langs.length() throw, and a
                    // JSONException is caught below.
                    JSONArray langs = info.optJSONArray("langs");
                    for (int i = 0; i < langs.length(); i++) {
                        // The match ignores case. Exactly the matching entries get opt 1, and
                        // refreshMenu shows the lang_name of an entry with opt 1 in the language
                        // row.
                        if (langs.optJSONObject(i).optString("lang_code").equalsIgnoreCase(pendingLangCode)) {
                            langs.optJSONObject(i).put("opt", 1);
                        } else {
                            langs.optJSONObject(i).put("opt", 0);
                        }
                    }
                    info.put("langs", langs);

                    // jsonObject is the request result, and its app_config replaces the cached
                    // one.
                    info.put("app_config", jsonObject.optJSONObject("app_config"));
                    UserSession.getInstance(this).saveUserInfo(info);
                    // Any existing main screen is finished before a new one starts, so only one
                    // instance remains.
                    CalberioApp.getInstance().finishActivityByName(MainActivity.class.getName());
                    startActivity(new Intent(this, MainActivity.class));

                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the navigation bar and the list adapter. The adapter reads menuItems on every call,
     * so refreshMenu followed by notifyDataSetChanged is enough to update the screen.
     */
    protected void initView()
    {
        // The isVisitor extra only changes the back-arrow icon and the bar colour.
        boolean isVisitor = getIntent().getBooleanExtra("isVisitor", false);
        if(isVisitor)
        {
            findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_arrow_prev);
            findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#FED200"));

        }

        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.account_setting));
        TextView logout = (TextView)findViewById(R.id.navbar_top_right_text);
        logout.setText(getString(R.string.account_set_logout));

        logout.setTextColor(Color.parseColor("#EF6A99"));
        // The logout text in the bar is hidden. The logout row in the button-type menu entry
        // offers the same action.
        logout.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.listView);
        menuAdapter = new BaseListAdapter() {
            @Override
            public int getViewTypeCount() {
                // ListView requires getItemViewType to return values from 0 to getViewTypeCount()
                // - 1. The types used are 0 to 4, so this count must grow if a new TYPE_ constant
                // is added.
                return 5;
            }

            @Override
            public int getCount() {
                if (menuItems == null || menuItems.length() == 0) {
                    return 0;
                }
                return menuItems.length();
            }

            // Type 0 covers a null list, positions past the end and non-object entries. getView
            // uses this for its divider check at position + 1.
            @Override
            public int getItemViewType(int position) {
                if (menuItems == null) {
                    return 0;
                }
                if (position >= menuItems.length()) {
                    return 0; // Return a default type for out-of-bounds positions
                }
                JSONObject item = menuItems.optJSONObject(position);
                if (item != null) {
                    return item.optInt(SettingItemHolder.KEY_ITEM_TYPE);
                }
                return 0;
            }

            // Builds a new holder only when there is no recycled view. Recycled views come from
            // the same view type, so bindItem can reuse their child views.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject optJSONObject = menuItems.optJSONObject(position);
                if (optJSONObject != null) {
                    int itemType = optJSONObject.optInt(SettingItemHolder.KEY_ITEM_TYPE);
                    // The layout is picked from the item type: header, user, plain item or account
                    // buttons.
                    if (convertView == null) {
                        if (itemType == SettingItemHolder.TYPE_HEADER) {
                            convertView = new SettingItemHolder(AccountSetActivity.this, R.layout.item_list_header).getItemView();
                        }
                        else if (itemType == SettingItemHolder.TYPE_USER) {
                            convertView = new SettingItemHolder(AccountSetActivity.this, R.layout.listcell_function_user_list).getItemView();
                        } else if (itemType == SettingItemHolder.TYPE_ITEM) {
                            convertView = new SettingItemHolder(AccountSetActivity.this, R.layout.item_account_set_msg).getItemView();
                        } else if (itemType == SettingItemHolder.TYPE_BUTTON) {
                            convertView = new SettingItemHolder(AccountSetActivity.this, R.layout.item_account_menu).getItemView();
                        }
                    }
                    try {
                        // The holder is read back from the view's tag. An exception in the cast or
                        // in bindItem is printed, and the row is returned as it is.
                        ViewHolder holder = (ViewHolder) convertView.getTag();
                        boolean needLine = true;
                        // The divider is shown only when the next row has the same type. For
                        // example, the last item row before a header gets no line, and the final
                        // row compares with type 0 past the end.
                        if(itemType != getItemViewType(position + 1))
                        {
                            needLine = false;
                        }
                        ((SettingItemHolder)holder).bindItem(position, optJSONObject, needLine);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return convertView;
            }
        };
        listView.setAdapter(menuAdapter);
    }

    /**
     * Rebuilds menuItems from the current session: the user, language, region, cache size, social
     * binding, push settings and version label. It only changes the model; callers must call
     * notifyDataSetChanged after it when the adapter exists.
     */
    protected void refreshMenu()
    {
        // User type 3 shows the "user" object from the session info. Other types show
        // getCurrentUser.
        if (UserSession.getInstance(this).getUserType() == 3) {
            JSONObject optJSONObject = UserSession.getInstance(this).getInfo();
            if (optJSONObject != null) {
                user = optJSONObject.optJSONObject("user");
            }
        } else {
            user = UserSession.getInstance(this).getCurrentUser();
        }
        // With no user the method returns before menuItems is replaced, so the previous rows stay.
        // On the first call menuItems stays null, and getCount returns 0.
        if (user == null) {
            return;
        }
        // A new array is built each time, so row objects held by older callbacks, such as a
        // running cache-clear task, are no longer in the list.
        menuItems = new JSONArray();
        JSONObject settingItem = new JSONObject();
        JSONObject cleanCacheItem = new JSONObject();
        JSONObject otherItem = new JSONObject();
        JSONObject useStatementItem = new JSONObject();
        JSONObject helpItem = new JSONObject();
        JSONObject versionItem = new JSONObject();
        JSONObject useMsgItem = new JSONObject();
        JSONObject reportItem = new JSONObject();
        JSONObject scoreItem = new JSONObject();
        JSONObject shareItem = new JSONObject();
        JSONObject questionItem = new JSONObject();
        JSONObject versionItemHeader = new JSONObject();
        JSONObject versionInfoItem = new JSONObject();
        JSONObject commonPushItem = new JSONObject();
        JSONObject pushItem = new JSONObject();
        JSONObject socialItemHeader = new JSONObject();
        JSONObject fbItem = new JSONObject();
        JSONObject wxItem = new JSONObject();
        JSONObject googleItem = new JSONObject();
        JSONObject languageItem = new JSONObject();
        JSONObject feedbackItem = new JSONObject();
        JSONObject moreItem = new JSONObject();
        JSONObject exportReportItem = new JSONObject();
        JSONObject areaItem = new JSONObject();
        JSONObject verifyItem = new JSONObject();
        JSONObject imPushItem = new JSONObject();
        JSONObject imShareSwitchItem = new JSONObject();
        JSONObject imSwitchItem = new JSONObject();
        try {
            int userType = UserSession.getInstance(this).getUserType();
            // 基本資料
            JSONObject userItem = new JSONObject(user.toString());
            // userItem is a copy parsed from user.toString(), so adding the type and identify keys
            // leaves the session's user object untouched.
            userItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_USER);
            // identify carries the user type. bindItem uses it to choose the name format and role
            // label in the user row.
            userItem.put("identify", userType);
            menuItems.put(userItem);

            // 我的帳號
            JSONObject accountItem = new JSONObject();
            accountItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_BUTTON);
            menuItems.put(accountItem);

            settingItem.put("title", getString(R.string.account_set_setting));
            settingItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_HEADER);

            languageItem.put("leftText", getString(R.string.account_set_lang));
            languageItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            languageItem.put("itemId", SettingItemHolder.ITEM_LANGUAGE);

            // getJSONArray throws when "langs" is missing. That skips the rest of this try block,
            // and the entries are still appended below with whatever fields were set.
            JSONArray langs = UserSession.getInstance(this).getInfo().getJSONArray("langs");
            if(langs != null && langs.length() > 0)
            {
                for(int i = 0;i < langs.length();i++)
                {
                    // Each entry with opt 1 overwrites rightText, so if several are marked the
                    // last one shown wins.
                    if(langs.optJSONObject(i).optInt("opt") == 1)
                    {
                        languageItem.put("rightText", langs.optJSONObject(i).optString("lang_name"));
                    }
                }
            }

            areaItem.put("leftText", getString(R.string.area));
            // The region name goes into rightText only when base_region exists. bindItem still
            // shows the arrow for the area row either way.
            if(UserSession.getInstance(this).getInfo().optJSONObject("user").optJSONObject("base_region") != null) {
                areaItem.put("rightText", UserSession.getInstance(this).getInfo().optJSONObject("user").optJSONObject("base_region").optString("name"));
            }
            areaItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            areaItem.put("itemId", SettingItemHolder.ITEM_AREA);

            cleanCacheItem.put("leftText", getString(R.string.account_set_cache));
            // centerText shows the size of the image cache folder. CacheClearTask later deletes
            // the path stored under fileUrl and sets this text to "0M".
            cleanCacheItem.put("centerText", FileDeleter.getCacheSize(FileHelper.getImageDir(this).getPath()));
            cleanCacheItem.put("rightText", getString(R.string.account_set_clean));
            cleanCacheItem.put("itemId", SettingItemHolder.ITEM_CLEAN_CACHE);
            cleanCacheItem.put("fileUrl", FileHelper.getImageDir(this).getPath());
            cleanCacheItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            socialItemHeader.put("title", getString(R.string.account_bind_social_account));
            socialItemHeader.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_HEADER);

            fbItem.put("leftText", getString(R.string.facebook));
            // th_type 1 is read as Facebook, 2 as WeChat and 3 as Google. onActivityResult sends
            // the same codes when binding. Only one provider can be marked bound at a time.
            fbItem.put("rightText", userItem.optInt("th_type") == 1 ? getString(R.string.th_bind_ture) : getString(R.string.th_bind_false));
            fbItem.put("isbind", userItem.optInt("th_type") == 1 ? true : false);
            facebookBound = userItem.optInt("th_type") == 1 ? true : false;
            fbItem.put("itemId", SettingItemHolder.ITEM_FACEBOOK);
            fbItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            wxItem.put("leftText", getString(R.string.wechat));
            wxItem.put("rightText", userItem.optInt("th_type") == 2 ? getString(R.string.th_bind_ture) : getString(R.string.th_bind_false));
            wxItem.put("isbind", userItem.optInt("th_type") == 2 ? true : false);
            wechatBound = userItem.optInt("th_type") == 2 ? true : false;
            wxItem.put("itemId", SettingItemHolder.ITEM_WECHAT);
            wxItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            googleItem.put("leftText", "Google+");
            googleItem.put("rightText", userItem.optInt("th_type") == 3 ? getString(R.string.th_bind_ture) : getString(R.string.th_bind_false));
            googleItem.put("isbind", userItem.optInt("th_type") == 3 ? true : false);
            googleBound = userItem.optInt("th_type") == 3 ? true : false;
            googleItem.put("itemId", SettingItemHolder.ITEM_GOOGLE);
            googleItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            // In the daily row, isOpen is the inverse of isCloseDaily. The switch shows checked
            // when daily messages are open.
            DailyConfig dailyConfig = UserSession.getInstance(activityContext).getDailyConfig();
            commonPushItem.put("leftText", getString(R.string.account_set_commony));
            commonPushItem.put("rightText", dailyConfig.isCloseDaily() ? getString(R.string.account_set_open) : getString(R.string.account_set_close));
            commonPushItem.put("isOpen", !dailyConfig.isCloseDaily());
            commonPushItem.put("itemId", SettingItemHolder.ITEM_COMMON_PUSH);
            commonPushItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            // A push setting of 1 means on and 2 means off, the same encoding used in
            // onTaskResult.
            int pushSetting = UserSession.getInstance(this).getPushSetting();
            pushItem.put("leftText", getString(R.string.community_push_isaccept));
            pushItem.put("rightText", dailyConfig.isCloseDaily() ? getString(R.string.account_set_open) : getString(R.string.account_set_close));
            pushItem.put("isOpen", pushSetting == 1);
            pushItem.put("itemId", SettingItemHolder.ITEM_PUSH_STATUS);
            pushItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            // IM push switch (1=開, 2=關)
            int imPushStatus = UserSession.getInstance(this).getImPushStatus();
            // The IM push switch is checked only for status 1, and any other value shows as off.
            imPushItem.put("leftText", getString(R.string.im_push));
            imPushItem.put("rightText", getString(imPushStatus == 1 ? R.string.account_set_open : R.string.account_set_close));
            imPushItem.put("isOpen", imPushStatus == 1);
            imPushItem.put("itemId", SettingItemHolder.ITEM_IM_PUSH);
            imPushItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            // IM share switch (click navigates to detail page)
            imShareSwitchItem.put("leftText", getString(R.string.account_share_swtich));
            imShareSwitchItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            imShareSwitchItem.put("itemId", SettingItemHolder.ITEM_IM_SHARE_SWITCH);

            // IM switch (click navigates to detail page)
            imSwitchItem.put("leftText", getString(R.string.account_im_switch));
            imSwitchItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            imSwitchItem.put("itemId", SettingItemHolder.ITEM_IM_SWITCH);

            otherItem.put("title", getString(R.string.account_set_other));
            otherItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_HEADER);

            helpItem.put("leftText", getString(R.string.account_set_help));
            helpItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            versionItem.put("leftText", getString(R.string.account_set_version));
            versionItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            scoreItem.put("leftText", getString(R.string.account_set_score));
            scoreItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            shareItem.put("leftText", getString(R.string.account_set_share_calberio));
            shareItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);

            moreItem.put("title", getString(R.string.account_more_function));
            moreItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_HEADER);

            exportReportItem.put("leftText", getString(R.string.account_export_report));
            exportReportItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            exportReportItem.put("itemId", SettingItemHolder.ITEM_EXPORT_REPORT);

            verifyItem.put("leftText", getString(R.string.account_export_verify));
            verifyItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            verifyItem.put("itemId", SettingItemHolder.ITEM_VERIFY_SET);

            feedbackItem.put("leftText", getString(R.string.account_help_feedback));
            feedbackItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            feedbackItem.put("itemId", SettingItemHolder.ITEM_FEEDBACK);

            useStatementItem.put("leftText", getString(R.string.account_set_use_desc));
            useStatementItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            useStatementItem.put("itemId", SettingItemHolder.ITEM_USE_DESC);

            questionItem.put("leftText", getString(R.string.account_set_question_report));
            questionItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            questionItem.put("itemId", SettingItemHolder.ITEM_QUESTION_REPORT);

            useMsgItem.put("leftText", getString(R.string.account_set_use_msg));
            useMsgItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            useMsgItem.put("itemId", SettingItemHolder.ITEM_USE_MSG);

            reportItem.put("leftText", getString(R.string.calberio_report_statement));
            reportItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            reportItem.put("itemId", SettingItemHolder.ITEM_REPORT_STATEMENT);
            versionItemHeader.put("title", getString(R.string.account_version_msg));
            versionItemHeader.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_HEADER);
            versionInfoItem.put(SettingItemHolder.KEY_ITEM_TYPE, SettingItemHolder.TYPE_ITEM);
            versionInfoItem.put("itemId", SettingItemHolder.ITEM_VERSION_INFO);
            // The version text is the version name, a dot, the version code and the letter "u".
            // For example, name "3.2" and code 57 give "3.2.57u", which is shown after the server
            // label.
            String version = AndroidUtils.getVersionName(this) + "." + AndroidUtils.getVersionCode(this) + "u";
            String type = "";
            // In test mode the label follows the stored server type: 1 and 2 pick their own
            // labels, and 3 or any other value picks the same label as normal builds.
            if (UserSession.isTestMode()) {
                int ver = AppPrefsCache.getAppTypeVersion(activityContext);
                switch (ver) {
                    case 1:
                        type = getString(R.string.account_test_version);
                        break;
                    case 2:
                        type = getString(R.string.account_uat_version);
                        break;
                    case 3:
                        type = getString(R.string.account_momal_version);
                        break;
                    default:
                        type = getString(R.string.account_momal_version);
                        break;
                }
            } else {
                type = getString(R.string.account_momal_version);
            }
            versionInfoItem.put("centerText", type + version);
            versionInfoItem.put("leftText", getString(R.string.account_version_info));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list order after the user and button rows is: settings header, language, area,
        // optional IM rows, cache, more-functions header, verification, social header with
        // providers, other header, then the information rows and the version row last.
        menuItems.put(settingItem);
        menuItems.put(languageItem);
        menuItems.put(areaItem);
        // IM rows appear only when the session reports IM.
        if (UserSession.getInstance(activityContext).hasIm()) {
            menuItems.put(imPushItem);
        }
        if (userRole == 3 && UserSession.getInstance(activityContext).hasIm()) {
            menuItems.put(imSwitchItem);
        }
        menuItems.put(cleanCacheItem);
        menuItems.put(moreItem);
        menuItems.put(verifyItem);
        // User type 2 gets the social header with only the Google row. Other types also get the
        // WeChat row.
        if(UserSession.getInstance(this).getUserType() != 2) {
            menuItems.put(socialItemHeader);
            menuItems.put(wxItem);
            menuItems.put(googleItem);
        } else {
            menuItems.put(socialItemHeader);
            menuItems.put(googleItem);
        }

        menuItems.put(otherItem);
        menuItems.put(feedbackItem);
        menuItems.put(useMsgItem);
        menuItems.put(reportItem);
        menuItems.put(versionInfoItem);
    }

    /**
     * Routes results from other screens by request code: social login (222), QR scan (1005),
     * language choice (10031), account switch (10032) and several codes that only need the rows
     * rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int type = -1;
        // For request 222, a RESULT_OK result is expected to carry a ShareUserInfo under
        // "userInfo". Any other result only closes the loading dialog shown when the social row
        // was tapped.
        if(requestCode == 222)
        {
            if(resultCode == RESULT_OK)
            {
                ShareUserInfo userInfo = (ShareUserInfo) data.getSerializableExtra("userInfo");
                if(userInfo != null)
                {
                    String token = "";
                    // The platform name is first mapped to a local index: Wechat 0, Facebook 1,
                    // Google 2, and -1 for anything else.
                    switch (userInfo.getPlatform()){
                        case "Wechat":
                            type = 0;
                            break;
                        case "Facebook":
                            type = 1;
                            break;
                        case "Google":
                            type = 2;
                            break;
                        default:
                            type = -1;
                            break;
                    }
                    String th_type;
                    // The local index is then turned into the server's th_type: WeChat "2",
                    // Facebook "1", Google "3". These match the codes refreshMenu reads. An
                    // unknown platform sends empty token and type.
                    switch (type){
                        case 0:
                            token = userInfo.getUid();
                            th_type = "2";
                            break;
                        case 1:
                            token = userInfo.getUid();
                            th_type = "1";
                            break;
                        case 2:
                            token = userInfo.getUid();
                            th_type = "3";
                            break;
                        default:
                            token = "";
                            th_type = "";
                            break;
                    }
                    String encodedToken = "";
                    try {
                        // The uid is sent as its MD5 hash. If hashing throws, the empty string is
                        // sent.
                        encodedToken = StringUtils.md5(token);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // socialBindType was set when the row was tapped, so the same request binds or
                    // unbinds depending on the row's state at that time.
                    HashMap<String, Object> params = UserSession.buildBindAccountParams(th_type, encodedToken, socialBindType, null, null, false, null);
                    // 回傳手機區號
                    if(!(TextUtils.isEmpty(new AppPrefsCache().getLastUser(this).phoneCode))){
                        params.put("params_phone_code", new AppPrefsCache().getLastUser(this).phoneCode);
                    }
                    // The reply returns to onTaskResult as TaskType_Bind_Account_th_user.
                    UserSession.getInstance(this).executeTask(params, this);
                }
            }
            else {
                // A cancelled or failed login only closes the loading dialog. No bind request is
                // sent.
                removeDialog(DIALOG_LOADING);
            }
        } else if(requestCode == 1005) {
            // The scanned text must be longer than 12 characters. The first 12 characters are cut
            // off, and the rest is passed on as qr_code. For example, a 20-character result passes
            // its last 8 characters.
            if(data != null && data.getExtras() != null){
                String result = data.getExtras().getString("result");
                System.out.println("===qr code > " + result);
                if(result != null && result.length() > 12) {
                    result = result.substring(12, result.length());
                    Intent intent = new Intent(this, BindParentActivity.class);
                    intent.putExtra("qr_code", result);
                    startActivity(intent);
                }
            }
        }
        else if(requestCode == 10031)
        {
            // The chosen language code is saved only when the picker returns RESULT_OK.
            if(resultCode == RESULT_OK)
            {
                // 选择新语言
                changeLanguage(data.getStringExtra("lang_code"));
            }
        }
        else if(requestCode == 10032)
        {
            // After an account switch the current user is logged out. The logout branch of
            // onTaskResult then clears the session and opens the login screen.
            if(resultCode == RESULT_OK)
            {
                // 切换用户
                showLoadingDialog(DIALOG_LOADING_FINISH);
                UserSession.getInstance(this).executeTask(UserSession.buildUserLogoutParams(), this);
            }
        }
        else if(requestCode == 10020)
        {
            // Codes 10020, 10018 and 10033 (the area picker) only rebuild the rows from the
            // session.
            refreshMenu();
            menuAdapter.notifyDataSetChanged();
        }
        else if(requestCode == 10018)
        {
            refreshMenu();
            System.out.println("======= update avatar ");
            if(menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
        else if(requestCode == 10033)
        {
            refreshMenu();
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is built before the layout and adapter exist. initView then creates the adapter
        // over the ready menuItems.
        refreshMenu();
        setContentView(R.layout.activity_acount_set);
        initView();
        // Asks about notifications on every creation of this screen when they are disabled.
        checkNotificationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CalberioApp)getApplication()).removeActivity(this);
    }

    /**
     * Reacts to profile updates sent over the event bus while the screen is alive.
     */
    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch ((EventType)msg.type) {
            // Avatar and user-info changes rebuild the whole menu. The null check covers events
            // that arrive before initView.
            case Event_Update_Avater:
            case Event_Update_UserInfo: {
                refreshMenu();
                if (menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
                break;
            }
            // A name change patches the first row in place instead of rebuilding. It applies only
            // when that row is the user row and the user type is not 2.
            case Event_Update_User_Name: {
                if (UserSession.getInstance(this).getUserType() != 2 && menuItems != null && menuItems.length() > 0) {
                    // The user item is the first entry of the menu
                    JSONObject jsonObject = menuItems.optJSONObject(0);
                    if (jsonObject.optInt(SettingItemHolder.KEY_ITEM_TYPE) == SettingItemHolder.TYPE_USER) {
                        try {
                            // bindItem displays this "name" field only for identify 5. Other
                            // identities show name_zh or name_en.
                            jsonObject.put("name", msg.extra.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    menuAdapter.notifyDataSetChanged();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks for confirmation, then sends the same logout request as the logout button in the menu.
     */
    public void onRightTextClick(View view)
    {
        // 退出
        CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.logout_confirm));
        // The listener given to setCancelListener sends the logout request. The dialog's other
        // button does nothing here.
        customerMsgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
            @Override
            public void onClick() {
                showLoadingDialog(DIALOG_LOADING_FINISH);
                UserSession.getInstance(AccountSetActivity.this).executeTask(UserSession.buildUserLogoutParams(), AccountSetActivity.this);
            }
        });
        customerMsgDialog.showCentered();
    }

    /**
     * Shows a prompt only when notifications are disabled for the app. The confirm action depends
     * on the platform level, and the cancel action does nothing.
     */
    public void checkNotificationPermission() {

        if (!UserSession.isNotificationsEnabled(this)) {

            showMsgDialog(getString(R.string.system_push_close_tip), () -> {
                // Below API 33 there is no runtime notification permission, so the user is sent
                // straight to the settings page.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    openNotificationSettings();
                } else {
                    // From API 33 the POST_NOTIFICATIONS permission is requested first. A grant
                    // needs no further step.
                    XXPermissions.with(activityContext)
                            .permission(Permission.POST_NOTIFICATIONS)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(@NonNull List<String> permissions, boolean all) {
                                }

                                @Override
                                public void onDenied(@NonNull List<String> permissions, boolean never) {
                                    OnPermissionCallback.super.onDenied(permissions, never);
                                    // When the request is denied, the settings page is opened so
                                    // the user can enable notifications there.
                                    openNotificationSettings();

                                }
                            });
                }
            }, AccountSetActivity::doNothing);
        }
    }

    /**
     * Empty callback used as the cancel action of the notification prompt.
     */
    private static void doNothing() {
    }


    /**
     * Deletes the image cache on a background thread and updates the cache row when done. The
     * caller shows DIALOG_LOADING_FINISH before starting it, and onPostExecute removes it.
     */
    class CacheClearTask extends AsyncTask<String, Object, Object>
    {

        JSONObject item;
        /**
         * item is the cache row's JSON object from menuItems, so changing it changes what the row
         * shows.
         */
        public CacheClearTask(JSONObject item)
        {
            this.item = item;
        }

        @Override
        protected Object doInBackground(String... params) {
            // Only the first path is used, and only if it still exists on disk.
            if(params != null && params.length > 0)
            {
                if(new File(params[0]).exists()) {
                    FileDeleter.deleteFile(params[0]);
                }
            }

            // Glide's disk cache has to be cleared off the main thread, which is why it runs here.
            Glide.get(AccountSetActivity.this).clearDiskCache();
            return null;
        }

        /**
         * Runs on the main thread, where Glide's memory cache can be cleared and the list updated.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // Sets the size text to "0M" without measuring the folder again.
                item.put("centerText", "0M");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Glide.get(AccountSetActivity.this).clearMemory();

            removeDialog(DIALOG_LOADING_FINISH);
            menuAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Holder for every menu row type. bindItem fills the row from its JSON entry and sets the
     * click actions.
     */
    class SettingItemHolder extends ViewHolder{
        /**
         * JSON key holding the row's view type. Its value must be one of the TYPE_ constants,
         * which must stay below getViewTypeCount.
         */
        public static final String KEY_ITEM_TYPE = "item_type";
        /**
         * View types 1 to 4. Type 0 is left for positions that have no entry.
         */
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_USER = 2;
        public static final int TYPE_ITEM = 3;
        public static final int TYPE_BUTTON = 4;
        /**
         * itemId values that bindItem uses to pick the row's controls and click action. They must
         * stay distinct from each other.
         */
        public static final int ITEM_CLEAN_CACHE = 101;
        public static final int ITEM_USE_MSG = 102;
        public static final int ITEM_REPORT_STATEMENT = 1021;
        public static final int ITEM_QUESTION_REPORT = 103;
        public static final int ITEM_USE_DESC = 104;
        public static final int ITEM_VERSION_INFO = 105;
        public static final int ITEM_COMMON_PUSH = 106;
        public static final int ITEM_FACEBOOK = 107;
        public static final int ITEM_WECHAT = 108;
        public static final int ITEM_GOOGLE = 109;
        public static final int ITEM_LANG_1 = 110;
        public static final int ITEM_LANG_2 = 111;
        public static final int ITEM_LANG_3 = 112;
        public static final int ITEM_LANGUAGE = 113;
        public static final int ITEM_FEEDBACK = 114;
        public static final int ITEM_EXPORT_REPORT = 115;
        public static final int ITEM_AREA = 116;
        public static final int ITEM_PUSH_STATUS = 117;
        public static final int ITEM_VERIFY_SET = 118;
        public static final int ITEM_IM_PUSH = 119;
        public static final int ITEM_IM_SHARE_SWITCH = 120;
        public static final int ITEM_IM_SWITCH = 121;

        public SettingItemHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * Resets and refills a recycled row from its JSON entry, based on its type. Entries with
         * no item are skipped.
         */
        public void bindItem(int position, JSONObject item, boolean needLine)
        {
            if(item == null)
            {
                return;
            }
            int type = item.optInt(SettingItemHolder.KEY_ITEM_TYPE);

            // Removing the old listener first keeps a recycled view from keeping the click action
            // of its previous row.
            itemView.setOnClickListener(null);
            switch (type){
                case TYPE_HEADER:
                    ((TextView) itemView.findViewById(R.id.title)).setText(item.optString("title"));
                    break;
                // User rows show the name, role, avatar and a QR button when identify is present.
                // Without it, the row shows the prompt to add a child.
                case TYPE_USER:
                    itemView.findViewById(R.id.line).setVisibility(needLine ? View.VISIBLE : View.INVISIBLE);
                    TextView username = itemView.findViewById(R.id.name);
                    TextView school = itemView.findViewById(R.id.school);
                    ImageView userheader = itemView.findViewById(R.id.user_header);
                    // refreshMenu always adds identify to the user entry, so the other branch only
                    // runs for entries made elsewhere.
                    if (item.has("identify")) {
                        itemView.findViewById(R.id.school).setVisibility(View.VISIBLE);
                        ImageLoaderHelper.displayByType(item.optString("head_img"), userheader, 3);
                        int identify = item.optInt("identify");
                        // Chinese locales use name_zh. Other locales use name_en, or name_zh when
                        // name_en is empty. For example, name_en "" and name_zh "X" show "X".
                        String nameStr = (UserSession.isChineseLocale(context)) ? item.optString("name_zh") : ((item.optString("name_en").equalsIgnoreCase("")) ? item.optString("name_zh") : item.optString("name_en"));
                        // identify 1 shows the teacher label, 2 shows the name with the class and
                        // the school name, 3 shows the parent label, and 5 shows "name" with the
                        // visitor label.
                        switch (identify) {
                            case 1:
                                username.setText(nameStr);
                                school.setText(getString(R.string.account_set_teacher));
                                break;
                            case 2:
                                username.setText(nameStr + " - " + item.optString("class_name"));
                                school.setText(item.optString("school_name"));
                                break;
                            case 3:
                                username.setText(nameStr);
                                school.setText(getString(R.string.identify_parent));
                                break;
                            case 5:
                                username.setText(item.optString("name"));
                                school.setText(getString(R.string.user_type_visitor));
                                break;
                        }
                        username.setTextColor(Color.parseColor("#2A2A2A"));
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                        itemView.findViewById(R.id.qrcode_img).setVisibility(View.VISIBLE);
                        itemView.findViewById(R.id.qrcode_img).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(context, AccountQrCodeActivity.class));
                            }
                        });
                    } else {
                        school.setVisibility(View.GONE);
                        itemView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                        userheader.setImageResource(R.drawable.listadd_user);
                        username.setText(getString(R.string.account_set_link_child));
                        username.setTextColor(Color.parseColor("#67A7F1"));
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    }

                    // For user type 3 the account screen opens for the row's userid. Otherwise it
                    // opens for the session user.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AccountSetActivity.this, MyAccountActivity.class);
                            if(UserSession.getInstance(AccountSetActivity.this).getUserType() == 3){
                                intent.putExtra("userid", item.optInt("userid"));
                            } else {
                                intent.putExtra("userid", UserSession.getInstance(AccountSetActivity.this).getUserId());
                            }
                            startActivity(intent);
                        }
                    });
                    break;
                // Every optional widget is hidden or reset first, then shown again only for the
                // itemIds that need it, because views are shared between rows of this type.
                case TYPE_ITEM:
                    itemView.findViewById(R.id.line).setVisibility(needLine ? View.VISIBLE : View.INVISIBLE);
                    ((TextView) itemView.findViewById(R.id.left_text)).setTextColor(Color.parseColor("#777777"));

                    itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_edit_text).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                    itemView.findViewById(R.id.user_header).setVisibility(View.GONE);
                    ((TextView) itemView.findViewById(R.id.right_text)).setTextColor(Color.parseColor("#5F9DE6"));
                    ((TextView) itemView.findViewById(R.id.right_text)).setText(item.optString("rightText"));
                    ((TextView) itemView.findViewById(R.id.left_text)).setText(item.optString("leftText"));
                    ((TextView) itemView.findViewById(R.id.center_text)).setText(item.optString("centerText"));
                    // The push switches below only display state and are disabled, so taps fall
                    // through to the row's listener, which sends the request.
                    SwitchButton switchBtn = itemView.findViewById(R.id.switchview);
                    switchBtn.setVisibility(View.GONE);
                    final SwitchButton finalSwitchBtn = switchBtn;
                    // 常用訊息开关
                    if (item.optInt("itemId") == ITEM_COMMON_PUSH) {
                        itemView.findViewById(R.id.right_text).setVisibility(View.GONE);
                        switchBtn.setVisibility(View.VISIBLE);
                        switchBtn.setChecked(item.optBoolean("isOpen"));
                        switchBtn.setEnabled(false);
                    }
                    // 园圈开关
                    if (item.optInt("itemId") == ITEM_PUSH_STATUS) {
                        switchBtn.setEnabled(true);
                        itemView.findViewById(R.id.right_text).setVisibility(View.GONE);
                        switchBtn.setVisibility(View.VISIBLE);
                        switchBtn.setChecked(item.optBoolean("isOpen"));
                        switchBtn.setEnabled(false);
                    }
                    // IM push switch
                    if (item.optInt("itemId") == ITEM_IM_PUSH) {
                        switchBtn.setEnabled(true);
                        itemView.findViewById(R.id.right_text).setVisibility(View.GONE);
                        switchBtn.setVisibility(View.VISIBLE);
                        switchBtn.setChecked(item.optBoolean("isOpen"));
                        switchBtn.setEnabled(false);
                    }
                    // The single-language items show a check for the entry with opt 1 instead of
                    // an arrow.
                    if (item.optInt("itemId") == ITEM_LANG_1 || item.optInt("itemId") == ITEM_LANG_2 || item.optInt("itemId") == ITEM_LANG_3) {
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                        if(item.optInt("opt") == 1)
                        {
                            itemView.findViewById(R.id.language_check).setVisibility(View.VISIBLE);
                        }
                        else {
                            itemView.findViewById(R.id.language_check).setVisibility(View.GONE);
                        }

                    } else {
                        // Other rows get an arrow only when they have no rightText. For example,
                        // the cache row has rightText and shows no arrow.
                        itemView.findViewById(R.id.right_arrow).setVisibility(item.has("rightText") ? View.GONE : View.VISIBLE);
                        itemView.findViewById(R.id.language_check).setVisibility(View.GONE);
                    }
                    // Language and area rows keep their arrow and show grey right text with a 22dp
                    // end margin, so the text sits beside the arrow.
                    if (item.optInt("itemId") == ITEM_LANGUAGE || item.optInt("itemId") == ITEM_AREA) {
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                        TextView ridght_txt = itemView.findViewById(R.id.right_text);
                        ridght_txt.setVisibility(View.VISIBLE);
                        ViewGroup.MarginLayoutParams marginLayoutParams = (RelativeLayout.LayoutParams) ridght_txt.getLayoutParams();
                        marginLayoutParams.setMargins(0, 0, DensityUtils.dipToPx(AccountSetActivity.this, 22), 0);
                        ridght_txt.setLayoutParams(marginLayoutParams);
                        ridght_txt.setTextColor(Color.parseColor("#D8D8D8"));
                        ridght_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    }
                    if (item.optInt("itemId") == ITEM_VERSION_INFO) {
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    }
                    // One listener per row, chosen by itemId. Rows without an itemId, or with one
                    // not listed, do nothing on click.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            // The information rows open a web page titled with the row's left
                            // text. The statement and terms rows pick the Chinese or English
                            // address from the locale.
                            switch (item.optInt("itemId")) {
                                case ITEM_USE_DESC: // 使用说明
                                    intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtra("url", "http://www.app.example/help/");
                                    intent.putExtra("title", item.optString("leftText"));
                                    startActivity(intent);
                                    break;
                                case ITEM_REPORT_STATEMENT: // 声明书
                                    intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtra("url", UserSession.isChineseLocale(context) ? AppConfig.stateUrl : AppConfig.stateEnUrl);
                                    intent.putExtra("title", item.optString("leftText"));
                                    startActivity(intent);
                                    break;
                                case ITEM_QUESTION_REPORT: // 应用问题反馈
                                    intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtra("url", "https://social.example/app-page");
                                    intent.putExtra("title", item.optString("leftText"));
                                    startActivity(intent);
                                    break;
                                case ITEM_USE_MSG: // 使用条款
                                    intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtra("url", UserSession.isChineseLocale(context) ? AppConfig.systemUrl : AppConfig.systemEnUrl);
                                    intent.putExtra("title", item.optString("leftText"));
                                    startActivity(intent);
                                    break;
                                // Version taps count toward the server picker only in test mode.
                                case ITEM_VERSION_INFO:
                                    if (UserSession.isTestMode()) {
                                        recordClickAndCheck();
                                    }
                                    break;
                                case ITEM_FEEDBACK: // 帮助反馈
                                    intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtra("url", AppConfig.helpPageUrl);
                                    intent.putExtra("title", item.optString("leftText"));
                                    startActivity(intent);
                                    break;
                                case ITEM_VERIFY_SET:
                                    startActivity(new android.content.Intent(AccountSetActivity.this, VerifySetActivity.class));
                                    break;
                                case ITEM_EXPORT_REPORT:
                                    intent = new Intent(context, ExportReportActivity.class);
                                    intent.putExtra("url", AppConfig.growingRemitUrl);
                                    intent.putExtra("title", item.optString("leftText"));
                                    startActivity(intent);
                                    break;
                                case ITEM_AREA: // 地区
                                    startActivityForResult(new Intent(AccountSetActivity.this, SelectAreaActivity.class), 10033);

                                    break;
                                // Clearing asks for confirmation first. The task receives the
                                // folder path stored in fileUrl and updates this same row object.
                                case ITEM_CLEAN_CACHE:
                                    showMsgDialog(context.getString(R.string.account_set_clean_confirm), new MsgDialog.ConfirmCallback() {
                                        @Override
                                        public void onClick() {
                                            showLoadingDialog(DIALOG_LOADING_FINISH);
                                            new CacheClearTask(item).execute(item.optString("fileUrl"));
                                        }
                                    }, new MsgDialog.CancelCallback() {
                                        @Override
                                        public void onClick() {
                                        }
                                    });
                                    break;
                                // Sends the current daily state: isOpen true means daily is open
                                // and is being closed. The result is handled by
                                // TaskType_GetDailySetting, which also syncs the community push
                                // setting.
                                case ITEM_COMMON_PUSH:
                                    final boolean isOpen = !UserSession.getInstance(context).getDailyConfig().isCloseDaily();
                                    // Closing daily while community push is on turns push off as
                                    // well, so a warning is shown before the request is sent.
                                    if (isOpen && UserSession.getInstance(context).getPushSetting() == 1) {
                                        showMsgDialog(getString(R.string.account_push_tip2), new MsgDialog.ConfirmCallback() {
                                            @Override
                                            public void onClick() {
                                                showLoadingDialog(DIALOG_LOADING);
                                                UserSession.getInstance(context).executeTask(UserSession.buildDailySettingParams(isOpen), AccountSetActivity.this);
                                                finalSwitchBtn.setEnabled(true);
                                            }
                                        }, new MsgDialog.CancelCallback() {
                                            @Override
                                            public void onClick() {
                                            }
                                        });
                                    } else {
                                        showLoadingDialog(DIALOG_LOADING);
                                        UserSession.getInstance(context).executeTask(UserSession.buildDailySettingParams(isOpen), AccountSetActivity.this);
                                        finalSwitchBtn.setEnabled(true);
                                    }
                                    break;
                                // Turning community push on is refused while daily messages are
                                // closed. Any other tap requests the opposite value.
                                case ITEM_PUSH_STATUS:
                                    int pushSetting = UserSession.getInstance(context).getPushSetting();
                                    DailyConfig dailyConfig = UserSession.getInstance(context).getDailyConfig();
                                    if (dailyConfig.isCloseDaily() && pushSetting == 2) {
                                        showSimpleMessage(getString(R.string.account_push_tip1));
                                    } else {
                                        showLoadingDialog(DIALOG_LOADING);
                                        // For example, setting 1 sends 2. The result branch then
                                        // flips the cached setting from 1 to 2.
                                        int curPushSetting = pushSetting == 1? 2 : 1;
                                        UserSession.getInstance(context).executeTask(UserSession.buildPushStatusParams(curPushSetting), AccountSetActivity.this);
                                        finalSwitchBtn.setEnabled(true);
                                    }
                                    break;
                                // A provider can only be bound or unbound when neither of the
                                // other two is bound. Otherwise a tip is shown.
                                case ITEM_FACEBOOK:
                                    String msg = "";
                                    if (wechatBound || googleBound) {
                                        msg = context.getString(R.string.th_bing_tips4);
                                        showSimpleMessage(msg);
                                    } else {
                                        showLoadingDialog(DIALOG_LOADING);
                                        // isbind decides between bind ("1") and unbind ("2"). The
                                        // login result then comes back through onActivityResult
                                        // with request code 222.
                                        socialBindType = item.optBoolean("isbind") ? "2" : "1";
                                        ShareHelper.login(context, "Facebook");
                                    }
                                    break;
                                case ITEM_WECHAT:
                                    msg = "";
                                    if (facebookBound || googleBound) {
                                        msg = context.getString(R.string.th_bing_tips4);
                                        showSimpleMessage(msg);
                                    } else {
                                        showLoadingDialog(DIALOG_LOADING);
                                        socialBindType = item.optBoolean("isbind") ? "2" : "1";
                                        ShareHelper.login(context, "Wechat");
                                    }
                                    break;
                                case ITEM_GOOGLE:
                                    msg = "";
                                    if (wechatBound || facebookBound) {
                                        msg = context.getString(R.string.th_bing_tips4);
                                        showSimpleMessage(msg);
                                    } else {
                                        showLoadingDialog(DIALOG_LOADING);
                                        socialBindType = item.optBoolean("isbind") ? "2" : "1";
                                        ShareHelper.login(context, "Google");
                                    }
                                    break;
                                // The language picker returns its choice under request code 10031.
                                case ITEM_LANGUAGE:
                                    Intent it = new Intent(AccountSetActivity.this, ChooseLangActivity.class);
                                    startActivityForResult(it, 10031);
                                    break;
                                // These rows save their own lang_code right away and then open the
                                // picker as well.
                                case ITEM_LANG_1:
                                case ITEM_LANG_2:
                                case ITEM_LANG_3:
                                    changeLanguage(item.optString("lang_code"));
                                    startActivityForResult(new Intent(AccountSetActivity.this, ChooseLangActivity.class), 10031);
                                    break;
                                case ITEM_IM_PUSH:
                                    int imPushStatus = UserSession.getInstance(context).getImPushStatus();
                                    showLoadingDialog(DIALOG_LOADING);
                                    // The new status is the opposite of the cached one and is sent
                                    // with the session token. The result branch flips the cached
                                    // value the same way.
                                    int newPushStatus = imPushStatus == 1 ? 2 : 1;
                                    UserSession.getInstance(context).executeTask(
                                            UserSession.buildImPushStatusParams(newPushStatus,
                                                    UserSession.getInstance(context).getToken()),
                                            AccountSetActivity.this);
                                    finalSwitchBtn.setEnabled(true);
                                    break;
                                case ITEM_IM_SHARE_SWITCH:
                                    startActivity(ShareImSwitchActivity.createIntent(context, ShareImSwitchActivity.PAGE_TYPE_SHARE));
                                    break;
                                case ITEM_IM_SWITCH:
                                    startActivity(ShareImSwitchActivity.createIntent(context, ShareImSwitchActivity.PAGE_TYPE_IM));
                                    break;
                            }
                        }
                    });
                    break;
                // The button row has three separate actions: account management, account switching
                // and logout.
                case TYPE_BUTTON: {
                    // 账户管理
                    itemView.findViewById(R.id.account_setting_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AccountSetActivity.this, MyAccountActivity.class);
                            if(UserSession.getInstance(AccountSetActivity.this).getUserType() == 3){
                                intent.putExtra("userid", item.optInt("userid"));
                            } else {
                                intent.putExtra("userid", UserSession.getInstance(AccountSetActivity.this).getUserId());
                            }
                            startActivity(intent);
                        }
                    });
                    // 切换用户
                    itemView.findViewById(R.id.account_switch_layout).setOnClickListener(new View.OnClickListener() {
                        // The switch screen reports back under 10032, and onActivityResult then
                        // logs the current user out.
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent(AccountSetActivity.this, AccountSwitchActivity.class);
                            startActivityForResult(it, 10032);
                        }
                    });
                    // Same confirmation and logout request as onRightTextClick.
                    itemView.findViewById(R.id.account_logout_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 退出
                            CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(AccountSetActivity.this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.logout_confirm));
                            customerMsgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                                @Override
                                public void onClick() {
                                    showLoadingDialog(DIALOG_LOADING_FINISH);
                                    UserSession.getInstance(AccountSetActivity.this).executeTask(UserSession.buildUserLogoutParams(), AccountSetActivity.this);
                                }
                            });
                            customerMsgDialog.showCentered();
                        }
                    });
                    break;
                }
            }
        }
    }
}
