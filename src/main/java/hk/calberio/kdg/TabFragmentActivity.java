/*
 * Base activity for tabbed screens: a TabBarView picks one fragment from fragments and shows it in
 * containerId by replacing the container's content. Subclasses fill tabBar, fragments and
 * containerId and call setupTabs; fragmentManager is assigned in onCreate. Each selection passes
 * through a listener that may refuse the diary tab, records the accepted index in selectedIndex
 * for restoring the bar, and triggers first-use tips. Activity results are forwarded to every
 * fragment in the list.
 */
package hk.calberio.kdg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.agenda.AgendaFragment;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.daily.VisitorDailySocialFragment;
import hk.calberio.kdg.diary.DiaryListFragment;
import hk.calberio.kdg.widget.TipsDialog;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.TaskParams;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TabFragmentActivity extends BaseActivity {
    public static final int REQUEST_CODE_BASE = 1000;

    /**
     * Tab order matches the bar: selecting index i shows fragments.get(i).
     */
    protected ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Indexes already shown once; each gets addToBackStack only on its first display.
     */
    protected ArrayList<Integer> loadedIndexes = new ArrayList<>();
    protected String[] titles;
    protected ArrayList<Integer> iconIds;
    protected ArrayList<Integer> selectedIconIds;
    protected ArrayList<Integer> tabCodes;
    protected Fragment currentFragment;
    protected FrameLayout container;
    protected FragmentTransaction fragmentTransaction;
    protected FragmentManager fragmentManager;
    protected int containerId;
    protected TabBarView tabBar;
    /**
     * Last index accepted by the listener; used to restore the bar's icon when the diary tab is
     * refused.
     */
    private int selectedIndex;

    private void showDailyStatementDialog() {
        // Shows a 260dp daily-statement dialog; an outside tap or certain_button closes it.
        Dialog shareDialog = new Dialog(this, R.style.AwardDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_daily_statement, null);
        shareDialog.setContentView(contentView);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();
        int width = DensityUtils.dpToPx(this, 260.0F);
        int gravity = Gravity.CENTER;
        AndroidUtils.setDialogWindowParams(shareDialog, this, width, gravity);
        contentView.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
    }

    /**
     * tabBar, fragments, fragmentManager and containerId must be set before this call. The
     * listener is set before selectPosition so the first selection also passes through it.
     */
    protected void setupTabs() {
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // 学校停用时不能进入日记页，恢复原来的选中项
                if ((fragments.get(index) instanceof DiaryListFragment)) {
                    // The block applies only to users whose type is not 1 and whose current user
                    // has school_status 2; the bar is then reset to the icon at selectedIndex,
                    // which still holds the previously accepted tab.
                    if (TaskParams.getInstance(TabFragmentActivity.this).getUserType() != 1) {
                        if (TaskParams.getInstance(TabFragmentActivity.this).getCurrentUser().optInt("school_status") == 2) {
                            Toast.makeText(TabFragmentActivity.this, getString(R.string.function_stop_tip), Toast.LENGTH_SHORT).show();
                            tabBar.deselectCurrent();
                            tabBar.setSelectIcon(getSelectedIndex(TabFragmentActivity.this));
                            return;
                        }
                    }
                }

                currentFragment = fragments.get(index);
                fragmentTransaction = fragmentManager.beginTransaction();
                // Reselecting a fragment already in the container returns here: no transaction is
                // committed, onTabChanged is not called and selectedIndex is left unchanged,
                // though currentFragment has been reassigned.
                if (fragments.get(index).isAdded()) {
                    return;
                }
                // replace removes whatever fragment holds containerId, so one tab fragment is
                // attached at a time.
                fragmentTransaction.replace(containerId, fragments.get(index));
                onTabChanged();
                // addToBackStack(null) is called only the first time each index is shown.
                if (!loadedIndexes.contains(index)) {
                    loadedIndexes.add(index);
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
                // Tips are considered only for diary, agenda and visitor daily social tabs;
                // showFirstUseTips decides per user whether one appears.
                if (currentFragment instanceof DiaryListFragment
                        || currentFragment instanceof AgendaFragment || currentFragment instanceof VisitorDailySocialFragment) {
                    showFirstUseTips(currentFragment);
                }
                // Recorded after the commit and only for accepted selections, so it names the last
                // tab actually switched to.
                setSelectedIndex(TabFragmentActivity.this, index);
                if (currentFragment instanceof AgendaFragment) {
                    ((AgendaFragment) currentFragment).refreshCurrentPage();
                }
            }
        });
        // Opens the tab given by the fragment intent extra; a missing intent or extra selects tab
        // 0. For example extra 2 selects index 2 and, through the listener, commits
        // fragments.get(2).
        if (getIntent() == null || getIntent().getIntExtra("fragment", 0) == 0) {
            tabBar.selectPosition(0);
        } else {
            tabBar.selectPosition(getIntent().getIntExtra("fragment", 0));
        }
    }

    public void selectTab(int index) {
        tabBar.selectPosition(index);
    }

    protected void showExitDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(getResources().getString(R.string.exit))
                .setMessage(getResources().getString(R.string.message_exit))
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                TabFragmentActivity.this.finish();
                                // The activity finishes first, and exitApp runs 500 ms later
                                // through a Handler on the current thread's looper.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CalberioApp app = (CalberioApp) TabFragmentActivity.this.getApplication();
                                        app.exitApp();
                                    }
                                }, 500);
                            }
                        }).show();
    }

    /**
     * Tips are tracked per login user id, and type 1 users never see them. The agenda tip is gated
     * by the firstDiary flag and the diary tip by firstAgenda; showing a tip clears its flag, and
     * the FirstUse record is saved back on every call, even when nothing changed.
     */
    public void showFirstUseTips(Fragment fragment) {
        // 园丁端没有首次登陆提示
        if (TaskParams.getInstance(this).getUserType() == 1) {
            return;
        }
        int userId = TaskParams.getInstance(this).getLoginUserId();
        AppPrefsCache prefsCache = new AppPrefsCache();
        FirstUse firstUse = prefsCache.getFirstUse(this, userId);
        if ((fragment instanceof AgendaFragment)) {
            if (firstUse.firstDiary) {
                new TipsDialog(this, TipsDialog.TYPE_AGENDA, null, null).showCentered();
                firstUse.firstDiary = false;
            }
        } else if (fragment instanceof DiaryListFragment) {
            if (firstUse.firstAgenda) {
                new TipsDialog(this, TipsDialog.TYPE_DIARY, null, null).showCentered();
                firstUse.firstAgenda = false;
            }
        }
        prefsCache.saveFirstUse(this, firstUse);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-null fragment in the list gets each result, whatever the request code and
        // whether or not it is attached, so fragments must check requestCode themselves.
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pop loop runs only if fragmentManager is already non-null when onCreate begins,
        // popping once per fragment the manager holds; afterwards the support fragment manager is
        // assigned, which setupTabs needs.
        if (fragmentManager != null) {
            List<Fragment> addedFragments = fragmentManager.getFragments();
            if (addedFragments != null) {
                int fragmentCount = addedFragments.size();
                for (int i = 0; i < fragmentCount; i++) {
                    fragmentManager.popBackStack();
                }
            }
        }
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static accessors for selectedIndex, used by the tab listener to read and record the accepted
     * tab.
     */
    static int getSelectedIndex(TabFragmentActivity activity) {
        return activity.selectedIndex;
    }

    static void setSelectedIndex(TabFragmentActivity activity, int idx) {
        activity.selectedIndex = idx;
    }

    private void onTabChanged() {
    }
}
