/*
 * Stores bitmaps as files in a folder under external storage, named either as given or by the MD5
 * of a URL, and reads them back. save() creates the folder when needed and writes nothing for a
 * null bitmap or when the folder cannot be made.
 */
package la.mika.android.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * SD卡图片缓存，文件放在 <SD卡>/mika/<folder>/ 下
 */
public class ImageFileCache {

	/** 收藏图片的文件夹 */
	static final String COLLECT_FOLDER = "蜜咔收藏";

	private final File dir;

	public ImageFileCache(String folder) {
		// 同 ConstantValue.FILE_SDCARD_PATH，但每次取当前的外部存储目录
		dir = new File(Environment.getExternalStorageDirectory(), "mika/" + folder);
	}

	/** 保存图片，isPng 为 true 存 PNG（保留透明），否则存 JPG */
	public void saveStreamToSd(Bitmap bm, String fileName, boolean isPng) {
		save(bm, new File(dir, fileName), isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
	}

	/** 读取缓存图片，不存在返回null */
	public Bitmap getImageFromLocal(String fileName) {
		File file = new File(dir, fileName);
		// isFile is false both for an absent path and for a directory.
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** 按图片url命名保存为 JPG */
	public void saveBmpToSd(Bitmap bm, String url) {
		File file = getFileForUrl(url);
		if (file != null) {
			save(bm, file, Bitmap.CompressFormat.JPEG);
		}
	}

	/** url 对应的文件：url 的MD5 + .jpg */
	File getFileForUrl(String url) {
		if (url == null) {
			return null;
		}
		// Lowercased, so one URL always maps to the same file name; ImageUtil.scanPhotoGet depends
		// on this.
		return new File(dir, Tool.getMD5(url).toLowerCase() + ".jpg");
	}

	private void save(Bitmap bm, File file, Bitmap.CompressFormat format) {
		if (bm == null) {
			return;
		}
		// mkdirs also creates missing parent folders; if it fails, nothing is written.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// Quality 100 is passed for both formats; PNG is lossless and ignores it.
			bm.compress(format, 100, os);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
