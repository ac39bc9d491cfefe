package la.mika.android;

import static la.mika.android.AccountTest.fbb;
import static la.mika.android.AccountTest.toast;
import static la.mika.android.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.file.Files;

import la.mika.android.activity.AboutMikaActivity;
import la.mika.android.activity.AppGuideActivity;
import la.mika.android.activity.BlackListActivity;
import la.mika.android.activity.CropImageActivity;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.InviteFriendsActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.SearchFriendActivity;
import la.mika.android.activity.SettingActivity;
import la.mika.android.activity.SettingLoginIdActivity;
import la.mika.android.activity.SettingLoginInfoActivity;
import la.mika.android.activity.SettingNotificationActivity;
import la.mika.android.activity.SettingPasswordActivity;
import la.mika.android.activity.SettingProfileActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.CoverImageDialog;

/** Settings: its entries, logout, profile, login id, notifications, password, about, find friends, avatar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void eachEntryOpensItsScreen() {
		Phone.boot();
		Activity settings = settings(Phone.signIn("ahua2013", "123456"));
		assertEquals(" ID : ahua2013", ((TextView) settings.findViewById(R.actionbar.homeText)).getText().toString());
		int[] entries = { R.setting.editProfile, R.setting.notification, R.setting.aboutMika, R.setting.inviteFriends,
				R.setting.searchFriends, R.setting.blackList };
		Class<?>[] screens = { SettingProfileActivity.class, SettingNotificationActivity.class, AboutMikaActivity.class,
				InviteFriendsActivity.class, SearchFriendActivity.class, BlackListActivity.class };
		for (int i = 0; i < entries.length; i++) {
			settings.findViewById(entries[i]).performClick();
			assertEquals(screens[i], Phone.follow(settings).getClass());
		}
		assertEquals(SettingLoginIdActivity.class, infoDialog(settings, "更改ID").getClass());
		settings.findViewById(R.setting.changeIconLayout).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CoverImageDialog);
	}

	@Test
	public void logoutClearsTheUserAndReturnsToTheGuide() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity guide = logout(home);
		assertFalse(guide.isFinishing());
		assertEquals(0, fbb().getLong("userId", 0));
		assertTrue(home.isFinishing());
	}

	@Test
	public void editedProfileIsKeptAcrossARestart() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Phone.tab(home, 3);
		Activity settings = settings(home);
		Activity profile = open(settings, R.setting.editProfile);
		type(profile, R.setting.editProfileNickname, "小编");
		toast(profile, R.actionbar.menuBut, "昵称已存在,请重新尝试");
		type(profile, R.setting.editProfileNickname, "熊大");
		type(profile, R.setting.editProfileSign, "爱爬山");
		type(profile, R.setting.editProfileMail, "xiong@mail.example");
		type(profile, R.setting.editProfilePhone, "13900000003");
		toast(profile, R.actionbar.menuBut, "保存成功");
		Data.User user = SnapServer.data().user(3);
		assertEquals("熊大 爱爬山 xiong@mail.example 13900000003", user.nick + " " + user.sign + " " + user.mail + " " + user.phone);
		back(home);
		assertEquals("熊大", ((TextView) home.findViewById(R.profile.userName)).getText().toString());

		AccountTest.restart();
		assertEquals("熊大", ConstantValue.snapUser.getNickName());
		profile = open(settings, R.setting.editProfile);
		assertEquals("熊大", ((EditText) profile.findViewById(R.setting.editProfileNickname)).getText().toString());
		assertEquals("爱爬山", ((EditText) profile.findViewById(R.setting.editProfileSign)).getText().toString());
	}

	@Test
	public void loginIdIsBoundFromTheProfilePromptAndFromSettings() {
		Phone.boot();
		Activity guide = Phone.start();
		guide.findViewById(R.popup.regist).performClick();
		Activity home = Phone.follow(guide);
		Phone.tab(home, 3);
		Phone.until(() -> home.findViewById(R.profile.loginInfoLayout) != null
				&& home.findViewById(R.profile.loginInfoLayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.profile.loginInfoLayout).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		bind(prompt.findViewById(R.popup.loginId), "ahua2013");
		toast(home, R.popup.settingBtn, "账户已存在，请重新尝试");
		bind(prompt.findViewById(R.popup.loginId), "newbie01");
		prompt.findViewById(R.popup.settingBtn).performClick();
		Phone.until(() -> " ID : newbie01".equals(((TextView) home.findViewById(R.actionbar.homeText)).getText().toString()));
		assertEquals("newbie01", fbb().getString("nominalId", null));
		assertEquals("newbie01", SnapServer.data().user(fbb().getLong("userId", 0)).loginId);

		// a second user without an id: logout asks for one first; settings binds it
		guide = logout(home);
		guide.findViewById(R.popup.regist).performClick();
		Activity home2 = Phone.follow(guide);
		Phone.tab(home2, 3);
		Phone.until(() -> home2.findViewById(R.profile.loginInfoLayout) != null
				&& home2.findViewById(R.profile.loginInfoLayout).getVisibility() == View.VISIBLE);
		Activity settings = settings(home2);
		settings.findViewById(R.setting.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity info = Phone.follow(settings);
		assertEquals(SettingLoginInfoActivity.class, info.getClass());
		Data.User user = SnapServer.data().user(fbb().getLong("userId", 0));
		bind(info.findViewById(R.setting.loginInfoLoginId), "ahua2013");
		toast(info, R.actionbar.menuBut, "账户已存在，请重新尝试");
		user.loginId = "elsewhere";
		bind(info.findViewById(R.setting.loginInfoLoginId), "newbie02");
		toast(info, R.actionbar.menuBut, "账户已被绑定，请使用修改功能");
		user.loginId = null;
		toast(info, R.actionbar.menuBut, "保存成功");
		assertEquals("newbie02", user.loginId);
		assertEquals("newbie02", fbb().getString("nominalId", null));
		back(home2);
		assertEquals(View.GONE, home2.findViewById(R.profile.loginInfoLayout).getVisibility());
	}

	@Test
	public void loginIdIsChanged() {
		Phone.boot();
		Activity settings = settings(Phone.signIn("ahua2013", "123456"));
		Activity change = infoDialog(settings, "更改ID");
		String[][] cases = { { "daxiong", "123456", "账户已存在，请重新尝试" }, { "ahua2014", "654321", "密码错误，请重新尝试" },
				{ "ahua2014", "123456", "保存成功" } };
		for (String[] c : cases) {
			type(change, R.setting.changeIdLoginId, c[0]);
			type(change, R.setting.changeIdPassword, c[1]);
			toast(change, R.actionbar.menuBut, c[2]);
		}
		assertEquals("ahua2014", SnapServer.data().user(2).loginId);
		assertEquals("ahua2014", fbb().getString("nominalId", null));
		settings = Phone.open(SettingActivity.class);
		assertEquals(" ID : ahua2014", ((TextView) settings.findViewById(R.actionbar.homeText)).getText().toString());
	}

	@Test
	public void notificationSettingsShowTheServersAndSaveAChange() {
		Phone.boot();
		Data.User user = SnapServer.data().user(2);
		user.allowComment = false;
		user.showFans = false;
		Activity notification = open(settings(Phone.signIn("ahua2013", "123456")), R.setting.notification);
		Phone.until(() -> !((CheckBox) notification.findViewById(R.setting.notificationNewsCommentedCheckbox)).isChecked());
		assertFalse(((CheckBox) notification.findViewById(R.setting.notificationPushFollowedCheckbox)).isChecked());
		assertTrue(((CheckBox) notification.findViewById(R.setting.notificationPushSnapeeeCheckbox)).isChecked());
		((CheckBox) notification.findViewById(R.setting.notificationPushSnapeeeCheckbox)).setChecked(false);
		toast(notification, R.actionbar.menuBut, "通知的设置已经更改完毕");
		assertFalse(user.showSys);
		assertFalse(user.allowComment);
		assertTrue(user.allowFans);
	}

	@Test
	public void passwordIsChangedThenLogsIn() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Activity password = infoDialog(settings(home), "更改密码");
		type(password, R.setting.changePassOld, "654321");
		type(password, R.setting.changePassNew, "abcdef");
		type(password, R.setting.changePassRecheck, "abcdef");
		toast(password, R.actionbar.menuBut, "旧密码错误，请重新尝试");
		type(password, R.setting.changePassOld, "123456");
		toast(password, R.actionbar.menuBut, "密码更改成功");
		logout(home);
		assertEquals(HomePageActivity.class, Phone.signIn("daxiong", "abcdef").getClass());
		assertEquals(3, fbb().getLong("userId", 0));
	}

	@Test
	public void aboutAndFindFriends() {
		Phone.boot();
		Activity settings = settings(Phone.signIn("ahua2013", "123456"));
		assertTrue(Phone.texts(open(settings, R.setting.aboutMika)).contains("版本 1.0"));
		Activity search = open(settings, R.setting.searchFriends);
		type(search, R.id.searchName, "无名氏");
		toast(search, R.actionbar.menuBut, "用户不存在");
		type(search, R.id.searchName, "大熊");
		search.findViewById(R.actionbar.menuBut).performClick();
		Intent other = Phone.next(search);
		assertEquals(OtherProfileActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(3, other.getLongExtra("userId", 0));
	}

	@Test
	public void avatarIsChangedFromTheCameraThenDeleted() throws Exception {
		Phone.boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity settings = settings(Phone.signIn("ahua2013", "123456"));
		settings.findViewById(R.setting.changeIconLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogCamera).performClick();
		Intent camera = Phone.next(settings);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), Data.resource("pic/p_red.png"));
		shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent cropIntent = Phone.next(settings);
		Activity crop = Phone.open(CropImageActivity.class, cropIntent);
		crop.findViewById(R.id.checkBtn).performClick();
		Intent editIntent = Phone.next(crop);
		Activity editor = Phone.open(FeatherActivity.class, editIntent);
		editor.getWindow().getDecorView().findViewWithTag("save").performClick();
		Phone.idle();
		shadowOf(crop).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		shadowOf(settings).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		Data.User user = SnapServer.data().user(2);
		Phone.until(() -> user.head.startsWith("head2_"));
		assertEquals(Data.url(user.head), fbb().getString("headUrl", null));

		settings.findViewById(R.setting.changeIconLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogDelete).performClick();
		Phone.until(() -> user.head == null);
		ImageView icon = (ImageView) settings.findViewById(R.setting.changeIcon);
		Phone.until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.user_image_noimage);
		// the next start still shows no avatar
		AccountTest.restart();
		Activity again = Phone.open(SettingActivity.class);
		ImageView icon2 = (ImageView) again.findViewById(R.setting.changeIcon);
		Phone.run(500);
		assertEquals(R.drawable.user_image_noimage, shadowOf(icon2.getDrawable()).getCreatedFromResId());
	}

	/** Returns to {@code screen} from the screens opened over it: it pauses and resumes. */
	static void back(Activity screen) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		Phone.idle();
	}

	/** Opens settings from the home page's action bar. */
	static Activity settings(Activity home) {
		home.findViewById(R.actionbar.menu3).performClick();
		return Phone.follow(home);
	}

	/** Opens the screen that the settings entry {@code id} starts. */
	static Activity open(Activity settings, int id) {
		settings.findViewById(id).performClick();
		return Phone.follow(settings);
	}

	/** Settings' login-info entry (a user with an id): the dialog's "更改ID" or "更改密码". */
	static Activity infoDialog(Activity settings, String choice) {
		settings.findViewById(R.setting.setLoginInfo).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		TextView id = (TextView) dialog.findViewById(R.comment.dialogCamera);
		(choice.equals(id.getText().toString()) ? id : dialog.findViewById(R.comment.dialogGallery)).performClick();
		return Phone.follow(settings);
	}

	/** Settings -> logout -> 退出; returns the guide screen it opens. */
	static Activity logout(Activity home) {
		Activity settings = settings(home);
		settings.findViewById(R.setting.logout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity guide = Phone.follow(settings);
		assertEquals(AppGuideActivity.class, guide.getClass());
		return guide;
	}

	/** Fills a login id and the password twice (id field, then the two password fields after it). */
	private static void bind(View idField, String loginId) {
		((EditText) idField).setText(loginId);
		View root = idField.getRootView();
		int[] ids = { R.popup.password, R.popup.passwordRecheck, R.setting.loginInfoPassword, R.setting.loginInfoPasswordRecheck };
		for (int id : ids) {
			if (root.findViewById(id) != null) {
				((EditText) root.findViewById(id)).setText("abcdef");
			}
		}
	}
}
