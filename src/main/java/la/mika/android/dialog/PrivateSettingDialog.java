/*
 * Reuses the three-option cover_picture_dailog layout as a generic three-choice settings dialog,
 * centred on screen. The option labels come from setOneText, setTwoText and setThreeText. A tap
 * calls goSettingOne, goSettingTwo or goSettingThree, each of which only dismisses.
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

public class PrivateSettingDialog extends Dialog implements android.view.View.OnClickListener{

	private LayoutInflater inflater;
	private TextView settingOne;
	private TextView settingTwo;
	private TextView settingThree;
	private Context context;
	
	public PrivateSettingDialog(Context context, int theme) {
		super(context, theme);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(inflater.inflate(R.layout.cover_picture_dailog, null));
		
		// The mapping is not in layout order: option one is dialogDelete, option two is
		// dialogCamera and option three is dialogGallery. onClick keeps the same pairing.
		settingOne = (TextView)findViewById(R.coverdialog.dialogDelete);
		settingTwo = (TextView)findViewById(R.coverdialog.dialogCamera);
		settingThree = (TextView)findViewById(R.coverdialog.dialogGallery);

		settingOne.setOnClickListener(this);
		settingTwo.setOnClickListener(this);
		settingThree.setOnClickListener(this);
		
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.coverdialog.dialogDelete: {
			goSettingOne();
		}break;
		case R.coverdialog.dialogGallery: {
			goSettingThree();
		}break;
		case R.coverdialog.dialogCamera: {
			goSettingTwo();
		}break;
		}
	}
	
	//一些自定义设置，方便使用
	public void setOneText(String str) {
		// These setters work only once onCreate has assigned the TextViews; before that the fields
		// are null.
		settingOne.setText(str);
	}
	public void setTwoText(String str) {
		settingTwo.setText(str);
	}
	public void setThreeText(String str) {
		settingThree.setText(str);
	}
	
	//点击事件做设置,在继承此类后，重写此方法，然后再调用super.goSettingOne或goSettingTwo或goSettingThree
	public void goSettingOne() {
		dismiss();
	}
	
	public void goSettingTwo() {
		dismiss();
	}
	
	public void goSettingThree() {
		dismiss();
	}
}
