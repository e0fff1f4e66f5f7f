/*
 * Paints a scan guide over the preview in onDraw: four translucent black bands around a centred
 * square two thirds of the shorter side, then eight green bars forming L-shaped corner marks.
 */
package hk.galtevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a dimmed frame around a centred square where the code is to be
 * held, with a corner-marked border.
 */
public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Redraws the frame, for example when scanning starts again. */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // Example: on a 1080 by 1920 view, side is 720, left 180, top 600, right 900 and bottom
        // 1320.
        int side = Math.min(width, height) * 2 / 3;
        int left = (width - side) / 2, top = (height - side) / 2, right = left + side, bottom = top + side;
        paint.setStyle(Paint.Style.FILL);
        // Alpha 0x60 is 96 of 255, about 38 percent black. The four bands cover everything but the
        // square, leaving it clear.
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        paint.setColor(Color.GREEN);
        // Corner arms are a tenth of the side (72 px in that example) and 6 px thick, in raw
        // pixels rather than dp.
        int corner = side / 10, thick = 6;
        canvas.drawRect(left, top, left + corner, top + thick, paint);
        canvas.drawRect(left, top, left + thick, top + corner, paint);
        canvas.drawRect(right - corner, top, right, top + thick, paint);
        canvas.drawRect(right - thick, top, right, top + corner, paint);
        canvas.drawRect(left, bottom - thick, left + corner, bottom, paint);
        canvas.drawRect(left, bottom - corner, left + thick, bottom, paint);
        canvas.drawRect(right - corner, bottom - thick, right, bottom, paint);
        canvas.drawRect(right - thick, bottom - corner, right, bottom, paint);
    }
}
