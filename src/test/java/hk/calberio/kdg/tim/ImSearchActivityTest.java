package hk.calberio.kdg.tim;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImSearchActivityTest {
    /** IM search by name: opened with the keyword, it lists the matching contact (the IM's own search finds no chat). */
    @Test
    public void searchByNameShowsContact() throws Exception {
        TestSupport.teacherOnIm();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImSearchActivity.class).putExtra("keyword", "Amy").putExtra("messageId", "12");
        ImSearchActivity page = Robolectric.buildActivity(ImSearchActivity.class, intent).setup().get();
        ListView users = page.findViewById(R.id.user_listview);
        TestSupport.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals("Amy Chan", ((TextView) users.getAdapter().getView(0, null, users).findViewById(R.id.name_tv)).getText().toString());
    }
}
