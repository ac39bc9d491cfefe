// Stand-in for the QQ connect SDK's sign-in (a sign-in service is not rebuilt): login completes on the main thread
// with the open id set below, and com.tencent.connect.UserInfo answers the nickname and avatar set below.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	/** Stand-in settings (tests may change them): the QQ account that signs in. */
	public static String openId = "qq-openid-1";
	public static String nickname = "QQ用户";
	public static String figureUrl = "http://qzapp.qlogo.cn/qzapp/avatar.png";

	private final QQAuth auth;

	private Tencent(QQAuth auth) {
		this.auth = auth;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context));
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				QQToken token = auth.getQQToken();
				token.setOpenId(openId);
				token.setAccessToken(UUID.randomUUID().toString().replace("-", ""));
				try {
					listener.onComplete(new JSONObject().put("ret", 0).put("openid", token.getOpenId())
							.put("access_token", token.getAccessToken()));
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
	}
}
