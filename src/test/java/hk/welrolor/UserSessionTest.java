/*
 * Sends requests built by UserSession's parameter builders through executeTask to the local
 * session replies and checks what comes back. The cases are a reply object handed to the listener,
 * a session-ending reply that shows a sign-out dialog and leads to the login screen, a profile
 * edit written into the saved login, and a server error delivered as an Error. The shared listener
 * keeps the onTaskResult value in result, which the tests poll until it is set.
 */
package hk.welrolor;

import android.app.Dialog;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Requests through UserSession and ApiTask to the backend stand-in (replies in src/test/resources/backend/session). */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
    /**
     * A one-element array lets the anonymous listener store the result; it starts null, and JUnit
     * makes a new test instance, and so a new array, for each test.
     */
    private final Object[] result = new Object[1];
    private final ApiTask.ResponseListener listener = new ApiTask.ResponseListener() {
        public void onTaskStart(ApiTask.TaskType t) {}
        public void onTaskEnd(ApiTask.TaskType t) {}
        public void onTaskProgress(ApiTask.TaskType t, int done, int total) {}
        public void onTaskResult(ApiTask.TaskType t, Object r) { result[0] = r; }
        public void onTaskSuccess(ApiTask.TaskType t, Object r, Object tag) {}
    };
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        // The reply folder is chosen before the session is fetched, so every request of the test
        // goes to the session replies.
        TestSupport.backend("session");
        session = UserSession.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The reply file answers only a request carrying both fields the builder was given. */
    @Test
    public void builtRequestReachesServerAndReplyReachesListener() throws Exception {
        session.executeTask(UserSession.buildCalendarDetailParams("7", "2024-01-02"), listener);
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals("Sports day", ((JSONObject) result[0]).optString("title"));
    }

    @Test
    public void sessionEndingCodeLogsOutToLogin() throws Exception {
        // The saved name is what the sign-out dialog message is expected to include.
        session.saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":1,\"type\":1,\"name\":\"Amy\"}}"));
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The activity itself is passed as the listener, so its own handling of the session-ending
        // reply shows the dialog.
        session.executeTask(UserSession.buildUserInfoParams("1", true), activity);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomerMsgDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Amy has signed in on another device", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Tapping the dialog's left button must clear the saved login, so getInfo returns null,
        // and start LoginActivity from the activity.
        dialog.findViewById(R.id.left_btn).performClick();
        assertNull(session.getInfo());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A student's login lists no children; the edited profile still reaches the listener and the saved login. */
    @Test
    public void studentProfileEditIsSaved() throws Exception {
        session.saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":304,\"type\":2,\"name\":\"Lee Ka Yan\"}}"));
        // The last argument is the new head image address, which must appear afterwards under
        // user.head_img of the saved login.
        session.executeTask(UserSession.userModifyParams(304, null, null, 0, null, null, null, null, null, "https://files.example/head/304.jpg"), listener);
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals("https://files.example/head/304.jpg", session.getInfo().optJSONObject("user").optString("head_img"));
    }

    @Test
    public void serverErrorArrivesAsError() throws Exception {
        session.executeTask(UserSession.buildSchoolTermsParams(), listener);
        TestSupport.waitFor(() -> result[0] != null);
        assertTrue(((Error) result[0]).getMessage().contains("500"));
    }
}
