/*
 * Supplies settings for the PictureSelector picker: a selection mode chosen by locale, and a style
 * object assembled from title bar, bottom bar, main list and window animation parts. Colors,
 * drawables and text are resolved from the app's resources through the passed context at call
 * time. Each call returns a new style.
 */
package hk.beldelix;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;

import hk.calberio.kdg.R;
import hk.welrolor.TaskParams;

public class PictureStyleUtils {
    /**
     * 获取选择模式
     */
    public static int getSelectionMode(Context context) {
        // Returns 1 when TaskParams reports a Chinese locale and 2 otherwise; callers receive the
        // raw number.
        return TaskParams.isChineseLocale(context) ? 1 : 2;
    }

    /**
     * 获取选择器的样式
     */
    public static PictureSelectorStyle createPictureSelectorStyle(Context context) {
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();

        TitleBarStyle titleBarStyle = new TitleBarStyle();
        // The title bar gets a white background, a black back arrow, black title text and a
        // visible bar line.
        titleBarStyle.setTitleBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_white));
        titleBarStyle.setTitleLeftBackResource(R.drawable.ps_ic_black_back);
        titleBarStyle.setTitleTextColor(ContextCompat.getColor(context, R.color.ps_color_black));
        titleBarStyle.setTitleCancelTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        titleBarStyle.setDisplayTitleBarLine(true);

        BottomNavBarStyle bottomBarStyle = new BottomNavBarStyle();
        // The bottom bar background is a fixed hex color parsed here rather than a resource, so it
        // does not follow resource overrides.
        bottomBarStyle.setBottomNarBarBackgroundColor(Color.parseColor("#EEEEEE"));
        bottomBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        bottomBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_9b));
        bottomBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(context, R.color.gesture_select_color));
        bottomBarStyle.setCompleteCountTips(false);
        bottomBarStyle.setBottomEditorTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));
        bottomBarStyle.setBottomOriginalTextColor(ContextCompat.getColor(context, R.color.ps_color_53575e));

        SelectMainStyle selectMainStyle = new SelectMainStyle();
        // The main list uses a white status bar and white list background, and the blue check
        // selector drawable both in the grid and in preview.
        selectMainStyle.setStatusBarColor(ContextCompat.getColor(context, R.color.ps_color_white));
        selectMainStyle.setDarkStatusBarBlack(true);
        selectMainStyle.setSelectNormalTextColor(ContextCompat.getColor(context, R.color.ps_color_9b));
        selectMainStyle.setSelectTextColor(ContextCompat.getColor(context, R.color.gesture_select_color));
        selectMainStyle.setPreviewSelectBackground(R.drawable.selector_check_blue);
        selectMainStyle.setSelectBackground(R.drawable.selector_check_blue);
        // The select text comes from the ps_done_front_num string resource, so its wording follows
        // the context's locale.
        selectMainStyle.setSelectText(context.getString(R.string.ps_done_front_num));
        selectMainStyle.setMainListBackgroundColor(ContextCompat.getColor(context, R.color.ps_color_white));

        PictureWindowAnimationStyle windowAnimationStyle = new PictureWindowAnimationStyle();
        windowAnimationStyle.setActivityEnterAnimation(R.anim.ps_anim_up_in);
        windowAnimationStyle.setActivityExitAnimation(R.anim.ps_anim_down_out);

        // The four parts are only built above; they take effect once they are attached to
        // selectorStyle here.
        selectorStyle.setWindowAnimationStyle(windowAnimationStyle);
        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setBottomBarStyle(bottomBarStyle);
        selectorStyle.setSelectMainStyle(selectMainStyle);

        return selectorStyle;
    }
}
