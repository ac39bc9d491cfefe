/*
 * Reuses the simple_dialog layout and its dialogCamera and dialogGallery ids as two generic
 * setting options, centred on screen. The option labels come from setOneText and setTwoText. A tap
 * on either option calls goSettingOne or goSettingTwo, which only dismiss the dialog.
 */
package la.mika.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import la.mika.android.R;

public class NoCarePrivateSettingDialog extends Dialog implements
		android.view.View.OnClickListener {

	private LayoutInflater factory;
	private TextView settingOne;
	private TextView settingTwo;

	public NoCarePrivateSettingDialog(Context context, int theme) {
		super(context, theme);
		this.factory = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.simple_dialog, null));

		// The first option is the view with id dialogCamera and the second is the one with id
		// dialogGallery, whatever those names suggest.
		settingOne = (TextView) findViewById(R.comment.dialogCamera);
		settingTwo = (TextView) findViewById(R.comment.dialogGallery);

		settingOne.setOnClickListener(this);
		settingTwo.setOnClickListener(this);

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	// 一些自定义设置，方便使用
	public void setOneText(String str) {
		// settingOne and settingTwo are only assigned in onCreate, so the text setters need the
		// dialog created first, e.g. after show(); called earlier they throw NullPointerException.
		settingOne.setText(str);
	}

	public void setTwoText(String str) {
		settingTwo.setText(str);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.comment.dialogCamera: {
			goSettingOne();
		}
			break;
		case R.comment.dialogGallery: {
			goSettingTwo();
		}
			break;
		}
	}

	// 点击事件做设置,在继承此类后，重写此方法，然后再调用super.goSettingOne或goSettingTwo
	public void goSettingOne() {
		dismiss();
	}

	public void goSettingTwo() {
		dismiss();
	}

}
