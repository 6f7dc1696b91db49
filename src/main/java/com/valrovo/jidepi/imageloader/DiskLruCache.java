/*
 * Keeps decoded bitmaps as PNG files in one directory, capped at a byte total, dropping the least
 * recently used files first. Names come from createFileName, and the map, in access order, mirrors
 * the files on disk with their summed length in mCacheByteSize. On opening, existing cache files
 * are loaded oldest first by modification time, and get stamps a file with the current time, so
 * use order survives a restart. Every put ends with flushCache, which removes from the map's head
 * until the total fits.
 */
package com.valrovo.jidepi.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrovo.jidepi.tool.PrintTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图片的磁盘缓存，超出大小时删除最久没用的
 */
public class DiskLruCache {
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long mMaxCacheByteSize;
	private long mCacheByteSize = 0;
	/**
	 * The true flag orders entries by access, so each get or put moves its entry to the end and
	 * iteration starts at the least recently used one.
	 */
	private final Map<String, File> mLinkedHashMap = new LinkedHashMap<String, File>(32, 0.75f, true);

	/**
	 * Returns null when the directory cannot be created or written, so callers must check before
	 * use.
	 */
	public static DiskLruCache openCache(File cacheDir, long maxByteSize) {
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		if (cacheDir.isDirectory() && cacheDir.canWrite())
			return new DiskLruCache(cacheDir, maxByteSize);
		return null;
	}

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
		// 已有的缓存文件按修改时间排进队列
		File[] files = cacheDir.listFiles();
		// Sorting oldest first before inserting makes the map's head the file touched longest ago,
		// which flushCache deletes first.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File file : files) {
			// Only files with the prefix are counted and can be evicted; other files in the
			// directory are left alone.
			if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
				mLinkedHashMap.put(file.getName(), file);
				mCacheByteSize += file.length();
			}
		}
	}

	public synchronized Bitmap get(String url) {
		File file = mLinkedHashMap.get(createFileName(url));
		if (file == null)
			return null;
		// Moving the modification time forward keeps this file late in the order the next time the
		// cache is opened.
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public synchronized void put(String url, Bitmap bitmap) {
		String name = createFileName(url);
		File file = new File(mCacheDir, name);
		// The old size is read before the file is overwritten below, so the total drops by the old
		// length and then rises by the new one.
		if (mLinkedHashMap.remove(name) != null)
			mCacheByteSize -= file.length();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			PrintTool.Log_i("DiskLruCache", "写入失败:" + e.toString());
			// On a failed write the entry stays out of the map, so a file left half written is
			// never returned by get or counted in the total.
			return;
		}
		mLinkedHashMap.put(name, file);
		mCacheByteSize += file.length();
		flushCache();
	}

	/** 超出大小，从最久没用的开始删除 */
	private void flushCache() {
		Iterator<Map.Entry<String, File>> it = mLinkedHashMap.entrySet().iterator();
		// With a limit of 100 bytes holding files of 40 and 40, putting 30 makes 110, so the
		// oldest 40 goes and 70 remains; one file larger than the limit is removed too, as the
		// loop runs until the total fits or the map is empty.
		while (mCacheByteSize > mMaxCacheByteSize && it.hasNext()) {
			File file = it.next().getValue();
			mCacheByteSize -= file.length();
			file.delete();
			it.remove();
		}
	}

	private static String createFileName(String url) {
		// The hex hash joined with the URL's length: "abc" hashes to 96354, so it becomes
		// "cache_17862_3".
		return CACHE_FILENAME_PREFIX + Integer.toHexString(url.hashCode()) + "_" + url.length();
	}
}
