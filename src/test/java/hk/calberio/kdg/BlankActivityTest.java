/*
 * Checks the name form of BlankActivity (type 12) against the local backend: the typed name is
 * sent in a user modify request, and the form closes once the reply comes back.
 */
package hk.calberio.kdg;

import android.content.Intent;
import android.widget.EditText;

import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {
    /** Job 6: the name form sends the typed name and closes when the server accepts it. */
    @Test
    public void editNameFormSendsName() throws Exception {
        TestSupport.backend("core");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":2},\"students\":[{\"userid\":3}]}"));
        // The name extra only fills the field in advance; the text set below replaces it, so the
        // request has to carry the new text.
        BlankActivity form = Robolectric.buildActivity(BlankActivity.class, new Intent().putExtra("type", 12).putExtra("name", "Amy")).setup().get();
        ((EditText) form.findViewById(R.id.etext_name)).setText("Ben");
        form.findViewById(R.id.navbar_top_right_text).performClick();
        // waitFor runs the main looper in 20 ms steps for up to 10 s, which gives the request's
        // worker thread time to finish.
        TestSupport.waitFor(form::isFinishing);
        String log = new String(Files.readAllBytes(Paths.get("src/test/resources/backend/core/requests.log")));
        // The whole log is the assertion message, so a failure shows exactly what was sent.
        assertTrue(log, log.contains("/api/user/modify") && log.contains("name_zh=Ben"));
    }
}
