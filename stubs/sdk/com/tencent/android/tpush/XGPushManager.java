// Stand-in for the XG push SDK and its push service: registerPush gives the app a token, and what the server
// stand-in pushes to that token (pushTextMessage, pushNotification) reaches the app's receiver as the service would.
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class XGPushManager {
	private static final Map<String, Context> tokens = new ConcurrentHashMap<String, Context>();
	private static final AtomicInteger notificationId = new AtomicInteger();
	private static volatile XGCustomPushNotificationBuilder builder = new XGCustomPushNotificationBuilder();

	/** The token is a SHA-1 of account and package; the callback gets it on the main thread. */
	public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
		Context app = context.getApplicationContext();
		final String token = sha1(account + "@" + app.getPackageName());
		tokens.put(token, app);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(token, 0);
			}
		});
	}

	public static void unregisterPush(Context context) {
		String pkg = context.getPackageName();
		for (Iterator<Context> it = tokens.values().iterator(); it.hasNext();) {
			if (it.next().getPackageName().equals(pkg)) {
				it.remove();
			}
		}
	}

	public static void setPushNotificationBuilder(Context context, int id, XGCustomPushNotificationBuilder b) {
		builder = b;
	}

	/** Delivers a pass-through message to the app's receiver (onTextMessage); false for an unknown token. */
	public static boolean pushTextMessage(String token, String title, String content, String customContent) {
		Context app = tokens.get(token);
		if (app == null) {
			return false;
		}
		app.sendBroadcast(message(app, XGPushBaseReceiver.TEXT, title, content, customContent));
		return true;
	}

	/**
	 * Shows a notification and tells the receiver (onNotifactionShowedResult); tapping it tells the receiver
	 * again (onNotifactionClickedResult). False for an unknown token.
	 */
	public static boolean pushNotification(String token, String title, String content, String customContent) {
		Context app = tokens.get(token);
		if (app == null) {
			return false;
		}
		int id = notificationId.incrementAndGet();
		PendingIntent click = PendingIntent.getBroadcast(app, id,
				message(app, XGPushBaseReceiver.CLICKED, title, content, customContent),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.build(app, title, content, click));
		app.sendBroadcast(message(app, XGPushBaseReceiver.SHOWED, title, content, customContent));
		return true;
	}

	private static Intent message(Context app, int kind, String title, String content, String customContent) {
		Intent intent = new Intent(XGPushBaseReceiver.ACTION);
		intent.setPackage(app.getPackageName());
		intent.putExtra(XGPushBaseReceiver.KIND, kind);
		intent.putExtra(XGPushBaseReceiver.TITLE, title);
		intent.putExtra(XGPushBaseReceiver.CONTENT, content);
		intent.putExtra(XGPushBaseReceiver.CUSTOM, customContent);
		return intent;
	}

	private static String sha1(String value) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
