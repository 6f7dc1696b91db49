/*
 * Keeps recently used bitmaps in two tiers held by the single instance. The first is a strong
 * LruCache limited to 8 MiB of pixel bytes. Behind it sit soft references to bitmaps the LruCache
 * drops, capped at the 16 most recently used. Lookups try the strong tier and then the soft one,
 * and a cleared soft reference reads as a miss.
 */
package com.valrovo.jidepi.imageloader;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.valrovo.jidepi.tool.PrintTool;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruMemoryCache {
	private static final int SOFT_CACHE_CAPACITY = 16;

	private int mCacheSize = 8 * 1024 * 1024;
	/**
	 * Access order (third argument true) makes get move an entry to the end, so the 17th entry
	 * pushes out the least recently touched one.
	 */
	private static LinkedHashMap<String, SoftReference<Bitmap>> softMemoryCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			SOFT_CACHE_CAPACITY, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
			return size() > SOFT_CACHE_CAPACITY; // 软引用也只留最近用的几个
		}
	};

	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			mCacheSize) {
		@Override
		/**
		 * 计算出每个图片的大小
		 */
		protected int sizeOf(String key, Bitmap value) {
			// Bytes per row times rows; a 100x100 ARGB_8888 bitmap counts 400 * 100 = 40,000 of
			// the 8,388,608-byte budget.
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		/**
		 * 当从内存中移出后，则将其加入软引用队列
		 */
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			softMemoryCache.put(key, new SoftReference<Bitmap>(oldValue));
		}
	};
	private static LruMemoryCache instance = null;

	public static synchronized LruMemoryCache getInstance() {
		if (instance == null) {
			instance = new LruMemoryCache();
		}
		return instance;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Skips the put when either tier already holds the key.
		if (getBitmapFromMemCache(key) == null) {
			if (bitmap != null) {
				synchronized (mMemoryCache) {
					mMemoryCache.put(key, bitmap);
				}
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		Bitmap bitmap = null;
		synchronized (mMemoryCache) {
			bitmap = mMemoryCache.get(key);
			if (bitmap == null) {
				synchronized (softMemoryCache) {
					// 如果软引用容器里包含对应的key值
					SoftReference<Bitmap> bitmapReference = softMemoryCache
							.get(key);
					if (bitmapReference != null) {
						bitmap = bitmapReference.get();
					} else {
						softMemoryCache.remove(key);
					}
				}
			}
		}
		return bitmap;
	}

	private static final String TAG = "LruMemoryCache";
	private void log(String string) {
		PrintTool.Log_i("tag1-" + TAG, string);
	}
}
