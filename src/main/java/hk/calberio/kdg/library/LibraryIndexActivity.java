/*
 * The library home screen: a header with the current user, four tabs, and a management menu that
 * is shown only to users the server marks as managers. onCreate builds the header and the tabs,
 * then sends the auth check. onTaskResult reads its isManagement flag to show or hide the menu
 * button. The menu dialog opens borrow management, return scanning or cycle management.
 * selectRankTab and updateRankPage rely on the ranking fragment being at index 1 in the tab order
 * built by setupTabs.
 */
package hk.calberio.kdg.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.TabBarView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TabFragmentActivity;
import hk.calberio.kdg.attendance.AccountQrCodeActivity;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.library.fragment.LibClassFragment;
import hk.calberio.kdg.library.fragment.LibIndexFragment;
import hk.calberio.kdg.library.fragment.LibRankingFragment;
import hk.calberio.kdg.library.fragment.MineRecordFragment;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LibraryIndexActivity extends TabFragmentActivity implements View.OnClickListener {
    public boolean initialized = false;

    /**
     * The dialog is dismissed after any selection, including ids that match none of the three
     * items.
     */
    private void onMenuItemSelected(CommonBottomMenuDialog dialog, int itemId) {
        if (itemId == R.id.dialog_borrow) {
            startActivity(new Intent(this, BorrowManageActivity.class));
        } else if (itemId == R.id.dialog_return) {
            // Returning a book opens the scanner with the return flags set and an empty userId.
            Intent intent = new Intent(activityContext, MipcaActivityCapture.class);
            intent.putExtra("getIsQrBooks", true);
            intent.putExtra("userId", "");
            intent.putExtra("scanType", 1);
            intent.putExtra("isReturn", true);
            startActivity(intent);
        } else if (itemId == R.id.dialog_cycle) {
            Intent intent = new Intent(this, CycleManageActivity.class);
            intent.putExtra("pageType", CycleManageActivity.PAGE_TYPE_MANAGE);
            startActivity(intent);
        }
        dialog.dismissDialog();
    }

    private void initView() {
        initHeader();
        setupTabs();
    }

    private void initHeader() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.qrcode_img).setOnClickListener(this);
        findViewById(R.id.msg_img).setOnClickListener(this);
        findViewById(R.id.menu_img).setOnClickListener(this);
        TextView textView = findViewById(R.id.title_tv);
        TextView subtitleTv = findViewById(R.id.subtitle_tv);
        ImageView imageView = findViewById(R.id.head_img);
        // If no current user is stored, the header keeps its layout defaults.
        JSONObject json = TaskParams.getInstance(activityContext).getCurrentUser();
        if (json != null) {
            ImageLoaderHelper.displayByType(json.optString("head_img"), imageView, 3);
            // Role 1 shows only the name. Role 3 also reveals the subtitle and fills it with the
            // class short name. Any other role leaves both texts untouched.
            if (userRole == 1) {
                if (TaskParams.isChineseLocale(activityContext)) {
                    textView.setText(json.optString("name_zh"));
                } else {
                    // Outside the Chinese locale, the English name is used unless it is empty, in
                    // which case the Chinese name is shown instead.
                    textView.setText(json.optString("name_en").equalsIgnoreCase("") ? json.optString("name_zh") : json.optString("name_en"));
                }
            } else if (userRole == 3) {
                subtitleTv.setVisibility(View.VISIBLE);
                if (TaskParams.isChineseLocale(activityContext)) {
                    textView.setText(json.optString("name_zh"));
                    subtitleTv.setText(json.optString("class_shortname"));
                } else {
                    if (json.optString("name_en").equalsIgnoreCase("")) {
                        textView.setText(json.optString("name_zh"));
                        subtitleTv.setText(json.optString("class_shortname"));
                    } else {
                        textView.setText(json.optString("name_en"));
                        subtitleTv.setText(json.optString("class_shortname"));
                    }
                }
            }
        }
    }

    private void showMenuDialog() {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activityContext, R.layout.dialog_lib_menu);
        dialog.setMenuListener(itemId -> {
            onMenuItemSelected(dialog, itemId);
        });
        dialog.show();
    }

    @Override
    protected void setupTabs() {
        // 3dp is converted to pixels once and applied as padding to every tab icon, selected or
        // not.
        int padding = DensityUtils.dipToPx(this, 3.0F);
        // The tab order is fixed here: index 0 is the index tab, 1 ranking, 2 class and 3 the
        // user's records. Titles, selectedIconIds and iconIds must follow the same order and hold
        // at least as many entries, because getView indexes them by position.
        fragments.add(new LibIndexFragment());
        fragments.add(new LibRankingFragment());
        fragments.add(new LibClassFragment());
        fragments.add(new MineRecordFragment());
        titles = getResources().getStringArray(R.array.lib_tab_names);
        selectedIconIds = new ArrayList<>();
        selectedIconIds.add(R.drawable.icon_lib_index_pre);
        selectedIconIds.add(R.drawable.icon_lib_rank_pre);
        selectedIconIds.add(R.drawable.icon_lib_class_pre);
        selectedIconIds.add(R.drawable.icon_lib_mine_per);
        iconIds = new ArrayList<>();
        iconIds.add(R.drawable.icon_lib_index_nor);
        iconIds.add(R.drawable.icon_lib_rank_nor);
        iconIds.add(R.drawable.icon_lib_class_nor);
        iconIds.add(R.drawable.icon_lib_mine_nor);
        containerId = R.id.layout_content;
        tabBar = findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                // The number of tabs comes from the fragments list, so the titles and icons only
                // need to cover that many positions.
                return fragments == null ? 0 : fragments.size();
            }

            @Override
            public View getView(int i, View view) {
                // A recycled tab view is reused, and only its text, colour, icon and padding are
                // reset.
                if (view == null) {
                    view = View.inflate(activityContext, R.layout.item_tab_main, null);
                }
                ViewGroup item = (ViewGroup) view;
                ((TextView) item.findViewById(R.id.textView)).setText(titles[i]);
                ((TextView) item.findViewById(R.id.textView)).setTextColor(Color.parseColor("#666666"));
                ((ImageView) item.findViewById(R.id.imageView)).setImageResource(iconIds.get(i));
                ((ImageView) item.findViewById(R.id.imageView)).setPadding(padding, padding, padding, padding);
                return view;
            }

            @Override
            public View getSelectedView(int i, View view) {
                if (view == null) {
                    view = View.inflate(activityContext, R.layout.item_tab_main, null);
                }
                ViewGroup item = (ViewGroup) view;
                ((TextView) item.findViewById(R.id.textView)).setText(titles[i]);
                ((ImageView) item.findViewById(R.id.imageView)).setImageResource(selectedIconIds.get(i));
                ((TextView) item.findViewById(R.id.textView)).setTextColor(Color.parseColor("#007AFF"));
                ((ImageView) item.findViewById(R.id.imageView)).setPadding(padding, padding, padding, padding);
                return view;
            }

            @Override
            public void onItemFocusChange(View view, boolean b) {

            }
        });
        // The base setup runs only after fragments, titles, icons, containerId and tabBar have all
        // been assigned here.
        super.setupTabs();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // An error is shown to the user. Results that are not JSON are ignored.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }
        if (json == null) {
            return;
        }
        switch (type) {
            case TaskType_Library_Check_Auth:
                // optBoolean yields false when the key is missing, so the menu button stays hidden
                // unless the server sends true.
                boolean isManagement = json.optBoolean("isManagement");
                if (isManagement) {
                    findViewById(R.id.menu_img).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.menu_img).setVisibility(View.GONE);
                }
                break;
        }
    }

    public void selectRankTab() {
        if (tabBar != null) {
            // Position 1 is the ranking tab. The call does nothing if the tabs are not set up yet.
            tabBar.reselectPosition(1);
        }
    }

    public void requestLibraryInfo() {
        // The reply to this auth check is handled in onTaskResult as TaskType_Library_Check_Auth.
        HashMap<String, Object> data = TaskParams.libraryCheckAuthParams();
        TaskParams.getInstance(this).executeTask(data, this);
    }

    /**
     * The cast assumes that fragments already holds the ranking fragment at index 1. Calling this
     * before setupTabs has run would fail.
     */
    public void updateRankPage(int selectedPosition) {
        ((LibRankingFragment) fragments.get(1)).selectType(selectedPosition);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_img:
                showMenuDialog();
                break;
            // The account QR code screen is opened with the isLib flag set.
            case R.id.qrcode_img: {
                Intent intent = new Intent(this, AccountQrCodeActivity.class);
                intent.putExtra("isLib", true);
                startActivity(intent);
            }
            break;
            case R.id.msg_img:
                startActivity(new Intent(this, LibMsgActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_index);
        // The views are built first, so the menu button exists by the time the auth reply tries to
        // change its visibility.
        initView();
        requestLibraryInfo();
    }
}
