/*
 * Uploads a photo off the UI thread. It reads a fixed file path, re-encodes the photo as JPEG, and
 * sends it as one multipart part in a POST. The string "success" is passed to onPostExecute only
 * for an HTTP 200 reply; every failure yields null.
 */
package com.valrovo.jidepi.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class MyAsyncTask extends AsyncTask<String, Integer, String> {
	final String hostUrl = "http://www.myhost.com";
	/**
	 * Used as the name of the multipart part, not as a URL path.
	 */
	String FORM_TABLE_NAME = "ask?action=Chatbottom-toSay-";
	String filePath = "/mnt/sdcard/picture.jpg";

	@Override
	protected String doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(hostUrl);
		File file = new File(filePath);
		MultipartEntity multipartEntity = new MultipartEntity();
		Bitmap photoBM = BitmapFactory.decodeFile(filePath);
		if (null == photoBM) {
			return null;
		}
		ByteArrayOutputStream photoBao = new ByteArrayOutputStream();
		// Quality 80 re-encodes the image, so the uploaded bytes differ from the file on disk.
		boolean successCompress = photoBM.compress(Bitmap.CompressFormat.JPEG, 80, photoBao);
		if (!successCompress) {
			return null;
		}
		ByteArrayBody byteArrayBody = new ByteArrayBody(photoBao.toByteArray(), "android.jpg");
		// Safe to free here, because its bytes were already copied into the byte array.
		photoBM.recycle(); // clear the bitmap;
		multipartEntity.addPart(FORM_TABLE_NAME, byteArrayBody);
		httppost.setEntity(multipartEntity);

		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// The body is read and logged for every status, before the status is checked.
			String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			Log.i("tag1", "response:" + response);
			if (statusCode == 200) {
				return "success";
			} else {
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, including after exceptions, so the client's connections are
			// always released.
			if (null != httpclient) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if ("success".equals(result)) {
		} else {
		}
	}
}
