// Stand-in for the Aviary editor's stickers panel: only its Handler, through which DialogDownload asks the editor to reload.
package com.aviary.android.feather.effects;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class StickersPanel {

	/** Message 1: the installed sticker packs changed, reload them. */
	public static class StickerHandler extends Handler {
		private final Runnable reload;

		public StickerHandler(Runnable reload) {
			super(Looper.getMainLooper());
			this.reload = reload;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				reload.run();
			}
		}
	}
}
