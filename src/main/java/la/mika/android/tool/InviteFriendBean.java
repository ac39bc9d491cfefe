/*
 * Serializable list row for a friend or contact, with plain getters and setters.
 */
package la.mika.android.tool;

import android.net.Uri;

import java.io.Serializable;

/**
 * 好友/联系人列表项；index 不为空时是字母分组标题
 */
public class InviteFriendBean implements Serializable {
	/**
	 * A fixed serialVersionUID keeps instances serialized earlier readable after compatible
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String index;
	private String number;
	private String headUrl;
	/** 联系人头像 Uri（不可序列化，不存入缓存） */
	private transient Uri uri;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
