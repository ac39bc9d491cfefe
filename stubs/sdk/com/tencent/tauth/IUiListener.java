// Stand-in for the QQ connect SDK: the listener of sign-in, user info and share calls.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
