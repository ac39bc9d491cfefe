/*
 * Static format checks for account fields using precompiled regexes; the username and password
 * checks return codes, the others return booleans, and a null input gives a length code or false.
 */
package la.mika.android.tool;

import java.util.regex.Pattern;

/**
 * 输入格式检查
 */
public class FilterUtil {

	/** 账户：字母、数字、下划线 */
	private static final Pattern USERNAME_CHARS = Pattern.compile("[A-Za-z0-9_]*");
	/** 密码：可见的ASCII字符，不含空格 */
	private static final Pattern PASSWORD_CHARS = Pattern.compile("[\\x21-\\x7E]*");
	/** 短信验证码：4-6位数字 */
	private static final Pattern VERIFY_CODE = Pattern.compile("\\d{4,6}");
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	/** 手机号：1开头的11位数字 */
	private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");

	private static final int MIN_LENGTH = 6;
	private static final int MAX_LENGTH = 20;

	/**
	 * 账户检查：-1 含非法字符，-2 长度不在6-20位，1 符合
	 */
	public static int usernameFilter(String username) {
		if (username == null) {
			return -2;
		}
		// Characters are checked before length and matches() tests the whole string: "ab!" returns
		// -1, not -2, while "" passes the * pattern and returns -2.
		if (!USERNAME_CHARS.matcher(username).matches()) {
			return -1;
		}
		if (username.length() < MIN_LENGTH || username.length() > MAX_LENGTH) {
			return -2;
		}
		return 1;
	}

	/**
	 * 密码检查：0 含非法字符，-1 长度不在6-20位，1 符合
	 */
	public static int passwordFilter(String password) {
		if (password == null) {
			return -1;
		}
		// Example: "abc def" contains a space and returns 0; "abcdefg" returns 1.
		if (!PASSWORD_CHARS.matcher(password).matches()) {
			return 0;
		}
		if (password.length() < MIN_LENGTH || password.length() > MAX_LENGTH) {
			return -1;
		}
		return 1;
	}

	/** 验证码格式 */
	public static boolean isVerifyCode(String code) {
		return code != null && VERIFY_CODE.matcher(code).matches();
	}

	/** 邮箱格式 */
	public static boolean isEmail(String mail) {
		return mail != null && EMAIL.matcher(mail).matches();
	}

	/** 手机号格式 */
	public static boolean isPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}
}
