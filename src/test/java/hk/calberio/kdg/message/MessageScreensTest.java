/*
 * Runs the messaging screens under Robolectric: composing a message, picking receivers and
 * members, read progress, meeting settings, member search, notice tabs, group lists, reply slips,
 * notice footers and diary entries. Most tests pick the "message" data through
 * TestSupport.backend, and many store a logged-in user as JSON in UserSession before building the
 * screen. Screens that load asynchronously are polled with TestSupport.waitFor. Requests are
 * checked by reading requests.log through lastRequest, and find locates a view by its exact text.
 * Selector is reached through getInstance, so the tests that read it reset it before building
 * their screen.
 */
package hk.calberio.kdg.message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.AddFragActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.bean.Selector;
import hk.welrolor.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {
    /** Job 6: a new message goes to the receivers picked in SelectUserActivity, then the screen returns RESULT_OK. */
    @Test
    public void newMessageIsSentToPickedReceivers() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // groups_id 12 must reach both the picker's intent and the send request checked at the
        // end.
        AddNewMessageActivity page = Robolectric.buildActivity(AddNewMessageActivity.class, new Intent().putExtra("groups_id", 12).putExtra("type", 1)).setup().get();
        page.findViewById(R.id.text_receiver).performClick();
        // The click must start an activity for result; its intent is the one receiveResult feeds
        // the picked receivers back to.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(12, picker.getIntExtra("groups_id", 0));
        ArrayList<String> ids = new ArrayList<>();
        ids.add("31");
        // The result gives a codes JSON array, one user id "31" in userIds and a count of 1 in
        // groupMemberSelect.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("codes", "[{\"type\":3,\"id\":5}]")
                .putStringArrayListExtra("userIds", ids).putExtra("groupMemberSelect", 1));
        ((EditText) page.findViewById(R.id.edit_content)).setText("Sports day on Friday");
        page.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous, so the result code is read only after the screen is finishing.
        TestSupport.waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        String sent = lastRequest("/api/message/send");
        // The request line must hold both form fields; assertTrue prints the whole line when it
        // fails.
        assertTrue(sent, sent.contains("user_ids=31") && sent.contains("groups_id=12"));
    }

    /** Job 6: the receivers line shows the picker's count, and the hint when the picker gives none (type 1). */
    @Test
    public void receiversLineShowsOnlyAGivenCount() {
        AddNewMessageActivity page = Robolectric.buildActivity(AddNewMessageActivity.class, new Intent().putExtra("type", 1)).setup().get();
        TextView line = page.findViewById(R.id.text_receiver);
        line.performClick();
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        // With groupMemberSelect 0 the line keeps its hint even though codes names a group.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("codes", "[{\"type\":3,\"id\":5}]").putExtra("groupMemberSelect", 0));
        assertEquals("Choose who gets it", line.getText().toString());
        // An empty codes array with groupMemberSelect 29 still gives "29 receivers": the text
        // follows the count, not the codes.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("codes", "[]").putExtra("groupMemberSelect", 29));
        assertEquals("29 receivers", line.getText().toString());
    }

    /** Job 6: a group's members picker opens with its header row, and a member's tick counts in the group's selection. */
    @Test
    public void membersPickerCountsTickedMember() throws Exception {
        ListView list = classTeachersMembers();
        // Row 0, the header, is built first; row 1 is the first member and is the one clicked.
        list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, null, list).performClick();
        // Group 21 and user type 1 are the values set up in classTeachersMembers; one ticked
        // member gives selectNum 1.
        assertEquals(1, Selector.getInstance().getSelecterByid(null, 21, 1).selectNum);
    }

    /** Job 6: the header's select-all picks the group's members but not one on the free version. */
    @Test
    public void membersSelectAllSkipsFreeVersion() throws Exception {
        ListView list = classTeachersMembers();
        ((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.formcheck)).getChildAt(0).performClick();
        assertTrue(Selector.getInstance().hasUser(21, 31, 1));
        // Member 31 is picked and member 32 is not, though both belong to the group.
        assertEquals(false, Selector.getInstance().hasUser(21, 32, 1));
    }

    /** SelectMembersActivity on group 21 "Class teachers", once its header row and members are listed. */
    private static ListView classTeachersMembers() throws Exception {
        TestSupport.backend("message");
        // The selection is cleared before setSelecter so ticks from an earlier test don't add to
        // the counts.
        Selector.getInstance().cleanSelect();
        // Group 21 is registered with user_type 1 and num 2, matching the groups_id and userType
        // extras below.
        Selector.getInstance().setSelecter(null, new JSONArray("[{\"id\":21,\"name\":\"Class teachers\",\"user_type\":1,\"num\":2}]"));
        Intent intent = new Intent().putExtra("title", "Class teachers").putExtra("groups_id", 21).putExtra("type", 1).putExtra("userType", 1);
        SelectMembersActivity page = Robolectric.buildActivity(SelectMembersActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.leftListView);
        // Three rows: the header plus the group's two members (num 2).
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    /** Job 2: the read progress of a homework lists who has replied, and on the other tab who has not. */
    @Test
    public void readProgressListsRepliedAndWaiting() throws Exception {
        TestSupport.backend("message");
        // sendNum 3 and replyNum 1 give the unreplied count 3 - 1 = 2 for the other tab; isReplied
        // true opens on the replied list.
        Intent intent = new Intent().putExtra("dataType", 3).putExtra("dataId", 8).putExtra("isReplied", true).putExtra("sendNum", 3).putExtra("replyNum", 1);
        NoticeListActivity page = Robolectric.buildActivity(NoticeListActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Amy Chan", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_name)).getText().toString());
        // The tab label must equal notice_unreplied_num formatted with 2.
        assertEquals(page.getString(R.string.notice_unreplied_num, 2), ((TextView) page.findViewById(R.id.tab_undone)).getText().toString());
        page.findViewById(R.id.tab_undone).performClick();
        // After the tab switch the list reloads to the two still waiting.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
    }

    /** Job 9: the meeting settings refuse a password under four characters and return the edited meeting as JSON. */
    @Test
    public void meetingSettingsCheckPasswordAndReturnJson() throws Exception {
        // The password "123" has three characters with isPassword true, so the first save must be
        // refused.
        String data = "{\"name\":\"Class talk\",\"startDate\":\"2026-01-05 09:00\",\"endDate\":\"2026-01-05 10:00\",\"isPassword\":true,\"password\":\"123\"}";
        JitsimeetSetActivity page = Robolectric.buildActivity(JitsimeetSetActivity.class, new Intent().putExtra("data", data)).setup().get();
        page.findViewById(R.id.right_btn).performClick();
        // A refused save leaves the screen open.
        assertEquals(false, page.isFinishing());
        ((EditText) page.findViewById(R.id.password_input_edit)).setText("1234");
        page.findViewById(R.id.right_btn).performClick();
        // The data extra of the result intent holds the meeting JSON; endDate is checked to show
        // that a field not edited passes through unchanged.
        JSONObject result = new JSONObject(shadowOf(page).getResultIntent().getStringExtra("data"));
        assertEquals("1234", result.getString("password"));
        assertEquals("2026-01-05 10:00", result.getString("endDate"));
    }

    /** Job 8: a name search lists the group's members; the one tapped is handed back to the picker. */
    @Test
    public void searchPicksTappedMember() throws Exception {
        TestSupport.backend("message");
        // The search pick kept in Selector is cleared so only this test's tap is counted.
        Selector.getInstance().setSearchUser(null);
        SearchUserListActivity page = Robolectric.buildActivity(SearchUserListActivity.class, new Intent().putExtra("searchName", "a").putExtra("groups_id", 12)).setup().get();
        ListView list = page.findViewById(R.id.userListView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).performClick();
        page.findViewById(R.id.navbar_top_right_text).performClick();
        // The top-right confirm returns result code 10026, and Selector's search list then holds
        // only the tapped first row.
        assertEquals(10026, shadowOf(page).getResultCode());
        assertEquals("Amy Chan", Selector.getInstance().getSearchUser().getJSONObject(0).getString("name"));
        assertEquals(1, Selector.getInstance().getSearchUser().length());
    }

    /** Job 5: a parent's notice tabs show the server's count of notices still waiting for a reply; the back button leaves. */
    @Test
    public void noticeTabsShowUnrepliedCount() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":4,\"type\":2}}"));
        AddFragActivity page = Robolectric.buildActivity(AddFragActivity.class, new Intent().putExtra("activityType", 1)).setup().get();
        // red_point may not exist until the count has loaded, so the wait checks for null before
        // reading its text "3".
        TestSupport.waitFor(() -> page.findViewById(R.id.red_point) != null
                && "3".contentEquals(((TextView) page.findViewById(R.id.red_point)).getText()));
        page.findViewById(R.id.back_btn).performClick();
        assertTrue(page.isFinishing());
    }

    /** Job 7: the admin's group list shows each group with its unread count; a row opens the group's info. */
    @Test
    public void groupListOpensGroupInfo() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        AdminProfileActivity page = Robolectric.buildActivity(AdminProfileActivity.class).setup().get();
        TestSupport.waitFor(() -> find(page.getWindow().getDecorView(), "Class 1A") != null);
        View row = find(page.getWindow().getDecorView(), "Class 1A");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        assertEquals("2", ((TextView) row.findViewById(R.id.msg)).getText().toString());
        row.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), next.getComponent().getClassName());
        // The group's JSON goes to GroupInfoActivity in the js extra, with the group's id 5.
        assertEquals(5, new JSONObject(next.getStringExtra("js")).getInt("id"));
    }

    /** Job 7: a group's manager gets New message on the group info page, and it opens the new-message screen for the group. */
    @Test
    public void groupInfoNewMessageOpensComposer() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // The group's JSON, with role_type 1, is passed as js; the add button is polled until
        // visible because it may change only after loading.
        Intent intent = new Intent().putExtra("js", "{\"id\":5,\"type\":1,\"role_type\":1,\"name_zh\":\"Class 1A\"}");
        GroupInfoActivity page = Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
        View add = page.findViewById(R.id.btn_add_msg);
        TestSupport.waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(AddNewMessageActivity.class.getName(), next.getComponent().getClassName());
        // groups_id 5 is the id taken from the js extra.
        assertEquals(5, next.getIntExtra("groups_id", 0));
    }

    /** Job 5: a parent answers the notice's reply slip; the answers go to the server as JSON. */
    @Test
    public void replySlipSubmitsAnswers() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":4,\"type\":3},\"students\":[{\"id\":41,\"ismaster\":1}]}"));
        // setNotice stores the notice the detail screen opens on; its item 71 allows replies and
        // its end_date lies far ahead.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).setNotice(new JSONObject("{\"id\":5,\"is_read\":1,\"item\":{\"id\":71,\"notice_type\":1,\"allow_reply\":1,\"title\":\"Sports day\",\"start_date\":\"2026-12-15\",\"end_date\":\"2099-12-31\"}}"));
        NoticeDetailActivity page = Robolectric.buildActivity(NoticeDetailActivity.class).setup().get();
        // The reply slip's question text appears only after loading, so the test waits for it
        // before looking for the answer.
        TestSupport.waitFor(() -> find(page.getWindow().getDecorView(), "Join sports day?") != null);
        View yes = find(page.getWindow().getDecorView(), "Yes");
        while (!yes.hasOnClickListeners()) yes = (View) yes.getParent();
        yes.performClick();
        // The log is deleted after the answer is chosen and before the reply is sent, so the wait
        // below can only match this reply.
        Files.deleteIfExists(Paths.get("src/test/resources/backend/message/requests.log"));
        page.findViewById(R.id.btn_reply).performClick();
        TestSupport.waitFor(() -> lastRequest("/api/notice/reply").contains("notice_id=71"));
        String sent = lastRequest("/api/notice/reply");
        // Answers go as a reply_answers JSON array whose first entry is for question_id "1".
        assertTrue(sent, sent.contains("reply_answers=[{\"question_id\":\"1\",\"answer\":\"11\""));
    }

    /** The sender of a notice (sender 1) sees its reply count at the foot of the notice. */
    @Test
    public void senderSeesReplyCount() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // sender 1 with send_num 25 and reply_num 20 gives a footer beginning "20/25".
        UserSession.getInstance(RuntimeEnvironment.getApplication()).setNotice(new JSONObject("{\"id\":5,\"is_read\":1,\"item\":{\"id\":71,\"sender\":1,\"notice_type\":1,\"send_num\":25,\"reply_num\":20,\"title\":\"Sports day\"}}"));
        NoticeDetailActivity page = Robolectric.buildActivity(NoticeDetailActivity.class).setup().get();
        TextView count = page.findViewById(R.id.reply_num);
        TestSupport.waitFor(() -> count.getText().toString().startsWith("20/25"));
    }

    /** A new diary entry goes to diary/create as the entry's own fields. */
    @Test
    public void newDiaryEntrySendsItsFields() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":4,\"type\":3}}"));
        AddNewActivity page = Robolectric.buildActivity(AddNewActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.editview)).setText("Sandcastle");
        // The log is deleted before the commit so the create request found is this one.
        Files.deleteIfExists(Paths.get("src/test/resources/backend/message/requests.log"));
        page.findViewById(R.id.addnew_commit).performClick();
        TestSupport.waitFor(() -> !lastRequest("/api/diary/create").isEmpty());
        // After the request is logged, the test waits until no dialog with id 1002 is shown before
        // reading the log again.
        TestSupport.waitFor(() -> shadowOf(page).getDialogById(1002) == null);
        String sent = lastRequest("/api/diary/create");
        // content and diary_category.id=0 must be separate fields, and no hash_map field may
        // appear.
        assertTrue(sent, sent.contains("content=Sandcastle") && sent.contains("diary_category.id=0") && !sent.contains("hash_map"));
    }

    /**
     * Depth-first from v, checking each view before its children; returns the first TextView whose
     * text equals text exactly, or null. Visibility is not checked.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Returns the last line of requests.log that contains the path with a space on each side, so a
     * longer path sharing the prefix doesn't match. Returns an empty string when no line matches
     * or the file can't be read, for example after a test has deleted it.
     */
    static String lastRequest(String path) {
        try {
            String found = "";
            for (String line : Files.readAllLines(Paths.get("src/test/resources/backend/message/requests.log")))
                if (line.contains(" " + path + " ")) found = line;
            return found;
        } catch (Exception e) {
            return "";
        }
    }
}
