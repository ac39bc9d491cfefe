/*
 * Shows a sign-in form whose submit button works only while both fields hold text. On submit it
 * checks both values locally, then signs in on a worker thread. The worker calls the remote
 * service, saves the returned profile into the private preference file and into
 * ConstantValue.snapUser, and reports each outcome to myHandler as a message code. That way the
 * dialog, toasts and navigation all run on the main thread. The id and psw fields are set on
 * submit just before the worker starts, and the worker reads them from there.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.quabetec.service.SnapUser;
import com.quabetec.service.SnapUserDetail;
import com.umeng.analytics.MobclickAgent;

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.FilterUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class LoginActivity extends SuperActivity implements View.OnClickListener{
	/**
	 * Copied from the two fields on each submit; the worker thread reads these, so they must be
	 * set before it starts.
	 */
	private String id;
	private String psw;
    private EditText username;
    private EditText password;
    private TextView submit;
    private LinearLayout pwforgetBtn;
    private SharedPreferences sp;
    private ProgressDialog mProgressDialogLoading;
    /**
     * Keys of three flags that a successful sign-in writes as false, next to the profile values.
     */
    private static String postKey="isPostFirst";
	private static String homeKey = "isHomeFirst";
	private static String aviaryKey = "isAviaryFirst";
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The same preference file the worker clears and rewrites on success, so it is loaded
		// before any submit can happen.
		sp = super.getSharedPreferences("fbbPreference", MODE_PRIVATE);
		init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent records each visible period of
		// this screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void init(){
		// Reworks the shared action bar: home icon and back arrow shown, title hidden, the three
		// menu slots hidden, and the home area made to act as back.
		ImageView homeIcon=(ImageView)findViewById(R.actionbar.homeIcon);
		homeIcon.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)homeIcon.getLayoutParams();
		// The 20dp left margin is turned into pixels for the current screen density.
		params.setMargins(Tool.dp2px(LoginActivity.this, 20), 0, 0, 0);
		homeIcon.setLayoutParams(params);
		ImageView backArrow=(ImageView)findViewById(R.actionbar.backArrow);
		backArrow.setVisibility(View.VISIBLE);
        TextView hometext=(TextView)findViewById(R.actionbar.homeText);
		hometext.setVisibility(View.GONE);
		RelativeLayout back=(RelativeLayout)findViewById(R.actionbar.home); 
		back.setClickable(true);
		back.setOnClickListener(LoginActivity.this);
				
		ImageView menu3=(ImageView)findViewById(R.actionbar.menu3);
		// INVISIBLE rather than GONE keeps the slots' space in the bar layout.
		menu3.setVisibility(View.INVISIBLE);
		ImageView menu2=(ImageView)findViewById(R.actionbar.menu2);
		menu2.setVisibility(View.INVISIBLE);
		ImageView menu1=(ImageView)findViewById(R.actionbar.menu1);
		menu1.setVisibility(View.INVISIBLE);
				
		
		username=(EditText)findViewById(R.login.username);
		password=(EditText)findViewById(R.login.password);
		submit=(TextView)findViewById(R.login.submit);
		submit.setOnClickListener(LoginActivity.this);
		// Starts disabled because both fields start empty; the two watchers below switch it on and
		// off.
		submit.setClickable(false);	
		pwforgetBtn=(LinearLayout)findViewById(R.login.pwforgetBtn);
		pwforgetBtn.setClickable(true);
		pwforgetBtn.setOnClickListener(LoginActivity.this);
			
		// Both watchers run the same test on both fields, so editing either one re-evaluates the
		// button; for example name "abc" with an empty password keeps it unclickable with the
		// greyed background.
		username.addTextChangedListener(new TextWatcher()
		{  
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }  
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{  
				String indexName=username.getText().toString();
				String indexPsw=password.getText().toString();
			    if (indexName.length()>0&&indexPsw.length()>0)
			    {	
			    	submit.setBackgroundResource(R.drawable.registlogin_submit_bg);
				    submit.setClickable(true);
			    }else{
			    	submit.setBackgroundResource(R.drawable.registlogin_submit_bg_noenabled);
			    	submit.setClickable(false);	
			    } 
			}  			
			public void afterTextChanged(Editable s) { }  });
		
		password.addTextChangedListener(new TextWatcher()
		{  

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }  
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{  
				String indexName=username.getText().toString();
				String indexPsw=password.getText().toString();
			    if (indexName.length()>0&&indexPsw.length()>0)
			    {	
			    	submit.setBackgroundResource(R.drawable.registlogin_submit_bg);
				    submit.setClickable(true);
			    }else{
			    	submit.setBackgroundResource(R.drawable.registlogin_submit_bg_noenabled);
			    	submit.setClickable(false);	
			    } 
			}  			
			public void afterTextChanged(Editable s) { }  });
		
	}
	
	/**
	 * Uses FilterUtil result codes: for the name, -1 means illegal characters and -2 a bad length;
	 * for the password, 0 means illegal characters and -1 a bad length. Each failure shows one
	 * toast and stops. Only a positive name code together with password code 1 starts the sign-in
	 * thread.
	 */
	private void loginFilter(String username,String userpsw){			
			//用户名不能为空，为6-20字符		
			int isNameSuit=FilterUtil.usernameFilter(username);
			if(isNameSuit==-1){
				Toast.makeText(LoginActivity.this, "账户含非法字符，请检查", Toast.LENGTH_SHORT).show();
			}else if(isNameSuit==-2){
				Toast.makeText(LoginActivity.this, "账户有效长度为6-20位，请检查", Toast.LENGTH_SHORT).show();
			}else{
				//密码不能为空，为6-20字符		
			    int isPasswordSuit=FilterUtil.passwordFilter(userpsw);
			    if(isPasswordSuit==0){
			    	Toast.makeText(LoginActivity.this, "密码含有非法字符，请检查", Toast.LENGTH_SHORT).show();
			    }else if(isPasswordSuit==-1){
			    	Toast.makeText(LoginActivity.this, "密码有效长度为6-20位，请检查", Toast.LENGTH_SHORT).show();
			    }else if(isNameSuit>0&&isPasswordSuit==1){
			    	new Thread(runnable).start();
			     }
		   }
	}
	/**
	 * Runs on the main thread and turns the worker's codes into UI: 0 opens the loading dialog, 1
	 * closes it, 2 opens the home page, 3, 4, 5 and 15 show the server-busy, wrong-password,
	 * unknown-account and no-network toasts.
	 */
	Handler myHandler = new Handler() {
	    public void handleMessage(Message msg) {   
	         switch (msg.what) {
		         case 0:
		        	// Any earlier dialog is dismissed and dropped first, so a second code 0 never
		        	// stacks two dialogs.
		        	if (mProgressDialogLoading != null) {
						if (mProgressDialogLoading.isShowing())
							mProgressDialogLoading.dismiss();
						mProgressDialogLoading = null;
					}
		 			mProgressDialogLoading = new ProgressDialog(LoginActivity.this,R.style.myDialogTheme2);
		 			mProgressDialogLoading.setIndeterminate(true);
		 			mProgressDialogLoading.setCancelable(false);
		 			mProgressDialogLoading.setMessage("正在加载...");
		 			mProgressDialogLoading.show();
		 		    // setCancelable(false) alone would ignore the back key; this listener
		 		    // dismisses on any key event and returns false so the event is still passed
		 		    // on.
		 		    mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
		 				@Override
		 				public boolean onKey(DialogInterface dialog, int keyCode,
		 						KeyEvent event) {
		 					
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
		        	Intent intent=new Intent(LoginActivity.this, HomePageActivity.class);
		     	    startActivity(intent);
		     	    // Opens the home page, then asks the application object to close its tracked
		     	    // activities.
		     	    AppApplication.getInstance().closeAllActivity(); 
		             break;	
		         case 3:
		        	 Toast.makeText(LoginActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
		             break;
		         case 4:
		        	 Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
		             break;
		         case 5:
		        	 Toast.makeText(LoginActivity.this, "账户不存在", Toast.LENGTH_SHORT).show();
		             break;
		         case 15:
		        	 Toast.makeText(LoginActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
		             break;
	         }
	    }		
	};
	/**
	 * Off the main thread: shows the loading dialog, opens a service client and signs in with the
	 * MD5 of the password, 2 and null. Status 200 is success, 612 a wrong password, 613 an unknown
	 * account; any other status only closes the dialog.
	 */
	private Runnable runnable = new Runnable() {
	    @Override
	    public void run() {	    	
	    	myHandler.sendEmptyMessage(0);
	    	SnapServiceClient snapclient = new SnapServiceClient();
			SnapService.Client service;	
			try {
				service = snapclient.open(LoginActivity.this);				
				SnapUser snapUser =  service.doLoginS(id, Tool.getMD5(psw), 2, null);
				int status=snapUser.getActionResult();
				if (status==200) {
					SharedPreferences.Editor editor=sp.edit();
					// clear() wipes every key in the file, including any earlier profile, so only
					// isReport survives this first commit.
					editor.clear();
					editor.putBoolean("isReport", true); // the download report is sent once per install
					editor.commit(); 
					ConstantValue.snapUser = snapUser;
					// An empty detail object is put in place so the mail and phone reads below do
					// not hit a null detail.
					if (ConstantValue.snapUser.getSnapUserDetail() == null ) {
						ConstantValue.snapUser.setSnapUserDetail(new SnapUserDetail());
					}	
					
					editor.putLong("userId", ConstantValue.snapUser.getUserId());
					editor.putString("signature", ConstantValue.snapUser.getSignature());
					editor.putString("nickName", ConstantValue.snapUser.getNickName());
					editor.putString("headUrl", ConstantValue.snapUser.getHeadUrl());
					editor.putString("nominalId", ConstantValue.snapUser.getNominalId());
					editor.putString("personalSign", ConstantValue.snapUser.getPersonalSign());
					editor.putString("mail", ConstantValue.snapUser.getSnapUserDetail().getUserEmail());
					editor.putString("phone", ConstantValue.snapUser.getSnapUserDetail().getUserPhone());
					// The three flags are written as false on every successful sign-in.
					editor.putBoolean(postKey, false);
					editor.putBoolean(homeKey, false);
					editor.putBoolean(aviaryKey, false);
					editor.commit();  
					// Sent only after the second commit, so the saved profile is on disk before
					// the home page opens.
					myHandler.sendEmptyMessage(2);
				}else if(status==612){
					myHandler.sendEmptyMessage(4);
				}else if(status==613){
					myHandler.sendEmptyMessage(5);
				}
				
			} catch (NoNetWorkException e1) {
               // No network gets its own code 15; every other exception maps to the server-busy
               // code 3.
               myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Reached after success and after either failure, so the client is closed and code 1,
			// queued last, hides the dialog.
			snapclient.close();
	  		myHandler.sendEmptyMessage(1);
	    }
	};
	
	@Override
	public void onClick(View v) {
        // Home finishes this screen, the forgot-password link opens the recovery screen tagged
        // with its origin, and submit copies both fields into id and psw before validation.
        switch(v.getId()){
		case R.actionbar.home:
			finish();
			break;
		case R.login.pwforgetBtn:
			Intent intent = new Intent(LoginActivity.this, PasswordRetrieveActivity.class); 
			intent.putExtra("from", "LoginActivity");
			LoginActivity.this.startActivity(intent);
			break;		
		case R.login.submit:		
			id=username.getText().toString();
			psw=password.getText().toString();				
			loginFilter(id,psw);
			break;
        }
	}
}
