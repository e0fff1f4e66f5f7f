/*
 * Hosts three date-picking fragments (single, multiple and repeat) in a swipeable pager with a
 * matching row of tab labels, all built from the "selectDateJson" intent extra. Tab clicks go
 * through switchTab and swipes through the page listener, and both end in updateTabStyle, so the
 * highlighted label follows the shown page. restoreTab opens the page named by the extra's
 * repeatType. The confirm button asks the fragment on the current page to finish, and the adapter
 * writes the fragments it actually shows back into the list so that those calls reach the live
 * instances.
 */
package hk.calberio.kdg.calendar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.quasania.calendar.fragment.CalendarRepeatFragment;
import hk.quasania.calendar.fragment.MultiCalendarFragment;
import hk.quasania.calendar.fragment.SingleCalendarFragment;
import hk.beldelix.widget.ScrollViewPager;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarLocationSetActivity extends BaseActivity {
    private ScrollViewPager viewPager;
    /**
     * Index order is fixed at 0 single, 1 multiple and 2 repeat. onConfirmClick, onDateSelected
     * and the tab handlers cast by index, so reordering breaks them.
     */
    private ArrayList<Fragment> fragments;
    private TextView titleTextView, rightTextView, singleTabText, multipleTabText, repeatTabText;
    private ImageView backImage;
    private String selectDateJson;
    /**
     * Used by createBackground for code 1 and the default case.
     */
    private int cornerRadius = 5;

    private void loadFragments() {
        // The extra may be absent; the same value goes unchanged to all three fragments.
        selectDateJson = getIntent().getStringExtra("selectDateJson");
        fragments = new ArrayList<>();
        SingleCalendarFragment singleCalendarFragment = SingleCalendarFragment.newInstance(selectDateJson);
        MultiCalendarFragment multiCalendarFragment = MultiCalendarFragment.newInstance(selectDateJson);
        CalendarRepeatFragment calendarRepeatFragment = CalendarRepeatFragment.newInstance(selectDateJson);
        fragments.add(singleCalendarFragment);
        fragments.add(multiCalendarFragment);
        fragments.add(calendarRepeatFragment);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.viewPage);
        viewPager.setScrollble(true);
        viewPager.setAdapter(new CalendarPagerAdapter(getSupportFragmentManager()));
        // Swiping restyles the tabs so the labels stay in step with the page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                updateTabStyle(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void onConfirmClick(View v) {
        // The page index picks which fragment's finishing method runs; indices outside 0..2 do
        // nothing.
        int current = viewPager.getCurrentItem();
        switch (current) {
            case 0:
                ((SingleCalendarFragment) fragments.get(0)).confirm();
                break;
            case 1:
                ((MultiCalendarFragment) fragments.get(1)).confirmSelection();
                break;
            case 2:
                ((CalendarRepeatFragment) fragments.get(2)).submitResult();
                break;
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onSingleTabClick(View v) {
        switchTab(0);
    }

    private void onMultipleTabClick(View v) {
        switchTab(1);
    }

    private void onRepeatTabClick(View v) {
        switchTab(2);
    }

    private void restoreTab() {
        // With no extra the single page opens. Otherwise repeatType 1..3 maps to pages 0..2, so
        // repeatType 2 opens the multiple page.
        if (TextUtils.isEmpty(selectDateJson)) {
            switchTab(0);
        } else {
            try {
                JSONObject json = new JSONObject(selectDateJson);
                // A missing repeatType reads as 0 and gives -1, which matches no case in
                // updateTabStyle, so no label is highlighted.
                switchTab(json.optInt("repeatType") - 1);
            } catch (JSONException e) {
                // Malformed JSON is only logged, which leaves the pager on its first page and no
                // label styled.
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        rightTextView = (TextView) findViewById(R.id.right_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(R.string.calendar_event_date);
        backImage = (ImageView) findViewById(R.id.back_btn);
        singleTabText = (TextView) findViewById(R.id.single_tab_tv);
        multipleTabText = (TextView) findViewById(R.id.multiple_tab_tv);
        repeatTabText = (TextView) findViewById(R.id.repeat_tab_tv);
        rightTextView.setText(R.string.login_confirm);
        // Style code 5 gives the blue rounded confirm button.
        rightTextView.setBackground(createBackground(5));
        rightTextView.setOnClickListener((v) -> onConfirmClick(v));
        backImage.setOnClickListener((v) -> onBackClick(v));
        singleTabText.setOnClickListener((v) -> onSingleTabClick(v));
        multipleTabText.setOnClickListener((v) -> onMultipleTabClick(v));
        repeatTabText.setOnClickListener((v) -> onRepeatTabClick(v));
        initViewPager();
    }

    /**
     * Maps a style code to a drawable: 3 is the highlighted tab, 4 an unselected tab and 5 the
     * confirm button, while 1, 2, 6 and 7 are other fills and strokes. Any code not listed falls
     * back to white with cornerRadius.
     */
    public Drawable createBackground(int position) {
        StateListDrawable drawable;
        switch (position) {
            case 1:
                drawable = ShapeDrawables.createStrokedDrawable(this, cornerRadius, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
                break;
            case 2:
                drawable = ShapeDrawables.createStrokedDrawable(this, 50, Color.parseColor("#FAFBFC"), Color.parseColor("#F5F5F5"), 2);
                break;
            case 3:
                drawable = ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#7EB900"), 32);
                break;
            case 4:
                drawable = ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#E4E9EF"), 32);
                break;
            case 5:
                drawable = ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#1C84EC"), 50);
                break;
            case 6:
                drawable = ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#CDCDCD"), 50);
                break;
            case 7:
                drawable = ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#1C84EC"), 50);
                break;
            default:
                drawable = ShapeDrawables.createRoundedDrawable(this, Color.WHITE, cornerRadius);
                break;

        }
        return drawable;
    }

    /**
     * Styling is done directly instead of through the page listener, so the labels are right even
     * when the pager is already on that page.
     */
    public void switchTab(int position) {
        updateTabStyle(position);
        viewPager.setCurrentItem(position);
    }

    /**
     * Exactly one label gets style 3 with white text and the other two get style 4 with dark text;
     * a position outside 0..2 changes nothing.
     */
    public void updateTabStyle(int position) {
        switch (position) {
            case 0:
                singleTabText.setBackground(createBackground(3));
                singleTabText.setTextColor(Color.WHITE);
                multipleTabText.setBackground(createBackground(4));
                multipleTabText.setTextColor(Color.parseColor("#282828"));
                repeatTabText.setBackground(createBackground(4));
                repeatTabText.setTextColor(Color.parseColor("#282828"));
                break;
            case 1:
                multipleTabText.setBackground(createBackground(3));
                multipleTabText.setTextColor(Color.WHITE);
                singleTabText.setBackground(createBackground(4));
                singleTabText.setTextColor(Color.parseColor("#282828"));
                repeatTabText.setBackground(createBackground(4));
                repeatTabText.setTextColor(Color.parseColor("#282828"));
                break;
            case 2:
                repeatTabText.setBackground(createBackground(3));
                repeatTabText.setTextColor(Color.WHITE);
                singleTabText.setBackground(createBackground(4));
                singleTabText.setTextColor(Color.parseColor("#282828"));
                multipleTabText.setBackground(createBackground(4));
                multipleTabText.setTextColor(Color.parseColor("#282828"));
                break;
        }
    }

    /**
     * Moves to the multiple page and hands day to MultiCalendarFragment as the start of its range.
     */
    public void onDateSelected(com.haibin.calendarview.Calendar day) {
        switchTab(1);
        ((MultiCalendarFragment) fragments.get(1)).selectStartCalendar(day);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_location_set);
        loadFragments();
        initView();
        restoreTab();
    }

    public class CalendarPagerAdapter extends FragmentPagerAdapter {
        public CalendarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class can return a fragment already held by the FragmentManager, for
            // example after recreation, instead of the one built in loadFragments. Storing it
            // keeps the casts and confirm calls acting on the fragment actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Always three, since loadFragments adds exactly three fragments.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * Nothing is detached, so all three fragments stay attached while off screen.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(fragments.get(arg1).getView());
            return fragments.get(arg1);
        }
    }

}
