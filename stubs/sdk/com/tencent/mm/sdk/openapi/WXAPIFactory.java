// Stand-in for the WeChat SDK (no WeChat app is rebuilt): it reports an installed WeChat that supports timeline
// shares, and accepts a request that carries a message.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/** The support level the stand-in's WeChat reports: the lowest that shares to the timeline. */
	private static final int SUPPORT_API = 0x21020001;
	/** The last request the stand-in's WeChat received. */
	public static SendMessageToWX.Req received;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return SUPPORT_API;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				received = req;
				return req.message != null && req.message.mediaObject != null;
			}
		};
	}
}
