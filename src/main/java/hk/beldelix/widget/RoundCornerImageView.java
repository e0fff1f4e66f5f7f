/*
 * Displays an image with any chosen set of its four corners cut to an arc. onDraw renders the
 * normal ImageView content into an offscreen ARGB bitmap the size of the view. For each enabled
 * corner, it fills the area between the corner point and the arc with a DST_OUT paint, which
 * clears those pixels. It then copies the bitmap onto the real canvas. The corner flags and radius
 * come from the setters and are read on the next draw.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 任意角，任意方向圆角的ImageView，可设定不同方向的圆角
 *
 */

public class RoundCornerImageView extends ImageView {

    private Paint bitmapPaint;
    private Paint cornerPaint;

    /**
     * Radii in pixels. Both start at 10, and setRounds always sets them together, so each arc is a
     * quarter circle.
     */
    private int radiusX = 10;
    private int radiusY = 10;
    /**
     * All four flags start false, so no corner is cut until a setter enables it.
     */
    private boolean rightUp;
    private boolean rightDown;
    private boolean leftUp;
    private boolean leftDown;

    public RoundCornerImageView(Context context) {
        super(context);
        initPaints();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        //设置背景和图片的混合模式
        cornerPaint = new Paint();//for rounded corner ―― a eraser paint
        // With DST_OUT, the destination is kept only where the source is transparent. This opaque
        // fill therefore removes the image pixels it covers, and its colour never shows.
        cornerPaint.setColor(0xFFFFFFFF);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        bitmapPaint = new Paint();//for not rounded corner region ―― use canvas draw method
        // With no transfer mode, the finished bitmap is drawn with normal source-over blending.
        bitmapPaint.setXfermode(null);//no effect
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * 画左上圆角
     *
     * @param canvas
     */
    private void drawLeftUpCorner(Canvas canvas) {
        // The path encloses the corner square outside the arc: from (0, r) to the corner (0,0),
        // across to (r,0), then along the arc back to (0, r). With radius 10, the arc's box is
        // (0,0)-(20,20).
        Path cornerPath = new Path();

        //第一步：移动起点
        cornerPath.moveTo(0, radiusY);

        //第二步：画左竖线
        cornerPath.lineTo(0, 0);
        //第三步：画横线
        cornerPath.lineTo(radiusX, 0);

        //arcTo是连续画，适合在已有的Path的基础上画
        RectF oval = new RectF(0, 0, radiusX * 2, radiusY * 2);//椭圆的外接矩形
        cornerPath.arcTo(oval, -90, -90);//起始角-90度，逆时针扫过90度
        cornerPath.close();

        canvas.drawPath(cornerPath, cornerPaint);
    }

    private void drawLeftDownCorner(Canvas canvas) {
        Path cornerPath = new Path();

        //第一步：移动起点
        cornerPath.moveTo(0, getHeight() - radiusY);

        //第二步：画左竖线
        cornerPath.lineTo(0, getHeight());
        //第三步：画横线
        cornerPath.lineTo(radiusX, getHeight());

        // Arc centre is (radiusX, height - radiusY). Starting at 90 degrees and sweeping +90 runs
        // from (radiusX, height) to (0, height - radiusY), closing the bottom-left region.
        RectF oval = new RectF(0, getHeight() - 2 * radiusY, 0 + 2 * radiusX, getHeight());
        cornerPath.arcTo(oval, 90, 90);
        cornerPath.close();
        canvas.drawPath(cornerPath, cornerPaint);
    }

    private void drawRightUpCorner(Canvas canvas) {
        Path cornerPath = new Path();

        //第一步：移动起点
        cornerPath.moveTo(getWidth(), radiusY);

        //第二步：画右竖线
        cornerPath.lineTo(getWidth(), 0);
        //第三步：画横线
        cornerPath.lineTo(getWidth() - radiusX, 0);

        RectF oval = new RectF(getWidth() - 2 * radiusX, 0, 0 + getWidth(), 2 * radiusY + 0);
        // Starting at -90 (top of the ellipse) and sweeping to 0 runs from (width - radiusX, 0) to
        // (width, radiusY).
        cornerPath.arcTo(oval, -90, 90);
        cornerPath.close();
        canvas.drawPath(cornerPath, cornerPaint);
    }

    private void drawRightDownCorner(Canvas canvas) {
        Path cornerPath = new Path();

        //第一步：移动起点
        cornerPath.moveTo(getWidth() - radiusX, getHeight());

        //第二步：画横线
        cornerPath.lineTo(getWidth(), getHeight());
        //第三步：画右竖线
        cornerPath.lineTo(getWidth(), getHeight() - radiusY);

        RectF oval = new RectF(getWidth() - 2 * radiusX, getHeight() - 2 * radiusY, getWidth(), getHeight());
        // Sweeping from 0 to 90 runs from (width, height - radiusY) to (width - radiusX, height),
        // matching the path's start point.
        cornerPath.arcTo(oval, 0, 90);
        cornerPath.close();
        canvas.drawPath(cornerPath, cornerPaint);
    }

    /**
     * A new bitmap is allocated on every draw. Bitmap.createBitmap throws if the view's width or
     * height is zero.
     */
    @Override
    public void onDraw(Canvas canvas) {
        //生成一张全透明的位图图
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        //以全透明的位图生成一张画布
        Canvas cornerCanvas = new Canvas(bmp);

        // The image is drawn offscreen so that the erasing removes only image pixels, not whatever
        // is already on the real canvas beneath the view.
        super.onDraw(cornerCanvas);

        if (leftUp) drawLeftUpCorner(cornerCanvas);

        if (rightUp) drawRightUpCorner(cornerCanvas);

        if (leftDown) drawLeftDownCorner(cornerCanvas);

        if (rightDown) drawRightDownCorner(cornerCanvas);

        canvas.drawBitmap(bmp, 0, 0, bitmapPaint);
        // The bitmap is freed after each draw, because the next draw allocates its own.
        bmp.recycle();
    }

    /**
     * 设置四个方向的圆角状态
     *
     * @param bEnable true:圆角 false:直角
     */
    public void setAllRounds(boolean bEnable) {
        // Applies one value to all four corners by delegating to the single-corner setters.
        setLeftUp(bEnable);
        setRightUp(bEnable);
        setLeftDown(bEnable);
        setRightDown(bEnable);
    }

    /**
     * 设置左下角是否圆角
     *
     * @param leftdown
     */
    public void setLeftDown(boolean leftdown) {
        leftDown = leftdown;
    }

    /**
     * 设置左上角是否圆角
     *
     * @param leftup
     */
    public void setLeftUp(boolean leftup) {
        leftUp = leftup;
    }

    /**
     * 设置右下角是否圆角
     *
     * @param rightdown
     */
    public void setRightDown(boolean rightdown) {
        rightDown = rightdown;
    }

    /**
     * 设置右上角是否圆角
     *
     * @param rightup
     */
    public void setRightUp(boolean rightup) {
        rightUp = rightup;
    }

    /**
     * 设置圆角的半径
     *
     * @param radius
     */
    public void setRounds(int radius) {
        // Changes take effect only when the view next redraws, since no invalidate is called here.
        radiusX = radius;
        radiusY = radius;
    }
}
