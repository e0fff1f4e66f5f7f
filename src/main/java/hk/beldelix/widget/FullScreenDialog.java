/*
 * Wraps a content view in an AlertDialog that fills the screen. A constructor either inflates a
 * layout into that view or takes a given view. showFullScreen sets match-parent window attributes
 * and outside-touch cancelling and then calls show(). onCreate, which runs on the first show,
 * installs the view at match-parent size.
 */
package hk.beldelix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 全屏dialog
 * 
 */
public class FullScreenDialog extends AlertDialog {
	private View contentView;
	private int layoutId;

	public FullScreenDialog(Context context, int layoutId) {
		super(context);
		contentView = View.inflate(context, layoutId, null);
	}

	public FullScreenDialog(Context context, View targetView) {
		super(context);
		this.contentView = targetView;
	}

	public void showFullScreen() {

		Window win = getWindow();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.CENTER;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(params);
		setCanceledOnTouchOutside(true);

		// Attributes are set before show() so the window is already full size when the dialog
		// first lays out.
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT));
	}

}
