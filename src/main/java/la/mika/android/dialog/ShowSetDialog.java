/*
 * Shows a three-item action menu whose labels and actions depend on num. With num 2 the items are
 * share, collect to folder and report; with num 3 they are edit title, delete photo and share.
 * Both modes use the same three view ids, so onClick checks num again to route each id. Every
 * action method only dismisses the dialog.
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

public class ShowSetDialog extends Dialog implements android.view.View.OnClickListener {

	private LayoutInflater factory;
	private int num;//功能编号

	public ShowSetDialog(Context context, int theme, int num) {
		super(context, theme);
		factory = LayoutInflater.from(context);
		this.num = num;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A num other than 2 or 3 sets no content view and attaches no listeners, though the
		// window is still centered.
		if (num == 2) {
			setContentView(factory.inflate(R.layout.simple_dialog_three, null));
			TextView edit = (TextView) findViewById(R.comment.dialogCamera);
			edit.setText("分享");
			TextView delete = (TextView) findViewById(R.comment.dialogGallery);
			delete.setText("收藏到文件夹");
			TextView share = (TextView) findViewById(R.comment.dialogShare);
			share.setText("向运营商举报");
			edit.setOnClickListener(this);
			delete.setOnClickListener(this);
			share.setOnClickListener(this);
		} else if (num == 3) { //显示编辑、删除、分享设置
			setContentView(factory.inflate(R.layout.simple_dialog_three, null));
			TextView edit = (TextView) findViewById(R.comment.dialogCamera);
			edit.setText("编辑标题");
			TextView delete = (TextView) findViewById(R.comment.dialogGallery);
			delete.setText("删除相片");
			TextView share = (TextView) findViewById(R.comment.dialogShare);
			share.setText("分享");
			edit.setOnClickListener(this);
			delete.setOnClickListener(this);
			share.setOnClickListener(this);
		} 
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		// Routing table: dialogCamera goes to share (2) or edit (3), dialogGallery to collect or
		// delete, and dialogShare to report or share. With any other num, a click does nothing.
		switch (v.getId()) {
		case R.comment.dialogCamera:
			if (num == 2) {
				doShare();
			} else if (num == 3) {
				doEdit();
			}
			break;
		case R.comment.dialogGallery:
			if (num == 2) {
				doCollect();
			} else if (num == 3) {
				doDelete();
			}
			break;
		case R.comment.dialogShare:
			if (num == 2) {
				doReport();
			} else if (num == 3) {
				doShare();
			}
			break;


		}
	}
	/**
	 * Each of these public action methods only closes the dialog, so every menu item has the same
	 * visible effect.
	 */
	public void doReport(){
		dismiss();
	}
	public void doShare(){
		dismiss();
	}
	public void doEdit(){
		dismiss();
	}
	public void doDelete(){
		dismiss();
	}
	public void doCollect(){
		dismiss();
	}

}
