package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import java.util.Map;

import la.mika.android.activity.AlbumActivity;
import la.mika.android.activity.BrandDetailActivity;
import la.mika.android.activity.CareActivity;
import la.mika.android.activity.SnapDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrandTest {
	/** A brand label in 美食's feed opens the brand page: its header and grid; follow, then unfollow. */
	@Test
	public void brandPageFromAFeedLabelShowsTheBrandAndFollowsIt() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Activity feed = Phone.channel(home, 1, R.id.leftSelect);
		ListView rows = Phone.list(feed);
		Phone.until(() -> rows.getCount() == 7);
		ViewGroup picture = (ViewGroup) Phone.row(rows, 2).findViewById(R.id.img_lay);
		Phone.until(() -> picture.getChildCount() == 2);
		picture.getChildAt(1).performClick();
		Activity brand = Phone.follow(feed);
		ListView grid = Phone.list(brand);
		TextView follow = (TextView) brand.findViewById(R.profile.followBtn);
		Phone.until(() -> grid.getCount() == 4 && follow.getText().length() > 0);

		assertEquals("青柠咖啡", Phone.text(brand, R.profile.userName));
		assertEquals("1", Phone.text(brand, R.profile.followerCare));
		assertEquals("2", Phone.text(brand, R.profile.snapCare));
		assertEquals("一家街角的咖啡馆。", Phone.text(brand, R.profile.userProfileText));
		assertEquals("关注", follow.getText().toString());
		ImageView logo = (ImageView) brand.findViewById(R.profile.userImage);
		ImageView cover = (ImageView) brand.findViewById(R.profile.coverImage);
		Phone.until(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.user_image_noimage && cover.getDrawable() != null);

		// the grid: 下午茶 and 咖啡拉花, newest first; a cell opens the item
		Phone.row(grid, 2).findViewById(R.thumbnail.layout1_imageSelect).performClick();
		Intent item = Phone.next(brand);
		assertEquals(SnapDetailActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(22L, item.getLongExtra("itemId", 0));

		follow.performClick();
		Phone.until(() -> follows(3, 100));
		assertEquals("取消关注", follow.getText().toString());
		follow.performClick();
		Phone.until(() -> !follows(3, 100));
		assertEquals("关注", follow.getText().toString());
	}

	/** The fans box opens the brand's followers, the item box its items in the album. */
	@Test
	public void brandPageOpensItsFollowersAndItsAlbum() {
		Phone.boot();
		Phone.signIn("daxiong", "123456");
		Activity brand = openBrand(100);

		brand.findViewById(R.profile.followerCareLayout).performClick();
		Intent fans = Phone.next(brand);
		assertEquals(CareActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals(2, fans.getIntExtra("type", 0));
		assertEquals(100L, fans.getLongExtra("brandId", 0));
		assertEquals("Brand", fans.getStringExtra("from"));
		Activity care = Phone.open(CareActivity.class, fans);
		Phone.until(() -> Phone.texts(care).contains("阿花"));

		brand.findViewById(R.profile.snapCareLayout).performClick();
		Intent items = Phone.next(brand);
		assertEquals(AlbumActivity.class.getName(), items.getComponent().getClassName());
		assertEquals(100L, items.getLongExtra("brandId", 0));
		assertEquals("Brand", items.getStringExtra("from"));
		Activity album = Phone.open(AlbumActivity.class, items);
		ListView thumbs = Phone.list(album);
		Phone.until(() -> Phone.rows(thumbs) > 0);
		assertEquals("22", firstRow(thumbs).get("itemId1"));
		assertEquals("10", firstRow(thumbs).get("itemId2"));
		assertEquals(null, firstRow(thumbs).get("itemId3"));
	}

	/** Pages of 15 (three a row) until a short page shows the end marker; then scrolling adds nothing; a pull reloads page 1. */
	@Test
	public void brandGridPagesToTheEndAndPullReloads() {
		Phone.boot();
		Phone.signIn("daxiong", "123456");
		Phone.addItems(1, 20, 0, 100, Phone.OLD);
		Activity brand = openBrand(100);
		ListView grid = Phone.list(brand);
		View end = brand.findViewById(R.id.pageEnd);
		Phone.until(() -> grid.getCount() == 3 + 5);
		assertEquals(View.INVISIBLE, end.getVisibility());
		Phone.scrollToEnd(grid);
		Phone.until(() -> grid.getCount() == 3 + 8 && end.getVisibility() == View.VISIBLE);
		Phone.scrollToEnd(grid);
		Phone.run(1000);
		assertEquals(3 + 8, grid.getCount());

		long fresh = Phone.addItems(1, 1, 0, 100, Data.now());
		Phone.pull(grid);
		Phone.until(() -> grid.getCount() == 3 + 5 && firstItem(grid) == fresh);
		assertEquals(View.INVISIBLE, end.getVisibility());
	}

	/** A brand whose items are gone shows the empty view on a pull; its next item shows on the next pull. */
	@Test
	public void brandGridEmptiesAndFillsAgainOnPull() {
		Phone.boot();
		Phone.signIn("daxiong", "123456");
		Activity brand = openBrand(101);
		ListView grid = Phone.list(brand);
		View empty = brand.findViewById(R.profile.profilefoot);
		Phone.until(() -> grid.getCount() == 4);
		synchronized (SnapServer.LOCK) {
			SnapServer.data().items.remove(7L);
		}
		Phone.pull(grid);
		Phone.until(() -> empty.getVisibility() == View.VISIBLE);
		long fresh = Phone.addItems(1, 1, 0, 101, Data.now());
		Phone.pull(grid);
		Phone.until(() -> empty.getVisibility() == View.GONE);
		Phone.until(() -> grid.getCount() > 2 && firstItem(grid) == fresh);
	}

	/** Offline the page says so, a pull does no harm and follow is refused; back online a pull fills the page. */
	@Test
	public void brandPageOfflineSaysSoAndAPullOnlineFillsIt() {
		Phone.boot();
		Phone.signIn("daxiong", "123456");
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		Activity brand = Phone.open(BrandDetailActivity.class, new Intent().putExtra("brandId", 100L));
		Phone.until(() -> OFFLINE.equals(ShadowToast.getTextOfLatestToast()));
		ListView grid = Phone.list(brand);
		Phone.pull(grid);
		Phone.until(() -> brand.findViewById(R.profile.profilefoot).getVisibility() == View.VISIBLE);

		shadowOf(manager).setActiveNetworkInfo(online);
		Phone.pull(grid);
		Phone.until(() -> "青柠咖啡".equals(Phone.text(brand, R.profile.userName)) && grid.getCount() == 3);
		assertEquals(22L, firstItem(grid));

		shadowOf(manager).setActiveNetworkInfo(null);
		ShadowToast.reset();
		brand.findViewById(R.profile.followBtn).performClick();
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
		assertEquals("关注", Phone.text(brand, R.profile.followBtn));
		assertFalse(follows(3, 100));
	}

	// ---------- helpers ----------

	private static final String OFFLINE = "网络不可用，请检查网络";

	private static Activity openBrand(long brandId) {
		Activity brand = Phone.open(BrandDetailActivity.class, new Intent().putExtra("brandId", brandId));
		TextView name = (TextView) brand.findViewById(R.profile.userName);
		Phone.until(() -> name.getText().length() > 0);
		return brand;
	}

	private static boolean follows(long userId, long labelId) {
		synchronized (SnapServer.LOCK) {
			return SnapServer.data().users.get(userId).labels.containsKey(labelId);
		}
	}

	/** The first row of a three-a-row grid: itemId1..3 etc. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> firstRow(ListView grid) {
		return (Map<String, String>) grid.getAdapter().getItem(grid.getHeaderViewsCount());
	}

	private static long firstItem(ListView grid) {
		return Long.parseLong(firstRow(grid).get("itemId1"));
	}
}
