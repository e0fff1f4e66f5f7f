/*
 * Shows a DailyArticleFragment after copying the intent's title, isoneme and isshowhot extras into
 * its static fields title, useCache and forceRefresh. The two booleans default to false, and all
 * three fields are set before the fragment is created.
 */
package hk.calberio.kdg.daily;

import android.os.Bundle;

import hk.calberio.kdg.BaseActivity;

public class DailyTopicListActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DailyArticleFragment.title = getIntent().getStringExtra("title");
        DailyArticleFragment.useCache = getIntent().getBooleanExtra("isoneme", false);
        DailyArticleFragment.forceRefresh = getIntent().getBooleanExtra("isshowhot", false);

        DailyArticleFragment fragment = new DailyArticleFragment();
        showFragment(fragment);
    }
}
