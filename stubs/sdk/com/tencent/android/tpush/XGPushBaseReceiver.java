// Stand-in for the XG push SDK: the base of the app's push receiver; it hands each broadcast of XGPushManager
// (action PUSH_MESSAGE) to the method for its kind.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	static final String ACTION = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	static final String KIND = "kind", TITLE = "title", CONTENT = "content", CUSTOM = "custom_content";
	static final int TEXT = 1, SHOWED = 2, CLICKED = 3;

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra(TITLE);
		String content = intent.getStringExtra(CONTENT);
		String custom = intent.getStringExtra(CUSTOM);
		switch (intent.getIntExtra(KIND, 0)) {
		case TEXT:
			onTextMessage(context, new XGPushTextMessage(title, content, custom));
			break;
		case SHOWED:
			onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
			break;
		case CLICKED:
			onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom));
			break;
		}
	}

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);
}
