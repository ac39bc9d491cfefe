// Stand-in for the QQ connect SDK: the sign-in session of one app id (open id and access token).
package com.tencent.connect.auth;

public class QQToken {
	private String openId, accessToken;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
