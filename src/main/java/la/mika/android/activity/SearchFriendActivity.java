/*
 * Lets the user type a nickname, looks the user up on a background thread through SnapService, and
 * opens OtherProfileActivity with the id that was found. The worker talks to the UI only through
 * myHandler codes: 0 shows the dialog, 1 hides it, 2 opens the profile, 3 reports a server error,
 * 14 not found and 15 no network. foundUserId is set by the worker before code 2 is sent and read
 * by the handler afterwards.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.quabetec.service.SnapUser;
import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

/**
 * 查找好友：按昵称查找，找到后打开其个人主页
 */
public class SearchFriendActivity extends SuperActivity implements View.OnClickListener {

	private EditText searchName;
	private String name;//输入的昵称
	/**
	 * Written by the search thread before it sends message 2, and read when the handler handles
	 * that message.
	 */
	private long foundUserId;
	private ProgressDialog mProgressDialogLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend);
		/*设置返回键*/
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		/*设置标题*/
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("查找好友");
		homeText.setCompoundDrawables(null, null, null, null);
		/*设置查找按钮*/
		ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_check);
		int padding = Tool.dp2px(this, 8.0F);
		menuBut.setPadding(padding, padding, padding, padding);
		menuBut.setOnClickListener(this);

		searchName = (EditText) findViewById(R.id.searchName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created while the activity is built on the main thread, so messages are handled on the UI
	 * thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Closes any dialog still showing so a repeated search does not stack dialogs.
				if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				mProgressDialogLoading = new ProgressDialog(SearchFriendActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在查找...");
				mProgressDialogLoading.show();
				// The dialog is not cancelable, so any key event, Back included, closes it here;
				// returning false lets the event continue.
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				});
				break;
			case 1:
				if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				break;
			case 2:
				//找到用户，打开其主页
				Intent intent = new Intent(SearchFriendActivity.this, OtherProfileActivity.class);
				intent.putExtra("userId", foundUserId);
				startActivity(intent);
				break;
			case 3:
				Toast.makeText(SearchFriendActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 14:
				Toast.makeText(SearchFriendActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
				break;
			case 15:
				Toast.makeText(SearchFriendActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**按昵称查找用户*/
	private Runnable runnable_search = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SearchFriendActivity.this);
				SnapUser user = c.getTaUserInfoByNameS(ConstantValue.snapUser.getUserId(), name);
				// A null reply, action result 613 and user id 0 are all handled as no such user.
				if (user == null || user.getActionResult() == 613 || user.getUserId() == 0) {
					myHandler.sendEmptyMessage(14);
				} else {
					foundUserId = user.getUserId();
					myHandler.sendEmptyMessage(2);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Runs after success and failure alike; if open threw before a transport existed,
			// close does nothing.
			snapclient.close();
			// Sent last, so the dialog closes after the result message, which is already queued.
			myHandler.sendEmptyMessage(1);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;
		case R.actionbar.menuBut:
			// Read on the main thread before the thread starts; trimming makes whitespace-only
			// input count as empty.
			name = searchName.getText().toString().trim();
			if (name.length() == 0) {
				Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
			} else {
				Tool.hideSoftkeybord(this, searchName);
				new Thread(runnable_search).start();
			}
			break;
		}
	}
}
