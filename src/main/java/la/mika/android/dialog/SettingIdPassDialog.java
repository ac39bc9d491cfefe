/*
 * Shows a dialog where the user enters a login id and a password twice, checks that input locally,
 * and then binds those credentials to the current account on a background thread. A click on the
 * setting button copies the three text fields into id, pass and passcheck. loginFilter then
 * validates them with FilterUtil and an equality check. Only fully valid input sets binding and
 * starts runnable_setting. That runnable reports its start, its outcome and its end to the
 * caller's Handler as message codes, and it clears binding when done, so extra clicks are ignored
 * while a request runs.
 */
package la.mika.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.FilterUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class SettingIdPassDialog extends Dialog implements android.view.View.OnClickListener {

	private LayoutInflater factory;
	private LinearLayout passwordRecheckLayout;
	private EditText loginId,password,passwordRecheck;
	private Context context;
	private String id,pass,passcheck;
	private Handler myHandler;
	private SharedPreferences sp;
	/**
	 * Volatile because the worker thread clears it while onClick reads it on the UI thread.
	 */
	private volatile boolean binding;

	public SettingIdPassDialog(Context context,int theme,Handler myHandler) {
		super(context,theme);
		factory = LayoutInflater.from(context);
		this.context = context;
		this.myHandler = myHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.setting_dialog_idpass, null));
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		// The same private preference file receives the new nominalId when binding succeeds.
		sp = context.getSharedPreferences("fbbPreference", Context.MODE_PRIVATE);
		loginId = (EditText)findViewById(R.popup.loginId);
		password = (EditText)findViewById(R.popup.password);
		// The confirm-password row appears once the password field gains focus. The listener only
		// reads passwordRecheckLayout when focus arrives, and by then the lookup a few lines below
		// has assigned it.
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					passwordRecheckLayout.setVisibility(View.VISIBLE);
				}
			}

		});
		passwordRecheckLayout = (LinearLayout)findViewById(R.popup.passwordRecheckLayout);
		passwordRecheck = (EditText)findViewById(R.popup.passwordRecheck);
		Button laterBtn = (Button)findViewById(R.popup.laterBtn);
		laterBtn.setOnClickListener(this);
		Button settingBtn = (Button)findViewById(R.popup.settingBtn);
		settingBtn.setOnClickListener(this);
	}
	/**
	 * Handler codes sent: 0 first, then one result code (4 for status 200, 5 for 611, 6 for 610, 7
	 * for any other status, 15 for NoNetWorkException, 3 for any other Exception), and after
	 * either path is caught, 1.
	 */
	private Runnable runnable_setting = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(context);
				// The password goes through Tool.getMD5 before it is sent, and the account's user
				// id and signature come from the shared ConstantValue.snapUser.
				int status = c.doBinding(ConstantValue.snapUser.getUserId(),ConstantValue.snapUser.getSignature(), id, Tool.getMD5(pass));
				if(status == 200){
					dismiss();//dialog取消显示
					// On success the new id is stored both in memory on snapUser and under the
					// "nominalId" preference key, and commit writes it before message 4 is sent.
					ConstantValue.snapUser.setNominalId(id);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("nominalId", id);
					edit.commit();
					myHandler.sendEmptyMessage(4);
				}else if(status == 611){
					myHandler.sendEmptyMessage(5);
				}else if(status == 610){
					myHandler.sendEmptyMessage(6);
				}else{
					myHandler.sendEmptyMessage(7);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// These steps sit after the try block, so they run whether the call returned a status
			// or threw an Exception, which re-enables the setting button.
			snapclient.close();
			binding = false;
			myHandler.sendEmptyMessage(1);
		}
	};
	/**
	 * 登陆设置过滤
	 */
	private void loginFilter(String username,String userpsw,String pswcheck){
		// Checks run in a fixed order and stop at the first failure: username code -1 or -2, then
		// password code 0 or -1, then mismatch. For example, a valid name with "abc123" and
		// "abc124" shows only the mismatch toast. A request starts only when the name code is
		// positive and the password code is 1, so any other codes show nothing and start nothing.
		int isNameSuit  =  FilterUtil.usernameFilter(username);  //判断用户名格式是否符合要求
		if(isNameSuit == -1){
			Toast.makeText(context, "账户含非法字符，请检查", Toast.LENGTH_SHORT).show();
		}else if(isNameSuit == -2){
			Toast.makeText(context, "账户有效长度为6-20位，请检查", Toast.LENGTH_SHORT).show();
		}else{
			int isPasswordSuit = FilterUtil.passwordFilter(userpsw); //判断密码格式是否符合要求
			if(isPasswordSuit == 0){
				Toast.makeText(context, "密码含有非法字符，请检查", Toast.LENGTH_SHORT).show();
			}else if(isPasswordSuit == -1){
				Toast.makeText(context, "密码有效长度为6-20位，请检查", Toast.LENGTH_SHORT).show();
			}else if(!userpsw.equals(pswcheck)){
				Toast.makeText(context, "两次密码不一致，请检查", Toast.LENGTH_SHORT).show();
			}else if(isNameSuit > 0 && isPasswordSuit ==1){  //符合要求时方可登陆
				binding = true;
				new Thread(runnable_setting).start();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.popup.laterBtn:
			dismiss();
			break;
		case R.popup.settingBtn:
			// Ignores clicks while a binding request is still in flight.
			if(binding){
				break;
			}
			id = loginId.getText().toString();
			pass = password.getText().toString();
			passcheck = passwordRecheck.getText().toString();
			loginFilter(id, pass, passcheck);
			break;
		}
	}

}
