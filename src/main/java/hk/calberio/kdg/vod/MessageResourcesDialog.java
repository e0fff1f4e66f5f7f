/*
 * Shows a full-width pop-up dialog built from an inflated LinearLayout whose direct LinearLayout
 * children act as choices. Tapping a choice passes that child's view id to the
 * ResourceSelectedCallback and then cancels the dialog. The constructor builds the whole dialog,
 * so setListener and setCancelListener can be called at any time before a tap or a cancel.
 */
package hk.calberio.kdg.vod;

import android.annotation.SuppressLint;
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

import hk.calberio.kdg.R;

@SuppressLint("InflateParams")
public class MessageResourcesDialog {
    private Dialog dialog;
    private ResourceSelectedCallback listener;
    private DialogInterface.OnCancelListener cancelListener;
    private int layoutResId;

    public MessageResourcesDialog(Context context) {
        initDialog(context);
    }

    public MessageResourcesDialog(Context context, int layoutResId) {
        this.layoutResId = layoutResId;
        initDialog(context);
    }

    private void initDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A layoutResId of 0, which the one-argument constructor leaves in place, falls back to
        // the default message-resources layout; the root view must be a LinearLayout or the cast
        // fails.
        LinearLayout layout = (LinearLayout) inflater.inflate(this.layoutResId == 0 ? R.layout.dialog_message_resources : this.layoutResId, null);
        this.dialog = new Dialog(context, R.style.transparentFrameWindowStyle);
        this.dialog.setContentView(layout, new ViewGroup.LayoutParams(-1, -2));
        Window dialogWindow = this.dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        // The vertical offset is set to the full display height, and the width is set to
        // MATCH_PARENT with a height that wraps its content.
        lp.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        lp.width = -1;
        lp.height = -2;
        this.dialog.onWindowAttributesChanged(lp);
        this.dialog.setCanceledOnTouchOutside(true);

        // Only direct children that are LinearLayouts get the click listener, so each choice must
        // be its own top-level LinearLayout row; other children and nested views do not respond to
        // taps.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof LinearLayout) {
                child.setOnClickListener(new ResourceClickListener());
            }
        }

        if (this.cancelListener != null) {
            this.dialog.setOnCancelListener(this.cancelListener);
        }
    }

    /**
     * Uses cancel rather than dismiss, so any cancel listener runs both when a choice is tapped
     * and when this method is called.
     */
    public void dismiss() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.cancel();
        }
    }

    public void setListener(ResourceSelectedCallback listener) {
        this.listener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        this.dialog.setOnCancelListener(cancelListener);
    }

    public void show() {
        // Cancels first, so calling show while the dialog is already showing re-shows it and fires
        // the cancel listener once.
        this.dismiss();
        if (this.dialog != null && !this.dialog.isShowing()) {
            this.dialog.show();
        }
    }

    class ResourceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (MessageResourcesDialog.this.listener != null) {
                MessageResourcesDialog.this.listener.onResourceClick(view.getId());
            }

            MessageResourcesDialog.this.dismiss();
        }
    }

    public interface ResourceSelectedCallback {
        void onResourceClick(int id);
    }
}
