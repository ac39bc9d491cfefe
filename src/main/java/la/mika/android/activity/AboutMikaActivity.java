/*
 * Shows the app's own name and version read from its package info, with a back button in the
 * action bar and analytics calls paired on resume and pause.
 */
package la.mika.android.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;

/**
 * 关于蜜咔：应用名称和版本号
 */
public class AboutMikaActivity extends SuperActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_mika);
		/*设置返回键*/
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		/*设置标题*/
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("关于蜜咔");
		// Clears the title's compound drawables so it shows as plain text.
		homeText.setCompoundDrawables(null, null, null, null);

		TextView aboutName = (TextView) findViewById(R.id.aboutName);
		TextView aboutVersion = (TextView) findViewById(R.id.aboutVersion);
		try {
			PackageManager pm = getPackageManager();
			// Looks up this app's own package; on NameNotFoundException the fields stay unset and
			// the error is only printed.
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			aboutName.setText(info.applicationInfo.loadLabel(pm));
			aboutVersion.setText("版本 " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause below, so the analytics library can track time on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;
		}
	}
}
