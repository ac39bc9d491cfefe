package la.mika.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.quabetec.server.SnapServer;
import com.quabetec.service.SnapUser;
import com.quabetec.service.SnapUserDetail;

import la.mika.android.activity.AppGuideActivity;
import la.mika.android.activity.FlashScreenActivity;
import la.mika.android.constant.ConstantValue;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
		// A test is a fresh process: no user in memory until the app restores or signs one in.
		ConstantValue.snapUser = new SnapUser().setSnapUserDetail(new SnapUserDetail());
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
		((EditText) login.findViewById(R.login.username)).setText(loginId);
		((EditText) login.findViewById(R.login.password)).setText(password);
		login.findViewById(R.login.submit).performClick();
		return follow(login);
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
}
