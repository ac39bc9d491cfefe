package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aviary.android.feather.FeatherActivity;
import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import la.mika.android.activity.UploadActivity;
import la.mika.android.jigsaw.JigsawActivity;
import la.mika.android.jigsaw.JigsawDownload;
import la.mika.android.jigsaw.view.FreeJigsawLayout;
import la.mika.android.jigsaw.view.FreeJigsawView;
import la.mika.android.jigsaw.view.ModerJigsawLayout;
import la.mika.android.jigsaw.view.ModerJigsawView;
import la.mika.android.jigsaw.view.ModerSelector;
import la.mika.android.jigsaw.view.PostersJigsawLayout;
import la.mika.android.photo.PhotoPicActivity;

@RunWith(RobolectricTestRunner.class)
public class CollageTest {
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;
	/** The picker screen of the last {@link #collage} run. */
	static PhotoPicActivity picker;

	/** Free mode: pieces placed by the template, one moved, scaled and turned; 加减图 goes back to the picker. */
	@Test
	public void freeCollageMovesScalesAndTurnsPiecesAndGoesBackToThePicker() {
		JigsawActivity collage = collage(RED, GREEN, BLUE);
		FreeJigsawLayout canvas = (FreeJigsawLayout) canvas(collage);
		assertEquals(3, canvas.getChildCount());
		assertEquals(Arrays.asList("pic0", "pic1", "pic2"), pictures(collage));
		assertTrue(drawn(collage).contains("free_backgound1.png"));
		FreeJigsawView piece = (FreeJigsawView) canvas.getChildAt(0);
		float x = piece.getPivotX(), y = piece.getPivotY();
		Phone.touch(canvas, MotionEvent.ACTION_DOWN, x, y);
		assertEquals(Arrays.asList("pic1", "pic2", "pic0"), pictures(collage)); // the piece touched comes to the top
		Phone.touch(canvas, MotionEvent.ACTION_MOVE, x + 20, y + 10);
		assertEquals(20f, piece.getTranslationX(), 0.5f);
		assertEquals(10f, piece.getTranslationY(), 0.5f);
		float turn = piece.getRotation();
		// a second finger 40 px to the right, then 80 px below: twice as far and a quarter turn
		Phone.touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 20, y + 10, x + 60, y + 10);
		Phone.touch(canvas, MotionEvent.ACTION_MOVE, x + 20, y + 10, x + 20, y + 90);
		Phone.touch(canvas, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 20, y + 10, x + 20, y + 90);
		Phone.touch(canvas, MotionEvent.ACTION_UP, x + 20, y + 10);
		assertEquals(2f, piece.getScaleX(), 0.05f);
		assertEquals(turn + 90, piece.getRotation(), 1f);

