/*
 * Shows one campaign, passed in as a JSON string in the launching intent, as a navigation bar plus
 * a tab bar and a view pager that follow each other. onCreate parses the extra and, only when that
 * works, calls initNavBar, initTabs and setupViewPager in that order; the order matters because
 * initNavBar looks up the tab bar and pager that the other two use. Choosing a tab moves the
 * pager, and turning a page reselects the tab. Teachers (user type 1) see the tab bar, while other
 * users have it hidden.
 */
package hk.calberio.kdg.campaign;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDetailActivity extends BaseActivity {

    private TabBarView tabBar;
    private ViewPager viewPager;
    /**
     * Parsed from the "jsonObjectData" extra; it stays null when parsing fails, and then none of
     * the views are set up.
     */
    private JSONObject campaignData;
    /**
     * Picked by user type in initTabs; its length is the count for both the tab adapter and the
     * pager adapter, so the tabs and pages match.
     */
    private String[] tabNames;

    private void initNavBar(JSONObject campaignData) {
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(getResources().getColor(R.color.white));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(campaignData.optString("name"));
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both widgets are looked up here, so this method must run before initTabs and
        // setupViewPager, which dereference them.
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    public void initTabs() {
        // user type 1 is a teacher
        if (UserSession.getInstance(this).getUserType() == 1) {
            tabNames = getResources().getStringArray(R.array.camp_tabsname_teacher);
            tabBar.setVisibility(View.VISIBLE);
        } else {
            tabNames = getResources().getStringArray(R.array.camp_tabsname_parent_or_student);
            tabBar.setVisibility(View.GONE);
        }
        tabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public View getView(int position, View convertView) {
                View view = convertView;
                if (view == null) {
                    view = View.inflate(CampaignDetailActivity.this, R.layout.item_tab_campaign_detail, null);
                }
                // Tab 0 shows its name as it is; every later name is used as a format pattern,
                // with the campaign's student_count as its argument.
                if (position == 0) {
                    ((TextView) view.findViewById(R.id.textView)).setText(tabNames[position]);
                } else {
                    ((TextView) view.findViewById(R.id.textView)).setText(String.format(tabNames[position], campaignData.optString("student_count")));
                }
                ((TextView) view.findViewById(R.id.textView)).setTextColor(Color.parseColor("#282828"));
                // The unselected look uses dark text and a hidden underline; getSelectedView
                // differs only in text colour and a visible underline.
                view.findViewById(R.id.red_line).setVisibility(View.INVISIBLE);
                return view;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                View view = convertView;
                if (view == null) {
                    view = View.inflate(CampaignDetailActivity.this, R.layout.item_tab_campaign_detail, null);
                }
                if (position == 0) {
                    ((TextView) view.findViewById(R.id.textView)).setText(tabNames[position]);
                } else {
                    ((TextView) view.findViewById(R.id.textView)).setText(String.format(tabNames[position], campaignData.optString("student_count")));

                }
                ((TextView) view.findViewById(R.id.textView)).setTextColor(Color.parseColor("#C779C0"));
                view.findViewById(R.id.red_line).setVisibility(View.VISIBLE);
                return view;
            }

            @Override
            public int getCount() {
                // A null guard only; once initTabs has run, tabNames is always set.
                return tabNames != null ? tabNames.length : 0;
            }

            @Override
            public void onItemFocusChange(View itemView, boolean isFocus) {

            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        // Opens on the first tab.
        tabBar.selectPosition(0);
    }

    public void setupViewPager() {
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                CampaignFragment fragment = new CampaignFragment();
                // Page 0 shows the campaign details from the parsed JSON. Every other page lists
                // members, keyed by the "activity_id" extra, which CampaignListActivity adds only
                // for teachers.
                if (position == 0) {
                    fragment.setPageType(CampaignPageType.Type_CampDetail);
                    fragment.setCampaignData(campaignData);
                } else {
                    fragment.setPageType(CampaignPageType.Type_CampMember);
                    fragment.setKeyword(getIntent().getStringExtra("activity_id"));
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return tabNames != null ? tabNames.length : 0;
            }

        };
        viewPager.setAdapter(adapter);
        // This mirrors the tab listener above, so a swipe also updates the tab bar.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                tabBar.selectPosition(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_detail);
        try {
            campaignData = new JSONObject(getIntent().getStringExtra("jsonObjectData"));
        } catch (JSONException e) {
            // A parse failure is only logged, which leaves campaignData null and the screen
            // without content.
            e.printStackTrace();
        }
        if (campaignData != null) {
            initNavBar(campaignData);
            initTabs();
            setupViewPager();
        }
    }

}
