/* Stand-in for JPush (cn.jpush.android.api), a push service that no registry serves: a plain stand-in. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	/**
	 * Records nothing here; JPush's onResume and onPause feed its usage statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
