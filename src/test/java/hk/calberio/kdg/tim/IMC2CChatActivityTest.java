/*
 * Two tests open IMC2CChatActivity for a peer whose chatId is the environment prefix followed by
 * "8", each after saving a type-3 session for user id 3. The first destroys the activity straight
 * after setup. It then polls a request log for a GET to /api/im/msg_read that names dest_user=8.
 * The second checks that after setup the last event in AppPrefsCache's stored collection is
 * enter_im.
 */
package hk.calberio.kdg.tim;

import android.content.Intent;

import hk.calberio.kdg.TestSupport;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IMC2CChatActivityTest {
    /** The one-to-one chat: leaving a chat opened with the app's chat id marks the message read for the peer's user id. */
    @Test
    public void leavingChatMarksItRead() throws Exception {
        TestSupport.backend("vod");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":3}}"));
        Path log = Paths.get("src/test/resources/backend/vod/requests.log");
        // The log is deleted first, so a matching line can only come from this run.
        Files.deleteIfExists(log);
        // The chatId is the prefix followed by "8", so the 8 expected in dest_user is what follows
        // the prefix.
        Intent intent = new Intent().putExtra("chatId", UserSession.getEnvironmentPrefix() + "8").putExtra("message_id", "12");
        // setup() followed by destroy() runs the lifecycle through to onDestroy, which is the
        // leaving being tested.
        Robolectric.buildActivity(IMC2CChatActivity.class, intent).setup().destroy();
        // The request can arrive after destroy returns, so the log is polled instead of being read
        // once.
        TestSupport.waitFor(() -> {
            try {
                // The line must begin with the method and path followed by a space, and
                // "dest_user=8&" needs the &, so a value such as 80 does not match.
                return Files.exists(log) && Files.readAllLines(log).stream().anyMatch(l -> l.startsWith("GET /api/im/msg_read ") && l.contains("dest_user=8&"));
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so the exception is wrapped in an
                // AssertionError to fail the test.
                throw new AssertionError(e);
            }
        });
    }

    /** Opening a chat keeps its enter_im record in the stored collection. */
    @Test
    public void openingChatRecordsEvent() throws Exception {
        TestSupport.backend("vod");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":3}}"));
        Intent intent = new Intent().putExtra("chatId", UserSession.getEnvironmentPrefix() + "8");
        Robolectric.buildActivity(IMC2CChatActivity.class, intent).setup();
        // A new AppPrefsCache reads the stored collection through the application context, and
        // only its last entry is checked, since earlier entries may hold other events.
        JSONArray events = new AppPrefsCache().getCollection(RuntimeEnvironment.getApplication());
        assertEquals("enter_im", events.getJSONObject(events.length() - 1).getString("event"));
    }
}
