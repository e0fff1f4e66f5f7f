/*
 * Shows who has and has not acted on a notice. onCreate puts the intent's counts into the two tab
 * labels, installs an adapter that shows each user's name and time, and loads the done tab first.
 * load marks the chosen tab and requests the matching list for the same data type, data id and
 * group. onTaskResult puts the response's list array into the adapter, or shows the error.
 */
package hk.calberio.kdg.message;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hk.beldelix.widget.BaseAdapter;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Read progress of a notice or homework (extras dataType, dataId, groups_id): two tabs list the
 * receivers who have replied (or read, when no reply is asked) and those who have not, with the
 * counts replyNum and sendNum - replyNum.
 */
public class NoticeListActivity extends BaseActivity {
    private TextView doneTab, undoneTab;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        // Only the tab wording depends on this flag; the requests do not use it.
        boolean isReplied = getIntent().getBooleanExtra("isReplied", false);
        int sendNum = getIntent().getIntExtra("sendNum", 0);
        int replyNum = getIntent().getIntExtra("replyNum", 0);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        doneTab = (TextView) findViewById(R.id.tab_done);
        undoneTab = (TextView) findViewById(R.id.tab_undone);
        doneTab.setText(getString(isReplied ? R.string.notice_replied_num : R.string.notice_read_num, replyNum));
        // Clamped at 0: 30 sent and 12 replied show 18, and a reply count above the send count
        // shows 0 instead of a negative number.
        undoneTab.setText(getString(isReplied ? R.string.notice_unreplied_num : R.string.notice_unread_num, Math.max(sendNum - replyNum, 0)));
        // Every tap sends a new request, even on the tab that is already selected.
        doneTab.setOnClickListener(v -> load(true));
        undoneTab.setOnClickListener(v -> load(false));
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = View.inflate(NoticeListActivity.this, R.layout.listcell_notice_user, null);
                // Each item in the adapter data is treated as a JSONObject with name and time.
                JSONObject user = (JSONObject) getItem(position);
                ((TextView) convertView.findViewById(R.id.text_name)).setText(user.optString("name"));
                ((TextView) convertView.findViewById(R.id.text_time)).setText(user.optString("time"));
                return convertView;
            }
        });
        load(true);
    }

    /** done: the replied (read) receivers, else those still to reply (read). */
    private void load(boolean done) {
        doneTab.setSelected(done);
        undoneTab.setSelected(!done);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The done tab uses one list task, the undone tab the other, and params_is_reply below
        // carries 1 or 0 to match.
        params.put("taskType", done ? ApiTask.TaskType.TaskType_AgendaUserList : ApiTask.TaskType.TaskType_AgendaUserListNoReply);
        params.put("params_data_type", getIntent().getIntExtra("dataType", 0));
        params.put("params_data_id", getIntent().getIntExtra("dataId", 0));
        params.put("params_groups_id", getIntent().getIntExtra("groups_id", 0));
        params.put("params_is_reply", done ? 1 : 0);
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
        } else if (result instanceof JSONObject) {
            // Each response replaces the whole list, so after a tab switch only the latest
            // request's rows are shown.
            adapter.setData(((JSONObject) result).optJSONArray("list"));
        }
    }
}
