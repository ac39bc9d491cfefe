// Stand-in for the QQ connect SDK: the session holder; every instance for one app id shares that id's QQToken,
// so a login through com.tencent.tauth.Tencent makes it valid.
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QQAuth {
	private static final Map<String, QQToken> sessions = new HashMap<String, QQToken>();
	private final QQToken token;

	private QQAuth(QQToken token) {
		this.token = token;
	}

	public static synchronized QQAuth createInstance(String appId, Context context) {
		QQToken token = sessions.get(appId);
		if (token == null) {
			token = new QQToken();
			sessions.put(appId, token);
		}
		return new QQAuth(token);
	}

	public boolean isSessionValid() {
		return token.getOpenId() != null && token.getAccessToken() != null;
	}

	public QQToken getQQToken() {
		return token;
	}
}
