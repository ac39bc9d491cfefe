package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import la.mika.android.activity.FindDetailActivity;
import la.mika.android.activity.FlashScreenActivity;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.activity.UploadActivity;
import la.mika.android.fragment.ShowListFragment;
import la.mika.android.view.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	/** Next start: the cached first page shows at once, then the server's fresh page replaces it. */
	@Test
	public void firstPageShowsFromTheCacheThenFresh() {
		Phone.boot();
		ShowListFragment list = timeline(Phone.signIn("daxiong", "123456"));
		Phone.until(() -> list.listData.size() == 20);
		assertTrue(Phone.texts(list.getListView()).contains("今天的晚饭"));
		synchronized (SnapServer.LOCK) {
			SnapServer.data().item(25).title = "今天的晚饭（改）";
		}
		Intent start = Phone.next(Phone.open(FlashScreenActivity.class));
		ShowListFragment again;
		synchronized (SnapServer.LOCK) { // the server answers nothing until the cached page is seen
			again = timeline(Phone.open(HomePageActivity.class, start));
			assertTrue(Phone.texts(again.getListView()).contains("今天的晚饭"));
		}
		Phone.until(() -> Phone.texts(again.getListView()).contains("今天的晚饭（改）"));
	}

	/** Started offline with no cache the timeline says so; back online, a pull shows page 1. */
	@Test
	public void offlineStartThenPull() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Phone.until(() -> timeline(home).listData.size() == 20);
		home.getSharedPreferences("fbbPreference", 0).edit().remove("fanBagList").commit();
		ConnectivityManager net = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		ShowListFragment list = timeline(Phone.open(HomePageActivity.class, Phone.next(Phone.open(FlashScreenActivity.class))));
		Phone.until(() -> "网络不可用，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(net).setActiveNetworkInfo(up);
		pull((PullToRefreshListView) list.getView().findViewById(R.id.pull_refresh_list));
		Phone.until(() -> list.getListView().getCount() == 22); // pull header, 20 rows, footer
		assertTrue(Phone.texts(list.getListView()).contains("今天的晚饭"));
	}

	/** 20 a page; scrolled to its end the list loads the short page 2 and shows the end marker; a pull reloads page 1. */
	@Test
	public void scrollLoadsTheNextPageAndPullRefreshes() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		View end = list.getView().findViewById(R.id.pageEnd);
		assertEquals(View.INVISIBLE, end.getVisibility());
		scrollToEnd(list.getListView());
		Phone.until(() -> list.listData.size() == 25);
		Phone.idle();
		assertEquals(View.VISIBLE, end.getVisibility());
		assertEquals("第一张照片", list.listData.get(24).get("itemName"));
		synchronized (SnapServer.LOCK) {
			SnapServer.data().items.remove(25L);
		}
		pull((PullToRefreshListView) list.getView().findViewById(R.id.pull_refresh_list));
		Phone.until(() -> list.listData.size() == 20);
		assertEquals("雨后", list.listData.get(0).get("itemName"));
		assertEquals(View.INVISIBLE, end.getVisibility());
	}

	/** A new post returns to the home page (uploadRefresh): the timeline reloads with the post on top. */
	@Test
	public void aNewPostRefreshesTheTimeline() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		File pic = new File(home.getCacheDir(), "post.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			out.write(Data.resource("pic/p_green.png"));
		}
		Activity upload = Phone.open(UploadActivity.class, new Intent().setData(Uri.fromFile(pic)));
		upload.findViewById(R.actionbar.menuBut).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.popup.okBtn).performClick();
		Intent back = Phone.next(upload);
		new Instrumentation().callActivityOnNewIntent(home, back);
		long newest;
		synchronized (SnapServer.LOCK) {
			newest = Collections.max(SnapServer.data().items.keySet());
		}
		assertEquals(3L, SnapServer.data().item(newest).userId);
		Phone.until(() -> list.listData.get(0).get("itemId").equals(newest));
		assertEquals(20, list.listData.size());
	}

	/** From a row: the type tag opens its category feed, an avatar or a commenter's name the profile, the letter button the chat. */
	@Test
	public void rowOpensCategoryProfileAndChat() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		View row = row(list.getListView(), 1); // 阿花's 今天的晚饭 (美食)
		row.findViewById(R.id.snapTagText).performClick();
		Activity feed = Phone.follow(home);
		assertTrue(feed instanceof FindDetailActivity);
		Phone.until(() -> Phone.texts(feed).contains("今天的晚饭"));
		assertEquals("美食", Phone.texts(feed).get(0));
		row.findViewById(R.id.userImg).performClick();
		assertTrue(opened(home, OtherProfileActivity.class).contains("喜欢拍吃的"));
		((ViewGroup) row.findViewById(R.id.commentList)).getChildAt(1).findViewById(R.id.commentItemViewName).performClick(); // 小编
		assertTrue(opened(home, OtherProfileActivity.class).contains("官方账号，欢迎投稿"));
		row.findViewById(R.id.private_letter_but).performClick();
		assertTrue(opened(home, PrivateLetterActivity.class).contains("阿花"));
		row(list.getListView(), 2).findViewById(R.id.private_letter_but).performClick(); // my own 雨后
		assertEquals("啊哦，不能给自己私信，去骚扰其他小伙伴吧", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** The texts of the screen {@code from} opened, once loaded. */
	static List<String> opened(Activity from, Class<?> screen) {
		Activity a = Phone.follow(from);
		assertEquals(screen, a.getClass());
		Phone.run(1000);
		return Phone.texts(a);
	}

	/** The row at adapter position {@code position} (0 is the pull header), scrolled into view. */
	static View row(ListView list, int position) {
		list.setSelection(position);
		Phone.idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static ShowListFragment timeline(Activity home) {
		assertTrue(home instanceof HomePageActivity);
		return (ShowListFragment) ((FragmentActivity) home).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
	}

	/** The list of home tab {@code tab}. */
	static ListView list(Activity home, int tab) {
		return (ListView) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)
				.getView().findViewById(android.R.id.list);
	}

	/** The user scrolls the list to its last row and lets go (the list reports it idle there). */
	static void scrollToEnd(ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		Phone.idle();
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(PullToRefreshListView view) {
		view.getRefreshableView().setSelection(0);
		Phone.idle();
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 30 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
	}
}
