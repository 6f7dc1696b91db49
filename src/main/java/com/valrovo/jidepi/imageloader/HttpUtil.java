/*
 * Two static network helpers: a check for an active connection and an escaper for non-ASCII
 * characters and spaces in URLs.
 */
package com.valrovo.jidepi.imageloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtil {

	/** 是否有可用网络 */
	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which reports false here.
		return info != null && info.isConnected();
	}

	/** url里的中文等非ASCII字符按UTF-8编码 */
	public static String encodeUTF8(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Characters are escaped one at a time. ASCII such as '/', '?' and '&' is left alone,
			// so the URL keeps its structure. A space becomes "%20" instead of URLEncoder's "+",
			// and 'é' becomes "%C3%A9".
			if (c > 0x7f || c == ' ') {
				try {
					sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
				} catch (UnsupportedEncodingException e) {
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
