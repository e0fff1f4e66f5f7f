/*
 * Composes and sends a message. onCreate wires the back, receiver and send views. Tapping the
 * receiver text opens the picker and passes on this screen's own extras, and onActivityResult
 * stores the returned codes, user ids, school ids and identity index. send checks the content and
 * the recipients, chooses the task by whether school ids came back, and hands the params to the
 * session. onTaskResult closes the loading dialog and either shows the error or returns RESULT_OK.
 */
package hk.calberio.kdg.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Compose screen for a new message. The recipients come from SelectUserActivity (request 1010)
 * as codes and user ids; sending returns RESULT_OK to the caller, which reloads its list. With
 * linkSchool the message goes to the picked schools' departments (message/send_depts).
 */
public class AddNewMessageActivity extends BaseActivity {
    private EditText contentEdit;
    private TextView receiverText;
    /**
     * null until the picker returns a result; it also drives the clean flag and send's recipient
     * check.
     */
    private String codes;
    private ArrayList<String> userIds, schoolIds;
    /**
     * Starts from the caller's extra and is replaced by each picker result.
     */
    private int identifyIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_message);
        identifyIndex = getIntent().getIntExtra("identifyIndex", 0);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.nav_title)).setText(TextUtils.isEmpty(title) ? getString(R.string.message_new) : title);
        contentEdit = (EditText) findViewById(R.id.edit_content);
        receiverText = (TextView) findViewById(R.id.text_receiver);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        receiverText.setOnClickListener(v -> openSelectUser());
        findViewById(R.id.btn_send).setOnClickListener(v -> send());
    }

    private void openSelectUser() {
        Intent intent = new Intent(this, SelectUserActivity.class);
        intent.putExtra("linkSchool", getIntent().getBooleanExtra("linkSchool", false));
        intent.putExtra("groups_id", groupsId());
        intent.putExtra("title", getIntent().getStringExtra("title"));
        intent.putExtra("type", getIntent().getIntExtra("type", 0));
        intent.putExtra("identifyIndex", identifyIndex);
        // true only while no picker result has been received.
        intent.putExtra("clean", codes == null);
        startActivityForResult(intent, 1010);
    }

    /** The group id arrives as an int from the group screens and as a String from the session. */
    private int groupsId() {
        // Bundle.get reads the value whatever its type; with no extras at all the id is 0.
        Object id = getIntent().getExtras() == null ? null : getIntent().getExtras().get("groups_id");
        try {
            // An int 12 and the string "12" both give 12; a non-numeric string gives 0.
            return id == null ? 0 : Integer.parseInt(id.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here and keeps the previous selection.
        if (requestCode != 1010 || resultCode != RESULT_OK || data == null)
            return;
        codes = data.getStringExtra("codes");
        userIds = data.getStringArrayListExtra("userIds");
        // Stays null when the picker sends no school ids; send uses that to choose the request.
        schoolIds = data.getStringArrayListExtra("schoolIds");
        identifyIndex = data.getIntExtra("identifyIndex", 0);
        int count = data.getIntExtra("groupMemberSelect", 0);
        // A count of 0 puts the prompt back in place of the receiver count.
        receiverText.setText(count > 0 ? getString(R.string.message_receiver_count, count) : getString(R.string.message_choose_receiver));
    }

    private void send() {
        String content = contentEdit.getText().toString().trim();
        if (content.length() == 0) {
            showToast(getString(R.string.message_input_content));
            return;
        }
        // codes "[]" passes only when user ids were picked: "[]" with ["7"] is sent, "[]" with
        // null or an empty list is refused, and null codes are always refused.
        if (codes == null || ("[]".equals(codes) && (userIds == null || userIds.isEmpty()))) {
            showToast(getString(R.string.message_select_receiver));
            return;
        }
        // Any non-null list, even an empty one, sends to departments.
        boolean toSchools = schoolIds != null;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", toSchools ? ApiTask.TaskType.TaskType_SendDepts : ApiTask.TaskType.TaskType_MessageSend);
        params.put("params_groups_id", groupsId());
        params.put("params_content", content);
        params.put("params_codes", codes);
        // Ids are comma-joined, so ["3", "8"] becomes "3,8"; with none the value is an empty
        // string.
        params.put("params_user_ids", userIds == null ? "" : TextUtils.join(",", userIds));
        params.put("params_type", getIntent().getIntExtra("type", 0));
        params.put("params_identify", identifyIndex);
        if (toSchools)
            params.put("params_school_ids", TextUtils.join(",", schoolIds));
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
            setResult(RESULT_OK);
            finish();
        }
    }
}
