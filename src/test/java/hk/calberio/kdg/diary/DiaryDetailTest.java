package hk.calberio.kdg.diary;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.GuideGallery;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.message.AddNewActivity;
import hk.welrolor.UserSession;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static hk.calberio.kdg.library.BookDetailTest.lastRequest;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryDetailTest {
    @Before
    public void parent() throws Exception {
        TestSupport.backend("attendance");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":4,\"type\":3,\"name\":\"Mr Wong\"},\"students\":[{\"id\":41,\"ismaster\":1}]}"));
        Files.deleteIfExists(Paths.get("src/test/resources/backend/attendance/requests.log"));
    }

    /** A comment typed in the input bar goes to the server from the reply button the page shows. */
    @Test
    public void commentIsSent() throws Exception {
        DiaryDetailActivity page = Robolectric.buildActivity(DiaryDetailActivity.class, new Intent().putExtra("id", "811")).setup().get();
        TestSupport.waitFor(() -> ((TextView) page.findViewById(R.id.text_author)).length() > 0);
        EditText edit = page.findViewById(R.id.comment_editText);
        edit.setText("Well done");
        shown(page.getWindow().getDecorView(), R.id.btn_reply).performClick();
        TestSupport.waitFor(() -> lastRequest("/api/diary/comment").contains("text=Well done"));
        // the reply clears the field and closes the loading dialog before the next test starts
        TestSupport.waitFor(() -> edit.length() == 0);
    }

    /** A diary's picture opens the full-screen viewer with its page. */
    @Test
    public void pictureOpensViewer() throws Exception {
        DiaryDetailActivity page = Robolectric.buildActivity(DiaryDetailActivity.class, new Intent().putExtra("id", "812")).setup().get();
        Gallery gallery = ((GuideGallery) page.findViewById(R.id.guideGallery)).getGallery();
        TestSupport.waitFor(() -> gallery.getChildCount() == 1);
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        ViewPager pager = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photoview_viewpager);
        TestSupport.waitFor(() -> pager.getChildCount() == 1);
    }

    /** A diary of category H with a time_length of 14 or more opens (its colour falls back to the dark G one). */
    @Test
    public void longDiaryOfCategoryHOpens() throws Exception {
        DiaryDetailActivity page = Robolectric.buildActivity(DiaryDetailActivity.class, new Intent().putExtra("id", "813")).setup().get();
        TestSupport.waitFor(() -> ((TextView) page.findViewById(R.id.text_author)).length() > 0);
    }

    /** Editing a diary: Save sends it with its category and the new text. */
    @Test
    public void editedDiaryIsSaved() throws Exception {
        Intent intent = new Intent().putExtra("data", "{\"id\":\"811\",\"cate_id\":\"11\",\"cate_code\":\"A1\",\"diary_date\":\"2026-12-15\",\"content\":\"Read\"}");
        AddNewActivity page = Robolectric.buildActivity(AddNewActivity.class, intent).setup().get();
        ((EditText) page.findViewById(R.id.editview)).setText("We read two books");
        page.findViewById(R.id.addnew_commit).performClick();
        TestSupport.waitFor(() -> lastRequest("/api/diary/create").contains("diary_category.id=11"));
        TestSupport.waitFor(() -> shadowOf(page).getDialogById(1002) == null);
    }

    /** Editing keeps the diary's time: time_length 2 (30 min) loads as step 1 and is sent back as 2. */
    @Test
    public void editedDiaryKeepsItsTime() throws Exception {
        Intent intent = new Intent().putExtra("data", "{\"id\":\"811\",\"cate_id\":\"11\",\"cate_code\":\"C1\",\"diary_date\":\"2026-12-15\",\"content\":\"Read\",\"time_length\":2}");
        AddNewActivity page = Robolectric.buildActivity(AddNewActivity.class, intent).setup().get();
        page.findViewById(R.id.addnew_commit).performClick();
        TestSupport.waitFor(() -> lastRequest("/api/diary/create").contains("diary_category.id=11"));
        TestSupport.waitFor(() -> shadowOf(page).getDialogById(1002) == null);
        String sent = lastRequest("/api/diary/create");
        assertTrue(sent, sent.contains("time_length=2&") || sent.endsWith("time_length=2"));
    }

    /** The first view with the id that is shown, as a person finds it on the page. */
    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }
}
