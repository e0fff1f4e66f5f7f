package hk.calberio.kdg.agenda;

import android.view.View;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    /** Job 1: the teacher's handbook page under the calendar strip lists the day's homework; one with no photo yet offers the camera. */
    @Test
    public void dayPageListsAgendaItems() throws Exception {
        TestSupport.backend("message");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        HomeWork2Activity host = Robolectric.buildActivity(HomeWork2Activity.class).setup().get();
        TestSupport.waitFor(() -> host.findViewById(R.id.text_group_time) != null
                && host.getString(R.string.no_add).contentEquals(((TextView) host.findViewById(R.id.text_group_time)).getText()));
        assertEquals(View.VISIBLE, host.findViewById(R.id.btn_camera).getVisibility());
    }
}
