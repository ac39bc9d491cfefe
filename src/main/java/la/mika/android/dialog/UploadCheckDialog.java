/*
 * Asks the user to confirm an upload in a centered dialog with fixed prompt text. The re-edit
 * button closes it, and the OK button calls startUpload, which as shown also only dismisses. The
 * window width is derived from the screen width stored in ConstantValue.
 */
package la.mika.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.Tool;

public class UploadCheckDialog extends Dialog implements View.OnClickListener {
	private LayoutInflater inflater;
	private Context context;

	public UploadCheckDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(inflater.inflate(R.layout.upload_check_dialog, null));
		TextView text = (TextView)findViewById(R.popup.text);
		text.setText(R.string.check_text);
		Button reeditBtn = (Button)findViewById(R.popup.reeditBtn);
		reeditBtn.setOnClickListener(this);
		Button okBtn = (Button)findViewById(R.popup.okBtn);
		okBtn.setOnClickListener(this);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The width is the screen width minus the pixel value Tool.dp2px gives for 40, and
		// centering then splits that margin equally between the two sides.
		lp.width = ConstantValue.screenWidth - Tool.dp2px(context,40.0F);
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.popup.reeditBtn:
			dismiss();
			break;
		case R.popup.okBtn:
			startUpload();
			break;
		}
	}

	/**
	 * Public, so callers can trigger it directly; within this class it only dismisses the dialog.
	 */
	public void startUpload(){
		dismiss();
	}

}
