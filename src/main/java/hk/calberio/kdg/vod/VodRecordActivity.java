/*
 * Shows the user's watch records in two tabs, videos first and programmes second, each a
 * VodListFragment inside a ViewPager linked to an XTabLayout. recordType follows the selected tab,
 * 2 for the video tab and 1 for the programme tab. It picks both the confirmation text of the
 * clear button and which records the clear request targets. After the user confirms, a loading
 * dialog shows while the request runs; onTaskError dismisses it and, on a clear-history result,
 * refreshes the fragment matching recordType.
 */
package hk.calberio.kdg.vod;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.fragment.VodListFragment;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class VodRecordActivity extends AppCompatBaseActivity {

    private TextView titleView, clearView;

    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private List<String> titles;
    /**
     * Kept as fields so onTaskError can refresh the tab whose records were cleared.
     */
    private VodListFragment videoFragment;
    private VodListFragment programmeFragment;
    private LoadingDialog clearingDialog;

    // 2 = video record, 1 = programme record
    private int recordType = 2;

    /**
     * The dialog is dismissed in onTaskError, whatever data comes back.
     */
    private void sendClearHistory(){
        clearingDialog.show();
        // Clears only the record type of the tab that was selected when the user confirmed.
        HashMap<String, Object> params = TaskParams.buildClearVideoHistoryParams(recordType);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void initView(){
        clearingDialog = new LoadingDialog(this);
        titleView = findViewById(R.id.toolbar_title);
        titleView.setText(R.string.vod_watch_record);
        clearView = findViewById(R.id.clear_tv);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                if (recordType == 2){
                    message = getString(R.string.vod_clear_video_record);
                }else{
                    message = getString(R.string.vod_clear_programme_record);
                }
                // Nothing is sent unless the user confirms; cancelling does nothing.
                showMessage(message, new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        sendClearHistory();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        // titles and fragments are parallel lists. Index 0 is the video record tab and index 1 the
        // programme record tab, matching the page positions used in onPageSelected.
        titles = new ArrayList<>();
        titles.add(getString(R.string.vod_video_record));
        titles.add(getString(R.string.vod_programme_record));

        fragments = new ArrayList<>();

        videoFragment = VodListFragment.newInstance(VodListFragment.VodCategory.Vod_Video_Record, "", "", "");
        programmeFragment = VodListFragment.newInstance(VodListFragment.VodCategory.Vod_Programme_Record, "", "", "");
        fragments.add(videoFragment);
        fragments.add(programmeFragment);

        RecordPagerAdapter pagerAdapter = new RecordPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0){
                    recordType = 2;
                }else{
                    recordType = 1;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Dismisses the clearing dialog first, whatever arrives. An Error shows its message and stops
     * there, and anything other than a JSONObject is ignored.
     */
    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object data) {
        super.onTaskError(taskType, data);
        clearingDialog.dismiss();
        if (data instanceof Error){
            showSimpleMessage(((Error) data).getMessage());
            return;
        }

        JSONObject result = null;
        if (data instanceof JSONObject){
            result = (JSONObject) data;
        }

        if (result == null){
            return;
        }

        switch (taskType){
            case TaskType_Video_Clear_History:
                // Uses recordType as it is when the result arrives to pick the fragment to reload.
                if (recordType == 2){
                    videoFragment.refreshListView();
                }else{
                    programmeFragment.refreshListView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Serves the prebuilt fragments and titles lists, so page positions and tab labels stay in the
     * same order.
     */
    public class RecordPagerAdapter extends FragmentPagerAdapter {

        public RecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_record);

        // initView builds the pager and tabs; no request is sent from this activity until the user
        // confirms a clear.
        initView();
    }
}
