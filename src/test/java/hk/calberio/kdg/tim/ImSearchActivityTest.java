/*
 * Both tests call TestSupport.teacherOnIm() and then open a search page with the keyword "Amy".
 * ImSearchActivity must show exactly one contact in user_listview. IMSearchMoreActivity, opened
 * with pageType 1, must show exactly one row in its FullListView. Each test waits until the count
 * matches before reading the name in the row.
 */
package hk.calberio.kdg.tim;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hk.beldelix.widget.FullListView;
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
        // The adapter can still be null while results load, so it is checked first, and the count
        // must be exactly 1.
        TestSupport.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals("Amy Chan", ((TextView) users.getAdapter().getView(0, null, users).findViewById(R.id.name_tv)).getText().toString());
    }

    /** Its "More contacts" page asks im/user_list with the same fields (page, not page_index) and lists the contact. */
    @Test
    public void moreContactsPageShowsContact() throws Exception {
        TestSupport.teacherOnIm();
        // The keyword and messageId are the same as in the first test, and pageType 1 selects the
        // page this test reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMSearchMoreActivity.class).putExtra("pageType", 1).putExtra("keyword", "Amy").putExtra("messageId", "12");
        IMSearchMoreActivity page = Robolectric.buildActivity(IMSearchMoreActivity.class, intent).setup().get();
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        // TestSupport.rows(list) must reach exactly 1 before the row is built.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
        // The header count is used as the position of the first data row, past any header views.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Amy Chan", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
    }
}
