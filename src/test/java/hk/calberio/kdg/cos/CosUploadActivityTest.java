/*
 * Runs CosUploadActivity with a signed-in session and waits for it to start a system chooser for a
 * file. It answers that chooser with a PDF written to the cache directory. Once the activity
 * finishes, it parses the JSON array in the result's data extra and checks the first entry's path
 * and url.
 */
package hk.calberio.kdg.cos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import hk.calberio.kdg.TestSupport;
import hk.welrolor.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CosUploadActivityTest {
    /** Job 9: with the COS token a picked file is uploaded and returned with its stored path and URL. */
    @Test
    public void pickedFileIsUploaded() throws Exception {
        TestSupport.backend("core");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // canNum 3 is passed in as an extra, but the test picks only one file.
        CosUploadActivity page = Robolectric.buildActivity(CosUploadActivity.class, new Intent().putExtra("canNum", 3)).setup().get();
        // The peek leaves the recorded start in place, so the next line can still take it with
        // getNextStartedActivityForResult.
        TestSupport.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(page.getCacheDir(), "report.pdf");
        Files.write(file.toPath(), "plan".getBytes());
        // receiveResult delivers RESULT_OK with a file URI for that chooser intent, as the system
        // picker would, and this is what sets off the upload.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.waitFor(page::isFinishing);
        JSONObject sent = new JSONArray(shadowOf(page).getResultIntent().getStringExtra("data")).getJSONObject(0);
        // The path must begin with notice/ and the url must contain report.pdf, and the whole
        // object is used as the failure message.
        assertTrue(sent.toString(), sent.getString("path").startsWith("notice/") && sent.getString("url").contains("report.pdf"));
    }
}
