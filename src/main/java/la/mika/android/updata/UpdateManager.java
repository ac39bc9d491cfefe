package la.mika.android.updata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import la.mika.android.R;

/**
 * 版本检查：取服务器上的最新版本（R.string.update_url），比安装的新时弹框提示更新
 */
public class UpdateManager {

	private static final int MSG_NEW_VERSION = 1;

	private final Context mContext;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_NEW_VERSION) {
				showUpdateDialog((JSONObject) msg.obj);
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/** 后台线程检查更新，有新版本时在主线程弹框；出错不提示 */
	public void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(get(mContext.getString(R.string.update_url)));
					int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					if (json.getInt("versionCode") > installed) {
						mHandler.obtainMessage(MSG_NEW_VERSION, json).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			return bos.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private void showUpdateDialog(JSONObject json) {
		if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
			return;
		}
		final String apkUrl = json.optString("apkUrl");
		new AlertDialog.Builder(mContext)
				.setTitle("发现新版本 " + json.optString("versionName"))
				.setMessage(json.optString("description"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
							if (!(mContext instanceof Activity)) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
}
