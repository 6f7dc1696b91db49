/* Stand-in for the Tencent open SDK (com.tencent.tauth), which no registry serves: a plain stand-in. */
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {
	/**
	 * Does nothing here; the Tencent SDK passes the result to the waiting IUiListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
