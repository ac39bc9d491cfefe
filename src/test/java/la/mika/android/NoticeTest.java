/*
 * Tests the notices tab of the home screen and the screens it opens: the lists of one notice type,
 * the stranger messages, and the chats. It also covers live pushes, paging and behaviour without a
 * network. Each test boots, seeds the server through a second client or by editing its data under
 * SnapServer.LOCK, then signs in as user 2 and drives the list. The systemNotice helper adds
 * notices to user 2 directly in the server data. The longPress helper calls the list's long-click
 * listener with a freshly built row view.
 */
package la.mika.android;

import static la.mika.android.Phone.click;
import static la.mika.android.Phone.client;
import static la.mika.android.Phone.letter;
import static la.mika.android.Phone.login;
import static la.mika.android.Phone.newsList;
import static la.mika.android.Phone.notices;
import static la.mika.android.Phone.open;
import static la.mika.android.Phone.server;
import static la.mika.android.Phone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;
import com.quabetec.service.SnapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.NewsActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.activity.PrivateNoCareActivity;
import la.mika.android.activity.SnapDetailActivity;

/** The notices tab, the notices of one type, the stranger messages and the pushes, from the start. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/** Channel rows with unread counts open their screens; a long press deletes a chat; a pull brings it back. */
	@Test
	public void noticesTabCountsOpensDeletesAndRefreshes() throws Exception {
		Phone.boot();
		SnapService.Client other = client();
		// User 3 comments on item 25, which gives user 2 one unread entry under comments.
		other.doCommentItemS(3, login(other, "daxiong").getSignature(), 25, 0, "真好看", null);
		letter(other, 3, 2, "你好");
		letter(other, 4, 2, "陌生人来信");
		Activity home = Phone.signIn("ahua2013", "123456");
		ListView list = notices(home);
		// The four channel rows come first, with each unread count right after its row's name. The
		// stranger channel counts the letter from user 4, and the chat with user 3 shows its last
		// text and count.
		assertEquals(List.of("系统通知", "新粉丝", "推荐", "评论和@", "1", "陌生人私信", "1", "大熊", "你好", "1"), Phone.texts(list));

		Activity news = open(home, list, "评论和@");
		assertTrue(news instanceof NewsActivity);
		assertTrue(Phone.texts(news).containsAll(List.of("评论和@", "大熊", "真好看")));
		assertEquals(PrivateNoCareActivity.class.getName(), tap(home, list, "陌生人私信").getComponent().getClassName());
		Intent chat = tap(home, list, "大熊");
		assertEquals(PrivateLetterActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(3, chat.getLongExtra("userId", 0));
		assertEquals("大熊", chat.getStringExtra("userName"));
		// Once each row has been opened, the unread counts disappear from the list.
		Phone.until(() -> Phone.texts(list).equals(List.of("系统通知", "新粉丝", "推荐", "评论和@", "陌生人私信", "大熊", "你好")));

		longPress(list, "大熊");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Phone.texts(list).contains("大熊"));
		// Deleting the chat hides its letter for user 2 at the server rather than removing it.
		assertTrue(server(d -> d.letters.get(0).hidden.contains(2L)));
		letter(other, 3, 2, "又来了");
		Phone.pull(list);
		// A new letter from the same user brings the deleted chat row back on the next pull.
		Phone.until(() -> Phone.texts(list).contains("又来了"));
		assertTrue(Phone.texts(list).contains("大熊"));
	}

	/** Each kind of notice shows its row; a tap shows the text, the profile or the item. */
	@Test
	public void noticesOfATypeShowRowsByKind() throws Exception {
		Phone.boot();
		systemNotice("今晚系统维护", Data.now());
		SnapService.Client other = client();
		// User 1 follows user 2, which produces a new-follower notice.
		other.doAttentionS(1, login(other, "editor01").getSignature(), 2);
		other.doRecommendItemS(3, login(other, "daxiong").getSignature(), 22, 1);
		Activity home = Phone.signIn("ahua2013", "123456");
		ListView list = notices(home);

		Activity news = open(home, list, "系统通知");
		assertTrue(Phone.texts(news).contains("今晚系统维护"));
		// Row 0 is not a notice, so row 1 is the first one. A tap on a system notice shows its
		// text as a message.
		click(newsList(news), 1);
		assertEquals("今晚系统维护", Phone.message());

		news = open(home, list, "新粉丝");
		assertTrue(Phone.texts(news).contains("小编 关注了你"));
		click(newsList(news), 1);
		Intent profile = shadowOf(news).getNextStartedActivity();
		assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1, profile.getLongExtra("userId", 0));

		news = open(home, list, "推荐");
		assertTrue(Phone.texts(news).containsAll(List.of("够酷!", "大熊 推荐了你的图片")));
		click(newsList(news), 1);
		Intent item = shadowOf(news).getNextStartedActivity();
		assertEquals(SnapDetailActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(22, item.getLongExtra("itemId", 0));
	}

	/** Stranger messages: the list, forbid and allow strangers, reply, clear. */
	@Test
	public void strangerMessagesForbidReplyAndClear() throws Exception {
		Phone.boot();
		SnapService.Client other = client();
		letter(other, 4, 2, "你好呀");
		letter(other, 4, 2, "在吗");
		Activity home = Phone.signIn("ahua2013", "123456");
		ListView list = notices(home);
		Activity strangers = open(home, list, "陌生人私信");
		Phone.until(() -> Phone.texts(strangers).containsAll(List.of("陌生人私信", "小鱼", "你好呀", "在吗", "回复")));

		strangers.findViewById(R.actionbar.menuBut).performClick();
		assertTrue(Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("拒绝陌生人私信"));
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		Phone.until(() -> server(d -> d.user(2).forbidStrangers));
		// While strangers are refused, a letter from user 4 gets the result 620, and 200 once they
		// are allowed again.
		assertEquals(620, letter(other, 4, 2, "还在吗"));
		strangers.findViewById(R.actionbar.menuBut).performClick();
		assertTrue(Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("接收陌生人私信"));
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		Phone.until(() -> server(d -> !d.user(2).forbidStrangers));
		assertEquals(200, letter(other, 4, 2, "还在吗"));

		ListView rows = newsList(strangers);
		// Row 1 is the first stranger message, and its reply button opens a chat with that sender.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.no_care_reply).performClick();
		Intent reply = shadowOf(strangers).getNextStartedActivity();
		assertEquals(PrivateLetterActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals(4, reply.getLongExtra("userId", 0));
		assertEquals("小鱼", reply.getStringExtra("userName"));

		strangers.findViewById(R.actionbar.menuBut).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogGallery).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> !Phone.texts(strangers).contains("小鱼")
				&& server(d -> d.letters.stream().allMatch(l -> l.fromId != 4 || l.hidden.contains(2L))));
	}

	/** A letter from a second client updates the chat row and an open chat at once; a notice lights the badge. */
	@Test
	public void pushesReachTheNoticesTheChatAndTheBadge() throws Exception {
		Phone.boot();
		SnapService.Client other = client();
		letter(other, 3, 2, "你好");
		Activity home = Phone.signIn("ahua2013", "123456");
		ListView list = notices(home);
		// The pushes below can only reach the app once user 2 has an xgToken stored at the server,
		// so the test waits for it.
		Phone.until(() -> server(d -> d.user(2).xgToken != null));

		letter(other, 3, 2, "在吗");
		// The pushed letter updates the chat row's last text and raises its unread count to 2
		// without a pull.
		Phone.until(() -> Phone.texts(list).containsAll(List.of("大熊", "在吗", "2")));
		Activity chat = open(home, list, "大熊");
		Phone.until(() -> Phone.texts(chat).contains("在吗"));
		letter(other, 3, 2, "看到了吗");
		Phone.until(() -> Phone.texts(chat).contains("看到了吗") && Phone.texts(list).contains("看到了吗"));

		View badge = ((HomePageActivity) home).getHaveNewBut();
		assertEquals(View.GONE, badge.getVisibility());
		other.doCommentItemS(3, login(other, "daxiong").getSignature(), 25, 0, "好吃吗", null);
		// A comment pushed while the tab is shown makes the badge visible and sets haveNew in fbb
		// preferences.
		Phone.until(() -> badge.getVisibility() == View.VISIBLE);
		assertTrue(Phone.fbb().getBoolean("haveNew", false));
	}

	/** Paging ends on a short page; a long press on a channel row does nothing; no network says so. */
	@Test
	public void pagingLongPressAndNetworkRules() throws Exception {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			Data d = SnapServer.data();
			// Each user is followed by user 2, so these letters are chats rather than stranger
			// messages. Adding the id to the time orders the letters by user id.
			for (long id = 100; id < 150; id++) { // 50 chats: the tab's first page holds 5 channels and 45 chats
				Phone.user(id, "用户" + id);
				d.user(2).follows.put(id, Data.now());
				Data.Letter l = new Data.Letter();
				l.id = d.newId();
				l.fromId = id;
				l.toId = 2;
				l.content = "信" + id;
				l.time = Data.now() + id;
				d.letters.add(l);
				// A time of 0 makes these notices older than any stamped with Data.now().
				systemNotice("通知" + id, 0); // 50 system notices, 5 older ones below
			}
		}
		Activity home = Phone.signIn("ahua2013", "123456");
		ListView list = notices(home);
		// Two adapter rows are not entries. The remaining 50 are the 5 channels plus the first 45
		// chats, and after scrolling 55 counts all 50 chats.
		assertEquals(50, list.getAdapter().getCount() - 2);
		Phone.scrollToEnd(list);
		Phone.until(() -> Phone.atEnd(list));
		assertEquals(55, list.getAdapter().getCount() - 2);

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		longPress(list, "系统通知");
		// A long press on a channel row must show no dialog, so the latest alert is still the same
		// instance.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

		Activity news = open(home, list, "系统通知");
		ListView rows = newsList(news);
		assertEquals(50, rows.getAdapter().getCount() - 2);
		View end = Phone.end(rows);
		// A full first page of 50 notices does not yet show the end marker.
		assertFalse(end.isShown());
		for (int i = 0; i < 5; i++) {
			// A time of -1 puts these after every notice with time 0, so they arrive only with the
			// next page. That page is short, so paging ends and the end marker shows.
			systemNotice("旧通知" + i, -1);
		}
		Phone.scrollToEnd(rows);
		Phone.until(() -> end.getVisibility() == View.VISIBLE);
		assertEquals(55, rows.getAdapter().getCount() - 2);

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the network cleared, a pull gives the no-network toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Phone.pull(list);
		Phone.until(() -> "网络不可用，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** After a start without network, a pull once online shows the notices tab and the notices of a type. */
	@Test
	public void pullAfterAnOfflineStartShowsTheLists() throws Exception {
		Phone.boot();
		SnapService.Client other = client();
		other.doCommentItemS(3, login(other, "daxiong").getSignature(), 25, 0, "真好看", null);
		Activity login = Phone.start();
		login.findViewById(R.popup.login).performClick();
		login = Phone.follow(login);
		Phone.type(login, R.login.username, "ahua2013");
		Phone.type(login, R.login.password, "123456");
		login.findViewById(R.login.submit).performClick();
		Intent toHome = Phone.next(login);
		// The network is cut after the login is submitted but before the home screen opens, so the
		// home screen starts offline.
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity home = Phone.open(HomePageActivity.class, toHome);
		Phone.tab(home, 2);
		ListView list = Phone.list(home, 2);
		Phone.run(1000);
		// An offline start leaves the list with no adapter, and only a pull made after the network
		// returns fills it.
		assertNull(list.getAdapter());
		shadowOf(cm).setActiveNetworkInfo(online);
		Phone.pull(list);
		Phone.until(() -> Phone.texts(list).contains("评论和@"));

		// The same holds for a list of one notice type opened while offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity news = open(home, list, "评论和@");
		Phone.run(1000);
		ListView rows = Phone.list(news);
		assertNull(rows.getAdapter());
		shadowOf(cm).setActiveNetworkInfo(online);
		Phone.pull(rows);
		Phone.until(() -> Phone.texts(rows).contains("真好看"));
	}

	// ---- helpers ----

	/** A system notice to 阿花 (id 2). */
	static void systemNotice(String text, long time) {
		// The notice is built and added under the server lock. Its id comes from the server's
		// newId, and type 1 marks it as a system notice.
		synchronized (SnapServer.LOCK) {
			Data.Notice n = new Data.Notice();
			n.id = SnapServer.data().newId();
			n.toId = 2;
			n.type = 1;
			n.text = text;
			n.time = time;
			SnapServer.data().notices.add(n);
		}
	}

	static void longPress(ListView list, String text) {
		int p = Phone.position(list, text);
		// The listener is called directly with a freshly built row view, passing the position as
		// the id. Pending work is then run so that any dialog shows before the caller checks for
		// it.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p);
		Phone.idle();
	}
}
