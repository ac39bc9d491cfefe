/*
 * Drives the item detail screen and the screens that lead to it through Robolectric against
 * SnapServer. Each test boots, signs in, walks the UI (timeline row, profile grid, album, notice),
 * taps controls and then checks both the views and SnapServer.data(). The static helpers are
 * shared steps. mine and othersDetail navigate to a detail and return it once its image frame
 * holds two children. retitle finishes a title edit from a ShowSetDialog that is already open.
 * kinds turns the four recommend buttons into a string of visibility flags. Where a test edits
 * server data directly, it does so under SnapServer.LOCK.
 */
package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapUser;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import la.mika.android.activity.AlbumActivity;
import la.mika.android.activity.BrandDetailActivity;
import la.mika.android.activity.EditTitleActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.fragment.ShowListFragment;
import la.mika.android.tool.Tool;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	/**
	 * The four recommend-kind buttons, in order. kinds reads them in this order, and MARKS[0] is
	 * the kind the tests call "great" (kind 1), so reordering the array changes every expected
	 * string such as "1000".
	 */
	private static final int[] MARKS = { R.id.snapPushGreatMark, R.id.snapPushCuteMark, R.id.snapPushYummyMark, R.id.snapPushLikeMark };

	/** The detail from my photo grid and from a notice: the picture at its ratio, labels toggled by a tap, a label opens the brand page or its album. */
	@Test
	public void detailFromAListAndFromANotice() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		// Profile grid row 2, first cell. The expected picture height below follows from this
		// item's 640x480 size.
		Activity detail = mine(home, 2, R.thumbnail.layout1_imageSelect); // 雨后, 640x480, label 周末
		ViewGroup frame = (ViewGroup) detail.findViewById(R.id.img_lay);
		// Two children means the label overlay, read below as child 1, has been added next to the
		// picture.
		Phone.until(() -> frame.getChildCount() == 2);
		assertTrue(Phone.texts(detail).contains("雨后"));
		View picture = detail.findViewById(R.id.pictureImg);
		// The height keeps the 640x480 ratio at screen width, so a width of 1080 gives 1080 * 480
		// / 640 = 810. The multiply must come first, because integer 480 / 640 is 0.
		assertEquals(ConstantValue.screenWidth * 480 / 640, picture.getLayoutParams().height);
		View label = frame.getChildAt(1); // shown, blinks twice, then hides
		Phone.until(() -> label.getVisibility() == View.INVISIBLE);
		// Each tap on the picture flips the label between VISIBLE and INVISIBLE; it never becomes
		// GONE.
		picture.performClick();
		assertEquals(View.VISIBLE, label.getVisibility());
		picture.performClick();
		assertEquals(View.INVISIBLE, label.getVisibility());
		// This label starts AlbumActivity with from=Brand and brandId 301. The test checks the
		// started Intent without opening the activity.
		label.performClick();
		Intent album = Phone.next(detail);
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("Brand", album.getStringExtra("from"));
		assertEquals(301, album.getLongExtra("brandId", 0));

		// 阿花 recommends 大熊's 跑步打卡 (label 蓝山运动, a brand): 大熊 finds it under 推荐 in the notices tab
		SnapService.Client ahua = Phone.client();
		// A second client signed in as ahua2013 calls the service directly, so the recommendation
		// reaches 大熊 from the server as it would from another phone.
		SnapUser a = Phone.login(ahua, "ahua2013");
		assertEquals(200, ahua.doRecommendItemS(a.getUserId(), a.getSignature(), 12, 2));
		Phone.tab(home, 2);
		ListView notices = Phone.list(home, 2);
		Phone.until(() -> notices.getCount() > 4);
		// Row 3 of the notices tab is the 推荐 entry. It opens a news list whose row 1 is the new
		// recommendation.
		notices.performItemClick(Phone.row(notices, 3), 3, 3);
		Activity news = Phone.follow(home);
		ListView newsList = Phone.list(news);
		Phone.until(() -> newsList.getCount() > 2);
		newsList.performItemClick(Phone.row(newsList, 1), 1, 1);
		detail = Phone.follow(news);
		ViewGroup frame2 = (ViewGroup) detail.findViewById(R.id.img_lay);
		Phone.until(() -> frame2.getChildCount() == 2);
		assertTrue(Phone.texts(detail).contains("跑步打卡"));
		frame2.getChildAt(1).performClick();
		// A brand label opens BrandDetailActivity, and that page's texts must include the brand
		// name.
		assertTrue(Phone.opened(detail, BrandDetailActivity.class).contains("蓝山运动"));
	}

	/** Recommend 小鱼's item as "great" (kind 1) from the timeline; the timeline, the category feed, the album and the detail show that kind; cancel it in the detail. */
	@Test
	public void recommendAKindAndCancelIt() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = Phone.timeline(home);
		// Later steps pick rows by position, so the first page of 20 items must be fully loaded.
		Phone.until(() -> list.listData.size() == 20);
		View row = Phone.row(list.getListView(), 3); // 小鱼's 猫和毛线球 (萌宠)
		// Before any pick all four kind buttons show ("1111"). After kind 1 is picked only the
		// first stays ("1000").
		assertEquals("1111", kinds(row));
		row.findViewById(MARKS[0]).performClick();
		// The server must record kind 1 from user 3 (大熊) on item 23.
		Phone.until(() -> Phone.recommended(23, 3) == 1);
		// Rows are rebuilt from listData, so the adapter is notified before the row is read again.
		list.showAdapter.notifyDataSetChanged();
		assertEquals("1000", kinds(Phone.row(list.getListView(), 3)));

		// The chosen kind must show wherever the item appears: here the category feed reached
		// through the tag text, then the owner's album and the detail.
		Phone.row(list.getListView(), 3).findViewById(R.id.snapTagText).performClick();
		Activity feed = Phone.follow(home);
		ListView feedList = Phone.list(feed);
		Phone.until(() -> feedList.getCount() > 2);
		assertEquals("1000", kinds(Phone.row(feedList, 1)));

		Phone.row(list.getListView(), 3).findViewById(R.id.userImg).performClick();
		Activity profile = Phone.follow(home);
		ListView grid = Phone.list(profile);
		Phone.until(() -> grid.getCount() > 3);
		profile.findViewById(R.profile.snapCareLayout).performClick();
		Activity album = Phone.follow(profile);
		ListView albumList = Phone.list(album);
		Phone.until(() -> albumList.getCount() > 2);
		assertEquals("1000", kinds(Phone.row(albumList, 1)));

		Phone.row(grid, 2).findViewById(R.thumbnail.layout1_imageSelect).performClick();
		Activity detail = Phone.follow(profile);
		Phone.until(() -> detail.findViewById(R.id.snap_detail).getVisibility() == View.VISIBLE);
		assertEquals("1000", kinds(detail.getWindow().getDecorView()));
		// Tapping the chosen kind again asks for confirmation. Confirming sets the server value
		// back to 0 and brings back all four buttons.
		detail.findViewById(MARKS[0]).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> Phone.recommended(23, 3) == 0 && "删除成功".equals(Phone.message()));
		assertEquals("1111", kinds(detail.getWindow().getDecorView()));
	}

	/** Edit the title of my item from the timeline, the detail (twice: the editor offers the current title) and the album. */
	@Test
	public void editTitleFromTimelineDetailAndAlbum() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		// On the user's own row report_but opens ShowSetDialog, and retitle picks its title-edit
		// cell.
		Phone.row(list.getListView(), 1).findViewById(R.id.report_but).performClick();
		// retitle returns the text the editor was prefilled with, so each step proves the previous
		// edit reached that screen.
		assertEquals("今天的晚饭", retitle(home, "晚饭一"));
		assertEquals("晚饭一", SnapServer.data().item(25).title);
		// listData changed in place; the row only shows the new title after the adapter redraws.
		list.showAdapter.notifyDataSetChanged();
		assertTrue(Phone.texts(Phone.row(list.getListView(), 1)).contains("晚饭一"));

		Activity detail = mine(home, 2, R.thumbnail.layout1_imageSelect);
		Phone.until(() -> Phone.texts(detail).contains("晚饭一"));
		detail.findViewById(R.id.report_but).performClick();
		assertEquals("晚饭一", retitle(detail, "晚饭二"));
		assertTrue(Phone.texts(detail).contains("晚饭二"));
		// A second edit from the same detail must offer 晚饭二, so the detail has to keep its latest
		// title and not the one it opened with.
		detail.findViewById(R.id.report_but).performClick();
		assertEquals("晚饭二", retitle(detail, "晚饭三"));
		assertTrue(Phone.texts(detail).contains("晚饭三"));
		assertEquals("晚饭三", SnapServer.data().item(25).title);

		// Row 1 of the profile tab list holds the album entry (snapCareLayout).
		Phone.row(Phone.list(home, 3), 1).findViewById(R.profile.snapCareLayout).performClick();
		Activity album = Phone.follow(home);
		ListView albumList = Phone.list(album);
		Phone.until(() -> albumList.getCount() > 2);
		Phone.row(albumList, 1).findViewById(R.id.report_but).performClick();
		assertEquals("晚饭三", retitle(album, "晚饭四"));
		assertTrue(Phone.texts(Phone.row(albumList, 1)).contains("晚饭四"));
		assertEquals("晚饭四", SnapServer.data().item(25).title);
	}

	/** Delete my item from the timeline: the server drops it and so does the list. */
	@Test
	public void deleteMyItem() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		Phone.row(list.getListView(), 1).findViewById(R.id.report_but).performClick();
		// For the user's own item this cell is 删除相片; the following alert confirms the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogGallery).performClick(); // 删除相片
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, SnapServer.data().item(25));
		// Item 25 was first in the list, so after its removal 雨后 moves to index 0 of listData.
		assertEquals("雨后", list.listData.get(0).get("itemName"));
	}

	/** My locked item is not deleted (617); an item gone from the server closes its detail with a notice. */
	@Test
	public void lockedAndDeletedItems() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity detail = mine(home, 4, R.thumbnail.layout3_imageSelect); // 第一张照片, locked
		Phone.until(() -> Phone.texts(detail).contains("第一张照片"));
		detail.findViewById(R.id.report_but).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogGallery).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A locked item yields this refusal toast, and the detail stays open.
		Phone.until(() -> "图片被锁定，删除失败，请联系工作人员".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(SnapServer.data().items.containsKey(1L));
		assertFalse(detail.isFinishing());
		// Item 22 is removed after the grid already lists it. Opening its cell then finds it gone,
		// so that detail shows 单品已被删除 and finishes.
		synchronized (SnapServer.LOCK) {
			SnapServer.data().items.remove(22L);
		}
		Activity gone = mine(home, 2, R.thumbnail.layout2_imageSelect);
		Phone.until(() -> "单品已被删除".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(gone.isFinishing());
	}

	/** Report 阿花's item from its detail: the server keeps the report. */
	@Test
	public void reportAnothersItem() {
		Phone.boot();
		Activity detail = othersDetail(Phone.signIn("daxiong", "123456"));
		detail.findViewById(R.id.report_but).performClick();
		// For another user's item the same cell ids carry other actions; dialogShare here is
		// 向运营商举报.
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogShare).performClick(); // 向运营商举报
		Phone.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// The report is stored as a long array: user 3 (大熊), item 25, then 0.
		assertEquals("[3, 25, 0]", Arrays.toString(SnapServer.data().reports.get(0)));
	}

	/** Collect 阿花's picture from the timeline: it is saved in the 蜜咔收藏 folder. */
	@Test
	public void collectSavesThePicture() {
		Phone.boot();
		// The saved file is looked up under the external storage directory, which is marked
		// mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		Phone.row(list.getListView(), 1).findViewById(R.id.report_but).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogGallery).performClick(); // 收藏到文件夹
		// The test first waits for any toast starting with 收藏 and then asserts the exact success
		// text. A failure toast therefore ends as an assertion failure, not a timeout.
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("收藏"));
		assertEquals("收藏成功,到蜜咔收藏中查看", ShadowToast.getTextOfLatestToast());
		// The file name is the lower-case MD5 of the picture URL plus ".jpg" in mika/蜜咔收藏, the
		// same rule CommentTest checks.
		String name = Tool.getMD5((String) list.listData.get(0).get("picUrl")).toLowerCase() + ".jpg";
		File saved = new File(Environment.getExternalStorageDirectory(), "mika/蜜咔收藏/" + name);
		assertTrue(saved.length() > 0);
	}

	/** Share 阿花's item from its detail to WeChat (chat and timeline), Weibo and QQ: each receives the link, text and picture. */
	@Test
	public void shareToWeChatQQAndWeibo() {
		Phone.boot();
		Activity detail = othersDetail(Phone.signIn("daxiong", "123456"));
		// Share link built from the owner's user id 2 and item id 25.
		String link = "http://www.share.example/share?userid=2&bid=25";
		for (int target : new int[] { R.share.weixinShare, R.share.weixinFriendShare }) {
			// received is cleared on each pass, so each assertion reads the message sent by that
			// pass's tap and not the earlier one.
			WXAPIFactory.received = null;
			detail.findViewById(R.id.share_but).performClick();
			ShadowDialog.getLatestDialog().findViewById(target).performClick();
			assertEquals(link, ((WXWebpageObject) WXAPIFactory.received.message.mediaObject).webpageUrl);
			assertEquals("今天的晚饭", WXAPIFactory.received.message.title);
			assertTrue(WXAPIFactory.received.message.thumbData.length > 0);
		}
		// After the loop, received holds the weixinFriendShare send, which must target the WeChat
		// timeline scene.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.received.scene);
		detail.findViewById(R.id.share_but).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.share.sinaShare).performClick();
		assertEquals("#蜜咖#今天的晚饭  来自于" + link, WeiboShareSDK.received.multiMessage.textObject.text);
		assertTrue(WeiboShareSDK.received.multiMessage.imageObject.imageData.length > 0);
		detail.findViewById(R.id.share_but).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.share.qqShare).performClick();
		// The QQ success toast text ends with a space, and the comparison includes it.
		Phone.until(() -> "分享成功 ".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(link, QQShare.received.getString("targetUrl"));
		assertEquals("今天的晚饭", QQShare.received.getString("summary"));
		// QQ is given an image URL on the local server's HTTP port, while WeChat and Weibo receive
		// picture bytes.
		assertEquals("http://127.0.0.1:" + SnapServer.HTTP_PORT + "/pic/p_red.png", QQShare.received.getString("imageUrl"));
	}

	/** Who recommended 阿花's item with which kind, 50 a page; follow and unfollow from a row. */
	@Test
	public void recommendersPageFollowAndUnfollow() throws Exception {
		Phone.boot();
		synchronized (SnapServer.LOCK) {
			// This adds 55 recommenders with ids 100 to 154. Kinds cycle with 1 + i % 4 and times
			// rise with i, so the newest is 路人54, with kind 1 + 54 % 4 = 3, shown as push_yummy.
			for (int i = 0; i < 55; i++) {
				Data.User u = Phone.user(100 + i, "路人" + i);
				SnapServer.data().item(25).recommends.put(u.id, new long[] { 1 + i % 4, Data.now() + i });
			}
		}
		Activity home = Phone.signIn("daxiong", "123456");
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		Phone.row(list.getListView(), 1).findViewById(R.id.snapPushNotificationText).performClick();
		Activity push = Phone.follow(home);
		ListView rows = Phone.list(push);
		// At 50 a page the first load shows 51 rows with pageEnd hidden. Scrolling to the end
		// loads the rest, up to 58 rows, and reveals pageEnd.
		Phone.until(() -> rows.getCount() == 51);
		assertEquals(View.INVISIBLE, push.findViewById(R.id.pageEnd).getVisibility());
		assertEquals("[路人54, " + push.getString(R.string.push_yummy) + "]", Phone.texts(Phone.row(rows, 0)).subList(0, 2).toString());
		Phone.scrollToEnd(rows);
		Phone.until(() -> rows.getCount() == 58);
		assertEquals(View.VISIBLE, push.findViewById(R.id.pageEnd).getVisibility());
		// Row 56 is 小编 (user 1), whom 大熊 already follows, so this button unfollows.
		Phone.row(rows, 56).findViewById(R.id.followBtn).performClick(); // 小编: 取消关注
		Phone.until(() -> !SnapServer.data().user(3).follows.containsKey(1L));
		// Row 54 is 路人0, the oldest added recommender (id 100), not yet followed.
		Phone.row(rows, 54).findViewById(R.id.followBtn).performClick(); // 路人0: 关注
		Phone.until(() -> SnapServer.data().user(3).follows.containsKey(100L));
		// After the unfollow, 小编's button reads 关注 again.
		assertEquals("关注", ((TextView) Phone.row(rows, 56).findViewById(R.id.followBtn)).getText().toString());
	}

	/** The detail of one of my pictures: profile tab, grid row {@code row}, cell {@code cell}. */
	static Activity mine(Activity home, int row, int cell) {
		Phone.tab(home, 3);
		ListView grid = Phone.list(home, 3);
		// The row count alone is not enough: the wanted row and cell may not be laid out yet, so
		// both must exist before the click.
		Phone.until(() -> grid.getCount() > row && Phone.row(grid, row) != null && Phone.row(grid, row).findViewById(cell) != null);
		Phone.row(grid, row).findViewById(cell).performClick();
		return Phone.follow(home);
	}

	/** 阿花's newest item, opened as a user does: the timeline row's avatar, her profile, the first picture. */
	static Activity othersDetail(Activity home) {
		ShowListFragment list = Phone.timeline(home);
		Phone.until(() -> list.listData.size() == 20);
		// The avatar on timeline row 1 opens 阿花's profile. Grid row 2, first cell is her newest
		// item (item 25 in the share and report checks).
		Phone.row(list.getListView(), 1).findViewById(R.id.userImg).performClick();
		Activity profile = Phone.follow(home);
		ListView grid = Phone.list(profile);
		Phone.until(() -> grid.getCount() > 3);
		Phone.row(grid, 2).findViewById(R.thumbnail.layout1_imageSelect).performClick();
		Activity detail = Phone.follow(profile);
		ViewGroup frame = (ViewGroup) detail.findViewById(R.id.img_lay);
		// The helper returns only once the label has joined the picture, so callers can tap share
		// and report at once.
		Phone.until(() -> frame.getChildCount() == 2);
		return detail;
	}

	/** In the ShowSetDialog just opened on {@code host}: 编辑标题, type {@code title}, save; returns the title the editor offered. */
	static String retitle(Activity host, String title) {
		// In ShowSetDialog the dialogCamera cell is 编辑标题. It starts EditTitleActivity, which is
		// opened here from the captured Intent.
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		Activity edit = Phone.open(EditTitleActivity.class, Phone.next(host));
		EditText text = (EditText) edit.findViewById(R.recommeduser.edit_txt);
		String offered = text.getText().toString();
		text.setText(title);
		// menuBut saves the title. The editor finishes, and its result is handed back to host so
		// host can update its view.
		edit.findViewById(R.actionbar.menuBut).performClick();
		Phone.until(edit::isFinishing);
		Phone.answer(host, edit);
		return offered;
	}

	/** Which of the four recommend buttons a row or page offers: "1000" = the first kind chosen, "1111" = none yet. */
	static String kinds(View v) {
		StringBuilder s = new StringBuilder();
		for (int id : MARKS) {
			// Writes '1' for each VISIBLE button in MARKS order; INVISIBLE and GONE both count as
			// '0'.
			s.append(v.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
		}
		return s.toString();
	}
}
