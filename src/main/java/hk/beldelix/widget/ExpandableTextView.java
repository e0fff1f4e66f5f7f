/*
 * A TextView that switches between a 4-line and a 100-line limit and records which one is active.
 * The setMaxLines override refreshes the expanded flag from the maxLines field after every limit
 * change, so the flag follows the field.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class ExpandableTextView extends TextView {

	/**
	 * Must match the four-line threshold ExpandableLayout uses to decide whether the toggle is
	 * shown.
	 */
	private static int DEFAULT_MAX_LINES = 4;
	/**
	 * Text longer than 100 lines stays clipped even when expanded.
	 */
	private static int EXPANDED_MAX_LINES = 100;

	private boolean expanded = false;

	private int maxLines = DEFAULT_MAX_LINES;

	// This constructor can be called when someone inflates this view from
	// XML directly.
	public ExpandableTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	/**
	 * Applies the initial line limit and centred gravity.
	 */
	private void applyAttributes(final Context context, AttributeSet attrs) {
		this.setMaxLines(this.maxLines);
		setGravity(Gravity.CENTER);
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (getLineCount() <= DEFAULT_MAX_LINES) {

			super.onDraw(canvas);

		} else {

			super.onDraw(canvas);
		}
	}

	/**
	 * Example: from 4 lines, one call gives 100 and expanded true; a second call returns to 4.
	 */
	public void setExpandable(boolean value) {

		if (this.maxLines == DEFAULT_MAX_LINES) {
			this.maxLines = EXPANDED_MAX_LINES;
			setMaxLines(this.maxLines);
		} else {
			this.maxLines = DEFAULT_MAX_LINES;
			setMaxLines(this.maxLines);
		}
	}

	public void setMaxLine(int line){

		this.maxLines = line;
		setMaxLines(this.maxLines);
	}

	@Override
	public void setMaxLines(int maxlines) {

		super.setMaxLines(maxlines);

		// Compares the field, not the parameter. A direct setMaxLines(100) while the field is
		// still 4 leaves expanded false; setMaxLine and setExpandable update the field first.
		if (this.maxLines == EXPANDED_MAX_LINES) {
			this.expanded = true;
		} else {
			this.expanded = false;
		}

	}

	@Override
	public void setOnClickListener(final OnClickListener l) {

		if (!isClickable()) {
			setClickable(true);
		}
		super.setOnClickListener(l);
	}

}
