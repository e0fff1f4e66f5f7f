package hk.calberio.kdg.widget.gridpassword;

import android.app.Activity;
import android.content.Context;

/**
 * Sizes scaled to the screen width, for layouts designed on a 375-unit wide screen.
 */
public class ScreenUtils {

    public static int dpToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }

    public static int getScaledWidth(Activity activity, int units) {
        return DisplayUtils.getScreenWidth(activity) * units / 375;
    }
}
