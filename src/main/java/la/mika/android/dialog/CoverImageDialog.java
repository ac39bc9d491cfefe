/*
 * Shows the cover_picture_dailog layout centred on screen with three tappable text options for
 * delete, gallery and camera. onClick routes each tap by view id to doDelete, goGallery or
 * goCamera. Each of these only calls dismiss, so overriding them is what attaches real behaviour
 * to an option.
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

public class CoverImageDialog extends Dialog implements android.view.View.OnClickListener{

	private LayoutInflater inflater;
	private TextView dialogDelete;
	private TextView dialogGallery;
	private TextView dialogCamera;
	private Context context;
	
	public CoverImageDialog(Context context, int theme) {
		super(context, theme);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(inflater.inflate(R.layout.cover_picture_dailog, null));
		
		// These lookups need setContentView to have run first, or findViewById returns null and
		// setting the listeners fails.
		dialogDelete = (TextView)findViewById(R.coverdialog.dialogDelete);
		dialogGallery = (TextView)findViewById(R.coverdialog.dialogGallery);
		dialogCamera = (TextView)findViewById(R.coverdialog.dialogCamera);
		
		dialogCamera.setOnClickListener(this);
		dialogDelete.setOnClickListener(this);
		dialogGallery.setOnClickListener(this);
		
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.coverdialog.dialogDelete: {
			doDelete();
		}break;
		case R.coverdialog.dialogGallery: {
			goGallery();
		}break;
		case R.coverdialog.dialogCamera: {
			goCamera();
		}break;
		}
	}
	
	public void doDelete() {
		dismiss();
	}
	
	public void goGallery() {
		dismiss();
	}
	
	public void goCamera() {
		dismiss();
	}
}
