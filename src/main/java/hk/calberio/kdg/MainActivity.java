/*
 * Runs the app's main tabbed screen and switches it between two modes. School mode builds its tabs
 * from the "tabbars" list in the saved user info's app_config. Community mode has five fixed tabs,
 * and its middle slot is a special button with no fragment. onCreate picks the mode from userRole
 * and fills the inherited fragments, titles and icon lists, and in school mode also tabCodes;
 * setupTabs then binds them to the TabBarView, and selectDefaultTab picks the first tab. Each mode
 * switch clears fragments and loadedIndexes and rebuilds the bar, while server replies arrive in
 * onTaskResult and bus events in onEventMainThread.
 */
package hk.calberio.kdg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.tencent.qcloud.tuicore.CenterConfig;
import com.tencent.qcloud.tuikit.tuichat.component.face.FaceManager;
import com.prirario.widget.TabBarView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.account.ProfileFragment;
import hk.calberio.kdg.agenda.AgendaFragment;
import hk.calberio.kdg.bean.DailyConfig;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.campaign.TeachRoomActivity2;
import hk.calberio.kdg.community.CommunityServiceFragment;
import hk.calberio.kdg.community.RecommendFragment;
import hk.calberio.kdg.community.merchants.CommunityMineFragment;
import hk.calberio.kdg.daily.DailyInterestSelectActivity;
import hk.calberio.kdg.daily.VisitorDailySocialFragment;
import hk.calberio.kdg.diary.DiaryListFragment;
import hk.calberio.kdg.belvaria.fragment.BelvaRiaFragment;
import hk.calberio.kdg.message.GroupsFragment;
import hk.calberio.kdg.message.InstantMessageFragment;
import hk.calberio.kdg.message.NoticeTabFragment;
import hk.calberio.kdg.tim.ConversationRecordDetailActivity;
import hk.calberio.kdg.tim.IMUserListActivity;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.calberio.kdg.widget.dialog.AdvertiseDialog;
import hk.calberio.kdg.widget.dialog.AwardDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.DialogHelper;
import hk.beldelix.Logger;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.FullScreenDialog;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabFragmentActivity {

    /**
     * Set by the first-push dialog and sent to the server. When the TaskType_Update_Push_Status
     * reply arrives, it is stored as the push setting, 1 for on and 2 for anything else.
     */
    private int pushStatus;//1开启推送   2关闭推送
    public static final int TAB_POSITION_0 = 0;
    public static final int TAB_POSITION_1 = 1;
    public static final int TAB_POSITION_3 = 3;
    public static final int TAB_POSITION_4 = 4;
    /**
     * These four hold the same values as the constants above. The click handler and onTabSelected
     * use them, with TAB_POSITION_4, for community-mode positions.
     */
    public static final int TAB_POSITION_ZERO_ALT = 0;
    public static final int TAB_POSITION_ONE_ALT = 1;
    public static final int TAB_POSITION_TWO_ALT = 2;
    public static final int TAB_POSITION_THREE_ALT = 3;

    /**
     * A position no tab bar reaches. setSpecialTabClick attaches no listener while specialPosition
     * holds it, and school mode starts with this value.
     */
    private static final int NO_SPECIAL_POSITION = 9999999;
    /**
     * The tab that switchToCommunityMode opens. It is reset to 0 right after use, so a later
     * switch opens the first tab unless a caller sets it again.
     */
    private int savedPosition = 0;
    private int specialPosition = NO_SPECIAL_POSITION;
    /**
     * Index into the school-mode tabs and tabCodes. switchToSchoolMode reselects it, so coming
     * back from community mode returns to the last school tab.
     */
    private int currentTab = 0;
    private int userId;
    /**
     * A boxed flag that is unboxed in every condition. setupCommunityTabs sets it and
     * buildTabsFromConfig clears it, so it always matches the tab set that was last built.
     */
    Boolean communityMode = false;
    /**
     * Stored by onTabSelected, only when the chosen index is 1.
     */
    public int selectedSubIndex = 0;
    /**
     * Latest home time stamp from the TaskType_Time_Stamp reply. switchToCommunityMode saves it
     * when it is non-zero, so the next reply compares equal and hides the dot.
     */
    private long homeTimeStamp;
    /**
     * Chosen by the first-push dialog: false on accept, true on decline. The daily setting reply
     * reads it to write close_daily as "2" or "1" and to decide whether to go on to community
     * mode.
     */
    private boolean closeDailyFlag;
    /**
     * Set to "school" only by switchToCommunityMode. setupCommunityTabs sends it with the
     * enter_community event and then clears it, so only the first community setup after a switch
     * carries it.
     */
    private String source = "";

    /**
     * Opens interest selection when the daily module or a daily interest exists but the user has
     * no tags. While tabBar is still null, as in onCreate before setupTabs, it starts the page for
     * a result with code 0, and onActivityResult then posts Event_Tags. Otherwise it starts the
     * page 30 ms later through the tab bar's message queue.
     */
    private void showDailyInterestSelect() {
        //判断是否有talk模块(项目)或者有talk兴趣选择
        DailyConfig dailyConfig = UserSession.getInstance(this).getDailyConfig();
        if ((dailyConfig.isHasDaily() || dailyConfig.isHasDailyInterested()) && !dailyConfig.isHasTags()) {
            if (tabBar == null) {
                startActivityForResult(new Intent(activityContext, DailyInterestSelectActivity.class), 0);
            } else {
                tabBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(activityContext, DailyInterestSelectActivity.class));
                    }
                }, 30);
            }
        }
    }

    //弹出系统维护对话框
    private void showSystemMaintenanceDialog(String content) {
        // The dialog cannot be cancelled by an outside touch. It is shown only while the activity
        // is not finishing, and the window is sized to 260 dp and centred after show.
        final Dialog systemMaintenanceDialog = new Dialog(this, R.style.AwardDialog);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_system_maintenance, null);
        systemMaintenanceDialog.setContentView(dialogView);
        systemMaintenanceDialog.setCanceledOnTouchOutside(false);
        if (!isFinishing()) systemMaintenanceDialog.show();
        com.prirario.AndroidUtils.setDialogWindowParams(systemMaintenanceDialog, this, DensityUtils.dpToPx(this, 260), Gravity.CENTER);

        ((TextView) dialogView.findViewById(R.id.system_msg_text)).setText(content);

        // One listener serves both buttons and dismisses the dialog either way. Only the "know"
        // button also sends the maintain-flag task, and onTaskResult ignores that task's reply.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.system_msg_know_button) {
                    UserSession.getInstance(MainActivity.this).executeTask(UserSession.buildUserMaintainFlagParams(), MainActivity.this);
                }
                systemMaintenanceDialog.dismiss();
            }
        };
        dialogView.findViewById(R.id.system_msg_certain_button).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.system_msg_know_button).setOnClickListener(onClickListener);
    }

    /**
     * On confirm with showView true, this shows a loading dialog and submits the daily interest.
     * The TaskType_GetDailyInterestSubmit reply then marks the interest and switches to community
     * mode. The callers in this class pass false, so there the confirm button only dismisses.
     */
    private void showDailyDisableDialog(String content, boolean showView) {
        DialogHelper.showOpenSocialDialog(activityContext, content, showView, (dialog, view) -> {
            if (showView) {
                showLoadingDialog(DIALOG_LOADING);
                UserSession.getInstance(MainActivity.this).executeTask(UserSession.buildDailyInterestSubmitParams(), MainActivity.this);
            }
            dialog.dismiss();
        }, (dialog, view) -> dialog.dismiss());
    }

    /**
     * Accept and decline both send the daily-setting and push-status tasks. Only accept leads on
     * to community mode, once the daily setting reply arrives.
     */
    private void showFirstCommunityPushDialog() {
        DialogHelper.showOpenSocialNewDialog(activityContext, this::onFirstPushAccept, this::onFirstPushDecline);
    }

    private void showDismissableDialog() {
        // Chains the dialogs: dismissing the visitor dialog opens the community advert dialog.
        DialogHelper.showVisitorDialog(activityContext, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showAwardDialog();
            }
        });
    }

    /**
     * Both branches use the app notification settings action. From Android O the package goes in
     * EXTRA_APP_PACKAGE; below it, the package and uid go in the plain extras app_package and
     * app_uid. NEW_TASK is set on the intent before it is started.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds school-mode tabs and clears communityMode first. It appends to fragments without
     * clearing it, so switchToSchoolMode clears the list beforehand. When app_config is missing it
     * returns before touching tabCodes or titles, and setupTabs returns early in the same case.
     * User types 2 and 3 also get the new-ability dialog here.
     */
    private void buildTabsFromConfig() {
        communityMode = false;
        int userType = UserSession.getInstance(this).getUserType();
        checkDailyInterestPrompt();
        if (userType == 2 || userType == 3) {
            showNewAbilityDialog();
        }
        JSONObject app_config = UserSession.getInstance(this).getInfo().optJSONObject("app_config");
        if (app_config == null) return; //这里处理设置默认flag没有数据的情况
        JSONArray tabbars = app_config.optJSONArray("tabbars");
        List<String> textList = new ArrayList<>();
        // Icons, codes and titles are rebuilt from empty on every call, so their positions match
        // the fragments added in this pass.
        selectedIconIds = new ArrayList<>();
        iconIds = new ArrayList<>();
        tabCodes = new ArrayList<>();

        if (tabbars != null) {
            for (int i = 0; i < tabbars.length(); i++) {
                JSONObject tab = tabbars.optJSONObject(i);
                int code = tabbars.optJSONObject(i).optInt("code");
                // Code 111 entries get no title and no slot in tabCodes, and the switch
                // below has no case for them, so they add nothing to any list.
                if (code != 111) {
                    // tabCodes holds the server tab codes, not drawables. The click
                    // handler, the jump events and switchToSchoolMode look these codes up by tab
                    // position.
                    tabCodes.add(code);
                    textList.add(tab.optString("name"));
                }
                // Trace for codes [1, 111, 5, 101]. Code 1 adds a title, a code, both icons and an
                // agenda fragment. Code 111 adds nothing. Code 5 adds a title and code, then the
                // default branch removes both. Code 101 adds everything, so the result is two tabs
                // and tabCodes [1, 101].
                switch (code) {
                    case 1:
                        selectedIconIds.add(R.drawable.icon_agenda_actived);
                        iconIds.add(R.drawable.icon_agenda);
                        // The user type picks which agenda sub-tab the fragment opens on:
                        // TAB_SECOND for type 1, TAB_FIRST for types 2 and 3.
                        switch (userType) {
                            case 1:
                                fragments.add(new AgendaFragment(AgendaFragment.TAB_SECOND));
                                break;
                            case 2:
                            case 3:
                                fragments.add(new AgendaFragment(AgendaFragment.TAB_FIRST));
                                break;
                            case 5:
                                break;
                        }
                        break;
                    case 3:
                        selectedIconIds.add(R.drawable.icon_me_actived);
                        iconIds.add(R.drawable.icon_me);
                        // The groups tab gets an isGroup argument of true and shows its back
                        // control.
                        GroupsFragment groupsFragment = new GroupsFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("isGroup", true);
                        groupsFragment.setArguments(args);
                        groupsFragment.setShowBack(true);
                        fragments.add(groupsFragment);
                        break;
                    case 4:
                        selectedIconIds.add(R.drawable.icon_tab_eca_actived);
                        iconIds.add(R.drawable.icon_tab_eca);
                        fragments.add(new TeachRoomActivity2());
                        break;
                    case 10:
                        selectedIconIds.add(R.drawable.icon_tab_ds_actived);
                        iconIds.add(R.drawable.icon_tab_ds);
                        // The back control is hidden because this page is a root tab here.
                        BelvaRiaFragment belvaRiaFragment = new BelvaRiaFragment();
                        belvaRiaFragment.setHideBack(true);
                        fragments.add(belvaRiaFragment);
                        break;
                    case 102:
                        selectedIconIds.add(R.drawable.icon_replyslip_actived);
                        iconIds.add(R.drawable.icon_replyslip);
                        fragments.add(new NoticeTabFragment());
                        break;
                    case 101:
                        selectedIconIds.add(R.drawable.icon_im_actived);
                        iconIds.add(R.drawable.icon_im);
                        fragments.add(new InstantMessageFragment());
                        break;
                    case 104:
                        selectedIconIds.add(R.drawable.icon_handbook_actived);
                        iconIds.add(R.drawable.icon_handbook);
                        fragments.add(new AgendaFragment(AgendaFragment.TAB_THIRD));
                        break;
                    case 110:
                        selectedIconIds.add(R.drawable.icon_diary_actived);
                        iconIds.add(R.drawable.icon_diary);
                        fragments.add(new DiaryListFragment());
                        break;
                    case 112:
                        selectedIconIds.add(R.drawable.icon_profile_actived);
                        iconIds.add(R.drawable.icon_profile_off);
                        fragments.add(new ProfileFragment());
                        break;
                    case 9999:
                        selectedIconIds.add(R.drawable.icon_menu_actived);
                        iconIds.add(R.drawable.icon_menu);
                        fragments.add(new FunctionFragment());
                        break;
                    case 8888:
                        selectedIconIds.add(R.drawable.icon_faq_actived);
                        iconIds.add(R.drawable.icon_faq);
                        // A help page shown in a web view, titled with the account_set_use_desc
                        // string.
                        WebViewFragment webViewFragment = new WebViewFragment();
                        webViewFragment.setUrl("http://www.help-center.example/help/");
                        webViewFragment.setTitle(getResources().getString(R.string.account_set_use_desc));
                        fragments.add(webViewFragment);
                        break;
                    default:
                        // A code with no tab here gets no title and no code entry either.
                        if (code != 111) {
                            tabCodes.remove(tabCodes.size() - 1);
                            textList.remove(textList.size() - 1);
                        }
                        break;
                }
            }
        }
        // titles comes from the same filtered list as tabCodes, so index i in both names the same
        // tab.
        titles = textList.toArray(new String[textList.size()]);
    }

    /**
     * Builds the five fixed community tabs. The mainbar_social_names array must have at least five
     * entries, because the adapter reads titles by position. Position 2 gets a null fragment and
     * becomes specialPosition, so the bar draws it from item_newadd and its click goes to
     * onSpecialTabClick instead of a page. tabCodes is left as school mode built it, and the jump
     * events rely on that.
     */
    private void setupCommunityTabs() {
        // Logs entry with the stored source, then clears source so a later setup logs an empty
        // one.
        trackEvent(source, "", "enter_community", "");
        source = "";
        communityMode = true;
        titles = getResources().getStringArray(R.array.mainbar_social_names);
        iconIds = new ArrayList<>();
        iconIds.add(R.drawable.icon_daily_home);
        iconIds.add(R.drawable.icon_daily_service);
        iconIds.add(R.drawable.icon_todaily);
        iconIds.add(R.drawable.icon_tb_daily);
        iconIds.add(R.drawable.icon_daily_mine);

        selectedIconIds = new ArrayList<>();
        selectedIconIds.add(R.drawable.icon_daily_home_actived);
        selectedIconIds.add(R.drawable.icon_daily_service_actived);
        // The special slot uses the same icon whether selected or not.
        selectedIconIds.add(R.drawable.icon_todaily);
        selectedIconIds.add(R.drawable.icon_tb_daily_actived);
        selectedIconIds.add(R.drawable.icon_daily_mine_actived);

        fragments.add(new RecommendFragment());
        fragments.add(new CommunityServiceFragment());
        fragments.add(null);
        // Set before setupTabs and the adapter read it, so the special layout and listener go to
        // slot 2.
        specialPosition = TAB_POSITION_TWO_ALT;
        fragments.add(new VisitorDailySocialFragment());
        fragments.add(new CommunityMineFragment());
        // 显示广场提示弹窗
        TipsDetailPopUpActivity.show(this, "Community_Index");
    }

    /**
     * Does nothing in community mode. It counts only entries whose code became a tab, so position
     * matches the tab index. Trace for entries (code 1, isDefault 0), (code 111, isDefault 1),
     * (code 101, isDefault 1) with tabCodes [1, 101]: 111 is skipped and 101 sets currentTab to 1.
     * It needs tabBar, so it runs after setupTabs.
     */
    private void selectDefaultTab() {
        if (communityMode) return;
        JSONObject app_config = UserSession.getInstance(this).getInfo().optJSONObject("app_config");
        if (app_config == null) return; //这里处理设置默认flag没有数据的情况
        JSONArray tabbars = app_config.optJSONArray("tabbars");
        if (tabbars == null) return;
        int position = 0;
        for (int i = 0; i < tabbars.length(); i++) {
            JSONObject tab = tabbars.optJSONObject(i);
            // The last entry marked isDefault wins; with none, currentTab keeps its value.
            // position counts only entries that became tabs.
            if (!tabCodes.contains(tab.optInt("code"))) continue;
            if (tab.optInt("isDefault") == 1) {
                currentTab = position;
            }
            position++;
        }
        selectTab(currentTab);
    }

    /**
     * Accepting sets push to 1 and keeps daily on. The daily setting reply then saves close_daily
     * "2", clears firstCommunityPush, and either submits the interest or switches to community
     * mode.
     */
    private void onFirstPushAccept(Dialog dialog, View view) {
        pushStatus = 1;
        closeDailyFlag = false;
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(activityContext).executeTask(UserSession.buildDailySettingParams(closeDailyFlag), MainActivity.this);
        UserSession.getInstance(activityContext).executeTask(UserSession.buildPushStatusParams(pushStatus), MainActivity.this);
        dialog.dismiss();
    }

    /**
     * Declining sets push to 2 and closes daily without a loading dialog. The daily setting reply
     * saves close_daily "1" and the screen stays in school mode.
     */
    private void onFirstPushDecline(Dialog dialog, View view) {
        pushStatus = 2;
        closeDailyFlag = true;
        UserSession.getInstance(activityContext).executeTask(UserSession.buildDailySettingParams(closeDailyFlag), MainActivity.this);
        UserSession.getInstance(activityContext).executeTask(UserSession.buildPushStatusParams(pushStatus), MainActivity.this);
        dialog.dismiss();
    }

    private void registerResultReceiver() {
        // Both actions are registered, but the receiver only acts on RESULT_RECORD. onDestroy
        // unregisters this receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RESULT_PINNED_STATE");
        intentFilter.addAction("RESULT_RECORD");
        // The flag overload exists from API 33. RECEIVER_NOT_EXPORTED, and below 33 the app's own
        // signature permission, keep other apps from sending these actions to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Picks a language index from the saved "langs" list. Each entry with opt 1 and a known code
     * overwrites lang, so the last match wins, and no info, no list or no match leaves 0. For
     * example, [cht opt 1, en opt 0] gives 1, while [cht opt 1, en opt 1] gives 3. The emoji
     * filters are reset after the language is set.
     */
    private void initLanguage() {
        int lang = 0;
        JSONObject info = UserSession.getInstance(this).getInfo();
        if (info != null) {
            JSONArray langJsonArray = UserSession.getInstance(this).getInfo().optJSONArray("langs");
            if (langJsonArray != null) {
                if (langJsonArray.length() > 0) {
                    for (int i = 0; i < langJsonArray.length(); i++) {
                        JSONObject lang_t = langJsonArray.optJSONObject(i);
                        if (lang_t.optInt("opt") == 1) {
                            if (lang_t.optString("lang_code").equalsIgnoreCase("cht")) {
                                lang = 1;
                            }
                            if (lang_t.optString("lang_code").equalsIgnoreCase("zh")) {
                                lang = 2;
                            }
                            if (lang_t.optString("lang_code").equalsIgnoreCase("en")) {
                                lang = 3;
                            }
                        }
                    }
                }
            }
        }
        CenterConfig.getInstance().setLanguage(lang);
        FaceManager.setEmojiFiltersValues();
    }

    public void setSavedPosition(int position) {
        savedPosition = position;
    }

    /**
     * Needs tabBar to exist, so it cannot run before setupTabs.
     */
    public void selectTab(int position) {
        tabBar.setSelection(position, true);
    }

    /**
     * A new diary was saved: the diary tab at index gets a fresh fragment that loads the list
     * again, at once when that tab is open, otherwise when it is next opened.
     */
    private void refreshTabIndex(int index) {
        fragments.set(index, new DiaryListFragment());
        // In community mode the bar shows other tabs, so the fresh fragment waits until the diary
        // tab is next opened.
        if (currentTab == index && !communityMode) {
            tabBar.selectPosition(index);
        }
    }

    public void showAwardDialog() {
        // Shows the community-type advert dialog. Visitors and role-5 users reach it at start-up,
        // and logged-in users reach it when entering community mode.
        AdvertiseDialog advertiseDialog = new AdvertiseDialog(this, AdvertiseDialog.TYPE_COMMUNITY);
        advertiseDialog.showAdvertise();
    }

    @Override
    protected void showUpdateDialog(boolean isForceUpdate, final String url, String desc) {
        final Dialog updateDialog = new Dialog(this, R.style.AwardDialog);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_desc_update, null);
        updateDialog.setContentView(dialogView);

        ((TextView) dialogView.findViewById(R.id.desc_tv)).setText(desc);

        updateDialog.setCanceledOnTouchOutside(false);

        // A 25 dp radius is repeated eight times, one x and y pair per corner, to round the whole
        // button.
        int round_4 = DensityUtils.dpToPx(this, 25f);
        View update_btn = dialogView.findViewById(R.id.update_btn);
        update_btn.setBackground(ShapeDrawables.createColorGradient(new int[]{0xffef9420, 0xffe88406},
                new float[]{round_4, round_4, round_4, round_4, round_4, round_4, round_4, round_4}));

        // A white background for the dialog body, rounded with a radius of 6.
        dialogView.findViewById(R.id.bg_view).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, 0xffffffff, 6));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure to show is caught and printed, and isActive is still cleared
                    // afterwards.
                    updateDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                CalberioApp.getInstance().isActive = false;
            }
        }, 200);

        dialogView.findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the update URL in any app that handles ACTION_VIEW. When that fails,
                    // for example with a bad URL or no handler, a url_error toast appears, and the
                    // dialog is dismissed in both cases.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    if (isForceUpdate) finish();
                } catch (Exception ex) {
                    Toast.makeText(MainActivity.this, getString(R.string.url_error), Toast.LENGTH_SHORT).show();
                    if (isForceUpdate) finish();
                }
                updateDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
                if (isForceUpdate) finish();
            }
        });

        // After dismissal, visitors (userRole 0) get the visitor dialog 100 ms later, which in
        // turn opens the advert dialog. Other users get the advert dialog only in community mode.
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (userRole == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDismissableDialog();
                        }
                    }, 100);
                } else {
                    if (communityMode) {
                        showAwardDialog();
                    }
                }
            }
        });

        // Sizes the window to 270 dp and centres it. The dialog itself appears only after the 200
        // ms delay above.
        com.prirario.AndroidUtils.setDialogWindowParams(updateDialog, this, DensityUtils.dpToPx(this, 270), Gravity.CENTER);
    }

    public void showNewAbilityDialog() {
        // Shows the ability dialog only when the current user has has_newability equal to 1,
        // passing the newability object to it. An outside touch closes the dialog.
        JSONObject user = UserSession.getInstance(this).getCurrentUser();
        if (user.has("has_newability")) {
            int has_newability = user.optInt("has_newability");
            if (has_newability == 1) {
                AwardDialog dialog = new AwardDialog(this, R.layout.dialog_ability, user.optJSONObject("newability"));
                dialog.setCanceledOnTouchOutside(true);
                dialog.showCentered();
            }
        }
    }

    /**
     * In community mode the badge on the first tab is always hidden. In school mode the badge on
     * tab 0 shows the todayRemindNum count from temp data; every user type ends up on the same
     * child. For example, 150 shows "99+", 7 shows "7", and 0 or a missing value hides it.
     */
    public void updateRedPoint() {
        if (communityMode) {
            tabBar.getChildAt(0).findViewById(R.id.red_point).setVisibility(View.GONE);
            return;
        }
        if (tabBar == null) return;
        int nums = UserSession.getInstance(this).getTempData().optInt("todayRemindNum");
        TextView focused_red = null;
        if (UserSession.getInstance(this).getUserType() == 1) {
            focused_red = tabBar.getChildAt(TAB_POSITION_ZERO_ALT).findViewById(R.id.red_point);
        } else if (UserSession.getInstance(this).getUserType() == 3) {
            focused_red = (TextView) tabBar.getChildAt(TAB_POSITION_ZERO_ALT).findViewById(R.id.red_point);
        } else {
            focused_red = (TextView) tabBar.getChildAt(TAB_POSITION_ZERO_ALT).findViewById(R.id.red_point);
        }

        if (nums > 0) {
            focused_red.setText((nums > 99) ? "99+" : ("" + nums));
            focused_red.setVisibility(View.VISIBLE);
        } else {
            focused_red.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupTabs() {
        // In school mode with no app_config, no tabs were built, so the bar is left unset.
        boolean hasNoFlags = !communityMode && (UserSession.getInstance(this).getInfo().optJSONObject("app_config") == null);
        if (hasNoFlags) return; //这里处理设置默认flag没有数据的情况
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setSpecialPosition(specialPosition);
        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Community clicks only send tracking or flag checks: service at 1, daily at 3,
                // mine at 4. Switching pages is left to the bar.
                if (communityMode) {
                    switch (index) {
                        case TAB_POSITION_ONE_ALT: {
                            checkGlobalFlags("community_service_home_id");
                            break;
                        }
                        case TAB_POSITION_THREE_ALT: {
                            trackEvent("", "", "enter_daily", "");
                            break;
                        }
                        case TAB_POSITION_4: {
                            checkGlobalFlags("community_mine_id");
                            break;
                        }
                    }
                } else {
                    // School clicks update currentTab, then look up the tab's code for tracking.
                    // This relies on tabCodes having one entry per tab in the same order.
                    currentTab = index;
                    checkDailyInterestPrompt();
                    switch (tabCodes.get(currentTab)) {
                        case 102:
                            trackEvent("", "", "enter_notice", "");
                            break;
                        case 3:
                            checkGlobalFlags("classes_and_groups_id");
                            break;
                        case 110:
                            trackEvent("", "", "enter_growth_diary", "");
                            break;
                        case 4:
                            checkGlobalFlags("activity_information_id");
                            break;
                        case 114:
                            checkGlobalFlags("account_associated_id");
                            break;
                        case 9999:
                            trackEvent("", "", "enter_funtions_list", "");
                            break;
                        case 112:
                            trackEvent("", "", "enter_growth_experience", "");
                            break;
                        case 301:
                            trackEvent("", "", "enter_students_attendance", "");
                            break;
                        case 101:
                            trackEvent("", "", "enter_instant_message", "");
                            break;
                        case 104:
                            trackEvent("", "", "homework_log_id", "");
                            break;
                    }
                }
            }
        });

        // Visitors get the login dialog through the listener set with setmLastOnClickListener.
        if (userRole == 0) {
            tabBar.setmLastOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginDialog();
                }
            });
        }

        containerId = R.id.layout_content;

        // The special slot inflates item_newadd and fills its title and top drawable only when it
        // is first created; a reused view keeps that content. Other slots are rebound on every
        // call, with selectedIconIds for the selected state. getCount follows fragments, so titles
        // and both icon lists need at least as many entries as fragments.
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getView(int position, View convertView) {
                if (position == specialPosition) {
                    if (convertView == null) {
                        convertView = View.inflate(MainActivity.this, R.layout.item_newadd, null);
                        ViewGroup rootView = (ViewGroup) convertView;
                        ((TextView) rootView.findViewById(R.id.imageView)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(iconIds.get(position)), null, null);
                        ((TextView) rootView.findViewById(R.id.imageView)).setText(titles[position]);
                    }
                } else {
                    if (convertView == null) {
                        convertView = View.inflate(MainActivity.this, R.layout.item_tab_main, null);
                    }
                    ViewGroup rootView = (ViewGroup) convertView;
                    ((TextView) rootView.findViewById(R.id.textView)).setText(titles[position]);
                    ((ImageView) rootView.findViewById(R.id.imageView)).setImageResource(iconIds.get(position));
                }
                return convertView;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                if (position == specialPosition) {
                    if (convertView == null) {
                        convertView = View.inflate(MainActivity.this, R.layout.item_newadd, null);
                        ViewGroup rootView = (ViewGroup) convertView;
                        ((TextView) rootView.findViewById(R.id.imageView)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(iconIds.get(position)), null, null);
                        ((TextView) rootView.findViewById(R.id.imageView)).setText(titles[position]);
                    }
                } else {
                    if (convertView == null) {
                        convertView = View.inflate(MainActivity.this, R.layout.item_tab_main, null);
                    }
                    ViewGroup rootView = (ViewGroup) convertView;
                    ((TextView) rootView.findViewById(R.id.textView)).setText(titles[position]);
                    ((ImageView) rootView.findViewById(R.id.imageView)).setImageResource(selectedIconIds.get(position));
                }
                return convertView;
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {
            }

            @Override
            public int getCount() {
                return fragments == null ? 0 : fragments.size();
            }
        });

        // Runs after the adapter is set, because it looks up the tab view at specialPosition.
        setSpecialTabClick();
        super.setupTabs();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed and turned into the exit dialog. Every other event
        // goes to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showExitDialog();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, final Object result) {
        super.onTaskResult(taskType, result);
        // Drops the loading dialogs opened with these ids, e.g. showLoadingDialog(DIALOG_LOADING), on every
        // result including errors.
        removeDialog(DIALOG_LOADING_FINISH);
        removeDialog(DIALOG_LOADING);
        // Errors from the analysis collection task are only logged; every other error is shown to
        // the user, and nothing more is handled.
        if (result instanceof Error) {
            if (taskType == ApiTask.TaskType.TaskType_Plat_Analysis_Api_Collection) {
                Logger.log("update_collection_error:" + ((Error) result).getMessage());
            } else {
                showSimpleMessage(((Error) result).getMessage());
            }
            return;
        } else if (taskType == ApiTask.TaskType.TaskOrMethod_User_Maintain_Flag) {
        } else {
            // A result that is not a JSONObject leaves resultJson null, and the cases that read it
            // skip their work.
            JSONObject resultJson = null;
            if (result instanceof JSONObject) {
                resultJson = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_ClientConfig: {
                    if (resultJson == null) break;
                    int versionCode = com.prirario.AndroidUtils.getVersionCode(this);
                    int minVersion = resultJson.optInt("min_version");
                    int version = resultJson.optInt("version");
                    // After client config, the same dialog chain as the update dialog's dismissal
                    // runs: the visitor dialog for visitors, the advert dialog for others in
                    // community mode.
                    if (userRole == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDismissableDialog();
                            }
                        }, 100);
                    } else {
                        if (communityMode) {
                            showAwardDialog();
                        }
                    }

                    break;
                }
                case TaskType_Tips_List: {
                    if (resultJson != null) {
                        JSONArray records = resultJson.optJSONArray("records");
                        // Tip records are saved locally. A reply without records passes null.
                        new AppState().saveAppTips(this, records);
                    }
                    break;
                }
                case TaskType_Time_Stamp: {
                    if (resultJson != null) {
                        homeTimeStamp = resultJson.optLong("home_time_stamp");//广场最新时间戳
                        // Picks the dot artwork by locale. The dot is visible only while the saved
                        // stamp differs from the server's, and is always hidden in community mode.
                        // For example, saved 100 and server 120 shows the dot until
                        // switchToCommunityMode saves 120.
                        if (UserSession.isChineseLocale(this)) {
                            findViewById(R.id.dot).setBackgroundResource(R.drawable.icon_community_dot_msg);
                        } else {
                            findViewById(R.id.dot).setBackgroundResource(R.drawable.icon_community_dot_msg_en);
                        }
                        if (new AppState().getTimeStamp(this) == homeTimeStamp) {
                            findViewById(R.id.dot).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.dot).setVisibility(View.VISIBLE);
                        }
                        if (communityMode) {
                            findViewById(R.id.dot).setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case TaskType_ClientRemind: {
                    if (resultJson != null) {
                        // Refreshes the badge, which reads its count from the session's temp data.
                        updateRedPoint();
                    }
                    break;
                }
                case TaskType_Update_Push_Status: {
                    // Stores the choice made in the first-push dialog.
                    if (pushStatus == 1) {
                        UserSession.getInstance(activityContext).setPushEnabled(1);
                    }else {
                        UserSession.getInstance(activityContext).setPushEnabled(2);
                    }
                    break;
                }
                case TaskType_BaseData: {
                    if (resultJson != null) new AppState().saveBaseData(this, resultJson);
                    break;
                }
                case TaskType_GetDailySetting:
                    // Writes close_daily into the saved user object as "1" when closed and "2"
                    // when open. With daily open, firstCommunityPush is cleared so later
                    // special-tab clicks skip the push dialog, then the interest is submitted if
                    // one exists, otherwise community mode opens.
                    JSONObject savedUserInfo = UserSession.getInstance(activityContext).getInfo();
                    try {
                        savedUserInfo.optJSONObject("user").put("close_daily", closeDailyFlag ? "1" : "2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UserSession.getInstance(activityContext).saveUserInfo(savedUserInfo);
                    if (!closeDailyFlag) {
                        FirstUse firstUse = new AppState().getFirstUse(MainActivity.this, userId);
                        firstUse.firstCommunityPush = false;
                        new AppState().saveFirstUse(MainActivity.this, firstUse);
                        DailyConfig dailyConfig = UserSession.getInstance(this).getDailyConfig();
                        if (dailyConfig.isHasDailyInterested()) {
                            showLoadingDialog(DIALOG_LOADING);
                            UserSession.getInstance(MainActivity.this).executeTask(UserSession.buildDailyInterestSubmitParams(), MainActivity.this);
                        } else {
                            switchToCommunityMode();
                        }
                    }
                    break;
                case TaskType_GetDailyInterestSubmit: {
                    // Marks the interest as chosen in the daily config and the current user.
                    DailyConfig dailyConfig = UserSession.getInstance(this).getDailyConfig();
                    dailyConfig.setHasDailyInterested(true);
                    //更改用户信息中的兴趣选择
                    JSONObject user = UserSession.getInstance(this).getCurrentUser();
                    try {
                        user.put("has_daily_interested", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject info = UserSession.getInstance(this).getInfo();
                    try {
                        // Also marks the saved info by user type. Types 1 and 2 update the user
                        // and the first student. Type 3 copies the user object into the student
                        // whose default is 1. Type 5 updates only the user. A JSONException skips
                        // the save but still switches to community mode.
                        switch (UserSession.getInstance(this).getUserType()) {
                            case 1:
                                info.optJSONObject("user").put("has_daily_interested", "1");
                                info.optJSONArray("students").optJSONObject(0).put("has_daily_interested", "1");
                                break;
                            case 2:
                                info.optJSONObject("user").put("has_daily_interested", "1");
                                info.optJSONArray("students").optJSONObject(0).put("has_daily_interested", "1");
                                break;
                            case 3:
                                // The students array is rebuilt with the same objects in the same
                                // order, and the default one now carries the user object.
                                JSONArray students = info.optJSONArray("students");
                                JSONArray newStudents = new JSONArray();
                                if (students != null) {
                                    for (int i = 0; i < students.length(); i++) {
                                        JSONObject student = students.optJSONObject(i);
                                        if (student.optInt("default") == 1) {
                                            student.put("user", info.optJSONObject("user"));
                                        }
                                        newStudents.put(student);
                                    }
                                    info.put("students", newStudents);
                                }
                                break;
                            case 5:
                                info.optJSONObject("user").put("has_daily_interested", "1");
                                break;
                        }
                        UserSession.getInstance(this).saveUserInfo(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    switchToCommunityMode();
                    break;
                }
            }
        }
    }

    public void setSpecialTabClick() {
        // Does nothing while there is no special slot.
        if (specialPosition != NO_SPECIAL_POSITION)
            tabBar.getTabView(specialPosition).setOnClickListener(specialClickListener);
    }

    private View.OnClickListener specialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends special-slot clicks to onSpecialTabClick instead of a tab page.
            onSpecialTabClick();
        }
    };

    /**
     * Marks the student with the matching userid as default 1 and stores their school code; every
     * other student gets 2. Per-student failures are ignored. It then saves the info, rebuilds
     * school tabs from tab 0, lets selectDefaultTab apply any isDefault tab, and requests VOD
     * config without a listener, so no reply comes back here.
     */
    public void switchStudent(int studentId) {
        JSONObject info = UserSession.getInstance(this).getInfo();
        JSONArray students = info.optJSONArray("students");
        if (students != null && students.length() > 0) {
            for (int i = 0; i < students.length(); i++) {
                JSONObject student = students.optJSONObject(i);
                try {
                    if (student.optInt("userid") == studentId) {
                        student.put("default", 1);
                        UserSession.getInstance(this).setSchoolId(student.optString("school_code") + "");
                    } else {
                        student.put("default", 2);
                    }
                } catch (Exception e) {
                }
            }
        }
        currentTab = 0; //每次切换学生都切换到首页
        UserSession.getInstance(this).saveUserInfo(info);
        switchToSchoolMode();
        selectDefaultTab();
        UserSession.getInstance(activityContext).executeTask(UserSession.buildVodConfigParams(), null);
    }

    /**
     * Visitors get the login dialog. In community mode, type-5 users get the open-school dialog
     * and everyone else returns to school mode. In school mode, a first visit goes straight to
     * community mode when push is 1 and otherwise asks with the push dialog. Later visits go
     * straight in unless daily is closed, in which case a disabled-notice dialog (school text for
     * type 1, parent text otherwise) is shown.
     */
    public void onSpecialTabClick() {
        if (userRole == 0) {
            showLoginDialog();
            return;
        }
        if (communityMode) {
            int userType = UserSession.getInstance(this).getUserType();
            if (userType == 5) {
                DialogHelper.showOpenSchoolDialog(activityContext);
            } else {
                switchToSchoolMode();
            }
            return;
        }

        FirstUse first_use = new AppState().getFirstUse(MainActivity.this, userId);
        int pushEnabled = UserSession.getInstance(this).getPushSetting();
        DailyConfig dailyConfig = UserSession.getInstance(this).getDailyConfig();
        if (first_use.firstCommunityPush) {
            if (pushEnabled == 1) {
                trackEvent("", "", "enter_plaza", "");
                switchToCommunityMode();
            } else {
                showFirstCommunityPushDialog();
            }
        } else {
            if (dailyConfig.isCloseDaily()) {
                if (UserSession.getInstance(this).getUserType() == 1) {
                    showDailyDisableDialog(getString(R.string.daily_school_disable), false);
                } else {
                    showDailyDisableDialog(getString(R.string.daily_parent_disable), false);
                }
            } else {
                switchToCommunityMode();
                trackEvent("", "", "enter_plaza", "");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Posts Event_Tags for any result, including the interest selection started with request
        // code 0.
        EventBus.getDefault().post(new EventMessage(EventType.Event_Tags, getClass()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CalberioApp) getApplication()).finishAllActivities();
        ((CalberioApp) getApplication()).addActivity(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);
        CalberioApp.isUpdateChecked = false;
        userId = UserSession.getInstance(this).getLoginUserId();
        // Visitors and role 5 start in community mode, everyone else in school mode. Only
        // logged-in roles also get the interest check and the reminder count request.
        if (userRole == 0) {
            setupCommunityTabs();
        } else {
            if (userRole == 5) {
                setupCommunityTabs();
            } else {
                buildTabsFromConfig();
            }
            showDailyInterestSelect();
            UserSession.getInstance(this).executeTask(UserSession.buildClientRemindParams(), this);
        }
        // Tabs are bound after the lists are filled and before the default tab is chosen.
        setupTabs();
        selectDefaultTab();

        // After 1500 ms, a stored push payload is handled and then cleared, so it runs once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                JSONObject data = AppState.getPushData(MainActivity.this);
                if (data != null) {
                    UserSession.getInstance(MainActivity.this).handlePushClick(MainActivity.this,
                            data, true);
                    AppState.savePushData(MainActivity.this, null);
                }
            }
        }, 1500);

        // The intent-detail jump is scheduled only if no push payload existed at creation, and it
        // runs after 500 ms.
        if (AppState.getPushData(this) == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    JSONObject content = AppState.getIntentDetail(MainActivity.this);
                    if (content != null) {
                        UserSession.getInstance(MainActivity.this).openJumpPage(MainActivity.this, content);
                        AppState.savePushData(MainActivity.this, null);
                    }
                }
            }, 500);
        }

        // A non-empty platform tag is shown as the maintenance message.
        String tips = UserSession.getInstance(this).getPlatformTag();
        if (UserSession.getInstance(this).getPlatformTag().length() > 0) {
            showSystemMaintenanceDialog(tips);
        }

        if (getIntent().getBooleanExtra("is_get_base", false)) {
            UserSession.getInstance(this).executeTask(UserSession.buildBaseDataParams(), this);
        }

        // When the app's isActive flag is set, the client config request runs and its reply drives
        // the dialogs. Otherwise visitors and role 5 get the advert dialog at once.
        if (CalberioApp.getInstance().isActive) {
            UserSession.getInstance(this).executeTask(UserSession.buildClientConfigParams(), MainActivity.this);
        } else {
            if (userRole == 5 || userRole == 0) {
                showAwardDialog();
            }
        }

        // When the app version code is higher than the stored one, it stores the new code and sets
        // firstCommunityPush. So after each upgrade, the special tab goes through the first-visit
        // path again.
        if (UserSession.getInstance(this).getLocationVersion() < com.prirario.AndroidUtils.getVersionCode(this)) {
            UserSession.getInstance(this).setLocationVersion(com.prirario.AndroidUtils.getVersionCode(this));
            FirstUse firstUse = new AppState().getFirstUse(MainActivity.this, userId);
            firstUse.firstCommunityPush = true;
            new AppState().saveFirstUse(MainActivity.this, firstUse);
        }

        initLanguage();

        // Prompts for notifications at most once while the stored first-open flag stays set.
        checkNotificationPermission();

        registerResultReceiver();
        UserSession.getInstance(this).executeTask(UserSession.getTipsListParams(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerResultReceiver in onCreate. The pending reminder request is also
        // cancelled so its reply does not reach this activity.
        unregisterReceiver(resultReceiver);
        ((CalberioApp) getApplication()).removeActivity(this);
        UserSession.getInstance(this).cancelRequest(ApiTask.TaskType.TaskType_ClientRemind, this);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        // Reacts to bus events: message read refreshes the badge, the jump events move to the
        // agenda or message tab, and a new diary refreshes the diary tab.
        switch (event.getType()) {
            case Event_MsgRead: {
                updateRedPoint();
                break;
            }
            case Event_JumptToAgendaTab: {
                if (tabCodes == null || tabCodes.size() == 0) {
                    return;
                }
                // Type-5 users are left alone. For others, the jump acts only in community mode:
                // it rebuilds school mode, which first selects currentTab, and then selects the
                // agenda tab with code 1.
                if (UserSession.getInstance(this).getUserType() != 5) {
                    for (int i = 0; i < tabCodes.size(); i++) {
                        if (tabCodes.get(i) == 1) {
                            if (communityMode) {
                                switchToSchoolMode();
                                tabBar.selectPosition(i);
                                currentTab = i;
                            }
                        }
                    }
                }
                break;
            }
            case Event_JumptToIMTab: {
                if (tabCodes == null || tabCodes.size() == 0) {
                    return;
                }
                // tabCodes stays filled from school config even in community mode, so the index is
                // found either way. The fragment at that index is cast to the message page and its
                // list is refreshed.
                for (int i = 0; i < tabCodes.size(); i++) {
                    if (tabCodes.get(i) == 101) {
                        if (communityMode) {
                            switchToSchoolMode();
                        }
                        tabBar.selectPosition(i);
                        currentTab = i;
                        InstantMessageFragment instantMessageFragment = (InstantMessageFragment) fragments.get(i);
                        instantMessageFragment.refreshList();
                    }
                }
                break;
            }
            case Event_Add_Diary: {
                // Type-1 users get nothing. For others, every diary tab (code 110) is replaced in
                // school mode, and the data "notAnimal" skips the finish dialog.
                if (UserSession.getInstance(this).getUserType() != 1) {
                    for (int i = 0; i < tabCodes.size(); i++) {
                        if (!communityMode && tabCodes.get(i) == 110) refreshTabIndex(i);
                    }
                    if (event.getData() != null && event.getData().toString().equals("notAnimal"))
                        return;

                    FullScreenDialog dialog = new FullScreenDialog(this, R.layout.dialog_diary_finish);
                    dialog.showFullScreen();
                    // The full-screen finish dialog closes itself after 2 seconds, and a failure
                    // to cancel is caught and printed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 2000);
                }
            }
            break;
        }
    }

    /**
     * Requests the home time stamp only when daily is open, the daily module or an interest
     * exists, the first-community flag is unset, and the screen is in school mode. The reply then
     * updates the dot.
     */
    public void checkDailyInterestPrompt() {
        //判断是否有talk模块（项目）或者有talk兴趣选择
        DailyConfig dailyConfig = UserSession.getInstance(this).getDailyConfig();
        if (!dailyConfig.isCloseDaily() && (dailyConfig.isHasDaily() || dailyConfig.isHasDailyInterested())) {
            if (!new AppState().getFirstUse(this, userId).firstCommunity && !communityMode) {
                UserSession.getInstance(this).executeTask(UserSession.getTimeStampParams(), this);
            }
        }
    }

    public void switchToSchoolMode() {
        // Rebuilds school mode in a fixed order. buildTabsFromConfig resets communityMode and
        // tabCodes, clearing loadedIndexes makes each page load again, and the bar is rebuilt
        // before the special listener and selection are applied. The code of the reselected tab
        // then picks the tracking call.
        checkGlobalFlags("community_to_school");
        UserSession.getInstance(this).executeTask(UserSession.buildClientRemindParams(), this);

        fragments.clear();
        buildTabsFromConfig();
        loadedIndexes.clear();
        tabBar.rebuild();
        setSpecialTabClick();
        tabBar.clearPosition();
        tabBar.selectPosition(currentTab);
        switch (tabCodes.get(currentTab)) {
            case 102:
                trackEvent("", "", "enter_notice", "");
                break;
            case 3:
                checkGlobalFlags("classes_and_groups_id");
                break;
            case 4:
                checkGlobalFlags("activity_information_id");
                break;
            case 114:
                checkGlobalFlags("account_associated_id");
                break;
            case 9999:
                trackEvent("", "", "enter_funtions_list", "");
                break;
            case 301:
                trackEvent("", "", "enter_students_attendance", "");
                break;
            case 101:
                trackEvent("", "", "enter_instant_message", "");
                break;
            case 104:
                checkGlobalFlags("homework_log_id");
                break;
        }
    }

    public void switchToCommunityMode() {
        // Enters community mode. It shows the advert dialog, marks source as "school" for
        // setupCommunityTabs to log, saves a non-zero time stamp so the dot counts as seen, then
        // rebuilds like switchToSchoolMode and opens savedPosition.
        showAwardDialog();
        checkGlobalFlags("school_to_community_id");
        source = "school";
        if (homeTimeStamp != 0) {
            new AppState().saveTimeStamp(MainActivity.this, homeTimeStamp);
        }
        fragments.clear();
        setupCommunityTabs();
        loadedIndexes.clear();
        tabBar.rebuild();
        setSpecialTabClick();
        tabBar.clearPosition();
        tabBar.selectPosition(savedPosition);
        savedPosition = 0;
    }

    /**
     * In community mode, 0 and other positions just select, 4 asks visitors to log in, and 1
     * stores the position and sub-index and then rebuilds community mode. For example, index 1 and
     * subIndex 2 give savedPosition 1 and selectedSubIndex 2, the rebuild selects tab 1, and
     * savedPosition goes back to 0. In school mode the position is stored and onSpecialTabClick
     * decides whether community mode opens.
     */
    public void onTabSelected(int index, int subIndex) {
        if (communityMode) {
            if (index != TAB_POSITION_ZERO_ALT) {
                if (index != TAB_POSITION_ONE_ALT) {
                    if (index != TAB_POSITION_4) {
                        selectTab(index);
                    } else {
                        if (userRole == 0) {
                            showLoginDialog();
                        } else {
                            selectTab(index);
                        }
                    }
                } else {
                    setSavedPosition(index);
                    setSelectedSubIndex(subIndex);
                    switchToCommunityMode();
                }
            } else {
                selectTab(index);
            }
        } else {
            setSavedPosition(index);
            if (index == 1) {
                setSelectedSubIndex(subIndex);
            }
            onSpecialTabClick();
        }
    }

    public void checkNotificationPermission() {
        boolean enabled = UserSession.isNotificationsEnabled(MainActivity.this);
        if (!enabled) {
            // Returns when the stored first-open flag is already true. Otherwise it sets the flag
            // before showing the dialog, so the prompt appears at most once while the flag stays
            // set.
            if (UserSession.getInstance(this).isFirstOpenPush()) {
                return;
            } else {
                UserSession.getInstance(this).setFirstOpenPush(true);
            }
            showMsgDialog(getString(R.string.system_push_close_tip), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    // Below API 33 the confirm button opens the settings screen. From API 33 it
                    // requests POST_NOTIFICATIONS, does nothing if granted, and opens settings if
                    // denied.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        openNotificationSettings();
                    } else {
                        XXPermissions.with(activityContext).permission(Manifest.permission.POST_NOTIFICATIONS).request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(@NonNull List<String> permissions, boolean all) {
                            }

                            @Override
                            public void onDenied(@NonNull List<String> permissions, boolean never) {
                                OnPermissionCallback.super.onDenied(permissions, never);
                                openNotificationSettings();
                            }
                        });
                    }
                }
            }, () -> {
            });
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on RESULT_RECORD, and only while the user list page is not open.
            if (intent.getAction().equals("RESULT_RECORD") && !CalberioApp.getInstance().isActivityOpen(IMUserListActivity.class)) {
                JSONObject jsonObject_u = new JSONObject();
                try {
                    // Falls back to the logged-in user's id when the extra is empty. This local
                    // variable hides the field of the same name.
                    String userId = intent.getStringExtra("userId");
                    if (TextUtils.isEmpty(userId)) {
                        userId = "" + UserSession.getInstance(activityContext).getLoginUserId();
                    }

                    String sendUserId = intent.getStringExtra("sendUserId");
                    // Keeps the text after the first underscore, so "abc_123" gives "123". With no
                    // underscore, indexOf gives -1 and the whole string is kept.
                    String imUserId = sendUserId.substring(sendUserId.indexOf("_") + 1, sendUserId.length());

                    jsonObject_u.put("userId", userId);
                    jsonObject_u.put("sendUserId", imUserId);
                    jsonObject_u.put("hasTitle", true);
                    Logger.log(jsonObject_u.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent_one = new Intent(activityContext, ConversationRecordDetailActivity.class);
                intent_one.putExtra("data", jsonObject_u.toString());
                startActivity(intent_one);
            }
        }
    };

    public void setSelectedSubIndex(int subIndex) {
        this.selectedSubIndex = subIndex;
    }
}
