package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import la.mika.android.activity.AlbumActivity;
import la.mika.android.activity.BrandDetailActivity;
import la.mika.android.activity.CareActivity;
import la.mika.android.activity.CropImageActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshListView;

/** My profile tab, avatar and cover, the bind-id prompt, another user's profile. Helpers serve AlbumTest and RelationTest too. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs in from the start (after Phone.boot) and opens the profile tab; waits for the header. */
	static Activity profileTab(String login) {
		Activity home = Phone.signIn(login, "123456");
		Phone.tab(home, 3);
		String nick = SnapServer.data().userByLogin(login).nick;
		Phone.until(() -> home.findViewById(R.profile.userName) != null && nick.equals(text(home, R.profile.userName)));
		return home;
	}

	static <T> T up(View v, Class<T> type) {
		ViewParent p = v.getParent();
		while (!type.isInstance(p)) {
			p = p.getParent();
		}
		return type.cast(p);
	}

	/** The list header row holding v. */
	static View header(View v) {
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	static ListView listOf(View v) {
		return up(v, ListView.class);
	}

	/** Data rows shown (headers and footers left out). */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Whether the list's footer shows the end marker. */
	static boolean atEnd(ListView list) {
		View footer = list.getAdapter() == null ? null : list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return footer != null && footer.findViewById(R.id.pageEnd).getVisibility() == View.VISIBLE;
	}

	/** The list scrolled to show position (headers counted) at its top, laid out; returns that row. */
	static View row(ListView list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The user lets the list come to rest on its last row. */
	static void scrollToEnd(ListView list) {
		row(list, list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The user pulls the list down past its header and lets go. */
	static void pull(View inside) {
		PullToRefreshListView view = inside instanceof PullToRefreshListView ? (PullToRefreshListView) inside : up(inside, PullToRefreshListView.class);
		row(view.getRefreshableView(), 0);
		int[] ys = { 10, 60, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(touch(actions[i], 10, ys[i]));
		}
	}

	/** A touch event with one pointer per (x, y) pair. */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static Data.Item item(long userId, String title, long minutesAgo) {
		Data.Item it = new Data.Item();
		synchronized (SnapServer.LOCK) {
			it.id = SnapServer.data().newId();
			it.userId = userId;
			it.time = Data.now() - minutesAgo * 60000;
			it.pic = "p_red.png";
			it.width = it.height = 64;
			it.title = title;
			SnapServer.data().items.put(it.id, it);
		}
		return it;
	}

	/** n old photos of userId (older than the seed ones). */
	static void addItems(long userId, int n) {
		for (int i = 0; i < n; i++) {
			item(userId, "旧照片" + i, 60 * 24 * 60 + i);
		}
	}

	/** The view shows a picture (not a placeholder) and the picture at url was fetched for the screen. */
	static boolean shown(ImageView v, String url) {
		return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() <= 0
				&& !MemoryCacheUtil.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
	}

	static int center(ImageView v) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static void writePng(File f, int color) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	/** Plays the camera host started (it writes a picture), then crop and editor; their result goes back to host. */
	static void shoot(Activity host) throws Exception {
		Intent camera = Phone.next(host);
		writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
		edit(host);
	}

	/** host has started CropImageActivity: the user crops, the editor saves, the result goes back to host. */
	static void edit(Activity host) {
		Intent cropIntent = Phone.next(host);
		CropImageActivity crop = Phone.open(CropImageActivity.class, cropIntent);
		crop.findViewById(R.id.checkBtn).performClick();
		Intent editor = Phone.next(crop);
		Activity feather = Phone.open(FeatherActivity.class, editor);
		feather.getWindow().getDecorView().findViewWithTag("save").performClick();
		shadowOf(crop).receiveResult(editor, shadowOf(feather).getResultCode(), shadowOf(feather).getResultIntent());
		shadowOf(host).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** The gallery: content://media rows whose _data is path. */
	public static class Media extends ContentProvider {
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The home page comes back to the front. */
	static void resume(Activity home) {
		new Instrumentation().callActivityOnPause(home);
		new Instrumentation().callActivityOnResume(home);
		Phone.idle();
	}

	/** The first timeline row of home (tab 0). */
	static View firstPost(Activity home) {
		Phone.tab(home, 0);
		Phone.until(() -> home.findViewById(R.id.snapTitle) != null);
		ListView list = listOf(home.findViewById(R.id.snapTitle));
		return row(list, list.getHeaderViewsCount());
	}

	/** Taps the @name link in the title of timeline row i. */
	static void tapMention(Activity home, int i) {
		firstPost(home);
		ListView list = listOf(home.findViewById(R.id.snapTitle));
		TextView title = (TextView) row(list, list.getHeaderViewsCount() + i).findViewById(R.id.snapTitle);
		((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class)[0].onClick(title);
	}

	@Test
	public void myProfileTab() {
		Phone.boot();
		Activity home = profileTab("ahua2013");
		Phone.until(() -> home.findViewById(R.profile.scoreLay).getVisibility() == View.VISIBLE);
		assertEquals("[积分 , 82, 阿花, 2, 关注, 2, 粉丝, 1, 好友, 9, 照片, 个人签名：喜欢拍吃的, 照片, 品牌]",
				Phone.texts(header(home.findViewById(R.profile.userName))).toString());
		ImageView avatar = (ImageView) home.findViewById(R.profile.userImage);
		Phone.until(() -> shown(avatar, Data.url("head_2.png")));
		assertEquals(0xffc8c8c8, center((ImageView) home.findViewById(R.profile.coverImage)));
		ListView list = listOf(home.findViewById(R.profile.userName));
		assertEquals(3, rows(list));
		assertEquals("25", row(list, 2).findViewById(R.thumbnail.layout1_imageSelect).getTag(R.id.itemId));

		// Pull-to-refresh brings the new photos and counts; paging goes 15 at a time to the end.
		addItems(2, 12);
		pull(list);
		Phone.until(() -> "21".equals(text(home, R.profile.snapCare)) && rows(list) == 5);
		assertFalse(atEnd(list));
		scrollToEnd(list);
		Phone.until(() -> rows(list) == 7 && atEnd(list));

		home.findViewById(R.profile.labelTab).performClick();
		Phone.until(() -> rows(list) == 1);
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
		firstPost(home).findViewById(R.id.userImg).performClick();
		Activity own = Phone.follow(home);
		Phone.until(() -> "阿花".equals(text(own, R.profile.userName)));
		own.findViewById(R.profile.userImageSelect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.userPictureChange).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		shoot(own);
		Phone.until(() -> SnapServer.data().user(2).head.startsWith("head2_"));
		own.finish();
		resume(home);
		Phone.tab(home, 3);
		ImageView avatar = (ImageView) home.findViewById(R.profile.userImage);
		Phone.until(() -> shown(avatar, Data.url(SnapServer.data().user(2).head)));
	}

	@Test
	public void avatarAndCoverChangeAndDelete() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/pick.png");
		writePng(pic, Color.BLUE);
		Media.path = pic.getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		Phone.boot();
		Activity home = profileTab("ahua2013");
		ImageView avatar = (ImageView) home.findViewById(R.profile.userImage);
		Phone.until(() -> shown(avatar, Data.url("head_2.png")));
		Bitmap before = ((BitmapDrawable) avatar.getDrawable()).getBitmap();

		home.findViewById(R.profile.userImageSelect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.userPictureChange).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		shoot(home);
		Phone.until(() -> SnapServer.data().user(2).head.startsWith("head2_") && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != before);
		assertEquals(Data.url(SnapServer.data().user(2).head), home.getSharedPreferences("fbbPreference", 0).getString("headUrl", null));

		home.findViewById(R.profile.userImageSelect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.userPictureDelete).performClick();
		Phone.until(() -> SnapServer.data().user(2).head == null);
		Phone.run(300);
		assertEquals("", home.getSharedPreferences("fbbPreference", 0).getString("headUrl", null));
		assertEquals(R.drawable.user_image_noimage, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		// The default cover (short file name) offers gallery and camera only.
		ImageView cover = (ImageView) home.findViewById(R.profile.coverImage);
		Bitmap oldCover = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		cover.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogGallery).performClick();
		Intent gallery = Phone.next(home);
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		edit(home);
		Phone.until(() -> SnapServer.data().user(2).cover.startsWith("cover2_") && ((BitmapDrawable) cover.getDrawable()).getBitmap() != oldCover);
		cover.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogDelete).performClick();
		Phone.until(() -> SnapServer.data().user(2).cover.equals(Data.DEFAULT_COVER) && center(cover) == 0xffc8c8c8);
	}

	/** A user without a login id (one-tap registration) is asked for one on the profile tab; a taken id is refused. */
	@Test
	public void bindIdPrompt() {
		Phone.boot();
		Activity guide = Phone.start();
		guide.findViewById(R.popup.regist).performClick();
		Activity home = Phone.follow(guide);
		Phone.tab(home, 3);
		Phone.until(() -> home.findViewById(R.profile.loginInfoLayout) != null && home.findViewById(R.profile.loginInfoLayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.profile.loginInfoLayout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.popup.loginId)).setText("ahua2013");
		((TextView) d.findViewById(R.popup.password)).setText("abc123");
		((TextView) d.findViewById(R.popup.passwordRecheck)).setText("abc123");
		d.findViewById(R.popup.settingBtn).performClick();
		Phone.until(() -> "账户已存在，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) d.findViewById(R.popup.loginId)).setText("newbie01");
		d.findViewById(R.popup.settingBtn).performClick();
		Phone.until(() -> home.findViewById(R.profile.loginInfoLayout).getVisibility() == View.GONE);
		assertEquals(" ID : newbie01", text(home, R.actionbar.homeText));
		Data.User me = SnapServer.data().user(home.getSharedPreferences("fbbPreference", 0).getLong("userId", 0));
		assertEquals("newbie01", me.loginId);
		assertEquals(Data.md5("abc123"), me.password.toLowerCase());
	}

	@Test
	public void othersProfileById() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.boot();
		Activity home = Phone.signIn("editor01", "123456");
		firstPost(home).findViewById(R.id.userImg).performClick();
		Activity other = Phone.follow(home);
		Phone.until(() -> "阿花".equals(text(other, R.profile.userName)));
		assertEquals("[积分 , 82, 阿花, 2, 关注, 2, 粉丝, 1, 好友, 9, 照片, 关注, 私信, 喜欢拍吃的, 照片, 品牌]",
				Phone.texts(header(other.findViewById(R.profile.userName))).toString());

		other.findViewById(R.profile.followBtn).performClick();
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
		for (int i = 0; i < 3; i++) {
			other.findViewById(counts[i]).performClick();
			Intent care = Phone.next(other);
			assertEquals(CareActivity.class.getName(), care.getComponent().getClassName());
			assertEquals(i + 1, care.getIntExtra("type", 0));
			assertEquals(2L, care.getLongExtra("userId", 0));
		}
		ListView list = listOf(other.findViewById(R.profile.userName));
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
		float x = m[Matrix.MTRANS_X], y = m[Matrix.MTRANS_Y];
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 160));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 160));
		image.getImageMatrix().getValues(m);
		assertEquals(x + 50, m[Matrix.MTRANS_X], 0.1);
		assertEquals(y + 60, m[Matrix.MTRANS_Y], 0.1);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100));
		image.getImageMatrix().getValues(m);
		assertEquals(2, m[Matrix.MSCALE_X], 0.01);
		assertTrue(big.isShowing());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		Phone.run(800);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "收藏成功,到蜜咔收藏中查看".equals(ShadowToast.getTextOfLatestToast()));
		File saved = new File(Environment.getExternalStorageDirectory(), "mika/蜜咔收藏/" + Tool.getMD5(Data.url("head_2.png")).toLowerCase() + ".jpg");
		assertEquals(120, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		assertTrue(!big.isShowing());
	}

	@Test
	public void othersProfileByMention() {
		Phone.boot();
		item(4, "@大熊 一起去爬山", 0);
		Activity home = Phone.signIn("editor01", "123456");
		tapMention(home, 0);
		Activity other = Phone.follow(home);
		assertEquals("大熊", other.getIntent().getStringExtra("name"));
		Phone.until(() -> "大熊".equals(text(other, R.profile.userName)));
		ListView list = listOf(other.findViewById(R.profile.userName));
		Phone.until(() -> rows(list) == 3);
		assertEquals("24", row(list, 2).findViewById(R.thumbnail.layout1_imageSelect).getTag(R.id.itemId));
		other.findViewById(R.profile.friendsLayout).performClick();
		assertEquals(3L, Phone.next(other).getLongExtra("userId", 0));
	}

	/** My own page opened by my @name (counts carry my id, no photos, pull-to-refresh); an unknown @name. */
	@Test
	public void ownAndUnknownProfilePages() {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			SnapServer.data().items.values().removeIf(it -> it.userId == 2);
		}
		item(4, "@阿花 看我的猫", 0);
		item(4, "@没有这人 你好", 1);
		Activity home = Phone.signIn("ahua2013", "123456");
		tapMention(home, 0);
		Activity own = Phone.follow(home);
		Phone.until(() -> "阿花".equals(text(own, R.profile.userName)));
		Phone.until(() -> own.findViewById(R.profile.profilefoot).getVisibility() == View.VISIBLE);
		assertEquals(own.getString(R.string.profile_nodata_snap), text(own, R.profile.footerNodataText));
		own.findViewById(R.profile.followCareLayout).performClick();
		assertEquals(2L, Phone.next(own).getLongExtra("userId", 0));
		synchronized (SnapServer.LOCK) {
			SnapServer.data().user(2).follows.put(4L, Data.now());
		}
		pull(own.findViewById(R.profile.userName));
		Phone.until(() -> "3".equals(text(own, R.profile.followCare)));

		tapMention(home, 1);
		Phone.follow(home);
		Phone.until(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Another user's photos page 15 at a time; a second stop at the end while a page loads starts no second load. */
	@Test
	public void othersProfilePagesOneLoadAtATime() {
		Phone.boot();
		addItems(3, 36);
		Phone.signIn("editor01", "123456");
		Activity other = Phone.open(OtherProfileActivity.class, new Intent().putExtra("userId", 3L));
		ListView list = listOf(other.findViewById(R.profile.userName));
		Phone.until(() -> rows(list) == 5);
		synchronized (SnapServer.LOCK) {
			scrollToEnd(list);
			Phone.until(() -> OtherProfileActivity.isLoading);
			scrollToEnd(list);
		}
		Phone.until(() -> rows(list) == 10);
		Phone.run(500);
		assertEquals(10, rows(list));
		scrollToEnd(list);
		Phone.until(() -> rows(list) == 15 && atEnd(list));
	}
}
