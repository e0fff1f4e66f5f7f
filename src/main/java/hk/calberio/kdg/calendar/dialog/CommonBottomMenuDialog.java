/*
 * Wraps a Dialog showing a menu layout along the bottom of the screen. The constructor inflates
 * the default menu layout or a given one and builds the dialog. It gives every direct TextView
 * child a click listener that reports the child's view id to the OnMenuItemClickListener and then
 * cancels the dialog. The menu listener is read at click time, so it can be set after
 * construction, and setCancelListener applies its listener straight to the existing dialog. show
 * first cancels a dialog that is already showing, then shows it again.
 */
package hk.calberio.kdg.calendar.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;

public class CommonBottomMenuDialog {
    private Dialog dialog;
    private OnMenuItemClickListener menuListener;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * 0 selects the default layout; the one-argument constructor leaves it at 0.
     */
    private int layoutRes;

    public CommonBottomMenuDialog(Context context) {
        initView(context);
    }

    public CommonBottomMenuDialog(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout;
        // The root of either layout must be a LinearLayout, or the cast throws.
        if (this.layoutRes == 0) {
            layout = (LinearLayout) inflater.inflate(R.layout.dialog_buttom, null);
        } else {
            layout = (LinearLayout) inflater.inflate(this.layoutRes, null);
        }
        dialog = new Dialog(context, R.style.transparentFrameWindowStyle);
        dialog.setContentView(layout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 获取窗口对象及参数对象以修改对话框布局设置
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 对话框默认位置
        lp.x = 0;
        // The Context must be an Activity, or this cast throws; the vertical offset is set to the
        // full display height.
        lp.y = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        // Pushes the edited layout params to the dialog's window.
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);


        // Only direct children are scanned, so TextViews nested inside other groups get no
        // listener; Button subclasses of TextView do get one.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                child.setOnClickListener(new ItemClickListener());
            }
        }

        if (null != cancelListener)
            dialog.setOnCancelListener(cancelListener);
    }

    /**
     * 关闭MenuDiolog
     */
    public void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            // cancel, not dismiss, is used so the cancel listener fires whenever the menu is
            // closed this way.
            dialog.cancel();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setMenuListener(OnMenuItemClickListener listener) {
        this.menuListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
        if (null != dialog)
            dialog.setOnCancelListener(listener);
    }

    public void show() {
        dismissDialog();
        // Reached after the cancel above, so a menu that was showing is cancelled, firing its
        // cancel listener, and then shown again.
        if (null != dialog && !dialog.isShowing()) {
            dialog.show();
        }
    }

    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(null != menuListener){
                // Reports the tapped view's id, which is View.NO_ID for an item without one; the
                // following cancel means the cancel listener also fires after every item pick.
                menuListener.onItemClick(v.getId());
            }
            dismissDialog();
        }
    }

    public interface OnMenuItemClickListener{
        public void onItemClick(int viewId);
    }
}
