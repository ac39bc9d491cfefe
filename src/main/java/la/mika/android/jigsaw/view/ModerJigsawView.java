/*
 * Draws one block of the module layout and reacts to taps on it. setImageBitmap and initBitmap fit
 * a picture, and the other setters change one value and redraw. onDraw clips to a rounded
 * rectangle and paints either the picture or the colour plus info items. drawInfo also records
 * each item's bounds in its ModerFontInfo, which openSelector later tests to choose between the
 * style and colour pickers, so a tap is matched against the last drawn layout.
 */
package la.mika.android.jigsaw.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import la.mika.android.R;
import la.mika.android.jigsaw.JigsawActivity;
import la.mika.android.jigsaw.utils.WeatherSpider;

/**
 * 模块拼图中的一块，占 left/top/right/bottom（画布像素）：type 1 为图片块（居中裁切铺满），
 * type 2 为信息块（底色 color，按 ModerFontInfo 画城市、日期、温度和天气图标）。
 * angel 为圆角，取短边的百分比（0 为直角，50 为两端全圆）。
 * 点信息块的文字或图标打开样式选择（ModerSelector type 2，请求 4），点其它地方打开颜色选择
 * （type 1，请求 5）；结果由 JigsawActivity 交给最上层的这一块。
 */
public class ModerJigsawView extends View {
	public static final int REQUEST_STYLE = 4;
	public static final int REQUEST_COLOR = 5;
	/**
	 * 1 means picture block, 2 info block; any value other than 2 is drawn as a picture.
	 */
	int type;
	private Activity act;
	private RectF rect;
	private String color;
	private int angel;
	private WeatherSpider.WeatherInfo winfo;
	private List<ModerFontInfo> lmfi;
	private Bitmap bitmap;
	private Bitmap weatherbmp;
	private Matrix matrix = new Matrix();
	/**
	 * When true, onDraw lays a translucent white wash over the block, inside the rounded clip.
	 */
	private boolean showChoice = false;
	/**
	 * When false, onDraw paints nothing, but touches are still handled.
	 */
	private boolean visible = true;
	/**
	 * Press position, compared on release to tell a tap from a drag.
	 */
	private float downX, downY;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public ModerJigsawView(Activity act, AttributeSet attrs, int left, int top, int right, int bottom, String color, int angel, int type,
			WeatherSpider.WeatherInfo winfo, List<ModerFontInfo> lmfi, int lwidth, int lheight) {
		super(act, attrs);
		this.act = act;
		this.rect = new RectF(left, top, right, bottom);
		this.color = color;
		this.angel = angel;
		this.type = type;
		this.winfo = winfo;
		this.lmfi = lmfi;
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		initBitmap();
	}

