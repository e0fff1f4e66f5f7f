/*
 * Reads screen measures from the app resources: the display width in pixels, and the status bar
 * height looked up by its platform dimen name, which is 0 when that resource does not exist. Its
 * dp methods return DensityUtils.dpToPx, which rounds dp times density to the nearest pixel.
 */
package hk.calberio.kdg.widget.gridpassword;

import android.content.Context;

/**
 * Screen size helpers; dp conversions are those of DensityUtils.
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }
}
