/*
 * Robolectric tests of the home screen against the backend replacement that AppTest starts: the
 * comic feed's paging, failure and refresh, its return after recreation, the three places a cover
 * image can come from, the update offer through to the installer, and the back key. Each test
 * waits on visible state with waitFor rather than on fixed delays.
 */
package com.valrovo.jidepi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrovo.jidepi.activity.JianBoActivity;
import com.valrovo.jidepi.imageloader.ImageLoader;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.view.CustomListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The feed wraps its adapter with header and footer views; unwrapping gives positions that
	 * count only dates and comics.
	 */
	private static ListAdapter comics(CustomListView feed) {
		return ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Taps the footer's parent row, then waits until the row count matches and the footer shows
	 * its end text, which marks the load as finished.
	 */
	private static void loadMore(CustomListView feed, int expectedRows) {
		TextView footer = (TextView) feed.findViewById(R.id.load_more);
		((View) footer.getParent()).performClick();
		waitFor(expectedRows + " rows", () -> comics(feed).getCount() == expectedRows
				&& footer.getText().toString().equals(feed.getResources().getString(R.string.p2refresh_end_load_more)));
	}

	private static void pullDown(CustomListView feed) {
		// All events share one down time; each move's event time grows with its y, so the gesture
		// reads as one pull lasting 900 ms.
		long t = SystemClock.uptimeMillis();
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 5; y <= 800; y += 50) // a long pull down from the top of the list
			feed.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	@Test
	public void homeFeedGroupsByDateLoadsMoreToTheEndAndRefreshes() {
		MainActivity main = start();
		CustomListView feed = (CustomListView) main.findViewById(R.id.gv_grid);
		waitFor("page 1", () -> feed.getAdapter() instanceof HeaderViewListAdapter && comics(feed).getCount() > 0);
		ListAdapter comics = comics(feed);
		// Six rows: a date string, two comics, the next date, and more below it; dates are plain
		// strings, comics are MyInfoTime.
		assertEquals(6, comics.getCount());
		assertEquals("2015-07-05", comics.getItem(0));
		assertEquals("周末", ((MyInfoTime) comics.getItem(1)).getCartoon_name());
		assertEquals("最后的决战", ((MyInfoTime) comics.getItem(2)).getCartoon_name());
		assertEquals("2015-07-04", comics.getItem(3));
		// Tapping row 1, the first comic, must start the reader with that comic's info, whose id
		// is "12".
		comics.getView(1, null, feed).performClick();
		JianBoActivity comic = started(main, JianBoActivity.class);
		assertEquals("12", ((MyInfoTime) comic.getIntent().getSerializableExtra("cartonInfo")).getId());

		loadMore(feed, 12);
		assertEquals("2015-07-02", comics.getItem(9));
		// 12 rows after page 2 and 17 after page 3; a fourth request gets the server's end marker,
		// so the count stays 17.
		loadMore(feed, 17);
		loadMore(feed, 17); // the server's end marker: nothing more

		// A pull down reloads from page 1, replacing the feed rather than adding to it, so the
		// count returns to 6.
		pullDown(feed);
		waitFor("page 1 again", () -> comics(feed).getCount() == 6);
		assertEquals("周末", ((MyInfoTime) comics(feed).getItem(1)).getCartoon_name());
	}

	@Test
	public void aFailedFirstLoadComesWithAPullDownAndAFailedPageIsAskedForAgain() {
		// Two canned 500 replies make the first load fail; the spinner going away is the sign that
		// the app has given up.
		backend.reply("gettup", 2, 500, ""); // the request and its retry
		MainActivity main = start();
		CustomListView feed = (CustomListView) main.findViewById(R.id.gv_grid);
		waitFor("the failed load to stop loading", () -> main.findViewById(R.id.loading_iamg2).getVisibility() == View.GONE);
		pullDown(feed);
		waitFor("page 1", () -> feed.getAdapter() instanceof HeaderViewListAdapter && comics(feed).getCount() == 6);

		backend.reply("gettup", 2, 500, "");
		TextView footer = (TextView) feed.findViewById(R.id.load_more);
		((View) footer.getParent()).performClick();
		// replying reaching 0 shows both failing replies were used before the footer went back to
		// its end text.
		waitFor("the failed page", () -> backend.replying("gettup") == 0
				&& footer.getText().toString().equals(feed.getResources().getString(R.string.p2refresh_end_load_more)));
		loadMore(feed, 12);
		// After a failed page the next tap asks for the same page again, so row 7 is a comic from
		// page 2, not page 3.
		assertEquals("办公室日常", ((MyInfoTime) comics(feed).getItem(7)).getCartoon_name()); // page 2, not 3
	}

	@Test
	public void theFeedComesBackWhenTheScreenIsRecreated() {
		// recreate tears the activity down and builds a new one, which must load page 1 again by
		// itself.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		CustomListView feed = (CustomListView) main.findViewById(R.id.gv_grid);
		waitFor("page 1", () -> feed.getAdapter() instanceof HeaderViewListAdapter && comics(feed).getCount() == 6);
	}

	@Test
	public void coversComeFromMemoryThenDiskThenNetwork() {
		MainActivity main = start();
		// Two classes share the name: this loader displays covers, while the imageloader package's
		// class holds the static disk cache checked below.
		com.valrovo.jidepi.task.cache.ImageLoader display = new com.valrovo.jidepi.task.cache.ImageLoader(main);

		String cover = "http://api.comics.example/img/comic5.png";
		ImageView fromNetwork = new ImageView(main);
		display.DisplayImage(cover, fromNetwork, false);
		waitFor("the cover from the network", () -> fromNetwork.getDrawable() instanceof BitmapDrawable);
		assertNotNull("kept on disk", ImageLoader.sDiskLruCache.get(cover));

		ImageView fromMemory = new ImageView(main);
		display.DisplayImage(cover, fromMemory, false);
		// No waitFor here: a cover already in memory must be set before DisplayImage returns.
		assertTrue("at once from memory", fromMemory.getDrawable() instanceof BitmapDrawable);

		String notOnServer = "http://api.comics.example/gone/comic99.png";
		// This URL is not on the server, so the only source is the 8 by 6 bitmap put on disk; a
		// width of 8 proves it came from there.
		ImageLoader.sDiskLruCache.put(notOnServer, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		ImageView fromDisk = new ImageView(main);
		display.DisplayImage(notOnServer, fromDisk, false);
		waitFor("the picture from disk", () -> fromDisk.getDrawable() instanceof BitmapDrawable);
		assertEquals(8, ((BitmapDrawable) fromDisk.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void newerVersionOnServerOffersTheUpdateAndInstallsItWhenDownloaded() {
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Robolectric hands out ids from 0 and the app treats id 0 as no download, so using up 0
		// first lets the saved id show the download really started.
		downloads.enqueue(new DownloadManager.Request(Uri.parse("http://apk.download.example/other.apk"))); // Robolectric counts ids from 0
		start();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("比格漫画2.0：更快的阅读体验", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The id saved in the preferences appears only once the positive button has queued the
		// download.
		waitFor("the download", () -> new MySharedPreferences(app).lDownID() != 0);

		long id = new MySharedPreferences(app).lDownID();
		assertEquals("http://apk.download.example/temp_apk/jidepi.apk", shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

		// Finishing that download by its id must open the package installer on the downloaded
		// file.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("/jidepi.apk"));
	}

	@Test
	public void backKeyShowsTheMenuAndOtherKeysNeverCloseTheApp() {
		MainActivity main = start();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// The back key opens the sliding menu and leaves the activity running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertTrue(main.findViewById(R.id.lin_shouye).isShown());
		assertFalse(main.isFinishing());

		MainActivity other = start();
		// Pressed twice, since some apps close only on a second press in a row.
		for (int i = 0; i < 2; i++) { // other keys never close the app
			other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		}
		assertFalse(other.isFinishing());
	}
}
