// Stand-in for the Weibo SDK: the receiver of the Weibo app's answer to a share.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
