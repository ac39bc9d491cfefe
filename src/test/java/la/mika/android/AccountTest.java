package la.mika.android;

import static la.mika.android.Phone.fbb;
import static la.mika.android.Phone.toast;
import static la.mika.android.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;
import com.quabetec.service.SnapUser;
import com.quabetec.service.SnapUserDetail;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import la.mika.android.activity.HomePageActivity;
import la.mika.android.constant.ConstantValue;

/** Registration's 600, login, QQ and Weibo login, password reset and the first-run report, from the start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Test
	public void firstRunReportsTheDownloadOnce() {
		Phone.boot();
		Phone.start();
		Phone.until(() -> SnapServer.data().downloads.size() == 1);
		assertNotNull(SnapServer.data().downloads.get(0)[0]);
		assertEquals("mika", SnapServer.data().downloads.get(0)[1]);
		// a later start, a login (it rewrites the saved user), the start after it, a logout: no second report
		Activity home = Phone.signIn("ahua2013", "123456");
		Phone.restart();
		assertTrue(Phone.start() instanceof HomePageActivity);
		Phone.logout(home);
		Phone.run(1000);
		assertEquals(1, SnapServer.data().downloads.size());
	}

	@Test
	public void oneTapRegistrationWithATakenNicknameSaysSo() {
		Phone.boot();
		Activity guide = Phone.start();
		synchronized (SnapServer.LOCK) {
			SnapServer.data().user(3).nick = SnapServer.data().defaultNick();
		}
		toast(guide, R.popup.regist, "昵称已存在,请重新尝试");
		assertEquals(0, fbb().getLong("userId", 0));
		assertEquals(View.GONE, guide.findViewById(R.popup.loadingLayout).getVisibility());
		assertTrue(guide.findViewById(R.popup.regist).isClickable());
	}

	@Test
	public void loginOpensHomeAndTheUserIsRestoredAtTheNextStart() {
		Phone.boot();
		assertTrue(Phone.signIn("ahua2013", "123456") instanceof HomePageActivity);
		assertEquals(2, fbb().getLong("userId", 0));
		Phone.restart();
		SnapUser user = ConstantValue.snapUser;
		assertEquals("阿花", user.getNickName());
		assertEquals("ahua2013", user.getNominalId());
		assertEquals("喜欢拍吃的", user.getPersonalSign());
		assertEquals("13800000001", user.getSnapUserDetail().getUserPhone());
		assertEquals(Data.url("head_2.png"), user.getHeadUrl());
		assertTrue(Phone.start() instanceof HomePageActivity);
	}

	@Test
	public void loginRulesAndAnswers() {
		Phone.boot();
		Activity login = Phone.start();
		login.findViewById(R.popup.login).performClick();
		Activity screen = Phone.follow(login);
		View submit = screen.findViewById(R.login.submit);
		assertFalse(submit.isClickable());
		type(screen, R.login.username, "ahua2013");
		assertFalse(submit.isClickable());
		type(screen, R.login.password, "1");
		assertTrue(submit.isClickable());
		String[][] cases = { { "ahua", "123456", "账户有效长度为6-20位，请检查" }, { "ahua 2013", "123456", "账户含非法字符，请检查" },
				{ "ahua2013", "123 456", "密码含有非法字符，请检查" }, { "ahua2013", "12345", "密码有效长度为6-20位，请检查" },
				{ "ahua2013", "654321", "密码错误" }, { "nobody01", "123456", "账户不存在" } };
		for (String[] c : cases) {
			type(screen, R.login.username, c[0]);
			type(screen, R.login.password, c[1]);
			toast(screen, R.login.submit, c[2]);
		}
		assertEquals(0, fbb().getLong("userId", 0));
	}

	@Test
	public void qqLoginGoesHomeOrRegistersWithTheQqProfile() {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			SnapServer.data().user(4).oauthType = 1;
			SnapServer.data().user(4).openId = "qq-xiaoyu";
		}
		assertTrue(alliance("qq-xiaoyu", R.popup.login_alliance_qq) instanceof HomePageActivity);
		assertEquals(4, fbb().getLong("userId", 0));

		Tencent.nickname = "企鹅";
		assertTrue(alliance("qq-new", R.popup.login_alliance_qq) instanceof HomePageActivity);
		Data.User user = SnapServer.data().userByNick("企鹅");
		assertEquals("qq-new", user.openId);
		assertEquals(user.id, fbb().getLong("userId", 0));
		assertNotNull(SnapServer.data().pics.get(user.head));
		assertEquals(Data.url(user.head), fbb().getString("headUrl", null));
	}

	@Test
	public void weiboLoginGoesHomeOrRegistersWithTheWeiboProfile() {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			SnapServer.data().user(4).oauthType = 2;
			SnapServer.data().user(4).openId = "42";
		}
		assertTrue(alliance("42", R.popup.login_alliance_weibo) instanceof HomePageActivity);
		assertEquals(4, fbb().getLong("userId", 0));

		WeiboAuth.screenName = "围脖";
		assertTrue(alliance("43", R.popup.login_alliance_weibo) instanceof HomePageActivity);
		Data.User user = SnapServer.data().userByNick("围脖");
		assertEquals(2, user.oauthType);
		assertEquals(user.id, fbb().getLong("userId", 0));
		assertNotNull(SnapServer.data().pics.get(user.head));
	}

	/** The QQ and Weibo stand-ins' accounts as shipped, signed out (they are statics of the JVM). */
	@After
	public void signInsAsShipped() {
		Tencent.openId = "qq-openid-1";
		Tencent.nickname = "QQ用户";
		WeiboAuth.uid = "1000000001";
		WeiboAuth.screenName = "微博用户";
		QQAuth.createInstance("YOUR_QQ_APP_ID", RuntimeEnvironment.getApplication()).getQQToken().setAccessToken(null);
	}

	@Test
	public void passwordResetFromLoginAndFromSettings() throws Exception {
		Phone.boot();
		Activity login = Phone.start();
		login.findViewById(R.popup.login).performClick();
		login = Phone.follow(login);
		login.findViewById(R.login.pwforgetBtn).performClick();
		Activity retrieve = Phone.follow(login);
		type(retrieve, R.setting.loginInfoLoginId, "ahua2013");
		reset(retrieve, "ahua2013", "abcdef");
		type(login, R.login.username, "ahua2013");
		type(login, R.login.password, "abcdef");
		login.findViewById(R.login.submit).performClick();
		Activity home = Phone.follow(login);
		assertTrue(home instanceof HomePageActivity);

		// from settings (change password -> forgot), the id is filled in and locked
		Activity password = SettingsTest.infoDialog(Phone.settings(home), "更改密码");
		password.findViewById(R.setting.changePassForget).performClick();
		retrieve = Phone.follow(password);
		EditText id = (EditText) retrieve.findViewById(R.setting.loginInfoLoginId);
		assertEquals("ahua2013", id.getText().toString());
		assertFalse(id.isFocusable());
		reset(retrieve, "ahua2013", "ghijkl");
		assertEquals(200, Phone.client().doLoginS("ahua2013", Data.md5("ghijkl"), 2, null).getActionResult());
	}

	@Test
	public void passwordResetRulesAndAnswers() {
		Phone.boot();
		Activity login = Phone.start();
		login.findViewById(R.popup.login).performClick();
		login = Phone.follow(login);
		login.findViewById(R.login.pwforgetBtn).performClick();
		Activity retrieve = Phone.follow(login);
		toast(retrieve, R.actionbar.menuBut, "请先获取验证码");
		String[][] cases = { { "nobody01", "该用户不存在，请检查后再试" }, { "daxiong", "该用户没有绑定手机，无法找回密码" },
				{ "ahua2013", "验证码已通过短信发送,请稍候" } };
		for (String[] c : cases) {
			type(retrieve, R.setting.loginInfoLoginId, c[0]);
			toast(retrieve, R.setting.getVidentifyingCodeBut, c[1]);
		}
		type(retrieve, R.setting.loginInfoVerifyEdit, "12");
		toast(retrieve, R.actionbar.menuBut, "验证码格式错误，请检查");
		String code = SnapServer.data().lastSmsCode("ahua2013");
		type(retrieve, R.setting.loginInfoVerifyEdit, code.equals("000000") ? "111111" : "000000");
		toast(retrieve, R.actionbar.menuBut, "验证码错误，请检查");
		type(retrieve, R.setting.loginInfoVerifyEdit, code);
		retrieve.findViewById(R.actionbar.menuBut).performClick();
		Phone.until(() -> retrieve.findViewById(R.setting.changePasswordLay).getVisibility() == View.VISIBLE);
		type(retrieve, R.setting.loginInfoPassword, "abcdef");
		type(retrieve, R.setting.loginInfoPasswordRecheck, "abcdeg");
		toast(retrieve, R.actionbar.menuBut, "两次密码不一致，请检查");

		// a second screen asks again within the minute
		retrieve.finish();
		login.findViewById(R.login.pwforgetBtn).performClick();
		Activity again = Phone.follow(login);
		type(again, R.setting.loginInfoLoginId, "ahua2013");
		toast(again, R.setting.getVidentifyingCodeBut, "验证短信已经发送，请稍后再试");
	}

	/** Sends the code to {@code loginId}, verifies it and sets {@code password} on the retrieve screen. */
	private static void reset(Activity retrieve, String loginId, String password) {
		retrieve.findViewById(R.setting.getVidentifyingCodeBut).performClick();
		Phone.until(() -> retrieve.findViewById(R.setting.loginInfoVerifyLayout).getVisibility() == View.VISIBLE);
		type(retrieve, R.setting.loginInfoVerifyEdit, SnapServer.data().lastSmsCode(loginId));
		retrieve.findViewById(R.actionbar.menuBut).performClick();
		Phone.until(() -> retrieve.findViewById(R.setting.changePasswordLay).getVisibility() == View.VISIBLE);
		type(retrieve, R.setting.loginInfoPassword, password);
		type(retrieve, R.setting.loginInfoPasswordRecheck, password);
		toast(retrieve, R.actionbar.menuBut, "恭喜你，密码修改成功");
		assertTrue(retrieve.isFinishing());
	}

	/** Signs in with QQ or Weibo as {@code account} from a fresh install; returns the screen it opens. */
	private static Activity alliance(String account, int button) {
		fbb().edit().clear().commit();
		ConstantValue.snapUser = new SnapUser().setSnapUserDetail(new SnapUserDetail());
		QQAuth.createInstance("YOUR_QQ_APP_ID", RuntimeEnvironment.getApplication()).getQQToken().setAccessToken(null);
		Tencent.openId = account;
		WeiboAuth.uid = account;
		Activity guide = Phone.start();
		guide.findViewById(button).performClick();
		return Phone.follow(guide);
	}
}
