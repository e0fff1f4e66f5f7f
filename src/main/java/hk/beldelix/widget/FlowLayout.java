/*
 * Lays out adapter-supplied text chips in rows that wrap when the width runs out. populateItems
 * builds a styled, clickable TextView per adapter item and forwards taps to the adapter by index.
 * onMeasure groups visible children into FlowLine rows and sums their heights. onLayout places
 * each row, centred unless startWithLeft is set, and widens the chips when widthAverage is set.
 * Styling setters are read only while chips are built, so call them before populateItems.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {
	private List<FlowLine> lines = new ArrayList<FlowLine>();
	private FlowLine currentLine;
	/**
	 * These starting values are replaced by 8dp in pixels in initDefaults.
	 */
	private int horizontalSpacing = 10;
	private int verticalSpacing = 10;
	private FlowAdapter adapter;
	private int itemTextSize;
	private int itemTextColor;
	private Context context;
	private int cornerRadius;
	/**
	 * These four fields are the inner padding of each chip, not this layout's own padding.
	 */
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	private int strokeWidth;
	private int strokeColor;
	private int checkedColor;
	private int normalBgColor;
	boolean startWithLeft = false;
	/**
	 * When true, the leftover width of each row is shared out equally among its chips.
	 */
	boolean widthAverage;
	public String tag = FlowLayout.class.getName();

	public FlowLayout(Context context) {
		super(context);
		initDefaults(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults(context);
	}

	private void initDefaults(Context context) {
		this.context = context;
		cornerRadius = 0;
		itemTextSize = 14;
		paddingLeft = dpToPx(context, 5);
		paddingTop = dpToPx(context, 5);
		paddingRight = dpToPx(context, 5);
		paddingBottom = dpToPx(context, 5);
		strokeWidth = 0;
		strokeColor = Color.GRAY;
		checkedColor = Color.GRAY;
		normalBgColor = Color.parseColor("#f0f0f0");
		itemTextColor = Color.parseColor("#000000");
		verticalSpacing = dpToPx(context, 8);
		horizontalSpacing = dpToPx(context, 8);
	}

	/**
	 * Truncates toward zero. Example: 5dp at density 1.5 gives 7.5, stored as 7.
	 */
	public int dpToPx(final Context context, final float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 添加数据
	 */
	public void populateItems() {
		// Without an adapter it only logs, and any existing chips stay.
		if (adapter == null) {
			Log.e(tag, "\"no implements setAdapter interface\"");
			return;
		}
		// Clearing first makes repeated calls rebuild the chips rather than append duplicates.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			FlowItem item = adapter.getItem(i);
			TextView textView = new TextView(context);
			textView.setText(item.text);
			textView.setTextColor(item.textColor);
			textView.setTextSize(itemTextSize);
			textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			textView.setGravity(Gravity.CENTER);
			GradientDrawable normal = new GradientDrawable();
			normal.setColor(item.backgroundColor);
			normal.setStroke(strokeWidth, strokeColor);
			normal.setCornerRadius(cornerRadius);

			GradientDrawable select = new GradientDrawable();
			select.setColor(checkedColor);
			// The selected shape has no stroke, so the border disappears while a chip is pressed
			// or checked.
			select.setCornerRadius(cornerRadius);

			StateListDrawable stateListDrawable = new StateListDrawable();
			// StateListDrawable uses the first entry that matches, so the pressed and checked
			// entries must come before the empty catch-all.
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, select);
			stateListDrawable.addState(new int[]{android.R.attr.state_checked}, select);
			// An empty state set matches every other state, so the normal drawable is shown otherwise.
			stateListDrawable.addState(new int[]{}, normal);
			textView.setBackgroundDrawable(stateListDrawable);

			textView.setClickable(true);

			// Each listener captures its own final copy of the index, so a tap reports that chip's
			// position.
			final int position = i;
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					adapter.onItemClick(position);
				}
			});
			addView(textView);
		}
	}

	/**
	 * Applies only to chips built by the next populateItems.
	 */
	public void setBackgroundColors(final int checkedColor, final int normalBgColor) {
		this.checkedColor = checkedColor;
		this.normalBgColor = normalBgColor;
	}

	public void setSpacing(final int horizontalSpacing, final int verticalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
	}

	public void setStroke(final int strokeWidth, final int strokeColor) {
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// This local shadows the chip padding field; rows start from the view's own padding.
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		for (int i = 0; i < lines.size(); i++) {
			FlowLine line = lines.get(i);
			if (!startWithLeft) {
				// This is added to the view's left padding. For example, a
				// max of 300 with 200 used gives an offset of 50.
				paddingLeft = getPaddingLeft() + (int) ((FlowLine.getMaxWidth(line) - FlowLine.getUsedWidth(line)) / 2f);
			}
			line.layoutItems(paddingLeft, paddingTop);
			// The next row starts below the tallest item of this row plus the vertical spacing.
			paddingTop += FlowLine.getLineHeight(line) + verticalSpacing;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Rows are rebuilt on every measure, so onLayout always uses the rows from the latest
		// measure pass.
		lines.clear();
		currentLine = null;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Example: a width of 1080 with 20px padding on each side leaves 1040 for chips.
		int targetWidth = widthSize - getPaddingLeft() - getPaddingRight();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);

			// GONE children join no row, so onLayout never positions them.
			if (child.getVisibility() != View.GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);

				// A new row accepts any first child, so a chip wider than the row still gets a row
				// of its own.
				if (currentLine == null) {
					currentLine = new FlowLine(targetWidth, horizontalSpacing);
					lines.add(currentLine);
					currentLine.addItem(child);
				} else {
					if (currentLine.canFit(child)) {
						currentLine.addItem(child);
					} else {
						currentLine = new FlowLine(targetWidth, horizontalSpacing);
						lines.add(currentLine);
						currentLine.addItem(child);
					}
				}
			}
		}

		// Row heights are added with spacing only between rows. Example: rows of 40 and 50,
		// spacing 16 and no padding give 106.
		float targetHeight = 0;
		for (int i = 0; i < lines.size(); i++) {
			targetHeight += FlowLine.getLineHeight(lines.get(i));
			if (i != 0) {
				targetHeight += verticalSpacing;
			}
		}

		targetHeight += getPaddingTop() + getPaddingBottom();
		// The width is always the spec size, whatever the mode, so wrap_content still takes all
		// the width offered.
		setMeasuredDimension(widthSize, (int) (targetHeight + 0.5f));
	}

	public void setAdapter(FlowAdapter adapter) {
		this.adapter = adapter;
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	@Override
	public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
	}

	public void setStartWithLeft(boolean startWithLeft) {
		this.startWithLeft = startWithLeft;
	}

	public void setWidthAvg(boolean widthAvg) {
		this.widthAverage = widthAvg;
	}

	/**
	 * 每一行是一组
	 *
	 */
	class FlowLine {
		/**
		 * Views are kept in the order added; the order sets their left-to-right placement.
		 */
		private List<View> views = new ArrayList<View>();
		private float maxWidth;
		private float usedWidth;
		private float lineHeight;
		private float horizontalSpacing;
		private float reservedE, reservedF, reservedG, reservedH;

		public FlowLine(int maxWidth, int horizontalSpacing) {
			this.maxWidth = maxWidth;
			this.horizontalSpacing = horizontalSpacing;
		}

		/**
		 * The first child's width is capped at maxWidth, so an oversized chip counts as a full
		 * row. Each later child adds its width plus one spacing. lineHeight tracks the tallest
		 * child.
		 */
		public void addItem(View child) {
			int count = views.size();
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			if (count == 0) {
				if (childWidth > maxWidth) {
					usedWidth = maxWidth;
				} else {
					usedWidth = childWidth;
				}
				lineHeight = childHeight;
			} else {
				usedWidth = usedWidth + childWidth + horizontalSpacing;
				if (lineHeight < childHeight) {
					lineHeight = childHeight;
				}
			}

			views.add(child);
		}

		/**
		 * Example: maxWidth 300, used 200, spacing 10. A 90px child fits because 300 is not
		 * greater than 300; a 91px child does not.
		 */
		public boolean canFit(View child) {
			if (views.size() == 0) {
				return true;
			}
			int childWidth = child.getMeasuredWidth();
			if (usedWidth + horizontalSpacing + childWidth > maxWidth) {
				return false;
			}
			return true;
		}

		public void layoutItems(int left, int top) {
			int leftStart = left;
			int childCount = views.size();
			float itemWidthHorizontalAppend = 0;
			// Rows are created together with their first child, so childCount is never 0 here.
			// Example: 300 wide with 240 used over 3 chips adds 20 to each.
			if (maxWidth > usedWidth) {
				itemWidthHorizontalAppend = (maxWidth - usedWidth) / childCount;
			}
			if (!widthAverage) {
				itemWidthHorizontalAppend = 0;
			}
			for (int i = 0; i < childCount; i++) {
				View child = views.get(i);

				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();

				if (itemWidthHorizontalAppend != 0) {
					// Re-measures exactly at the widened size, rounded, keeping the height, so the
					// new width is what gets laid out.
					int heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
					int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (childWidth+itemWidthHorizontalAppend+0.5f), MeasureSpec.EXACTLY);
					child.measure(widthMeasureSpec, heightMeasureSpec);
					childWidth = child.getMeasuredWidth();
					childHeight = child.getMeasuredHeight();
				}

				// Centres the child vertically. Example: row height 50 with a 40px child gives an
				// offset of 5.
				int topOffset = (int) ((lineHeight - childHeight) / 2f + 0.5f);
				View itemView = views.get(i);
				itemView.layout(leftStart, top + topOffset, leftStart + childWidth, top + topOffset + childHeight);
				leftStart += childWidth + horizontalSpacing;
			}
		}

		static float getLineHeight(FlowLine line) {
			return line.lineHeight;
		}

		static float getMaxWidth(FlowLine line) {
			return line.maxWidth;
		}

		static float getUsedWidth(FlowLine line) {
			return line.usedWidth;
		}
	}

	/**
	 * getCount and getItem are read on each populateItems; onItemClick receives the tapped chip's
	 * index.
	 */
	public static interface FlowAdapter {
		int getCount();

		public FlowItem getItem(int position);

		void onItemClick(int position);
	}

	public static class FlowItem {
		public String text;
		public int textColor;
		public int backgroundColor;
	}
}
