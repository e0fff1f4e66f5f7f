/*
 * Shows one daily-collection tab, chosen by the tab_type intent extra, inside a pager that cannot
 * be swiped, and renders tag groups from a daily-tags result as chips the user can toggle.
 * onCreate fills fragments with at most one DailyCollectFragment before initView attaches the
 * pager adapter, which reads that list. The selection state lives in the dailyTags JSON objects
 * themselves. The back key is routed through onBtnBackClick: with no tag changes it finishes;
 * otherwise the first fragment submits its tags, and the submit result opens the fav-user
 * selection screen and finishes this one.
 */
package hk.calberio.kdg.daily;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.beldelix.widget.FlowLayout;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.luck.picture.lib.utils.DensityUtil;

public class DailyCollectActivity extends BaseActivity {

    /**
     * Set by DailyCollectFragment once a tag is toggled. When true, back submits the first
     * fragment's tags instead of closing. The result of that
     * submit then opens the fav-user selection screen and finishes this one.
     */
    public boolean tagsChanged;
    /**
     * Intent extra key; the int value picks the fragment type in onCreate and indexes the
     * daily_collect_tabs string array in updateTitle.
     */
    public static final String EXTRA_TAB_TYPE = "tab_type";
    ScrollViewPager viewPager;
    /**
     * Backing list for TabPagerAdapter; onBtnBackClick casts element 0 to DailyCollectFragment, so
     * that slot must hold one whenever tagsChanged is set.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Defaults to 0 when the extra is absent; the tab title array must have an entry at this
     * index.
     */
    int tabType = 0;
    /**
     * The "list" array of a daily-tags result: groups with a "name" and a "tags" array of objects
     * carrying "name" and "checked".
     */
    JSONArray dailyTags;

    /**
     * Picks the title by position, so the order of daily_collect_tabs must match the tabType
     * values used in onCreate.
     */
    private void updateTitle() {
        String[] titles = getResources().getStringArray(R.array.daily_collect_tabs);
        TextView txtTitle = (TextView) findViewById(R.id.tv_title);
        txtTitle.setText(titles[tabType]);
    }

