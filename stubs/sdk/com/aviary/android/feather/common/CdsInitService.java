// Stand-in for the Aviary content service (packs are fetched by the app's DialogDownload): started, it stops at once.
package com.aviary.android.feather.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CdsInitService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
