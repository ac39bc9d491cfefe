/*
 * Converts between pixels and density-independent pixels using the display density of the given
 * context; the two methods mirror each other.
 */
package la.mika.android.jigsaw.utils;

import android.content.Context;

/**
 * px 与 dip 换算。
 */
public class ScreenUtil {

	public static float px2dip(Context context, int px) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 so a caller casting to int gets the nearest value, e.g. 300 px at density 2
		// gives 150.5, cast to 150.
		return px / scale + 0.5f;
	}

	public static float dip2px(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// e.g. 10 dip at density 1.5 gives 15.5, cast to 15.
		return dip * scale + 0.5f;
	}
}
