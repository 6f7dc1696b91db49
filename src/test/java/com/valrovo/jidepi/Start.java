/*
 * Walks through the app's opening as a new user on a launched device: Splash, each guide page, the
 * guide's button, then the home feed once its first cover has loaded. At each screen show lays out
 * the window, prints the visible texts and writes a PNG numbered in visiting order. The counter
 * screens ties the steps together: the final check expects five screens, so Splash and the home
 * feed plus exactly three guide pages.
 */
package com.valrovo.jidepi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.jidepi.activity.Splash;
import com.valrovo.jidepi.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app launched the way Android would, as a first-time user goes through it:
 * Splash, the guide to its last page and its button, then the home feed. Prints the texts of each
 * screen it reaches and writes a PNG of each to target/screens/. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
	private int screens = 0;

	@Test
	public void start() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		show(splash);
		// Splash starts the next screen on its own; peeking leaves the intent in place for started
		// to take.
		waitFor("Splash to open the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);

		WelcomeActivity welcome = started(splash, WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			// A condition that is always true makes waitFor idle the main looper once, so the page
			// change is applied before capture.
			waitFor("guide page " + page, () -> true);
			show(welcome);
		}
		welcome.findViewById(R.id.btn).performClick();

		MainActivity main = started(welcome, MainActivity.class);
		ListView feed = (ListView) main.findViewById(R.id.gv_grid);
		// Waits for more than two rows so that child 2, whose cover is checked next, exists.
		waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 2);
		waitFor("its first cover", () -> ((ImageView) feed.getChildAt(2).findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
		show(main);
		assertTrue(screens == 5);
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measures and lays out at the window's current size with EXACTLY, so drawing uses
		// up-to-date positions.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		// Numbered with two digits, as in "01-Splash", so the PNG files sort in visiting order.
		String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + name + ":" + texts);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// Returns on INVISIBLE as well as GONE, so texts inside a hidden group are skipped along
		// with it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
