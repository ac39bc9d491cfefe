/*
 * Two-item avatar menu. onCreate inflates the layout, routes both TextViews to onClick and centers
 * the window. A click calls goChange or goDelete, which subclasses override to act on the choice.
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

/**
 * 头像菜单：更换、删除。两个钩子只关闭对话框，调用方重写后先调 super 关闭。
 */
public class UserPictureDialog extends Dialog implements View.OnClickListener {

	private LayoutInflater inflater;
	private TextView dialogChange;
	private TextView dialogDelete;

	/**
	 * Only keeps the inflater; the view fields stay null until onCreate runs on the first show.
	 */
	public UserPictureDialog(Context context, int theme) {
		super(context, theme);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(inflater.inflate(R.layout.user_picture_dialog, null));

		dialogChange = (TextView) findViewById(R.id.userPictureChange);
		dialogDelete = (TextView) findViewById(R.id.userPictureDelete);
		dialogChange.setOnClickListener(this);
		dialogDelete.setOnClickListener(this);

		// Only gravity is changed, so the width comes from the theme and layout.
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userPictureChange:
			goChange();
			break;
		case R.id.userPictureDelete:
			goDelete();
			break;
		}
	}

	public void goChange() {
		dismiss();
	}

	public void goDelete() {
		dismiss();
	}
}
