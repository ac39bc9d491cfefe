package la.mika.android;

import android.app.Activity;
import android.view.View;

import la.mika.android.activity.AppGuideActivity;
import la.mika.android.activity.FlashScreenActivity;
import la.mika.android.activity.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher screen under AppApplication, against the server stand-in, through one-tap registration to the
 * home page, printing each screen. Run with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		Phone.boot();
		Activity screen = Phone.open(FlashScreenActivity.class);
		show(screen);
		screen = Phone.follow(screen);
		show(screen);
		screen.findViewById(R.popup.regist).performClick();
		Phone.idle();
		show(screen);
		screen = Phone.follow(screen);
		Phone.run(1000);
		show(screen);
		System.out.println("new user: " + ((AppApplication) screen.getApplication()).getSharedPreferences("fbbPreference", 0)
				.getString("nickName", null));
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : Phone.texts(screen)) {
			System.out.println("   " + text);
		}
	}
}
