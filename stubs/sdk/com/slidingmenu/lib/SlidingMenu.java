/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves.
 * A small working replacement with the members MainActivity calls: the menu (behind view)
 * lies under the content (above view); showMenu() shows it and slides the content aside,
 * leaving the behind offset of the content in sight; toggle() shows or hides it.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset = 0;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		mBehind.setPadding(0, 0, mBehindOffset, 0);
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(Math.max(getWidth() - mBehindOffset, 0));
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		if (isMenuShowing()) {
			mBehind.setVisibility(View.GONE);
			mAbove.setTranslationX(0);
		} else {
			showMenu();
		}
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
	}

	// Touch gestures, the shadow and the fade are drawing details that this stand-in leaves out.
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidth(int width) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}
}
