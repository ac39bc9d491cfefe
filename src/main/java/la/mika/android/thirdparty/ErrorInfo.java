/*
 * Parses an error response into three string fields and falls back to the raw text when parsing
 * fails; toString prints all three fields on separate lines.
 */
package la.mika.android.thirdparty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博接口的错误信息：{"error":…,"error_code":…,"request":…}
 */
public class ErrorInfo {
	public String error;
	public String error_code;
	public String request;

	/** 解析错误 JSON；不是 JSON 时整段文字作为 error */
	public static ErrorInfo parse(String json) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject obj = new JSONObject(json);
			// optString returns "" for an absent key, so after a successful parse no field is
			// null.
			info.error = obj.optString("error");
			info.error_code = obj.optString("error_code");
			info.request = obj.optString("request");
		} catch (JSONException | NullPointerException e) {
			info.error = json;
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + "\nerror_code: " + error_code + "\nrequest: " + request;
	}
}
