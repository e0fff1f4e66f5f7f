/*
 * Hosts a ConversationListFragment for one group. It sets the header's back button, title and
 * member count from Intent extras, then passes the remaining extras into the fragment.
 */
package hk.calberio.kdg.tim;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.talrolor.tim.fragment.ConversationListFragment;

public class GroupConversationActivity extends BaseActivity {

    private void onBackClick(View v) {
        finish();
    }

    private void initView() {
        // Member count is read as a string extra and placed into the im_total_people format
        // string.
        findViewById(R.id.back_btn).setOnClickListener(v -> onBackClick(v));
        ((TextView)findViewById(R.id.title_tv)).setText(getIntent().getStringExtra("title"));
        ((TextView)findViewById(R.id.num_tv)).setText(String.format(getString(R.string.im_total_people),getIntent().getStringExtra("memberCount")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_conversation);
        initView();
        // userType falls back to 0 when the extra is absent.
        ConversationListFragment fragment= ConversationListFragment.newInstance(getIntent().getStringExtra("messageId"),getIntent().getStringExtra("groupId"),getIntent().getIntExtra("userType",0),
                getIntent().getStringExtra("replyEndDate"),getIntent().getStringExtra("replyConfigJson"));
        // replace puts the fragment into the R.id.fragment container, swapping out any fragment
        // already there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment,fragment).commit();


    }
}
