// Stand-in for the Weibo SDK's request runner and the Weibo API behind it (not rebuilt): it answers users/show,
// on the main thread, with the requested uid, the screen name set in WeiboAuth and an avatar the server stand-in
// serves; a request without a token, or for another API, gets a WeiboException.
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {
	private static final String USERS_SHOW = "/2/users/show.json";
	private static final String AVATAR = "http://tp1.sinaimg.cn/weibo/avatar.png";

	public static void request(final String url, final WeiboParameters params, String httpMethod,
			final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					String path = url.replaceFirst("^https?://[^/]*", "");
					if (!path.equals(USERS_SHOW)) {
						listener.onWeiboException(new WeiboException(error("unsupported request", 10001, path)));
					} else if (TextUtils.isEmpty(params.getValue("access_token"))) {
						listener.onWeiboException(new WeiboException(error("invalid_access_token", 21332, path)));
					} else {
						listener.onComplete(new JSONObject().put("id", Long.parseLong(params.getValue("uid")))
								.put("screen_name", WeiboAuth.screenName).put("profile_image_url", AVATAR).toString());
					}
				} catch (JSONException | NumberFormatException e) {
					listener.onWeiboException(new WeiboException(e.getMessage()));
				}
			}
		});
	}

	private static String error(String error, int code, String request) throws JSONException {
		return new JSONObject().put("error", error).put("error_code", code).put("request", request).toString();
	}
}
