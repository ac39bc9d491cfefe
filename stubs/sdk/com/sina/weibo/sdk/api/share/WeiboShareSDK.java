// Stand-in for the Weibo SDK's share API (no Weibo app is rebuilt): it reports an installed Weibo app and accepts
// a share that carries a message; no answer comes back from an app, so handleWeiboResponse finds none.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
	/** The last share the stand-in's Weibo received. */
	public static SendMultiMessageToWeiboRequest received;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean checkEnvironment(boolean showDownloadDialog) {
				return true;
			}

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				received = request;
				return request.multiMessage != null;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
				return false;
			}
		};
	}
}
