/*
 * Shows a form for editing the signed-in user's nickname, mail, phone and personal signature,
 * prefilled from the shared user object in ConstantValue. Tapping the check button validates the
 * fields, builds a new SnapUserDetail and hands it to a background Runnable that sends it to the
 * SnapService. The Runnable reports back only through myHandler message codes, so every dialog,
 * toast and state change happens on the UI thread. On success the shared user, the
 * SharedPreferences and a static refresh flag are updated, and the activity finishes with
 * RESULT_OK.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.quabetec.service.SnapUserDetail;
import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.fragment.ProfileListFragment;
import la.mika.android.tool.FilterUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class SettingProfileActivity extends SuperActivity implements View.OnClickListener{
	private EditText editProfileNickname,editProfileMail,editProfilePhone,editProfileSign;
	private String nickname,sign;

	private SnapUserDetail snapUserDetail;
	private SharedPreferences sp;
	private ProgressDialog mProgressDialogLoading;

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and each case below runs on the UI thread. Codes: 0 show loading, 1 hide loading, 2
	 * saved, 3 unexpected error, 4 rejected, 5 nickname taken, 15 no network.
	 */
	Handler myHandler = new Handler() { 
		public void handleMessage(Message msg) {   
			switch (msg.what) {   
			case 0:
				// A dialog left from an earlier save is dismissed and dropped, so only one loading
				// dialog exists at a time.
				if(mProgressDialogLoading!=null){
					if(mProgressDialogLoading.isShowing())
						mProgressDialogLoading.dismiss();
					mProgressDialogLoading = null;
				}
				mProgressDialogLoading = new ProgressDialog(SettingProfileActivity.this,R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在加载...");
				mProgressDialogLoading.show();
				// The dialog is not cancelable, but any key event reaching it, such as back, still
				// dismisses it. Returning false leaves the event unconsumed.
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
						arg0.dismiss();
						return false;
					}
				});
				break;
			case 1:
				// The worker sends this last, after its result message, so the dialog is closed
				// only once the outcome has been handled.
				if(mProgressDialogLoading!=null&&mProgressDialogLoading.isShowing())
					mProgressDialogLoading.dismiss();
				break;
			case 2:
				// Nickname, sign, mail and phone are all taken from the detail that was actually
				// sent.
				SnapUserDetail sent = (SnapUserDetail) msg.obj;
				// msg.obj is the same detail object the worker sent, so the in-memory user matches
				// exactly what the server accepted.
				ConstantValue.snapUser.setNickName(sent.getNickName());
				ConstantValue.snapUser.setPersonalSign(sent.getPersonalSign());
				ConstantValue.snapUser.setSnapUserDetail(sent);
				// Static flag raised for ProfileListFragment. It is not cleared here.
				ProfileListFragment.isFresh = true;

				// An empty mail or phone was never set on the detail, so whatever its getter
				// returns for an unset field is written here.
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("nickName", sent.getNickName());
				edit.putString("personalSign", sent.getPersonalSign());
				edit.putString("mail", sent.getUserEmail());
				edit.putString("phone", sent.getUserPhone());
				// commit writes synchronously, before the activity finishes.
				edit.commit();
				Toast.makeText(SettingProfileActivity.this, "保存成功", Toast.LENGTH_SHORT).show();

				// The empty Intent carries no extras, so the caller only sees RESULT_OK.
				Intent intent = new Intent();
				setResult(RESULT_OK ,intent);
				finish();
				break;
			case 3:
				Toast.makeText(SettingProfileActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(SettingProfileActivity.this, "修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(SettingProfileActivity.this, "昵称已存在,请重新尝试", Toast.LENGTH_SHORT).show();
				break;
			case 15:
				Toast.makeText(SettingProfileActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			default:   
				break;   
			}   
		}   
	};

	/**
	 * Runs on the thread started in onClick, which keeps the blocking service call off the UI
	 * thread.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			// The field is read once, so a later tap that replaces snapUserDetail cannot change
			// what this run sends or reports in message 2.
			final SnapUserDetail detail = snapUserDetail;
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SettingProfileActivity.this);
				int status = c.doEditMyInfoS(detail);
				// 200 means saved and 600 means the nickname is already in use. Any other status
				// counts as a failed edit.
				if(status==200){
					myHandler.obtainMessage(2, detail).sendToTarget();
				}else if(status==600){
					myHandler.sendEmptyMessage(5);
				}else{
					myHandler.sendEmptyMessage(4);
				}
			}catch(NoNetWorkException ne){
				myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Reached on every caught path, so the client is closed and message 1 hides the
			// loading dialog whatever the outcome.
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	} ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_profile);
		// Private preference file that message 2 updates with the saved profile.
		sp = super.getSharedPreferences("fbbPreference", MODE_PRIVATE);

		// init must follow setContentView, because it looks up views in that layout.
		init();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); //友盟页面统计
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); //友盟页面统计
	}

	private void init(){
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home); 
		back.setOnClickListener(this);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("编辑我的资料");
		homeText.setCompoundDrawables(null, null, null, null);
		// The action bar's menu button serves as the save button, and its clicks go to onClick.
		ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_check);
		// 8dp is converted to pixels for the screen density, so the check icon keeps the same
		// visual padding on every screen.
		int i = Tool.dp2px(this,8);
		menuBut.setPadding(i, i, i, i);
		menuBut.setOnClickListener(this);

		TextView editProfileUserid = (TextView) findViewById(R.setting.editProfileUserid);

		// Precondition: ConstantValue.snapUser and its detail must already be set, since both are
		// used below without a null check.
		if(ConstantValue.snapUser.getNominalId()!=null)
			editProfileUserid.setText("ID : " + ConstantValue.snapUser.getNominalId());

		editProfileNickname = (EditText) findViewById(R.setting.editProfileNickname);
		editProfileMail = (EditText) findViewById(R.setting.editProfileMail);
		editProfileSign = (EditText) findViewById(R.setting.editProfileSign);
		editProfilePhone = (EditText) findViewById(R.setting.editProfilePhone);


		SnapUserDetail mSnapUserDetail = ConstantValue.snapUser.getSnapUserDetail();
		// Each field is prefilled only when the stored value is non-null. Otherwise the layout's
		// default is kept.
		if(mSnapUserDetail.getNickName()!=null)
			editProfileNickname.setText(mSnapUserDetail.getNickName());
		if(mSnapUserDetail.getUserEmail()!=null)
			editProfileMail.setText(mSnapUserDetail.getUserEmail());
		if(mSnapUserDetail.getUserPhone()!=null)
			editProfilePhone.setText(mSnapUserDetail.getUserPhone());
		if(mSnapUserDetail.getPersonalSign()!=null)
			editProfileSign.setText(mSnapUserDetail.getPersonalSign());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;
		case R.actionbar.menuBut:
			// Only the nickname is trimmed, so a nickname of spaces counts as empty, while spaces
			// in the other fields are kept.
			nickname = editProfileNickname.getText().toString().trim();
			String mail = editProfileMail.getText().toString();
			sign = editProfileSign.getText().toString();
			String phone = editProfilePhone.getText().toString();

			// Checks run in the order mail, phone, nickname, and the first failure shows its toast
			// and stops. An empty mail or phone skips its format check.
			if(mail.length()>0&&!FilterUtil.isEmail(mail)){
				Toast.makeText(SettingProfileActivity.this, "电子邮箱地址错误,请检查", Toast.LENGTH_SHORT).show();
				// This break leaves the switch, so no request is sent.
				break;
			}else if(phone.length()>0&&!FilterUtil.isPhone(phone)){
				Toast.makeText(SettingProfileActivity.this, "手机号码错误，请检查", Toast.LENGTH_SHORT).show();
				break;
			}else{
				// A fresh detail is built on each tap, and the worker reads it through this field.
				snapUserDetail = new SnapUserDetail();
				if(nickname.length()>0){
					snapUserDetail.setNickName(nickname); 
				}else{
					Toast.makeText(SettingProfileActivity.this, "昵称不能为空，请检查", Toast.LENGTH_SHORT).show();
					break;
				}
				
				if(mail.length()>0)
					snapUserDetail.setUserEmail(mail);
				
				// Unlike an empty mail or phone, an empty sign is sent as an empty string rather
				// than left unset.
				if(sign.length()>0){
					snapUserDetail.setPersonalSign(sign);
				}else{
					snapUserDetail.setPersonalSign("");
				}
				
				if(phone.length()>0)
					snapUserDetail.setUserPhone(phone);
				
				// The current user's id and signature travel inside the detail, because the
				// service call takes only this object.
				snapUserDetail.setUserId(ConstantValue.snapUser.getUserId());
				snapUserDetail.setSignature(ConstantValue.snapUser.getSignature());

				new Thread(runnable).start();
			}
			break;
		default:
			break;
		}
	}	
}
