/*
 * Robolectric tests that drive the settings screens through the Phone helper. They check three
 * things: what the screens show, the user records in the in-process SnapServer data, and the "fbb"
 * shared preferences read through Phone.fbb(). Every test calls Phone.boot() first and then signs
 * in or registers before opening settings from the home activity. Several tests keep a live
 * Data.User reference and change its fields directly to set up server-side cases. The helpers
 * open, infoDialog and bind hold the repeated steps: a click followed by Phone.follow to get the
 * screen that was started, choosing from the login-info chooser, and filling the id and password
 * fields.
 */
package la.mika.android;

import static la.mika.android.Phone.fbb;
import static la.mika.android.Phone.logout;
import static la.mika.android.Phone.toast;
import static la.mika.android.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import la.mika.android.activity.AboutMikaActivity;
import la.mika.android.activity.BlackListActivity;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.InviteFriendsActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.SearchFriendActivity;
import la.mika.android.activity.SettingActivity;
import la.mika.android.activity.SettingLoginIdActivity;
import la.mika.android.activity.SettingLoginInfoActivity;
import la.mika.android.activity.SettingNotificationActivity;
import la.mika.android.activity.SettingProfileActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.CoverImageDialog;

/** Settings: its entries, logout, profile, login id, notifications, password, about, find friends, avatar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void eachEntryOpensItsScreen() {
		Phone.boot();
		Activity settings = Phone.settings(Phone.signIn("ahua2013", "123456"));
		// The action bar text is the login id with a literal " ID : " prefix, leading space
		// included, so the string must match exactly.
		assertEquals(" ID : ahua2013", Phone.text(settings, R.actionbar.homeText));
		// entries and screens are parallel arrays: the entry at index i must start the screen at
		// the same index, so both arrays must grow together.
		int[] entries = { R.setting.editProfile, R.setting.notification, R.setting.aboutMika, R.setting.inviteFriends,
				R.setting.searchFriends, R.setting.blackList };
		Class<?>[] screens = { SettingProfileActivity.class, SettingNotificationActivity.class, AboutMikaActivity.class,
				InviteFriendsActivity.class, SearchFriendActivity.class, BlackListActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// The same settings activity is clicked again on each pass; Phone.follow returns the
			// activity that this click started.
			settings.findViewById(entries[i]).performClick();
			assertEquals(screens[i], Phone.follow(settings).getClass());
		}
		// The login-info entry is not in the arrays because it first opens a chooser dialog;
		// infoDialog picks the "更改ID" item before following.
		assertEquals(SettingLoginIdActivity.class, infoDialog(settings, "更改ID").getClass());
		settings.findViewById(R.setting.changeIconLayout).performClick();
		// The avatar entry opens a CoverImageDialog and not an activity, so it is checked through
		// ShadowDialog's latest dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof CoverImageDialog);
	}

	@Test
	public void logoutClearsTheUserAndReturnsToTheGuide() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity guide = logout(home);
		assertFalse(guide.isFinishing());
		// getLong defaults to 0 here, so 0 holds whether logout removed the key or stored 0.
		assertEquals(0, fbb().getLong("userId", 0));
		assertTrue(home.isFinishing());
	}

	@Test
	public void editedProfileIsKeptAcrossARestart() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		// Selects tab index 3 of the home page; the same home activity is read for
		// R.profile.userName at the end of the test.
		Phone.tab(home, 3);
		Activity settings = Phone.settings(home);
		Activity profile = open(settings, R.setting.editProfile);
		type(profile, R.setting.editProfileNickname, "小编");
		// The first nickname is already taken, so saving shows the "nickname exists" toast and the
		// next type() overwrites the field before the real save.
		toast(profile, R.actionbar.menuBut, "昵称已存在,请重新尝试");
		type(profile, R.setting.editProfileNickname, "熊大");
		type(profile, R.setting.editProfileSign, "爱爬山");
		type(profile, R.setting.editProfileMail, "xiong@mail.example");
		type(profile, R.setting.editProfilePhone, "13900000003");
		toast(profile, R.actionbar.menuBut, "保存成功");
		Data.User user = SnapServer.data().user(3);
		// The four fields are joined with spaces so that one assertion reports every mismatch at
		// once.
		assertEquals("熊大 爱爬山 xiong@mail.example 13900000003", user.nick + " " + user.sign + " " + user.mail + " " + user.phone);
		// Resuming home makes it show the new nickname without a restart.
		Phone.resume(home);
		assertEquals("熊大", Phone.text(home, R.profile.userName));

		Phone.restart();
		// After Phone.restart() the nickname is read from ConstantValue.snapUser, the in-memory
		// user that the app restores.
		assertEquals("熊大", ConstantValue.snapUser.getNickName());
		profile = open(settings, R.setting.editProfile);
		assertEquals("熊大", Phone.text(profile, R.setting.editProfileNickname));
		assertEquals("爱爬山", Phone.text(profile, R.setting.editProfileSign));
	}

	@Test
	public void loginIdIsBoundFromTheProfilePromptAndFromSettings() {
		Phone.boot();
		// Phone.register() gives a fresh user with no login id, so the profile tab shows the
		// login-info prompt row.
		Activity home = Phone.register();
		Phone.tab(home, 3);
		Phone.until(() -> home.findViewById(R.profile.loginInfoLayout) != null
				&& home.findViewById(R.profile.loginInfoLayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.profile.loginInfoLayout).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		bind(prompt.findViewById(R.popup.loginId), "ahua2013");
		// A login id that already belongs to another user is refused with the "account exists"
		// toast, and the prompt dialog stays open for a second try.
		toast(home, R.popup.settingBtn, "账户已存在，请重新尝试");
		bind(prompt.findViewById(R.popup.loginId), "newbie01");
		// This click is not wrapped in toast(); success is seen only by polling the action bar
		// until it shows the new id.
		prompt.findViewById(R.popup.settingBtn).performClick();
		Phone.until(() -> " ID : newbie01".equals(Phone.text(home, R.actionbar.homeText)));
		// The bound id is stored locally under "nominalId" as well as on the server record.
		assertEquals("newbie01", fbb().getString("nominalId", null));
		assertEquals("newbie01", SnapServer.data().user(fbb().getLong("userId", 0)).loginId);

		// a second user without an id: logout asks for one first; settings binds it
		Activity guide = logout(home);
		guide.findViewById(R.popup.regist).performClick();
		Activity home2 = Phone.follow(guide);
		Phone.tab(home2, 3);
		Phone.until(() -> home2.findViewById(R.profile.loginInfoLayout) != null
				&& home2.findViewById(R.profile.loginInfoLayout).getVisibility() == View.VISIBLE);
		Activity settings = Phone.settings(home2);
		settings.findViewById(R.setting.logout).performClick();
		// For a user with no login id, logout shows an alert, and its positive button opens
		// SettingLoginInfoActivity instead of logging out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity info = Phone.follow(settings);
		assertEquals(SettingLoginInfoActivity.class, info.getClass());
		Data.User user = SnapServer.data().user(fbb().getLong("userId", 0));
		bind(info.findViewById(R.setting.loginInfoLoginId), "ahua2013");
		toast(info, R.actionbar.menuBut, "账户已存在，请重新尝试");
		// Giving the server record an id directly simulates an id bound elsewhere; saving then
		// gives the "already bound, use change" toast.
		user.loginId = "elsewhere";
		bind(info.findViewById(R.setting.loginInfoLoginId), "newbie02");
		toast(info, R.actionbar.menuBut, "账户已被绑定，请使用修改功能");
		user.loginId = null;
		// bind is not called again: the fields still hold newbie02 and "abcdef", and with loginId
		// null again the save succeeds.
		toast(info, R.actionbar.menuBut, "保存成功");
		assertEquals("newbie02", user.loginId);
		assertEquals("newbie02", fbb().getString("nominalId", null));
		Phone.resume(home2);
		assertEquals(View.GONE, home2.findViewById(R.profile.loginInfoLayout).getVisibility());
	}

	@Test
	public void loginIdIsChanged() {
		Phone.boot();
		Activity settings = Phone.settings(Phone.signIn("ahua2013", "123456"));
		Activity change = infoDialog(settings, "更改ID");
		// Each row is id, password, expected toast, and the order matters: first a taken id, then
		// a wrong password, then a success that changes the id.
		String[][] cases = { { "daxiong", "123456", "账户已存在，请重新尝试" }, { "ahua2014", "654321", "密码错误，请重新尝试" },
				{ "ahua2014", "123456", "保存成功" } };
		for (String[] c : cases) {
			// type() replaces both fields on each pass, so nothing is carried over from the row
			// before.
			type(change, R.setting.changeIdLoginId, c[0]);
			type(change, R.setting.changeIdPassword, c[1]);
			toast(change, R.actionbar.menuBut, c[2]);
		}
		// User 2 is the account that signed in as ahua2013.
		assertEquals("ahua2014", SnapServer.data().user(2).loginId);
		assertEquals("ahua2014", fbb().getString("nominalId", null));
		// A newly opened SettingActivity reads the changed id for its action bar.
		settings = Phone.open(SettingActivity.class);
		assertEquals(" ID : ahua2014", Phone.text(settings, R.actionbar.homeText));
	}

	@Test
	public void notificationSettingsShowTheServersAndSaveAChange() {
		Phone.boot();
		Data.User user = SnapServer.data().user(2);
		// The server flags are set before sign-in so that the notification screen loads them when
		// it opens.
		user.allowComment = false;
		user.showFans = false;
		Activity notification = open(Phone.settings(Phone.signIn("ahua2013", "123456")), R.setting.notification);
		// The screen fills its checkboxes after the server answers, so the test polls for a
		// checked box before reading the two unchecked ones.
		Phone.until(() -> ((CheckBox) notification.findViewById(R.setting.notificationPushSnapeeeCheckbox)).isChecked());
		assertFalse(((CheckBox) notification.findViewById(R.setting.notificationNewsCommentedCheckbox)).isChecked());
		assertFalse(((CheckBox) notification.findViewById(R.setting.notificationPushFollowedCheckbox)).isChecked());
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
		Activity password = infoDialog(Phone.settings(home), "更改密码");
		type(password, R.setting.changePassOld, "654321");
		type(password, R.setting.changePassNew, "abcdef");
		// New and recheck match, so the first save can fail only on the wrong old password.
		type(password, R.setting.changePassRecheck, "abcdef");
		toast(password, R.actionbar.menuBut, "旧密码错误，请重新尝试");
		type(password, R.setting.changePassOld, "123456");
		toast(password, R.actionbar.menuBut, "密码更改成功");
		logout(home);
		// After logout, signing in with the new password reaches HomePageActivity, and the stored
		// userId is 3 again.
		assertEquals(HomePageActivity.class, Phone.signIn("daxiong", "abcdef").getClass());
		assertEquals(3, fbb().getLong("userId", 0));
	}

	@Test
	public void aboutAndFindFriends() {
		Phone.boot();
		Activity settings = Phone.settings(Phone.signIn("ahua2013", "123456"));
		// Phone.texts collects the visible strings of the About screen, and one of them must be
		// the version line.
		assertTrue(Phone.texts(open(settings, R.setting.aboutMika)).contains("版本 1.0"));
		Activity search = open(settings, R.setting.searchFriends);
		type(search, R.id.searchName, "无名氏");
		// An unknown nickname gives the "user does not exist" toast and starts nothing.
		toast(search, R.actionbar.menuBut, "用户不存在");
		type(search, R.id.searchName, "大熊");
		search.findViewById(R.actionbar.menuBut).performClick();
		// Phone.next gives the Intent that was started, not an activity, so the target class and
		// the userId extra (3) are checked on the Intent itself.
		Intent other = Phone.next(search);
		assertEquals(OtherProfileActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(3, other.getLongExtra("userId", 0));
	}

	@Test
	public void avatarIsChangedFromTheCameraThenDeleted() throws Exception {
		Phone.boot();
		// External storage is reported as mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity settings = Phone.settings(Phone.signIn("ahua2013", "123456"));
		settings.findViewById(R.setting.changeIconLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogCamera).performClick();
		// Phone.shoot supplies the camera result to the settings activity.
		Phone.shoot(settings);
		Data.User user = SnapServer.data().user(2);
		// the app stores the new address after the call returns, so wait for the phone, not only the server
		Phone.until(() -> user.head.startsWith("head2_") && Data.url(user.head).equals(fbb().getString("headUrl", null)));

		settings.findViewById(R.setting.changeIconLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogDelete).performClick();
		// Deleting clears the server record's head to null.
		Phone.until(() -> user.head == null);
		ImageView icon = (ImageView) settings.findViewById(R.setting.changeIcon);
		// The icon is reset to the placeholder drawable asynchronously, so its resource id is
		// polled.
		Phone.until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.user_image_noimage);
		// the next start still shows no avatar
		Phone.restart();
		Activity again = Phone.open(SettingActivity.class);
		ImageView icon2 = (ImageView) again.findViewById(R.setting.changeIcon);
		// This assertion does not poll, so Phone.run(500) first lets the reopened screen's pending
		// work finish.
		Phone.run(500);
		assertEquals(R.drawable.user_image_noimage, shadowOf(icon2.getDrawable()).getCreatedFromResId());
	}

	/** Opens the screen that the settings entry {@code id} starts. */
	static Activity open(Activity settings, int id) {
		// Clicks the entry and returns whatever activity that click started.
		settings.findViewById(id).performClick();
		return Phone.follow(settings);
	}

	/** Settings' login-info entry (a user with an id): the dialog's "更改ID" or "更改密码". */
	static Activity infoDialog(Activity settings, String choice) {
		settings.findViewById(R.setting.setLoginInfo).performClick();
		// The chooser is searched through its window's decor view, where its items use the
		// R.comment dialogCamera and dialogGallery ids.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		TextView id = (TextView) dialog.findViewById(R.comment.dialogCamera);
		(choice.equals(id.getText().toString()) ? id : dialog.findViewById(R.comment.dialogGallery)).performClick();
		return Phone.follow(settings);
	}

	/** Fills a login id and the password twice (id field, then the two password fields after it). */
	private static void bind(View idField, String loginId) {
		((EditText) idField).setText(loginId);
		// Starts from the root view so that both the prompt dialog's password fields and
		// SettingLoginInfoActivity's fields can be found from the id field.
		View root = idField.getRootView();
		int[] ids = { R.popup.password, R.popup.passwordRecheck, R.setting.loginInfoPassword, R.setting.loginInfoPasswordRecheck };
		for (int id : ids) {
			// Each screen has only one pair of these ids; any id that is not present is skipped.
			// bind never presses save.
			if (root.findViewById(id) != null) {
				((EditText) root.findViewById(id)).setText("abcdef");
			}
		}
	}
}
