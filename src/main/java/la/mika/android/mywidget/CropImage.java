/*
 * Drives CropImageView for the crop screen. It picks a frame ratio from the mode, and for most
 * modes from the picture's own shape, then places the largest centred frame of that ratio. The
 * choice lives both in mAspect and in the shared static ConstantValue.flag. startRotate rotates on
 * a new thread and hands the result back through the handler, which swaps the image and reframes
 * it; cropAndSave cuts the frame out of the current bitmap and saveToLocal writes a bitmap as
 * JPEG.
 */
package la.mika.android.mywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import la.mika.android.constant.ConstantUtil;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.Tool;

/**
 * 裁切逻辑：在 CropImageView 上按模式放裁切框，旋转图片，裁出框内部分并存成 JPEG。
 * 模式 0 可在 3:4、1:1、4:3 之间切换（记在 ConstantValue.flag），模式 3 是封面（宽高比同 Tool.getHeight(3, w)），
 * 模式 4 是头像（1:1）。旋转在后台线程做，期间给 handler 发 2000（显示进度）和 2001（去掉进度）。
 */
public class CropImage {

	private static final int SHOW_PROGRESS = 2000;
	private static final int REMOVE_PROGRESS = 2001;

	/** 封面比例的计算基数 */
	private static final int COVER_BASE = 10000;

	private final CropImageView mImageView;
	private final Handler mHandler;

	private Bitmap mBitmap;
	/**
	 * Mode passed to crop; the 3:4, 1:1 and 4:3 switches work only while it is 0.
	 */
	private int mMode;
	/** 当前裁切框的宽/高 */
	private float mAspect = 1f;
	/**
	 * Set while a rotation runs so a second request is ignored.
	 */
	private boolean mRotating = false;

	public CropImage(Context context, CropImageView imageView, Handler handler) {
		mImageView = imageView;
		mHandler = handler;
	}

	/** 按模式放裁切框；模式 0 先按图片本身的比例选框 */
	public void crop(Bitmap bitmap, int mode) {
		mBitmap = bitmap;
		mMode = mode;
		// Modes 4 and 3 fall through to showFrame; every other mode takes one of the ratio
		// branches, each of which places the frame itself and returns.
		if (mode == 4) {
			ConstantValue.flag = ConstantValue.FOUR_TO_FOUR;
			mAspect = 1f;
		} else if (mode == 3) {
			ConstantValue.flag = 0;
			mAspect = (float) COVER_BASE / Tool.getHeight(3, COVER_BASE);
		} else if (bitmap.getHeight() == bitmap.getWidth() * 3 / 4) {
			setFrame(ConstantValue.FOUR_TO_THREE, 4f / 3);
			return;
		} else if (bitmap.getHeight() == bitmap.getWidth() * 4 / 3) {
			setFrame(ConstantValue.THREE_TO_FOUR, 3f / 4);
			return;
		} else {
			setFrame(ConstantValue.FOUR_TO_FOUR, 1f);
			return;
		}
		showFrame();
	}

	/** 竖图 3:4 */
	public void showThreeToFour() {
		if (mMode == 0)
			setFrame(ConstantValue.THREE_TO_FOUR, 3f / 4);
	}

	/** 方图 1:1 */
	public void showFourToFour() {
		if (mMode == 0)
			setFrame(ConstantValue.FOUR_TO_FOUR, 1f);
	}

	/** 横图 4:3 */
	public void showFourToThree() {
		if (mMode == 0)
			setFrame(ConstantValue.FOUR_TO_THREE, 4f / 3);
	}

	/** 图片转 degree 度后重放裁切框；模式 0 保留当前比例 */
	public void startRotate(final float degree, final int mode) {
		// Ignored with no picture or while a rotation is in flight.
		if (mBitmap == null || mRotating) {
			return;
		}
		mRotating = true;
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		// Captured so the worker thread reads a fixed reference even if mBitmap changes.
		final Bitmap source = mBitmap;
		new Thread() {
			@Override
			public void run() {
				Bitmap rotated = null;
				try {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					// filter true smooths the pixels; for angles not a multiple of 90 the result
					// is larger than the source to hold the turned corners.
					rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				final Bitmap result = rotated;
				// Back on the handler's thread, where the view and fields are updated.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRotating = false;
						if (result != null) {
							// true drops the old frame, whose coordinates belong to the unrotated
							// image.
							mImageView.setImageBitmapResetBase(result, true);
							mBitmap = result;
							if (mode == 0) {
								mMode = 0;
								// Mode 0 keeps the current mAspect and just recentres the frame.
								showFrame();
							} else {
								crop(result, mode);
							}
						}
						mHandler.sendEmptyMessage(REMOVE_PROGRESS);
					}
				});
			}
		}.start();
	}

	/** 裁出框内的部分；没有框时是整张图 */
	public Bitmap cropAndSave() {
		// The frame is in bitmap pixels, so it maps straight onto mBitmap.
		RectF crop = mImageView.getCropRect();
		if (crop == null) {
			return mBitmap;
		}
		Rect r = new Rect();
		crop.round(r);
		// intersect clips the rounded frame to the bitmap; with no overlap the whole picture is
		// returned.
		if (!r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
			return mBitmap;
		}
		return Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
	}

	/** 存成 &lt;SD&gt;/mika/folder/name.jpg，返回路径；写不成时返回 null */
	public String saveToLocal(Bitmap bitmap, String folder, String name) {
		File dir = new File(ConstantUtil.FILE_SDCARD_PATH + folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			// Quality 100; the path is returned only after a successful write and flush.
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setFrame(int flag, float aspect) {
		// Keeps the shared flag and mAspect in step, then reframes.
		ConstantValue.flag = flag;
		mAspect = aspect;
		showFrame();
	}

	/** 在图片正中放下当前比例下最大的框 */
	private void showFrame() {
		if (mBitmap == null) {
			return;
		}
		float w = mBitmap.getWidth(), h = mBitmap.getHeight();
		// Tries full width first, else full height, e.g. 1000x600 at 3:4: height 1333 is too tall,
		// so 450x600 at left 275, top 0.
		float cw = w, ch = w / mAspect;
		if (ch > h) {
			ch = h;
			cw = h * mAspect;
		}
		float left = (w - cw) / 2, top = (h - ch) / 2;
		mImageView.setCropRect(new RectF(left, top, left + cw, top + ch), mAspect);
	}
}
