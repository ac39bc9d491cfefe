/*
 * Keeps decoded bitmaps in memory by URL and evicts the least recently used once their total bytes
 * pass the limit.
 */
package com.aviary.android.feather.download;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存（按 URL），占应用可用内存的八分之一。
 */
public class ImageMemoryCache {
	private LruCache<String, Bitmap> cache;

	public ImageMemoryCache(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes, so a 64 MB class gives 64 * 1024 * 1024 / 8 = 8388608
		// bytes, the same unit sizeOf returns.
		int cacheSize = 1024 * 1024 * memClass / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes per row times rows, the bitmap's pixel memory.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public Bitmap getBitmapFromCache(String url) {
		return cache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		// Null keys or bitmaps are skipped, because LruCache.put throws on null.
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}
}
