/*
 * Checks the relation lists: follows, fans and friends, another user's lists, a brand's followers
 * and the black list, through the screens and SnapServer's data. open clicks a count view, takes
 * the ListActivity it started and waits for atEnd. button finds a row's follow button, and texts
 * flattens a screen's texts into one string for comparison. Row labels are asserted on screen, and
 * the matching server change is awaited.
 */
package la.mika.android;

import static la.mika.android.Phone.atEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Follows, fans and friends (CareActivity), a brand's followers, the black list. */
@RunWith(RobolectricTestRunner.class)
public class RelationTest {
	/** Opens the list screen from activity's view `count` and waits for its first page. */
	static ListActivity open(Activity from, int count) {
		from.findViewById(count).performClick();
		ListActivity screen = (ListActivity) Phone.follow(from);
		// atEnd is the sign that the first page has arrived and no more loads.
		Phone.until(() -> atEnd(screen.getListView()));
		return screen;
	}

	static View button(ListActivity screen, int i) {
		// Row i counts rows as Phone.row does; rows without a button give null.
		return Phone.row(screen.getListView(), i).findViewById(R.id.followBtn);
	}

	static String texts(ListActivity screen) {
		Phone.row(screen.getListView(), 0);
		return Phone.texts(screen).toString();
	}

	@Test
	public void myFollowsFansAndFriends() {
		Phone.boot();
		Activity home = Phone.profileTab("ahua2013");
		ListActivity follows = open(home, R.profile.followCareLayout);
		assertEquals("[关注, 大熊, 取消关注, 小编, 取消关注]", texts(follows));
		// Unfollowing the first row changes its label at once, while the server change is awaited
		// after.
		button(follows, 0).performClick();
		assertEquals("[关注, 大熊, 关注, 小编, 取消关注]", texts(follows));
		Phone.until(() -> !SnapServer.data().user(2).follows.containsKey(3L));

		ListActivity fans = open(home, R.profile.followerCareLayout);
		assertEquals("[粉丝, 大熊, 关注, 小鱼, 关注]", texts(fans));
		button(fans, 1).performClick();
		// Following back user 4 from the fans list makes the two mutual, so the friends list later
		// shows that user.
		Phone.until(() -> SnapServer.data().user(2).follows.containsKey(4L));
		assertEquals("[粉丝, 大熊, 关注, 小鱼, 取消关注]", texts(fans));

		assertEquals("[好友, 小鱼, 取消关注]", texts(open(home, R.profile.friendsLayout)));
	}

	@Test
	public void othersFansAndABrandsFollowers() {
		Phone.boot();
		Activity home = Phone.signIn("editor01", "123456");
		Phone.firstPost(home).findViewById(R.id.userImg).performClick();
		Activity other = Phone.follow(home);
		// A follower count of 2 marks the page as loaded.
		Phone.until(() -> "2".equals(Phone.text(other, R.profile.followerCare)));
		ListActivity fans = open(other, R.profile.followerCareLayout);
		assertEquals("[粉丝, 大熊, 关注, 小鱼, 关注]", texts(fans));
		button(fans, 0).performClick();
		// User 1 now follows user 3, so that user's row later reads 取消关注 in the brand's list.
		Phone.until(() -> SnapServer.data().user(1).follows.containsKey(3L));

		// 大熊's page, from the row; his follows include me (no button on my own row).
		Phone.row(fans.getListView(), 0).findViewById(R.id.userImage).performClick();
		Activity bear = Phone.follow(fans);
		Phone.until(() -> "大熊".equals(Phone.text(bear, R.profile.userName)));
		ListActivity follows = open(bear, R.profile.followCareLayout);
		assertEquals("[关注, 阿花, 关注, 小编]", texts(follows));

		synchronized (SnapServer.LOCK) {
			// User 4 follows brand 103, which gives the brand two followers.
			SnapServer.data().user(4).labels.put(103L, Data.now());
		}
		Activity brand = Phone.open(la.mika.android.activity.BrandDetailActivity.class,
				new android.content.Intent().putExtra("brandId", 103L));
		Phone.until(() -> "2".equals(Phone.text(brand, R.profile.followerCare)));
		ListActivity brandFans = open(brand, R.profile.followerCareLayout);
		assertEquals("[粉丝, 小鱼, 关注, 大熊, 取消关注]", texts(brandFans));
		button(brandFans, 0).performClick();
		Phone.until(() -> SnapServer.data().user(1).follows.containsKey(4L));
	}

	@Test
	public void blackList() {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			// Black-listing user 4 before sign-in makes the list start with one row.
			SnapServer.data().user(2).black.put(4L, Data.now());
		}
		Activity home = Phone.signIn("ahua2013", "123456");
		ListActivity black = open(Phone.settings(home), R.setting.blackList);
		assertEquals("[黑名单, 小鱼, 取消黑名单]", texts(black));
		button(black, 0).performClick();
		// The button toggles: its label turns to 加入黑名单 and the server's list empties, then a
		// second tap restores both.
		assertEquals("[黑名单, 小鱼, 加入黑名单]", texts(black));
		Phone.until(() -> SnapServer.data().user(2).black.isEmpty());
		button(black, 0).performClick();
		assertEquals("[黑名单, 小鱼, 取消黑名单]", texts(black));
		Phone.until(() -> SnapServer.data().user(2).black.containsKey(4L));
	}

	/** Without a network a row button says so and changes neither the row nor the server. */
	@Test
	public void rowButtonsWithoutNetwork() {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			SnapServer.data().user(2).black.put(4L, Data.now());
		}
		Activity home = Phone.profileTab("ahua2013");
		ListActivity follows = open(home, R.profile.followCareLayout);
		ListActivity black = open(Phone.settings(home), R.setting.blackList);
		ConnectivityManager net = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app is made to see itself offline.
		shadowOf(net).setActiveNetworkInfo(null);
		button(follows, 0).performClick();
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
		assertEquals("[关注, 大熊, 取消关注, 小编, 取消关注]", texts(follows));
		// Cleared so the second check cannot pass on the first toast.
		ShadowToast.reset();
		button(black, 0).performClick();
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
		assertEquals("[黑名单, 小鱼, 取消黑名单]", texts(black));
		// After 500 ms the server still holds both relations, so neither click reached it.
		Phone.run(500);
		assertTrue(SnapServer.data().user(2).follows.containsKey(3L));
		assertTrue(SnapServer.data().user(2).black.containsKey(4L));
	}
}
