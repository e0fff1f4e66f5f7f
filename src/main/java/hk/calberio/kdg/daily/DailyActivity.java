package hk.calberio.kdg.daily;

import android.os.Bundle;

import hk.calberio.kdg.BaseActivity;

/**
 * The daily home (classes and authors) on its own screen, opened from the function menu.
 */
public class DailyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new DailyMainFragment());
    }
}
