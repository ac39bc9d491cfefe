/*
 * Base activity that registers each instance with AppApplication's activity stack in onCreate, so
 * subclasses must call super.onCreate.
 */
package la.mika.android.activity;

import android.app.Activity;
import android.os.Bundle;

import la.mika.android.AppApplication;

public class SuperActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//将当前Activity添加到activity堆栈
		AppApplication.getInstance().addActivity(this);
	};
}
