package la.mika.android.tool;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享辅助
 */
public class WeiXinUtil {

	/** Bitmap 压缩为 PNG 字节（微信缩略图），needRecycle 为 true 时回收原图 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
