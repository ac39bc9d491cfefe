/*
 * Shows a whole bitmap fitted and centred through mBaseMatrix and overlays an adjustable crop
 * frame. The frame is kept in bitmap pixels: onDraw maps it to view space with mBaseMatrix and
 * onTouchEvent maps each touch back with mInverse, so resetBaseMatrix refreshes both on every
 * image or size change. A press near a corner resizes about the opposite corner and a press inside
 * moves the frame; both stay within the bitmap, and resizing keeps mAspect when it is positive.
 */
package la.mika.android.mywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 裁切页的图片控件：整张图按比例居中显示，上面是一个可拖动、可从四角缩放的裁切框，框外压暗。
 * 裁切框用图片像素坐标保存，aspect 为宽/高（0 表示不限比例）；框由 CropImage 设定和读取。
 */
public class CropImageView extends ImageView {

	private static final int NONE = 0;
	private static final int MOVE = 1;
	private static final int RESIZE = 2;

	private Bitmap mBitmap;
	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * Inverse of mBaseMatrix, turning view points into bitmap points.
	 */
	private final Matrix mInverse = new Matrix();

	/** 裁切框（图片坐标），null 表示没有框 */
	private RectF mCropRect;
	private float mAspect;

	private final Paint mDimPaint = new Paint();
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Corner touch tolerance in view pixels; twice it is the minimum frame side and a quarter of
	 * it is each corner mark's half-width.
	 */
	private final float mHandleSize;

