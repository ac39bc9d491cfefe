/*
 * Shows the simple_dialog layout centred on screen with two tappable text options, dispatching
 * them by view id to goCamera or goGallery. Both of these only dismiss the dialog, so overriding
 * them is what gives each option an effect.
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

public class CommentPictureDialog extends Dialog  implements android.view.View.OnClickListener{
	
	private LayoutInflater factory;

	public CommentPictureDialog(Context context, int theme) {
		super(context, theme);
		this.factory = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.simple_dialog, null));
		
		TextView dialogCamera = (TextView)findViewById(R.comment.dialogCamera);
		TextView dialogGallery = (TextView)findViewById(R.comment.dialogGallery);
		
		dialogCamera.setOnClickListener(this);
		dialogGallery.setOnClickListener(this);
		
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	public void onClick(View v) {
		// Ids other than the two options fall through the switch and nothing happens.
		switch (v.getId()) {
		
		case R.comment.dialogCamera: {
			goCamera();
		}break;
		case R.comment.dialogGallery: {
			goGallery();
		}break;
		
		}
	}
	
	public void goGallery() {
		dismiss();
	}
	
	public void goCamera() {
		dismiss();
	}

}
