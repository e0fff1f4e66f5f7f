/*
 * Checks the geometry of the work progress bar chart by reading the rectangles its groups hold
 * after measuring or drawing. Each data entry has a date with self and class counts and becomes
 * one group with that many self and class bars. The tests check three things: bars stay inside the
 * view for large counts, new data on a laid-out view changes its height, and groups set after an
 * empty draw are centred.
 */
package hk.calberio.kdg.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkProgressViewTest {
    /** Six self bars and five class bars, more than any made-up maximum, all lie inside the measured view. */
    @Test
    public void barsOfLargeCountsFitInsideTheView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkProgressView view = new WorkProgressView(activity);
        view.setData(new JSONArray("[{\"date\":\"2026-12-15\",\"self\":6,\"class\":5}]"));
        // Width is fixed at 600 pixels and height is unspecified, so the measured height is
        // whatever the view asks for itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);

        WorkProgressView.BarGroup group = view.groups.get(0);
        // selfBars[5] is the last of six self bars and classBars[4] the last of five class bars,
        // the two extremes of the stacks.
        assertTrue(group.selfBars[5].top >= 0);
        assertTrue(group.classBars[4].bottom <= view.getMeasuredHeight());
    }

    /** New data on a view already laid out gives it the new height, so its lowest class bar is not cut off. */
    @Test
    public void setDataAfterLayoutResizesTheView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkProgressView view = new WorkProgressView(activity);
        view.setData(new JSONArray("[{\"date\":\"2026-12-15\",\"self\":1,\"class\":1}]"));
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();

        // Counts of 3 and 4 exceed the earlier 1 and 1, so the height from the first layout is too
        // short unless setData triggers a new layout.
        view.setData(new JSONArray("[{\"date\":\"2026-12-16\",\"self\":3,\"class\":4}]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.groups.get(0).classBars[3].bottom <= view.getHeight());
    }

    /** A view first drawn empty centres the groups of the data set later. */
    @Test
    public void groupsSetAfterAnEmptyDrawAreCentred() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkProgressView view = new WorkProgressView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The 200 pixel canvas height is only a drawing surface; the check below depends on the
        // view's width.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        view.setData(new JSONArray("[{\"date\":\"2026-12-15\",\"self\":1,\"class\":1},{\"date\":\"2026-12-16\",\"self\":1,\"class\":1}]"));
        view.draw(canvas);
        Rect first = view.groups.get(0).selfBars[0];
        Rect last = view.groups.get(1).selfBars[0];
        // Centred means equal margins: the first group's left edge equals the gap between the last
        // group's right edge and the view's right side.
        assertEquals(view.getWidth() - last.right, first.left);
    }
}
