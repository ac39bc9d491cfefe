/*
 * Exercises the home page after sign-in. The tests cover tab switching by tap and by ViewPager
 * swipe, and scroll-to-top on a repeated tap, also after the activity is recreated. They also
 * cover the two-press back exit, push token binding with the notices-tab badge, and the version
 * check dialog. Each test boots the server and signs in first, and reads server state through
 * SnapServer.data().
 */
package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.quabetec.server.SnapServer;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import la.mika.android.activity.HomePageActivity;

/** The home page: tabs, back, push binding and the notices badge, the update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void tabsByTapAndBySwipeAndASecondTapScrollsToTheTop() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		TabHost tabs = (TabHost) home.findViewById(R.id.tabhost);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// Tab 1 is selected right after sign-in.
		assertEquals(1, tabs.getCurrentTab());
		// Each tap must move the pager and the tab host to the same index.
		for (int i : new int[] { 0, 2, 3, 1 }) {
			Phone.tab(home, i);
			assertEquals(i, pager.getCurrentItem());
			assertEquals(i, tabs.getCurrentTab());
		}
		// Setting the pager directly, as a swipe does, must also move the tab host once the looper
		// idles.
		pager.setCurrentItem(3);
		Phone.idle();
		assertEquals(3, tabs.getCurrentTab());
		assertEquals(" ID : ahua2013", Phone.text(home, R.actionbar.homeText));

		Phone.tab(home, 0);
		ListView list = Phone.timeline(home).getListView();
		Phone.until(() -> list.getCount() > 8);
		list.setSelection(6);
		Phone.idle();
		assertEquals(6, list.getFirstVisiblePosition());
		// A second tap on the current tab scrolls the timeline so the first row after the headers
		// is on top.
		Phone.tab(home, 0);
		assertEquals(list.getHeaderViewsCount(), list.getFirstVisiblePosition());

		// the phone turned: the page rebuilt from its saved state still scrolls to the top on a second tap
		ActivityController<HomePageActivity> turned = Robolectric.buildActivity(HomePageActivity.class, home.getIntent()).setup();
		// recreate rebuilds the activity as a rotation does. The repeated tap must still reach the
		// rebuilt fragment's list.
		Phone.tab(turned.recreate().get(), 0);
		ListView shown = Phone.timeline(turned.get()).getListView();
		Phone.until(() -> shown.getCount() > 8);
		shown.setSelection(6);
		Phone.idle();
		Phone.tab(turned.get(), 0);
		assertEquals(shown.getHeaderViewsCount(), shown.getFirstVisiblePosition());
	}

	@Test
	public void backTwiceExits() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a toast.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		SecurityManager none = System.getSecurityManager();
		boolean[] exited = { false };
		// This manager allows everything but turns System.exit into a SecurityException. That
		// records the exit without stopping the test JVM, and finally restores the previous
		// manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit");
			}
		});
		try {
			home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException e) {
			// the process would end here
		} finally {
			System.setSecurityManager(none);
		}
		assertTrue(exited[0]);
		assertTrue(home.isFinishing());
	}

	@Test
	public void pushIsBoundAndANewNoticeLightsTheBadge() throws Exception {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		// The push token of user 3 must be stored on the server before the badge is tested.
		Phone.until(() -> SnapServer.data().user(3).xgToken != null);
		View badge = ((TabHost) home.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(2).findViewById(R.id.haveNewBut);
		assertTrue(badge.getVisibility() != View.VISIBLE);
		SnapService.Client editor = Phone.client();
		SnapUser me = Phone.login(editor, "editor01");
		// editor01 follows user 3 from a second client. The resulting notice must light the badge
		// on tab 2 and set haveNew.
		editor.doAttentionS(me.getUserId(), me.getSignature(), 3);
		Phone.until(() -> badge.getVisibility() == View.VISIBLE);
		assertTrue(Phone.fbb().getBoolean("haveNew", false));
	}

	@Test
	public void theUpdateCheckOffersANewerVersionAndStaysQuietOnTheSame() {
		Phone.boot();
		Phone.signIn("ahua2013", "123456");
		Phone.run(2000);
		// With the server version the same as the app's, no dialog shows within 2 seconds.
		assertNull(update());

		Phone.boot();
		// Stored preferences are cleared, and the server advertises version 2 named 1.1.
		Phone.fbb().edit().clear().commit();
		SnapServer.setVersion(2, "1.1");
		Activity home = Phone.signIn("ahua2013", "123456");
		Phone.until(() -> update() != null);
		AlertDialog dialog = update();
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent download = Phone.next(home);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(SnapServer.data().apkUrl, download.getDataString());
	}

	/** The update dialog (the only alert that is not a progress dialog), or null. */
	private static AlertDialog update() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so it is excluded by name.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}
}
