/*
 * Lets the user drag and pinch an image under a fixed hexagonal mask, then renders the masked area
 * as a bitmap. A setter stores the drawable and output size and flags a relayout. onDraw then fits
 * the image inside the view, builds the mask path and the centered output rectangle, and darkens
 * everything outside the mask. Touch events move or resize cropRect, which fitImageBounds copies
 * into the drawable bounds on each draw. getCropImage depends on the mask and output rectangle
 * that onDraw builds, so the view must have drawn an image first.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
	public final static int SHAPE_HEXAGON = 0;
	protected Context context;
	protected Drawable drawable;
	protected Rect fitRect = new Rect(); // image bounds fitted inside the view
	protected Rect cropRect = new Rect(); // current image drawn edges
	protected float aspectRatio = 0; // intrinsic aspect ratio of the drawable
	private float touchX = 0;
	private float touchY = 0;
	private float firstTouchX = 0;
	private float firstTouchY = 0;
	private float secondTouchX = 0;
	private float secondTouchY = 0;
	protected int radius;
	protected int outputWidth;
	protected int outputHeight;
	protected Rect outputRect;
	protected final float maxScale = 5.0f;
	protected final float minScale = 0.333333f;
	private final int STATE_SINGLE = 1;
	private final int STATE_MULTI_DOWN = 2;
	private final int STATE_MULTI_MOVE = 3;
	/**
	 * Pinch tracking: two-pointer events step the state from STATE_SINGLE to MULTI_DOWN, where
	 * pointer positions are recorded, then to MULTI_MOVE, where scaling happens.
	 */
	private int touchState = STATE_SINGLE;
	protected boolean needsLayout = true;
	private int shape;
	private Path clipPath;

	public CropImageView(Context context) {
		super(context);
		initView(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		try {
			// Makes the view draw through a software layer, so the path clipping in onDraw runs on
			// a software canvas.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs when a finger lifts. It lets the image slide out of view until its far edge meets the
	 * view edge and then stops it: left is held between -width and the view width, and top between
	 * -height and the view height. For example, an 800 px wide image with left at -900 is moved to
	 * -800.
	 */
	protected void keepInBounds() {
		int left = cropRect.left;
		int top = cropRect.top;

		boolean moved = false;

		if (cropRect.left < -cropRect.width()) {
			left = -cropRect.width();
			moved = true;
		}
		if (cropRect.top < -cropRect.height()) {
			top = -cropRect.height();
			moved = true;
		}
		if (cropRect.left > getWidth()) {
			left = getWidth();
			moved = true;
		}
		if (cropRect.top > getHeight()) {
			top = getHeight();
			moved = true;
		}

		cropRect.offsetTo(left, top);

		if (moved) invalidate();
	}

	/**
	 * Fits the drawable once per new image. The side that would overflow is set to the view's
	 * size, the other side follows the aspect ratio, and the result is centered. For example, a
	 * 2000x1000 image (ratio 2.0) in a 1080x1920 view (0.5625) gets width 1080, height 540 and top
	 * 690. Later calls only copy cropRect into the drawable bounds.
	 */
	protected void fitImageBounds() {
		if (needsLayout) {
			aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
			// This is a float quotient. For example, a 1080x1920 view gives 0.5625 and a 1920x1080
			// view gives 1.777.
			float viewRatio = (float) getWidth() / (float) getHeight();
			int width;
			int height;
			if (aspectRatio > 1) {
				if (aspectRatio > viewRatio) {
					width = getWidth();
					height = (int) (width / aspectRatio);
				} else { // equal or less than
					height = getHeight();
					width = (int) (height * aspectRatio);
				}
			} else {
				if (aspectRatio > viewRatio) {
					width = getWidth();
					height = (int) (width / aspectRatio);
				} else { // equal or less than
					height = getHeight();
					width = (int) (height * aspectRatio);
				}
			}

			int left = (getWidth() - width) / 2;
			int top = (getHeight() - height) / 2;
			fitRect.set(left, top, left + width, top + height); // image inside view
			cropRect.set(fitRect); // initially, show whole image
			needsLayout = false;
		}
		drawable.setBounds(cropRect);
	}

	public void setBitmap(Bitmap bitmap,int radius) {
		drawable = new BitmapDrawable(getResources(), bitmap);
		this.radius = radius;
		// The output is a square as wide as the hexagon's diameter; for example, radius 150 gives
		// 300x300.
		this.outputWidth = radius * 2;
		this.outputHeight = radius * 2;

		needsLayout = true;
		invalidate();
	}

	public void setBitmapSize(Bitmap bitmap,int outputWidth,int outputHeight) {
		drawable = new BitmapDrawable(getResources(), bitmap);
		// The mask radius fits the smaller output side; for example, 400x300 gives a radius of
		// 150.
		this.radius = Math.min(outputWidth, outputHeight) / 2;
		this.outputWidth = outputWidth;
		this.outputHeight = outputHeight;

		needsLayout = true;
		invalidate();
	}

	public void setDrawable(Drawable drawable,int radius) {
		this.drawable = drawable;
		this.radius = radius;
		this.outputWidth = radius * 2;
		this.outputHeight = radius * 2;

		needsLayout = true;
		invalidate();
	}

	public void setDrawableSize(Drawable drawable,int outputWidth,int outputHeight) {
		this.drawable = drawable;
		this.radius = Math.min(outputWidth, outputHeight) / 2;
		this.outputWidth = outputWidth;
		this.outputHeight = outputHeight;

		needsLayout = true;
		invalidate();
	}

	/**
	 * Draws the image into a view-sized bitmap clipped to the mask, then cuts outputRect out of it
	 * using a scale of cropRect width over fitRect width, then resizes the result to the output
	 * size. For example, an image zoomed to twice its fitted width gives a scale of 2, so a
	 * 300x300 outputRect is cut as 600x600 and scaled back to 300x300.
	 */
	public Bitmap getCropImage() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//在剪切前设置抗锯齿
		canvas.clipPath(clipPath,Region.Op.INTERSECT);//设置相交剪切
		// Any part of the mask the image does not cover keeps this fill color in the output.
		canvas.drawColor(Color.parseColor("#B067AA"));
		drawable.draw(canvas);
		drawable.setBounds(cropRect);

		Bitmap bmp = bitmap;
		Matrix matrix = new Matrix();

		float sc = ((float) cropRect.width()) / ((float) fitRect.width());
		matrix.postScale(sc, sc);

		Bitmap croppedBitmap = Bitmap.createBitmap(bmp, outputRect.left, outputRect.top, outputRect.width(), outputRect.height(), matrix, true);
		bmp.recycle();

		bitmap = Bitmap.createScaledBitmap(croppedBitmap,outputWidth ,outputHeight , false);
		croppedBitmap.recycle();
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The mask and the output rectangle are built once, from the view size and radius at the
		// first draw with an image. Later radius changes do not rebuild them.
		if ( drawable == null ) return; // no image set
		if ( clipPath == null && shape == SHAPE_HEXAGON){
			 // Builds a hexagon centered in the view, using the radius set by the last setter
			 // before the first draw.
			 clipPath = new PolygonPath(getWidth() / 2,getHeight() / 2,radius,6).buildPath();
		}
		if ( outputRect == null ) {
			outputRect = new Rect();
			outputRect.left = (getWidth() - outputWidth)/2;
			outputRect.top = (getHeight()-outputHeight)/2;
			outputRect.right = outputRect.left+outputWidth;
			outputRect.bottom = outputRect.top+outputHeight;
		}
		// A drawable with no intrinsic size would make fitImageBounds divide by zero, so drawing
		// stops here.
		if ( drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0 )
			return; // nothing to draw (empty bounds)
		fitImageBounds();
		drawable.draw(canvas);
		canvas.save();
		// DIFFERENCE darkens only what lies outside the hexagon. Save and restore drop this clip
		// so it does not carry over to later drawing.
		canvas.clipPath(clipPath,Region.Op.DIFFERENCE);//设置差集剪切
		canvas.drawColor(Color.parseColor("#a0000000"));
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The state moves one step per two-pointer event, so the first such event only records
		// positions and scaling begins on the next one.
		if ( event.getPointerCount() > 1 ){
			if ( touchState == STATE_SINGLE ){
				touchState = STATE_MULTI_DOWN;
				firstTouchX = event.getX(0);
				firstTouchY = event.getY(0);
				secondTouchX = event.getX(1);
				secondTouchY = event.getY(1);
			}else if ( touchState == STATE_MULTI_DOWN ){
				touchState = STATE_MULTI_MOVE;
			}
		}else {
			// Going back to one pointer restarts the drag from the current position, so the image
			// does not jump by the distance moved during the pinch.
			if ( touchState == STATE_MULTI_DOWN || touchState == STATE_MULTI_MOVE ){
				firstTouchX = 0;
				firstTouchY = 0;
				secondTouchX = 0;
				secondTouchY = 0;
				touchX = event.getX();
				touchY = event.getY();
			}
			touchState = STATE_SINGLE;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				touchX = event.getX();
				touchY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				if ( touchState == STATE_MULTI_MOVE) {
					float newFirstTouchX = event.getX(0);
					float newFirstTouchY = event.getY(0);
					float newSecondTouchX = event.getX(1);
					float newSecondTouchY = event.getY(1);

					float oldX = Math.abs(secondTouchX - firstTouchX);
					float oldY = Math.abs(secondTouchY - firstTouchY);
					float newX = Math.abs(newSecondTouchX - newFirstTouchX);
					float newY = Math.abs(newSecondTouchY - newFirstTouchY);

					// Scales by the ratio of pointer spread along the axis whose spread changed
					// more. For example, an x spread going from 200 to 300 and a y spread going
					// from 100 to 110 gives a scale of 1.5.
					boolean diffY = Math.abs(newY - oldY) > Math.abs(newX - oldX);
					float scale = diffY ? (newY / oldY) : (newX / oldX);

					int centerX = cropRect.centerX();
					int centerY = cropRect.centerY();
					int width = (int) (cropRect.width() * scale);
					int height = (int) (width / aspectRatio);
					// Width is held between a third of the fitted width and five times it, height
					// follows the aspect ratio, and the rectangle stays on its old center. For
					// example, with a fitted width of 1080, a width of 6000 is 5.55 times, so it
					// becomes 5400.
					float s = ((float) width) / ((float) fitRect.width());
					if ( s >= maxScale ){
						width = (int) (fitRect.width() * maxScale);
						height = (int) (width / aspectRatio);
					}else if ( s <= minScale ){
						width = (int) (fitRect.width() * minScale);
						height = (int) (width / aspectRatio);
					}
					cropRect.set(centerX - width / 2, centerY - height / 2,
							centerX + width / 2, centerY + height / 2);

					invalidate();
					// Stores the new spread so the next move scales relative to this one rather
					// than to the start of the gesture.
					firstTouchX = newFirstTouchX;
					firstTouchY = newFirstTouchY;
					secondTouchX = newSecondTouchX;
					secondTouchY = newSecondTouchY;
					System.out.println("===>>>STATUS_TOUCH_MULTI_TOUCHING");
				} else if ( touchState == STATE_SINGLE) {
					System.out.println("===>>>STATUS_Touch_SINGLE");
					int deltaX = (int) (event.getX() - touchX);
					int deltaY = (int) (event.getY() - touchY);
					touchX = event.getX();
					touchY = event.getY();

					if (deltaX != 0 || deltaY != 0) {
						cropRect.offset(deltaX, deltaY);
						invalidate();
					}
				}
				break;

			case MotionEvent.ACTION_UP :
				// Bounds are corrected only on release, so during a drag the image may leave the
				// view.
				keepInBounds();
				break;
		}
		return true;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	/**
	 * Computes the vertices of a regular polygon with count sides around (cx, cy). The first
	 * vertex is at angle pi/2 (atan2(1, 0)); because y grows downward, that is straight below the
	 * center. Each next vertex is 2*pi/count further on. For example, radius 100 at (540, 540)
	 * puts vertex 0 at (540, 640).
	 */
	class PolygonPath{
		private int[] xPoints;
		private int[] yPoints;
		int vertexCount;
		Path path;

		/**
		 * 生成一个正多边形的Path
		 * @param cx path的中心x
		 * @param cy	path的中心y
		 * @param r		path的半径
		 * @param count	path的边的条数
		 */
		public PolygonPath(int cx,int cy,int r,int count) {
			vertexCount = count;
			xPoints = new int[vertexCount];
			yPoints = new int[vertexCount];

			for (int i = 0; i < vertexCount; i++) {
				double pi = Math.PI;

				//计算出的角度
				double radians = Math.atan2(1, 0) + (pi * 2) / vertexCount * i;

				xPoints[i] = (int) (cx + r * Math.cos(radians));
				yPoints[i] = (int) (cy + r * Math.sin(radians));
			}
		}

		public Path buildPath(){
			if ( path == null){
				path = new Path();
			}
			// Moves to vertex 0 and draws lines to the others. Clipping fills the path, which
			// treats the open figure as closed.
			for (int i = 0;i < vertexCount; i++ ){
				if ( i!=0 ){
					path.lineTo(xPoints[i],yPoints[i]);
				}else {
					path.moveTo(xPoints[i],yPoints[i]);
				}
			}
			return path;
		}
	}
}
