/*
 * Builds GradientDrawable backgrounds with rounded corners, most of them wrapped in
 * StateListDrawable selectors. Corner radii are eight-value arrays holding an x and a y radius for
 * each corner, in top-left, top-right, bottom-right, bottom-left order. The arrays are either
 * passed in as pixels or produced by buildCornerRadii from a dp size and a CornerStyle. Sizes
 * given in dp go through DensityUtils.dpToPx before use.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class ShapeDrawables {

    /**
     * Shared default radius in dp; buildCornerRadii does not read it and needs the radius passed
     * in.
     */
    public static int DEFAULT_CORNER_RADIUS_DP = 3;

    /**
     * Returns a linear gradient across colors, with the top-to-bottom default orientation because
     * none is set here; cornerRadius is taken as pixels.
     */
    public static GradientDrawable createColorGradient(final int[] colors, float[] cornerRadius){
        StateListDrawable sds = new StateListDrawable();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // The array must hold at least eight values.
        gradientDrawable.setCornerRadii(cornerRadius);
        gradientDrawable.setColors(colors);
        sds.addState(new int[] { android.R.attr.state_enabled }, gradientDrawable);
        return gradientDrawable;
    }

    /**
     * Chooses which corners buildCornerRadii rounds; CROSS_LEFT rounds top-left and bottom-right,
     * and CROSS_RIGHT rounds top-right and bottom-left.
     */
    public enum CornerStyle {
        /**
         * 四角圆角
         */
        ALL,
        /**
         * 上半部分圆角
         */
        TOP_ALL,
        /**
         * 下半部分圆角
         */
        BOTTOM_ALL,
        /**
         * 左半边圆角
         */
        LEFT_ALL,
        /**
         * 右半边圆角
         */
        RIGHT_ALL,
        /**
         * 左上圆角
         */
        TOP_LEFT,
        /**
         * 右上圆角
         */
        TOP_RIGHT,
        /**
         * 左下角
         */
        BOTTOM_LEFT,
        /**
         * 右下圆角
         */
        BOTTOM_RIGHT,
        /**
         * 斜角左角
         */
        CROSS_LEFT,
        /**
         * 斜角右角
         */
        CROSS_RIGHT,
    }

    /**
     * Converts the dp radius to pixels once and writes it into the x and y slots of each chosen
     * corner, leaving zeros elsewhere; each call returns a new array. For example, TOP_LEFT with a
     * pixel radius r gives {r, r, 0, 0, 0, 0, 0, 0}. A null cornerStyle makes the switch throw
     * NullPointerException.
     */
    public static float[] buildCornerRadii(final Context context, final int cornerRadiusDP, CornerStyle cornerStyle) {
        float cornerRadius = DensityUtils.dpToPx(context, cornerRadiusDP);
        float[] angles = null;
        switch (cornerStyle) {
            case TOP_ALL:
                angles = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
                break;
            case BOTTOM_ALL:
                angles = new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
                break;
            case LEFT_ALL:
                angles = new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
                break;
            case RIGHT_ALL:
                angles = new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
                break;
            case TOP_LEFT:
                angles = new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, 0, 0};
                break;
            case TOP_RIGHT:
                angles = new float[]{0, 0, cornerRadius, cornerRadius, 0, 0, 0, 0};
                break;
            case BOTTOM_LEFT:
                angles = new float[]{0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius};
                break;
            case BOTTOM_RIGHT:
                angles = new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0};
                break;
            case CROSS_LEFT:
                angles = new float[]{cornerRadius, cornerRadius, 0, 0, cornerRadius, cornerRadius, 0, 0};
                break;
            case CROSS_RIGHT:
                angles = new float[]{0, 0, cornerRadius, cornerRadius, 0, 0, cornerRadius, cornerRadius};
                break;
            // The default branch is shared with ALL, so a CornerStyle without its own case rounds
            // all four corners.
            case ALL:
            default:
                angles = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
                break;
        }
        return angles;
    }

    /**
     * Builds a button selector with a fixed 3 dp radius on every corner. The enabled entry uses
     * normalColor with a 1 dp stroke of strokeColor; the pressed entry uses pressColor with no
     * stroke.
     */
    public static StateListDrawable createButtonDrawable(final Context context, final int normalColor, final int pressColor, final int strokeColor) {
        StateListDrawable res = new StateListDrawable();
        int cornerRadius = DensityUtils.dpToPx(context, 3.0F);
        float angle[] = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius };

        GradientDrawable gra = new GradientDrawable();
        gra.setColor(normalColor);
        gra.setCornerRadii(angle);
        int strokeWidth = DensityUtils.dpToPx(context, 1.0F);
        gra.setStroke(strokeWidth, strokeColor);

        // The pressed entry is added before the enabled one because StateListDrawable picks the
        // first entry whose states all match, and a pressed view is normally also enabled. In the
        // reverse order, the press color would never show.
        GradientDrawable grb = new GradientDrawable();
        grb.setColor(pressColor);
        grb.setCornerRadii(angle);

        // 不加这句用户按住时就会没有任何反应，不会有按下效果
        res.addState(new int[] { android.R.attr.state_pressed }, grb);
        // 有了这句不选择时就会显示前景色了
        res.addState(new int[] { android.R.attr.state_enabled }, gra);

        // A disabled view matches neither entry, so the selector draws nothing for it.
        return res;
    }

    /**
     * 按下变色背景
     */
    public static StateListDrawable createPressedDrawable(final int defaultColor, final int pressColor, float[] angle) {
        // Uses the same pressed-then-enabled pair as createButtonDrawable, but with no stroke and
        // with radii supplied by the caller in pixels.
        StateListDrawable res = new StateListDrawable();

        GradientDrawable gra = new GradientDrawable();
        gra.setColor(defaultColor);
        gra.setCornerRadii(angle);

        GradientDrawable grb = new GradientDrawable();
        grb.setColor(pressColor);
        grb.setCornerRadii(angle);

        // 不加这句用户按住时就会没有任何反应，不会有按下效果
        res.addState(new int[] { android.R.attr.state_pressed }, grb);
        // 有了这句不选择时就会显示前景色了
        res.addState(new int[] { android.R.attr.state_enabled }, gra);

        return res;
    }

    /**
     * Each entry gets its own ALL-corners array from buildCornerRadii, so the dp radius rounds
     * every corner in both states.
     */
    public static StateListDrawable createSelectorWithCorners(final Context context, final int cornerRadiusDp,
            final int normalColor, final int pressColor) {
        StateListDrawable res = new StateListDrawable();

        GradientDrawable gra = new GradientDrawable();
        gra.setColor(normalColor);
        gra.setCornerRadii(buildCornerRadii(context, cornerRadiusDp, CornerStyle.ALL));

        GradientDrawable grb = new GradientDrawable();
        grb.setColor(pressColor);
        grb.setCornerRadii(buildCornerRadii(context, cornerRadiusDp, CornerStyle.ALL));

        // 不加这句用户按住时就会没有任何反应，不会有按下效果
        res.addState(new int[] { android.R.attr.state_pressed }, grb);
        // 有了这句不选择时就会显示前景色了
        res.addState(new int[] { android.R.attr.state_enabled }, gra);

        return res;
    }
    /**
     * solid
     */
    public static StateListDrawable createSolidDrawable(final int defaultColor, final float[] cornerRadii) {
        // Has a single enabled entry, so the color appears only while the view is enabled;
        // cornerRadii are used as pixels.
        StateListDrawable res = new StateListDrawable();

        GradientDrawable gra = new GradientDrawable();
        gra.setColor(defaultColor);
        gra.setCornerRadii(cornerRadii);

        res.addState(new int[] { android.R.attr.state_enabled }, gra);

        return res;
    }

    /**
     * 圆角背静
     *
     * @param defaultColor
     *            默认颜色
     * @param cornerRadiusDp
     *            角的半径
     */
    public static StateListDrawable createRoundedDrawable(final Context context, final int defaultColor,
            final int cornerRadiusDp) {
        // Same result as createSolidDrawable with buildCornerRadii(context, cornerRadiusDp,
        // CornerStyle.ALL) as its radii.
        StateListDrawable res = new StateListDrawable();

        GradientDrawable gra = new GradientDrawable();
        gra.setColor(defaultColor);
        gra.setCornerRadii(buildCornerRadii(context, cornerRadiusDp, CornerStyle.ALL));

        res.addState(new int[] { android.R.attr.state_enabled }, gra);

        return res;
    }

    /**
     * 描边圆角背景
     */
    public static StateListDrawable createStrokedDrawable(final Context context, final int cornerRadiusDp, final int defaultColor, final int strokeColor, final int strokeWidthDp) {
        StateListDrawable res = new StateListDrawable();

        GradientDrawable gra = new GradientDrawable();
        gra.setColor(defaultColor);
        gra.setCornerRadii(buildCornerRadii(context, cornerRadiusDp, CornerStyle.ALL));
        // The stroke width is converted from dp here, while createStrokedCornerDrawable takes both
        // stroke width and radii already in pixels.
        gra.setStroke(DensityUtils.dpToPx(context, strokeWidthDp), strokeColor);

        res.addState(new int[] { android.R.attr.state_enabled }, gra);

        return res;
    }

    /**
     * 描边
     */
    public static StateListDrawable createStrokedCornerDrawable(final float[] cornerRadius, final int defaultColor, final int strokeColor, final int strokeWidth) {
        // Has one enabled entry like the other single-state builders; cornerRadius needs at least
        // eight values.
        StateListDrawable res = new StateListDrawable();
        GradientDrawable gra = new GradientDrawable();
        gra.setColor(defaultColor);
        gra.setCornerRadii(cornerRadius);
        gra.setStroke(strokeWidth, strokeColor);
        res.addState(new int[] { android.R.attr.state_enabled }, gra);
        return res;
    }
}