	private int mMode = NONE;
	/** 拖动：上一点；缩放：不动的对角（都是图片坐标） */
	private float mLastX, mLastY;
	private float mAnchorX, mAnchorY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mHandleSize = 24 * density;
		mDimPaint.setColor(0x99000000);
		mFramePaint.setColor(0xFFFFFFFF);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2 * density);
	}

	/** 去掉图片和裁切框 */
	public void clear() {
		mBitmap = null;
		mCropRect = null;
		mMode = NONE;
		setImageDrawable(null);
	}

	/** 换图并重新算居中缩放；resetSupp 为 true 时同时去掉旧的裁切框 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		if (resetSupp) {
			// Old frame coordinates refer to the previous bitmap, so they go.
			mCropRect = null;
			mMode = NONE;
		}
		// MATRIX makes ImageView draw through the matrix set in resetBaseMatrix; with any other
		// scale type resetBaseMatrix does nothing.
		setScaleType(ScaleType.MATRIX);
		super.setImageBitmap(bitmap);
		resetBaseMatrix();
	}

	void setCropRect(RectF rect, float aspect) {
		mCropRect = rect;
		mAspect = aspect;
		invalidate();
	}

	RectF getCropRect() {
		return mCropRect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size; before layout the size is zero and the matrix stays
		// identity until this runs.
		resetBaseMatrix();
	}

	/** 让整张图按比例缩放后居中放进控件 */
	private void resetBaseMatrix() {
		if (mBitmap == null || getScaleType() != ScaleType.MATRIX) {
			return;
		}
		float viewW = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewH = getHeight() - getPaddingTop() - getPaddingBottom();
		mBaseMatrix.reset();
		if (viewW > 0 && viewH > 0) {
			// Fit-inside scale, e.g. a 2000x1000 bitmap in a 1000x1000 area gives scale 0.5,
			// 1000x500, moved down 250.
			float scale = Math.min(viewW / mBitmap.getWidth(), viewH / mBitmap.getHeight());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewW - mBitmap.getWidth() * scale) / 2,
					(viewH - mBitmap.getHeight() * scale) / 2);
		}
		setImageMatrix(mBaseMatrix);
		mBaseMatrix.invert(mInverse);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mCropRect == null) {
			return;
		}
		RectF r = new RectF();
		mBaseMatrix.mapRect(r, mCropRect);
		// mBaseMatrix works in the padded content area, so padding is added back for drawing on
		// the view.
		r.offset(getPaddingLeft(), getPaddingTop());
		float w = getWidth(), h = getHeight();
		// Four bands darken everything outside the frame without covering it.
		canvas.drawRect(0, 0, w, r.top, mDimPaint);
		canvas.drawRect(0, r.bottom, w, h, mDimPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mDimPaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, mDimPaint);
		canvas.drawRect(r, mFramePaint);
		float s = mHandleSize / 4;
		float[] corners = { r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom };
		for (int i = 0; i < corners.length; i += 2) {
			canvas.drawRect(corners[i] - s, corners[i + 1] - s, corners[i] + s, corners[i + 1] + s, mFramePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null || mCropRect == null) {
			return super.onTouchEvent(event);
		}
		// Padding removed before the inverse map, mirroring onDraw, so x and y end up in bitmap
		// pixels.
		float[] p = { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
		mInverse.mapPoints(p);
		float x = p[0], y = p[1];
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			// 手指落在角上（控件坐标里 mHandleSize 以内）就缩放，落在框里就拖动
			float touch = mInverse.mapRadius(mHandleSize);
			RectF c = mCropRect;
			boolean nearLeft = Math.abs(x - c.left) < touch, nearRight = Math.abs(x - c.right) < touch;
			boolean nearTop = Math.abs(y - c.top) < touch, nearBottom = Math.abs(y - c.bottom) < touch;
			// Both axes must be near an edge, so only corners resize; a press near the middle of
			// an edge inside the frame moves it.
			if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
				mMode = RESIZE;
				mAnchorX = nearLeft ? c.right : c.left;
				mAnchorY = nearTop ? c.bottom : c.top;
			} else if (c.contains(x, y)) {
				mMode = MOVE;
				mLastX = x;
				mLastY = y;
			} else {
				mMode = NONE;
				// A press outside the frame drops the rest of this gesture.
				return false;
			}
			if (getParent() != null) {
				// Stops ancestors, such as a scrolling parent, from taking over the rest of the
				// gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}
		case MotionEvent.ACTION_MOVE:
			if (mMode == MOVE) {
				moveBy(x - mLastX, y - mLastY);
				mLastX = x;
				mLastY = y;
			} else if (mMode == RESIZE) {
				resizeTo(x, y);
			}
			invalidate();
			return mMode != NONE;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean handled = mMode != NONE;
			mMode = NONE;
			return handled;
		}
		// Other actions go to ImageView's own handling.
		return super.onTouchEvent(event);
	}

	/** 平移裁切框，不出图片 */
	private void moveBy(float dx, float dy) {
		RectF c = mCropRect;
		// Clamps the step so the frame stays in the bitmap, e.g. left 10 with dx -30 gives dx -10.
		dx = Math.max(-c.left, Math.min(dx, mBitmap.getWidth() - c.right));
		dy = Math.max(-c.top, Math.min(dy, mBitmap.getHeight() - c.bottom));
		c.offset(dx, dy);
	}

	/** 对角不动，把框拉到 (x, y)，保持比例，不出图片，也不小于最小边长 */
	private void resizeTo(float x, float y) {
		int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
		boolean right = x >= mAnchorX, down = y >= mAnchorY;
		// Room from the anchor to the bitmap edge in the drag direction.
		float maxW = right ? bw - mAnchorX : mAnchorX;
		float maxH = down ? bh - mAnchorY : mAnchorY;
		// Minimum side is twice the handle size in bitmap pixels, but never more than the room
		// available.
		float min = Math.min(mInverse.mapRadius(mHandleSize * 2), Math.min(maxW, maxH));
		float w = Math.min(Math.max(Math.abs(x - mAnchorX), min), maxW);
		float h = Math.min(Math.max(Math.abs(y - mAnchorY), min), maxH);
		if (mAspect > 0) {
			// 以拉得多的一边为准，再按图片边界收回
			if (w / h > mAspect) {
				h = w / mAspect;
			} else {
				w = h * mAspect;
			}
			if (w > maxW) {
				w = maxW;
				h = w / mAspect;
			}
			if (h > maxH) {
				h = maxH;
				w = h * mAspect;
			}
		}
		// Leaves the frame unchanged if the result would be under one pixel.
		if (w < 1 || h < 1) {
			return;
		}
		// The frame runs from the anchor toward the finger.
		float left = right ? mAnchorX : mAnchorX - w;
		float top = down ? mAnchorY : mAnchorY - h;
		mCropRect.set(left, top, left + w, top + h);
	}
}
