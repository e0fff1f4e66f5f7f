/*
 * Shows the instant-messaging conversations tied to one message, in one of two layouts chosen by
 * the "isManage" intent extra. onCreate reads the extras, builds the tabs and pages in initView,
 * registers a receiver for pinned-state and record broadcasts, then requests IM permissions.
 * Server replies for that request and for ending the message come back through onTaskResult. The
 * receiver and onTaskResult use whichever fragment field initView filled for the current mode; the
 * other field stays null.
 */
package hk.calberio.kdg.tim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.tencent.qcloud.tuicore.CenterConfig;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.talrolor.tim.fragment.ClassificationFragment;
import hk.talrolor.tim.fragment.ConversationFragment;
import hk.talrolor.tim.fragment.ConversationListFragment;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IMUserListActivity extends BaseActivity {

    private List<String> tabTitles;
    private ArrayList<Fragment> fragments;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    TextView rightBtn;
    ImageView recordBtn;
    ImageView replyTimeBtn;

    /**
     * Set only in the non-manage layout; null in manage mode, so every use outside that layout
     * must check or avoid it.
     */
    private ConversationListFragment conversationFragment;
    /**
     * Set only in manage mode; the receiver touches it only when isManage is true.
     */
    private ConversationFragment allFragment;
    private String messageId;
    private String replyEndDate;
    private String replyConfigJson;
    /**
     * Read from the intent once in onCreate, before initView, and decides which fragment field is
     * filled.
     */
    private boolean isManage;
    private boolean hasIm;
    /**
     * Starts false; becomes true only from the auth response.
     */
    private boolean hasImHistory;
    /**
     * Serves pages and titles by position from the two lists built in initView, so both lists must
     * have the same length and the same order.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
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
            return tabTitles.get(position);
        }


        /**
         * This overload takes a View container; it adds the fragment's view to the pager and
         * returns the fragment itself as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }

    /**
     * Only the confirm button ends the message; cancel closes the dialog with no other effect.
     */
    private void showConfirmDialog(View view) {

        showMsgDialog(
                getString(R.string.im_tip1), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {

                        endMessage();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
    }

    private void initView() {
        TextView titleText = findViewById(R.id.title_tv);
        TextView validDateTv = findViewById(R.id.valid_date_tv);
        rightBtn = findViewById(R.id.right_btn);
        rightBtn.setBackground(ShapeDrawables.createStrokedDrawable(this, 20, Color.parseColor("#FAFBFC"), Color.parseColor("#EDEDED"), 1));
        rightBtn.setOnClickListener(view -> {
            showConfirmDialog(view);
        });
        recordBtn = findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, ConversationRecordListAcitivty.class);
                startActivity(intent);
            }
        });
        replyTimeBtn = findViewById(R.id.replytime_btn);
        replyTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, ManageReplytimeActivity.class);
                startActivity(intent);
            }
        });

        // 初始化 tab nav
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);

        tabTitles = new ArrayList<>();
        fragments = new ArrayList<>();
        // Manage mode shows one page with no tab bar and no end button; the reply-time button
        // appears only when userRole is 1.
        if(isManage) {
            if(userRole == 1) {
                replyTimeBtn.setVisibility(View.VISIBLE);
            }
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            rightBtn.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            validDateTv.setVisibility(View.GONE);
            tabTitles.add(getString(R.string.im_tab_all));
            allFragment = ConversationFragment.newInstance();
            fragments.add(allFragment);

        } else {
            rightBtn.setVisibility(View.VISIBLE);
            // String.format writes "null" here if the replyEndDate extra was not passed.
            validDateTv.setText(String.format(getString(R.string.im_reply_expire_on), replyEndDate));
            // tab nav
            tabTitles.add(getString(R.string.im_tab_all));
            tabTitles.add(getString(R.string.im_tab_identity));
            tabTitles.add(getString(R.string.im_tab_groups));

            // id list fragment
            conversationFragment = ConversationListFragment.newInstance(this.messageId, "", 0, replyEndDate, replyConfigJson);
            fragments.add(conversationFragment);

            // id fragment
            fragments.add(ClassificationFragment.newInstance(this.messageId, ClassificationFragment.TYPE_USER, replyEndDate, replyConfigJson));

            // group fragment
            fragments.add(ClassificationFragment.newInstance(this.messageId, ClassificationFragment.TYPE_GROUP, replyEndDate,  replyConfigJson));
        }

        // The adapter is set only after both lists are filled; setupWithViewPager then builds the
        // tabs from getPageTitle.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    public void loadImAuth() {
        HashMap<String, Object> params = UserSession.buildImAuthParams();
        // Passing this as the callback sends the reply to onTaskResult.
        UserSession.getInstance(this).executeTask(params, this);
    }

    public void endMessage() {
        // The loading dialog shown here is removed in onTaskResult whatever the result.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildImEndMessageParams(this.messageId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);
        // Runs for every result, including the auth reply, which shows no loading dialog.
        removeDialog(DIALOG_LOADING);
        // An Error result shows its message and skips the switch; a result that is neither Error
        // nor JSONObject is ignored.
        if(obj instanceof Error) {
            Error error = (Error) obj;
            showSimpleMessage(error.getMessage());
            return;
        }
        JSONObject data = null;
        if(obj instanceof JSONObject) {
            data = (JSONObject) obj;
        }

        if(data != null) {
            switch (taskType) {
                case TaskType_IM_Get_Im_Auth:
                    // A flag counts only when it equals 1; optInt gives 0 for a missing key, so a
                    // missing key reads as false. The record button is only ever shown here, never
                    // hidden.
                    hasIm = data.optInt("has_im") == 1;
                    hasImHistory = data.optInt("has_im_history") == 1;
                    if(hasImHistory) {
                        recordBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case TaskType_IM_End_Message_IM:
                    // Reloads the list after ending; in manage mode the field is null and nothing
                    // reloads.
                    if (this.conversationFragment != null) {
                        this.conversationFragment.loadConversations();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imuser_list);
        // The empty-string concatenation turns the login user id into a string before the
        // fragments are built.
        CenterConfig.getInstance().setUserId("" + UserSession.getInstance(this).getLoginUserId());

        this.messageId = getIntent().getStringExtra("messageId");
        this.replyEndDate = getIntent().getStringExtra("replyEndDate");
        this.replyConfigJson = getIntent().getStringExtra("replyConfigJson");
        this.isManage = getIntent().getBooleanExtra("isManage", false);
        initView();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RESULT_PINNED_STATE");
        intentFilter.addAction("RESULT_RECORD");
        // From API 33 the receiver is registered as not exported. Earlier versions instead require
        // senders to hold a package-scoped permission. It is unregistered in onDestroy, so each
        // activity instance registers exactly once.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED); else registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        loadImAuth();
    }

    @Override
    protected void onDestroy() {
        // The notice flag is true from onResume and is cleared only here, not when the activity
        // pauses.
        CenterConfig.getInstance().setShowNotice(false);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        CenterConfig.getInstance().setShowNotice(true);
        super.onResume();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RESULT_PINNED_STATE")) {
                String userId = intent.getStringExtra("userId");
                // Keeps the text after the first underscore, e.g. "abc_123" becomes "123"; with no
                // underscore indexOf is -1, the start becomes 0, and the whole id is kept.
                userId = userId.substring(userId.indexOf("_")+1, userId.length());
                boolean isPinned = intent.getBooleanExtra("isPinned", false);
                if(IMUserListActivity.this.isManage) {

                    // manage IM data
                    IMUserListActivity.this.allFragment.refreshList();
                    UserSession.getInstance(IMUserListActivity.this.activityContext).executeTask(
                            UserSession.buildImUserTopParams(userId, isPinned ? 1 : 2),
                            null);
                } else {
                    // Other modes update the pinned state in the conversation list.
                    IMUserListActivity.this.conversationFragment.setUserStatus(userId, isPinned);
                }

            }
            if (intent.getAction().equals("RESULT_RECORD")) {
                // The record detail screen receives this JSON as a string extra; userId is passed
                // as received, while sendUserId loses the part before its first underscore.
                JSONObject jsonObject = new JSONObject();
                try {
                    String userId = intent.getStringExtra("userId");
                    String senderId = intent.getStringExtra("sendUserId");
                    jsonObject.put("userId", userId);
                    senderId = senderId.substring(senderId.indexOf("_")+1, senderId.length());
                    jsonObject.put("sendUserId", senderId);
                    jsonObject.put("hasTitle", true);

                    Logger.log(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Starts the detail screen even if building the JSON threw; the payload then holds
                // only the keys put before the failure.
                Intent _it = new Intent(activityContext, ConversationRecordDetailActivity.class);
                _it.putExtra("data", jsonObject.toString());
                startActivity(_it);
            }

        }
    };
}
