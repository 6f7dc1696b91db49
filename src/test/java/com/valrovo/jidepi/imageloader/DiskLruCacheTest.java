/*
 * Checks size-bounded eviction in DiskLruCache with bitmaps of one size, and that the surviving
 * entries are found again by a new cache opened on the same directory.
 */
package com.valrovo.jidepi.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Bitmap picture(int width) {
		return Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void evictsTheLeastRecentlyUsedPastItsSizeAndKeepsTheRestAcrossOpens() throws Exception {
		File dir = folder.newFolder("cache");
		// An unlimited cache stores one 20 by 10 bitmap to learn its file size; that file is then
		// deleted so the directory starts empty.
		DiskLruCache probe = DiskLruCache.openCache(dir, Long.MAX_VALUE);
		probe.put("http://x/size.png", picture(20));
		long one = dir.listFiles()[0].length();
		dir.listFiles()[0].delete();

		// Two and a half files' worth holds two entries but not three. With a 1000-byte file the
		// limit is 2500, and a third entry would make 3000.
		DiskLruCache cache = DiskLruCache.openCache(dir, 2 * one + one / 2); // room for two
		cache.put("http://x/a.png", picture(20));
		cache.put("http://x/b.png", picture(20));
		assertNotNull(cache.get("http://x/a.png")); // a is now used more recently than b
		cache.put("http://x/c.png", picture(20));

		// Reading a left b as the least recently used entry, so b is the one evicted and two files
		// remain.
		assertNull(cache.get("http://x/b.png"));
		assertEquals(20, cache.get("http://x/a.png").getWidth());
		assertNotNull(cache.get("http://x/c.png"));
		assertEquals(2, dir.listFiles().length);

		DiskLruCache reopened = DiskLruCache.openCache(dir, 2 * one + one / 2);
		assertNotNull(reopened.get("http://x/a.png"));
		assertNull(reopened.get("http://x/b.png"));
	}
}
