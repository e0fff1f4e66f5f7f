/*
 * Builds the function screen: a header for the current user, a list of titled sections that each
 * hold a four-column grid of function tiles, and an optional banner footer. buildFunctionMenu
 * turns the server's app_config features into the sections array, giving each server code an icon
 * and an in-app item id. SectionAdapter and its nested FunctionGridAdapter draw that array and
 * send each tile tap to an activity or to a MainActivity tab. Requests go through TaskParams with
 * this fragment as the callback, so reminder counts, student or department switches, popup data
 * and banner icons all come back through onTaskResult. EventBus messages and the header's popup of
 * students or departments trigger rebuilds of the header and the menu.
 */
package hk.calberio.kdg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.prirario.widget.CustomPopupWindow;
import com.prirario.widget.StaticGridView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.Payment.coupon.PaymentCouponMastercardActivity;
import hk.calberio.kdg.account.AccountSetActivity;
import hk.calberio.kdg.account.BindParentActivity;
import hk.calberio.kdg.account.PairAccountActivity;
import hk.calberio.kdg.account.ProfileActivity;
import hk.calberio.kdg.account.RecordActivity;
import hk.calberio.kdg.agenda.HomeWork2Activity;
import hk.calberio.kdg.agenda.HomeWorkActivity;
import hk.calberio.kdg.attendance.AttendanceActivity;
import hk.calberio.kdg.attendance.AttendanceClassesActivity;
import hk.calberio.kdg.attendance.AttendanceTeacherActivity;
import hk.calberio.kdg.biometrics.VerifyFirstDialog;
import hk.calberio.kdg.calendar.CalendarIndexActivity;
import hk.calberio.kdg.campaign.StudentCampaignListActivity;
import hk.calberio.kdg.campaign.TeachRoomActivity;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyActivity;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyInterestSubmitActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.belvaria.BelvaRiaActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.eshop.EShopIndexActivity;
import hk.calberio.kdg.message.AdminProfileActivity;
import hk.calberio.kdg.tips.TipsActivity;
import hk.calberio.kdg.vod.VodIndexActivity;
import hk.calberio.kdg.widget.FunctionLockDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.banner.Banner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

public class FunctionFragment extends BaseFragment2 implements View.OnClickListener {

    private ListView listView;
    /**
     * Adapter over sections. initView creates it, and reloadFunctionMenu notifies it after each
     * rebuild.
     */
    private SectionAdapter sectionAdapter;
    /**
     * Entries shown in the header popup. For user type 3 this is a copy of the stored students;
     * for user type 1 it is the schools array from the department-list response. buildFunctionMenu
     * resets it to an empty array on every rebuild.
     */
    private JSONArray userList;
    /**
     * Popup adapter built in initUserPopup. It reads userList and parentStudents each time a row
     * is drawn, so callers notify it after replacing either one.
     */
    private BaseAdapter userAdapter;
    /**
     * Student id of the pending switch. It is set before a change-student request and passed to
     * MainActivity.switchStudent when the result arrives.
     */
    private int selectedUserId;
    /**
     * Current user as last read from TaskParams; refreshUserHeader reads it again on each call.
     */
    private JSONObject userInfo;
    /**
     * Reminder counts that buildFunctionMenu copies into each tile's hasNew value for the codes
     * that carry a badge.
     */
    private JSONObject remindInfo;
    /**
     * Built by buildFunctionMenu as one object per section, each with a name and an items array of
     * tile objects. It is null before the first build, which makes SectionAdapter report zero
     * rows.
     */
    private JSONArray sections;
    /**
     * Created on first use and then reused. Expand turns the header arrow to 90 degrees when the
     * popup opens, and collapse turns it back on dismiss.
     */
    private RotateAnimation collapseAnimation, expandAnimation;
    private CustomPopupWindow userPopup;
    private ListView userListView;
    /**
     * Per-student counts from the parent-students response. getAgendaNum looks an entry up by id
     * when drawing popup rows for non-staff users.
     */
    private JSONArray parentStudents;
    /**
     * Read by openOrLockFunction to decide whether attendance opens directly when the account is
     * not chargeable.
     */
    boolean attendanceAllowed = false, attendanceVerified = false, functionLocked = false;
    /**
     * Makes buildFunctionMenu send the school icon request once per fragment instance, so later
     * menu rebuilds do not request the banner again.
     */
    private boolean featuresRequested = false;
    /**
     * Taken from the goods_code of the code 602 entry during the most recent menu build.
     */
    private String goodsCode;


    /**
     * In-app ids for what a tile does. buildFunctionMenu stores one under itemId for each server
     * code it recognises, and the tile click switch dispatches on it. A tile whose server code has
     * no case gets no itemId, so optInt reads 0 (NONE_ITEM) and a tap falls to the switch's
     * default and opens nothing.
     */
    class FunctionItemId {
        /**
         * Key under which each tile's item id is stored in its JSON object.
         */
        public static final String ITEM_ID_KEY = "itemId";

        public static final int NONE_ITEM              = 0;
        public static final int PAIR_ACCOUNT_ITEM      = 1;
        public static final int BLANK_TYPE6_ITEM       = 2;
        public static final int BLANK_TYPE7_ITEM       = 3;
        public static final int HOMEWORK_ITEM          = 4;
        public static final int NOTICE_ITEM            = 5;
        public static final int MESSAGE_ITEM           = 6;
        public static final int ADMIN_PROFILE_ITEM     = 7;
        public static final int ATTENDANCE_ITEM        = 8;
        public static final int RECORD_ITEM            = 9;
        public static final int CAMPAIGN_ITEM          = 10;
        public static final int DAILY_ITEM             = 11;
        public static final int PROFILE_ITEM           = 12;
        public static final int PAYMENT_ITEM           = 13;
        public static final int PAYMENT_ALT_ITEM           = 14;
        public static final int DIARY_ITEM           = 15;
        public static final int ANALYSIS_ITEM           = 16;
        public static final int ESHOP_ITEM           = 17;
        public static final int ARTICLE_DETAIL_ITEM     = 18;
        public static final int TOPIC_DETAIL_ITEM       = 19;
        public static final int LINK_ITEM            = 20;
        public static final int ACTIVITY_DETAIL_ITEM            = 21;
        public static final int CURRICULUM_DETAIL_ITEM            = 22;
        public static final int GOODS_DETAIL_ITEM            = 23;

        public static final int MERCHANTS_ITEM            = 24;
        public static final int HOME_TAB_ITEM            = 25;
        public static final int COUPON_ITEM            = 26;
        public static final int SERVICE_TAB_ITEM            = 27;
        public static final int TAB_INDEX_ITEM            = 28;
        public static final int PROFILE_TAB_ITEM            = 29;
        public static final int PAYMENT_TAB_ITEM            = 30;
        public static final int VOD_ITEM = 31;
        public static final int QR_SCAN_ITEM = 32;
        public static final int TIPS_ITEM = 33;
        public static final int CALENDAR_ITEM = 34;
        public static final int TEACHER_ATTENDANCE_ITEM = 35;
        public static final int DREAM_STARTER_ITEM = 36;
        public static final int WEB_LINK_ITEM = 37;
    }

    /**
     * Outer list adapter with one row per section. Each row hosts a grid whose own adapter draws
     * that section's tiles and handles their taps.
     */
    class SectionAdapter extends BaseListAdapter {
        private void checkUserRole(int code) {
            TaskParams.getInstance(activity).getUserType();
        }
        /**
         * Opens a page for only four codes: homework, notice, message and attendance; any other
         * code does nothing. Notice and message both open AddFragActivity and differ only in
         * activityType, 1 or 2.
         */
        private void openFunctionPage(int code) {
            switch (code) {
                case FunctionItemId.HOMEWORK_ITEM:
                    startActivity(new Intent(activity, HomeWorkActivity.class));
                    break;
                case FunctionItemId.NOTICE_ITEM: {
                    Intent intent = new Intent(activity, AddFragActivity.class);
                    intent.putExtra("activityType", 1);
                    startActivity(intent);
                }
                break;
                case FunctionItemId.MESSAGE_ITEM: {
                    Intent intent = new Intent(activity, AddFragActivity.class);
                    intent.putExtra("activityType", 2);
                    startActivity(intent);
                }
                break;
                case FunctionItemId.ATTENDANCE_ITEM:
                    // User type 1 opens the class list for attendance. Other types open
                    // AttendanceActivity with activityType 1.
                    if (TaskParams.getInstance(activity).getUserType() == 1) {
                        startActivity(new Intent(activity, AttendanceClassesActivity.class));
                    } else {
                        Intent intent = new Intent(activity, AttendanceActivity.class);
                        intent.putExtra("activityType", 1);
                        startActivity(intent);
                    }
                    break;
            }
        }

