/*
 * Runs one HTTP request on a background thread started by connect() and hands the listener the
 * status code, body text and flag. run() sends a form POST through Apache's DefaultHttpClient when
 * method is "POST". Otherwise it sends a GET through HttpURLConnection carrying the stored cookies
 * and headers, following 301/302 by hand and optionally routing through proxyHost. On failure
 * reserve() swaps the host in url and the loop tries again, with attempt as the shared counter.
 * disConnect() sets interrupted, which suppresses the callback.
 */
package com.valrovo.jidepi.tool;

import com.valrovo.jidepi.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyHttpRequest implements Runnable {
	private String url;
	private List<String> cookies;
	private List<String> lastCookies;
	private Hashtable<String, String> headers;
	private Thread thread;
	private byte[] postData;
	private boolean interrupted = false;
	private HttpResponseListener listener;
	/**
	 * Retry counter shared by run and reserve: each reserve call moves it from 1 to 2 to 3, and
	 * run stops looping once it reaches 3.
	 */
	private int attempt = 1;
	private long sleepTime = 0;
	/**
	 * Passed back unchanged to the listener so one listener can tell its requests apart.
	 */
	private int flag = 0;
	private final String GET = "GET";
	private final String POST = "POST";
	private String method = "GET";
	private String proxyHost = "10.0.0.172";
	/**
	 * Toggled by run when getConnection returns null, and the toggled value stays for later tries.
	 */
	private boolean useProxy = false; // 默认不使用代理

	List<NameValuePair> params = null;

	public MyHttpRequest(String url, HttpResponseListener listener, int flag) {
		headers = new Hashtable<String, String>();
		this.url = url;
		this.listener = listener;
		this.flag = flag;

	}

	public MyHttpRequest(String url, HttpResponseListener listener, int flag, String meth) {
		headers = new Hashtable<String, String>();
		method = meth;
		params = new ArrayList<NameValuePair>();
		this.url = url;
		this.listener = listener;
		this.flag = flag;

	}

	/**
	 * Hashtable rejects null names and values; headers go out on each GET try in the table's key
	 * order, not insertion order.
	 */
	public void addHeader(String name, String value) {
		if (headers.containsKey(name))
			headers.remove(name);
		headers.put(name, value);// 不存在就添加
	}

	public void removeHeader(String name) {
		if (headers.containsKey(name))
			headers.remove(name);
	}

	private HttpURLConnection conn = null;

	private HttpURLConnection getConnection(String sUrl) {
		HttpURLConnection cn = null;
		try {
			sUrl = sUrl.replace("&amp;", "&");
			URL u = new URL(sUrl);
			if (useProxy) {
				String host = u.getHost();
				int port = u.getPort();
				sUrl = sUrl.replace(host, proxyHost);
				if (port > 0)
					sUrl = sUrl.replace(":" + port, "");

				u = new URL(sUrl);

				cn = (HttpURLConnection) u.openConnection();
				if (port > 0)
					cn.setRequestProperty("X-Online-Host", host + ":" + port);
				else
					cn.setRequestProperty("X-Online-Host", host);
			} else {
				cn = (HttpURLConnection) u.openConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields null, which run answers by toggling useProxy and asking once
			// more.
			cn = null;
		}

		return cn;
	}

	public void connect() {
		thread = new Thread(this);
		thread.start();

	}

	public void disConnect() {
		// Set before interrupting so that run skips the listener even if the request completes
		// afterwards.
		interrupted = true;
		try {
			if (thread.isAlive()) {
				thread.interrupt();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {

		int responseCode = 0;
		String content = null;
		// Redirects and must-revalidate bodies loop through continue without changing attempt. The
		// other failure paths call reserve first, so after two such failures attempt is 3, the
		// loop ends, and the last code and content are reported.
		while (attempt < 3) {
			// Any method other than POST takes the GET path; the POST path ignores sleepTime,
			// headers and cookies.
			if (method.equals(POST)) {
				HttpPost httpPost = new HttpPost(url);
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// 发送Post,并返回一个HttpResponse对象
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
					responseCode = httpResponse.getStatusLine().getStatusCode();
					if (responseCode == HttpStatus.SC_OK) {// 如果状态码为200,就是正确
						// 获得响应信息
						content = EntityUtils.toString(httpResponse.getEntity());
						log("content:" + content);
					} else {// 失败
						reserve();
						continue;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					log("异常：" + e.toString());
					reserve();
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					reserve();
					log("异常：" + e.toString());
					continue;
				}
			} else {
				try {
					if (sleepTime > 0)
						Thread.sleep(sleepTime);

					conn = getConnection(url);
					if (conn == null) { // 获取链接失败
						useProxy = !useProxy; // 切换代理状态
						conn = getConnection(url);
					}
					// 设置连接参数
					conn.setConnectTimeout(15000);
					// Automatic redirects are off so the 301/302 branch below can rewrite url and
					// add a Referrer header itself.
					conn.setInstanceFollowRedirects(false);
					conn.addRequestProperty("Accept-Type", "*/*");

					if (cookies != null) {
						int size = cookies.size();
						for (int i = 0; i < size; i++) {
							String ck = cookies.get(i);
							// Each stored cookie string is sent as its own Cookie header.
							conn.addRequestProperty("Cookie", ck);
						}
					}

					if (headers != null) {
						Enumeration<String> h = headers.keys();
						while (h.hasMoreElements()) {
							String key = h.nextElement();
							String v = headers.get(key);
							conn.addRequestProperty(key, v);
						}
					}

					conn.setRequestMethod(GET);
					responseCode = conn.getResponseCode();

					Map<String, List<String>> cs = conn.getHeaderFields();
					// A Set-Cookie response replaces the cookie list for the next try and keeps
					// the previous list in lastCookies.
					if (cs.containsKey("set-cookie")) {
						lastCookies = cookies;
						cookies = cs.get("set-cookie");
					}
					if (responseCode == 200) {

						InputStream in = conn.getInputStream();
						byte[] b = new byte[128];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int length;
						while ((length = in.read(b)) != -1) {
							baos.write(b, 0, length);
						}
						in.close();

						String ec = conn.getContentType(); // 字符集取自Content-Type
						// For example, Content-Type text/html; charset=GBK decodes the body as
						// GBK; without a charset parameter UTF-8 is used.
						if (ec == null || ec.indexOf("charset=") == -1)
							ec = "UTF-8";
						else
							ec = ec.substring(ec.indexOf("charset=") + 8);
						content = new String(baos.toByteArray(), ec);
						baos.close();

						// A body containing must-revalidate is discarded and the same URL is
						// requested again.
						if (content.indexOf("must-revalidate") != -1) {
							conn.disconnect();
							continue;
						}
					} else if (responseCode == 302 || responseCode == 301) {
						String loc = conn.getHeaderField("Location");
						if (loc == null || loc.equals(""))
							loc = conn.getHeaderField("location");
						addHeader("Referrer", url);
						url = loc;
						continue;
					} else {
						reserve();
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On an exception the listener receives the exception message as content.
					content = e.getMessage();
					reserve();
					continue;
				} finally {
					try {
						// Runs on every pass, including those ended by continue, so each try opens
						// a fresh connection.
						if (conn != null)
							conn.disconnect();
					} catch (Exception e) {
					}
				}
			}
			break;
		}

		if (listener != null && !interrupted) {
			log("回调responseCode:" + responseCode);
			listener.response(responseCode, content, flag);
		}
	}

	private void reserve() {
		if (attempt == 1) {
			// The first call swaps the primary host string for reserveUrl1 and the second swaps
			// reserveUrl1 for reserveUrl2; later calls change nothing.
			url = url.replace("api.service-host.example", Constants.reserveUrl1);
			attempt++;
			log("使用备用地址1：" + url);
		} else if (attempt == 2) {
			url = url.replace(Constants.reserveUrl1, Constants.reserveUrl2);
			attempt++;
			log("使用备用地址2：" + url);
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<String> getCookies() {
		return cookies;
	}

	public void setCookies(List<String> cookies) {
		this.cookies = cookies;
	}

	public List<String> getLastCookies() {
		return lastCookies;
	}

	public long getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	public String getRequestHeader(String key) {
		return headers.get(key);
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public byte[] getPostData() {
		return postData;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public void setPostData(Map<String, String> mapParam) {
		this.postData = getRequestData(mapParam, "utf-8").toString().getBytes();
	}

	public Thread getThread() {
		return thread;
	}

	public HttpURLConnection getConn() {
		return conn;
	}

	/**
	 * POST请求，map请求存放的url队列，enc请求编码
	 */
	public static StringBuffer getRequestData(Map<String, String> params, String encode) {
		// Values are URL-encoded but keys are not; {a=1, b=x y} gives a=1&b=x+y in the map's
		// iteration order. For an empty map the trailing-& removal throws and is caught, so an
		// empty buffer is returned.
		StringBuffer stringBuffer = new StringBuffer(); // 存储封装好的请求体信息
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				stringBuffer.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), encode)).append("&");
			}
			stringBuffer.deleteCharAt(stringBuffer.length() - 1); // 删除最后的一个"&"
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringBuffer;
	}

	private boolean isLog = false;

	private void log(String log) {
		if (isLog)
			PrintTool.Log_i("tag1-MyHttpRequest", log);
	}

	public void setParams(String key, String valus) {
		// Only valid after the four-argument constructor, the only one that creates params.
		params.add(new BasicNameValuePair(key, valus));
	}

	/**
	 * http的post请求
	 */
	private void MyHttpPost(List<NameValuePair> params) {
		HttpPost httpPost = new HttpPost(url);
		// 设置请求参数
		params.add(new BasicNameValuePair("action", "downloadAndroidApp"));
		params.add(new BasicNameValuePair("packageId", "YOUR_PACKAGE_ID"));
		params.add(new BasicNameValuePair("uuid", "test_ok1"));
		try {
			// 添加请求参数
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 发送Post,并返回一个HttpResponse对象
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 如果状态码为200,就是正确
				// 获得响应信息
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("result:" + result);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
