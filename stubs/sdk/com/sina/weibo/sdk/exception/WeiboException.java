// Stand-in for the Weibo SDK: an error of a Weibo call; its message is the service's error text (JSON for API errors).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