        /**
         * Chargeable accounts open the page at once. Otherwise the flags gate attendance. For user
         * type 1 it opens when attendanceAllowed is set, and if not, requiredFunction is shown as
         * a message and the lock dialog never appears. Other types open attendance only when both
         * attendanceAllowed and attendanceVerified are set. Every remaining case shows
         * FunctionLockDialog, whose confirm callback opens the page.
         */
        private void openOrLockFunction(int code, final String requiredFunction) {
            if (TaskParams.getInstance(activity).isChargeable()) {
                openFunctionPage(code);
            } else {
                System.out.println(attendanceAllowed+"===="+attendanceVerified);
                if (code == FunctionItemId.ATTENDANCE_ITEM) {
                    if (TaskParams.getInstance(activity).getUserType() == 1) {
                        if (!attendanceAllowed) {
                            showMessage(requiredFunction);
                        } else {
                            openFunctionPage(code);
                        }
                        // Returning here keeps user type 1 from also getting the lock dialog
                        // below.
                        return;
                    } else {
                        if (attendanceAllowed && attendanceVerified) {
                            openFunctionPage(code);
                            return;
                        }
                    }
                }


                // Reached for every non-attendance code, and for attendance when the flags do not
                // allow direct opening for a type other than 1.
                FunctionLockDialog dialog = new FunctionLockDialog(activity, getString(R.string.function_pay_tip), requiredFunction);
                dialog.setCallback(new FunctionLockDialog.OnConfirmListener() {
                    @Override
                    public void onClick() {
                        openFunctionPage(code);
                    }
                });
                dialog.showCentered();
            }
        }

        @Override
        public int getCount() {
            // Zero rows until buildFunctionMenu has produced sections.
            return sections == null ? 0 : sections.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SectionViewHolder holder;

            // View-holder reuse: the grid, its column count and its adapter are set up only when a
            // row is first inflated. Recycled rows keep the same FunctionGridAdapter and just
            // receive new items below.
            if (convertView == null) {
                holder = new SectionViewHolder();
                convertView = View.inflate(activity, R.layout.listcell_grid_in_list, null);
                holder.titleView = convertView.findViewById(R.id.list_title);
                holder.gridView = convertView.findViewById(R.id.gridView);
                // Four tiles per row in every section.
                holder.gridView.setNumColumns(4);
                holder.iconView = convertView.findViewById(R.id.imageView);
                holder.itemAdapter = new FunctionGridAdapter();
                holder.gridView.setAdapter(holder.itemAdapter);
                convertView.setTag(holder);

            } else {
                holder = (SectionViewHolder) convertView.getTag();
            }


            // getCount bounds position by sections.length(), so this reads one of the section
            // objects built by buildFunctionMenu.
            JSONObject data = sections.optJSONObject(position);

            holder.titleView.setText(data.optString("name"));

            JSONArray items = data.optJSONArray("items");

            // A section with no tiles hides the grid and shows its img resource in its place; a
            // section with tiles does the reverse.
            if (items == null || items.length() == 0) {
                holder.gridView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setBackgroundResource(data.optInt("img"));
            } else {
                holder.gridView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
            }

            // Setting the items and then notifying redraws the reused grid with this section's
            // tiles. When items is null the grid's count drops to zero.
            holder.itemAdapter.setItems(items);
            holder.itemAdapter.notifyDataSetChanged();

            return convertView;
        }

        /**
         * Draws one section's tiles and turns a tap into navigation, based on the itemId fixed
         * when the tile was built.
         */
        class FunctionGridAdapter extends BaseListAdapter {
            /**
             * Tile objects from buildFunctionMenu; null gives an empty grid.
             */
            JSONArray items;

