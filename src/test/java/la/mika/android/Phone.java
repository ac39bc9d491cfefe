package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;
import com.quabetec.service.SnapMessage;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapUser;
import com.quabetec.service.SnapUserDetail;

import la.mika.android.activity.AppGuideActivity;
import la.mika.android.activity.CommentActivity;
import la.mika.android.activity.CropImageActivity;
import la.mika.android.activity.FlashScreenActivity;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.fragment.ShowListFragment;
import la.mika.android.view.PullToRefreshListView;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The phone for the start and the tests: runs the server stand-in, opens screens as the system does when the app calls
 * startActivity, and runs the main looper while the app's own threads talk to the server.
 */
public final class Phone {
	private Phone() {
	}

	/** The server stand-in, fresh data; outside hosts go through its HTTP side. */
	public static void boot() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(SnapServer.HTTP_PORT));
		SnapServer.start();
		SnapServer.reset();
		// A test is a fresh process: no user in memory until the app restores or signs one in, no chat open, no images cached.
		ImageLoader.getInstance().clearMemoryCache();
		ConstantValue.snapUser = new SnapUser().setSnapUserDetail(new SnapUserDetail());
		ConstantValue.IsClearId = 0;
	}

	/** Opens the app from the launcher: the splash, then the guide screen (or, with a saved user, the home page). */
	public static Activity start() {
		Activity screen = follow(open(FlashScreenActivity.class));
		return screen instanceof AppGuideActivity && screen.isFinishing() ? follow(screen) : screen;
	}

	/** From the launcher through the guide's login to the home page, as a user of the server's data. */
	public static Activity signIn(String loginId, String password) {
		Activity login = start();
		login.findViewById(R.popup.login).performClick();
		login = follow(login);
		type(login, R.login.username, loginId);
		type(login, R.login.password, password);
		login.findViewById(R.login.submit).performClick();
		return follow(login);
	}

	/** From the launcher through the guide's one-tap registration to the home page, as a new user (no login id, no avatar). */
	public static Activity register() {
		Activity guide = start();
		guide.findViewById(R.popup.regist).performClick();
		return follow(guide);
	}

	/** Taps tab {@code index} of the home page. */
	public static void tab(Activity home, int index) {
		((TabHost) home.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Waits for the screen that {@code from} starts and opens it from the recorded intent. */
	public static Activity follow(Activity from) {
		Intent intent = next(from);
		try {
			return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next intent {@code from} starts (for a result or not). */
	public static Intent next(Activity from) {
		ShadowActivity shadow = shadowOf(from);
		Intent[] found = new Intent[1];
		until(() -> (found[0] = shadow.getNextStartedActivity()) != null);
		return found[0];
	}

	/** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			step();
		}
	}

	/** Lets about {@code ms} pass on the app's threads and its main looper. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			step();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The texts a user sees on the screen, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	// ---------- screens ----------

	/** The text of TextView {@code id} on the screen. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types {@code text} into EditText {@code id} on the screen. */
	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Clicks {@code id} on the screen (or the latest dialog) and waits for the toast {@code text}. */
	public static void toast(Activity screen, int id, String text) {
		ShadowToast.reset();
		View view = screen.findViewById(id);
		(view != null ? view : ShadowDialog.getLatestDialog().findViewById(id)).performClick();
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Clicks the button showing {@code text} on the screen. */
	public static void click(Activity screen, String text) {
		View button = button(screen.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
		idle();
	}

	private static View button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The message of the latest alert dialog. */
	public static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** A touch event with one pointer per (x, y) pair, dispatched to the view. */
	public static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The nearest ancestor of {@code view} of that type. */
	public static <T> T up(View view, Class<T> type) {
		ViewParent p = view.getParent();
		while (!type.isInstance(p)) {
			p = p.getParent();
		}
		return type.cast(p);
	}

	/** From the home page's 分类 tab: taps {@code side} (R.id.leftSelect / rightSelect) of list row {@code row}; the screen it opens. */
	public static Activity channel(Activity home, int row, int side) {
		tab(home, 1);
		ListView list = (ListView) home.findViewById(R.id.find_list);
		until(() -> list.getCount() > 0);
		row(list, row).findViewById(side).performClick();
		return follow(home);
	}

	/** Opens settings from the home page's action bar. */
	public static Activity settings(Activity home) {
		home.findViewById(R.actionbar.menu3).performClick();
		return follow(home);
	}

	/** Settings -> logout -> 退出; returns the guide screen it opens. */
	public static Activity logout(Activity home) {
		Activity settings = settings(home);
		settings.findViewById(R.setting.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity guide = follow(settings);
		assertEquals(AppGuideActivity.class, guide.getClass());
		return guide;
	}

	/** The texts of the screen {@code from} opened, once loaded. */
	public static List<String> opened(Activity from, Class<?> screen) {
		Activity a = follow(from);
		assertEquals(screen, a.getClass());
		run(1000);
		return texts(a);
	}

	/** Returns to {@code screen} from the screens opened over it: it pauses and resumes. */
	public static void resume(Activity screen) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		idle();
	}

	/** Hands {@code intent} to the open {@code screen} (onNewIntent), as the system does for a screen already running. */
	public static void newIntent(Activity screen, Intent intent) {
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(screen, intent);
		idle();
	}

	/** The next start of the app: a new process has no user in memory until AppApplication restores it. */
	public static void restart() {
		ConstantValue.snapUser = new SnapUser().setSnapUserDetail(new SnapUserDetail());
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** The app's preferences of the user (fbbPreference). */
	public static SharedPreferences fbb() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("fbbPreference", 0);
	}

	// ---------- the home page and lists ----------

	/** The fragment of home tab {@code tab}. */
	private static Fragment page(Activity home, int tab) {
		return ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}

	/** The timeline (home tab 0). */
	public static ShowListFragment timeline(Activity home) {
		assertTrue(home instanceof HomePageActivity);
		return (ShowListFragment) page(home, 0);
	}

	/** The first timeline row of home (tab 0). */
	public static View firstPost(Activity home) {
		tab(home, 0);
		until(() -> home.findViewById(R.id.snapTitle) != null);
		ListView list = up(home.findViewById(R.id.snapTitle), ListView.class);
		return row(list, list.getHeaderViewsCount());
	}

	/** The notices tab (home tab 2), once its first page is shown. */
	public static ListView notices(Activity home) {
		tab(home, 2);
		ListView list = list(home, 2);
		until(() -> list.getAdapter() != null);
		return list;
	}

	/** Signs in from the start (after boot) and opens the profile tab (home tab 3); waits for the header. */
	public static Activity profileTab(String login) {
		Activity home = signIn(login, "123456");
		tab(home, 3);
		String nick = SnapServer.data().userByLogin(login).nick;
		until(() -> home.findViewById(R.profile.userName) != null && nick.equals(text(home, R.profile.userName)));
		return home;
	}

	/** The list of home tab {@code tab}. */
	public static ListView list(Activity home, int tab) {
		return (ListView) page(home, tab).getView().findViewById(android.R.id.list);
	}

	/** The screen's list (android:id/list). */
	public static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** The screen's list, once it has an adapter (a notices or chat screen). */
	public static ListView newsList(Activity screen) {
		ListView list = list(screen);
		until(() -> list.getAdapter() != null);
		return list;
	}

	/** The comment page of timeline row {@code position}, by its "view all" link or its comment button. */
	public static Activity comments(Activity home, int position, boolean link) {
		ShowListFragment timeline = timeline(home);
		until(() -> timeline.listData.size() == 20);
		View row = row(timeline.getListView(), position);
		(link ? ((ViewGroup) row.findViewById(R.id.commentList)).getChildAt(0) : row.findViewById(R.id.comment_but)).performClick();
		Activity comments = follow(home);
		assertTrue(comments instanceof CommentActivity);
		return comments;
	}

	/** The row at list position {@code position} (headers counted), scrolled to the top and laid out. */
	public static View row(ListView list, int position) {
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The user scrolls the list to its last row and lets go (the list reports it idle there). */
	public static void scrollToEnd(ListView list) {
		row(list, list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The user pulls the pull-to-refresh list holding {@code inside} (or being it) down from its top and lets go. */
	public static void pull(View inside) {
		PullToRefreshListView view = inside instanceof PullToRefreshListView ? (PullToRefreshListView) inside : up(inside, PullToRefreshListView.class);
		row(view.getRefreshableView(), 0);
		int[] ys = { 10, 60, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			touch(view, actions[i], 100, ys[i]);
		}
		idle();
	}

	/** Data rows of the list (headers and footers left out). */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The end marker in the list's footer (null before the list has an adapter). */
	public static View end(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter == null ? null : adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.pageEnd);
	}

	/** Whether the list's footer shows the end marker. */
	public static boolean atEnd(ListView list) {
		View end = end(list);
		return end != null && end.getVisibility() == View.VISIBLE;
	}

	/** The texts of every row, as the list's adapter draws them (header and footer rows included). */
	public static List<String> rowTexts(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.addAll(texts(adapter.getView(i, null, list)));
		}
		return out;
	}

	/** The position (headers counted) of the first row that shows {@code text}, as the adapter draws it. */
	public static int position(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && texts(row).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the list's row at position {@code p}. */
	public static void click(AbsListView list, int p) {
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	/** Taps the row showing {@code text} and returns the Intent the screen starts. */
	public static Intent tap(Activity screen, ListView list, String text) {
		click(list, position(list, text));
		return next(screen);
	}

	/** Taps the row showing {@code text} and opens the screen it starts. */
	public static Activity open(Activity screen, ListView list, String text) {
		click(list, position(list, text));
		return follow(screen);
	}

	// ---------- pictures, camera, gallery, results ----------

	/** Writes a {@code w} x {@code h} JPEG of one colour. */
	public static File jpeg(File file, int color, int w, int h) {
		try {
			file.getParentFile().mkdirs();
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					image.setRGB(x, y, color);
				}
			}
			ImageIO.write(image, "jpg", file);
			return file;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Plays the camera {@code host} started: a {@code w} x {@code h} picture where it asked, RESULT_OK. */
	public static void camera(Activity host, int w, int h) {
		Intent camera = next(host);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0xff00aa00, w, h);
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Plays the camera {@code host} started, then the crop and the editor; their result goes back to host. */
	public static void shoot(Activity host) {
		camera(host, 64, 48);
		crop(host);
	}

	/** Plays the gallery {@code host} started: the media store holds {@code picture}, the answer is its content Uri. */
	public static void gallery(Activity host, File picture) {
		provider("media", new String[] { MediaStore.Images.Media.DATA }, new Object[] { picture.getPath() });
		Intent gallery = next(host);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	/** {@code host} has started CropImageActivity: the user crops as it is, the editor saves, the result goes back to host. */
	public static void crop(Activity host) {
		CropImageActivity crop = open(CropImageActivity.class, next(host));
		edit(crop);
		answer(host, crop);
	}

	/** 确定 on the crop, then 完成 in the editor stand-in, whose result goes back to the crop; the editor's Intent. */
	public static Intent edit(Activity crop) {
		crop.findViewById(R.id.checkBtn).performClick();
		FeatherActivity editor = open(FeatherActivity.class, next(crop));
		click(editor, "完成");
		answer(crop, editor);
		return editor.getIntent();
	}

	/** Hands the result of the finished {@code child} back to {@code parent}, which started it for a result. */
	public static void answer(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Puts a content provider under {@code authority} that answers every query with {@code rows} (columns null: the query's). */
	public static void provider(String authority, String[] columns, Object[]... rows) {
		Provider provider = Robolectric.setupContentProvider(Provider.class, authority);
		provider.columns = columns;
		provider.rows = rows;
	}

	/** A content provider of the phone (the gallery's media store, the contacts), set up by {@link #provider}. */
	public static class Provider extends ContentProvider {
		String[] columns;
		Object[][] rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns != null ? columns : projection);
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---------- the server ----------

	/** A second client of the server (another user's phone). */
	public static SnapService.Client client() throws Exception {
		TSocket socket = new TSocket(SnapServer.HOST, SnapServer.THRIFT_PORT);
		socket.open();
		return new SnapService.Client(new TBinaryProtocol(socket));
	}

	/** Logs a seed user (password 123456) in on a second client. */
	public static SnapUser login(SnapService.Client client, String loginId) throws Exception {
		return client.doLoginS(loginId, Data.md5("123456").toUpperCase(), 2, null);
	}

	/** A private letter sent from a second client; the server's status. */
	public static int letter(SnapService.Client client, long from, long to, String text) throws Exception {
		return client.doSendSnapMessage(new SnapMessage().setUserid(from).setToid(to).setContent(text)).getStatus();
	}

	/** Tests (or changes) the server's data under its lock. */
	public static boolean server(Predicate<Data> test) {
		synchronized (SnapServer.LOCK) {
			return test.test(SnapServer.data());
		}
	}

	/** The kind user {@code userId} recommended item {@code itemId} with on the server, 0 for none. */
	public static int recommended(long itemId, long userId) {
		synchronized (SnapServer.LOCK) {
			long[] r = SnapServer.data().item(itemId).recommends.get(userId);
			return r == null ? 0 : (int) r[0];
		}
	}

	/** A new user {@code id} named {@code nick} on the server. */
	public static Data.User user(long id, String nick) {
		synchronized (SnapServer.LOCK) {
			Data.User u = new Data.User();
			u.id = id;
			u.nick = nick;
			SnapServer.data().users.put(id, u);
			return u;
		}
	}

	/** A time older than every seed item (60 days ago). */
	public static final long OLD = Data.now() - 60000L * 60 * 24 * 60;

	/** A new item of {@code userId} on the server (the seed's red 480x480 picture) at {@code time}. */
	public static Data.Item item(long userId, String title, long time) {
		synchronized (SnapServer.LOCK) {
			Data.Item it = new Data.Item();
			it.id = SnapServer.data().newId();
			it.userId = userId;
			it.time = time;
			it.pic = "p_red.png";
			it.width = it.height = 480;
			it.title = title;
			SnapServer.data().items.put(it.id, it);
			return it;
		}
	}

	/** {@code n} items of {@code userId}, in type {@code typeId} and/or with label {@code labelId} (0: none), titled 新<id>, a second apart from {@code time} on; the last id. */
	public static long addItems(long userId, int n, long typeId, long labelId, long time) {
		synchronized (SnapServer.LOCK) {
			long id = 0;
			for (int i = 0; i < n; i++) {
				Data.Item it = item(userId, null, time + i * 1000L);
				id = it.id;
				it.title = "新" + id;
				if (typeId > 0) {
					it.types.add(typeId);
				}
				if (labelId > 0) {
					it.labels.add(new long[] { labelId, 0, Double.doubleToLongBits(0.5), Double.doubleToLongBits(0.5) });
				}
			}
			return id;
		}
	}
}
