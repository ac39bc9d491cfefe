// Stand-in for the Weibo SDK's sign-in (a sign-in service is not rebuilt): the app's Weibo settings, and the
// stand-in's settings for the account that signs in (uid) and its users/show answer (screenName).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	/** Stand-in settings (tests may change them): the Weibo account that signs in. */
	public static String uid = "1000000001";
	public static String screenName = "微博用户";

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
