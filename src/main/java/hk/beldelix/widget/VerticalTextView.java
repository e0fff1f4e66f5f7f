/*
 * Draws a single string turned 90 degrees: reading upward by default, or downward when reversed.
 * onMeasure lays the text out in a throwaway TextView with the same padding, size and typeface. It
 * swaps that size to get the view's width and height, and derives a baseline offset from the glyph
 * bounds. onDraw moves the origin to that baseline and the middle of the view's height, rotates,
 * and draws the text centred there. Setters update the paint or stored settings, then request a
 * new layout and/or redraw.
 */
package hk.beldelix.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class VerticalTextView extends View {

    private TextPaint textPaint;

    /**
     * Filled in onMeasure by getTextBounds. Its height sets the baseline and the offset used when
     * reversed.
     */
    private Rect textBounds;

    private String text = "";

    /**
     * Kept apart from the paint so that it can be handed to measureView in pixels.
     */
    private int textSize = 0;

    //在画布旋转后，定义基线
    private int baseline = 0;

    //文字测量时，（放弃FontMetrics)，将文字放入TextView
    private TextView measureView;

    //文字测量后，输出的宽度和高度
    private int measuredWidth;
    /**
     * The text's horizontal extent, measuredWidth, becomes the view's height. Its line height,
     * measuredHeight, becomes the view's width.
     */
    private int measuredHeight;

    //文字内边距
    private int paddingLeft = 0;
    /**
     * setPadding stores into these fields instead of calling super, so they only shape
     * measureView's size.
     */
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Pixel size, since Paint.setTextSize works in pixels.
     */
    private final int DEFAULT_TEXT_SIZE = 30;

    private boolean reversed;

    //构造字体对象
    private Typeface typeface = null;

    public VerticalTextView(Context context) {
        super(context);
        initPaint();
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private final void initPaint() {
        textBounds = new Rect();

        // 初始化 TextPaint
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // CENTER alignment makes drawText at x = 0 centre the string on the origin, which onDraw
        // places at the middle of the view's height.
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaint.setTextSize(DEFAULT_TEXT_SIZE);
        textSize = DEFAULT_TEXT_SIZE;
    }

    // 设置文字是否反向旋转（顺时针90度）
    public void setReversed(boolean isReversed) {
        reversed = isReversed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Empty text draws nothing.
        if (!text.isEmpty()){

            // 平移到基线位置并在竖直方向居中
            canvas.translate(baseline, measuredWidth/2f);
            float degrees = -90;
            float textY;
            if (reversed) {
                degrees = 90;
                // Example: measuredHeight 40 and bounds height 21 give baseline 10 + 20 = 30. At
                // -90 the glyphs span x 9..30. At 90, textY 21 puts the baseline at x 9 and the
                // glyphs again span 9..30.
                textY = textBounds.height();
            } else {
                textY = 0;
            }
            canvas.rotate(degrees);

            canvas.drawText(text, 0, textY, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //测量出错时直接使用传入的测量规格
        try {
            // 测量文字边界
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            measureView = new TextView(getContext());

            // 设置文字内边距
            measureView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            // 设置文字属性
            measureView.setText(text);
            measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            measureView.setTypeface(typeface);

            // 测量文字宽度和高度
            measureView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            measuredHeight = measureView.getMeasuredHeight();
            measuredWidth = measureView.getMeasuredWidth();

            // 计算基线
            baseline = (int)( textBounds.height()/2 + measuredHeight/2 );

            // 设置测量的宽度和高度
            setMeasuredDimension(measuredHeight, measuredWidth);

        } catch (Exception ex) {
            // 捕获异常
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // 设置所有方向的内边距
    public void setPadding(int padding) {
        // Shorthand for equal padding, routed through the four-value override below.
        setPadding(padding, padding, padding, padding);
    }

    // 设置文字内容
    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    // 设置文字是否加粗
    public void setTextBold(boolean isBold) {
        // Only true is acted on; false leaves the paint's fake-bold flag as it was.
        if (isBold) {
            textPaint.setFakeBoldText(true);
            invalidate();
        }
    }

    // 设置文字颜色
    public void setTextColor(int color) {
        // Colour does not change size, so only a redraw is requested.
        textPaint.setColor(color);
        invalidate();
    }

    // 设置文字大小
    public void setTextSize(int size) {
        // Size changes the measured bounds, so a new layout is needed as well as a redraw.
        textSize = size;
        textPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    // 设置文字字体
    // 这里传入Typeface，可以直接应用assets中的文件
    public void setTypeFace(Typeface tf) {
        // The typeface goes to the paint for drawing and, through the field, to measureView for
        // measuring.
        typeface = tf;
        textPaint.setTypeface(tf);
        requestLayout();
        invalidate();
    }

    // 设置文字的内边距
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Only stored here; onMeasure applies them to measureView, which changes the view's size.
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        requestLayout();
        invalidate();
    }
}
