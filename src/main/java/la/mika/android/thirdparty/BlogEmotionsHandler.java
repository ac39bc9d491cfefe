/*
 * SAX handler that builds a list of Emotions. Each emotion start tag creates an object, phrase and
 * imageName end tags fill it from the collected text, and the emotion end tag appends it. The text
 * buffer is cleared at every start and end tag, so only the text just before a closing tag is
 * kept. Read getEmotionsList after parsing; it is null before startDocument.
 */
package la.mika.android.thirdparty;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析 assets/my_emotions.xml：
 * <emotions><emotion><phrase>[微笑]</phrase><imageName>emotion_smile</imageName></emotion>...</emotions>
 */
public class BlogEmotionsHandler extends DefaultHandler {

	private List<Emotions> emotionsList;
	private Emotions emotion;
	/**
	 * SAX may deliver one element's text in several characters() calls, so the text is accumulated
	 * here.
	 */
	private StringBuilder text = new StringBuilder();

	public List<Emotions> getEmotionsList() {
		return emotionsList;
	}

	@Override
	public void startDocument() throws SAXException {
		emotionsList = new ArrayList<Emotions>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = tagName(localName, qName);
		if ("emotion".equals(name)) {
			emotion = new Emotions();
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = tagName(localName, qName);
		if ("emotion".equals(name)) {
			if (emotion != null) {
				emotionsList.add(emotion);
			}
			emotion = null;
		} else if (emotion != null) {
			if ("phrase".equals(name)) {
				// trim drops the whitespace and line breaks of the file's indentation.
				emotion.setPhrase(text.toString().trim());
			} else if ("imageName".equals(name)) {
				emotion.setImageName(text.toString().trim());
			}
		}
		text.setLength(0);
	}

	/** 未开启命名空间时 localName 可能为空 */
	private static String tagName(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}
}
