// Stand-in for the Aviary SDK's DecodeUtils: decodes a picture Uri for real with BitmapFactory, sampled to fit.
package com.aviary.android.feather.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {

	/**
	 * Decodes uri (file, content or a plain path) with a power-of-two sample size so that the result fits
	 * maxW x maxH; a bound of 0 or less leaves that side free. Null when it can't be read.
	 */
	public static Bitmap decode(Context context, Uri uri, int maxW, int maxH, ImageSizes sizes) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeStream(context, uri, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			while ((maxW > 0 && options.outWidth / sample > maxW) || (maxH > 0 && options.outHeight / sample > maxH)) {
				sample *= 2;
			}
			int width = options.outWidth, height = options.outHeight;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = decodeStream(context, uri, options);
			if (bitmap != null && sizes != null) {
				sizes.originalSize[0] = width;
				sizes.originalSize[1] = height;
				sizes.newSize[0] = bitmap.getWidth();
				sizes.newSize[1] = bitmap.getHeight();
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		String scheme = uri.getScheme();
		InputStream in = scheme == null || "file".equals(scheme) ? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
