/*
 * Drives CustomListView with synthetic touches and scroll-state calls over a 40-row list to check
 * its pull-to-refresh header and load-more footer. Each listener fires only when its feature is
 * enabled, and at most once until the matching complete call. The header padding and footer text
 * show the state.
 */
package com.valrovo.jidepi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrovo.jidepi.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomListViewTest {
	private CustomListView list;
	/**
	 * Counts of listener calls, raised by the lambdas set in showList.
	 */
	private int refreshes, loads;

	@Before
	public void showList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new CustomListView(activity, null);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < 40; i++)
			rows.add("row " + i);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		activity.setContentView(list);
		list.setOnRefreshListener(() -> refreshes++);
		list.setOnLoadListener(() -> loads++);
		// Running the queued main-thread work lets the list lay out before any touch arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a down at y 5, moves every 20 px up to distance and an up at distance; pull(60) moves
	 * at y 5, 25 and 45.
	 */
	private void pull(int distance) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 5; y <= distance; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + distance + 1, MotionEvent.ACTION_UP, 50, distance, 0));
	}

	/**
	 * The header is the parent of head_contentLayout; a negative top padding means it is hidden,
	 * zero means it is fully shown.
	 */
	private View head() {
		return (View) list.findViewById(R.id.head_contentLayout).getParent();
	}

	private String footerText() {
		return ((TextView) list.findViewById(R.id.load_more)).getText().toString();
	}

	/**
	 * setSelection jumps without scrolling, so the idle scroll state is reported by hand, as a
	 * stopped fling would report it.
	 */
	private void scrollToEnd() {
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the fling stops
	}

	@Test
	public void pullPastTheHeaderRefreshesOnceUntilComplete() {
		pull(800);
		assertEquals(0, refreshes); // not allowed to refresh
		list.setCanRefresh(true);
		pull(60);
		assertEquals("a short pull springs back", 0, refreshes);
		assertTrue(head().getPaddingTop() < 0);

		pull(800);
		assertEquals(1, refreshes);
		assertEquals(0, head().getPaddingTop());
		pull(800);
		assertEquals("no second refresh while refreshing", 1, refreshes);

		// Completing hides the header and stamps the last-updated label.
		list.onRefreshComplete();
		assertTrue(head().getPaddingTop() < 0);
		assertTrue(((TextView) list.findViewById(R.id.head_lastUpdatedTextView)).getText().toString().startsWith("最近更新："));
		pull(800);
		assertEquals(2, refreshes);
	}

	@Test
	public void reachingTheEndLoadsMoreOnceUntilComplete() {
		list.setCanLoadMore(true);
		// At the top of the list an idle scroll state must not load.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("not at the end yet", 0, loads);

		scrollToEnd();
		assertEquals(1, loads);
		assertEquals("加载中...", footerText());
		scrollToEnd();
		assertEquals("no second load while loading", 1, loads);

		list.onLoadMoreComplete();
		assertEquals("更多", footerText());
		scrollToEnd();
		assertEquals(2, loads);
	}

	@Test
	public void withoutAutoLoadATapOnTheFooterLoadsMore() {
		View footer = (View) list.findViewById(R.id.load_more).getParent();
		list.setCanLoadMore(false);
		assertEquals(View.GONE, footer.getVisibility());
		footer.performClick();
		assertEquals(0, loads);

		list.setCanLoadMore(true);
		// With auto load off the footer offers a tap, and only the tap loads.
		list.setAutoLoadMore(false);
		assertEquals("点击加载更多", footerText());
		scrollToEnd();
		assertEquals(0, loads);
		footer.performClick();
		assertEquals(1, loads);
	}
}
