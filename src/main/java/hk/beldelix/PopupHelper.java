/*
 * Shows a caller-supplied content view in a PopupWindow in one of three placements relative to a
 * parent view. Each show method builds a new PopupWindow and stores it in the shared field, with a
 * DismissListener attached. dismiss and isShowing use that field, so they must come after a show
 * call; before one, the field is null and they throw NullPointerException. On dismissal the
 * listener sets the host window's alpha back to 1, except when the host is
 * EShopGoodsDetailActivity.
 */
package hk.beldelix;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;

public class PopupHelper {

    private View contentView;
    private PopupWindow popupWindow;
    private View parentView;

    /**
     * Sets alpha on the window's attributes, then returns early for EShopGoodsDetailActivity. For
     * that host the dim flag and setAttributes are skipped, so the change is never applied. Within
     * this class it is only called with 1f.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow()
                .getAttributes();
        lp.alpha = bgAlpha;
        if (activity instanceof EShopGoodsDetailActivity) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    private Activity activity;

    public PopupHelper(BaseActivity activity, View contentView, View parentView) {
        this.contentView = contentView;
        this.parentView = parentView;
        this.activity = activity;

    }

    public void dismiss() {
        // The isShowing guard makes a second dismiss call harmless once a popup exists.
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void showCenter() {

        // Full-screen and focusable, so the popup covers the parent and takes input until it is
        // dismissed.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        // An ARGB color with alpha 0xb0 (176 of 255, about 69%): a semi-transparent black backdrop
        // behind the content.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new DismissListener());
    }

    public void showAsDropDown() {
        // Unlike the other two show methods, no background drawable is set here.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAsDropDown(parentView);
        popupWindow.setOnDismissListener(new DismissListener());
    }

    public void showAtBottom() {
        // Full width but only as tall as the content, with a fully transparent background,
        // anchored to the bottom of the parent's window.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        //设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new DismissListener());
    }

    /**
     * An inner, non-static class so that it can reach activity and setBackgroundAlpha on the
     * owning helper.
     */
    public class DismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            if (activity instanceof EShopGoodsDetailActivity) {
                return;
            }
            setBackgroundAlpha(1f);
        }

    }
}
