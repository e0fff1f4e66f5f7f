/*
 * Drives an ImageView in ScaleType.MATRIX with three matrices. baseMatrix fits the drawable into
 * the view, suppMatrix holds the user's zoom and pan, and apply() combines base then supp into
 * drawMatrix and sets it on the view. The constructor registers the attacher as the view's touch
 * and layout listener. Every touch goes to both the scale and gesture detectors, and a size change
 * or a new drawable calls update(), which resets both matrices. getScale reads suppMatrix only, so
 * 1 means the fitted size.
 */
package hk.calberio.kdg.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Gives an ImageView pinch zoom, drag, double-tap zoom and single-tap callbacks. The image is
 * first fitted to the view's centre; zoom stays between 1x and 3x of that fit.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private static final float MAX_SCALE = 3f;
    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale();
                // Clamps each step so the total scale stays within 1 to 3: at scale 2.5 a pinch
                // factor of 1.5 becomes 3 / 2.5 = 1.2, and at 1.0 a factor of 0.8 becomes 1.
                factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Acts as a toggle: any zoom above the fit returns to it, otherwise the image
                // doubles around the tap point.
                if (getScale() > 1f) suppMatrix.reset();
                else suppMatrix.postScale(2f, 2f, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At the fit size a drag is not consumed. When zoomed, the image follows the
                // finger; the distances are negated because onScroll reports old minus new
                // position.
                if (getScale() <= 1f) return false;
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // Reading only the x scale works because every postScale here is uniform and nothing
        // rotates the matrix.
        return values[Matrix.MSCALE_X];
    }

    /** Fits the current drawable to the view's centre and drops any zoom. */
    public void update() {
        Drawable d = imageView.getDrawable();
        baseMatrix.reset();
        suppMatrix.reset();
        int vw = imageView.getWidth(), vh = imageView.getHeight();
        // With no drawable or before the first layout (size 0), baseMatrix stays identity and the
        // image is drawn at its intrinsic size until onLayoutChange calls update again.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, the parent is asked not to intercept the touch stream, so drags pan the
        // image; at the fit size the parent may take them.
        if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        // Always consumes the touch so both detectors see the whole gesture, including the
        // ACTION_UP that taps need.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        // Only a real size change refits and drops the zoom; a layout pass that just moves the
        // view keeps it.
        if (r - l != or - ol || b - t != ob - ot) update();
    }
}
