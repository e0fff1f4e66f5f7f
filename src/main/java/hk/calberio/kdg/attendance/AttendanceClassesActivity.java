/*
 * Builds the student attendance screen: a tab bar, a pager holding two AttendanceClassesFragment
 * pages, a date label, and a check-in button that opens AttendacceCheckInActivity. Selecting a tab
 * moves the pager, and selecting a page moves the tab bar back and updates the class label text.
 * Tapping the date label hands the shared Calendar, formatter and label to DateClickListener,
 * whose DateSetListener writes the chosen date back through the static accessors at the bottom.
 * onCreate runs initView before loadAttendanceAuth, because the auth result in onTaskResult uses
 * checkinButton, which initView assigns.
 */
package hk.calberio.kdg.attendance;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ScrollViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AttendanceClassesActivity extends BaseActivity {

    private TabBarView tabBarView;
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private Date selectedDate;
    private ImageView checkinButton;

    /**
     * Holds the selected date formatted as yyyy-MM-dd plus the day name; it is public because
     * DateSetListener rewrites it after a pick.
     */
    public String dateText;

    /**
     * Seeds both the Calendar and selectedDate with the current time, and gives the same Calendar,
     * formatter and label to the click listener so a later pick is formatted the same way.
     */
    private void initDateText(){
        TextView date = (TextView) findViewById(R.id.text_date);

        final Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd EEEE");
        selectedDate = new Date();
        dateText = sdf.format(selectedDate);

        date.setText(dateText);
        date.setOnClickListener(new DateClickListener(this, c, sdf, date));
    }

    private void loadAttendanceAuth() {
        showLoadingDialog(DIALOG_LOADING);
        // Asks for the studentAtteSign permission; this activity is the callback, so the answer
        // comes back through onTaskResult, which also removes the loading dialog.
        HashMap<String, Object> params = UserSession.buildGetAuthParams("studentAtteSign");
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        findViewById(R.id.navbar_top).setBackgroundColor(getResources().getColor(R.color.attandence_theme));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_student_attendance));
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.WHITE);
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);

        checkinButton = (ImageView) findViewById(R.id.checkin_btn);
        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, AttendacceCheckInActivity.class);
                startActivity(intent);
            }
        });

        initDateText();

        // The tab count comes from this array, while the pager has two fragments and
        // onPageSelected reads tabTitles[1], so the array needs at least two entries and its order
        // must match the fragment list.
        final String[] tabTitles = getResources().getStringArray(R.array.attendance_tab_arr);
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public View getView(int position, View convertView) {
                return createTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            @Override
            public void onItemFocusChange(View v, boolean isFocus) {

            }

            // Reuses convertView when one is given and inflates the cell only when it is null; the
            // selected tab gets a visible white underline and white text, the others translucent
            // white text.
            public View createTabView(int position, View convertView, boolean selected) {
                if (convertView == null) {
                    convertView = View.inflate(activityContext, R.layout.tabcell_attend_tab, null);
                }

                TextView nameTextView = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                nameTextView.setText(tabTitles[position]);

                View lineView = ViewFinder.findCachedView(convertView, R.id.view_line);
                lineView.setBackgroundResource(R.color.white);

                if (selected) {
                    lineView.setVisibility(View.VISIBLE);
                    nameTextView.setTextColor(Color.WHITE);
                } else {
                    // INVISIBLE rather than GONE keeps the underline's space, so selected and
                    // unselected cells keep the same height.
                    lineView.setVisibility(View.INVISIBLE);
                    nameTextView.setTextColor(Color.parseColor("#55ffffff"));
                }

                return convertView;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Tab index maps straight to page index, so the fragments list must stay in tab
                // order.
                getViewPager(AttendanceClassesActivity.this).setCurrentItem(position);
            }
        });

        // The index in this list is the page index used by the pager adapter and by both tab
        // listeners.
        fragments = new ArrayList<>();
        fragments.add(AttendanceClassesFragment.newInstance(AttendanceClassesFragment.PAGE_TYPE_LIST));
        fragments.add(AttendanceClassesFragment.newInstance(2));

        viewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getTabBarView(AttendanceClassesActivity.this).selectPosition(position);

                // 显示不同的标识
                TextView class_tab = (TextView) findViewById(R.id.text_class);
                // Page 0 shows the att_class_no text; every other page shows the second tab title.
                if (position == 0) {
                    class_tab.setText(R.string.att_class_no);
                } else {
                    class_tab.setText(tabTitles[1]);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Selected last, after the adapter, pager and both listeners exist, since the tab listener
        // reaches the pager through getViewPager.
        tabBarView.selectPosition(0);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        // The dialog is removed before any check, so it is dismissed on an error, on a non-JSON
        // result and on success alike.
        removeDialog(DIALOG_LOADING);
        if(result instanceof Error){
            // 请求失败
            String errorMsg = ((Error) result).getMessage();
            showSimpleMessage(errorMsg);
            return;
        }

        JSONObject data = null;
        if(result instanceof JSONObject){
            data = (JSONObject) result;
        }
        // Results that are neither Error nor JSONObject end here with no message.
        if(data == null)return;

        switch (taskType){
            case TaskType_User_GetAuth:
                // 获取权限结果
                if(data.optBoolean("studentAtteSign")){
                    checkinButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_class);

        initView();
        loadAttendanceAuth();
    }

    /**
     * Serves pages straight from the activity's fragments list, so getCount is always that list's
     * size, two as built in initView.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * These static accessors let DateSetListener and the anonymous listeners reach private fields;
     * getFragments returns the live list itself, not a copy.
     */
    static TabBarView getTabBarView(AttendanceClassesActivity ownerActivity) {
        return ownerActivity.tabBarView;
    }

    static ScrollViewPager getViewPager(AttendanceClassesActivity ownerActivity) {
        return ownerActivity.viewPager;
    }

    static ArrayList getFragments(AttendanceClassesActivity ownerActivity) {
        return ownerActivity.fragments;
    }

    static void setSelectedDate(AttendanceClassesActivity owner, Date date) {
        owner.selectedDate = date;
    }

    static Date getSelectedDate(AttendanceClassesActivity owner) {
        return owner.selectedDate;
    }
}
