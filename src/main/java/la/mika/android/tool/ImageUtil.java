/*
 * Static helpers for bitmaps: download an image over HTTP into memory and decode it or wrap it as
 * a ByteBuffer, scale drawables and bitmaps, crop the center square into a circle, decode local
 * files with power-of-two subsampling, and pass a saved collected image to the media scanner. Bad
 * inputs give null or the input unchanged rather than an exception.
 */
package la.mika.android.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * 图片工具：下载、缩放、圆形裁剪
 */
public class ImageUtil {

	public ImageUtil() {
	}

	/** 下载网络图片，失败返回null */
	public static Bitmap setDrawable(String url) {
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** 下载网络图片的字节（上传头像用），失败返回null */
	public static ByteBuffer getbitmap(String url) {
		byte[] data = download(url);
		return data == null ? null : ByteBuffer.wrap(data);
	}

	private static byte[] download(String url) {
		// A null or empty URL returns null without connecting.
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 10 s to connect and 20 s per read; a timeout is an IOException and is handled below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoInput(true);
			// Any status other than 200 returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole body is read into memory in 8 KB chunks.
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns.
				conn.disconnect();
			}
		}
	}

	/** 把Drawable缩放到 w x h */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		if (drawable == null || w <= 0 || h <= 0) {
			return null;
		}
		// ARGB_8888 keeps the drawable's transparency.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		// 不按屏幕密度换算，保持 w x h 的固有尺寸
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		return new BitmapDrawable(null, bitmap);
	}

	/** 按宽度等比缩放 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth) {
		// For invalid sizes the same bitmap is returned unchanged.
		if (bm == null || newWidth <= 0 || bm.getWidth() <= 0) {
			return bm;
		}
		// Example: 800x600 with newWidth 400 gives scale 0.5 and a 400x300 result.
		float scale = (float) newWidth / bm.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/** 缩放到 newWidth x newHeight */
	public Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		return zoomImage(bm, newWidth, newHeight);
	}

	/** 缩放到 newWidth x newHeight */
	public static Bitmap zoomImage(Bitmap bm, int newWidth, int newHeight) {
		if (bm == null || newWidth <= 0 || newHeight <= 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		// X and y scale separately, so the aspect ratio can change: 800x600 to 200x200 uses 0.25
		// and about 0.333.
		matrix.postScale((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/** 取中间的正方形裁成圆形 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: 300x200 gives side 200, left 50, top 0, so the middle 200x200 square is used.
		int side = Math.min(width, height);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was drawn and leaves the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
		return output;
	}

	/** 按最大宽高采样读取本地图片，失败返回null */
	public static Bitmap createBitmap(String path, int maxWidth, int maxHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads only the size, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// A file that cannot be decoded leaves the size unset, so the method returns null.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		if (maxWidth > 0 && maxHeight > 0) {
			// Doubles the sample while half the current result still reaches either limit.
			// Example: 4000x3000 with 1000x1000 limits goes 1, 2, 4 and decodes to 1000x750.
			while (opts.outWidth / (sample * 2) >= maxWidth || opts.outHeight / (sample * 2) >= maxHeight) {
				sample *= 2;
			}
		}
		// New options, so inJustDecodeBounds is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 收藏的图片加入媒体库（文件由 ImageFileCache.saveBmpToSd 按url保存） */
	public static void scanPhotoGet(String url, Context context) {
		// Same folder and naming as ImageFileCache.saveBmpToSd, so this finds the file saved for
		// that URL.
		File file = new ImageFileCache(ImageFileCache.COLLECT_FOLDER).getFileForUrl(url);
		if (file != null && file.exists()) {
			// The application context keeps the scan from holding on to an activity.
			MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { file.getAbsolutePath() }, null, null);
		}
	}
}
