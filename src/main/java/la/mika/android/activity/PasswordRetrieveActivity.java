/*
 * Runs a three-step password reset screen: the user enters a login id to get an SMS code, enters
 * that code to verify it, then sets and confirms a new password. Each network step runs on its own
 * thread through a SnapService client and reports back by posting integer message codes to
 * myHandler, which changes the views. The first call's reply stores userId and signature, and the
 * later calls read them, so the steps must happen in order. The header menu button first submits
 * the code and, once passVerify is set, submits the new password.
 */
package la.mika.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.FilterUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class PasswordRetrieveActivity extends SuperActivity implements
		View.OnClickListener {
	private LinearLayout identifyingCodeLay, changePasswordLay, loginInfoVerifyLayout, loadingLay;
	private ImageView menuBut;
	private EditText loginInfoLoginId, loginInfoVerifyEdit, loginInfoPassword,
			loginInfoPasswordRecheck;
	private TextView getVidentifyingCodeBut;
	/**
	 * userId and signature are set only by a 200 reply to the SMS request; until then they stay 0
	 * and null, and the verify and reset calls still send them.
	 */
	private long userId;
	private String nominalId, from, signature;
	/**
	 * Becomes true only on message 7, which switches the menu button from code submission to
	 * password submission.
	 */
	private Boolean passVerify = false;
	/**
	 * timeleft holds the resend cooldown in seconds; counting stays true while it runs so the text
	 * watcher cannot re-enable the send button.
	 */
	private int timeleft = 60;
	private boolean counting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_retrieve);
		// from is only checked for null: when it is absent and the current user has a nominal id
		// longer than 6 characters, the id field is prefilled and locked.
		from = getIntent().getStringExtra("from");
		init();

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

	private void init() {
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("密码找回");
		homeText.setCompoundDrawables(null, null, null, null);

		menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_post);
		int padding = Tool.dp2px(PasswordRetrieveActivity.this, 8);
		menuBut.setPadding(padding, padding, padding, padding);
		menuBut.setOnClickListener(this);

		identifyingCodeLay = (LinearLayout) findViewById(R.setting.identifyingCodeLay);
		changePasswordLay = (LinearLayout) findViewById(R.setting.changePasswordLay);
		loginInfoVerifyLayout = (LinearLayout) findViewById(R.setting.loginInfoVerifyLayout);
		loginInfoVerifyLayout.setVisibility(View.GONE);
		changePasswordLay.setVisibility(View.GONE);

		loginInfoLoginId = (EditText) findViewById(R.setting.loginInfoLoginId);
		getVidentifyingCodeBut = (TextView) findViewById(R.setting.getVidentifyingCodeBut);
		getVidentifyingCodeBut.setOnClickListener(this);
		// The send button starts disabled; the watcher enables it once the id has at least 6
		// characters, e.g. "abcdef" enables it and "abcde" keeps it disabled.
		getVidentifyingCodeBut.setClickable(false);
		loginInfoLoginId.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String userId = loginInfoLoginId.getText().toString();
				// During the cooldown, edits must not re-enable the button, or a new code could be
				// requested before timeleft reaches 0.
				if (counting) {
					return;
				}
				if (userId.length() >= 6) {
					getVidentifyingCodeBut
							.setBackgroundResource(R.drawable.registlogin_submit_bg);
					getVidentifyingCodeBut.setClickable(true);
				} else {
					getVidentifyingCodeBut
							.setBackgroundResource(R.drawable.profile_editprofile_btn_bg);
					getVidentifyingCodeBut.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		loginInfoVerifyEdit = (EditText) findViewById(R.setting.loginInfoVerifyEdit);
		loginInfoPassword = (EditText) findViewById(R.setting.loginInfoPassword);
		loginInfoPasswordRecheck = (EditText) findViewById(R.setting.loginInfoPasswordRecheck);
		loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
		if (from == null && ConstantValue.snapUser.getNominalId() != null && ConstantValue.snapUser.getNominalId().length() > 6) {
			// The watcher is already attached, so this setText fires it, and because the id is
			// longer than 6 characters the send button is enabled.
			loginInfoLoginId.setText(ConstantValue.snapUser.getNominalId());
			loginInfoLoginId.setKeyListener(null);
			loginInfoLoginId.setFocusable(false);
		}
	}

	/**
	 * Created when the activity is constructed, so it handles messages on the main thread; codes 0
	 * and 1 show and hide the loading overlay, and the other codes turn server outcomes into
	 * toasts or screen changes.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadingLay.setVisibility(View.VISIBLE);
				break;
			case 1:
				loadingLay.setVisibility(View.INVISIBLE);
				break;
			// A sent code reveals the code field, disables the send button and starts the
			// 60-second cooldown with one set_time thread.
			case 2:
				loginInfoVerifyLayout.setVisibility(View.VISIBLE);
				getVidentifyingCodeBut.setText(Html.fromHtml("60秒后可重新发送"));
				counting = true;
				getVidentifyingCodeBut.setClickable(false);
				getVidentifyingCodeBut
						.setBackgroundResource(R.drawable.profile_editprofile_btn_bg);
				new Thread(set_time).start();
				Toast.makeText(PasswordRetrieveActivity.this, "验证码已通过短信发送,请稍候", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(PasswordRetrieveActivity.this, "该用户不存在，请检查后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(PasswordRetrieveActivity.this, "蜜咖堵车鸟，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(PasswordRetrieveActivity.this, "验证短信已经发送，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(PasswordRetrieveActivity.this,
						"该用户没有绑定手机，无法找回密码", Toast.LENGTH_SHORT).show();
				break;
			// A verified code hides the code section and shows the password section.
			case 7:
				identifyingCodeLay.setVisibility(View.GONE);
				changePasswordLay.setVisibility(View.VISIBLE);
				passVerify = true;
				menuBut.setImageResource(R.drawable.header_btn_check);
				break;
			case 8:
				Toast.makeText(PasswordRetrieveActivity.this, "验证码错误，请检查",
						Toast.LENGTH_SHORT).show();
				break;
			case 9:
				Toast.makeText(PasswordRetrieveActivity.this, "验证码格式错误，请检查",
						Toast.LENGTH_SHORT).show();
				break;
			case 10:
				Toast.makeText(PasswordRetrieveActivity.this, "恭喜你，密码修改成功",
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 11:
				Toast.makeText(PasswordRetrieveActivity.this,
						"抱歉，密码修改失败，请稍后重新尝试", Toast.LENGTH_SHORT).show();
				break;
			case 12:
				// 重新发送倒计时
				timeleft--;
				// Ticks chain: each tick starts the next set_time thread only while time remains,
				// so 60 becomes 59 after the first second, and after 60 ticks the count reaches 0,
				// re-enabling the button and resetting timeleft to 60.
				if (timeleft > 0) {
					getVidentifyingCodeBut.setText(timeleft + "秒后可重新发送");
					new Thread(set_time).start();
				} else {
					getVidentifyingCodeBut.setClickable(true);
					getVidentifyingCodeBut.setText(Html.fromHtml("重新发送"));
					getVidentifyingCodeBut
							.setBackgroundResource(R.drawable.registlogin_submit_bg);
					timeleft = 60;
					counting = false;
				}
				break;
			case 15:
				Toast.makeText(PasswordRetrieveActivity.this, "网络不可用，请检查网络?",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private Runnable runnable_getVerify = new Runnable() {
		public void run() {
			// Message 0 shows the overlay; message 1 at the end hides it whatever happened, since
			// close and that send run after the try.
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			SnapService.Client client;
			try {
				client = snapclient.open(PasswordRetrieveActivity.this);
				// nominalId keeps the id exactly as it was when the code was requested.
				nominalId = loginInfoLoginId.getText().toString();
				SnapUser snapUser = client.doSendSMS(nominalId);
				int status = snapUser.getActionResult();
				System.out.println("status="+status);
				// Only 200, 613, 602 and 614 produce feedback; any other status just hides the
				// overlay.
				if (status == 200) {
					userId = snapUser.getUserId();
					signature = snapUser.getSignature();
					// 验证码通过短信发送成功
					myHandler.sendEmptyMessage(2);
				} else if (status == 613) {
					// 该用户不存在
					myHandler.sendEmptyMessage(4);
				} else if (status == 602) {
					// 验证短信已经发送，请稍后再试
					myHandler.sendEmptyMessage(5);
				} else if (status == 614) {
					// 该用户没有绑定手机，无法找回密码
					myHandler.sendEmptyMessage(6);
				}
			}  catch (NoNetWorkException e) {
				// This catch sits before the general one so that being offline gets its own toast
				// (15) instead of the generic busy message (3).
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				// 蜜咖堵车鸟，请稍后再试
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};

	private Runnable runnable_checkVerify = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			SnapService.Client client;
			try {
				client = snapclient.open(PasswordRetrieveActivity.this);
				// Sends the userId stored by the SMS step together with the typed code; only
				// statuses 200 and 615 produce feedback.
				SnapUser snapUser = client.doVerifySMS(userId,
						loginInfoVerifyEdit.getText().toString());
				int status = snapUser.getActionResult();
				if (status == 200) {
					// 验证码验证成功，进入修改密码界面，隐藏验证码的界面
					myHandler.sendEmptyMessage(7);
				} else if (status == 615) {
					// 验证码错误
					myHandler.sendEmptyMessage(8);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				// 蜜咖堵车鸟，请稍后再试
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};

	private Runnable runnable_resetPwd = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			SnapService.Client client;
			try {
				client = snapclient.open(PasswordRetrieveActivity.this);
				// The new password goes through Tool.getMD5 before it is sent, together with the
				// signature from the SMS step.
				int status = client.resetPwd(userId, signature, Tool
						.getMD5(loginInfoPassword.getText().toString()));
				if (status == 200) {
					// 密码修改成功
					myHandler.sendEmptyMessage(10);
				} else if (status == 615) {
					// 修改密码失败
					myHandler.sendEmptyMessage(11);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				// 蜜咖堵车鸟，请稍后再试
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};

	private Runnable set_time = new Runnable() {
		public void run() {
			try {
				// One tick: wait a second, then post 12 and let the handler decide whether to
				// start the next tick.
				Thread.sleep(1000);
				myHandler.sendEmptyMessage(12);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A FilterUtil result of 0 or -1 shows a toast and stops; otherwise the two entries must
	 * match, and the reset thread starts only for a result of 1, so any other value does nothing.
	 */
	private void checkFilter(String userpsw, String pswcheck) {
		int isPasswordSuit = FilterUtil.passwordFilter(userpsw);
		if (isPasswordSuit == 0) {
			Toast.makeText(PasswordRetrieveActivity.this, "密码含有非法字符，请检查",
					Toast.LENGTH_SHORT).show();
		} else if (isPasswordSuit == -1) {
			Toast.makeText(PasswordRetrieveActivity.this, "密码有效长度为6-20位，请检查",
					Toast.LENGTH_SHORT).show();
		} else if (!userpsw.equals(pswcheck)) {
			Toast.makeText(PasswordRetrieveActivity.this, "两次密码不一致，请检查",
					Toast.LENGTH_SHORT).show();
		} else if (isPasswordSuit == 1) {
			// 最后执行修改密码操作
			new Thread(runnable_resetPwd).start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;
		case R.actionbar.menuBut:
			// Before a code has been requested the code field is hidden, so the button only tells
			// the user to get a code first.
			if (loginInfoVerifyLayout.getVisibility() == View.GONE) {
				if (!passVerify) {
					Toast.makeText(PasswordRetrieveActivity.this, "请先获取验证码",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// In the code stage, FilterUtil.isVerifyCode checks the format locally, and a bad code
			// posts 9 without any network call.
			if (!passVerify) {
				String code = loginInfoVerifyEdit.getText().toString();
				if (FilterUtil.isVerifyCode(code)) {
					// 验证短信的进程
					new Thread(runnable_checkVerify).start();
				} else {
					myHandler.sendEmptyMessage(9);
				}
			} else {
				String psw = loginInfoPassword.getText().toString();
				String pswcheck = loginInfoPasswordRecheck.getText().toString();
				checkFilter(psw, pswcheck);
			}
			break;
		case R.setting.getVidentifyingCodeBut:
			// Every click starts a new request; repeat sends are held back only because the button
			// is made unclickable during the cooldown.
			new Thread(runnable_getVerify).start();
			break;
		}
	}
}
