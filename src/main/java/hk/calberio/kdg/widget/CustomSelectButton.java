/*
 * Selectable option tile inflated from a layout, with an icon, a main label, a price, a
 * struck-through original price, a bottom line, tip text and several flag labels. Each setter
 * looks up its child by id on every call and restyles it, so the tile keeps no state beyond the
 * inflated views. Text setters take the color as a string for Color.parseColor, which throws on a
 * bad string, and the size as an int for TextView.setTextSize, which reads it in sp. Icon sizes
 * and margins pass through DensityUtils.dp2px, while setRootViewWidth uses its value as given.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class CustomSelectButton extends LinearLayout {
	
	LinearLayout rootLayout;
	Context context;

	public CustomSelectButton(Context context) {
		super(context);
		initView(context);
		// context is assigned after initView, which receives it as a parameter; the setters that
		// need it for conversion only run later.
		this.context = context;
	}
	
	public CustomSelectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		this.context = context;
	}
	
	private void initView(Context context){
		rootLayout = (LinearLayout) View.inflate(context, R.layout.select_button, null);
		addView(rootLayout,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public void setAmountText(String str, String color, int textSize, boolean isLimit, boolean isDiscount){
		TextView textAmount = (TextView) rootLayout.findViewById(R.id.select_text_amount);
		// isDiscount only controls visibility; the text and style are applied even while the view
		// is hidden.
		textAmount.setVisibility(isDiscount?VISIBLE:GONE);
		textAmount.setTextColor(Color.parseColor(color));
		textAmount.setText(str);
		textAmount.setTextSize(textSize);
		textAmount.setSingleLine(isLimit);
	}
	
	public void setBottomText(String str, String color, int textSize, boolean isLimit){
		TextView bottomText = (TextView) rootLayout.findViewById(R.id.bottom_text);
		// Calling this always shows the bottom text, and no setter here hides it again.
		bottomText.setVisibility(VISIBLE);
		bottomText.setTextColor(Color.parseColor(color));
		bottomText.setText(str);
		bottomText.setTextSize(textSize);
		bottomText.setSingleLine(isLimit);
	}
	
	public void setIconResAndSize(int res, int width, int height){
		View icon = rootLayout.findViewById(R.id.select_icon);
		icon.setBackgroundResource(res);
		// The cast requires select_icon's parent in the layout to be a RelativeLayout, or a
		// ClassCastException follows.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		params.width = DensityUtils.dp2px(context, width);
		params.height = DensityUtils.dp2px(context, height);
		icon.setLayoutParams(params);
	}
	
	/**
	 * Same resize as setIconResAndSize, but the current background is kept.
	 */
	public void setIconSize(int width, int height){
		View icon = rootLayout.findViewById(R.id.select_icon);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		params.width = DensityUtils.dp2px(context, width);
		params.height = DensityUtils.dp2px(context, height);
		icon.setLayoutParams(params);
	}
	
	/**
	 * The arguments run top, right, bottom, left, unlike Android's left, top, right, bottom order;
	 * each value is converted with dp2px.
	 */
	public void setMargins(int top, int right, int bottom, int left){
		LayoutParams params = (LayoutParams) rootLayout.getLayoutParams();
		params.topMargin = DensityUtils.dp2px(context, top);
		params.rightMargin = DensityUtils.dp2px(context, right);
		params.bottomMargin = DensityUtils.dp2px(context, bottom);
		params.leftMargin = DensityUtils.dp2px(context, left);
		rootLayout.setLayoutParams(params);
	}
	
	public void setOriginalAmountText(String str, String color, int textSize, boolean isLimit, boolean isDiscount){
		TextView textAmount = (TextView) rootLayout.findViewById(R.id.orginal_text_amount);
		textAmount.setVisibility(isDiscount?VISIBLE:GONE);
		textAmount.setTextColor(Color.parseColor(color));
		textAmount.setText(str);
		textAmount.setTextSize(textSize);
		textAmount.setSingleLine(isLimit);
		// setFlags keeps the paint's existing flags and adds strike-through to them.
		textAmount.getPaint().setFlags(textAmount.getPaint().getFlags() | Paint. STRIKE_THRU_TEXT_FLAG ); 
	}
	
	public ImageView getImageView(){
		return (ImageView) rootLayout.findViewById(R.id.select_icon);
	}
	
	
	public void setSelectText(String str, String color, int textSize, boolean isLimit){
		TextView tv = (TextView) rootLayout.findViewById(R.id.select_text);
		tv.setTextColor(Color.parseColor(color));
		tv.setText(str);
		tv.setTextSize(textSize);
		tv.setSingleLine(isLimit);
	}
	
	/**
	 * Takes a View visibility constant such as VISIBLE or GONE and applies it directly.
	 */
	public void setDriverVisibility(int flag){
		rootLayout.findViewById(R.id.driver_line).setVisibility(flag);
	}
	
	public void setNumberLimitVisibility(boolean isShow){
		TextView tv = (TextView) rootLayout.findViewById(R.id.select_number_limit);
		tv.setVisibility(isShow?VISIBLE:GONE);
	}
	
	/**
	 * The root was added with this class's LayoutParams in initView, so the cast holds.
	 */
	public void setRootViewWidth(int width){
		LayoutParams params = (LayoutParams) rootLayout.getLayoutParams();
		params.width = width;
		rootLayout.setLayoutParams(params);
	}
	
	public void setSkipTipsText(String tips){
		((TextView)rootLayout.findViewById(R.id.skip_tips_tv)).setText(tips);
	}
	
	public void setSkipTipsVisibility(boolean isShow){
		((TextView)rootLayout.findViewById(R.id.skip_tips_tv)).setVisibility(isShow?VISIBLE:GONE);
	}
	
	public void setSupportVisibility(boolean isShow){
		TextView tv = (TextView) rootLayout.findViewById(R.id.select_support_label);
		tv.setVisibility(isShow?VISIBLE:GONE);
	}
	
	
}
