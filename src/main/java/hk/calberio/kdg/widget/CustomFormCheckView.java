/*
 * Row holding a left check icon, an optional right icon and a text, inflated from a layout and
 * added to fill this LinearLayout. Tapping the row flips checked, swaps the left icon and notifies
 * an optional listener, unless clicks were turned off with setClickEnable. setCheck changes the
 * state and icon from code without notifying.
 */
package hk.calberio.kdg.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;

@SuppressLint("InflateParams")
public class CustomFormCheckView extends LinearLayout {
	
	View rootView;
	boolean checked = false ,clickable = true;
	OnCheckListener listener;
	Context context ;
	public CustomFormCheckView(Context context) {
		super(context);
		initView(context);
	}
	
	
	public CustomFormCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	
	
	private void initView(Context context){ 
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.custom_formcheck_cell, null);
		addView(rootView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
 		rootView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When clicks are disabled the tap is ignored entirely: the state, the icon and
				// the listener are all left untouched.
				if (!clickable) {
					return;
				}
				checked = !checked;
				// ico1 is looked up on each tap rather than cached, so it must exist in the
				// inflated layout.
				rootView.findViewById(R.id.ico1).setBackgroundResource(checked ? R.drawable.icon_submit_o: R.drawable.form_check_off);
				if (listener!=null) {
					listener.onCheckChanged(checked);
				}
			}
		});
	}
	
	public boolean isChecked(){
		return checked;
	}
	
	public void setRightIconAndText(Context context, int resId, String text){
		// A resId of 0 hides the right icon; the context argument is not used.
		rootView.findViewById(R.id.ico2).setVisibility(resId==0?GONE:VISIBLE);
		rootView.findViewById(R.id.ico2).setBackgroundResource(resId);
		((TextView) rootView.findViewById(R.id.text)).setText(text);
	}
	
	public void setLeftIconSize(int width, int height){
		// The cast needs ico1's parent in the layout to be a LinearLayout; width and height are
		// taken in pixels.
		LayoutParams params = (LayoutParams) rootView.findViewById(R.id.ico1).getLayoutParams();
		params.width = width;
		params.height = height;
		rootView.findViewById(R.id.ico1).setLayoutParams(params);
	}
	
	public TextView getContentTextView() {
		return (TextView) rootView.findViewById(R.id.text);
	}
	
	public void setCheck(boolean isCheck){
		checked = isCheck;
		// Ignores the clickable flag and does not call the listener.
		rootView.findViewById(R.id.ico1).setBackgroundResource(checked ? R.drawable.form_check_on_blue: R.drawable.form_check_off);
	}
	
	public void setClickEnable(boolean isEnable){
		clickable = isEnable;
	}
	
	public void setIsCheckListener(OnCheckListener l){
		listener = l;
	}
	
	public void setLeftIconVisibility(int visibility){
		rootView.findViewById(R.id.ico1).setVisibility(visibility);
	}

	public void setRootViewWidth(int width) {
		// The root was given LinearLayout params in initView, so this cast holds; the width is in
		// pixels.
		LayoutParams params = (LayoutParams) rootView.getLayoutParams();
		params.width = width;
		rootView.setLayoutParams(params);
	}


	public void setTextColor(int color) {
		((TextView) rootView.findViewById(R.id.text)).setTextColor(color);
	}

	public void setTextSize(float size) {
		((TextView) rootView.findViewById(R.id.text)).setTextSize(size);
	}

	public interface OnCheckListener{
		public void onCheckChanged(boolean ischecked);
	}

}
