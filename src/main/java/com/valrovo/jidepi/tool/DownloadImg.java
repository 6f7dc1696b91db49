/*
 * Downloads one image over HTTP GET on its own thread and writes it into a folder on disk. When a
 * Handler was given, it then posts message 40 to it. isDownload is cleared as run begins, so one
 * instance downloads at most once.
 */
package com.valrovo.jidepi.tool;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImg extends Thread {
	public String imgpath;
	public String imgname;
	public String imgLpath;
	Handler mHandler;
	boolean isDownload = false;

	public DownloadImg(String imgpath, String imgLpath, String imgname) {
		super();
		this.imgpath = imgpath;
		this.imgname = imgname;
		this.imgLpath = imgLpath;
		isDownload = true;
	}

	public DownloadImg(String imgpath, String imgLpath, String imgname, Handler mHandler) {
		super();
		this.mHandler = mHandler;
		this.imgpath = imgpath;
		this.imgname = imgname;
		this.imgLpath = imgLpath;
		isDownload = true;
	}

	@Override
	public void run() {
		if (isDownload) {
			try {
				isDownload = false;
				DownLoadFaceimg();
				// The Handler is notified only after a successful write; a non-200 code or I/O
				// error is thrown out of DownLoadFaceimg and only printed here.
				if (mHandler != null)
					mHandler.sendEmptyMessage(40);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.run();
	}

	public void DownLoadFaceimg() throws Exception {
		Log.i("DownloadImg", "开始下载:" + imgpath);
		URL url = new URL(imgpath);
		// 打开连接，请求服务器
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");
		// 设置请求超时为5s
		con.setConnectTimeout(5 * 1000);
		if (con.getResponseCode() == 200) {
			// 得到服务器返回的响应的输入流（其实就是已经得到在客户端上面的文件流）
			InputStream inputStream = con.getInputStream();

			// imgLpath is joined to the file name by plain concatenation, so it must end with a
			// path separator.
			File document = new File(imgLpath);
			if (!document.exists())
				document.mkdirs();

			File file;
			// GIF and PNG names are kept as they are; anything else gets .png appended, so
			// face.jpg is saved as face.jpg.png.
			if (imgname.endsWith(".gif"))
				file = new File(imgLpath + imgname);
			else if (!imgname.endsWith(".png"))
				file = new File(imgLpath + imgname + ".png");
			else
				file = new File(imgLpath + imgname);

			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				// 本次读取的字节数
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			} finally {
				// The streams and the connection are released even when the copy throws.
				fos.close();
				inputStream.close();
				con.disconnect();
			}
			Log.i("DownloadImg", "下载结束:" + imgpath);
		} else
			throw new Exception("下载失败，返回码:" + con.getResponseCode());
	}

}
