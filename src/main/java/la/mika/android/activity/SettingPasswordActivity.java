/*
 * Change-password screen that checks the old, new and repeated password locally, then submits MD5
 * hashes of the old and new password to SnapService. Pressing the check button copies the three
 * fields into instance fields and runs loginFilter. Only when every check passes does it start
 * runnable_setting on a worker thread. The worker reports back through myHandler codes, and status
 * 200 finishes the screen. The "forget" row opens PasswordRetrieveActivity, and the
 * repeat-password row appears once the new-password field gains focus.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.FilterUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

/***
 * 设置 - 更改密码
 */
public class SettingPasswordActivity extends SuperActivity implements View.OnClickListener {
	private EditText changePassOld,changePassNew,changePassRecheck;
	private LinearLayout changePassRecheckLayout,changePassForget;
	
	private ProgressDialog mProgressDialogLoading;//进度对话框
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_password);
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
		//标题栏
		RelativeLayout back=(RelativeLayout)findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView homeText=(TextView)findViewById(R.actionbar.homeText);
		homeText.setText("更改密码");
		homeText.setCompoundDrawables(null, null, null, null);
		ImageView menuBut=(ImageView)findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_check);
		int padding=Tool.dp2px(this, 8);
		menuBut.setPadding(padding, padding, padding, padding);
		menuBut.setOnClickListener(this);
		
		//主体部分
		changePassOld=(EditText)findViewById(R.setting.changePassOld);
		changePassNew=(EditText)findViewById(R.setting.changePassNew);
		changePassRecheck=(EditText)findViewById(R.setting.changePassRecheck);
		changePassRecheckLayout=(LinearLayout)findViewById(R.setting.changePassRecheckLayout);
		changePassForget=(LinearLayout)findViewById(R.setting.changePassForget);
		
		changePassForget.setClickable(true);
		changePassForget.setOnClickListener(this);
		// The repeat row is only ever made visible here, never hidden again, so it stays shown
		// after the first focus.
		changePassNew.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    if(hasFocus) {
			    	changePassRecheckLayout.setVisibility(View.VISIBLE);
			    }
			}
		});
	}
	
	/**
	 * 菜单、返回键响应
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			//返回按钮
			case R.actionbar.home:
				finish();
				break;
			//提交按钮
			case R.actionbar.menuBut:
				// Kept in fields rather than passed along, because runnable_setting reads oldpsw
				// and newpsw later on the worker thread.
				oldpsw = changePassOld.getText().toString();
	            newpsw = changePassNew.getText().toString();
	            newpswcheck = changePassRecheck.getText().toString();
	            loginFilter(oldpsw,newpsw,newpswcheck);
				break;
			case R.setting.changePassForget:
				Intent intent=new Intent(SettingPasswordActivity.this,PasswordRetrieveActivity.class);
				startActivity(intent);
				break;
		}
	}
	/**
	 * 提交前检测密码合法性
	 */
	private void loginFilter(String oldpsw,String newpsw,String newpswcheck){
		// 旧密码过滤
		int isNameSuit = FilterUtil.passwordFilter(oldpsw);
		// Judging by the toast texts, 0 means illegal characters and -1 means a length outside 6
		// to 20. Each failing check shows one toast and stops, so only the first problem is
		// reported.
		if (isNameSuit == 0) {
			Toast.makeText(SettingPasswordActivity.this,"旧密码含有非法字符，请检查",Toast.LENGTH_SHORT).show();
		} else if (isNameSuit == -1) {
			Toast.makeText(SettingPasswordActivity.this,"旧密码有效长度为6-20位，请检查",Toast.LENGTH_SHORT).show();
		} else {
			// 新密码过滤
			int isPasswordSuit = FilterUtil.passwordFilter(newpsw);
			if (isPasswordSuit == 0) {
				Toast.makeText(SettingPasswordActivity.this,"密码含有非法字符，请检查",Toast.LENGTH_SHORT).show();
			} else if (isPasswordSuit == -1) {
				Toast.makeText(SettingPasswordActivity.this,"密码有效长度为6-20位，请检查",Toast.LENGTH_SHORT).show();
			}else if(!newpsw.equals(newpswcheck)){
				Toast.makeText(SettingPasswordActivity.this,"两次密码不一致，请检查",Toast.LENGTH_SHORT).show();
			}else{
				// The thread starts only when both filter results are exactly 1. Any other value
				// besides 0 and -1 reaches this point and ends with no message.
				if (isNameSuit == 1 && isPasswordSuit == 1) {
					new Thread(runnable_setting).start();
				}
			}
		}
	}
	
	/**
	 * 所传参数
	 */
	private String oldpsw, newpsw, newpswcheck;
	/**
	 * handler
	 */
    Handler myHandler = new Handler() {  
        public void handleMessage(Message msg) {
             switch (msg.what) {
             	// Unlike the notification screen, the dialog text here is fixed, because this
             	// screen only submits.
             	case 0:
             		if (mProgressDialogLoading != null) {
            			if (mProgressDialogLoading.isShowing()) {
            				mProgressDialogLoading.dismiss();
            			}
            			mProgressDialogLoading = null;
            		}
            		mProgressDialogLoading = new ProgressDialog(SettingPasswordActivity.this, R.style.myDialogTheme2);
            		mProgressDialogLoading.setIndeterminate(true);
            		mProgressDialogLoading.setCancelable(false);
            		mProgressDialogLoading.setMessage("正在设置...");
            		
            		mProgressDialogLoading.show();
            		// Any key event, including back, dismisses the dialog despite
            		// setCancelable(false); the request keeps running and its result toast still
            		// appears.
            		mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    			@Override
		    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    				dialog.dismiss();
		    				return false;
		    			}
		    		});
            		break;
             	case 1:
             		if (mProgressDialogLoading != null) {
                        if (mProgressDialogLoading.isShowing()) {
                            mProgressDialogLoading.dismiss();
                        }
             		}
             		break;
            	case 2:
            		Toast.makeText(SettingPasswordActivity.this, "密码更改成功", Toast.LENGTH_SHORT).show();
            		finish();
            		break;
            	case 3:
            		Toast.makeText(SettingPasswordActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
            		break;
            	case 5:
            		Toast.makeText(SettingPasswordActivity.this, "旧密码错误，请重新尝试", Toast.LENGTH_SHORT).show();
            		break;
            	case 7:
            		Toast.makeText(SettingPasswordActivity.this, "信息有误，请重新尝试", Toast.LENGTH_SHORT).show();
            		break;
            	case 15:
            		Toast.makeText(SettingPasswordActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
            		break;
            }  
        }  
   };
   
   /**
    * 提交密码修改
    */
   private Runnable runnable_setting = new Runnable(){
   	@Override
		public void run() {
		myHandler.sendEmptyMessage(0);//加载进度条
		SnapServiceClient snapclient = new SnapServiceClient();
		try {
			SnapService.Client service = snapclient.open(SettingPasswordActivity.this);
			// Both passwords are hashed with Tool.getMD5 before the call. Status 200 sends message
			// 2 (success and finish), 612 sends 5 (wrong old password), and any other status sends
			// 7.
			int status =service.doChangePwd(ConstantValue.snapUser.getUserId(),
					ConstantValue.snapUser.getSignature(),
					Tool.getMD5(oldpsw), Tool.getMD5(newpsw));
			if(status==200)
			{
				myHandler.sendEmptyMessage(2);
			}
			else if(status == 612){
				myHandler.sendEmptyMessage(5);
			}
			else{
				myHandler.sendEmptyMessage(7);
			}
			
		} catch (NoNetWorkException e){
			myHandler.sendEmptyMessage(15);
		}
		catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(3);
		}
		// Reached after either the success path or a caught exception, so the client is closed
		// before the dismiss message is sent.
		snapclient.close();
		
		// Sent last, after the result code, so the result toast is queued before the dialog
		// closes.
		myHandler.sendEmptyMessage(1);//关闭进度条
	}
  };
}
