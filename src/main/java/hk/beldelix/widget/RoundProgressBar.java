/*
 * Draws a progress ring: the full circle in one colour, then the progress arc over it. Both share
 * one stroke paint whose colour is switched before each draw, and each setter calls invalidate to
 * repaint.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * A ring: the whole circle in the circle colour, and an arc clockwise from the top for the
 * progress (0-100) in the progress colour.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int cricleColor = Color.LTGRAY;
    private int cricleProgressColor = Color.BLUE;
    private int progress;
    private final float ringWidth;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = DensityUtils.dpToPx(context, 3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
    }

    public void setCricleColor(int color) {
        cricleColor = color;
        invalidate();
    }

    public void setCricleProgressColor(int color) {
        cricleProgressColor = color;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped into 0 to 100, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringWidth / 2;
        float size = Math.min(getWidth(), getHeight());
        // A stroke straddles its path, so insetting by half the width keeps the ring inside the
        // square of the smaller side; a 6 px ring in 100 px gives an oval from 3 to 97.
        oval.set(half, half, size - half, size - half);
        paint.setColor(cricleColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(cricleProgressColor);
        // Angles start at three o'clock, so -90 is the top; progress 25 sweeps 90 degrees, from
        // top to right.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
