/* Stand-in for the Tencent open SDK (com.tencent.tauth), which no registry serves. */
package com.tencent.tauth;

public class UiError {
	public String errorDetail;
}
