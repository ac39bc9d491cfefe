/*
 * Static helpers that fetch a URL's body over HTTP and decode an image file from disk.
 */
package com.aviary.android.feather.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络取数据和本地解码。
 */
public class ImageGetFormHttp {

	/** GET url；返回 200 时的数据流，其它情况返回 null。 */
	public static InputStream getStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// On 200 the connection is not closed here, so the caller can read the body. Other
			// statuses disconnect, and exceptions are printed; both return null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
