/*
 * ListView with a pull-down header that calls onRefresh, and a footer that calls onLoadMore either
 * when scrolling stops at the bottom or on a tap. A negative top padding equal to the header's
 * measured height hides it. onTouchEvent reveals it as the finger drags and moves mHeadState
 * through PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING. Callers must end each cycle with
 * onRefreshComplete or onLoadMoreComplete. Until then no new pull is tracked while REFRESHING, and
 * no load starts while loading or refreshing.
 */
package com.valrovo.jidepi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrovo.jidepi.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的ListView
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {
	/** 下拉刷新的状态 */
	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	/** 加载更多的状态 */
	private final static int ENDINT_LOADING = 1;
	private final static int ENDINT_LOAD_DONE = 2;
	/** 手指拉动距离与头部下移距离的比例 */
	private final static int RATIO = 3;

	private View mHeadView;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	/**
	 * Natural height of the header, measured once. It is both the hidden offset and the pulled
	 * distance needed to reach RELEASE_TO_REFRESH.
	 */
	private int mHeadViewHeight;

	private View mEndRootView;
	private ProgressBar mEndLoadProgressBar;
	private TextView mEndLoadTipsTextView;

	/**
	 * True once a drag has begun with the header row visible; mStartY is then the reference point
	 * for measuring the pull.
	 */
	private boolean mIsRecored = false;
	private int mStartY;
	private int mHeadState = DONE;
	private int mEndState = ENDINT_LOAD_DONE;
	private boolean mCanRefresh = false;
	private boolean mCanLoadMore = false;
	private boolean mIsAutoLoadMore = true;
	/**
	 * Set by onScroll. mCount is the index of the last adapter row, header and footer included, so
	 * mLastItemIndex == mCount means the footer is on screen.
	 */
	private int mFirstItemIndex;
	private int mLastItemIndex;
	private int mCount;

	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeadView = inflater.inflate(R.layout.head, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// Measuring with UNSPECIFIED gives the header's natural height before the list has laid it
		// out.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadViewHeight = mHeadView.getMeasuredHeight();
		addHeaderView(mHeadView, null, false);
		// mHeadState starts as DONE, so this call hides the header at once.
		changeHeadViewByState();

		mEndRootView = inflater.inflate(R.layout.listfooter_more, null);
		mEndLoadProgressBar = (ProgressBar) mEndRootView.findViewById(R.id.pull_to_load_progress);
		mEndLoadTipsTextView = (TextView) mEndRootView.findViewById(R.id.load_more);
		mEndRootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap loads more even when auto loading is off, but only while loading is
				// enabled.
				if (mCanLoadMore) {
					loadMore();
				}
			}
		});
		addFooterView(mEndRootView);
		// mCanLoadMore starts false, so the footer stays hidden until setCanLoadMore(true).
		changeEndViewByState();

		// The list is its own scroll listener. A later setOnScrollListener call replaces it, and
		// the index fields would then stop updating.
		super.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
		mCount = totalItemCount - 1;
	}

	/** 滑动停在最底部时自动加载更多 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when scrolling has come to rest with the footer as the last visible row, and
		// loading is both enabled and automatic.
		if (mCanLoadMore && mIsAutoLoadMore && scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mCount) {
			loadMore();
		}
	}

	private void loadMore() {
		// Prevents duplicate onLoadMore calls; mEndState stays ENDINT_LOADING until
		// onLoadMoreComplete.
		if (mEndState == ENDINT_LOADING || mHeadState == REFRESHING)
			return;
		mEndState = ENDINT_LOADING;
		changeEndViewByState();
		if (mLoadMoreListener != null)
			mLoadMoreListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, touches skip the pull logic entirely and go straight to normal list
		// handling.
		if (mCanRefresh && mHeadState != REFRESHING) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only when the first visible position is 0, the header row.
				if (mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Also covers a drag that began lower down and scrolled up to the top, recording
				// the start point there.
				if (!mIsRecored && mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = y;
				}
				// Integer division by RATIO. With a 120 px header, a 240 px drag gives pulled 80,
				// so PULL_TO_REFRESH with padding -40. A 390 px drag gives pulled 130, so
				// RELEASE_TO_REFRESH with padding 10. A pulled value of 0 or less changes nothing.
				int pulled = (y - mStartY) / RATIO;
				if (mIsRecored && pulled > 0) {
					mHeadState = pulled >= mHeadViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					changeHeadViewByState();
					mHeadView.setPadding(0, pulled - mHeadViewHeight, 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a release past the threshold starts a refresh; a shorter pull hides the
				// header again.
				if (mHeadState == RELEASE_TO_REFRESH) {
					mHeadState = REFRESHING;
					changeHeadViewByState();
					if (mRefreshListener != null)
						mRefreshListener.onRefresh();
				} else if (mHeadState == PULL_TO_REFRESH) {
					mHeadState = DONE;
					changeHeadViewByState();
				}
				mIsRecored = false;
				break;
			}
		}
		// The event always reaches ListView, so ordinary scrolling keeps working during a pull.
		return super.onTouchEvent(event);
	}

	private void changeHeadViewByState() {
		switch (mHeadState) {
		case RELEASE_TO_REFRESH:
			mTipsTextView.setText(R.string.p2refresh_release_refresh);
			break;
		case PULL_TO_REFRESH:
			mTipsTextView.setText(R.string.p2refresh_pull_to_refresh);
			break;
		case REFRESHING:
			// Zero padding keeps the whole header in view while refreshing.
			mHeadView.setPadding(0, 0, 0, 0);
			mProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.setVisibility(View.GONE);
			mTipsTextView.setText(R.string.p2refresh_doing_head_refresh);
			break;
		case DONE:
			// The negative full-height padding pushes the header out of sight.
			mHeadView.setPadding(0, -mHeadViewHeight, 0, 0);
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mTipsTextView.setText(R.string.p2refresh_pull_to_refresh);
			break;
		}
	}

	private void changeEndViewByState() {
		// The footer is shown only while loading is enabled; the text then depends on the load
		// state and the auto mode.
		mEndRootView.setVisibility(mCanLoadMore ? View.VISIBLE : View.GONE);
		if (mEndState == ENDINT_LOADING) {
			mEndLoadProgressBar.setVisibility(View.VISIBLE);
			mEndLoadTipsTextView.setText(R.string.p2refresh_doing_end_refresh);
		} else {
			mEndLoadProgressBar.setVisibility(View.GONE);
			mEndLoadTipsTextView.setText(mIsAutoLoadMore ? R.string.p2refresh_end_load_more
					: R.string.p2refresh_end_click_load_more);
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setOnLoadListener(OnLoadMoreListener loadMoreListener) {
		mLoadMoreListener = loadMoreListener;
	}

	public void setCanRefresh(boolean canRefresh) {
		mCanRefresh = canRefresh;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		mCanLoadMore = canLoadMore;
		// Refreshes the footer at once so the new setting shows without waiting for a state
		// change.
		changeEndViewByState();
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mIsAutoLoadMore = autoLoadMore;
		changeEndViewByState();
	}

	/** 刷新完成，收起头部 */
	public void onRefreshComplete() {
		// Shows the refresh time as "yyyy-MM-dd HH:mm" before the DONE state hides the header.
		mHeadState = DONE;
		mLastUpdatedTextView.setText(getResources().getString(R.string.p2refresh_refresh_lasttime)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeadViewByState();
	}

	/** 加载更多完成，底部恢复 */
	public void onLoadMoreComplete() {
		// Returns the footer to its idle text and re-allows loadMore.
		mEndState = ENDINT_LOAD_DONE;
		changeEndViewByState();
	}
}
