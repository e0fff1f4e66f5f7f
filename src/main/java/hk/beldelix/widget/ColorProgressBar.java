/*
 * Draws a horizontal progress bar from two plain views whose layout weights sum to the given
 * progress and its complement to 100. The filled view therefore takes nProgress percent of the
 * width. The fill color comes from the constructor or setProgressColor, with light grey as the
 * default.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ColorProgressBar extends LinearLayout {
	
	View progressView = null;
	View remainderView = null;	
	LinearLayout.LayoutParams progressParams = null;
	LinearLayout.LayoutParams remainderParams = null;
	int progressColor;

	
	public ColorProgressBar(Context context) {
		super(context);
		progressColor = -1;
		initViews(context);
	}
	

	
	public ColorProgressBar(Context context, int color) {
		super(context);
		progressColor = color;
		initViews(context);
	}

	public ColorProgressBar(Context context, AttributeSet attr) {
		super(context, attr);
		progressColor = -1;
		initViews(context);
	}

	private void initViews(Context context) {
		this.setOrientation(LinearLayout.HORIZONTAL);

		progressView = new View(context);
		
		// -1 means no color was given, so a color whose int value is -1 also gets the grey.
		if( progressColor != -1 ) {
			progressView.setBackgroundColor(progressColor);
		} else {
		  progressView.setBackgroundColor(Color.argb(255, 190, 190, 190));
		} 

		// Weights 1 and 99 show the bar 1% filled until the first setProgress call.
		progressParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1);
		progressView.setLayoutParams(progressParams);
		addView( progressView );
		
		remainderView = new View(context);
		remainderView.setBackgroundColor(Color.argb(255, 242, 242, 242));

		remainderParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 99);
		remainderView.setLayoutParams(remainderParams);
		addView( remainderView );
	}

	public void setProgress(int nProgress) {
		// A hidden bar becomes visible again on any call, while a visible bar hides when given
		// 100. Values are not clamped; only 0 to 100 keeps both weights non-negative.
		if( View.GONE == this.getVisibility() ) {
			this.setVisibility(VISIBLE);
		} else if( 100 == nProgress ){
			this.setVisibility(GONE);
		}
		progressParams.weight = nProgress;		
		progressView.setLayoutParams(progressParams);
		
		remainderParams.weight = 100 - nProgress;		
		remainderView.setLayoutParams(remainderParams);
	}

	public void setProgressColor(int color){
		this.progressColor = color;
		progressView.setBackgroundColor(color);
	}
}
