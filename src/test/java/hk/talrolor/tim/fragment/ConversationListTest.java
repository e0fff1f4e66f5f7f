/*
 * Checks that the IM user list activity shows each user of the server reply with the last instant
 * message that user sent. The test signs a teacher into IM and has the server send one text from
 * the peer whose IM id is the environment prefix followed by 8. It then opens the list for message
 * 12 and reads the first data row built by the adapter.
 */
package hk.talrolor.tim.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMManager;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.tim.IMUserListActivity;
import hk.welrolor.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /** Job 6: the reply's users are listed with the last IM message each one sent. */
    @Test
    public void listShowsUsersWithLastMessage() throws Exception {
        TestSupport.teacherOnIm();
        String peer = UserSession.getEnvironmentPrefix() + "8";
        V2TIMManager.getMessageManager().serverSendMessage(peer, "me", V2TIMManager.getMessageManager().createTextMessage("See you at 9"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMUserListActivity.class).putExtra("messageId", "12").putExtra("replyEndDate", "2026-12-31");
        IMUserListActivity page = Robolectric.buildActivity(IMUserListActivity.class, intent).setup().get();
        // getPrototype gives the ListView inside FullListView, whose adapter builds the rows.
        ListView list = ((FullListView) page.findViewById(R.id.listView)).getPrototype();
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
        // The position getHeaderViewsCount is the first row after any header views, here the
        // single user row awaited above.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Amy Chan", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("See you at 9", ((TextView) row.findViewById(R.id.message_tv)).getText().toString());
    }
}
