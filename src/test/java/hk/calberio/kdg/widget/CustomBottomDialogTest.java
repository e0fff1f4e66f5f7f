/*
 * Checks the bottom dialog widget in a Robolectric activity. Content given after the context-only
 * constructor must become visible once the dialog shows. A Button inside content passed to the
 * constructor must report its id to the item listener and dismiss the dialog.
 */
package hk.calberio.kdg.widget;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // Idling the main looper runs the work queued by show() before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content.isShown());
    }

    /** A tapped Button in the content reports its id to the item listener and closes the dialog. */
    @Test
    public void tappedButtonReportsItsIdAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        Button button = new Button(activity);
        button.setId(7);
        content.addView(button);
        CustomBottomDialog dialog = new CustomBottomDialog(activity, content);
        // A one-element array lets the lambda store the id it receives; 0 stays if the listener is
        // never called, and differs from the button's id 7.
        int[] clicked = {0};
        dialog.setOnItemClickListener(id -> clicked[0] = id);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, clicked[0]);
        // The content no longer being shown after idling is taken as the dialog having closed.
        assertFalse(content.isShown());
    }
}
