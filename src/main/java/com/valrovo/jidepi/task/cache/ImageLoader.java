/*
 * Reduces the imageloader package's ImageLoader to a single DisplayImage call. Each call installs
 * a listener on the wrapped loader that puts the loaded bitmap into the ImageView the loader hands
 * back, then starts loadImage.
 */
package com.valrovo.jidepi.task.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片加载：交给 imageloader.ImageLoader（内存、磁盘、网络三级缓存）
 */
public class ImageLoader {
	private com.valrovo.jidepi.imageloader.ImageLoader mLoader;

	public ImageLoader(Context context) {
		mLoader = com.valrovo.jidepi.imageloader.ImageLoader.getInstance(context);
	}

	public void DisplayImage(String url, ImageView imageView, boolean isGif) {
		mLoader.setOnImageDownloadListener(new com.valrovo.jidepi.imageloader.ImageLoader.OnImageDownloadedListener() {
			@Override
			public void onImageloaded(Bitmap bitmap, ImageView imageView) {
				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void onDowndloadFailure(int operation) {
			}
		});
		mLoader.loadImage(url, imageView, isGif);
	}
}
