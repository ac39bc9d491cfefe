// Stand-in for the QQ connect SDK's user info request: answers, on the main thread, the nickname and avatar URL
// set in com.tencent.tauth.Tencent for a signed-in token.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token.getOpenId() == null || token.getAccessToken() == null) {
					listener.onError(new UiError(100030, "not signed in", null));
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("ret", 0).put("nickname", Tencent.nickname)
							.put("figureurl_qq_2", Tencent.figureUrl));
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
	}
}
