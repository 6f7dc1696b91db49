/*
 * Pages through the three-screen guide, checking that the dot row marks the current page and that
 * the start button appears only on the last page, where it opens home and closes the guide.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTest {

	/**
	 * Reads which drawable resource dot i was created from.
	 */
	private static int dot(LinearLayout dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void guideDotsFollowThePagesAndTheLastPageButtonOpensHome() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.ll);
		View btn = welcome.findViewById(R.id.btn);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		// The current page's dot uses splash_point1 and the other dots use splash_point2.
		assertEquals(R.drawable.splash_point1, dot(dots, 0));
		assertEquals(View.GONE, btn.getVisibility());

		pager.setCurrentItem(1);
		assertEquals(R.drawable.splash_point2, dot(dots, 0));
		assertEquals(R.drawable.splash_point1, dot(dots, 1));
		assertEquals(View.GONE, btn.getVisibility());

		pager.setCurrentItem(2);
		assertEquals(R.drawable.splash_point1, dot(dots, 2));
		assertEquals(View.VISIBLE, btn.getVisibility());
		btn.performClick();
		started(welcome, MainActivity.class);
		assertTrue(welcome.isFinishing());
	}
}
