/*
 * Covers the profile screens: my profile tab, my own page opened from a post or a mention, other
 * users' pages, the avatar and cover editors and the bind-id dialog, checked against the UI and
 * SnapServer's data. The helpers at the top read the UI. header climbs to a list header row, shown
 * tells a loaded picture from a resource placeholder, center reads a bitmap's middle pixel, and
 * tapMention fires the first link in a timeline title. Some tests change the server's data under
 * SnapServer.LOCK before or during a flow, so the screens load those changes.
 */
package la.mika.android;

import static la.mika.android.Phone.atEnd;
import static la.mika.android.Phone.firstPost;
import static la.mika.android.Phone.profileTab;
import static la.mika.android.Phone.pull;
import static la.mika.android.Phone.row;
import static la.mika.android.Phone.rows;
import static la.mika.android.Phone.scrollToEnd;
import static la.mika.android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import la.mika.android.activity.AlbumActivity;
import la.mika.android.activity.BrandDetailActivity;
import la.mika.android.activity.CareActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.tool.Tool;

/** My profile tab, avatar and cover, the bind-id prompt, another user's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/** The list header row holding v. */
	static View header(View v) {
		// Climbs parent by parent until the ListView is next. If no ListView is above v, the loop
		// ends in an exception.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The view shows a picture (not a placeholder) and the picture at url was fetched for the screen. */
	static boolean shown(ImageView v, String url) {
		// All three must hold: a bitmap drawable, one not created from a resource id, and at least
		// one Universal Image Loader memory-cache entry for url.
		return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() <= 0
				&& !MemoryCacheUtil.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
	}

	static int center(ImageView v) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// For a 64x48 bitmap this is the pixel at (32, 24).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Taps the @name link in the title of timeline row i. */
	static void tapMention(Activity home, int i) {
		// The timeline's first post is loaded before its list is looked up.
		firstPost(home);
		ListView list = Phone.up(home.findViewById(R.id.snapTitle), ListView.class);
		// Header rows are added so that i counts posts only; the first ClickableSpan in the title
		// is the first mention.
		TextView title = (TextView) row(list, list.getHeaderViewsCount() + i).findViewById(R.id.snapTitle);
		((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class)[0].onClick(title);
	}

	@Test
	public void myProfileTab() {
		Phone.boot();
		Activity home = profileTab("ahua2013");
		// scoreLay becoming visible marks the header as filled in.
		Phone.until(() -> home.findViewById(R.profile.scoreLay).getVisibility() == View.VISIBLE);
		// Every text of the header row, in order, compared as the list's string form so one assert
		// covers them all.
		assertEquals("[积分 , 82, 道具, 阿花, 2, 关注, 2, 粉丝, 1, 好友, 9, 照片, 个人签名：喜欢拍吃的, 照片, 品牌]",
				Phone.texts(header(home.findViewById(R.profile.userName))).toString());
		ImageView avatar = (ImageView) home.findViewById(R.profile.userImage);
		Phone.until(() -> shown(avatar, Data.url("head_2.png")));
		// The default cover's middle pixel; after the cover is deleted in another test, the same
		// value is expected again.
		assertEquals(0xffc8c8c8, center((ImageView) home.findViewById(R.profile.coverImage)));
		ListView list = Phone.up(home.findViewById(R.profile.userName), ListView.class);
		assertEquals(3, rows(list));
		// Row 2 carries item 25 in its itemId tag.
		assertEquals("25", row(list, 2).findViewById(R.thumbnail.layout1_imageSelect).getTag(R.id.itemId));

		// Pull-to-refresh brings the new photos and counts; paging goes 15 at a time to the end.
		Phone.addItems(2, 12, 0, 0, Phone.OLD);
		pull(list);
		// Both the new count and the longer list are awaited. atEnd is still false after the pull,
		// so the refresh does not load every page at once.
		Phone.until(() -> "21".equals(text(home, R.profile.snapCare)) && rows(list) == 5);
		assertFalse(atEnd(list));
		scrollToEnd(list);
		Phone.until(() -> rows(list) == 7 && atEnd(list));

		home.findViewById(R.profile.labelTab).performClick();
		Phone.until(() -> rows(list) == 1);
		// The brand tab's single result row is tapped, and the started screen must get brand 100.
		row(list, 2).findViewById(R.thumbnail.layout1_imageSelect).performClick();
		Intent brand = Phone.next(home);
		assertEquals(BrandDetailActivity.class.getName(), brand.getComponent().getClassName());
		assertEquals(100L, brand.getLongExtra("brandId", 0));
	}

	/** An avatar changed on my own page (OtherProfileActivity) shows on the profile tab when it comes back (isFresh). */
	@Test
	public void profileTabRefreshesAfterAnEditElsewhere() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.boot();
		Activity home = profileTab("ahua2013");
		// The avatar on the first timeline post is the signed-in user's, so this opens my own
		// page.
		firstPost(home).findViewById(R.id.userImg).performClick();
		Activity own = Phone.follow(home);
		Phone.until(() -> "阿花".equals(text(own, R.profile.userName)));
		own.findViewById(R.profile.userImageSelect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.userPictureChange).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		Phone.shoot(own);
		// The new avatar is stored on the server under a name starting with head2_.
		Phone.until(() -> SnapServer.data().user(2).head.startsWith("head2_"));
		own.finish();
		Phone.resume(home);
		// Back on home, switching to tab 3 is where the refresh must show the new head.
		Phone.tab(home, 3);
		ImageView avatar = (ImageView) home.findViewById(R.profile.userImage);
		Phone.until(() -> shown(avatar, Data.url(SnapServer.data().user(2).head)));
	}

	@Test
	public void avatarAndCoverChangeAndDelete() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A 64x48 blue JPEG on external storage, written before boot, for the cover's gallery pick
		// later.
		File pic = Phone.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/pick.jpg"), Color.BLUE, 64, 48);
		Phone.boot();
		Activity home = profileTab("ahua2013");
		ImageView avatar = (ImageView) home.findViewById(R.profile.userImage);
		Phone.until(() -> shown(avatar, Data.url("head_2.png")));
		// Kept so the new avatar is told from the old one by identity.
		Bitmap before = ((BitmapDrawable) avatar.getDrawable()).getBitmap();

		home.findViewById(R.profile.userImageSelect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.userPictureChange).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		Phone.shoot(home);
		Phone.until(() -> SnapServer.data().user(2).head.startsWith("head2_") && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != before);
		// The prefs keep the full URL of the new head.
		assertEquals(Data.url(SnapServer.data().user(2).head), Phone.fbb().getString("headUrl", null));

		home.findViewById(R.profile.userImageSelect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.userPictureDelete).performClick();
		Phone.until(() -> SnapServer.data().user(2).head == null);
		Phone.run(300);
		// After delete, the prefs hold an empty string rather than losing the key.
		assertEquals("", Phone.fbb().getString("headUrl", null));
		assertEquals(R.drawable.user_image_noimage, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		// The default cover (short file name) offers gallery and camera only.
		ImageView cover = (ImageView) home.findViewById(R.profile.coverImage);
		// Kept so the new cover is told from the default one by identity.
		Bitmap oldCover = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		cover.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogGallery).performClick();
		Phone.gallery(home, pic);
		Phone.crop(home);
		Phone.until(() -> SnapServer.data().user(2).cover.startsWith("cover2_") && ((BitmapDrawable) cover.getDrawable()).getBitmap() != oldCover);
		cover.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogDelete).performClick();
		// Deleting a custom cover sets the server back to DEFAULT_COVER and shows the default
		// middle pixel again.
		Phone.until(() -> SnapServer.data().user(2).cover.equals(Data.DEFAULT_COVER) && center(cover) == 0xffc8c8c8);
	}

	/** A user without a login id (one-tap registration) is asked for one on the profile tab; a taken id is refused. */
	@Test
	public void bindIdPrompt() {
		Phone.boot();
		// One-tap registration leaves the user with no login id.
		Activity home = Phone.register();
		Phone.tab(home, 3);
		// The layout may not exist yet when the tab opens, so null is checked before visibility.
		Phone.until(() -> home.findViewById(R.profile.loginInfoLayout) != null && home.findViewById(R.profile.loginInfoLayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.profile.loginInfoLayout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.popup.loginId)).setText("ahua2013");
		((TextView) d.findViewById(R.popup.password)).setText("abc123");
		((TextView) d.findViewById(R.popup.passwordRecheck)).setText("abc123");
		d.findViewById(R.popup.settingBtn).performClick();
		// A login id that is already taken is refused, and the dialog keeps its other fields for
		// the retry.
		Phone.until(() -> "账户已存在，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) d.findViewById(R.popup.loginId)).setText("newbie01");
		d.findViewById(R.popup.settingBtn).performClick();
		// Once the id is bound, the prompt row disappears from the profile.
		Phone.until(() -> home.findViewById(R.profile.loginInfoLayout).getVisibility() == View.GONE);
		assertEquals(" ID : newbie01", text(home, R.actionbar.homeText));
		Data.User me = SnapServer.data().user(Phone.fbb().getLong("userId", 0));
		assertEquals("newbie01", me.loginId);
		// The server stores the MD5 of the password; it is lowered so the hex case does not
		// matter.
		assertEquals(Data.md5("abc123"), me.password.toLowerCase());
	}

	@Test
	public void othersProfileById() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.boot();
		// Signed in as user 1, who opens user 2's page from the first post.
		Activity home = Phone.signIn("editor01", "123456");
		firstPost(home).findViewById(R.id.userImg).performClick();
		Activity other = Phone.follow(home);
		Phone.until(() -> "阿花".equals(text(other, R.profile.userName)) && other.findViewById(R.profile.scoreLay).getVisibility() == View.VISIBLE);
		// Unlike my own header, this one has no 道具, adds the follow and letter buttons and shows
		// the signature without its prefix.
		assertEquals("[积分 , 82, 阿花, 2, 关注, 2, 粉丝, 1, 好友, 9, 照片, 关注, 私信, 喜欢拍吃的, 照片, 品牌]",
				Phone.texts(header(other.findViewById(R.profile.userName))).toString());

		other.findViewById(R.profile.followBtn).performClick();
		// Following writes to user 1's follows and turns the button into 取消关注; a second tap undoes
		// both.
		Phone.until(() -> SnapServer.data().user(1).follows.containsKey(2L));
		assertEquals("取消关注", text(other, R.profile.followBtn));
		other.findViewById(R.profile.followBtn).performClick();
		Phone.until(() -> !SnapServer.data().user(1).follows.containsKey(2L));
		assertEquals("关注", text(other, R.profile.followBtn));

		other.findViewById(R.profile.privateBtn).performClick();
		Intent letter = Phone.next(other);
		assertEquals(PrivateLetterActivity.class.getName(), letter.getComponent().getClassName());
		assertEquals(2L, letter.getLongExtra("userId", 0));
		assertEquals("阿花", letter.getStringExtra("userName"));
		int[] counts = { R.profile.followCareLayout, R.profile.followerCareLayout, R.profile.friendsLayout };
		// The three count rows start CareActivity with types 1, 2 and 3 in this order, each for
		// user 2.
		for (int i = 0; i < 3; i++) {
			other.findViewById(counts[i]).performClick();
			Intent care = Phone.next(other);
			assertEquals(CareActivity.class.getName(), care.getComponent().getClassName());
			assertEquals(i + 1, care.getIntExtra("type", 0));
			assertEquals(2L, care.getLongExtra("userId", 0));
		}
		ListView list = Phone.up(other.findViewById(R.profile.userName), ListView.class);
		Phone.until(() -> rows(list) == 3);
		other.findViewById(R.profile.snapCareLayout).performClick();
		Intent album = Phone.next(other);
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(2L, album.getLongExtra("userId", 0));

		// The avatar in the big image view: drag, pinch, long-press save of the picture shown.
		other.findViewById(R.profile.userImageSelect).performClick();
		Dialog big = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) big.findViewById(R.id.bag_image);
		Phone.until(() -> image.getDrawable() instanceof BitmapDrawable);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		// Start translation, so the drag is checked as a difference.
		float x = m[Matrix.MTRANS_X], y = m[Matrix.MTRANS_Y];
		Phone.touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		Phone.touch(image, MotionEvent.ACTION_MOVE, 150, 160);
		Phone.touch(image, MotionEvent.ACTION_UP, 150, 160);
		image.getImageMatrix().getValues(m);
		// A one-finger drag of (+50, +60) moves the picture by the same amount.
		assertEquals(x + 50, m[Matrix.MTRANS_X], 0.1);
		assertEquals(y + 60, m[Matrix.MTRANS_Y], 0.1);
		Phone.touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		// The second finger's index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT.
		Phone.touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		Phone.touch(image, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		Phone.touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
		Phone.touch(image, MotionEvent.ACTION_UP, 50, 100);
		image.getImageMatrix().getValues(m);
		// The fingers start 100 px apart and end 200 px apart, so the scale doubles to 2.
		assertEquals(2, m[Matrix.MSCALE_X], 0.01);
		assertTrue(big.isShowing());
		Phone.touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		// Holding the finger down for 800 ms is the long press that opens the save dialog.
		Phone.run(800);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "收藏成功,到蜜咔收藏中查看".equals(ShadowToast.getTextOfLatestToast()));
		// The saved name is the lower-cased MD5 of the picture's URL, in 蜜咔收藏 under mika.
		File saved = new File(Environment.getExternalStorageDirectory(), "mika/蜜咔收藏/" + Tool.getMD5(Data.url("head_2.png")).toLowerCase() + ".jpg");
		assertEquals(120, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		Phone.touch(image, MotionEvent.ACTION_UP, 100, 100);
		Phone.touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		Phone.touch(image, MotionEvent.ACTION_UP, 100, 100);
		// A short tap, down then up, closes the viewer.
		assertTrue(!big.isShowing());
	}

	@Test
	public void othersProfileByMention() {
		Phone.boot();
		// A post by user 4 whose title mentions a name rather than an id.
		Phone.item(4, "@大熊 一起去爬山", Data.now());
		Activity home = Phone.signIn("editor01", "123456");
		tapMention(home, 0);
		Activity other = Phone.follow(home);
		// The page is opened by name; the user id comes from the server afterwards.
		assertEquals("大熊", other.getIntent().getStringExtra("name"));
		Phone.until(() -> "大熊".equals(text(other, R.profile.userName)));
		ListView list = Phone.up(other.findViewById(R.profile.userName), ListView.class);
		Phone.until(() -> rows(list) == 3);
		assertEquals("24", row(list, 2).findViewById(R.thumbnail.layout1_imageSelect).getTag(R.id.itemId));
		other.findViewById(R.profile.friendsLayout).performClick();
		// The resolved user is id 3, whom the friends list is opened for.
		assertEquals(3L, Phone.next(other).getLongExtra("userId", 0));
	}

	/** My own page opened by my @name (counts carry my id, no photos, pull-to-refresh); an unknown @name. */
	@Test
	public void ownAndUnknownProfilePages() {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			// Removing all of user 2's posts makes my own page show the no-photos footer.
			SnapServer.data().items.values().removeIf(it -> it.userId == 2);
		}
		Phone.item(4, "@阿花 看我的猫", Data.now());
		// A minute older, so this post is the second in the timeline and tapMention(home, 1)
		// reaches it.
		Phone.item(4, "@没有这人 你好", Data.now() - 60000);
		Activity home = Phone.signIn("ahua2013", "123456");
		tapMention(home, 0);
		Activity own = Phone.follow(home);
		Phone.until(() -> "阿花".equals(text(own, R.profile.userName)));
		Phone.until(() -> own.findViewById(R.profile.profilefoot).getVisibility() == View.VISIBLE);
		assertEquals(own.getString(R.string.profile_nodata_snap), text(own, R.profile.footerNodataText));
		own.findViewById(R.profile.followCareLayout).performClick();
		// My own page's count rows carry my id, 2.
		assertEquals(2L, Phone.next(own).getLongExtra("userId", 0));
		synchronized (SnapServer.LOCK) {
			SnapServer.data().user(2).follows.put(4L, Data.now());
		}
		pull(own.findViewById(R.profile.userName));
		// The header showed 2 follows; the follow added on the server turns the count to 3 after a
		// pull.
		Phone.until(() -> "3".equals(text(own, R.profile.followCare)));

		tapMention(home, 1);
		Phone.follow(home);
		// The page of an unknown name is started, and then only a toast says the user does not
		// exist.
		Phone.until(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Another user's photos page 15 at a time; a second stop at the end while a page loads starts no second load. */
	@Test
	public void othersProfilePagesOneLoadAtATime() {
		Phone.boot();
		Phone.addItems(3, 36, 0, 0, Phone.OLD);
		Phone.signIn("editor01", "123456");
		Activity other = Phone.open(OtherProfileActivity.class, new Intent().putExtra("userId", 3L));
		ListView list = Phone.up(other.findViewById(R.profile.userName), ListView.class);
		// User 3's first page fills 5 rows.
		Phone.until(() -> rows(list) == 5);
		synchronized (SnapServer.LOCK) {
			// The second scroll to the end happens only after isLoading is seen true, while the
			// test still holds the lock.
			scrollToEnd(list);
			Phone.until(() -> OtherProfileActivity.isLoading);
			scrollToEnd(list);
		}
		Phone.until(() -> rows(list) == 10);
		Phone.run(500);
		// Still 10 after Phone.run(500), so the second scroll added no extra page.
		assertEquals(10, rows(list));
		scrollToEnd(list);
		Phone.until(() -> rows(list) == 15 && atEnd(list));
	}
}
