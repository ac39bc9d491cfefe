/*
 * Binds a login ID and password to the signed-in user. The save button reads the ID, the password
 * and a repeated password. It checks the first two with FilterUtil and requires both password
 * entries to match before starting runnable_setting on a new thread. That worker calls doBinding
 * on a SnapService client and reports only through myHandler message codes. Those codes show and
 * dismiss the progress dialog and pick the result toast. On status 200 they update
 * ConstantValue.snapUser, set ProfileListFragment.isFresh and store "nominalId" in the
 * "fbbPreference" file. The fields id, psw and pswcheck are set on the UI thread in onClick before
 * the thread starts.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.fragment.ProfileListFragment;
import la.mika.android.tool.FilterUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class SettingLoginInfoActivity extends SuperActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_login_info);
		// The handler's success case writes to sp, so it must be ready before the first save.
		sp = super.getSharedPreferences("fbbPreference", Context.MODE_PRIVATE);
		init();
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void init(){
		/*设置返回键*/
		RelativeLayout back = (RelativeLayout)this.findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		/*设置标题*/
		TextView homeText = (TextView)this.findViewById(R.actionbar.homeText);
		homeText.setText("设置ID和密码");
		homeText.setCompoundDrawables(null, null, null, null);
		/*设置保存按钮*/
		ImageView menuBut = (ImageView)this.findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_check);
		// Converts 8 dp to pixels for the screen density and uses it as equal padding around the
		// save icon.
		int padding = Tool.dp2px(this, 8.0F);
		menuBut.setPadding(padding, padding, padding, padding);
		menuBut.setOnClickListener(this);
		/*初始化输入框*/
		loginInfoLoginId = (EditText)this.findViewById(R.setting.loginInfoLoginId);
		loginInfoPassword = (EditText)this.findViewById(R.setting.loginInfoPassword);
		loginInfoPasswordRecheck = (EditText)this.findViewById(R.setting.loginInfoPasswordRecheck);
	}
	
	/**
	 * Runs the checks in order: username, password, then equality of the two entries. The first
	 * failure shows one toast and returns. The thread starts only if usernameFilter returned a
	 * positive value and passwordFilter returned 1.
	 */
	private void loginFilter(String username, String userpsw, String pswcheck){
		int isNameSuit = FilterUtil.usernameFilter(username);
		if(isNameSuit == -1){
			Toast.makeText(SettingLoginInfoActivity.this, "账户含非法字符，请检查", Toast.LENGTH_SHORT).show();
		}else if(isNameSuit == -2){
			Toast.makeText(SettingLoginInfoActivity.this, "账户有效长度为6-20位，请检查", Toast.LENGTH_SHORT).show();
		}else{
			int isPasswordSuit = FilterUtil.passwordFilter(userpsw);
			if(isPasswordSuit == 0){
				Toast.makeText(SettingLoginInfoActivity.this, "密码含有非法字符，请检查", Toast.LENGTH_SHORT).show();
			}else if(isPasswordSuit == -1){
				Toast.makeText(SettingLoginInfoActivity.this, "密码有效长度为6-20位，请检查", Toast.LENGTH_SHORT).show();
			}else if(!userpsw.equals(pswcheck)){//两次密码不一致
				Toast.makeText(SettingLoginInfoActivity.this, "两次密码不一致，请检查", Toast.LENGTH_SHORT).show();
			}else if(isNameSuit > 0 && isPasswordSuit == 1){
				//单独开启一条线程进行设置
				new Thread(runnable_setting).start();
			}
		}
	}
	
	private EditText loginInfoLoginId;
	private EditText loginInfoPassword;
	private EditText loginInfoPasswordRecheck;
	private String id;//输入ID
	private ProgressDialog mProgressDialogLoading;
	private String psw;//输入第1次密码
	private String pswcheck;//输入第2次密码
	private SharedPreferences sp;
	/**
	 * Bound to the main looper because it is built while the activity is constructed on the main
	 * thread. The worker's messages are handled in send order: 0, the result code, then 1.
	 */
	Handler myHandler = new Handler(){		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Discards any earlier dialog so a repeated save tracks only the new one.
				if(mProgressDialogLoading != null){
					if(mProgressDialogLoading.isShowing()){
						mProgressDialogLoading.dismiss();
					}
					mProgressDialogLoading = null;
				}
				mProgressDialogLoading = new ProgressDialog(SettingLoginInfoActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在设置...");
				mProgressDialogLoading.show();
				// Any key, back included, dismisses the dialog despite setCancelable(false).
				// Returning false passes the event on.
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				});
				break;
			case 1:
				if(mProgressDialogLoading != null && mProgressDialogLoading.isShowing()){
					mProgressDialogLoading.dismiss();
				}
				break;
			case 2:
				//绑定成功，更新内存的用户信息
				ConstantValue.snapUser.setNominalId(id);
				// Static flag on ProfileListFragment, set to true here and never reset by this
				// screen.
				ProfileListFragment.isFresh = true;
				//更新sp
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("nominalId", id);
				// Synchronous write, so the stored ID is saved before finish.
				edit.commit();
				Toast.makeText(SettingLoginInfoActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 5:
				Toast.makeText(SettingLoginInfoActivity.this, "账户已存在，请重新尝试", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(SettingLoginInfoActivity.this, "账户已被绑定，请使用修改功能", Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(SettingLoginInfoActivity.this, "信息有误，请重新尝试", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(SettingLoginInfoActivity.this, "蜜咖堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 15:
				Toast.makeText(SettingLoginInfoActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**绑定登录ID和密码*/
	private Runnable runnable_setting = new Runnable(){
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SettingLoginInfoActivity.this);
				// Status 200 maps to message 2, 610 to 6 (account already bound, use the change
				// screen), 611 to 5 (account exists), and any other status to 7. The password is
				// passed through Tool.getMD5 before it is sent.
				int status = c.doBinding(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), id, Tool.getMD5(psw));
				if(status == 200){
					myHandler.sendEmptyMessage(2);
				}else if(status == 610){
					myHandler.sendEmptyMessage(6);
				}else if(status == 611){
					myHandler.sendEmptyMessage(5);
				}else{
					myHandler.sendEmptyMessage(7);
				}
			} catch(NoNetWorkException e){
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Runs on every path that reaches here, and message 1 then dismisses the dialog even
			// after a success toast and finish.
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home :
			finish();
			break;
		case R.actionbar.menuBut:
			id = loginInfoLoginId.getText().toString();
			psw = loginInfoPassword.getText().toString();
			// All three values are captured before loginFilter so the worker reads the same id and
			// psw that were checked.
			pswcheck = loginInfoPasswordRecheck.getText().toString();
			//登录过滤
			loginFilter(id, psw, pswcheck);
			break;
		}		
	}
}