    /**
     * Rebuilds layout_flow with one titled FlowLayout per tag group; on null or empty data it
     * returns early and leaves the current views as they are.
     */
    private void fillInterestTags() {
        if (dailyTags == null || dailyTags.length() == 0) {
            return;
        }

        LinearLayout layoutFlow = (LinearLayout) findViewById(R.id.layout_flow);
        // Clearing first keeps a repeated tags result from stacking duplicate groups.
        layoutFlow.removeAllViews();

        for (int i = 0; i < dailyTags.length(); i++) {
            JSONObject tagGroup = dailyTags.optJSONObject(i);
            if (tagGroup == null) {
                continue;
            }

            View view = View.inflate(this, R.layout.layout_daily_interest_item, null);
            TextView txtTagType = (TextView) view.findViewById(R.id.tv_tag_type);
            txtTagType.setText(tagGroup.optString("name"));
            final FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.flowlayout);

            // Captured per iteration, so each adapter reads and toggles only its own group; if
            // "tags" is missing, getCount returns 0 and no item exists to click.
            final JSONArray tags = tagGroup.optJSONArray("tags");
            flowLayout.setAdapter(new FlowLayout.FlowAdapter() {
                @Override
                public void onItemClick(int position) {

                    JSONObject tagObject = tags.optJSONObject(position);

                    // "1" becomes "2" and any other value, including a missing field, becomes "1";
                    // the change is written into the shared dailyTags object, so later reads see
                    // it.
                    String checked = "1";
                    if (tagObject.optString("checked").equalsIgnoreCase("1")) {
                        checked = "2";
                    }

                    try {
                        tagObject.put("checked", checked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Rebuilds the chips so getItem recolours the toggled one.
                    flowLayout.populateItems();
                }

                @Override
                public FlowLayout.FlowItem getItem(int position) {
                    JSONObject tagObject = tags.optJSONObject(position);
                    FlowLayout.FlowItem item = new FlowLayout.FlowItem();

                    int txtColorNormal = Color.parseColor("#969696");
                    int txtColorHighlight = Color.parseColor("#FFFFFF");
                    int bgColorNormal = Color.parseColor("#E8E9E8");
                    int bgColorHighlight = Color.parseColor("#8EC03C");

                    // optString yields an empty string for a missing field, so tags without
                    // "checked" draw in the normal colours.
                    boolean checked = tagObject.optString("checked").equalsIgnoreCase("1");

                    item.textColor = checked ? txtColorHighlight : txtColorNormal;
                    item.backgroundColor = checked ? bgColorHighlight : bgColorNormal;
                    item.text = tagObject.optString("name");
                    return item;
                }

                @Override
                public int getCount() {
                    return tags == null ? 0 : tags.length();
                }
            });

            // dip2px converts dp to pixels: 10dp corner radius, with 10dp horizontal and 5dp
            // vertical padding.
            flowLayout.setCornerRadius(DensityUtil.dip2px(this, 10));
            flowLayout.setPadding(DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 5), DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 5));
            flowLayout.populateItems();
            layoutFlow.addView(view);
        }
    }

    private void initView() {

        updateTitle();

        viewPager = (ScrollViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        // There is only one page, so paging is fixed to item 0 and swiping is switched off.
        viewPager.setCurrentItem(0);
        viewPager.setScrollble(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back triggers the custom handler on key-down only, but the return value is true for
        // every back event, so super never sees back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBtnBackClick(null);
        }

        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType resultType, Object result) {
        super.onTaskResult(resultType, result);
        removeDialog(DIALOG_LOADING);

        // An Error is only toasted here; json stays null for any result that is not a JSONObject.
        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        switch (resultType) {
            case TaskType_GetDailyTagsParams:
                if (json != null) {
                    dailyTags = json.optJSONArray("list");
                    fillInterestTags();
                }
                break;
            case TaskType_GetDailySubmitTagsParams: {
                // This intent carries no isLimited extra, so the selection screen reads it as
                // false.
                Intent intent = DailyInterestSelectActivity.createIntent(this, DailyInterestSelectActivity.ViewType.TYPE_INTEREST_USER);
                startActivity(intent);
                finish();
            }
            break;

        }
    }

    @Override
    public void onBtnBackClick(View v) {
        // v is null when called from dispatchKeyEvent and is not used.
        if (!tagsChanged) {
            finish();
        } else {
            DailyCollectFragment fragment = (DailyCollectFragment) fragments.get(0);
            fragment.submitTags();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_collect);

        if (getIntent().hasExtra(EXTRA_TAB_TYPE)) {
            tabType = getIntent().getIntExtra(EXTRA_TAB_TYPE, 0);
        }

        // Values 0 to 3 map to Follow, Collect, Focus and Interest; any other value adds no
        // fragment and leaves the pager empty.
        switch (tabType) {
            case 0: {
                DailyCollectFragment collectfragment = new DailyCollectFragment();
                collectfragment.setTabType(DailyCollectFragment.TabType.Type_Follow);
                fragments.add(collectfragment);
            }
            break;
            case 1: {
                DailyCollectFragment collectfragment = new DailyCollectFragment();
                collectfragment.setTabType(DailyCollectFragment.TabType.Type_Collect);
                fragments.add(collectfragment);
            }
            break;
            case 2: {
                DailyCollectFragment collectfragment = new DailyCollectFragment();
                collectfragment.setTabType(DailyCollectFragment.TabType.Type_Focus);
                fragments.add(collectfragment);
            }
            break;
            case 3: {
                DailyCollectFragment collectfragment = new DailyCollectFragment();
                collectfragment.setTabType(DailyCollectFragment.TabType.Type_Interest);
                fragments.add(collectfragment);
            }
            break;
        }

        // Must run after the switch, because the adapter's count comes from fragments.
        initView();
    }

    /**
     * Inner class so that it can read the outer activity's fragments list.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Adds the fragment's root view straight into the pager and returns the fragment itself as
         * the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.addView(fragments.get(position).getView());// 添加页卡
            return fragments.get(position);// 返回页卡
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // For positions inside the list super is not called, so pages are never torn down.
            if (position > fragments.size()) {
                super.destroyItem(container, position, object);
            }
        }
    }
}
