/*
 * Shows a web page for one category. It reads typeId and typeName from the launching Intent, puts
 * the name in the action bar and loads the URL from the web_url string resource with the id
 * appended. The back key first steps back through the WebView history. The action bar home button
 * finishes the activity, and onResume/onPause report the session to MobclickAgent.
 */
package la.mika.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;

/**
 * 网页频道（横幅频道 3）：标题为分类名，页面由服务器按分类 id 提供
 */
public class WebActivity extends SuperActivity implements View.OnClickListener {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		// A missing extra gives 0, so the loaded URL then ends in "0".
		long typeId = getIntent().getLongExtra("typeId", 0);
		String typeName = getIntent().getStringExtra("typeName");

		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText(typeName);
		// Removes the drawables set in the layout so the bar shows only the category name.
		homeText.setCompoundDrawables(null, null, null, null);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		// The id is appended as decimal digits with no separator, so id 12 loads the resource text
		// followed by "12".
		webView.loadUrl(getString(R.string.web_url) + typeId);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the page has history; otherwise the default handling runs
		// and leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
