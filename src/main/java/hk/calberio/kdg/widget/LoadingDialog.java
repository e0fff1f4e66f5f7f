/*
 * Shows a loading indicator with a message in a styled dialog. The content view is set in the
 * constructor, so the message and root views can be changed before the dialog is shown. show and
 * dismiss catch and print any exception instead of passing it to the caller.
 */
package hk.calberio.kdg.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;

public class LoadingDialog extends Dialog {
	
	private TextView messageView;
	private RelativeLayout rootLayout;
	
	public LoadingDialog(Context context) {
		super(context, R.style.Loading_Dialog);
        setContentView(R.layout.loading_custom);	
        messageView = (TextView) findViewById(R.id.loading_text);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_dialog);
	}    
	
	public void hideRootLayout(){
		rootLayout.setVisibility(View.GONE);
	}
	
	public void setMessageRes(int id){
		messageView.setText(getContext().getText(id));
	}
	
    /**
     * Unlike setMessageRes, this also makes the message view visible again.
     */
    public void setMessage(String text) {
    	messageView.setVisibility(View.VISIBLE);
        messageView.setText(text);
    }  
    
    public void showRootLayout(){
    	rootLayout.setVisibility(View.VISIBLE);
    }

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}  

}
