/*
 * Handles push callbacks. A pass-through text message whose custom JSON has type "letter" is
 * rebroadcast inside the app package with sender id, text and avatar URL. A shown notification
 * sets a flag in shared preferences and broadcasts a refresh action. A clicked notification opens
 * the photo detail screen by itemId, or the home screen. parse() turns absent or malformed custom
 * content into an empty JSONObject, so each handler reads defaults instead of failing.
 */
package la.mika.android.receiver;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.SnapDetailActivity;

/**
 * 信鸽推送接收：私信转成 la.mika.android.privateletter 广播；通知显示后记下有新消息
 * （haveNew）并广播 la.mika.android.setNew；点开通知进入相片详情。
 * 附加内容 customContent 为 JSON：私信 {"type":"letter","userId":..,"headUrl":".."}，
 * 通知 {"type":"notice","itemId":..}
 */
public class PushMessageReceiver extends XGPushBaseReceiver {

	private static final String ACTION_GET_MESSAGE = "la.mika.android.privateletter";
	private static final String ACTION_SET_NEW = "la.mika.android.setNew";

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		JSONObject custom = parse(message.getCustomContent());
		// Any other type, or no custom content at all, is ignored.
		if (!"letter".equals(custom.optString("type")))
			return;
		Intent intent = new Intent(ACTION_GET_MESSAGE);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		// optLong gives 0 when userId is absent.
		intent.putExtra("userId", custom.optLong("userId"));
		intent.putExtra("content", message.getContent());
		intent.putExtra("headUrl", custom.optString("headUrl"));
		context.sendBroadcast(intent);
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
		// The flag is written with commit, which is synchronous, before the broadcast, so
		// receivers that read haveNew see true.
		context.getSharedPreferences("fbbPreference", Context.MODE_PRIVATE).edit().putBoolean("haveNew", true).commit();
		Intent intent = new Intent(ACTION_SET_NEW);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
		long itemId = parse(message.getCustomContent()).optLong("itemId");
		Intent intent;
		// 没有相片的通知只打开首页
		if (itemId > 0) {
			intent = new Intent(context, SnapDetailActivity.class);
			intent.putExtra("itemId", itemId);
			intent.putExtra("from", "Notification");
		} else {
			intent = new Intent(context, HomePageActivity.class);
		}
		// Needed because the receiver's context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private JSONObject parse(String customContent) {
		try {
			if (customContent != null)
				return new JSONObject(customContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}
}
