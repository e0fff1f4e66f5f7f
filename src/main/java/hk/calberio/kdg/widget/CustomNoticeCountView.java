/*
 * Quantity picker with minus and plus buttons around a count text and a tip line. A tap parses the
 * shown count, steps it by one, redraws it through setCurruntCountText and then forwards the click
 * to the listener set with setMClickListener. The count text is the only store of the value, so it
 * must always hold an integer.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;

public class CustomNoticeCountView extends RelativeLayout implements View.OnClickListener {
	
	private TextView countText,tipsText;
	private ImageView reduceButton, addButton;
	private RelativeLayout rootView;
	private int minCount, maxCount;
	public View.OnClickListener clickListener;
	Context context ;
	public CustomNoticeCountView(Context context) {
		super(context);
		initView(context);
		this.context = context;
	}
	
	public CustomNoticeCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		this.context = context;
	}
	
	private void initView(Context context){
		rootView = (RelativeLayout) View.inflate(context, R.layout.item_notice_buy_number, null);
		addView(rootView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		countText = (TextView) rootView.findViewById(R.id.notice_buy_count);
		tipsText = (TextView) rootView.findViewById(R.id.notice_buy_max_tips);
		reduceButton = (ImageView) rootView.findViewById(R.id.notice_buy_reduce);
		reduceButton.setOnClickListener(this);
		addButton = (ImageView) rootView.findViewById(R.id.notice_buy_add);
		addButton.setOnClickListener(this);
	}

	/**
	 * Only stores the bounds; the shown count is not checked or redrawn.
	 */
	public void setRange(int min, int max){
		minCount = min;
		maxCount = max;
	}
	
	public int getCurruntCount(){
		return Integer.parseInt(countText.getText().toString());
	}
	
	@Override
	public void onClick(View v) {
		// Throws NumberFormatException if the text is not an integer, for example before any count
		// has been set.
		int count = Integer.parseInt(countText.getText().toString());
		switch (v.getId()) {
		case R.id.notice_buy_add:
			count++;
			break;

		case R.id.notice_buy_reduce:
			count--;
			break;

		default:
			break;
		}
		setCurruntCountText(count);
		// The listener is called without a null check, so it must be set before the buttons can be
		// tapped.
		clickListener.onClick(v);
	}
	
	public void setCurruntCountText(int count){
		countText.setText(count+"");
		// Button states change only at minCount, above maxCount and at maxCount; any other count
		// leaves both buttons and the tip as they were.
		if (count==minCount) {
			reduceButton.setEnabled(true);
			addButton.setEnabled(false);
			tipsText.setVisibility(VISIBLE);
		}else if (count > maxCount) {
			reduceButton.setEnabled(true);
			addButton.setEnabled(true);
			tipsText.setVisibility(GONE);
		}else if (count == maxCount) {
			reduceButton.setEnabled(false);
			addButton.setEnabled(true);
			tipsText.setVisibility(GONE);
		}
	}
	
	
	public void setMClickListener(View.OnClickListener l){
		this.clickListener = l;
	}

	public void setmRootViewVisibility(boolean isVisible){
		if (isVisible) {
			rootView.setVisibility(View.VISIBLE);
		}else{
			rootView.setVisibility(View.GONE);
		}
	}
}
