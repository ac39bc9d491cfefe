/*
 * Start-up tests that follow the splash screen to the guide and then to one-tap registration, and
 * check that the new user lands on the four-tab home page. The same test checks that the user is
 * saved in the "fbbPreference" store and restored into ConstantValue.snapUser when the application
 * starts again. A second test turns the network off and checks that registration only shows the
 * no-network toast and stores no userId.
 */
package la.mika.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TabHost;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;
import com.quabetec.service.SnapUser;
import com.quabetec.service.SnapUserDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import la.mika.android.activity.AppGuideActivity;
import la.mika.android.activity.FlashScreenActivity;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.constant.ConstantValue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** splash -> guide -> one-tap registration -> home with four tabs; the user is kept and restored at the next start. */
	@Test
	public void registersFromTheStartAndIsRestoredAtTheNextStart() {
		Phone.boot();
		Activity splash = Phone.open(FlashScreenActivity.class);
		// Phone.follow returns the activity that the splash started; the guide is reached this way
		// and not opened directly.
		Activity guide = Phone.follow(splash);
		assertTrue(guide instanceof AppGuideActivity);
		guide.findViewById(R.popup.regist).performClick();
		Activity home = Phone.follow(guide);
		assertTrue(home instanceof HomePageActivity);
		assertEquals(4, ((TabHost) home.findViewById(R.id.tabhost)).getTabWidget().getTabCount());

		SharedPreferences fbb = home.getSharedPreferences("fbbPreference", 0);
		Data.User user = SnapServer.data().user(fbb.getLong("userId", 0));
		// The stored signature and nickname must equal the server record of the stored userId.
		assertEquals(user.signature, fbb.getString("signature", null));
		assertEquals(user.nick, fbb.getString("nickName", null));

		// The next start: a new process has no user in memory until AppApplication restores it.
		ConstantValue.snapUser = new SnapUser().setSnapUserDetail(new SnapUserDetail());
		// Calling the application's onCreate again, after blanking snapUser, repeats the restore a
		// new process would do.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(user.id, ConstantValue.snapUser.getUserId());
		assertEquals(user.signature, ConstantValue.snapUser.getSignature());
		assertEquals(user.nick, ConstantValue.snapUser.getNickName());
	}

	/** With the network down the client refuses to open (NoNetWorkException): the guide says so and keeps no user. */
	@Test
	public void registrationWithoutNetworkSaysSo() {
		Phone.boot();
		Activity guide = Phone.start();
		ConnectivityManager connectivity = (ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting no active network makes the device report offline before registration is tried.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		guide.findViewById(R.popup.regist).performClick();
		Phone.until(() -> "网络不可用，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		// The default of 0 shows that no userId was saved.
		assertEquals(0, guide.getSharedPreferences("fbbPreference", 0).getLong("userId", 0));
	}
}
