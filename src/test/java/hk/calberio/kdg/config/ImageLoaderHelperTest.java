/*
 * Checks under Robolectric that ImageLoaderHelper.displayByType puts the teacher placeholder
 * drawable into a plain ImageView when given type four.
 */
package hk.calberio.kdg.config;

import android.widget.ImageView;

import hk.calberio.kdg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderHelperTest {
    /** Type four before any teacher avatar was shown: an empty address shows the teacher placeholder. */
    @Test
    public void typeFourShowsTheTeacherPlaceholder() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoaderHelper.displayByType("", view, ImageLoaderHelper.TYPE_FOUR);
        // The shadow records the resource id that the drawable was created from, so this checks
        // which placeholder was picked without comparing bitmaps.
        assertEquals(R.drawable.avatardef_teacher_r, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
