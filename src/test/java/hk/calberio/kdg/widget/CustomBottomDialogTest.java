package hk.calberio.kdg.widget;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomBottomDialogTest {
    /** A dialog made with only a context shows the content given to it later. */
    @Test
    public void contentSetLaterIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomBottomDialog dialog = new CustomBottomDialog(activity);
        TextView content = new TextView(activity);
        dialog.setContentView(content);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content.isShown());
    }
}
