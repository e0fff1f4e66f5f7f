/*
 * Starts GDMapSelectedActivity, types a search word into its place field, presses the keyboard's
 * search key and polls until the latest toast reads "No place found".
 */
package hk.calberio.kdg.map;

import android.Manifest;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GDMapSelectedActivityTest {
    /** The diary's place search runs the map vendor's search; with no map server it ends in "No place found". */
    @Test
    public void placeSearchWithoutServerSaysNothingFound() throws Exception {
        // Both location permissions are granted before the activity is built, so the screen goes
        // through setup with location already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GDMapSelectedActivity page = Robolectric.buildActivity(GDMapSelectedActivity.class).setup().get();
        EditText search = page.findViewById(R.id.editview);
        search.setText("library");
        // onEditorAction with IME_ACTION_SEARCH is the path the keyboard's search key takes, so no
        // real key event is needed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> "No place found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
