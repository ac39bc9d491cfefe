/*
 * Converts Han characters to toneless lowercase pinyin with pinyin4j, using one shared format set
 * up in the static initializer; isChinese tests for the HAN script.
 */
package la.mika.android.tool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（排序、首字母索引用），由 pinyin4j 完成
 */
public class PinyinConv {

	/**
	 * Shared by all calls; it is configured once and never changed afterwards.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 绿 becomes "lv".
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** 是否汉字 */
	public static boolean isChinese(char c) {
		// Works on a single char, so supplementary-plane ideographs, which are surrogate pairs,
		// are not HAN here and pass through unchanged.
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/** 汉字换成拼音（小写、不带声调，多音字取第一个读音），其他字符不变 */
	public static String cn2py(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] py = null;
			if (isChinese(c)) {
				try {
					py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			// py stays null for non-Han characters or when pinyin4j has no reading, and the
			// character is copied as is: "李a" gives "lia".
			if (py != null && py.length > 0) {
				sb.append(py[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
