/*
 * Fetches a URL with a plain GET and returns the whole body decoded as UTF-8, or "" on any
 * failure.
 */
package com.valrovo.jidepi.utils;

import com.valrovo.jidepi.tool.PrintTool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET请求，返回内容
 */
public class getJson {

	public static String getJsonString(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Only the time to connect is limited, to 15 seconds.
			conn.setConnectTimeout(15000);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// HttpURLConnection.getInputStream throws for error statuses such as 500, so those
			// also end in the catch and return "".
			try (InputStream in = conn.getInputStream()) {
				byte[] b = new byte[1024];
				int length;
				while ((length = in.read(b)) != -1) {
					baos.write(b, 0, length);
				}
			}
			return baos.toString("UTF-8");
		} catch (Exception e) {
			PrintTool.Log_i("getJson", "异常：" + e.toString());
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
