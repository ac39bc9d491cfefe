package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.download.DialogDownload;
import com.aviary.android.feather.download.DownloadDatabaseHelper;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The editor's pack downloads (DialogDownload), opened from the editor stand-in after a collage is saved. */
@RunWith(RobolectricTestRunner.class)
public class PackTest {

	/** Stickers: listed from the manifest, downloaded with progress and unzipped, the editor told to reload; hide, show, previews. */
	@Test
	public void stickerPackDownloadsHidesShowsAndPreviews() {
		FeatherActivity editor = editor();
		assertTrue(Phone.texts(editor).contains("已安装素材包: 0"));
		DialogDownload store = packs(editor, "贴纸 更多");
		assertEquals(Arrays.asList("蜜咖装饰下载", "可爱贴纸", "下载"), Phone.texts(store));

		List<String> seen = download(store, "可爱贴纸");
		// one chunk of 1432 bytes: the bar shows while downloading, then is full while unzipping
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("正在下载 [bar] 0/100", "解压数据 1432/1432", "解压数据100% 1432/1432")));
		assertTrue(new File(store.getFilesDir(), "cdsv2/mika.stickers.cute/pack_content/heart.png").isFile());
		assertEquals(2, items("mika.stickers.cute"));
		Phone.idle();
		assertTrue(Phone.texts(editor).contains("已安装素材包: 1"));
		assertEquals(Arrays.asList("蜜咖装饰下载", "可爱贴纸", "隐藏"), Phone.texts(store));

		button(store, R.id.btn_pause).performClick();
		assertEquals(0, items("mika.stickers.cute"));
		assertEquals("显示", button(store, R.id.btn_pause).getText().toString());
		button(store, R.id.btn_pause).performClick();
		assertEquals(2, items("mika.stickers.cute"));
		assertEquals("隐藏", button(store, R.id.btn_pause).getText().toString());

		row(store).findViewById(R.id.img_download).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView previews = (GridView) popup.getContentView().findViewById(R.id.popupLayout_gv);
		Phone.until(() -> previews.getAdapter() != null);
		assertTrue(popup.isShowing());
		assertEquals(2, previews.getAdapter().getCount());
		assertTrue(new File(store.getFilesDir(), "cdsv2/mika.stickers.cute/previews/star-small.png").isFile());
	}

	/** A download that fails says so and can be retried; a pack missing files is offered again; each type lists its own packs. */
	@Test
	public void failedAndIncompletePacksAreOfferedAgain() {
		FeatherActivity editor = editor();
		DialogDownload store = packs(editor, "相框 更多");
		assertEquals(Arrays.asList("蜜咖相框下载", "简单相框", "下载"), Phone.texts(store));
		System.setProperty("http.proxyPort", "1"); // the network goes down
		try {
			button(store, R.id.btn_start).performClick();
			Phone.until(() -> "[简单相框] 下载失败，请重新下载!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(SnapServer.HTTP_PORT));
		}
		Phone.idle();
		assertEquals("重新下载", button(store, R.id.btn_start).getText().toString());
		download(store, "简单相框");
		assertEquals(1, items("mika.frames.simple"));

		// a frame has four files: with one gone the pack counts as not downloaded and is cleared
		new File(store.getFilesDir(), "cdsv2/mika.frames.simple/pack_content/white-m.png").delete();
		store.finish();
		store = packs(editor, "相框 更多");
		assertEquals(Arrays.asList("蜜咖相框下载", "简单相框", "下载"), Phone.texts(store));
		assertFalse(new File(store.getFilesDir(), "cdsv2/mika.frames.simple").exists());
		assertEquals(0, items("mika.frames.simple"));

		store.finish();
		store = packs(editor, "特效 更多");
		assertEquals(Arrays.asList("蜜咖特效下载", "基础特效", "下载"), Phone.texts(store));
	}

	// ---- the way there ----

	/** The editor stand-in as the collage's save opens it. */
	static FeatherActivity editor() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FeatherActivity editor = CollageTest.editor(CollageTest.collage(CollageTest.RED, CollageTest.GREEN));
		DialogDownload.downloaders.clear();
		DialogDownload.ProgressBars.clear();
		DialogDownload.Positions.clear();
		return editor;
	}

	/** One of the editor's 更多 buttons: the pack list it opens, loaded. */
	static DialogDownload packs(FeatherActivity editor, String more) {
		Phone.click(editor, more);
		DialogDownload store = (DialogDownload) Phone.follow(editor);
		Phone.until(() -> ((ListView) store.findViewById(R.id.listview)).getChildCount() > 0);
		return store;
	}

	static View row(Activity store) {
		return ((ListView) store.findViewById(R.id.listview)).getChildAt(0);
	}

	static Button button(Activity store, int id) {
		return (Button) row(store).findViewById(id);
	}

	/**
	 * Taps 下载 of the only row and runs the main thread one message at a time until the download is done; returns what the
	 * row showed on the way (button text, [bar] when the progress bar shows, its progress).
	 */
	static List<String> download(Activity store, String name) {
		button(store, R.id.btn_start).performClick();
		List<String> seen = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		while (!("[" + name + "] 下载完成!").equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Phone.run(0);
				sleep();
				continue;
			}
			looper.runOneTask();
			View row = row(store);
			ProgressBar bar = (ProgressBar) row.findViewById(R.id.probar);
			String now = ((TextView) row.findViewById(R.id.btn_start)).getText() + (bar.getVisibility() == View.VISIBLE ? " [bar] " : " ")
					+ bar.getProgress() + "/" + bar.getMax();
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) {
				seen.add(now);
			}
		}
		Phone.idle();
		return seen;
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The pack's items the editor shows (items_table). */
	static int items(String pack) {
		Cursor c = DownloadDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
				"select count(*) from items_table i join packs_table p on i.item_packId = p._id where p.pack_identifier = ?",
				new String[] { pack });
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
