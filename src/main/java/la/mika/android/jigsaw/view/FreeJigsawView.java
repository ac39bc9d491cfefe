/*
 * Places one picture from FreeImageInfo and lets the user move, scale and rotate it.
 * setImageBitmap turns the template values into a destination rectangle and a pivot at the picture
 * centre. onDraw paints the bitmap into that rectangle, while onTouchEvent changes only the view's
 * translation, scale and rotation, measuring fingers in parent coordinates. Between events it
 * keeps a mode (none, drag or zoom) plus the starting values of a two-finger gesture.
 */
package la.mika.android.jigsaw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自由拼图中的一张图片。图片按 FreeImageInfo 摆放在本视图中（600 宽的模板坐标按画布宽缩放），
 * 旋转、缩放和拖动都用视图自身的变换（rotation、scale、translation，以图片中心为轴），
 * 所以父视图可以用 getMatrix() 的逆矩阵把触点换回未变换的坐标再调用 isHitObject。
 * 单指拖动，双指缩放和旋转。
 */
public class FreeJigsawView extends View {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private FreeImageInfo info;
	private Bitmap bitmap;
	private RectF rect = new RectF();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private int mode = NONE;
	private float lastX, lastY;
	/**
	 * Snapshot taken when the second finger lands; each zoom move is computed from these, not step
	 * by step.
	 */
	private float startDist, startAngle, startScale, startRotation;

	public FreeJigsawView(Context context, AttributeSet attrs, FreeImageInfo info) {
		super(context, attrs);
		this.info = info;
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (bitmap != null && info != null) {
			// e.g. width 1200 gives scale 2; x 300, y 400 put the centre at (600, 800); maxwh 200
			// becomes 400 px, so an 800x400 bitmap gets ratio 0.5 and rect (400, 700, 800, 900).
			float scale = info.getWidth() / 600f;
			float cx = info.getX() * scale;
			float cy = info.getY() * scale;
			// 长边为 maxwh
			float ratio = info.getMaxwh() * scale / Math.max(bitmap.getWidth(), bitmap.getHeight());
			float w = bitmap.getWidth() * ratio / 2;
			float h = bitmap.getHeight() * ratio / 2;
			rect.set(cx - w, cy - h, cx + w, cy + h);
			// Pivot at the picture centre so later rotation and scale turn and grow the picture
			// about itself.
			setPivotX(cx);
			setPivotY(cy);
			setRotation(info.getRotate());
		}
		invalidate();
	}

	/** (x, y) 为本视图未变换的坐标，落在图片上时为 true。 */
	public boolean isHitObject(float x, float y) {
		// False before a bitmap is set, so touches then fall through.
		return bitmap != null && rect.contains(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, null, rect, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on a miss means this view gets none of the rest of this gesture.
			if (!isHitObject(event.getX(), event.getY())) {
				return false;
			}
			// Parent coordinates are used because translation moves the view under the finger;
			// local coordinates would shift with each step and distort the deltas.
			float[] p = toParent(event, 0);
			lastX = p[0];
			lastY = p[1];
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				float[] a = toParent(event, 0);
				float[] b = toParent(event, 1);
				startDist = distance(a, b);
				startAngle = angle(a, b);
				startScale = getScaleX();
				startRotation = getRotation();
				// Fingers closer than 10 px would give a tiny divisor for the scale ratio, so such
				// a pinch starts no gesture.
				mode = startDist > 10f ? ZOOM : NONE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float[] m = toParent(event, 0);
				setTranslationX(getTranslationX() + m[0] - lastX);
				setTranslationY(getTranslationY() + m[1] - lastY);
				lastX = m[0];
				lastY = m[1];
			} else if (mode == ZOOM && event.getPointerCount() >= 2) {
				float[] a = toParent(event, 0);
				float[] b = toParent(event, 1);
				// Scale is relative to the pinch start and clamped to 0.3..4, e.g. start 1 with
				// distance 100 grown to 250 gives 2.5.
				float scale = Math.max(0.3f, Math.min(4f, startScale * distance(a, b) / startDist));
				setScaleX(scale);
				setScaleY(scale);
				// Adds the change in angle of the line between the two fingers to the rotation at
				// pinch start.
				setRotation(startRotation + angle(a, b) - startAngle);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting any finger ends the gesture; a remaining finger does not drag until a new
			// down.
			mode = NONE;
			break;
		default:
			break;
		}
		// Consumes every event after an accepted down so moves and ups keep arriving.
		return true;
	}

	/** 触点换到父视图坐标（不受本视图变换影响）。 */
	private float[] toParent(MotionEvent event, int index) {
		float[] pts = new float[] { event.getX(index), event.getY(index) };
		// getMatrix holds this view's rotation, scale and translation; mapping through it and
		// adding left/top undoes them.
		getMatrix().mapPoints(pts);
		pts[0] += getLeft();
		pts[1] += getTop();
		return pts;
	}

	private float distance(float[] a, float[] b) {
		return (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
	}

	private float angle(float[] a, float[] b) {
		// Degrees of the vector from a to b, in -180..180.
		return (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
	}
}