		// 加减图: back to the picker, a picture taken out, the collage started again with two
		collage.findViewById(R.id.ibadddel).performClick();
		Phone.answer(picker, collage);
		assertTrue(Phone.texts(picker).contains("已选3/4张，点图片可移除"));
		GridView grid = (GridView) picker.findViewById(R.id.photo_grid);
		grid.performItemClick(null, 1, 1);
		assertTrue(Phone.texts(picker).contains("已选2/4张，点图片可移除"));
		picker.findViewById(R.id.photo_start).performClick();
		JigsawActivity again = (JigsawActivity) Phone.follow(picker);
		Phone.until(() -> canvas(again).getChildCount() == 2);
		assertEquals(Arrays.asList("pic0", "pic2"), pictures(again));
	}

	/** Posters: pictures swapped by dragging; a poster template downloaded and picked; previous and next. */
	@Test
	public void postersSwapPicturesAndStepThroughDownloadedTemplates() {
		JigsawActivity collage = collage(RED, GREEN, BLUE);
		collage.findViewById(R.id.postersbtn).performClick();
		Phone.until(() -> canvas(collage) instanceof PostersJigsawLayout && canvas(collage).getChildCount() == 3);
		assertTrue(Phone.texts(collage).contains("选海报"));
		assertTrue(drawn(collage).contains("mosaic-default2/bg.png"));
		assertEquals(View.GONE, collage.findViewById(R.id.btnnext).getVisibility());
		ViewGroup canvas = canvas(collage);
		float s = canvas.getWidth() / 600f;
		// the first tile dragged onto the second: they swap pictures
		Phone.touch(canvas, MotionEvent.ACTION_DOWN, 300 * s, 160 * s);
		Phone.touch(canvas, MotionEvent.ACTION_MOVE, 300 * s, 170 * s);
		Phone.touch(canvas, MotionEvent.ACTION_MOVE, 300 * s, 400 * s);
		Phone.touch(canvas, MotionEvent.ACTION_UP, 300 * s, 400 * s);
		assertEquals(Arrays.asList("pic0", "pic2", "pic1"), pictures(collage)); // tile 2, tile 3, tile 1 (on top)

		// 选海报 lists the template host's posters; the one not yet here is downloaded and used
		JigsawDownload store = choose(collage, 2);
		assertEquals(0, count(store, R.id.donegridview));
		tap(store, R.id.downgridview, 0);
		Phone.until(store::isFinishing); // once the download is done
		Phone.answer(collage, store);
		Phone.until(() -> drawn(collage).contains("mosaic-spring/bg.png"));
		assertEquals(3, canvas(collage).getChildCount());
		assertEquals(View.VISIBLE, collage.findViewById(R.id.btnnext).getVisibility());
		collage.findViewById(R.id.btnpre).performClick();
		Phone.until(() -> drawn(collage).contains("mosaic-default2/bg.png"));

		// picked again among the downloaded ones, then next: round to the default one
		store = choose(collage, 2);
		assertEquals(0, count(store, R.id.downgridview));
		tap(store, R.id.donegridview, 0);
		Phone.answer(collage, store);
		Phone.until(() -> drawn(collage).contains("mosaic-spring/bg.png"));
		collage.findViewById(R.id.btnnext).performClick();
		Phone.until(() -> drawn(collage).contains("mosaic-default2/bg.png"));
		collage.findViewById(R.id.btnnext).performClick();
		Phone.until(() -> drawn(collage).contains("mosaic-spring/bg.png"));
	}

	/** Free backgrounds: listed from the template host, downloaded and used; then a gallery picture as background. */
	@Test
	public void freeBackgroundDownloadedThenAGalleryPicture() {
		JigsawActivity collage = collage(RED, GREEN);
		JigsawDownload store = choose(collage, 1);
		assertTrue(Phone.texts(store).containsAll(Arrays.asList("选择已下载的背景", "下载更多的背景", "从相册选背景")));
		assertEquals(0, count(store, R.id.donegridview));
		tap(store, R.id.downgridview, 0);
		Phone.until(store::isFinishing); // once the download is done
		Phone.answer(collage, store);
		File bg = new File(collage.getFilesDir(), "jigsaw/free_content/pack_content/free_bg2.png");
		assertEquals(2493, bg.length());
		assertTrue(drawn(collage).contains(bg.getPath()));

		store = choose(collage, 1);
		assertEquals(1, count(store, R.id.donegridview));
		assertEquals(0, count(store, R.id.downgridview));
		File photo = Phone.jpeg(new File(collage.getCacheDir(), "gallery.jpg"), YELLOW, 400, 300);
		store.findViewById(R.id.btnmore).performClick();
		Phone.gallery(store, photo);
		Phone.answer(collage, store);
		assertTrue(drawn(collage).contains(photo.getPath()));
	}

	/** Moder: the info tile (city, date, weather from weather.com.cn), layouts, round corners, colour and style. */
	@Test
	public void moderLayoutsInfoTileColourAndStyle() {
		JigsawActivity collage = collage(RED, GREEN, BLUE);
		collage.findViewById(R.id.moderbtn).performClick();
		Phone.until(() -> canvas(collage) instanceof ModerJigsawLayout && canvas(collage).getChildCount() == 4);
		assertTrue(Phone.texts(collage).containsAll(Arrays.asList("背景色", "圆角")));
		ViewGroup canvas = canvas(collage);
		ModerJigsawView info = (ModerJigsawView) canvas.getChildAt(3);
		List<ShadowCanvas.TextHistoryEvent> texts = texts(info);
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		assertEquals(Arrays.asList("上海", today, "8℃~15℃"), strings(texts));
		assertTrue(drawn(collage).contains("sunnytocloudy"));
		float cityY = texts.get(0).y;

		collage.findViewById(R.id.ibangle).performClick();
		for (int i = 0; i < canvas.getChildCount(); i++) {
			assertEquals(20, ((ModerJigsawView) canvas.getChildAt(i)).getAngel());
		}
		collage.findViewById(R.id.btnnext).performClick();
		Phone.idle();
		assertFalse(cityY == texts((ModerJigsawView) canvas(collage).getChildAt(3)).get(0).y);
		collage.findViewById(R.id.btnpre).performClick();
		Phone.idle();
		info = (ModerJigsawView) canvas(collage).getChildAt(3);
		assertEquals(cityY, texts(info).get(0).y, 0.1f);

		// a tap on the tile: the colour choice
		float[] c = centre(info);
		click(canvas(collage), c[0], c[1]);
		Intent choose = Phone.next(collage);
		assertEquals(1, choose.getIntExtra("type", 0));
		ModerSelector colours = Phone.open(ModerSelector.class, choose);
		assertEquals(18, ((GridView) colours.findViewById(R.id.colorgridview)).getAdapter().getCount());
		tap(colours, R.id.colorgridview, 0);
		Phone.answer(collage, colours);
		info = (ModerJigsawView) canvas(collage).getChildAt(3);
		assertTrue(draw(info).getDescription().contains(String.valueOf(0xFF9d2932)));

		// a tap on the city: the style choice
		ShadowCanvas.TextHistoryEvent city = texts(info).get(0);
		click(canvas(collage), city.x + 1, city.y); // Robolectric measures a text one pixel a letter, with no height
		choose = Phone.next(collage);
		assertEquals(2, choose.getIntExtra("type", 0));
		ModerSelector styles = Phone.open(ModerSelector.class, choose);
		assertEquals(2, ((GridView) styles.findViewById(R.id.colorgridview)).getAdapter().getCount());
		List<String> files = Arrays.asList(new File(collage.getFilesDir(), "jigsaw/moder_style/pack_content").list());
		tap(styles, R.id.colorgridview, files.indexOf("moder_style2.txt"));
		Phone.answer(collage, styles);
		assertEquals(Arrays.asList("上海", "8℃~15℃"), strings(texts((ModerJigsawView) canvas(collage).getChildAt(3))));
	}

	/** Save: the collage as a picture through the editor to the upload screen. */
	@Test
	public void savedCollageGoesThroughTheEditorToUpload() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JigsawActivity collage = collage(RED, GREEN);
		FeatherActivity editor = editor(collage);
		Intent toEditor = editor.getIntent();
		assertTrue(toEditor.getData().getPath().endsWith("/mika/jigsaw/jigsaw.jpg.cach"));
		assertTrue(new File(toEditor.getData().getPath()).length() > 0);
		Phone.click(editor, "完成");
		assertTrue(editor.isFinishing());
		Phone.answer(collage, editor);
		Intent upload = Phone.next(collage);
		assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(toEditor.getParcelableExtra("output"), upload.getData());
		assertTrue(new File(upload.getData().getPath()).length() > 0);
	}

	/** The picker: a collage takes two to four pictures; nothing picked closes it. */
	@Test
	public void pickerTakesTwoToFourPictures() {
		Phone.boot();
		resetStatics();
		PhotoPicActivity pic = Phone.open(PhotoPicActivity.class);
		shadowOf(pic).receiveResult(Phone.next(pic), Activity.RESULT_OK, pictures(RED));
		assertEquals("请至少选择两张图片", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.texts(pic).contains("已选1/4张，点图片可移除"));
		pic.findViewById(R.id.photo_add).performClick();
		shadowOf(pic).receiveResult(Phone.next(pic), Activity.RESULT_OK, pictures(RED, GREEN, BLUE, YELLOW, RED));
		assertEquals("最多选择4张图片", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.texts(pic).contains("已选4/4张，点图片可移除"));
		assertEquals(JigsawActivity.class.getName(), Phone.next(pic).getComponent().getClassName());
		ShadowToast.reset();
		pic.findViewById(R.id.photo_add).performClick();
		assertEquals("最多选择4张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(pic).getNextStartedActivity());

		PhotoPicActivity none = Phone.open(PhotoPicActivity.class);
		shadowOf(none).receiveResult(Phone.next(none), Activity.RESULT_CANCELED, null);
		assertTrue(none.isFinishing());
	}

	/** The template host down: the list says so, and a background or poster whose download failed is still offered for download. */
	@Test
	public void templateHostDownSaysSoAndKeepsNoHalfDownload() {
		Phone.boot();
		resetStatics();
		Intent free = new Intent().putExtra("type", 1).putExtra("url", "http://assets.example/pintu/templatelistfree.json");
		System.setProperty("http.proxyPort", "1");
		try {
			Phone.open(JigsawDownload.class, free);
			Phone.until(() -> "网络异常，数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
			System.setProperty("http.proxyPort", String.valueOf(SnapServer.HTTP_PORT));
			JigsawDownload store = store(free);
			ShadowToast.reset();
			System.setProperty("http.proxyPort", "1");
			tap(store, R.id.downgridview, 0);
			Phone.until(() -> "网络异常，数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(SnapServer.HTTP_PORT));
		}
		JigsawDownload again = store(free);
		assertEquals(0, count(again, R.id.donegridview));
		assertEquals(1, count(again, R.id.downgridview));

		// a poster zip cut off inside its second entry: the toast, and the poster is still to download
		byte[] zip = Data.resource("www/assets.example/pintu/posters/mosaic-spring.zip");
		synchronized (SnapServer.LOCK) {
			SnapServer.data().www.put("assets.example/pintu/posters/mosaic-spring.zip", Arrays.copyOf(zip, 400));
		}
		Intent posters = new Intent().putExtra("type", 2).putExtra("url", "http://assets.example/pintu/templatelist.json");
		JigsawDownload store = store(posters);
		ShadowToast.reset();
		tap(store, R.id.downgridview, 0);
		Phone.until(() -> "网络异常，数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		JigsawDownload after = store(posters);
		assertEquals(0, count(after, R.id.donegridview));
		assertEquals(1, count(after, R.id.downgridview));
	}

	// ---- the way there ----

	/** From the launcher: sign in, the camera button, 拼图, the system picker answered with JPEG pictures of these colours. */
	static JigsawActivity collage(int... colors) {
		Phone.boot();
		resetStatics();
		Activity home = Phone.signIn("ahua2013", "123456");
		home.findViewById(R.actionbar.menu1).performClick();
		Activity factory = Phone.follow(home);
		factory.findViewById(R.id.enterJigsaw).performClick();
		picker = (PhotoPicActivity) Phone.follow(factory);
		Intent pick = Phone.next(picker);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, pictures(colors));
		JigsawActivity collage = (JigsawActivity) Phone.follow(picker);
		Phone.until(() -> canvas(collage).getChildCount() > 0);
		return collage;
	}

	/** The collage's 完成 (check) button: the editor stand-in opened with the saved collage. */
	static FeatherActivity editor(JigsawActivity collage) {
		collage.findViewById(R.id.checkBtn).performClick();
		return (FeatherActivity) Phone.follow(collage);
	}

	static ViewGroup canvas(Activity collage) {
		ViewGroup host = (ViewGroup) collage.findViewById(R.id.menu1);
		return host.getChildCount() == 0 ? host : (ViewGroup) host.getChildAt(0);
	}

	/** 选背景 / 选海报: the template screen opened for it, its lists loaded. */
	static JigsawDownload choose(JigsawActivity collage, int type) {
		collage.findViewById(R.id.ibchoice).performClick();
		Intent intent = Phone.next(collage);
		assertEquals(type, intent.getIntExtra("type", 0));
		return store(intent);
	}

	/** The template screen opened with {@code intent}, its lists loaded. */
	static JigsawDownload store(Intent intent) {
		JigsawDownload store = Phone.open(JigsawDownload.class, intent);
		Phone.until(() -> ((GridView) store.findViewById(R.id.downgridview)).getAdapter() != null);
		return store;
	}

	static int count(Activity screen, int grid) {
		return ((GridView) screen.findViewById(grid)).getAdapter().getCount();
	}

	/** Touches (down, up) the picture of item {@code i} of a grid. */
	static void tap(Activity screen, int grid, int i) {
		View item = ((ViewGroup) ((GridView) screen.findViewById(grid)).getChildAt(i)).getChildAt(0);
		Phone.touch(item, MotionEvent.ACTION_DOWN, 5, 5);
		Phone.touch(item, MotionEvent.ACTION_UP, 5, 5);
	}

	static void click(ViewGroup view, float x, float y) {
		Phone.touch(view, MotionEvent.ACTION_DOWN, x, y);
		Phone.touch(view, MotionEvent.ACTION_UP, x, y);
		Phone.idle();
	}

	/** What the collage's canvas draws (the picture that is saved), as Robolectric describes it. */
	static String drawn(JigsawActivity collage) {
		return shadowOf(collage.getBitmapByView(canvas(collage))).getDescription();
	}

	/** The test pictures in the order the canvas draws them. */
	static List<String> pictures(JigsawActivity collage) {
		List<String> out = new ArrayList<String>();
		Matcher m = Pattern.compile("cache/(pic\\d)\\.jpg").matcher(drawn(collage));
		while (m.find()) {
			out.add(m.group(1));
		}
		return out;
	}

	static ShadowCanvas draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	static List<ShadowCanvas.TextHistoryEvent> texts(View view) {
		ShadowCanvas canvas = draw(view);
		List<ShadowCanvas.TextHistoryEvent> out = new ArrayList<ShadowCanvas.TextHistoryEvent>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			out.add(canvas.getDrawnTextEvent(i));
		}
		return out;
	}

	static List<String> strings(List<ShadowCanvas.TextHistoryEvent> texts) {
		List<String> out = new ArrayList<String>();
		for (ShadowCanvas.TextHistoryEvent t : texts) {
			out.add(t.text);
		}
		return out;
	}

	/** A point of the info tile away from its texts: the middle between the first two texts' lines. */
	static float[] centre(ModerJigsawView info) {
		List<ShadowCanvas.TextHistoryEvent> t = texts(info);
		return new float[] { (t.get(0).x + t.get(2).x) / 2, (t.get(0).y + t.get(2).y) / 2 };
	}

	/** What the system picker answers: the Uris of JPEG files of these colours. */
	static Intent pictures(int... colors) {
		List<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < colors.length; i++) {
			uris.add(Uri.fromFile(Phone.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + i + ".jpg"), colors[i], 300, 400)));
		}
		ClipData clip = ClipData.newRawUri("pictures", uris.get(0));
		for (int i = 1; i < uris.size(); i++) {
			clip.addItem(new ClipData.Item(uris.get(i)));
		}
		Intent data = new Intent();
		data.setClipData(clip);
		return data;
	}

	/** The app's statics live for the JVM; a test is a fresh process with a fresh files folder. */
	static void resetStatics() {
		JigsawActivity.type = 1;
		JigsawActivity.freebgtype = 1;
		JigsawActivity.freename = "free_backgound1";
		JigsawActivity.postersname = "mosaic-default2";
		JigsawActivity.postersjsonsname = "default2";
		JigsawActivity.freepicpath = "";
		JigsawActivity.btncount = 0;
		JigsawActivity.isloaddata = false;
		JigsawActivity.jigsawPostersDatalist = null;
		ModerSelector.tempcolor = "#177cb0";
		la.mika.android.jigsaw.utils.WeatherSpider.tempcitycode = 0;
		clear(la.mika.android.jigsaw.utils.JigsawDao.class, "dao");
		clear(la.mika.android.jigsaw.utils.WeatherDao.class, "dao");
		clear(com.aviary.android.feather.download.DownloadDatabaseHelper.class, "helper");
		clear(com.aviary.android.feather.download.ProgressDao.class, "dao");
	}

	static void clear(Class<?> type, String field) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
