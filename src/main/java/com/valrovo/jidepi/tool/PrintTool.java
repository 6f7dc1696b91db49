/*
 * Thin static wrappers over Log.i and Toast.makeText(...).show().
 */
package com.valrovo.jidepi.tool;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * log与Toast输出
 */
public class PrintTool {

	public static void Log_i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void Toast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
