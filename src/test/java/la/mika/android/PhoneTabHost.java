package la.mika.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's own TabHost: Robolectric's default shadow puts tab indicators on the TabHost instead of its TabWidget;
 * these empty shadows let the platform code run as on a device.
 */
public final class PhoneTabHost {
	private PhoneTabHost() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
