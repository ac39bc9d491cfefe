/*
 * Robolectric tests for the home timeline (ShowListFragment) against the in-process SnapServer,
 * using the daxiong account and its 20-row first page. They cover the cached first page being
 * shown before the fresh one, an offline start followed by a pull, paging on scroll and refresh on
 * pull, a new post reloading page 1, and the taps on a row. Every change to SnapServer data here
 * is made inside synchronized (SnapServer.LOCK), and holding that lock keeps the server from
 * answering until the lock is released.
 */
package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import la.mika.android.activity.FindDetailActivity;
import la.mika.android.activity.FlashScreenActivity;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.activity.UploadActivity;
import la.mika.android.fragment.ShowListFragment;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	/** Next start: the cached first page shows at once, then the server's fresh page replaces it. */
	@Test
	public void firstPageShowsFromTheCacheThenFresh() {
		Phone.boot();
		ShowListFragment list = Phone.timeline(Phone.signIn("daxiong", "123456"));
		// listData is filled asynchronously, so the test waits until the first page of 20 is in.
		Phone.until(() -> list.listData.size() == 20);
		assertTrue(Phone.texts(list.getListView()).contains("今天的晚饭"));
		synchronized (SnapServer.LOCK) {
			SnapServer.data().item(25).title = "今天的晚饭（改）";
		}
		// The Intent that the splash screen starts is reused to open a fresh HomePageActivity, as
		// a restart would.
		Intent start = Phone.next(Phone.open(FlashScreenActivity.class));
		ShowListFragment again;
		synchronized (SnapServer.LOCK) { // the server answers nothing until the cached page is seen
			again = Phone.timeline(Phone.open(HomePageActivity.class, start));
			// Because the lock is still held, only the cached title can be on screen at this
			// point.
			assertTrue(Phone.texts(again.getListView()).contains("今天的晚饭"));
		}
		// Once the lock is released, the fresh page carries the edited title.
		Phone.until(() -> Phone.texts(again.getListView()).contains("今天的晚饭（改）"));
	}

	/** Started offline with no cache the timeline says so; back online, a pull shows page 1. */
	@Test
	public void offlineStartThenPull() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Phone.until(() -> Phone.timeline(home).listData.size() == 20);
		// Removing "fanBagList" takes away the cached page, so the next start has nothing to show
		// offline.
		Phone.fbb().edit().remove("fanBagList").commit();
		ConnectivityManager net = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be restored before the pull.
		NetworkInfo up = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		// A new home page is opened from the splash screen's Intent while offline.
		ShowListFragment list = Phone.timeline(Phone.open(HomePageActivity.class, Phone.next(Phone.open(FlashScreenActivity.class))));
		Phone.until(() -> "网络不可用，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(net).setActiveNetworkInfo(up);
		Phone.pull(list.getListView());
		Phone.until(() -> list.getListView().getCount() == 22); // pull header, 20 rows, footer
		assertTrue(Phone.texts(list.getListView()).contains("今天的晚饭"));
	}

	/** 20 a page; scrolled to its end the list loads the short page 2 and shows the end marker; a pull reloads page 1. */
	@Test
	public void scrollLoadsTheNextPageAndPullRefreshes() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		View end = list.getView().findViewById(R.id.pageEnd);
		// The end marker stays invisible while more pages may follow.
		assertEquals(View.INVISIBLE, end.getVisibility());
		Phone.scrollToEnd(list.getListView());
		// 25 is the 20 rows of page 1 plus a short page 2 of 5 rows.
		Phone.until(() -> list.listData.size() == 25);
		// Idling lets the view update run before the marker's visibility is read.
		Phone.idle();
		assertEquals(View.VISIBLE, end.getVisibility());
		assertEquals("第一张照片", list.listData.get(24).get("itemName"));
		synchronized (SnapServer.LOCK) {
			// Removing an item on the server means the reloaded page 1 differs from the one shown.
			SnapServer.data().items.remove(25L);
		}
		Phone.pull(list.getListView());
		Phone.until(() -> list.listData.size() == 20);
		// After the pull only page 1 is shown, with "雨后" now at the top, and the end marker is
		// hidden again.
		assertEquals("雨后", list.listData.get(0).get("itemName"));
		assertEquals(View.INVISIBLE, end.getVisibility());
	}

	/** A new post returns to the home page (uploadRefresh): the timeline reloads with the post on top. */
	@Test
	public void aNewPostRefreshesTheTimeline() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		// Writes a 640×480 opaque-green JPEG into the cache directory for UploadActivity to post.
		File pic = Phone.jpeg(new File(home.getCacheDir(), "post.jpg"), 0xff00ff00, 640, 480);
		Activity upload = Phone.open(UploadActivity.class, new Intent().setData(Uri.fromFile(pic)));
		upload.findViewById(R.actionbar.menuBut).performClick();
		// The upload asks for confirmation in a popup before posting.
		ShadowDialog.getLatestDialog().findViewById(R.popup.okBtn).performClick();
		// The Intent that the upload starts is delivered to the existing home activity as a new
		// intent, which triggers the reload.
		Phone.newIntent(home, Phone.next(upload));
		long newest;
		synchronized (SnapServer.LOCK) {
			// The largest item id is taken as the new post, and it must belong to user 3.
			newest = Collections.max(SnapServer.data().items.keySet());
		}
		assertEquals(3L, SnapServer.data().item(newest).userId);
		Phone.until(() -> list.listData.get(0).get("itemId").equals(newest));
		// The list is still 20 rows, so page 1 was reloaded and the post was not appended.
		assertEquals(20, list.listData.size());
	}

	/** From a row: the type tag opens its category feed, an avatar or a commenter's name the profile, the letter button the chat. */
	@Test
	public void rowOpensCategoryProfileAndChat() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		View row = Phone.row(list.getListView(), 1); // 阿花's 今天的晚饭 (美食)
		row.findViewById(R.id.snapTagText).performClick();
		// The tag opens FindDetailActivity, whose first text is the category name.
		Activity feed = Phone.follow(home);
		assertTrue(feed instanceof FindDetailActivity);
		Phone.until(() -> Phone.texts(feed).contains("今天的晚饭"));
		assertEquals("美食", Phone.texts(feed).get(0));
		row.findViewById(R.id.userImg).performClick();
		// Phone.opened is checked for the author's profile text.
		assertTrue(Phone.opened(home, OtherProfileActivity.class).contains("喜欢拍吃的"));
		((ViewGroup) row.findViewById(R.id.commentList)).getChildAt(1).findViewById(R.id.commentItemViewName).performClick(); // 小编
		assertTrue(Phone.opened(home, OtherProfileActivity.class).contains("官方账号，欢迎投稿"));
		row.findViewById(R.id.private_letter_but).performClick();
		assertTrue(Phone.opened(home, PrivateLetterActivity.class).contains("阿花"));
		// Row 2 is the signed-in user's own post, so the letter button only shows a toast, and no
		// next started activity is recorded.
		Phone.row(list.getListView(), 2).findViewById(R.id.private_letter_but).performClick(); // my own 雨后
		assertEquals("啊哦，不能给自己私信，去骚扰其他小伙伴吧", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
