// Stand-in for the XG push SDK: a pass-through (text) message, handed to XGPushBaseReceiver.onTextMessage.
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private final String title, content, customContent;

	XGPushTextMessage(String title, String content, String customContent) {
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
