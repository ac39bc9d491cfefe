/*
 * Shows a modal progress dialog, runs a LoadingDialogExecute's work on a new background thread,
 * then on the main thread closes the dialog and calls the success or failure callback.
 */
package com.aviary.android.feather.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 显示加载框，后台执行任务，完成后关闭加载框并回到主线程通知结果；失败时提示错误信息。
 */
public class LoadingDialog {
	private Context context;
	private LoadingDialogExecute execute;
	private ProgressDialog dialog;
	/**
	 * Bound to the main looper so the callbacks run on the UI thread whichever thread finished the
	 * work.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public LoadingDialog(Context context, LoadingDialogExecute execute) {
		this.context = context;
		this.execute = execute;
	}

	public void start() {
		// Indeterminate and not cancelable, so the user cannot dismiss it while the work runs.
		dialog = ProgressDialog.show(context, null, "数据加载中，请稍后", true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread, so execute must not touch views.
				final boolean result = execute.execute();
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// dismiss can throw if the window is already gone; it is caught so the
							// result callback still runs.
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result) {
							execute.executeSuccess();
						} else {
							// A toast appears only when the task set an error text.
							if (execute.getErrorInfo() != null) {
								Toast.makeText(context, execute.getErrorInfo(), Toast.LENGTH_SHORT).show();
							}
							execute.executeFailure();
						}
					}
				});
			}
		}).start();
	}
}
