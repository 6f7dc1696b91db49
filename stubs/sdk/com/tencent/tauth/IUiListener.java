/* Stand-in for the Tencent open SDK (com.tencent.tauth), which no registry serves. */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
