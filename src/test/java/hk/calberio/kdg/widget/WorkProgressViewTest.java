package hk.calberio.kdg.widget;

import android.app.Activity;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkProgressViewTest {
    /** Six self bars and five class bars, more than any made-up maximum, all lie inside the measured view. */
    @Test
    public void barsOfLargeCountsFitInsideTheView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkProgressView view = new WorkProgressView(activity);
        view.setData(new JSONArray("[{\"date\":\"2026-12-15\",\"self\":6,\"class\":5}]"));
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);

        WorkProgressView.BarGroup group = view.groups.get(0);
        assertTrue(group.selfBars[5].top >= 0);
        assertTrue(group.classBars[4].bottom <= view.getMeasuredHeight());
    }
}
