/*
 * Static holders shared by the picking and jigsaw screens. The insertion-ordered maps keep
 * selection order, and the list keeps grid order.
 */
package la.mika.android.photo;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 拼图共用的图片数据：pathmap 为选中的图片（键 -> 文件路径，按选择顺序），bitmaps 为同键的缩略图，
 * moderbmp 为模块拼图按格子顺序排好的图片（含信息块的占位图）。
 */
public class Bimp {
	/**
	 * Filled by PhotoPicActivity with each file path as both key and value.
	 */
	public static Map<String, String> pathmap = new LinkedHashMap<String, String>();
	public static Map<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>();
	public static List<Bitmap> moderbmp = new ArrayList<Bitmap>();
}
