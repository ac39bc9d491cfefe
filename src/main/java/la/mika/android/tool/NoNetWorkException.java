/*
 * Checked exception with the fixed message "no network".
 */
package la.mika.android.tool;

/**
 * 没有可用网络时由 SnapServiceClient.open 抛出。
 */
public class NoNetWorkException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoNetWorkException() {
		super("no network");
	}
}
