/*
 * Boots the app and walks through its first screens: the launcher, the guide, one-tap registration
 * and the home page. It prints up to 25 texts from each screen, then opens each of the four home
 * tabs in turn and prints the texts of the page showing. It ends by printing the nickname saved
 * for the new user. Nothing is asserted, so the output is meant to be read by hand.
 */
package la.mika.android;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import la.mika.android.activity.FlashScreenActivity;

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
		show(screen, "splash", Phone.texts(screen));
		screen = Phone.follow(screen);
		show(screen, "guide", Phone.texts(screen));
		// Registration is reached from the guide screen's regist button, and the next Phone.follow
		// moves on to the screen that the registration step starts.
		screen.findViewById(R.popup.regist).performClick();
		Phone.idle();
		show(screen, "one-tap registration", Phone.texts(screen));
		screen = Phone.follow(screen);
		Phone.run(1500);
		show(screen, "home", Phone.texts(screen));
		String[] tabs = {"timeline", "category", "notices", "profile"};
		for (int i = 0; i < tabs.length; i++) {
			Phone.tab(screen, i);
			Phone.run(2000);
			ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
			for (int c = 0; c < pager.getChildCount(); c++) {
				View page = pager.getChildAt(c);
				// The pager keeps several pages as children at once. The one whose left edge
				// equals i times the pager's width is the page for tab i: with a width of 480, tab
				// 2 is the child at 960.
				if (page.getLeft() == i * pager.getWidth()) {
					show(screen, "tab " + i + ", " + tabs[i], Phone.texts(page));
				}
			}
		}
		// Prints null when the nickName key is not stored in fbbPreference.
		System.out.println("new user: " + screen.getSharedPreferences("fbbPreference", 0).getString("nickName", null));
	}

	private static void show(Activity screen, String what, List<String> texts) {
		System.out.println("== " + screen.getClass().getSimpleName() + " (" + what + ")");
		// Output is capped at 25 texts per screen, and line breaks become spaces so each text
		// prints on one line.
		for (String text : texts.subList(0, Math.min(texts.size(), 25))) {
			System.out.println("   " + text.replace('\n', ' '));
		}
	}
}
