/*
 * Draws a 3 by 3 grid of circles and records a pattern as the string of cell indices the finger
 * passes over, in order. A touch down on a cell starts the pattern, and each move adds the first
 * cell within reach that is not yet used. Lifting the finger either reports the pattern or, for
 * fewer than four cells, shows the error colours and clears after 300 ms. onSizeChanged must run
 * before touches, since it fills the cell centres that touch handling and line drawing use. A
 * completed pattern stays on screen until reset is called.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import hk.calberio.kdg.R;

import java.util.ArrayList;

public class GestureLockView extends View {

    /**
     * These fields hold colour resource ids, resolved in onDraw; showError and reset swap only the
     * selected ones.
     */
    private int unselectedInnerColor = R.color.transparent;
    private int selectedInnerColor = R.color.gesture_select_color;
    private int unselectedOuterColor = R.color.white;
    private int selectedOuterColor = R.color.white;
    private int unselectedRingColor = R.color.gesture_stoke_color;
    private int selectedRingColor = R.color.gesture_select_color;
    private int lineColor = R.color.gesture_select_color;

    private Paint paint = new Paint();
    private RectF bounds;
    private boolean enabled = true;
    /**
     * selectedCells and pattern grow together, one entry per chosen cell, which onDraw relies on
     * when it indexes selectedCells by position in pattern.
     */
    private ArrayList<Point> cellPoints, selectedCells = new ArrayList<>();


    //innr circle radius
    private int innerRadius;

    //outer circle radius
    private int outerRadius;

    //line stroke width
    private int lineStrokeWidth;

    //outer ring stroke width
    private int ringStrokeWidth;

    private int cellSize;
    private int viewWidth;
    private int viewHeight;

    //end point of the trailing line
    private float lastX = -1f;
    /**
     * -1 means no move has been seen since reset, and onDraw then leaves out the trailing segment.
     */
    private float lastY = -1f;

    private float touchX, touchY;
    //indices of the selected cells
    private String pattern = "";
    private GestureLockListener listener;
    private boolean touchActive = false;
    private boolean hapticEnabled = true;

    private float dpToPx(Context context, float px) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.getResources().getDisplayMetrics());
    }

    /**
     * Ignored unless a down started on a cell. Only the first cell within outerRadius is examined,
     * and if it is already in the pattern nothing is added; pattern.contains works because every
     * index is a single digit from 0 to 8. The touch point becomes the trailing line's end even
     * when no cell is hit.
     */
    private void handleMove(MotionEvent ev) {
        if (touchActive) {
            touchX = ev.getX();
            touchY = ev.getY();

            for (int i = 0; i < 9; ++i) {
                Point cell = cellPoints.get(i);
                if (cell.isNear(touchX, touchY, outerRadius)) {
                    if (!pattern.contains(i + "")) {
                        selectedCells.add(cell);
                        if (hapticEnabled) {
                            performHapticFeedback(1, 3);
                        }
                        pattern += i;
                        invalidate();
                    }
                    break;
                }
            }

            lastX = touchX;
            lastY = touchY;
            invalidate();
        }
    }

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    /**
     * The larger sizes set here are overwritten at once by useSmallSizes, so 12, 22, 10 and 2 dp
     * are what a new view uses.
     */
    private void initSizes() {
        this.cellPoints = new ArrayList();
        this.innerRadius = (int) this.dpToPx(this.getContext(), 18);
        this.outerRadius = (int) this.dpToPx(this.getContext(), 30);
        this.lineStrokeWidth = (int) this.dpToPx(this.getContext(), 12);
        this.ringStrokeWidth = (int) this.dpToPx(this.getContext(), 2);
        this.useSmallSizes();
    }

    /**
     * Restores the normal selected colours after showError and clears the pattern, trail and touch
     * flag, so the next down can start a new pattern.
     */
    public void reset() {
        this.selectedInnerColor = R.color.gesture_select_color;
        this.selectedOuterColor = R.color.white;
        this.selectedRingColor = R.color.gesture_select_color;
        this.lineColor = R.color.gesture_select_color;
        this.lastX = lastY = -1.0F;
        this.selectedCells.clear();
        this.pattern = "";
        this.touchActive = false;
        this.invalidate();
    }

    /**
     * At density 3 this gives an inner radius of 36 px and an outer radius, which is also the hit
     * distance, of 66 px.
     */
    public void useSmallSizes() {
        this.innerRadius = (int) this.dpToPx(getContext(), 12);
        this.outerRadius = (int) this.dpToPx(getContext(), 22);
        this.lineStrokeWidth = (int) this.dpToPx(getContext(), 10);
        this.ringStrokeWidth = (int) this.dpToPx(getContext(), 2);
        this.invalidate();
    }

    /**
     * The error colours stay for 300 ms, then reset clears the grid.
     */
    public void showError() {
        this.selectedInnerColor = R.color.gestere_error_color;
        this.selectedOuterColor = R.color.white;
        this.selectedRingColor = R.color.gestere_error_color;
        this.lineColor = R.color.gestere_error_color;
        this.invalidate();
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        }, 300L);
    }

    /**
     * Cell centres use the same formula as onSizeChanged: with a 600 px width, cellSize is 200, so
     * cell 5 sits in column 2, row 1, at (500, 300). onCellSelected fires for each selected cell
     * on every redraw, not once per selection.
     */
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        for (int i = 0; i < 9; i++) {
            paint = new Paint();
            int centerX = (i % 3) * cellSize + (cellSize / 2);
            int centerY = (i / 3) * cellSize + (cellSize / 2);

            if (pattern.contains(i + "")) {
                paint.setColor(getResources().getColor(selectedOuterColor));
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                paint.setColor(getResources().getColor(selectedRingColor));
                paint.setStrokeWidth(ringStrokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(selectedInnerColor));
                canvas.drawCircle(centerX, centerY, innerRadius, paint);
                if (listener != null)
                    listener.onCellSelected(i);
            } else {
                paint.setColor(getResources().getColor(unselectedOuterColor));
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                paint.setColor(getResources().getColor(unselectedRingColor));
                paint.setStrokeWidth(ringStrokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                // The paint is still in stroke style here, so the unselected inner circle is drawn
                // as an outline.
                paint.setColor(getResources().getColor(unselectedInnerColor));
                canvas.drawCircle(centerX, centerY, innerRadius, paint);
            }
        }

        //线
        if (pattern.length() > 0) {
            paint = new Paint();
            paint.setStrokeWidth(lineStrokeWidth);
            paint.setColor(getResources().getColor(lineColor));
            // Each selected cell is joined to the next one; the last is joined to the finger
            // position once a move has set lastX.
            for (int i = 0; i < pattern.length(); i++) {
                Point startPoint = selectedCells.get(i);
                if (i == pattern.length() - 1) {
                    if (lastX > 0.0F)
                        canvas.drawLine(startPoint.getX(), startPoint.getY(), lastX, lastY, paint);
                } else {
                    Point endPoint = selectedCells.get(i + 1);
                    canvas.drawLine(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), paint);
                }
            }
        }
    }

    /**
     * Height is the exact height when one is given and the width otherwise, which makes the view
     * square by default.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desierdMode = MeasureSpec.getMode(heightMeasureSpec);
        int desierdH = MeasureSpec.getSize(heightMeasureSpec);
        int desierdW = MeasureSpec.getSize(widthMeasureSpec);
        int stepMeasure;
        stepMeasure = desierdMode == MeasureSpec.EXACTLY ? desierdH : desierdW;
        this.setMeasuredDimension(widthMeasureSpec, stepMeasure);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.bounds = new RectF((float) this.getLeft(), (float) this.getTop(), (float) this.getRight(), (float) this.getBottom());
        this.viewWidth = (int) (this.bounds.right - this.bounds.left);
        this.viewHeight = (int) (this.bounds.bottom - this.bounds.top);
        // Integer division: a 1000 px width gives 333 px cells with centres at 166, 499 and 832.
        this.cellSize = this.viewWidth / 3;

        // drop the cell centres of a previous size
        this.cellPoints.clear();
        for (int i = 0; i < 9; ++i) {
            int x = i % 3 * this.cellSize + this.cellSize / 2;
            int y = i / 3 * this.cellSize + this.cellSize / 2;
            Point p = new Point((float) x, (float) y);
            this.cellPoints.add(p);
        }

    }


    /**
     * The action codes are the MotionEvent values: 0 down, 2 move, 1 up, 3 cancel. A down starts
     * tracking only on a cell while the pattern is empty, but onStart fires on every down.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.enabled && this.isEnabled()) {
            switch (ev.getAction()) {
                case 0:
                    this.touchX = ev.getX();
                    this.touchY = ev.getY();

                    for (int i = 0; i < 9; ++i) {
                        Point currentCell = this.cellPoints.get(i);
                        if (currentCell.isNear(this.touchX, this.touchY, (float) this.outerRadius)) {
                            if (this.pattern.length() == 0) {
                                if (this.hapticEnabled) {
                                    this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, 3);
                                }

                                this.touchActive = true;
                                this.selectedCells.add(currentCell);
                                this.pattern += i;
                                this.invalidate();
                            }
                            break;
                        }
                    }
                    if (this.listener != null) {
                        this.listener.onStart();
                    }
                    return true;
                case 2:
                    this.handleMove(ev);
                    return true;
                case 1:
                case 3:
                    // Fewer than four cells counts as an error and is cleared by showError; a
                    // longer pattern is reported and stays drawn.
                    this.touchActive = false;
                    if (this.pattern.length() > 0) {
                        if (this.pattern.length() < 4) {
                            this.showError();
                            if (this.listener != null) {
                                this.listener.onError();
                            }
                            return true;
                        }

                        if (this.listener != null) {
                            this.listener.onPatternComplete(this.pattern);
                        }
                    }
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    public void setGestureLockListener(GestureLockView.GestureLockListener listener) {
        this.listener = listener;
    }

    public void setmEnableHapticFeedback(boolean enableHapticFeedback) {
        this.hapticEnabled = enableHapticFeedback;
    }

    public interface GestureLockListener {
        public void onStart();

        public void onPatternComplete(String pattern);

        public void onCellSelected(int index);

        public void onError();
    }

    /**
     * isNear tests a square, not a circle: a cell at (100, 100) with radius 66 accepts a touch at
     * (150, 150), about 71 px away.
     */
    private class Point {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public boolean isNear(float touchX, float touchY, float radius) {
            return Math.abs(touchX - this.x) < radius && Math.abs(touchY - this.y) < radius;
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
