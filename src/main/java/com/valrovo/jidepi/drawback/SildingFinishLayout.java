/*
 * Lets a rightward drag on a chosen child view move this whole layout, and reports onSildingFinish
 * when the drag is released far enough. setTouchView installs the layout as that child's touch
 * listener. onTouch records the down point, starts a drag once the finger has moved right past the
 * touch slop while staying within the slop vertically, and scrolls the layout along with the
 * finger.
 */
package com.valrovo.jidepi.drawback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * 向右滑动关闭页面的布局：在触摸的View上右滑超过一半宽度就结束，否则弹回
 */
public class SildingFinishLayout extends RelativeLayout implements View.OnTouchListener {
	private OnSildingFinishListener onSildingFinishListener;
	private int mTouchSlop;
	private int downX;
	private int downY;
	private boolean isSilding;

	public interface OnSildingFinishListener {
		void onSildingFinish();
	}

	public SildingFinishLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSildingFinishListener(OnSildingFinishListener onSildingFinishListener) {
		this.onSildingFinishListener = onSildingFinishListener;
	}

	/** 设置触摸的View，canSilding为false时不能滑动关闭 */
	public void setTouchView(View touchView, boolean canSilding) {
		touchView.setOnTouchListener(canSilding ? this : null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Computed before the switch. On ACTION_DOWN it still uses the previous downX, but the
		// value is not used there.
		int moveX = (int) event.getRawX() - downX;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getRawX();
			downY = (int) event.getRawY();
			isSilding = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once set, isSilding stays true until the finger lifts, so later vertical wobble does
			// not cancel the drag.
			if (moveX > mTouchSlop && Math.abs((int) event.getRawY() - downY) < mTouchSlop)
				isSilding = true;
			if (isSilding && moveX >= 0) {
				// A negative scroll shifts the layout's contents right by moveX pixels, following
				// the finger.
				scrollTo(-moveX, 0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isSilding) {
				isSilding = false;
				scrollTo(0, 0);
				// The layout always snaps back to 0 first. For a width of 1080 the listener fires
				// only when moveX is 540 or more at release.
				if (moveX >= getWidth() / 2 && onSildingFinishListener != null)
					onSildingFinishListener.onSildingFinish();
				return true;
			}
			break;
		}
		// Returning false lets the touched view handle any gesture that never became a drag in its
		// usual way.
		return false;
	}
}
