/*
 * Draws an icon with a caption beneath it and cross-fades both from their plain look to a tint in
 * iconColor as iconAlpha goes from 0 to 1. The XML constructor reads the color, icon, text and
 * size attributes and measures the caption once. onMeasure then fits a square iconRect above the
 * caption. onDraw layers the plain icon, both caption colors and an offscreen tinted copy of the
 * icon. setIconAlpha drives the fade from any thread, and the value survives state save and
 * restore inside a Bundle.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import hk.calberio.kdg.R;

public class ChangeColorIconWithTextView extends View  {
	
	private int iconColor = 0xFF45C01A;
	private float iconAlpha = 0;
	private String text = "微信";
	/**
	 * Field initializers run after the View superclass constructor, so getResources() is already
	 * usable here; 10sp applies when no size attribute overrides it.
	 */
	private int textSize = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_SP, 10, getResources()
					.getDisplayMetrics());
	private Bitmap icon;
	private Rect iconRect;
	private Rect textBounds = new Rect();
	private Paint textPaint;
	private Paint maskPaint;
	private Canvas targetCanvas;
	private Bitmap targetBitmap;

	private static final String KEY_STATE_ALPHA = "state_alpha";
	private static final String KEY_INSTANCE_STATE = "instance_state";
	
	public ChangeColorIconWithTextView(Context context) {
		super(context);
	}
	
	public ChangeColorIconWithTextView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ChangeColorIconViews);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			// attribute indices: 0 color, 1 icon, 2 text, 3 text size
			switch (attr) {

			case 0:
				iconColor = a.getColor(attr, 0x45C01A);
				break;

			case 2:
				text = a.getString(attr);
				break;

			case 3:
				textSize = (int) a.getDimension(attr,
						TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_SP, 10,
								getResources().getDisplayMetrics()));
				break;

			case 1:
				BitmapDrawable drawable = (BitmapDrawable) a
						.getDrawable(attr);
				icon = drawable.getBitmap();
				break;
			}
		}
		a.recycle();
		textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xff555555);
		// Caption bounds are measured only here. onMeasure uses their height to reserve room under
		// the icon, and both text draws use their width to center the caption.
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
	}
	
	private void drawDefaultText(Canvas canvas,int alpha){
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xff333333);
		textPaint.setAlpha(255-alpha);
		// Centers the caption under the icon, with its baseline one text height below
		// iconRect.bottom. This grey copy fades out as alpha rises.
		canvas.drawText(text,
				iconRect.left + iconRect.width() / 2 - textBounds.width()
						/ 2, iconRect.bottom + textBounds.height(),
				textPaint);
	}

	private void drawChangedText(Canvas canvas, int alpha) {
		textPaint.setColor(iconColor);
		textPaint.setAlpha(alpha);
		canvas.drawText(text,
				iconRect.left + iconRect.width() / 2 - textBounds.width()
						/ 2, iconRect.bottom + textBounds.height(),
				textPaint);
	}
	
	/**
	 * Lets setters run off the UI thread: invalidate() is called directly on the main looper, and
	 * postInvalidate() queues it otherwise.
	 */
	private void invalidateView() {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Builds the tint layer. It draws a rectangle of iconColor at the given alpha, then draws the
	 * icon with DST_IN, which keeps the rectangle only where the icon has coverage, leaving an
	 * icon-shaped tint.
	 */
	private void setupTargetBitmap(int alpha) {
		targetBitmap = Bitmap.createBitmap(getMeasuredWidth(),
				getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		targetCanvas = new Canvas(targetBitmap);
		maskPaint = new Paint();
		maskPaint.setColor(iconColor);
		maskPaint.setAntiAlias(true);
		maskPaint.setDither(true);
		maskPaint.setAlpha(alpha);
		targetCanvas.drawRect(iconRect, maskPaint);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		maskPaint.setAlpha(255);
		targetCanvas.drawBitmap(icon, null, iconRect, maskPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For example, iconAlpha 0.5 gives ceil(127.5) = 128, so the plain caption draws at 127
		// while the tinted caption and tint layer draw at 128.
		int alpha = (int) Math.ceil((255 * iconAlpha));
		//绘制原始icon
		canvas.drawBitmap(icon, null, iconRect, null);
		//实例化需要变色的icon
		setupTargetBitmap(alpha);
		drawDefaultText(canvas, alpha);
		drawChangedText(canvas, alpha);
		// The tint layer goes on last so it covers the plain icon drawn first; it is placed at 0,0
		// because it was created at the full measured size.
		canvas.drawBitmap(targetBitmap, 0, 0, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The icon is the largest square that fits both the padded width and the height left after
		// the caption. For example, 100x120 with no padding and a 20px caption gives min(100, 100)
		// = 100, left 50-50 = 0 and top (120-20)/2-50 = 0.
		int iconWidth = Math.min(getMeasuredWidth() - getPaddingLeft()
				- getPaddingRight(), getMeasuredHeight() - getPaddingTop()
				- getPaddingBottom() - textBounds.height());
		int left = getMeasuredWidth() / 2 - iconWidth / 2;
		int top = (getMeasuredHeight() - textBounds.height()) / 2 - iconWidth / 2;
		iconRect = new Rect(left, top, left + iconWidth, top + iconWidth);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if(state instanceof Bundle){
			Bundle bundle = (Bundle) state;
			iconAlpha = bundle.getFloat(KEY_STATE_ALPHA);
			super.onRestoreInstanceState(bundle.getParcelable(KEY_INSTANCE_STATE));
		}else{
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The superclass state is nested under its own key so onRestoreInstanceState can unwrap
		// it; the keys there and here must stay in step.
		bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
		bundle.putFloat(KEY_STATE_ALPHA, iconAlpha);
		return bundle;
	}

	public void setIcon(int resId){
		icon = BitmapFactory.decodeResource(getResources(), resId);
		// A redraw is requested only once the view is measured, since onDraw needs iconRect.
		if(iconRect!=null){
			invalidateView();
		}
	}
	
	public void setIconAlpha(float alpha){
		iconAlpha = alpha;
		invalidateView();
	}
	
	public void setIconColor(int color){
		// No redraw is requested; the new color shows on the next draw.
		this.iconColor = color;
	}
	
	public void setIcon(Bitmap bitmap){
		icon = bitmap;
		if(iconRect!=null){
			invalidateView();
		}
	}

}
