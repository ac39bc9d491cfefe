/*
 * Drives the post flow under Robolectric, from the camera or gallery to the upload screen, then
 * publishing, with checks on both the screens and SnapServer's data. Each test starts from a home
 * screen given by begin. fromGallery reaches a loaded upload screen, publish presses through the
 * confirm dialogs, and friend and the label steps hand a child screen's result back to the upload
 * screen with Phone.answer. Every direct read or change of SnapServer.data() here is held under
 * SnapServer.LOCK.
 */
package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import la.mika.android.activity.AntFriendActivity;
import la.mika.android.activity.CropImageActivity;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.LabelSetActivity;
import la.mika.android.activity.UploadActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.Tool;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

	/** Camera button, the camera, the crop (ratios lit as chosen, turned), the editor stand-in, the upload screen with the picture. */
	@Test
	public void newPictureFromTheCamera() {
		// A seed login; begin signs it in with the shared password.
		Activity home = begin("ahua2013");
		home.findViewById(R.actionbar.menu1).performClick();
		// The screen started by the action-bar button, which holds both the camera and the gallery
		// entries.
		Activity factory = Phone.follow(home);
		factory.findViewById(R.id.enterCamera).performClick();
		// The camera request of factory is answered with a 600-wide, 800-tall picture, so the crop
		// screen is the next activity factory starts.
		Phone.camera(factory, 600, 800);
		CropImageActivity crop = Phone.open(CropImageActivity.class, Phone.next(factory));
		// Before any click the tall button is already lit, so that ratio is the default; icon
		// compares the resource ids the drawables were made from.
		assertEquals(R.drawable.trim_btn_horizontal_on, icon(crop, R.id.tallBtn));
		crop.findViewById(R.id.squareBtn).performClick();
		assertEquals(R.drawable.trim_btn_square_on, icon(crop, R.id.squareBtn));
		assertEquals(R.drawable.trim_btn_horizontal_off, icon(crop, R.id.tallBtn));
		crop.findViewById(R.id.wideBtn).performClick();
		assertEquals(R.drawable.trim_btn_vertical_on, icon(crop, R.id.wideBtn));
		crop.findViewById(R.id.rotateBtn).performClick();
		// Rotating the 600x800 image makes it 800 wide. The test waits for that width instead of
		// asserting it right after the click.
		Phone.until(() -> ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.gl_modify_avatar_image)).getDrawable()).getBitmap().getWidth() == 800);
		// Choosing the wide button leaves FOUR_TO_THREE in cropValue; the default of 0 makes a
		// missing extra fail.
		assertEquals(ConstantValue.FOUR_TO_THREE, Phone.edit(crop).getIntExtra("cropValue", 0));
		// Crop's result goes back to factory, which then starts the upload screen.
		Phone.answer(factory, crop);
		UploadActivity upload = (UploadActivity) Phone.follow(factory);
		BitmapFactory.Options sent = new BitmapFactory.Options();
		// Only the size is decoded. The sent file must be the rotated 800x600 landscape, compared
		// as one string so a failure shows both sides.
		sent.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(upload.getIntent().getData().getPath(), sent);
		assertEquals(800 + "x" + 600, sent.outWidth + "x" + sent.outHeight);
		ImageView preview = (ImageView) upload.findViewById(R.post.postImage);
		Phone.until(() -> preview.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The preview fills the screen width, and its height is width * 3 / 4 in integer division,
		// e.g. 480 wide needs 360 tall.
		assertEquals(upload.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
		assertEquals(shown.getWidth() * 3 / 4, shown.getHeight());
	}

	/** The upload screen: preview, title with an emotion and @friend, category, a brand label, publish, points, timeline. */
	@Test
	public void publishesToTheTimeline() {
		Activity home = begin("ahua2013");
		UploadActivity upload = fromGallery(home);
		// The frame whose height the picture taps switch between two sizes.
		View preview = upload.findViewById(R.post.postImageLayout);
		upload.findViewById(R.post.postImage).performClick();
		Phone.run(800);
		// The first tap opens the frame to width * 4 / 3, within 1 px for rounding, e.g. 480 wide
		// gives 640. Each height is read only after Phone.run(800).
		assertEquals(upload.getResources().getDisplayMetrics().widthPixels * 4 / 3, preview.getLayoutParams().height, 1);
		upload.findViewById(R.post.postImage).performClick();
		Phone.run(800);
		// The second tap brings it back to a fixed 210 dp.
		assertEquals(Tool.dp2px(upload, 210), preview.getLayoutParams().height);

		upload.findViewById(R.post.titleEdit).performClick();
		Dialog title = ShadowDialog.getLatestDialog();
		EditText text = (EditText) title.findViewById(R.id.titleText);
		text.append("早餐");
		title.findViewById(R.id.titleFace).performClick();
		GridView faces = (GridView) title.findViewById(R.id.titleFaceGrid);
		// The expected title holds only emotion 0's phrase, so the picks at position 1 and at the
		// last cell must leave no text of their own.
		faces.performItemClick(null, 1, 0);
		faces.performItemClick(null, faces.getCount() - 1, 0);
		faces.performItemClick(null, 0, 0);
		title.findViewById(R.id.titleAnt).performClick();
		friend(upload, "大熊");
		// friend reads the next activity started from upload, so typing "@" must itself start the
		// friend list. The expected title still has a single "@" before that name.
		text.append("@");
		friend(upload, "小编");
		title.findViewById(R.id.titleOk).performClick();
		Phone.idle();
		// The phrase is taken from the same emotion table the grid uses, and every mention ends
		// with a space.
		String name = "早餐" + Tool.getEmotion(upload).get(0).getPhrase() + "@大熊 @小编 ";
		assertEquals(name, Phone.text(upload, R.post.titleEdit));

		upload.findViewById(R.post.event).performClick();
		GridView types = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.eventGrid);
		// The category grid fills later. Phone.position finds the cell by its text, not by a fixed
		// index.
		Phone.until(() -> types.getCount() > 0);
		types.performItemClick(null, Phone.position(types, "美食"), 0);
		assertEquals("美食", Phone.text(upload, R.post.eventName));

		upload.findViewById(R.post.eventAddress).performClick();
		Intent toLabels = Phone.next(upload);
		LabelSetActivity labels = LabelTest.loaded(Phone.open(LabelSetActivity.class, toLabels));
		LabelTest.pick(LabelTest.panel(labels, LabelTest.BRAND), "青柠咖啡");
		View image = labels.findViewById(R.label.my_image), put = last(labels);
		// The new label's place is recorded as a fraction of the picture's size, e.g. 120 px right
		// of a 480-wide image gives 0.25. The timeline later checks the same fractions against its
		// own, differently sized picture.
		double x = (put.getLeft() - image.getLeft()) / (double) image.getWidth(), y = (put.getTop() - image.getTop()) / (double) image.getHeight();
		labels.findViewById(R.actionbar.menuBut).performClick();
		Phone.answer(upload, labels);
		assertEquals("标签已设置", Phone.text(upload, R.post.eventAddressGet));

		// No follow-up buttons are pressed: this signed-in user gets no avatar prompt, unlike the
		// register path.
		publish(upload);
		Phone.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("发布图片", shadowOf(progress).getTitle().toString());
		// The latest dialog is now the upload progress dialog, which must have reached 100.
		assertEquals(100, progress.getProgress());
		PopupWindow points = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// This post earns +10 points; with an avatar set first, the next test expects +5.
		assertTrue(Phone.texts(points.getContentView()).contains("+10"));
		Intent back = Phone.next(upload);
		assertEquals(HomePageActivity.class.getName(), back.getComponent().getClassName());
		// Publishing started the home page again. The intent is delivered to the existing home
		// activity as a new intent.
		Phone.newIntent(home, back);
		ListView timeline = Phone.timeline(home).getListView();
		// The row is only complete once it shows the title and img_lay holds a second child, the
		// label on the picture.
		Phone.until(() -> Phone.texts(timeline).contains(name)
				&& ((ViewGroup) timeline.findViewById(R.id.img_lay)).getChildCount() > 1);
		List<String> row = Phone.texts(timeline);
		assertEquals(Arrays.asList("更多", "阿花", "刚刚", name, "私信", "分享", "美食"), row.subList(0, 7));
		ViewGroup picture = (ViewGroup) timeline.findViewById(R.id.img_lay);
		// Child 0 of img_lay is the picture and child 1 the label.
		ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) picture.getChildAt(1).getLayoutParams();
		assertEquals("青柠咖啡", ((TextView) picture.getChildAt(1).findViewById(R.label.label_detail_name)).getText().toString());
		// Label margins over picture size must give the fractions measured in the editor, within
		// 0.01.
		assertEquals(x, at.leftMargin / (double) picture.getChildAt(0).getLayoutParams().width, 0.01);
		assertEquals(y, at.topMargin / (double) picture.getChildAt(0).getLayoutParams().height, 0.01);
	}

	/** A user with no avatar is asked for one before publishing: 确定 without one is refused, then camera, crop, editor. */
	@Test
	public void userWithoutAvatarSetsOneFirst() {
		// With null, begin registers a new user, who has no avatar.
		Activity home = begin(null);
		UploadActivity upload = fromGallery(home);
		publish(upload);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.popup.settingBtn).performClick();
		Phone.idle();
		// Confirming without an avatar is refused with a toast, and the dialog stays open for the
		// next steps.
		assertEquals("请先设置头像", ShadowToast.getTextOfLatestToast());

		ImageView icon = (ImageView) ask.findViewById(R.popup.userIcon);
		// Kept to tell the placeholder from the new avatar by identity.
		Drawable none = icon.getDrawable();
		icon.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		Phone.camera(upload, 500, 500);
		CropImageActivity crop = Phone.open(CropImageActivity.class, Phone.next(upload));
		// The square ratio button is hidden on the avatar crop of a 500x500 picture.
		assertEquals(View.INVISIBLE, crop.findViewById(R.id.squareBtn).getVisibility());
		Phone.edit(crop);
		Phone.answer(upload, crop);
		long me = Phone.fbb().getLong("userId", 0);
		// The prefs get headUrl only after the upload, so the server's record is read after that
		// point.
		Phone.until(() -> Phone.fbb().getString("headUrl", "").length() > 0);
		synchronized (SnapServer.LOCK) {
			assertNotNull(SnapServer.data().user(me).head);
		}
		Phone.until(() -> icon.getDrawable() != none);
		// With an avatar set, the same button now publishes, for +5 points.
		ask.findViewById(R.popup.settingBtn).performClick();
		Phone.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		PopupWindow points = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(Phone.texts(points.getContentView()).contains("+5"));
	}

	/** Publishing rules: with no network it fails; skipping the avatar still publishes; a second post within a minute is
	 * refused (616), one after it is taken. */
	@Test
	public void publishingFailsOfflineAndRefusesARepeatWithinAMinute() {
		Activity home = begin(null);
		UploadActivity upload = fromGallery(home);
		ConnectivityManager net = (ConnectivityManager) upload.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline attempt.
		NetworkInfo on = net.getActiveNetworkInfo();
		// A null active network makes the app see itself offline.
		shadowOf(net).setActiveNetworkInfo(null);
		// cancelBtn closes the avatar prompt of the registered user and publishes without an
		// avatar.
		publish(upload, R.popup.cancelBtn);
		Phone.until(() -> "发布失败,请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
		// showedToast checks every toast shown so far, since the network message came before the
		// failure toast.
		assertTrue(ShadowToast.showedToast("网络不可用，请检查网络"));
		shadowOf(net).setActiveNetworkInfo(on);
		publish(upload, R.popup.cancelBtn);
		Phone.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));

		// A second upload screen from the same home, posted within the minute of the first
		// success.
		UploadActivity again = fromGallery(home);
		publish(again, R.popup.cancelBtn);
		Phone.until(() -> "已提交，一分钟之内不能重复提交".equals(ShadowToast.getTextOfLatestToast()));
		// The server's clock is the real one: a minute passes for it when its user's last post is a minute older.
		synchronized (SnapServer.LOCK) {
			// 61000 ms is 61 s, so the last post lies a second past the one-minute limit.
			SnapServer.data().user(Phone.fbb().getLong("userId", 0)).lastPub -= 61000;
		}
		// The same screen publishes again, now accepted.
		publish(again, R.popup.cancelBtn);
		Phone.until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- the way there ----

	/** The home page of a seed user, or with null of a user just registered from the guide (no avatar). */
	static Activity begin(String loginId) {
		Phone.boot();
		// Storage is reported as mounted after boot, for the screens that write picture files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (loginId != null) {
			return Phone.signIn(loginId, "123456");
		}
		return Phone.register();
	}

	/** The camera button, 相册 answered with a file Uri of a 600x800 JPEG, the crop as it is, the editor: the upload screen, loaded. */
	static UploadActivity fromGallery(Activity home) {
		home.findViewById(R.actionbar.menu1).performClick();
		Activity factory = Phone.follow(home);
		factory.findViewById(R.id.enterGallery).performClick();
		Intent gallery = Phone.next(factory);
		// The gallery entry must start a GET_CONTENT request, which is then answered by hand.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picture = Phone.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg"), 0xff000000, 600, 800);
		shadowOf(factory).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Phone.crop(factory);
		UploadActivity upload = (UploadActivity) Phone.follow(factory);
		// The returned screen already shows its preview, so callers can click it at once.
		Phone.until(() -> ((ImageView) upload.findViewById(R.post.postImage)).getDrawable() != null);
		return upload;
	}

	/** The publish button, 直接发布 on the check, then the button {@code then} of the dialog that follows, if any. */
	static void publish(UploadActivity upload, int... then) {
		upload.findViewById(R.actionbar.menuBut).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.popup.okBtn).performClick();
		// Idle first, so any dialog the confirm opens exists before the buttons in then are looked
		// up. Each button is clicked on the latest dialog at that moment, so their order matters.
		Phone.idle();
		for (int button : then) {
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
		}
	}

	/**
	 * The resource id the view's drawable was created from, as Robolectric's shadow records it; 0
	 * when it was not made from a resource.
	 */
	static int icon(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The label put last on the label editor's picture. */
	static View last(Activity labels) {
		ViewGroup lay = (ViewGroup) labels.findViewById(R.label.my_lay);
		// With no labels, getChildAt(-1) gives null.
		return lay.getChildAt(lay.getChildCount() - 1);
	}

	/** The @friend list the title editor opened: picks {@code name}, whose result goes back to the upload screen. */
	static void friend(Activity upload, String name) {
		// The friend list must be the next activity started from upload. Phone.position finds the
		// row by name, so the list's order does not matter.
		Activity friends = Phone.open(AntFriendActivity.class, Phone.next(upload));
		ListView list = (ListView) friends.findViewById(R.id.invite_list);
		Phone.until(() -> list.getCount() > 0);
		list.performItemClick(null, Phone.position(list, name), 0);
		Phone.answer(upload, friends);
	}
}
