/*
 * Shows an overlay layout once per preference key, and the two public entry points differ only in
 * the key. showGuide checks the flag, chooses a parent, inflates the overlay full size, removes it
 * on tap and writes the flag as false right after adding it, so the guide is not shown again even
 * if it is never tapped.
 */
package la.mika.android.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * 首次使用的引导图，每个偏好标志只显示一次
 */
public class Tools {

	/** 首页引导的标志（登录老账户时写为 false） */
	private static final String HOME_KEY = "isHomeFirst";
	/** 发布页引导的标志 */
	private static final String POST_KEY = "isPostFirst";

	/** 首页引导 */
	public static void setGuidImageHome(Activity activity, int viewId, int layoutId, String spName) {
		showGuide(activity, viewId, layoutId, spName, HOME_KEY);
	}

	/** 发布页引导 */
	public static void setGuidImage(Activity activity, int viewId, int layoutId, String spName) {
		showGuide(activity, viewId, layoutId, spName, POST_KEY);
	}

	private static void showGuide(Activity activity, int viewId, int layoutId, String spName, String key) {
		final SharedPreferences sp = activity.getSharedPreferences(spName, Context.MODE_PRIVATE);
		// The default true means the guide shows when the key has never been written.
		if (!sp.getBoolean(key, true)) {
			return;
		}
		// 盖在界面上：容器是 FrameLayout/RelativeLayout 时加在容器里，否则加在窗口内容层
		View host = activity.findViewById(viewId);
		final ViewGroup parent;
		if (host instanceof FrameLayout || host instanceof RelativeLayout) {
			parent = (ViewGroup) host;
		} else {
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		}
		if (parent == null) {
			return;
		}
		// Inflating with attachToRoot false gives the parent's layout context; the view is added
		// below with MATCH_PARENT params.
		final View guide = LayoutInflater.from(activity).inflate(layoutId, parent, false);
		// Clickable, so touches stop at the overlay and do not reach the views beneath it.
		guide.setClickable(true);
		// 点击关闭引导
		guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.removeView(guide);
			}
		});
		parent.addView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The flag is cleared when the guide appears, not when it is dismissed.
		sp.edit().putBoolean(key, false).commit();
	}
}
