/*
 * Drives CosDSUploadActivity from start to finish under Robolectric. It sets up a backend and a
 * signed-in session, then writes a video and its cover into the cache directory. The video is
 * wrapped in a one-item DSMediaBean list and the activity is started with that list. The test then
 * polls until the activity finishes and reads the media list it hands back.
 */
package hk.calberio.kdg.cos;

import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CosDSUploadActivityTest {
    /** Job 9: a picked video is published with the server's sign and returned with its URL. */
    @Test
    public void pickedVideoIsUploaded() throws Exception {
        TestSupport.backend("core");
        // A session with a token and a user is saved before the activity is built, so the upload
        // runs for a signed-in user.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.jpg");
        // The file contents are arbitrary, because the final assertion looks only at the name
        // clip.mp4.
        Files.write(video.toPath(), "video".getBytes());
        Files.write(cover.toPath(), "cover".getBytes());
        LocalMedia media = new LocalMedia();
        media.setRealPath(video.getPath());
        media.setVideoThumbnailPath(cover.getPath());
        DSMediaBean bean = new DSMediaBean();
        bean.setDataType(2);
        bean.setLocalMedia(media);
        ArrayList<DSMediaBean> list = new ArrayList<>();
        list.add(bean);
        // setup() runs create, start and resume, so the upload begins with no tap, and the list
        // goes in under the same mediaList key that the result is read from.
        CosDSUploadActivity page = Robolectric.buildActivity(CosDSUploadActivity.class, new Intent().putParcelableArrayListExtra("mediaList", list)).setup().get();
        // Finishing is the sign that the result intent has been set, so the test polls for it
        // before reading the result.
        TestSupport.waitFor(page::isFinishing);
        ArrayList<DSMediaBean> sent = shadowOf(page).getResultIntent().getParcelableArrayListExtra("mediaList");
        // Only the suffix _clip.mp4 is checked, so nothing before the underscore is pinned, and
        // the URL is also the failure message so a failure shows what came back.
        assertTrue(sent.get(0).getUrl(), sent.get(0).getUrl().endsWith("_clip.mp4"));
    }
}
