/*
 * Offers two choices in a centered dialog, and each choice opens its own settings activity and
 * then closes the dialog. It reuses the generic simple_dialog layout and relabels its two text
 * views, so the ids named dialogCamera and dialogGallery stand here for changing the ID and
 * changing the password.
 */
package la.mika.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import la.mika.android.R;
import la.mika.android.activity.SettingLoginIdActivity;
import la.mika.android.activity.SettingPasswordActivity;

public class SettingInfoDialog extends Dialog implements android.view.View.OnClickListener {

	private LayoutInflater factory;
	private Context context;

	public SettingInfoDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		factory = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.simple_dialog, null));
		TextView settingId = (TextView)findViewById(R.comment.dialogCamera);
		TextView settingPassword = (TextView)findViewById(R.comment.dialogGallery);
		settingId.setText("更改ID");
		settingPassword.setText("更改密码");
		settingId.setOnClickListener(this);
		settingPassword.setOnClickListener(this);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		// Each branch starts its activity from the stored context before dismissing, so the
		// dialog's context must be able to start activities.
		switch (v.getId()) {
		case R.comment.dialogCamera:
			Intent intent = new Intent(context,SettingLoginIdActivity.class);
			context.startActivity(intent);
			dismiss();
			break;
		case R.comment.dialogGallery:
			Intent intent2 = new Intent(context,SettingPasswordActivity.class);
			context.startActivity(intent2);
			dismiss();
			break;
		}
	}

}
