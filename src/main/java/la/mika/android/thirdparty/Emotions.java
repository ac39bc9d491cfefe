/*
 * Mutable pair of an emotion's text code and drawable name, filled by BlogEmotionsHandler.
 */
package la.mika.android.thirdparty;

/**
 * 表情：文字代码（如"[微笑]"）和对应的 drawable 名称
 */
public class Emotions {
	private String phrase;
	private String imageName;

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
