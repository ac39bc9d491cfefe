/*
 * ListActivity counterpart of SuperActivity: each instance is added to AppApplication's activity
 * stack in onCreate.
 */
package la.mika.android.activity;

import android.app.ListActivity;
import android.os.Bundle;

import la.mika.android.AppApplication;

public class SuperListActivity extends ListActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//将当前Activity添加到activity堆栈
		AppApplication.getInstance().addActivity(this);
	};
}
