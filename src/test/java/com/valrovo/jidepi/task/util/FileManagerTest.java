/*
 * Checks that starting Splash creates the save, head-portrait cache and groceries directories, and
 * that managerMyFiles keeps a save folder's files while the folder is within FileManager.saveTime
 * but empties it, leaving the directory, once it is older.
 */
package com.valrovo.jidepi.task.util;

import static org.junit.Assert.assertTrue;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.activity.Splash;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FileManagerTest extends AppTest {

	@Test
	public void splashMakesTheCacheFoldersAndAnOutdatedOneIsEmptied() throws Exception {
		new File(FileManager.getSaveFilePath()).delete();
		Robolectric.buildActivity(Splash.class).setup();
		File cache = new File(FileManager.getSaveFilePath());
		assertTrue(cache.isDirectory());
		assertTrue(new File(FileManager.getHeadPortraitCacheDirPath()).isDirectory());
		assertTrue(new File(FileManager.getGroceriesFilePath()).isDirectory());

		File recent = new File(cache, "share1.png");
		recent.createNewFile();
		FileManager.managerMyFiles();
		Thread.sleep(300);
		assertTrue("a folder within its keep time stays", recent.exists());

		// Backdating the folder's modification time by saveTime plus one minute places it just
		// past its keep time.
		cache.setLastModified(System.currentTimeMillis() - FileManager.saveTime - 60000);
		FileManager.managerMyFiles();
		waitFor("the outdated folder emptied", () -> !recent.exists());
		assertTrue(cache.isDirectory());
	}
}
