/*
 * Shows a centred dialog from the setting_dialog_icon layout with a user icon, a setting button
 * and a cancel image, and plays an entry animation on the tap image. Clicks are routed by view id.
 * Cancel dismisses and then calls doCancel, the icon calls doSet and the button calls doSubmit,
 * and all three of these are empty hooks for overriding. The content view is inflated in the
 * constructor, so getCustomView can return it before the dialog is shown.
 */
package la.mika.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import la.mika.android.R;

public class SettingIconDialog extends Dialog implements android.view.View.OnClickListener{
	
	private LayoutInflater inflater;
	Button settingBtn;
	private ImageView userIcon;
	private View customView;
	private Context context;

	public SettingIconDialog(Context context, int theme) {
		super(context, theme);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
		// Inflating here rather than in onCreate means customView exists right after construction,
		// and onCreate installs that same instance.
		this.customView= inflater.inflate(R.layout.setting_dialog_icon, null);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(customView);
		userIcon = (ImageView)findViewById(R.popup.userIcon);
		settingBtn = (Button)findViewById(R.popup.settingBtn);
		ImageView cancelBtn=(ImageView)findViewById(R.popup.cancelBtn);
		ImageView tap=(ImageView)findViewById(R.popup.tap);
		// Loads the animation with the stored context and starts it on the tap image each time
		// onCreate runs.
		Animation localAnimation = AnimationUtils.loadAnimation(this.context, R.anim.deco_palette_in);
		localAnimation.getFillAfter();
		tap.startAnimation (localAnimation);
		
		userIcon.setClickable(true);
		userIcon.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	
	public void doSet() {
		
	}
	public View getCustomView(){
		return this.customView;
	}
	
	public void doSubmit () {
		
	}
	public void doCancel(){
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The dialog is dismissed before doCancel runs, so an override sees a dialog already
		// closing. The icon and button leave the dialog open unless their hooks close it.
		case R.popup.cancelBtn:
			dismiss();
			doCancel();
			break;
		case R.popup.userIcon: {
			doSet();
		} break;
		case R.popup.settingBtn:{
			doSubmit();
		} break;
		}
	}
}
