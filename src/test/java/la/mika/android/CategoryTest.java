/*
 * Robolectric tests drive the category tab, its sub-category screens and its feeds end to end
 * through the Phone helper and the SnapServer test server. Each test boots, signs in and opens a
 * screen, then re-checks a condition with Phone.until before asserting rows, banner tags or the
 * intent a click starts. The server's data is state shared with the app, so addType changes it
 * under SnapServer.LOCK, and it must run before the screen that requests those types is opened.
 */
package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import la.mika.android.activity.FindDetailActivity;
import la.mika.android.activity.FindSecondActivity;
import la.mika.android.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	/** 分类 tab: the list grouped by class, the banner turning by itself and by swipe, each channel opening its screen. */
	@Test
	public void categoryTabTurnsItsBannerAndOpensEachChannel() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		Phone.tab(home, 1);
		ListView list = (ListView) home.findViewById(R.id.find_list);
		// The list fills only after the server answers, so its rows are read once it has any.
		Phone.until(() -> list.getCount() > 0);
		assertEquals(Arrays.asList("热门", "美食", "街拍", "萌宠", "更多", "旅行", "活动说明"), Phone.rowTexts(list));

		ViewPager pager = (ViewPager) home.findViewById(R.id.bannerPager);
		// The banner turns by itself, so later positions are checked relative to this start and
		// not as absolute indexes.
		int first = pager.getCurrentItem();
		assertEquals("夏日活动", banner(pager).getTag(R.id.typeName));
		// One automatic turn moves exactly one page forward.
		Phone.until(() -> pager.getCurrentItem() == first + 1);
		assertEquals("品牌专区", banner(pager).getTag(R.id.typeName));
		swipe(pager);
		assertEquals(first + 2, pager.getCurrentItem());
		assertEquals("新手指南", banner(pager).getTag(R.id.typeName));
		// After the third banner, a swipe shows the first one again: the test expects the banner
		// to wrap around.
		swipe(pager);
		assertEquals("夏日活动", banner(pager).getTag(R.id.typeName));
		banner(pager).performClick();
		// Banners of the same tab open different screens: type 10 opens FindDetailActivity and
		// type 11 opens FindSecondActivity.
		assertOpens(home, FindDetailActivity.class, 10, "夏日活动");
		swipe(pager);
		assertEquals("品牌专区", banner(pager).getTag(R.id.typeName));
		banner(pager).performClick();
		assertOpens(home, FindSecondActivity.class, 11, "品牌专区");

		// Row 1's left cell is 美食 (type 20); row 3 holds 旅行 on the left and 活动说明 on the right,
		// which open different screens.
		cell(list, 1, R.id.leftSelect).performClick();
		assertOpens(home, FindDetailActivity.class, 20, "美食");
		cell(list, 3, R.id.leftSelect).performClick();
		assertOpens(home, FindSecondActivity.class, 23, "旅行");
		cell(list, 3, R.id.rightSelect).performClick();
		assertOpens(home, WebActivity.class, 24, "活动说明");
	}

	/** 旅行 (channel 2) -> its sub-categories, two a row grouped by class -> 海岛's feed; a channel-2 cell -> its own level. */
	@Test
	public void subCategoriesShowTwoARowByClassAndOpenTheirFeed() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		// Type 33 goes under 旅行 (type 23) on channel 2 with class 国外, and type 34 under 33, so
		// 旅行's screen gets a fourth child and that child gets a level of its own.
		addType(33, 23, 2, "国外", "亚洲");
		addType(34, 33, 1, "东南亚", "泰国");
		Activity second = Phone.channel(home, 3, R.id.leftSelect);
		assertTrue(Phone.texts(second).contains("旅行"));
		ListView grid = (ListView) second.findViewById(R.id.find_second_list);
		// Two rows hold four sub-categories, two to a row: 山水 and 城市, then 海岛 and the added 亚洲.
		Phone.until(() -> grid.getCount() == 2);
		assertEquals(Arrays.asList("山水", "城市"), Phone.texts(grid.getChildAt(0)));
		assertEquals(Arrays.asList("海岛", "亚洲"), Phone.texts(grid.getChildAt(1)));
		// 亚洲 is the channel-2 type, so it opens one more level, showing its child 泰国.
		grid.getChildAt(1).findViewById(R.id.rightSelect).performClick();
		Activity third = Phone.follow(second);
		ListView grid3 = (ListView) third.findViewById(R.id.find_second_list);
		Phone.until(() -> grid3.getCount() == 1);
		assertEquals(Arrays.asList("亚洲", "泰国"), Phone.texts(third));

		grid.getChildAt(1).findViewById(R.id.leftSelect).performClick();
		Activity feed = Phone.follow(second);
		ListView rows = Phone.list(feed);
		Phone.until(() -> rows.getCount() == 3);
		assertTrue(Phone.texts(feed).containsAll(Arrays.asList("海岛", "大熊", "海边")));
	}

	/** 美食's feed from the tab: its rows newest first; a row's recommend reaches the server. */
	@Test
	public void categoryFeedShowsItsItemsAndItsRowsAct() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Activity feed = Phone.channel(home, 1, R.id.leftSelect);
		ListView rows = Phone.list(feed);
		// Seven rows but only five titles: titles skips the two rows that have no snapTitle view.
		Phone.until(() -> rows.getCount() == 7);
		assertEquals(Arrays.asList("今天的晚饭", "下午茶", "面包刚出炉", "咖啡拉花", "周末的早餐"), titles(rows));

		View row = Phone.row(rows, 2);
		assertEquals(Arrays.asList("更多", "阿花", "16小时前", "下午茶", "私信", "分享", "美食"), Phone.texts(row));
		row.findViewById(R.id.snapPushGreatMark).performClick();
		// Waits until the server has recorded the recommend for item 22 before reading the row
		// again.
		Phone.until(() -> Phone.recommended(22, 3) == 1);
		// the chosen "great" stays on, the other three go
		row = Phone.row(rows, 2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.snapPushGreatMark).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.snapPushLikeMark).getVisibility());
	}

	/** Pages of 20 while the user scrolls to the end, the end marker after the last; a pull reloads page 1. */
	@Test
	public void categoryFeedPagesToTheEndAndPullReloadsTheFirstPage() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Phone.addItems(1, 25, 20, 0, Phone.OLD);
		Activity feed = Phone.channel(home, 1, R.id.leftSelect);
		ListView rows = Phone.list(feed);
		// 22 rows are a page of 20 plus the two untitled rows; the second page adds 10 to reach
		// 32, and a further scroll adds none, so the end marker shows.
		Phone.until(() -> rows.getCount() == 22);
		View end = feed.findViewById(R.id.pageEnd);
		Phone.scrollToEnd(rows);
		Phone.until(() -> rows.getCount() == 32);
		assertEquals(View.INVISIBLE, end.getVisibility());
		Phone.scrollToEnd(rows);
		Phone.until(() -> end.getVisibility() == View.VISIBLE);
		assertEquals(32, rows.getCount());

		long fresh = Phone.addItems(1, 1, 20, 0, Data.now());
		Phone.pull(rows);
		// The pull must bring the count back to a single page, with the newly added item first.
		Phone.until(() -> rows.getCount() == 22 && titles(rows).get(0).equals("新" + fresh));
		assertEquals(View.INVISIBLE, end.getVisibility());
	}

	/** The channel-3 banner opens WebActivity, which loads that category's page from the server. */
	@Test
	public void webBannerOpensTheCategoryPage() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		Phone.tab(home, 1);
		ViewPager pager = (ViewPager) home.findViewById(R.id.bannerPager);
		// Waits for the automatic turn to reach the channel-3 banner, type 12.
		Phone.until(() -> "新手指南".equals(banner(pager).getTag(R.id.typeName)));
		banner(pager).performClick();
		Activity web = Phone.follow(home);
		assertTrue(web instanceof WebActivity);
		assertTrue(Phone.texts(web).contains("新手指南"));
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		// The page address is the web_url string with the type id appended, for example id 12.
		assertEquals(web.getString(R.string.web_url) + 12, url);
		// Fetching that address must return the type's web text stored on the test server.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(SnapServer.data().types.get(12L).web));
		}
	}

	// ---------- helpers ----------

	private static View cell(ListView list, int position, int side) {
		return Phone.row(list, position).findViewById(side);
	}

	/**
	 * Each row is built from the adapter with no recycled view, so rows off screen are counted
	 * too.
	 */
	private static List<String> titles(ListView rows) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View title = adapter.getView(i, null, rows).findViewById(R.id.snapTitle);
			if (title != null) {
				out.add(((TextView) title).getText().toString());
			}
		}
		return out;
	}

	/** The banner page on screen. */
	private static View banner(ViewPager pager) {
		// ViewPager places page i at left i × width, so the child whose left equals currentItem ×
		// width is on screen; for example, width 480 and item 2 give 960.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no banner on screen");
	}

	private static void assertOpens(Activity from, Class<?> screen, long typeId, String typeName) {
		// Reads the next started intent; a missing long extra reads as 0 and fails the id check.
		Intent intent = Phone.next(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(typeId, intent.getLongExtra("typeId", 0));
		assertEquals(typeName, intent.getStringExtra("typeName"));
	}

	private static void swipe(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth();
		// The finger goes down at 90% of the width and moves five times by 14% each, ending at 20%
		// after 120 ms; this leftward fling is long and fast enough to turn one page forward.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 20, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.14f * i), 20, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.2f, 20, 0));
		// Lets the page-settle scroll finish before the caller reads currentItem.
		Phone.idle();
	}

	private static void addType(long id, long parent, int channel, String className, String name) {
		// The lock keeps the server from reading the types map while this type is being put into
		// it.
		synchronized (SnapServer.LOCK) {
			Data.Type type = new Data.Type();
			type.id = id;
			type.parent = parent;
			type.channel = channel;
			type.className = className;
			type.name = name;
			SnapServer.data().types.put(id, type);
		}
	}
}
