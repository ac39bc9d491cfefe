/*
 * Builds a closed outline path from the polygon once, in the constructor, and caches its bounding
 * box. initBitmap fits the picture to that box, and onDraw clips to the path before drawing it.
 * The choice flag adds a wash and an orange outline. Touch handling only decides whether a press
 * belongs to this block; after an accepted press it consumes the remaining events without acting
 * on them.
 */
package la.mika.android.jigsaw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * 海报拼图中的一块：图片铺满轮廓的外接矩形（居中裁切），只显示轮廓（闭合多边形，画布坐标）以内的部分。
 * setShowChoice 显示为拖放目标，setVisible(false) 在拖动时隐藏。
 */
public class PostersJigsawView extends View {
	private List<PathParam> polygon;
	private Path path = new Path();
	private RectF bounds = new RectF();
	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private boolean showChoice = false;
	private boolean visible = true;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint choicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * polygon must be non-null; its points are canvas coordinates joined in list order.
	 */
	public PostersJigsawView(Context context, AttributeSet attrs, List<PathParam> polygon) {
		super(context, attrs);
		this.polygon = polygon;
		for (int i = 0; i < polygon.size(); i++) {
			PathParam pp = polygon.get(i);
			if (i == 0) {
				path.moveTo(pp.x, pp.y);
			} else {
				path.lineTo(pp.x, pp.y);
			}
		}
		path.close();
		// initBitmap scales the picture to cover this box, so whatever lies outside the outline is
		// clipped away.
		path.computeBounds(bounds, true);
		choicePaint.setStyle(Paint.Style.STROKE);
		choicePaint.setStrokeWidth(6);
		choicePaint.setColor(0xFFFF9900);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		initBitmap();
	}

	/** 按当前图片重新计算铺满轮廓的位置。 */
	public void initBitmap() {
		matrix.reset();
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			// Centre-crop to the box, e.g. a 300x200 box and 600x600 bitmap give scale 0.5 and
			// 300x300, with 50 px cut top and bottom.
			float scale = Math.max(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate(bounds.centerX() - bitmap.getWidth() * scale / 2, bounds.centerY() - bitmap.getHeight() * scale / 2);
		}
		invalidate();
	}

	public void setShowChoice(boolean showChoice) {
		this.showChoice = showChoice;
		invalidate();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a bitmap is set, so an empty block shows neither wash nor
		// outline.
		if (!visible || bitmap == null || bitmap.isRecycled()) {
			return;
		}
		canvas.save();
		canvas.clipPath(path);
		canvas.drawBitmap(bitmap, matrix, paint);
		if (showChoice) {
			canvas.drawColor(0x55FFFFFF);
		}
		canvas.restore();
		// Stroked after restore because under the clip the outer half of the 6 px stroke would be
		// cut off.
		if (showChoice) {
			canvas.drawPath(path, choicePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 接下轮廓内的按下，父视图才能收到之后的移动和抬起，完成拖放交换
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The touch point is truncated to int for the polygon test; false here means this view
			// gets none of the rest of the gesture.
			return ViewCollsion.isCollsion((int) event.getX(), (int) event.getY(), polygon);
		}
		return true;
	}
}
