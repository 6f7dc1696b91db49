/*
 * Loads bitmaps for ImageViews through three tiers: the shared in-memory cache, a disk cache on
 * external storage, and an HTTP download. It reports results or failures through one listener.
 * loadImage answers from memory on the caller's thread when it can. Otherwise a BitmapLoader runs
 * on a two-thread pool, calls loadBitmap (disk first, then downloadBitmp) and fills the memory
 * cache. Each result and failure code reaches the listener through InformUiThreadUpdate, posted
 * with runOnUiThread on the ImageView's Activity, so each ImageView must belong to an Activity
 * context and a listener must be set for anything to reach the views.
 */
package com.valrovo.jidepi.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.valrovo.jidepi.task.util.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	private static final String TAG = "Dig.ImageLoader";

	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes is the cap handed to the disk cache.
	 */
	private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

	private static ImageLoader instance = null;

	/**
	 * Static and assigned only when the cache directory path is non-null, so every use checks it
	 * for null first.
	 */
	public static DiskLruCache sDiskLruCache;

	private ExecutorService mExecutorService;

	private LruMemoryCache mMemoryCache = LruMemoryCache.getInstance();

	private Context mContext;

	private OnImageDownloadedListener mListener;

	private ImageLoader(Context context) {
		mContext = context;
		String dirPath = FileManager.getHeadPortraitCacheDirPath();
		if (dirPath != null) {
			sDiskLruCache = DiskLruCache.openCache(new File(dirPath),
					DISK_CACHE_SIZE);
		}

		// Two worker threads, so at most two disk or network loads run at once and later requests
		// wait in the queue.
		mExecutorService = Executors.newFixedThreadPool(2);
	}

	/**
	 * The first context passed is kept for the life of the instance; later calls return the same
	 * object and ignore their argument.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	public void loadImage(String url, ImageView imageView, boolean isGif) {
		Bitmap bitmap = mMemoryCache.getBitmapFromMemCache(url);
		// A memory hit is only delivered when a listener is set; otherwise, like any miss for a
		// non-GIF url, a background load is queued, and a GIF url gets no further work.
		boolean isBitmapSentToListener = bitmap != null
				& mListener != null;
		if (isBitmapSentToListener) {
			mListener.onImageloaded(bitmap, imageView);
		} else {
			if (!isGif) {
				BitmapLoader loader = new BitmapLoader(url, imageView);
				mExecutorService.submit(loader);
			}
		}
	}

	private Bitmap loadBitmap(String url, ImageView imageView) {
		Bitmap bitmap = null;
		// The disk cache is read only while external storage is present and the cache was opened.
		if (FileManager.hasSDCard() && sDiskLruCache != null) {
			bitmap = sDiskLruCache.get(url);
		}
		if (bitmap == null) {
			bitmap = downloadBitmp(url, imageView);

			// Write back only when storage has free space, the cache exists and the download
			// produced a bitmap.
			boolean canCache = FileManager.hasSDCard() && FileManager.isSDHasFree()
					& sDiskLruCache != null & bitmap != null;
			if (canCache) {
				sDiskLruCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	private Bitmap downloadBitmp(String url, ImageView imageView) {
		Bitmap bitmap = null;
		// This runs on a pool thread, so UI notices must go through the Activity; the cast
		// requires the view's context to be an Activity.
		Activity activity = (Activity) imageView.getContext();
		if (!HttpUtil.hasInternet(mContext)) {
			activity.runOnUiThread(new InformUiThreadUpdate(
					OnImageDownloadedListener.NO_NET));
			bitmap = null;
		} else {
			String realUrl = HttpUtil.encodeUTF8(url);
			URL imageUrl = null;
			try {
				imageUrl = new URL(realUrl);
				Log.i(TAG, "imageUrl:" + imageUrl);
			} catch (MalformedURLException urlException) {
				if (mListener != null)
					activity.runOnUiThread(new InformUiThreadUpdate(
							OnImageDownloadedListener.URL_FORMAT_ERROR));
				return null;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) imageUrl.openConnection();
			} catch (IOException connFailure) {
				if (mListener != null) {
					activity.runOnUiThread(new InformUiThreadUpdate(
							OnImageDownloadedListener.CONN_TIME_OUT));
				}
				return null;
			}
			// Connecting and reading each wait at most 30 seconds (30 * 1000 ms).
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setInstanceFollowRedirects(true);
			InputStream  is = null;
			try {
				is = conn.getInputStream();
			} catch (IOException e) {
				conn.disconnect();
				if (mListener!=null)
					activity.runOnUiThread(new InformUiThreadUpdate(OnImageDownloadedListener.READ_TIME_OUT));
				return null;
			}
			// decodeStream returns null for data it cannot decode, and the callers then skip both
			// caches.
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public void setOnImageDownloadListener(OnImageDownloadedListener listener) {
		mListener = listener;
	}

	class BitmapLoader implements Runnable {
		private ImageView mImageView;
		private String mUrl;

		public BitmapLoader(String url, ImageView imageView) {
			mImageView = imageView;
			mUrl = url;
		}

		@Override
		public void run() {
			Bitmap bitmap = loadBitmap(mUrl, mImageView);
			if (bitmap != null) {
				mMemoryCache.addBitmapToMemoryCache(mUrl, bitmap);
				Activity activity = (Activity) mImageView.getContext();
				activity.runOnUiThread(new InformUiThreadUpdate(bitmap,
						mImageView));
			}
		}

	}

	class InformUiThreadUpdate implements Runnable {
		/**
		 * -1 marks a success message and stays apart from the listener's failure codes 0 to 3.
		 */
		private int mOperation = -1;
		private ImageView mImageView;
		private Bitmap mBitmap;

		public InformUiThreadUpdate(int operation) {
			mOperation = operation;
		}

		public InformUiThreadUpdate(Bitmap bitmap, ImageView imageView) {
			mImageView = imageView;
			mBitmap = bitmap;
		}

		@Override
		public void run() {
			// Checked again on the UI thread because the listener can be replaced or cleared with
			// a null after the task was posted.
			if (mListener != null) {
				if (mOperation == -1) {
					mListener.onImageloaded(mBitmap, mImageView);
				} else {
					mListener.onDowndloadFailure(mOperation);
				}
			}

		}

	}

	public interface OnImageDownloadedListener {
		 int URL_FORMAT_ERROR = 1;
		 int CONN_TIME_OUT = 2;
		 int NO_NET = 0;
		 int  READ_TIME_OUT = 3;


		void onDowndloadFailure(int operation);

		void onImageloaded(Bitmap bitmap, ImageView imageView);
	}

}
