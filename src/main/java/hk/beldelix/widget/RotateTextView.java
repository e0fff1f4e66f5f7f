/*
 * Draws an ordinary TextView's content turned about the view's centre by a settable angle, -90
 * degrees unless setRotate changes it. Only the canvas is rotated, so layout still uses the
 * unrotated width and height.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {
    public RotateTextView(Context context) {
        super(context);
    }

    /**
     * 旋转的角度
     */
    int rotation = -90;

    @Override
    protected void onDraw(Canvas canvas) {
        // 旋转画布，旋转角度，旋转的中心坐标
        canvas.rotate(rotation, getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        super.onDraw(canvas);
    }

    /**
     * 提供一个方法供外部调用，设置旋转的角度
     */
    public void setRotate(int rotate) {
        // Doesn't invalidate, so the new angle appears only on the next redraw.
        rotation = rotate;
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
