package hk.calberio.kdg;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import hk.calberio.kdg.diary.DiaryListFragment;
import hk.calberio.kdg.message.InstantMessageFragment;
import hk.calberio.kdg.message.NoticeListFragment2;
import hk.calberio.kdg.message.NoticeTabFragment;

/**
 * Shows one main-tab page on its own screen, chosen by the "activityType" extra: 1 notices,
 * 2 instant messages, 3 the notices of one group ("groupsId"), 5 the diary.
 */
public class AddFragActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = null;
        switch (getIntent().getIntExtra("activityType", 0)) {
            case 1:
                fragment = new NoticeTabFragment();
                // Its own screen: the page's back button finishes it (MainActivity's tab has none).
                ((NoticeTabFragment) fragment).setShowBack();
                break;
            case 2:
                fragment = new InstantMessageFragment();
                break;
            case 3:
                fragment = new NoticeListFragment2();
                break;
            case 5:
                fragment = new DiaryListFragment();
                break;
        }
        if (fragment == null) {
            finish();
            return;
        }
        showFragment(fragment);
    }
}
