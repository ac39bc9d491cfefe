/*
 * Static helpers for jigsaw assets that share no state: one joins a root and a name into a
 * relative content path, one decodes an image file shrunk by a power of two to fit a box, and one
 * makes an ImageView brighter or darker through a color matrix.
 */
package la.mika.android.jigsaw.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/**
 * 拼图素材路径、缩略图和明暗处理。
 */
public class FileUtil {

	/**
	 * 素材在应用 files 目录下的相对路径，例如 ("jigsaw", "free_content") 得到
	 * "jigsaw/free_content/pack_content"。
	 */
	public static String getPackItemsContentPath(String root, String name) {
		return root + "/" + name + "/pack_content";
	}

	/**
	 * 按 2 的幂缩小解码，宽高都不超过 maxW x maxH；文件不存在或无法解码时返回 null。
	 */
	public static Bitmap createImageThumbnail(String path, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this first pass only fills outWidth/outHeight and allocates
		// no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles until both sides fit, e.g. 3000x2000 into 800x800 goes 1500x1000, then 750x500,
		// so sample ends at 4.
		while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH) {
			sample *= 2;
		}
		// Fresh options, so the bounds-only flag from the first pass is not carried into the real
		// decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 调整图片明暗：brightness 加到 RGB 上，负数变暗，0 还原。
	 */
	public static void changeLight(ImageView imageview, int brightness) {
		ColorMatrix matrix = new ColorMatrix();
		// Row-major 4x5 matrix: identity for RGB and alpha, with brightness in the offset column,
		// so each channel becomes value + brightness, clamped to 0..255.
		matrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
		imageview.setColorFilter(new ColorMatrixColorFilter(matrix));
	}
}
