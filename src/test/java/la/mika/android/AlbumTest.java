package la.mika.android;

import static la.mika.android.Phone.atEnd;
import static la.mika.android.Phone.row;
import static la.mika.android.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Albums of a user and of a brand: list and grid tabs, paging, pull-to-refresh, row actions. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	static String title(ListView list, int i) {
		return ((TextView) row(list, list.getHeaderViewsCount() + i).findViewById(R.id.snapTitle)).getText().toString();
	}

	static Object firstCell(ListView list) {
		return row(list, list.getHeaderViewsCount()).findViewById(R.thumbnail.layout1_imageSelect).getTag();
	}

	/** The profile tab of 阿花, her photo count tapped. */
	static Activity myAlbum() {
		Activity home = Phone.profileTab("ahua2013");
		home.findViewById(R.profile.snapCareLayout).performClick();
		Activity album = Phone.follow(home);
		Phone.until(() -> rows(Phone.list(album)) > 0);
		return album;
	}

	/** The user taps the row menu of list row i and picks entry (R.comment.dialogCamera/Gallery/Share). */
	static void menu(ListView list, int i, int entry) {
		row(list, list.getHeaderViewsCount() + i).findViewById(R.id.report_but).performClick();
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
	}

	@Test
	public void userAlbum() {
		Phone.boot();
		Phone.addItems(2, 21, 0, 0, Phone.OLD);
		Activity album = myAlbum();
		ListView list = Phone.list(album);
		assertEquals(21, rows(list));
		assertEquals("今天的晚饭", title(list, 0));
		assertFalse(atEnd(list));
		Phone.scrollToEnd(list);
		Phone.until(() -> rows(list) == 30 && atEnd(list));

		album.findViewById(R.switchtab.right).performClick();
		assertEquals(10, rows(list));
		assertEquals(25L, firstCell(list));
		album.findViewById(R.switchtab.left).performClick();

		Phone.item(2, "刚拍的", Data.now());
		Phone.pull(list);
		Phone.until(() -> "刚拍的".equals(title(list, 0)));

		menu(list, 1, R.comment.dialogGallery);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> !SnapServer.data().items.containsKey(25L) && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下午茶", title(list, 1));
		album.findViewById(R.switchtab.right).performClick();
		assertEquals(22L, row(list, list.getHeaderViewsCount()).findViewById(R.thumbnail.layout2_imageSelect).getTag());
	}

	@Test
	public void brandAlbum() {
		Phone.boot();
		Activity home = Phone.profileTab("ahua2013");
		home.findViewById(R.profile.labelTab).performClick();
		ListView tab = Phone.up(home.findViewById(R.profile.userName), ListView.class);
		Phone.until(() -> rows(tab) == 1);
		row(tab, 2).findViewById(R.thumbnail.layout1_imageSelect).performClick();
		Activity brand = Phone.follow(home);
		brand.findViewById(R.profile.snapCareLayout).performClick();
		Activity album = Phone.follow(brand);
		ListView list = Phone.list(album);
		Phone.until(() -> rows(list) == 1);
		assertEquals(22L, firstCell(list));

		Data.Item fresh = Phone.item(3, "新咖啡", Data.now());
		synchronized (SnapServer.LOCK) {
			fresh.labels.add(new long[] { 100, 0, Double.doubleToLongBits(0.5), Double.doubleToLongBits(0.5) });
		}
		Phone.pull(list);
		Phone.until(() -> Long.valueOf(fresh.id).equals(firstCell(list)));

		album.findViewById(R.switchtab.left).performClick();
		assertEquals(3, rows(list));
		assertEquals("新咖啡", title(list, 0));
		row(list, list.getHeaderViewsCount()).findViewById(R.id.snapPushGreatMark).performClick();
		Phone.until(() -> SnapServer.data().item(fresh.id).recommends.containsKey(2L));
		assertEquals(1, SnapServer.data().item(fresh.id).recommends.get(2L)[0]);
	}

	/** A locked photo is not deleted; a last page of exactly 21 ends on the next, empty page. */
	@Test
	public void lockedDeleteAndExactLastPage() {
		Phone.boot();
		Phone.addItems(2, 12, 0, 0, Phone.OLD);
		Activity album = myAlbum();
		ListView list = Phone.list(album);
		assertEquals(21, rows(list));
		assertFalse(atEnd(list));
		Phone.scrollToEnd(list);
		Phone.until(() -> atEnd(list));
		assertEquals(21, rows(list));

		assertEquals("第一张照片", title(list, 8));
		menu(list, 8, R.comment.dialogGallery);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "图片被锁定，删除失败，请联系工作人员".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(SnapServer.data().items.containsKey(1L));
		assertEquals(21, rows(list));
	}
}
