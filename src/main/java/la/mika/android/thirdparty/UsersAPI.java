/*
 * Wraps the users/show endpoint: show() builds the query from the uid and the held token and sends
 * an asynchronous GET through the Weibo SDK, with the result going to the listener.
 */
package la.mika.android.thirdparty;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博用户接口：users/show 按 uid 取用户资料（JSON，见 {@link User#parse}）
 */
public class UsersAPI {
	private static final String URL_USERS_SHOW = "https://api.weibo.com/2/users/show.json";
	private final Oauth2AccessToken mAccessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void show(long uid, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.put("uid", uid);
		// The token is read when show() is called, so an update made later to the same token
		// object is used.
		params.put("access_token", mAccessToken.getToken());
		AsyncWeiboRunner.request(URL_USERS_SHOW, params, "GET", listener);
	}
}
