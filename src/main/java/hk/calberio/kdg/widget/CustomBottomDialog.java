/*
 * Wraps a Dialog styled as a full-width sheet with a window animation, holding a content view
 * whose Buttons close the dialog and report their ids. The content view can be given at
 * construction or later. setOnItemClickListener and setContentView each walk the view tree, so the
 * button hooks exist whichever of them is called first. Closing goes through cancel, so a cancel
 * listener fires on button clicks as well as on outside touches.
 */
package hk.calberio.kdg.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import hk.calberio.kdg.R;

public class CustomBottomDialog {
	private Dialog dialog;
	private View contentView;
	private ItemClickListener listener;
	private DialogInterface.OnCancelListener cancelListener;
	
	public CustomBottomDialog(Context context,View view) {
		contentView = view;
		setupDialog(context);
	}
	
	public CustomBottomDialog(Context context) {
		setupDialog(context);
	}
	
	private void setupDialog(Context context){
		dialog = new Dialog(context, R.style.bottom_dialog);
		if (contentView!=null)
			setContentView(contentView);
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams ll = window.getAttributes();
		ll.x = 0;
		// The context must be an Activity or this cast throws. The window gets y equal to the
		// display height, full width and content height.
		ll.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight(); 
		ll.width = ViewGroup.LayoutParams.MATCH_PARENT;
		ll.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(ll);
		dialog.setCanceledOnTouchOutside(true);
		if (cancelListener!=null) {
			dialog.setOnCancelListener(cancelListener);
		}
	}
	
	public void dismiss(){
		if (dialog!=null && dialog.isShowing()) 
			dialog.cancel();
	}
	/**
	 * Sets the dialog's content, e.g. for a dialog made with only a context.
	 */
	public void setContentView(View view){
		contentView = view;
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (listener!=null)
			attachClickListener(view);
	}
	
	/**
	 * Reports clicks on the Buttons in the content view (their own click listeners are replaced).
	 */
	public void setOnItemClickListener(ItemClickListener listener){
		this.listener = listener; 
		attachClickListener(contentView);
	}
	
	/**
	 * Depth-first walk: every Button at any depth gets a new listener, other views are only
	 * searched, and a null view is skipped because instanceof fails.
	 */
	private void attachClickListener(View view){
		if (view instanceof Button) {
			view.setOnClickListener(new ButtonClickListener());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				attachClickListener(((ViewGroup) view).getChildAt(i));
		}
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener l){
		this.cancelListener = l;
		dialog.setOnCancelListener(l);
	}
	
	class ButtonClickListener implements View.OnClickListener {  
        @Override  
        public void onClick(View arg0) {  
            if(listener!=null){
            	listener.onItemClick(arg0.getId()) ;
            }
            // The dialog is dismissed after reporting, whether or not a listener is set.
            dismiss();
        }
    }  
	
	public interface ItemClickListener{
		public void onItemClick(int  buttonViewID);  
	}
	
	public void show(){
		// A showing dialog is cancelled first, so a second show() closes and reopens it rather
		// than stacking.
		dismiss();
		if(dialog!=null && !dialog.isShowing())
			dialog.show();
	}
	
}
