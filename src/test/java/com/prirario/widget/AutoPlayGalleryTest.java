/*
 * Checks that an AutoPlayGallery started on the last of three items moves its selection back to
 * the first once enough main-looper time has passed.
 */
package com.prirario.widget;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoPlayGalleryTest {
    /** Autoplay on the last of three items goes on to the first. */
    @Test
    public void autoplayWrapsFromLastItemToFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoPlayGallery gallery = new AutoPlayGallery(activity);
        gallery.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        activity.setContentView(gallery);
        gallery.setSelection(2);
        // Runs the pending main-looper work so the gallery is laid out with item 2 selected before
        // autoplay starts.
        shadowOf(Looper.getMainLooper()).idle();

        gallery.start();
        // idleFor advances the paused looper's clock by 5 s and runs every delayed autoplay step
        // that falls due in that span; with three items, a step from position 2 wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, gallery.getSelectedItemPosition());
    }
}
