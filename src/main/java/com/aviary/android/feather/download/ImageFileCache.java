/*
 * Caches downloaded image data on disk, one file per URL, named by the MD5 of the URL in hex.
 * saveBitmap writes into a .tmp file and then renames it, so getImage sees either no file or a
 * finished one. getImage decodes the file and removes it if decoding fails. The directory is
 * chosen again on every call, so if external storage stops being writable, images saved there are
 * no longer found.
 */
package com.aviary.android.feather.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.aviary.android.feather.common.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 图片文件缓存：按 URL 存放下载的图片数据。SD 卡可写时放在 mika/imgcach，否则放在临时目录。
 */
public class ImageFileCache {
	private static final String CACHDIR = "mika/imgcach";

	public Bitmap getImage(String url) {
		File file = new File(getDirectory(), convertUrlToFileName(url));
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			// 无法解码的数据不留在缓存里
			file.delete();
		}
		return bitmap;
	}

	/** 把下载流写入缓存文件，并关闭流。 */
	public void saveBitmap(InputStream is, String url) {
		File dir = getDirectory();
		// Writing under a separate name keeps a half-written file from ever sitting at the name
		// getImage looks up.
		File tmp = new File(dir, convertUrlToFileName(url) + ".tmp");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tmp);
			IOUtils.copyFile(is, fos);
			fos.close();
			fos = null;
			tmp.renameTo(new File(dir, convertUrlToFileName(url)));
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
		} finally {
			IOUtils.closeSilently(fos);
			IOUtils.closeSilently(is);
		}
	}

	private File getDirectory() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = new File(Environment.getExternalStorageDirectory(), CACHDIR);
			// External storage is used only if the directory exists or can be made and is
			// writable; otherwise the cache falls back to the temp directory.
			if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
				return dir;
			}
		}
		File dir = new File(System.getProperty("java.io.tmpdir"), "imgcach");
		dir.mkdirs();
		return dir;
	}

	private String convertUrlToFileName(String url) {
		try {
			// The 16 MD5 bytes become 32 lowercase hex digits, so every URL maps to a name of
			// fixed length with no path characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString() + ".cach";
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the hex of hashCode is used instead; it gives fewer
			// distinct names.
			return Integer.toHexString(url.hashCode()) + ".cach";
		}
	}
}
