/*
 * Builds a loading dialog from a fixed layout and lets callers replace the message shown in its
 * TextView.
 */
package hk.beldelix.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import hk.calberio.kdg.R;

/**
 * 加载Dialog
 */
public class DialogLoading extends Dialog{

	private TextView loadingText;
	
	public DialogLoading(Context context) {
		super(context,R.style.Dialog);
		setContentView(R.layout.loading_custom);
		// Touches outside the dialog do not dismiss it.
		setCanceledOnTouchOutside(false);
		loadingText = (TextView)findViewById(R.id.loading_text);
	}

	public void showText(String text){
		loadingText.setText(text);
	}

	/**
	 * 显示 加载的提示 文字
	 * @param string
     */
	public void showLoadingText(String string) {
		// Same effect as showText.
		showText(string);
	}
}
