/*
 * Draws a text view with its left compound drawable and its text shifted horizontally as one block
 * toward the centre, by translating the canvas before the normal drawing runs.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableLeftCenterTextView extends TextView {
    public DrawableLeftCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableLeftCenterTextView(Context context,
                                      AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawableLeftCenterTextView(Context context) {
        super(context);
    }

    /**
     * With a width of 300, text measuring 100, a 40-wide drawable and a padding of 10, the block
     * is 150 wide and the canvas moves (300-150)/2-20 = 55 pixels right. Without a left drawable
     * nothing is shifted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawable = drawables[0];
            if (drawable != null) {
                final String text = getText().toString();
                final Paint tp = getPaint();
                final float textWidth = tp.measureText(text);
                final int drawablePadding = getCompoundDrawablePadding();
                final int drawableWidth = drawable.getIntrinsicWidth();
                final float bodyWidth = textWidth + drawableWidth + drawablePadding;
                canvas.translate((getWidth() - bodyWidth) / 2 - 20, 0);
            }
        }
        super.onDraw(canvas);
    }
}