	/** 按当前图片重新计算铺满本块的位置。 */
	public void initBitmap() {
		matrix.reset();
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			// Centre-crop: the larger ratio makes the picture cover the block, e.g. a 200x100
			// block and 400x400 bitmap give scale 0.5, a 200x200 image shifted up 50 so 50 px are
			// cut top and bottom.
			float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate(rect.centerX() - bitmap.getWidth() * scale / 2, rect.centerY() - bitmap.getHeight() * scale / 2);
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

	public int getAngel() {
		return angel;
	}

	public void setAngel(int angel) {
		this.angel = angel;
		invalidate();
	}

	public void setBgColor(String color) {
		this.color = color;
		invalidate();
	}

	public void setModerType(List<ModerFontInfo> lmfi) {
		this.lmfi = lmfi;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!visible) {
			return;
		}
		// e.g. angel 50 on a 200x100 block gives radius 50 and fully round ends; 0 gives square
		// corners.
		float radius = Math.min(rect.width(), rect.height()) * angel / 100f;
		Path clip = new Path();
		clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// save/restore keeps the clip from affecting later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(clip);
		if (type == 2) {
			// Info blocks draw their colour even if a bitmap was set; the bitmap is used only by
			// other types.
			canvas.drawColor(parseColor(color));
			drawInfo(canvas);
		} else if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, matrix, paint);
		}
		if (showChoice) {
			canvas.drawColor(0x55FFFFFF);
		}
		canvas.restore();
	}

	/**
	 * 信息块的文字和天气图标：按模板 fontwidth x fontheight 与本块的比例（取宽高比例中较小的）缩放；
	 * position 定位（top/mid/bottom 与 1 左、2 中、3 右），x/y 为离所靠边的距离。
	 */
	private void drawInfo(Canvas canvas) {
		if (lmfi == null) {
			return;
		}
		float w = rect.width();
		float h = rect.height();
		for (ModerFontInfo mfi : lmfi) {
			// A non-positive template size counts as no scaling on that axis.
			float rx = mfi.fontwidth > 0 ? w / mfi.fontwidth : 1;
			float ry = mfi.fontheight > 0 ? h / mfi.fontheight : 1;
			// The smaller ratio keeps items inside the block, e.g. template 300x150 on a 600x200
			// block gives 2 and 1.33, so 1.33.
			float scale = Math.min(rx, ry);
			float iw;
			float ih;
			String text = null;
			Paint tpaint = null;
			Bitmap icon = null;
			// Weather items are sized from imgwidth/imgheight; every other type renders text.
			if ("weather".equalsIgnoreCase(mfi.type)) {
				icon = getWeatherBitmap();
				iw = mfi.imgwidth * scale;
				ih = mfi.imgheight * scale;
			} else {
				text = getText(mfi.type);
				// Unknown item types give null and a missing temperature gives an empty string;
				// both are skipped.
				if (text == null || text.length() == 0) {
					continue;
				}
				tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				tpaint.setColor(Color.WHITE);
				tpaint.setFakeBoldText(true);
				float size = mfi.textSize * scale;
				tpaint.setTextSize(size);
				// Shrinks 1 px at a time until the text fits the block width, stopping at 8 px.
				while (tpaint.measureText(text) > w && size > 8) {
					size--;
					tpaint.setTextSize(size);
				}
				Paint.FontMetrics fm = tpaint.getFontMetrics();
				iw = tpaint.measureText(text);
				// Item height spans the full font box, not just the glyphs.
				ih = fm.bottom - fm.top;
			}
			String pos = mfi.position == null ? "" : mfi.position.toLowerCase();
			float x;
			float y;
			// Horizontal place comes from the last character of position, vertical from its start;
			// anything unmatched means left and top.
			if (pos.endsWith("2")) {
				x = (w - iw) / 2;
			} else if (pos.endsWith("3")) {
				// textX is the gap from the right edge here and from the left edge in the default
				// case; textY works the same way for bottom and top.
				x = w - iw - mfi.textX * scale;
			} else {
				x = mfi.textX * scale;
			}
			if (pos.startsWith("mid")) {
				y = (h - ih) / 2;
			} else if (pos.startsWith("bottom")) {
				y = h - ih - mfi.textY * scale;
			} else {
				y = mfi.textY * scale;
			}
			// Stored in view coordinates for openSelector's hit test, so they hold only after a
			// draw.
			mfi.textLeft = rect.left + x;
			mfi.textTop = rect.top + y;
			mfi.textRight = mfi.textLeft + iw;
			mfi.textBottom = mfi.textTop + ih;
			if (icon != null) {
				canvas.drawBitmap(icon, null, new RectF(mfi.textLeft, mfi.textTop, mfi.textRight, mfi.textBottom), paint);
			} else if (tpaint != null) {
				// FontMetrics.top is negative; subtracting it moves the baseline down so the
				// text's top lands on textTop.
				canvas.drawText(text, mfi.textLeft, mfi.textTop - tpaint.getFontMetrics().top, tpaint);
			}
		}
	}

	private String getText(String itemtype) {
		if ("city".equalsIgnoreCase(itemtype)) {
			return JigsawActivity.tempcity;
		} else if ("time".equalsIgnoreCase(itemtype)) {
			// Today's date, formatted anew on each draw.
			return new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		} else if ("temperature".equalsIgnoreCase(itemtype)) {
			return winfo == null ? "" : winfo.mintemp + "~" + winfo.maxtemp;
		}
		return null;
	}

	private Bitmap getWeatherBitmap() {
		if (weatherbmp == null) {
			// Decoded once and cached; a zero or absent weather image uses the sunny drawable.
			int res = winfo != null && winfo.weatherimage != 0 ? winfo.weatherimage : R.drawable.sunny;
			weatherbmp = BitmapFactory.decodeResource(getResources(), res);
		}
		return weatherbmp;
	}

	private int parseColor(String c) {
		try {
			return Color.parseColor(c);
		} catch (Exception e) {
			return Color.parseColor("#177cb0");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// getAction is unmasked, so secondary-pointer events fall to default.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 接下本块内的按下，父视图才能收到之后的移动和抬起
			if (!rect.contains(x, y)) {
				return false;
			}
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Only info blocks open a selector, and only for a tap: release inside the block and
			// within touch slop of the press on both axes.
			if (type == 2 && rect.contains(x, y) && Math.abs(x - downX) < slop && Math.abs(y - downY) < slop) {
				openSelector(x, y);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void openSelector(float x, float y) {
		int selector = 1;
		if (lmfi != null) {
			for (ModerFontInfo mfi : lmfi) {
				// A tap inside any item's last drawn bounds picks the style selector; elsewhere
				// stays the colour selector.
				if (x >= mfi.textLeft && x <= mfi.textRight && y >= mfi.textTop && y <= mfi.textBottom) {
					selector = 2;
					break;
				}
			}
		}
		Intent intent = new Intent(act, ModerSelector.class);
		intent.putExtra("type", selector);
		// The result returns to the activity's onActivityResult with request code 4 or 5.
		act.startActivityForResult(intent, selector == 1 ? REQUEST_COLOR : REQUEST_STYLE);
	}
}
