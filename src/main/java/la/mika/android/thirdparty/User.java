/*
 * Parses a users/show response into a screen name and an avatar URL, or returns null when the text
 * is not JSON.
 */
package la.mika.android.thirdparty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博用户资料（users/show 的回答）
 */
public class User {
	public String screen_name;
	public String profile_image_url;

	/** 解析 JSON；解析不了时为 null */
	public static User parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			User user = new User();
			// A null default keeps an absent key apart from an empty value.
			user.screen_name = obj.optString("screen_name", null);
			user.profile_image_url = obj.optString("profile_image_url", null);
			return user;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
