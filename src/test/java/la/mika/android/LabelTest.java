/*
 * Tests the label editor opened from the upload screen. The first test adds labels from each of
 * the three category panels (brand, place, custom) up to the five-label cap, drags, taps and
 * deletes labels on the picture, publishes, and checks the server's stored item. The second test
 * closes the editor and opens it again to check what is restored. The static helpers drive the
 * editor's single list panel and read back its rows and the label views laid over the picture; the
 * other test classes reuse them.
 */
package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import la.mika.android.activity.LabelSetActivity;
import la.mika.android.activity.UploadActivity;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {

	/** Brands (search, a new one), a place near the user, customs; at most five; drag, flip, delete; published where put. */
	@Test
	public void labelsGoOnThePublishedPicture() {
		Activity home = PostTest.begin("ahua2013");
		UploadActivity upload = PostTest.fromGallery(home);
		// The editor is reached only through the intent the upload screen starts on this click, so
		// Phone.next must run after it.
		upload.findViewById(R.post.eventAddress).performClick();
		Intent toLabels = Phone.next(upload);
		LabelSetActivity labels = loaded(Phone.open(LabelSetActivity.class, toLabels));
		// The brand panel's full list, before anything is typed.
		List<String> brands = Arrays.asList("青柠咖啡", "白鹭服饰", "小麦烘焙", "蓝山运动");
		ListView list = panel(labels, BRAND);
		assertEquals(brands, rows(list));
		// A prefix of a known brand leaves all four rows in place, so typing does not narrow the
		// list here.
		type(labels, "青柠");
		assertEquals(brands, rows(list));
		pick(list, "青柠咖啡");
		panel(labels, BRAND);
		type(labels, "新牌子");
		// A name matching no brand leaves one row offering to add it, and row 0 below adds it as a
		// label.
		assertEquals(Arrays.asList("添加新品牌\"新牌子\""), rows(list));
		list.performItemClick(null, 0, 0);
		panel(labels, PLACE);
		// Places arrive later than the panel opens, so the pick waits for the row instead of
		// asserting at once.
		Phone.until(() -> rows(list).contains("外滩观景平台"));
		pick(list, "外滩观景平台");
		panel(labels, CUSTOM);
		assertEquals(Arrays.asList("早餐", "周末", "自拍"), rows(list));
		type(labels, "好吃");
		list.performItemClick(null, 0, 0);
		// After the custom label is added, the panel lists it first under a "最近添加" header row,
		// ahead of the three built-in rows.
		panel(labels, CUSTOM);
		assertEquals(Arrays.asList("最近添加", "好吃", "早餐", "周末", "自拍"), rows(list));
		pick(list, "早餐");
		assertEquals(Arrays.asList("青柠咖啡", "新牌子", "外滩观景平台", "好吃", "早餐"), names(labels));
		labels.findViewById(R.label.my_image).performClick();
		// Five labels are already on the picture, so this sixth attempt must be refused with the
		// toast checked below.
		labels.findViewById(BRAND).performClick();
		Phone.idle();
		assertEquals("最多只能添加5个标签", ShadowToast.getTextOfLatestToast());
		labels.findViewById(R.label.my_image).performClick();

		View breakfast = label(labels, "早餐");
		int left = breakfast.getLeft(), top = breakfast.getTop();
		// Down at (5,5) and up at (-45,-55) move the label by -50 horizontally and -60 vertically,
		// which the assertion below checks as left - 50 and top - 60.
		Phone.touch(breakfast, MotionEvent.ACTION_DOWN, 5, 5);
		Phone.touch(breakfast, MotionEvent.ACTION_MOVE, -45, -55);
		Phone.touch(breakfast, MotionEvent.ACTION_UP, -45, -55);
		// A down and an up at the same point is a tap in place and must not move the label. At the
		// server this label is the only one whose second value is 1.
		Phone.touch(breakfast, MotionEvent.ACTION_DOWN, 5, 5);
		Phone.touch(breakfast, MotionEvent.ACTION_UP, 5, 5);
		Phone.idle();
		assertEquals((left - 50) + "," + (top - 60), breakfast.getLeft() + "," + breakfast.getTop());
		View brand = label(labels, "新牌子");
		Phone.touch(brand, MotionEvent.ACTION_DOWN, 5, 5);
		// Running the clock past the long-press timeout, plus 100 ms of margin, brings up the
		// delete confirmation before the finger lifts.
		Phone.run(ViewConfiguration.getLongPressTimeout() + 100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.touch(brand, MotionEvent.ACTION_UP, 5, 5);
		Phone.idle();
		assertEquals(Arrays.asList("青柠咖啡", "外滩观景平台", "好吃", "早餐"), names(labels));
		View image = labels.findViewById(R.label.my_image);
		// The label's offset as a fraction of the picture's size. With the label's left edge at
		// 150, the picture's at 50 and a width of 400, x is 0.25. The server must hold the same
		// fraction.
		double x = (breakfast.getLeft() - image.getLeft()) / (double) image.getWidth();
		double y = (breakfast.getTop() - image.getTop()) / (double) image.getHeight();
		labels.findViewById(R.actionbar.menuBut).performClick();
		// The editor's result goes back to the upload screen, which then shows that labels are
		// set.
		Phone.answer(upload, labels);
		assertEquals("标签已设置", Phone.text(upload, R.post.eventAddressGet));

		PostTest.publish(upload);
		Phone.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server data is read under its lock so the published item is not changed while it is
		// being inspected.
		synchronized (SnapServer.LOCK) {
			Data data = SnapServer.data();
			Data.Item item = null;
			// The loop keeps whichever item the map yields last. With no items, item stays null
			// and the loop over its labels throws.
			for (Data.Item it : data.items.values()) {
				item = it;
			}
			List<String> put = new ArrayList<String>();
			for (long[] l : item.labels) {
				// Each stored label is a long array. Index 0 is the label id, resolved through
				// data.label for its name and type. The test expects types 1, 2 and 3 for brand,
				// place and custom.
				put.add(data.label(l[0]).name + "/" + data.label(l[0]).type + "/" + l[1]);
			}
			assertEquals(Arrays.asList("青柠咖啡/1/0", "外滩观景平台/2/0", "好吃/3/0", "早餐/3/1"), put);
			assertEquals("外滩观景平台", item.place);
			// Indexes 2 and 3 hold the x and y fractions as raw double bits. Entry 3 is the tapped
			// custom label, compared within 0.001.
			assertEquals(x, Double.longBitsToDouble(item.labels.get(3)[2]), 0.001);
			assertEquals(y, Double.longBitsToDouble(item.labels.get(3)[3]), 0.001);
		}
	}

	/** Opened again: the labels come back where they were, the brands (with the one added) from labelPreference,
	 * and the places come once with no failure from the closed editor. */
	@Test
	public void openedAgainKeepsLabelsAndBrands() {
		Activity home = PostTest.begin("ahua2013");
		UploadActivity upload = PostTest.fromGallery(home);
		upload.findViewById(R.post.eventAddress).performClick();
		Intent toLabels = Phone.next(upload);
		// The controller is kept so that this first editor can be paused, stopped and destroyed
		// before the second one opens.
		ActivityController<LabelSetActivity> first = Robolectric.buildActivity(LabelSetActivity.class, toLabels).setup();
		LabelSetActivity labels = loaded(first.get());
		ListView list = panel(labels, BRAND);
		type(labels, "新牌子");
		list.performItemClick(null, 0, 0);
		Phone.idle();
		View put = PostTest.last(labels);
		int left = put.getLeft(), top = put.getTop();
		labels.findViewById(R.actionbar.menuBut).performClick();
		Phone.answer(upload, labels);
		// Destroying the first editor now means any late failure from it would show as the toast
		// checked at the end.
		first.pause().stop().destroy();

		upload.findViewById(R.post.eventAddress).performClick();
		LabelSetActivity again = loaded(Phone.open(LabelSetActivity.class, Phone.next(upload)));
		assertEquals(Arrays.asList("新牌子"), names(again));
		View back = PostTest.last(again);
		// A margin of 3 pixels allows for the position making a round trip through the stored
		// data.
		assertEquals(left, back.getLeft(), 3);
		assertEquals(top, back.getTop(), 3);
		ListView brands = panel(again, BRAND);
		// The brand added in the first editor leads the list under a "最近添加" header, ahead of the
		// four built-in brands.
		assertEquals(Arrays.asList("最近添加", "新牌子", "青柠咖啡", "白鹭服饰", "小麦烘焙", "蓝山运动"), rows(brands));
		again.findViewById(10002).performClick();
		Phone.run(300);
		ListView places = panel(again, PLACE);
		// The wait of 5.5 seconds lets any repeated place load arrive. The exact list below would
		// fail on a duplicate row or a second header.
		Phone.run(5500);
		assertEquals(Arrays.asList("附近地标", "人民广场", "南京路步行街", "外滩观景平台", "世纪公园", "徐家汇商城", "静安寺", "新天地",
				"陆家嘴中心绿地"), rows(places));
		assertFalse(ShadowToast.showedToast("地址获取失败"));
	}

	/**
	 * View ids of the custom, brand and place category buttons, passed to panel to pick which one
	 * is tapped.
	 */
	static final int CUSTOM = 9999, BRAND = 10000, PLACE = 10001;

	static void pick(ListView list, String row) {
		// The row is found by its text, so its index need not be known. Pending work is then run
		// so the pick takes effect before the next step.
		list.performItemClick(null, Phone.position(list, row), 0);
		Phone.idle();
	}

	/** The label editor once its picture shows, the brands are kept and no loading dialog is left. */
	static <T extends Activity> T loaded(T labels) {
		// The editor counts as ready when three things hold: the picture has a drawable,
		// labelPreference holds a labelList key, and none of the dialogs shown so far is still
		// showing.
		Phone.until(() -> ((ImageView) labels.findViewById(R.label.my_image)).getDrawable() != null
				&& labels.getSharedPreferences("labelPreference", 0).contains("labelList")
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		return labels;
	}

	/** Taps the picture, then the category button: its list panel. */
	static ListView panel(Activity labels, int id) {
		// The picture is tapped first so that the category buttons can be clicked.
		labels.findViewById(R.label.my_image).performClick();
		labels.findViewById(id).performClick();
		Phone.idle();
		// Every category fills this same ListView, so a list taken from one panel still shows the
		// rows of whichever panel was opened last.
		return (ListView) labels.findViewById(R.label.label_list);
	}

	static void type(Activity labels, String text) {
		((EditText) labels.findViewById(R.label.label_list_edt)).setText(text);
		Phone.idle();
	}

	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each adapter item is a Map, and its labelName entry is the row text. A missing entry
			// comes out as the string "null".
			out.add(String.valueOf(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("labelName")));
		}
		return out;
	}

	/** The names of the labels on the picture, in the order they were put. */
	static List<String> names(Activity labels) {
		List<String> out = new ArrayList<String>();
		ViewGroup lay = (ViewGroup) labels.findViewById(R.label.my_lay);
		for (int i = 0; i < lay.getChildCount(); i++) {
			// Children of the picture layer with no name view are skipped, so only label views
			// count toward the list.
			TextView name = (TextView) lay.getChildAt(i).findViewById(R.label.label_detail_name);
			if (name != null) {
				out.add(name.getText().toString());
			}
		}
		return out;
	}

	static View label(Activity labels, String name) {
		ViewGroup lay = (ViewGroup) labels.findViewById(R.label.my_lay);
		// The loop has no bound. If no label has the name, getChildAt returns null past the last
		// child and the call on it throws a NullPointerException.
		for (int i = 0; ; i++) {
			TextView text = (TextView) lay.getChildAt(i).findViewById(R.label.label_detail_name);
			if (text != null && name.equals(text.getText().toString())) {
				return lay.getChildAt(i);
			}
		}
	}
}
