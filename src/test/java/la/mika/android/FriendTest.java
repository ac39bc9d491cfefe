package la.mika.android;

import static la.mika.android.NoticeTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import la.mika.android.activity.AntFriendActivity;
import la.mika.android.activity.CommentActivity;
import la.mika.android.fragment.ShowListFragment;

/** The @-friend picker (from a comment) and inviting friends (from the settings). */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	/** Friends sorted by pinyin under letter headers, search and index, cached, reloaded; a pick returns the name. */
	@Test
	public void atFriendPickerSortsSearchesCachesAndReturnsTheName() throws Exception {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			Data d = SnapServer.data();
			d.user(2).follows.put(4L, Data.now());
			for (long id = 50; id < 62; id++) {
				Data.User u = new Data.User();
				u.id = id;
				u.nick = "Zed" + id;
				d.users.put(id, u);
				d.user(2).follows.put(id, Data.now());
			}
		}
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity comment = comment(home);
		Intent toPicker = pick(comment);
		Activity picker = Phone.open(AntFriendActivity.class, toPicker);
		ListView rows = (ListView) picker.findViewById(R.id.invite_list);
		Phone.until(() -> rows.getAdapter() != null);
		assertEquals(List.of("D", "大熊", "X", "小编", "小鱼", "Z", "Zed50"), texts(rows).subList(0, 7));
		assertEquals(List.of("D", "X", "Z"), texts((ListView) picker.findViewById(R.id.index_list)));

		EditText search = (EditText) picker.findViewById(R.recommeduser.edit_txt);
		search.setText("x"); // the X header, or (not in touch mode) the first friend under it
		Phone.run(200);
		assertEquals(3, rows.getFirstVisiblePosition());
		search.setText("小鱼");
		Phone.run(200);
		assertEquals(4, rows.getFirstVisiblePosition());
		NoticeTest.click((ListView) picker.findViewById(R.id.index_list), 2);
		Phone.run(200);
		assertEquals(6, rows.getFirstVisiblePosition());

		NoticeTest.click(rows, 1);
		assertTrue(picker.isFinishing());
		shadowOf(comment).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("@大熊 ", ((TextView) comment.findViewById(R.comment.postText)).getText().toString());

		// cached: a friend dropped on the server stays until the picker is reloaded
		assertTrue(home.getSharedPreferences("fbbPreference", 0).contains("antFriendList"));
		server(d -> d.user(2).follows.remove(4L) != null);
		Activity picker2 = Phone.open(AntFriendActivity.class, pick(comment));
		ListView rows2 = (ListView) picker2.findViewById(R.id.invite_list);
		Phone.until(() -> rows2.getAdapter() != null);
		assertTrue(texts(rows2).contains("小鱼"));
		picker2.findViewById(R.actionbar.menuBut).performClick();
		Phone.until(() -> !texts(rows2).contains("小鱼") && texts(rows2).contains("小编"));
	}

	/** Without friends the picker says so; its reload button fetches again. */
	@Test
	public void emptyPickerReloads() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("editor01", "123456");
		Activity picker = Phone.open(AntFriendActivity.class, pick(comment(home)));
		Phone.until(() -> Phone.texts(picker).contains("没有找到联系人"));
		server(d -> d.user(1).follows.put(3L, Data.now()) == null);
		picker.findViewById(R.timeline.tapReloadBtn).performClick();
		ListView rows = (ListView) picker.findViewById(R.id.invite_list);
		Phone.until(() -> rows.getAdapter() != null && texts(rows).contains("大熊"));
		assertFalse(Phone.texts(picker).contains("没有找到联系人"));
	}

	/** The phone's contacts (sorted, one without a number left out) each with an SMS invite; WeChat and QQ. */
	@Test
	public void invitesFriendsBySmsWeChatAndQQ() {
		Phone.boot();
		Contacts.rows.clear();
		Contacts.rows.add(new Object[] { "张三", "13800000011", 0, 1 });
		Contacts.rows.add(new Object[] { "Amy", "13800000012", 0, 2 });
		Contacts.rows.add(new Object[] { "李四", "13800000013", 0, 3 });
		Contacts.rows.add(new Object[] { "123客服", "10086", 0, 4 });
		Contacts.rows.add(new Object[] { "无号码", "", 0, 5 });
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity home = Phone.signIn("ahua2013", "123456");
		home.findViewById(R.actionbar.menu3).performClick();
		Activity settings = Phone.follow(home);
		settings.findViewById(R.setting.inviteFriends).performClick();
		Activity invite = Phone.follow(settings);
		assertTrue(Phone.texts(invite).contains(" ID : ahua2013"));

		invite.findViewById(R.setting_invite_friend.ll_adress_boder).performClick();
		Activity contacts = Phone.follow(invite);
		ListView rows = (ListView) contacts.findViewById(R.id.invite_list);
		assertEquals(List.of("A", "Amy", "13800000012", "邀请", "L", "李四", "13800000013", "邀请", "Z", "张三", "13800000011",
				"邀请", "#", "123客服", "10086", "邀请"), texts(rows));
		rows.getAdapter().getView(5, null, rows).findViewById(R.invite_user.inviteBtn).performClick();
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000011", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("蜜咖"));

		ShadowToast.reset();
		invite.findViewById(R.setting_invite_friend.ll_weixin_boder).performClick();
		Phone.idle();
		assertNull(ShadowToast.getTextOfLatestToast()); // WeChat is there: no "请安装微信"
		invite.findViewById(R.setting_invite_friend.ll_qq_boder).performClick();
		Phone.until(() -> "发送成功 ".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The timeline's first item, opened for comments. */
	private static Activity comment(Activity home) {
		Phone.tab(home, 0);
		ShowListFragment f = (ShowListFragment) ((FragmentActivity) home).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		Phone.until(() -> f.getListView().getAdapter() != null);
		f.getListView().getAdapter().getView(1, null, f.getListView()).findViewById(R.id.comment_but).performClick();
		Activity comment = Phone.follow(home);
		assertTrue(comment instanceof CommentActivity);
		return comment;
	}

	/** Taps the comment screen's @ button: the picker's Intent. */
	private static Intent pick(Activity comment) {
		comment.findViewById(R.comment.comment_ant_add).performClick();
		Intent intent = Phone.next(comment);
		assertEquals(AntFriendActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The texts of every row of a list, in order. */
	private static List<String> texts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(Phone.texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/** The phone's contacts: the rows a test puts in, as name, number, photo id, contact id (test side only). */
	public static class Contacts extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