            public void setItems(JSONArray items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new cell is inflated on every call, so each tile's look is set from scratch
                // below rather than undoing a recycled cell's state.
                View cell = View.inflate(activity, R.layout.item_function, null);

                // A position whose entry is not a JSON object leaves itm null and falls to the
                // else branch, which blanks the cell.
                final JSONObject itm = items.optJSONObject(position);
                cell.setBackgroundResource(0);
                cell.findViewById(R.id.function_red_point).setVisibility(View.INVISIBLE);

                if (itm != null) {
                    // Tiles without a reminder code have no hasNew key, so optInt reads 0 and the
                    // badge stays hidden.
                    int hasNew = itm.optInt("hasNew");
                    TextView redPoint = cell.findViewById(R.id.function_red_point);
                    // The badge shows the count for enabled tiles, capped as text: hasNew 5 shows
                    // "5" and hasNew 150 shows "99+". A disabled tile, or a count of zero or less,
                    // hides it.
                    if (hasNew > 0 && !itm.optBoolean("disable")) {
                        redPoint.setVisibility(View.VISIBLE);
                        redPoint.setText((hasNew > 99 ? "99+" : ""+hasNew));
                    } else {
                        redPoint.setVisibility(View.INVISIBLE);
                    }
                    // Video tiles replace the count badge with a small round dot drawn as a 10 dp
                    // shape. The dot shows only when hasNew is exactly 1, with its text cleared,
                    // and this overrides the visibility chosen above even for disabled tiles.
                    if (itm.optInt(FunctionItemId.ITEM_ID_KEY) == FunctionItemId.VOD_ITEM) {
                        // adjust the red point style
                        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)redPoint.getLayoutParams());
                        params.width = DensityUtils.dip2px(activity, 10.0f);
                        params.height = DensityUtils.dip2px(activity, 10.0f);
                        redPoint.setLayoutParams(params);
                        redPoint.setBackground(ShapeDrawables.createStrokedDrawable(activity, 18,
                                Color.parseColor("#EC6E9D"),
                                Color.parseColor("#00FFFFFF"), 0));
                        if (hasNew == 1) {
                            redPoint.setVisibility(View.VISIBLE);
                            redPoint.setText("");
                        } else {
                            redPoint.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Shop tiles use the same dot, but any non-zero hasNew shows it, negative
                    // values included. As with video, this overrides the badge above regardless of
                    // the disable flag.
                    if (itm.optInt(FunctionItemId.ITEM_ID_KEY) == FunctionItemId.ESHOP_ITEM) {
                        // adjust the red point style
                        RelativeLayout.LayoutParams  params = ((RelativeLayout.LayoutParams)redPoint.getLayoutParams());
                        params.width = DensityUtils.dip2px(activity, 10.0f);
                        params.height = DensityUtils.dip2px(activity, 10.0f);
                        redPoint.setLayoutParams(params);
                        redPoint.setBackground(ShapeDrawables.createStrokedDrawable(activity, 18,
                                Color.parseColor("#EC6E9D"),
                                Color.parseColor("#00FFFFFF"), 0));

                        if (hasNew != 0) {
                            redPoint.setVisibility(View.VISIBLE);
                            redPoint.setText("");
                        } else {
                            redPoint.setVisibility(View.INVISIBLE);
                        }
                    }


                    // buildFunctionMenu sets function_name on every tile it builds, so this gives
                    // the click highlight. The disable check further down then sets the final
                    // background.
                    cell.setBackgroundResource(itm.has("function_name") ? R.drawable.click_bg : 0);
                    ImageView v = cell.findViewById(R.id.function_icon);
                    v.setVisibility(View.VISIBLE);
                    // function_code is stored as a string, and org.json's optInt parses it, so
                    // "405" reads as 405. Codes 401 to 413 and code 901 carry an image URL in
                    // function_icon, loaded through ImageLoaderHelper. All other codes carry a
                    // drawable resource id, used as the view background with the image cleared.
                    int functionCode = itm.optInt("function_code");
                    if ((functionCode > 400 && functionCode < 414) || functionCode == 901) {
                        ImageLoaderHelper.displayDefault(itm.optString("function_icon"), v);
                        v.setBackgroundResource(0);
                    } else {
                        cell.findViewById(R.id.function_icon).setBackgroundResource(itm.optInt("function_icon"));
                        v.setImageResource(0);
                    }
                    // Visible whenever the key exists, so a tile whose copied name is empty still
                    // keeps the name's space.
                    cell.findViewById(R.id.function_name).setVisibility(itm.has("function_name") ? View.VISIBLE : View.GONE);
                    // Disabled tiles get grey text. Enabled tiles keep the layout's own colour,
                    // because every cell is freshly inflated.
                    if (itm.optBoolean("disable")) {
                        ((TextView)cell.findViewById(R.id.function_name)).setTextColor(Color.parseColor("#9F9F9F"));
                    }
                    ((TextView)cell.findViewById(R.id.function_name)).setText(itm.optString("function_name"));
                    // Final background: enabled tiles get the click highlight and disabled ones
                    // none.
                    cell.setBackgroundResource((!itm.optBoolean("disable") ? R.drawable.click_bg : 0));
                    // Captured for the click listener, so the switch below dispatches on the id
                    // read when the cell was drawn.
                    final int itemId = itm.optInt(FunctionItemId.ITEM_ID_KEY);
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Disabled tiles never navigate. A named one shows the
                            // stopped-function toast, and one without a name key ignores the tap.
                            if (itm.optBoolean("disable")) {
                                if (!itm.has("function_name")) {
                                    return;
                                }
                                Toast.makeText(activity, getString(R.string.function_stop_tip), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            SectionAdapter.this.checkUserRole(itemId);
                            // Each case starts an activity, changes MainActivity's tab state, or
                            // does nothing. An id with no case falls to default.
                            switch (itemId) {
                                case FunctionItemId.PAIR_ACCOUNT_ITEM:
                                    checkDebugFlags("account_associated_id");
                                    startActivity(new Intent(activity, PairAccountActivity.class));
                                    break;
                                case FunctionItemId.BLANK_TYPE6_ITEM: {
                                    Intent intent = new Intent(activity, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.TYPE_FUNCTION_DUTY);
                                    startActivity(intent);
                                }

                                break;
                                case FunctionItemId.BLANK_TYPE7_ITEM: {
                                    Intent intent = new Intent(activity, BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.TYPE_FUNCTION_ACHIEVEMENT);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.HOMEWORK_ITEM: {
                                    checkDebugFlags("homework_log_id");
                                    // User types 2 and 3 open HomeWorkActivity and type 1 opens
                                    // HomeWork2Activity; any other type opens nothing.
                                    switch (TaskParams.getInstance(activity).getUserType()) {
                                        case 2:
                                        case 3:
                                            startActivity(new Intent(activity, HomeWorkActivity.class));
                                            break;
                                        case 1:
                                            startActivity(new Intent(activity, HomeWork2Activity.class));
                                            break;
                                    }
                                }
                                break;
                                // Notice, message and diary all open AddFragActivity, told apart
                                // by activityType 1, 2 and 5. Notice and message also send a
                                // tracking event first.
                                case FunctionItemId.NOTICE_ITEM: {
                                    ((BaseActivity) activity).trackEvent("", "", "enter_notice", "");
                                    Intent intent = new Intent(activity, AddFragActivity.class);
                                    intent.putExtra("activityType", 1);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.MESSAGE_ITEM: {
                                    ((BaseActivity) activity).trackEvent("", "", "enter_instant_message", "");
                                    Intent intent = new Intent(activity, AddFragActivity.class);
                                    intent.putExtra("activityType", 2);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.ADMIN_PROFILE_ITEM:
                                    // Only user type 1 gets the class and group page; for other
                                    // types the tap has no effect.
                                    if (TaskParams.getInstance(activity).getUserType() == 1) {
                                        checkDebugFlags("classes_and_groups_id");
                                        startActivity(new Intent(activity, AdminProfileActivity.class));
                                    }
                                    break;
                                case FunctionItemId.ATTENDANCE_ITEM:
                                    // Both branches send the same tracking event. Type 1 goes to
                                    // the class list, and others go to their own attendance with
                                    // activityType 1.
                                    if (TaskParams.getInstance(activity).getUserType() == 1) {
                                        ((BaseActivity) activity).trackEvent("", "", "enter_students_attendance", "");
                                        startActivity(new Intent(activity, AttendanceClassesActivity.class));
                                    } else {
                                        ((BaseActivity) activity).trackEvent("", "", "enter_students_attendance", "");
                                        Intent intent = new Intent(activity, AttendanceActivity.class);
                                        intent.putExtra("activityType", 1);
                                        startActivity(intent);
                                    }
                                    break;
                                case FunctionItemId.RECORD_ITEM:
                                    checkDebugFlags("my_files_id");
                                    startActivity(new Intent(activity, RecordActivity.class));
                                    break;
                                case FunctionItemId.CAMPAIGN_ITEM: {
                                    checkDebugFlags("activity_information_id");
                                    Intent intent = null;
                                    // Type 1 goes to TeachRoomActivity and types 2 and 3 go to the
                                    // student campaign list. Any other type leaves intent null, so
                                    // nothing starts.
                                    switch (TaskParams.getInstance(activity).getUserType()) {
                                        case 1:
                                            intent = new Intent(activity, TeachRoomActivity.class);
                                            break;
                                        case 2:
                                            intent = new Intent(activity, StudentCampaignListActivity.class);
                                            break;
                                        case 3:
                                            intent = new Intent(activity, StudentCampaignListActivity.class);
                                            break;
                                    }
                                    if (intent != null) {
                                        startActivity(intent);
                                    }
                                }
                                break;
                                case FunctionItemId.DAILY_ITEM:
                                    ((BaseActivity) activity).trackEvent("", "", "enter_daily", "");
                                    // Without a daily configuration the user is sent to the
                                    // interest form. The return also skips the daily-interest
                                    // prompt at the end of this listener.
                                    if (!TaskParams.getInstance(activity).getDailyConfig().isHasDaily()) {
                                        startActivity(new Intent(activity, DailyInterestSubmitActivity.class));
                                        return;
                                    }
                                    startActivity(new Intent(activity, DailyActivity.class));
                                    break;
                                case FunctionItemId.PROFILE_ITEM:
                                    startActivity(new Intent(activity, ProfileActivity.class));
                                    break;
                                // Both payment ids open the same page; buildFunctionMenu maps
                                // server code 6 to PAYMENT_ALT_ITEM.
                                case FunctionItemId.PAYMENT_ITEM:
                                    startActivity(new Intent(activity, PaymentActivity.class));
                                    break;
                                case FunctionItemId.PAYMENT_ALT_ITEM:
                                    startActivity(new Intent(activity, PaymentActivity.class));
                                    break;
                                case FunctionItemId.DIARY_ITEM: {
                                    Intent intent = new Intent(activity, AddFragActivity.class);
                                    intent.putExtra("activityType", 5);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.ANALYSIS_ITEM:{
                                    // The URL depends on accountState. Values 2 or 3 use the
                                    // student analysis address with token, school code, user id
                                    // and locale tag. Value 1 uses the school-wide address without
                                    // a user id. Any other value leaves url empty, and the web
                                    // view still opens with it and the analysis title.
                                    Intent intent = new Intent(activity, WebViewActivity.class);
                                    String url = "";
                                    if (accountState == 3 || accountState == 2) {
                                        url = AppConfig.gradeAnalysisStudentUrl + "?token=" + TaskParams.getInstance(activity).getInfo().optString("token") + "&schoolcode=" + TaskParams.getInstance(activity).getSchoolCode() + "&userid=" + TaskParams.getInstance(activity).getUserId() + "&Accept-Language=" + TaskParams.getInstance(activity).getLocaleTag();
                                    }
                                    if (accountState == 1) {
                                        url = AppConfig.gradeAnalysisUrl + "?token=" + TaskParams.getInstance(activity).getInfo().optString("token") + "&schoolcode=" + TaskParams.getInstance(activity).getSchoolCode() + "&Accept-Language=" + TaskParams.getInstance(activity).getLocaleTag();
                                    }
                                    intent.putExtra("title", getString(R.string.function_analysis));
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                }
                                    break;
                                case FunctionItemId.ESHOP_ITEM:
                                    ((BaseActivity) activity).trackEvent("", "", "enter_service", "");
                                    startActivity(new Intent(activity, EShopIndexActivity.class));

                                    break;
                                // Detail tiles pass data_id on to their page. Articles,
                                // activities, curricula and goods also send a tracking event
                                // tagged with it; topics and merchants do not.
                                case FunctionItemId.ARTICLE_DETAIL_ITEM: {
                                    ((BaseActivity) activity).trackEvent("", "", "click_article", itm.optString("data_id"));
                                    Intent intent = DailyArticleDetailActivity.createIntent(activity, itm, itm.optString("data_id"));
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.TOPIC_DETAIL_ITEM: {
                                    Intent intent = DailyTopicDetailActivity.createIntentWithId(activity, itm.toString(), itm.optString("data_id"));
                                    startActivity(intent);
                                }
                                break;

                                case FunctionItemId.LINK_ITEM: {
                                    // An empty jump_url still parses. Starting the view intent can
                                    // throw, for example when no installed app handles the URI,
                                    // and that case shows the invalid-address toast instead of
                                    // crashing.
                                    String url = itm.optString("jump_url");
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri content_url = Uri.parse(url);
                                        intent.setData(content_url);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        ToastUtils.showToastMessage(getString(R.string.url_invalid_address));
                                        e.printStackTrace();
                                    }
                                }

                                break;
                                // Activities and curricula share one detail page, told apart by
                                // the last argument, 1 or 2.
                                case FunctionItemId.ACTIVITY_DETAIL_ITEM: {
                                    ((BaseActivity) activity).trackEvent("", "", "click_activity", itm.optString("data_id"));
                                    Intent intent = ActivityClassDetailActivity.createIntent(activity, itm.optString("data_id"), null, 1);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.CURRICULUM_DETAIL_ITEM: {
                                    ((BaseActivity) activity).trackEvent("", "", "click_curriculum", itm.optString("data_id"));
                                    Intent intent = ActivityClassDetailActivity.createIntent(activity, itm.optString("data_id"), null, 2);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.GOODS_DETAIL_ITEM: {
                                    ((BaseActivity) activity).trackEvent("", "", "click_goods", itm.optString("data_id"));
                                    Intent intent = new Intent(activity, EShopGoodsDetailActivity.class);
                                    intent.putExtra("id", itm.optString("data_id"));
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.MERCHANTS_ITEM: {
                                    Intent intent = new Intent(activity, CommunityMerchantsActivity.class);
                                    intent.putExtra("id", itm.optString("data_id"));
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.HOME_TAB_ITEM: {
                                    // Tab tiles act only inside MainActivity. This one saves
                                    // position 1 and triggers onSpecialTabClick; in any other host
                                    // activity the tap does nothing.
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(1);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                }
                                break;
                                // The coupon page receives the tile's jump_url as its url extra.
                                case FunctionItemId.COUPON_ITEM: {
                                    Intent intent = new Intent(activity, PaymentCouponMastercardActivity.class);
                                    intent.putExtra("url", itm.optString("jump_url"));
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.SERVICE_TAB_ITEM: {
                                    // Like HOME_TAB_ITEM, but it also selects sub index 2 before
                                    // switching.
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(1);
                                        ((MainActivity) activity).setSelectedSubIndex(2);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                }
                                break;
                                case FunctionItemId.TAB_INDEX_ITEM: {
                                    // Switches using whatever position MainActivity already holds,
                                    // since none is saved here.
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                }
                                break;
                                case FunctionItemId.PROFILE_TAB_ITEM: {
                                    // Saves position 3 before switching.
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(3);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                }
                                break;
                                case FunctionItemId.PAYMENT_TAB_ITEM: {
                                    // Saves position 1 with sub index 3 before switching.
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(1);
                                        ((MainActivity) activity).setSelectedSubIndex(3);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                }
                                break;
                                case FunctionItemId.VOD_ITEM: {
                                    ((BaseActivity) activity).trackEvent("", "", "enter_vod", "");
                                    Intent intent = new Intent(activity, VodIndexActivity.class);
                                    startActivity(intent);
                                }
                                break;
                                case FunctionItemId.QR_SCAN_ITEM: {
                                    Intent intent = new Intent(activity, MipcaActivityCapture.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("getNotice", true);

                                    // The request code 1005 is matched in onActivityResult, which
                                    // reads the scanner's result string. The clear-top flag and
                                    // the getNotice extra are passed to the scanner activity.
                                    startActivityForResult(intent, 1005);

                                }
                                break;
                                // Tips, calendar and dream-starter tiles open their pages with no
                                // extras.
                                case FunctionItemId.TIPS_ITEM:
                                    startActivity(new Intent(activity, TipsActivity.class));
                                    break;

                                case FunctionItemId.CALENDAR_ITEM:
                                    startActivity(new Intent(activity, CalendarIndexActivity.class));
                                    break;

                                case FunctionItemId.TEACHER_ATTENDANCE_ITEM: {
                                    Intent intent = new Intent(activity, AttendanceTeacherActivity.class);
                                    // The link value was copied from the server entry during
                                    // buildFunctionMenu.
                                    intent.putExtra("link", itm.optString("link"));
                                    startActivity(intent);
                                    break;
                                }

                                case FunctionItemId.DREAM_STARTER_ITEM: {
                                    startActivity(new Intent(activity, BelvaRiaActivity.class));

                                    break;
                                }

                                case FunctionItemId.WEB_LINK_ITEM:
                                    // Handling of the entry's link string is left entirely to
                                    // CommonEventUtil.
                                    CommonEventUtil.handleLink(activity, itm.optString("link"));
                                    break;
                                default:
                                    break;
                            }
                            // After any tap that reaches this point, MainActivity checks its
                            // daily-interest prompt, except for the service, tab-index, profile
                            // and payment tab tiles; HOME_TAB_ITEM is not excluded. Taps that
                            // returned earlier, such as disabled tiles or the daily interest form,
                            // skip this check.
                            if (itemId != FunctionItemId.SERVICE_TAB_ITEM && itemId != FunctionItemId.TAB_INDEX_ITEM && itemId != FunctionItemId.PROFILE_TAB_ITEM && itemId != FunctionItemId.PAYMENT_TAB_ITEM && activity instanceof MainActivity) {
                                ((MainActivity) activity).checkDailyInterestPrompt();
                            }
                        }
                    });

                } else {
                    // Non-object entries get an invisible icon and an empty name, so they hold a
                    // grid slot with no content and no click handling.
                    cell.findViewById(R.id.function_icon).setVisibility(View.INVISIBLE);
                    ((TextView)cell.findViewById(R.id.function_name)).setText("");
                }


                return cell;
            }

        }

        /**
         * Views of one section row, kept on the row's tag so recycled rows skip the lookups.
         */
        class SectionViewHolder {
            TextView titleView;
            StaticGridView gridView;
            ImageView iconView;
            SectionAdapter.FunctionGridAdapter itemAdapter;
        }
    }

    /**
     * Order matters here. The root view must exist before initView looks up its children, and
     * initView creates sectionAdapter so that reloadFunctionMenu can notify it. Any exception in
     * this block is printed, and the fragment carries on with whatever was built before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            userInfo = TaskParams.getInstance(activity).getCurrentUser();
            rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_function2, null);
            initView();

            // The result arrives as TaskType_ClientRemind, which rebuilds the menu so badge counts
            // appear after the first build.
            TaskParams.getInstance(activity).executeTask(TaskParams.buildClientRemindParams(), this);

            reloadFunctionMenu();

            // The verify dialog appears once: the flag is saved right after, so later creations
            // skip it.
            if (!TaskParams.getInstance(activity).isFirstVerify()) {
                new VerifyFirstDialog(activity).showDialog();
                TaskParams.getInstance(activity).setFirstVerify(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Switches to the first stored student when none is flagged default, and otherwise refreshes
     * in place. For example, students with userids 7 and 9, neither with default 1, set
     * selectedUserId to 7 and request the change, whose result returns as TaskType_UserChangeStu.
     * If any student has default 1, or there are no students, the menu, header and popup are
     * refreshed and update events posted. Only index 0 can become the candidate, so a null first
     * entry means no switch.
     */
    private void selectDefaultStudent() {
        JSONObject info = TaskParams.getInstance(activity).getInfo();
        JSONArray users = info.optJSONArray("students");
        JSONObject ds = null;
        boolean hasDefault = false;
        if (users != null && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject itm = users.optJSONObject(i);
                if (itm != null) {
                    if (itm.optInt("default") == 1) {
                        hasDefault = true;
                    }
                    if (ds == null && i == 0) {
                        ds = itm;
                    }
                }
            }
        }

        // The loading dialog shown here is removed when the change-student result reaches
        // onTaskResult.
        if (ds != null && !hasDefault) {
            ((BaseActivity)activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
            selectedUserId = ds.optInt("userid");
            TaskParams.getInstance(activity).executeTask(TaskParams.buildUserChangeStuParams(ds.optInt("userid")), this);
        } else {
            reloadFunctionMenu();
            refreshUserHeader();
            // userAdapter is used directly, so this path relies on initUserPopup having run, which
            // onCreate ensures through initView.
            userAdapter.notifyDataSetChanged();
            postUpdateEvents();
        }
    }

    /**
     * Rebuilds sections from the stored info. Each feature becomes a section with its name and an
     * items array. Each list entry becomes a tile that copies name, code, data_id, jump_url and
     * link. A switch on the numeric code then adds function_icon, itemId and, for some codes, the
     * hasNew count. userList and remindInfo are reset on every call.
     */
    public void buildFunctionMenu() {
        // request the banner icons once
        if (!featuresRequested) {
            featuresRequested = true;
            TaskParams.getInstance(activity).executeTask(TaskParams.buildSchoolIconParams(2, TaskParams.getInstance(this.activity).getSchoolCode()), this);
        }

        // Expects the stored info to contain app_config with a features array, since both are read
        // without checks.
        JSONArray features = TaskParams.getInstance(activity).getInfo().optJSONObject("app_config").optJSONArray("features");

        int i = 0;

        userList = new JSONArray();

        // Reminder counts are taken from TaskParams' temporary data on each build.
        remindInfo = TaskParams.getInstance(activity).getTempData();

        // Only user type 3 gets a popup list here: a copy of the stored students, made by
        // reparsing their string form, so later changes to userList leave the stored info alone.
        // Other types keep the empty array until the department list arrives.
        if (TaskParams.getInstance(activity).getUserType() == 3) {
            JSONObject itm = new JSONObject();
            try {
                itm.put("addUser", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject info = TaskParams.getInstance(this.activity).getInfo();
            JSONArray students = new JSONArray();


            if (info != null && info.has("students")) {
                students = info.optJSONArray("students");
            }

            if (students != null && students.length() > 0) {

                try {
                    userList = new JSONArray(students.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

        sections = new JSONArray();

        // Sections follow the server's order of features, and tiles follow the order of each list.
        for (i = 0; i < features.length(); i++) {
            JSONObject section = new JSONObject();
            try {
                // Each feature is expected to carry a list array, whose length drives the inner
                // loop.
                section.put("name", features.optJSONObject(i).optString("name"));
                JSONArray items = new JSONArray();
                for (int j = 0; j < features.optJSONObject(i).optJSONArray("list").length(); j++) {
                    JSONObject it = new JSONObject();
                    JSONObject list = features.optJSONObject(i).optJSONArray("list").optJSONObject(j);
                    // The name is copied even when empty, so has("function_name") is true for
                    // every built tile. FunctionGridAdapter relies on that for the highlight and
                    // the disabled-tap toast.
                    it.put("function_name", list.optString("name"));
                    it.put("function_code", list.optString("code"));
                    it.put("data_id", list.optString("data_id"));
                    it.put("jump_url", list.optString("jump_url"));
                    it.put("link", list.optString("link"));
                    // map the server function code to its icon and item id
                    switch(features.optJSONObject(i).optJSONArray("list").optJSONObject(j).optInt("code")) {

                        // Codes 8, 101, 102, 104 and 602 set hasNew only when remindInfo exists.
                        // Codes 401 to 413 and 901 use the entry's icon_img URL, matching the
                        // range FunctionGridAdapter loads as remote images; the remaining cases
                        // use a bundled drawable id. A code with no case keeps only the copied
                        // fields.
                        case 3:
                            it.put("function_icon", R.drawable.icon_class);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.ADMIN_PROFILE_ITEM);
                            break;
                        case 4:
                            it.put("function_icon", R.drawable.icon_eca);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.CAMPAIGN_ITEM);
                            break;
                        case 5:
                            it.put("function_icon", R.drawable.icon_daily);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.DAILY_ITEM);
                            break;
                        case 6:
                            it.put("function_icon", R.drawable.icon_payment);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.PAYMENT_ALT_ITEM);
                            break;
                        case 7:
                            it.put("function_icon", R.drawable.icon_score);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.ANALYSIS_ITEM);
                            break;
                        case 8:
                            if (remindInfo != null) {
                                it.put("hasNew", remindInfo.optInt("videoStatus"));
                            }
                            it.put("function_icon", R.drawable.icon_video_gallery);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.VOD_ITEM);
                            break;
                        case 9:
                            it.put("function_icon", R.drawable.icon_stickers);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.TIPS_ITEM);
                            break;
                        case 10:
                            it.put("function_icon", R.drawable.icon_tab_ds_actived);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.DREAM_STARTER_ITEM);
                            break;
                        case 101:
                            if (remindInfo != null) {
                                it.put("hasNew", remindInfo.optInt("messageRemindNum"));
                            }
                            it.put("function_icon", R.drawable.icon_im_fun);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.MESSAGE_ITEM);
                            break;
                        case 102:
                            if (remindInfo != null) {
                                it.put("hasNew", remindInfo.optInt("noticeRemindNum"));
                            }
                            it.put("function_icon", R.drawable.icon_replyslip_fun);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.NOTICE_ITEM);
                            break;
                        case 104:
                            if (remindInfo != null) {
                                it.put("hasNew", remindInfo.optInt("homeworkRemindNum"));
                            }
                            it.put("function_icon", R.drawable.icon_handbook_fun);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.HOMEWORK_ITEM);
                            break;
                        case 110:
                            it.put("function_icon", R.drawable.icon_diary_actived);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.DIARY_ITEM);
                            break;
                        case 112:
                            it.put("function_icon", R.drawable.icon_portfolio_fun);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.PROFILE_ITEM);
                            break;
                        case 113:
                            it.put("function_icon", R.drawable.icon_portfolio);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.RECORD_ITEM);
                            break;
                        case 114:
                            it.put("function_icon", R.drawable.icon_user);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.PAIR_ACCOUNT_ITEM);
                            break;
                        case 301:
                            it.put("function_icon", R.drawable.icon_attendance);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.ATTENDANCE_ITEM);
                            break;
                        case 304:
                            it.put("function_icon", R.drawable.icon_t_attendance);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.TEACHER_ATTENDANCE_ITEM);
                            it.put("link", features.optJSONObject(i).optJSONArray("list").optJSONObject(j).optString("link"));
                            break;
                        case 401:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.ARTICLE_DETAIL_ITEM);
                            break;
                        case 402:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.TOPIC_DETAIL_ITEM);
                            break;
                        case 403:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.LINK_ITEM);
                            break;
                        case 404:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.ACTIVITY_DETAIL_ITEM);
                            break;
                        case 405:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.CURRICULUM_DETAIL_ITEM);
                            break;
                        case 406:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.GOODS_DETAIL_ITEM);
                            break;
                        case 407:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.MERCHANTS_ITEM);
                            break;
                        case 408:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.HOME_TAB_ITEM);
                            break;
                        case 409:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.COUPON_ITEM);
                            break;
                        case 410:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.SERVICE_TAB_ITEM);
                            break;
                        case 411:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.TAB_INDEX_ITEM);
                            break;
                        case 412:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.PROFILE_TAB_ITEM);
                            break;
                        case 413:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.PAYMENT_TAB_ITEM);
                            break;
                        case 602:
                            if (remindInfo != null) {
                                it.put("hasNew", remindInfo.optInt("serviceMsgRemind"));
                            }
                            it.put("function_icon", R.drawable.icon_store);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.ESHOP_ITEM);
                            // The shop entry also records its goods_code in the field of that
                            // name.
                            goodsCode = features.optJSONObject(i).optJSONArray("list").optJSONObject(j).optString("goods_code");
                            break;
                        case 801:
                            it.put("function_icon", R.drawable.icon_video_qrcode);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.QR_SCAN_ITEM);
                            break;
                        case 901:
                            it.put("function_icon", list.optString("icon_img"));
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.WEB_LINK_ITEM);
                            break;
                        case 10302:
                            it.put("function_icon", R.drawable.icon_agenda_calendar);
                            it.put(FunctionItemId.ITEM_ID_KEY, FunctionItemId.CALENDAR_ITEM);
                            break;

                    }

                    // The tile is added whether or not its code matched a case.
                    items.put(it);
                }

                section.put("items", items);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // A JSONException while filling a section is printed, and the section is still added
            // with whatever it holds by then.
            sections.put(section);
        }
    }

    /**
     * Fills the header from the current user. For types other than 1, the name is English unless
     * that is empty or the locale is Chinese, followed by the class short name and, for type 3, a
     * parent label. For example, name_en Amy, class K1A, a non-Chinese locale and a master student
     * give "Amy - K1A  " followed by the main-parent string. Type 1 shows only the name, plus the
     * school from the stored info.
     */
    protected void refreshUserHeader() {
        userInfo = TaskParams.getInstance(activity).getCurrentUser();
        if (userInfo != null) {
            ((TextView)rootView.findViewById(R.id.user_name)).setText(userInfo.optString("name"));
            ImageView headImage = rootView.findViewById(R.id.user_header);

            if (TaskParams.getInstance(activity).getUserType() != 1) {
                String nameZh = userInfo.optString("name_zh");
                String nameEn = userInfo.optString("name_en");
                String name = nameEn.equalsIgnoreCase("") ? nameZh : nameEn;
                if (TaskParams.isChineseLocale(activity)) {
                    name = nameZh;
                }

                name = name + " - " + userInfo.optString("class_shortname");

                if (TaskParams.getInstance(activity).getUserType() == 3) {
                    if (TaskParams.getInstance(activity).isMasterStudent()) {
                        name+= "  " + getString(R.string.user_type_main_parent);
                    } else {
                        name+= "  " + getString(R.string.user_type_parent);
                    }
                }

                ((TextView)rootView.findViewById(R.id.user_name)).setText(name);
                ((TextView)rootView.findViewById(R.id.user_school)).setText(userInfo.optString("school_name"));
            } else {


                if (TaskParams.isChineseLocale(activity)) {
                    ((TextView)rootView.findViewById(R.id.user_name)).setText(userInfo.optString("name_zh"));
                } else {
                    String nameZh = userInfo.optString("name_zh");
                    String nameEn = userInfo.optString("name_en");
                    ((TextView)rootView.findViewById(R.id.user_name)).setText(nameEn.equalsIgnoreCase("") ? nameZh : nameEn);
                }

                JSONObject info = TaskParams.getInstance(activity).getInfo();
                if (info != null) {
                    ((TextView)rootView.findViewById(R.id.user_school)).setText(info.optString("school_name"));
                }
            }

            // The head image loads for every user type. Type 2 also loses the arrow, because
            // tapping its header opens no popup.
            ImageLoaderHelper.displayByType(userInfo.optString("head_img"), headImage, 3);
            if (TaskParams.getInstance(activity).getUserType() == 2) {
                rootView.findViewById(R.id.icon_next).setVisibility(View.GONE);
            }

        }

        // The listeners are attached even when there is no current user, so the header and the
        // settings button stay active.
        rootView.findViewById(R.id.headbar).setOnClickListener(this);
        rootView.findViewById(R.id.function_setting).setOnClickListener(this);

    }

    /**
     * Rebuilds the data first and then redraws. The null check covers a call before initView has
     * created the adapter.
     */
    public void reloadFunctionMenu() {
        buildFunctionMenu();
        if (sectionAdapter != null) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells other screens to refresh their diary, agenda, avatar, record and department views. The
     * avatar and department events also have cases in onEventMainThread below.
     */
    public void postUpdateEvents() {
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Diary, this.getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Agenda, this.getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater, this.getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Record, this.getClass()));
        EventBus.getDefault().post(new EventMessage(EventType.Event_Change_Dept, this.getClass()));
    }

    /**
     * Relies on initUserPopup having created userPopup. The arrow rotates from 0 to 90 degrees
     * about its centre over 300 ms, and fillAfter keeps it turned until the collapse animation
     * runs on dismiss.
     */
    public void showUserPopup(View view){

        if (expandAnimation == null) {
            expandAnimation = new RotateAnimation(0, 90,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            expandAnimation.setDuration(300);
            expandAnimation.setFillAfter(true);
        }
        rootView.findViewById(R.id.icon_next).startAnimation(expandAnimation);
        userPopup.showAsDropDown(view);
    }

    private void initUserPopup(){

        // The same adapter serves two lists: for user type 1 the schools from the department
        // response, and for other types the copied students.
        userAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return userList == null ? 0 : userList.length();
            }


            // Looks up a student's agenda count by matching id against userId, ignoring case. With
            // no list or no match it returns 0, which hides the badge.
            private int getAgendaNum(String userId) {
                if (parentStudents != null && parentStudents.length() != 0) {
                    for(int i=0; i < parentStudents.length(); i++) {
                        JSONObject itm = parentStudents.optJSONObject(i);
                        if (itm != null && itm.optString("id").equalsIgnoreCase(userId)) {
                            return itm.optInt("agenda_num");
                        }
                    }
                }
                return 0;
            }



            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, so the branches below set each view's text and
                // visibility every time.
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.listcell_function_user_list, null);
                }

                // A non-object entry returns the row without updating it.
                final JSONObject user = userList.optJSONObject(position);
                if (user != null) {
                    TextView schoolView = convertView.findViewById(R.id.school);
                    TextView nameView = convertView.findViewById(R.id.name);
                    ImageView iconView = convertView.findViewById(R.id.user_header);
                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    TextView agendaNumView = convertView.findViewById(R.id.text_agenda_num);

                    // Staff
                    if (TaskParams.getInstance(activity).getUserType() == 1) {
                        // Department entries use their icon and name fields and hide the school
                        // line.
                        ImageLoaderHelper.displayByType(user.optString("icon"), iconView, 3);
                        nameView.setText(user.optString("name"));
                        nameView.setTextColor(Color.parseColor("#2a2a2a"));
                        schoolView.setVisibility(View.GONE);
                        int agendaNum = user.optInt("agenda_num");
                        // Badge rule: 1 to 99 shows the number, 100 or more shows "...", and zero
                        // or less hides it. For example, 120 shows "...".
                        if (agendaNum > 0 && agendaNum < 100) {
                            agendaNumView.setText("" + agendaNum);
                            agendaNumView.setVisibility(View.VISIBLE);
                            agendaNumView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else if (agendaNum >= 100) {
                            agendaNumView.setText("...");
                            agendaNumView.setVisibility(View.VISIBLE);
                            agendaNumView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else {
                            agendaNumView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Non-staff rows build the name the same way as the header, but the parent
                        // label is chosen by the entry's ismaster being "1".
                        ImageLoaderHelper.displayByType(user.optString("head_img"), iconView, 3);
                        String nameZh = user.optString("name_zh");
                        String nameEn = user.optString("name_en");
                        String name = nameEn.equalsIgnoreCase("") ? nameZh : nameEn;
                        if (TaskParams.isChineseLocale(activity)) {
                            name = nameZh;
                        }
                        name = name + " - " + user.optString("class_shortname");
                        if (TaskParams.getInstance(activity).getUserType() == 3) {
                            if (!user.optString("ismaster").equalsIgnoreCase("1")) {
                                name += "  " + getString(R.string.user_type_parent);
                            } else {
                                name += "  " + getString(R.string.user_type_main_parent);
                            }
                        }
                        nameView.setText(name);
                        nameView.setTextColor(Color.parseColor("#2a2a2a"));
                        schoolView.setText(user.optString("school_name"));
                        schoolView.setVisibility(View.VISIBLE);
                        // Counts for these rows come from parentStudents, not from the row entry
                        // itself.
                        int agendaNum = getAgendaNum(user.optString("userid"));
                        if (agendaNum > 0 && agendaNum < 100) {
                            agendaNumView.setText(""+agendaNum);
                            agendaNumView.setVisibility(View.VISIBLE);
                            agendaNumView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else if (agendaNum >= 100) {
                            agendaNumView.setText("...");
                            agendaNumView.setVisibility(View.VISIBLE);
                            agendaNumView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                        } else {
                            agendaNumView.setVisibility(View.INVISIBLE);
                        }

                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Staff switching departments go through a chain. The dialog listener
                            // sends a department change, its result carries an account and
                            // password for a login request, and the login result closes the popup
                            // and switches MainActivity to school mode.
                            if (TaskParams.getInstance(activity).getUserType() == 1) {
                                CustomerMsgDialog dialog = new CustomerMsgDialog(activity, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.function_change_dept));

                                // The request is sent from the listener registered through
                                // setCancelListener. The loading-finish dialog shown there stays
                                // up across the follow-up login.
                                dialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                                    @Override
                                    public void onClick() {
                                        ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
                                        TaskParams.getInstance(activity).executeTask(TaskParams.buildSchoolDeptsChangeParams(user.optString("id")), FunctionFragment.this);
                                    }
                                });
                                dialog.showCentered();

                            } else {
                                // Other types switch student directly. selectedUserId is set
                                // before the request so the result handler can pass it on to
                                // MainActivity.
                                userPopup.dismiss();
                                ((BaseActivity)activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
                                selectedUserId = user.optInt("userid");
                                TaskParams.getInstance(activity).executeTask(TaskParams.buildUserChangeStuParams(selectedUserId), FunctionFragment.this);

                            }
                        }
                    });
                }
                return convertView;
            }
        };

        // The popup content is a full-width container holding the list.
        LinearLayout ll = (LinearLayout) View.inflate(activity, R.layout.function_user_list_bg, null);

        userListView = ll.findViewById(R.id.list_view);
        // Tapping the container's own background closes the popup.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPopup.dismiss();
            }
        });

        userListView.setAdapter(userAdapter);

        userPopup = new CustomPopupWindow(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Focusable, with a background and outside touch enabled, so taps outside the popup also
        // dismiss it.
        userPopup.setFocusable(true);
        userPopup.setBackgroundDrawable(new BitmapDrawable());
        userPopup.setOutsideTouchable(true);
        // Every dismissal, whatever its cause, turns the arrow back.
        userPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (collapseAnimation == null) {
                    collapseAnimation = new RotateAnimation(90, 0,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);
                    collapseAnimation.setDuration(300);
                    collapseAnimation.setFillAfter(true);
                }
                rootView.findViewById(R.id.icon_next).startAnimation(collapseAnimation);
            }
        });
    }


    /**
     * Order: the header first, then the popup that a header tap will open, then the section list
     * and its adapter.
     */
    protected void initView() {
        refreshUserHeader();
        initUserPopup();

        listView = rootView.findViewById(R.id.listView);
        sectionAdapter = new SectionAdapter();

        listView.setAdapter(sectionAdapter);
    }

    /**
     * Department changes and read messages refresh the header, and read messages also rebuild the
     * menu with fresh counts. Avatar updates reload only the header image, and user-info updates
     * go through selectDefaultStudent.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            case Event_Change_Dept:
                // update header
                refreshUserHeader();
                break;
            case Event_Update_Avater:
                // Reloads only the avatar, without redoing the whole header.
                ImageLoaderHelper.displayByType(TaskParams.getInstance(activity).getCurrentUser().optString("head_img"), (ImageView)rootView.findViewById(R.id.user_header), 3);
                break;
            case Event_MsgRead:
                refreshUserHeader();
                reloadFunctionMenu();
                break;
            case Event_Update_UserInfo:
                // if no default, select the first one
                selectDefaultStudent();
                break;
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        // A result that arrives after the fragment has lost its activity is dropped before any
        // view is touched.
        if (activity == null) {
            return;
        }

        activity.removeDialog(BaseActivity.DIALOG_LOADING);

        // The loading-finish dialog stays up during a department change because a login request
        // follows. The login result is a different task type, so it removes the dialog here.
        if (taskType != ApiTask.TaskType.TaskType_UserSchoolDeptsChange) {
            ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING_FINISH);
        }

        // A failed request shows its message and stops, leaving all state unchanged.
        if (result instanceof Error) {
            showDialogMessage(((Error) result).getMessage(), null, null);
            return;
        }

        // Non-JSON results leave data null.
        JSONObject data = result instanceof JSONObject ? (JSONObject) result : null;

        switch (taskType) {
            case TaskType_UserLogin:
                // The login that follows a department change closes the popup and switches
                // MainActivity to school mode.
                userPopup.dismiss();
                ((MainActivity)activity).switchToSchoolMode();
                break;
            case TaskType_UserSchoolDeptsChange: {
                if (data != null) {
                    // do login
                    String pushId = AppPrefsCache.getLocationAddress(activity);
                    // The response's account and pwd feed a login together with the stored push
                    // id; its result comes back here as TaskType_UserLogin.
                    TaskParams.getInstance(activity).executeTask(TaskParams.buildUserLoginParams(null, data.optString("account"), data.optString("pwd"), false, 1, null, pushId), this);
                }
                break;
            }
            case TaskType_UserSchoolDepts: {
                if (data != null) {
                    // The department list replaces userList, and the popup opens below the header.
                    userList = data.optJSONArray("schools");
                    userAdapter.notifyDataSetChanged();
                    showUserPopup(rootView.findViewById(R.id.headbar));
                }
                break;
            }
            case TaskType_UserChangeStu: {
                // Merges the new students, app_config and school_code into the stored info before
                // saving it, so a later buildFunctionMenu sees the new student's features. This
                // local userInfo shadows the field.
                JSONObject userInfo = TaskParams.getInstance(activity).getInfo();
                try {
                    userInfo.putOpt("students", data.optJSONArray("students"));
                    userInfo.putOpt("app_config", data.optJSONObject("app_config"));
                    userInfo.putOpt("school_code", data.optString("school_code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Once the info is saved, MainActivity gets the id recorded before the request,
                // and the header is redrawn for the new student.
                TaskParams.getInstance(activity).saveUserInfo(userInfo);
                ((MainActivity)activity).switchStudent(selectedUserId);
                refreshUserHeader();
                break;
            }
            case TaskType_ClientRemind:
                if (data != null) {
                    // Stores the reminder response, rebuilds the menu with its counts, and then
                    // has MainActivity update its own red point.
                    remindInfo = (JSONObject) result;
                    reloadFunctionMenu();
                    ((MainActivity)activity).updateRedPoint();
                }
                break;
            case TaskType_UserParentStudentsNum: {
                if (data != null) {
                    // The per-student agenda counts are stored, the popup opens below the header,
                    // and the adapter reads the counts through getAgendaNum.
                    parentStudents = data.optJSONArray("students");
                    showUserPopup(rootView.findViewById(R.id.headbar));
                    userAdapter.notifyDataSetChanged();
                }
            }
            break;
            case TaskType_School_Icon:
                if (data != null) {
                    // Only a non-empty data array builds the banner footer.
                    if (data.optJSONArray("data") != null && data.optJSONArray("data").length() > 0) {
                        buildBanner(data.optJSONArray("data"));
                    }
                }

                break;

                    default:
                        break;
        }
    }

    /**
     * Adds a footer holding an auto-playing banner below the section list. The footer is attached
     * only when banners has entries. Each tap is routed by the entry's code, mostly following the
     * tile routing in FunctionGridAdapter.
     */
    private void buildBanner(final JSONArray banners) {
        final View headerView = LayoutInflater.from(activity).inflate(R.layout.layout_function_bottom, null);
        // The footer layout's whatsapp banner is hidden and not used here.
        headerView.findViewById(R.id.banner_whatsapp).setVisibility(View.GONE);
        Banner banner = headerView.findViewById(R.id.banner);
        banner.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // The height follows the screen width at a 375 to 170 ratio: a 1080-pixel-wide display
        // gives 1080 * 170 / 375 = 489 pixels after integer division.
        layoutParams.height = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 170 / 375;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        banner.setLayoutParams(layoutParams);
        //设置是否可以自动轮播
        banner.setAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(5000);
        banner.setBannerStyle(0);
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(final Context context, Object path, ImageView imageView) {
                // Skips loading once the activity is gone, so Glide is never handed a finished
                // activity.
                if (CalberioApp.isActivityGone(FunctionFragment.this.activity)) {
                    return;
                }
                Glide.with(FunctionFragment.this.activity)
                        .load((String) path)
                        .error(R.drawable.bg_banner_null)
                        .fallback(R.drawable.bg_banner_null)
                        .into(imageView);

            }
        });

        // URLs and titles are collected in the same order, so banner position i matches entry i of
        // banners when a tap is handled.
        if (banners != null && banners.length() > 0) {
            List urls = new ArrayList();
            List<String> titles = new ArrayList<>();

            for (int i = 0; i < banners.length(); i++) {
                urls.add(banners.optJSONObject(i).optString("icon_img"));
                titles.add(banners.optJSONObject(i).optString("name"));
            }
            banner.setImages(urls);
            banner.setBannerTitles(titles);
            // Added as a footer, so the banner sits below all the sections.
            listView.addFooterView(headerView);
            // Playback starts only after the images and titles have been set.
            banner.start();
        }
        // The listener is set even when banners is empty, and it checks again before reading any
        // entry.
        banner.setOnBannerListener(new OnBannerClickListener() {

            @Override
            public void onBannerClick(int position) {
                if (banners != null && banners.length() > 0) {
                    // A position with no object entry is ignored.
                    JSONObject startMeassage = banners.optJSONObject(position);
                    if (startMeassage == null) {
                        return;
                    }
                    Intent intent = null;
                    int code = startMeassage.optInt("code");
                    // Codes 401 to 413 follow the tile routing, except that 403 opens
                    // X5WebViewActivity with the entry's name as title instead of an external view
                    // intent. The tab codes change MainActivity state and leave intent null.
                    // Unknown codes also leave it null, so nothing starts.
                    switch (code) {
                                case 401:
                                    ((BaseActivity) activity).trackEvent("", "", "click_article", startMeassage.optString("data_id"));
                                    intent = DailyArticleDetailActivity.createIntent(activity, startMeassage, startMeassage.optString("data_id"));
                                    break;

                                case 402:
                                    intent = DailyTopicDetailActivity.createIntentWithId(activity, startMeassage.toString(), startMeassage.optString("data_id"));
                                    break;
                                case 404:
                                    ((BaseActivity) activity).trackEvent("", "", "click_activity", startMeassage.optString("data_id"));
                                    intent = ActivityClassDetailActivity.createIntent(activity, startMeassage.optString("data_id"), null, 1);
                                    break;
                                case 405:
                                    ((BaseActivity) activity).trackEvent("", "", "click_curriculum", startMeassage.optString("data_id"));
                                    intent = ActivityClassDetailActivity.createIntent(activity, startMeassage.optString("data_id"), null, 2);
                                    break;
                                case 406:
                                    ((BaseActivity) activity).trackEvent("", "", "click_goods", startMeassage.optString("data_id"));
                                    intent = new Intent(activity, EShopGoodsDetailActivity.class);
                                    intent.putExtra("id", startMeassage.optString("data_id"));
                                    break;
                                case 403:
                                    intent = X5WebViewActivity.createIntent(activity, startMeassage.optString("name"), startMeassage.optString("jump_url"), null);
                                    break;
                                case 407:
                                    intent = new Intent(activity, CommunityMerchantsActivity.class);
                                    intent.putExtra("id", startMeassage.optString("data_id"));
                                    break;
                                case 408:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(1);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                    break;
                                case 409:
                                    intent = new Intent(activity, PaymentCouponMastercardActivity.class);
                                    intent.putExtra("url", startMeassage.optString("jump_url"));
                                    break;
                                case 410:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(1);
                                        ((MainActivity) activity).setSelectedSubIndex(2);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                    break;
                                case 411:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                    break;
                                case 412:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(3);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                    break;
                                case 413:
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setSavedPosition(1);
                                        ((MainActivity) activity).setSelectedSubIndex(3);
                                        ((MainActivity) activity).onSpecialTabClick();
                                    }
                                    break;
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                    }
                }

        });

        // Shows the divider lines above and below the banner.
        headerView.findViewById(R.id.lineTop).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.lineBottom).setVisibility(View.VISIBLE);
    }

    /**
     * Handles the result of the QR scanner started by the scan tile with request code 1005. The
     * result code is not read, so only the returned extras decide the outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1005: {
                // A scan that returns no data or no extras ends quietly, without the error toast.
                if (data == null || data.getExtras() == null) {
                    return;
                }
                Bundle bundle = data.getExtras();
                String qrCode = bundle.getString("result");
                // Only "calberio_login:" followed by at least one character is accepted. The
                // 12-character prefix is dropped, so "calberio_login:abc" passes "abc" on. A null or
                // other result shows the error toast.
                if (qrCode != null && qrCode.length() > 12 && qrCode.startsWith("calberio_login:")) {
                    qrCode = qrCode.substring(12, qrCode.length());
                    // BindParentActivity receives the trimmed code and the parent-register title
                    // string.
                    Intent intent = new Intent(activity, BindParentActivity.class);
                    intent.putExtra("qr_code", qrCode);
                    intent.putExtra("title", getString(R.string.login_parent_register_hint2));
                    startActivity(intent);
                } else {
                    Toast.makeText(activity, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * A header tap depends on user type. Type 3 requests per-student counts and type 1 requests
     * the department list, and each result opens the popup. Type 2 does nothing. The settings
     * button opens account settings.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.headbar) {
            if (TaskParams.getInstance(activity).getUserType() == 3) {
                ((BaseActivity)activity).showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
                TaskParams.getInstance(activity).executeTask(TaskParams.buildParentStudentsNumParams(), this);
            } else if (TaskParams.getInstance(activity).getUserType() == 1) {
                ((BaseActivity)activity).showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
                TaskParams.getInstance(activity).executeTask(TaskParams.buildSchoolDeptsParams(), this);
            }
        } else if (id == R.id.function_setting) {
            startActivity(new Intent(activity, AccountSetActivity.class));
        }
    }
}
