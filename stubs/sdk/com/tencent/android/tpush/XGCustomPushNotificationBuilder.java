// Stand-in for the XG push SDK: the notification style (defaults, flags, large icon) that XGPushManager uses.
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

public class XGCustomPushNotificationBuilder {
	private static final String CHANNEL = "xg_push";
	private int defaults, flags, largeIcon;

	public XGCustomPushNotificationBuilder setDefaults(int defaults) {
		this.defaults = defaults;
		return this;
	}

	public XGCustomPushNotificationBuilder setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public XGCustomPushNotificationBuilder setNotificationLargeIcon(int resId) {
		this.largeIcon = resId;
		return this;
	}

	Notification build(Context context, String title, String content, PendingIntent contentIntent) {
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "推送", NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, CHANNEL);
		} else {
			b = new Notification.Builder(context);
		}
		int icon = context.getApplicationInfo().icon;
		b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat).setContentTitle(title)
				.setContentText(content).setContentIntent(contentIntent).setDefaults(defaults);
		if (largeIcon != 0) {
			b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}
		Notification n = b.build();
		n.flags |= flags;
		return n;
	}
}
