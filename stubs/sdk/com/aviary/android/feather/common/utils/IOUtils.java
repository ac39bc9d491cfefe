// Stand-in for the Aviary SDK's IOUtils (stream helpers the app uses): unzip, copy and quiet close, done for real.
package com.aviary.android.feather.common.utils;

import android.database.Cursor;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {

	/** Unpacks a zip stream into destDir. */
	public static void unzip(InputStream stream, File destDir) throws IOException {
		ZipInputStream zip = new ZipInputStream(stream);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(destDir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copyFile(zip, out);
				} finally {
					out.close();
				}
			}
			zip.closeEntry();
		}
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	public static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	public static void closeSilently(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
}
