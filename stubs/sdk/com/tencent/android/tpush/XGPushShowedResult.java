// Stand-in for the XG push SDK: a notification that was shown, handed to XGPushBaseReceiver.onNotifactionShowedResult.
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private final String title, content, customContent;

	XGPushShowedResult(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}
}
