/*
 * Tests the @-friend picker opened from the comment screen and the contact, WeChat and QQ invites
 * opened from settings. Tests drive the UI and change SnapServer data between steps through
 * Phone.server. The picker is always reached through pick: it taps the comment screen's @ button
 * and returns the started Intent, which is opened as AntFriendActivity, and the pick is fed back
 * with Phone.answer. The first test depends on the friend list being stored under antFriendList
 * and reused until the reload button is tapped.
 */
package la.mika.android;

import static la.mika.android.Phone.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import la.mika.android.activity.AntFriendActivity;

/** The @-friend picker (from a comment) and inviting friends (from the settings). */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	/** Friends sorted by pinyin under letter headers, search and index, cached, reloaded; a pick returns the name. */
	@Test
	public void atFriendPickerSortsSearchesCachesAndReturnsTheName() throws Exception {
		Phone.boot();
		// User 2 (阿花) gets a follow on user 4 plus twelve Zed users, ids 50 to 61, so a Z section
		// exists and the list is long enough to scroll.
		synchronized (SnapServer.LOCK) {
			Data d = SnapServer.data();
			d.user(2).follows.put(4L, Data.now());
			for (long id = 50; id < 62; id++) {
				Phone.user(id, "Zed" + id);
				d.user(2).follows.put(id, Data.now());
			}
		}
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity comment = Phone.comments(home, 1, false);
		Intent toPicker = pick(comment);
		Activity picker = Phone.open(AntFriendActivity.class, toPicker);
		ListView rows = (ListView) picker.findViewById(R.id.invite_list);
		Phone.until(() -> rows.getAdapter() != null);
		// Headers come before their friends. Chinese names sort by pinyin initial (大熊 under D, 小编
		// and 小鱼 under X), and Latin names sort by their first letter.
		assertEquals(List.of("D", "大熊", "X", "小编", "小鱼", "Z", "Zed50"), Phone.rowTexts(rows).subList(0, 7));
		assertEquals(List.of("D", "X", "Z"), Phone.rowTexts((ListView) picker.findViewById(R.id.index_list)));

		EditText search = (EditText) picker.findViewById(R.recommeduser.edit_txt);
		// Position 3 is the X header in the order asserted above.
		search.setText("x"); // the X header, or (not in touch mode) the first friend under it
		Phone.run(200);
		assertEquals(3, rows.getFirstVisiblePosition());
		search.setText("小鱼");
		Phone.run(200);
		// 小鱼 is at position 4.
		assertEquals(4, rows.getFirstVisiblePosition());
		// Index row 2 is Z, whose header sits at position 6.
		Phone.click((ListView) picker.findViewById(R.id.index_list), 2);
		Phone.run(200);
		assertEquals(6, rows.getFirstVisiblePosition());

		// Position 1 is 大熊. Picking it closes the picker and inserts "@大熊 " with a trailing space.
		Phone.click(rows, 1);
		assertTrue(picker.isFinishing());
		Phone.answer(comment, picker);
		assertEquals("@大熊 ", ((TextView) comment.findViewById(R.comment.postText)).getText().toString());

		// cached: a friend dropped on the server stays until the picker is reloaded
		assertTrue(Phone.fbb().contains("antFriendList"));
		// Follow 4 (小鱼, as the last check shows) is removed on the server, but the reopened picker
		// still lists it from the cache until menuBut reloads.
		server(d -> d.user(2).follows.remove(4L) != null);
		Activity picker2 = Phone.open(AntFriendActivity.class, pick(comment));
		ListView rows2 = (ListView) picker2.findViewById(R.id.invite_list);
		Phone.until(() -> rows2.getAdapter() != null);
		assertTrue(Phone.rowTexts(rows2).contains("小鱼"));
		picker2.findViewById(R.actionbar.menuBut).performClick();
		Phone.until(() -> !Phone.rowTexts(rows2).contains("小鱼") && Phone.rowTexts(rows2).contains("小编"));
	}

	/** Without friends the picker says so; its reload button fetches again. */
	@Test
	public void emptyPickerReloads() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("editor01", "123456");
		Activity picker = Phone.open(AntFriendActivity.class, pick(Phone.comments(home, 1, false)));
		Phone.until(() -> Phone.texts(picker).contains("没有找到联系人"));
		// User 1 now follows user 3 (大熊), so the reload must fetch again and not keep the empty
		// result.
		server(d -> d.user(1).follows.put(3L, Data.now()) == null);
		picker.findViewById(R.timeline.tapReloadBtn).performClick();
		ListView rows = (ListView) picker.findViewById(R.id.invite_list);
		Phone.until(() -> rows.getAdapter() != null && Phone.rowTexts(rows).contains("大熊"));
		assertFalse(Phone.texts(picker).contains("没有找到联系人"));
	}

	/** The phone's contacts (sorted, one without a number left out) each with an SMS invite; WeChat and QQ. */
	@Test
	public void invitesFriendsBySmsWeChatAndQQ() {
		Phone.boot();
		// the phone's contacts: name, number, photo id, contact id
		Phone.provider(ContactsContract.AUTHORITY, null, new Object[] { "张三", "13800000011", 0, 1 }, new Object[] { "Amy", "13800000012", 0, 2 },
				new Object[] { "李四", "13800000013", 0, 3 }, new Object[] { "123客服", "10086", 0, 4 }, new Object[] { "无号码", "", 0, 5 });
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity settings = Phone.settings(home);
		settings.findViewById(R.setting.inviteFriends).performClick();
		Activity invite = Phone.follow(settings);
		assertTrue(Phone.texts(invite).contains(" ID : ahua2013"));

		invite.findViewById(R.setting_invite_friend.ll_adress_boder).performClick();
		Activity contacts = Phone.follow(invite);
		ListView rows = (ListView) contacts.findViewById(R.id.invite_list);
		// Each section is its letter header, then name, number and 邀请 for each contact. A name
		// starting with a digit goes under # at the end, and the contact with an empty number is
		// absent.
		assertEquals(List.of("A", "Amy", "13800000012", "邀请", "L", "李四", "13800000013", "邀请", "Z", "张三", "13800000011",
				"邀请", "#", "123客服", "10086", "邀请"), Phone.rowTexts(rows));
		// Adapter positions count headers and contacts: A, Amy, L, 李四, Z, 张三, so position 5 is 张三,
		// whose number is in the smsto URI.
		rows.getAdapter().getView(5, null, rows).findViewById(R.invite_user.inviteBtn).performClick();
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000011", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("蜜咖"));

		// Toasts are reset so that a null toast afterwards means the WeChat tap raised none.
		ShadowToast.reset();
		invite.findViewById(R.setting_invite_friend.ll_weixin_boder).performClick();
		Phone.idle();
		assertNull(ShadowToast.getTextOfLatestToast()); // WeChat is there: no "请安装微信"
		invite.findViewById(R.setting_invite_friend.ll_qq_boder).performClick();
		// The QQ success toast text ends with a space.
		Phone.until(() -> "发送成功 ".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the comment screen's @ button: the picker's Intent. */
	private static Intent pick(Activity comment) {
		comment.findViewById(R.comment.comment_ant_add).performClick();
		Intent intent = Phone.next(comment);
		assertEquals(AntFriendActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
