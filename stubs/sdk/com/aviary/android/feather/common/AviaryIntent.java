// Stand-in for the Aviary SDK's AviaryIntent: the content-service start intent, aimed at a service that does nothing.
package com.aviary.android.feather.common;

import android.content.Context;
import android.content.Intent;

public class AviaryIntent {

	public static Intent createCdsInitIntent(Context context, String apiSecret, String options) {
		return new Intent(context, CdsInitService.class);
	}
}
