/*
 * Wraps a plain ListView in PullToRefreshBase and answers the base's "ready to pull" questions
 * from the list's scroll position. It also drives an optional in-list footer for loading at the
 * end of the list. createRefreshableView keeps the list and registers this object as its scroll
 * listener, so onScrollStateChanged can start a load when a scroll stops or flings with the last
 * row in view. The footer's state follows the base's loading flags: REFRESHING while a pull-up
 * load runs and RESET when it ends. NO_MORE_DATA is a lasting stop that hasMoreData also reads
 * back.
 */
package com.melvorio.app.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.ListView;

import com.melvorio.app.pullrefresh.ILoadingLayout.State;

/**
 * A pull-to-refresh ListView. The inner ListView ({@link #getRefreshableView()}) carries no header
 * rows, so item positions are data indexes. With {@link #setScrollLoadEnabled(boolean)} on, a
 * load-more footer row is added at the end and reaching it loads more.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements OnScrollListener {

	private ListView mListView;
	private FooterLoadingLayout mLoadMoreFooterLayout;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// The list is kept for the visibility checks and the footer. Registering this object as
		// the scroll listener is what lets onScrollStateChanged trigger loads, and a listener set
		// later on the list itself would replace it.
		mListView = listView;
		listView.setOnScrollListener(this);
		return listView;
	}

	/**
	 * Turns loading at the end of the list on or off. When on, the pull-up footer below the list
	 * is replaced by a footer row inside it.
	 */
	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		// A repeat call with the same value does nothing, so the base class is told only of real
		// changes.
		if (isScrollLoadEnabled() == scrollLoadEnabled) {
			return;
		}
		super.setScrollLoadEnabled(scrollLoadEnabled);

		if (scrollLoadEnabled) {
			// The footer is created and added once, and later toggles only show or hide it, so the
			// list never gets a second footer row. It is added as not selectable, so it takes no
			// item clicks.
			if (mLoadMoreFooterLayout == null) {
				mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());
				mListView.addFooterView(mLoadMoreFooterLayout, null, false);
			}
			mLoadMoreFooterLayout.show(true);
		} else if (mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.show(false);
		}
	}

	@Override
	protected void startLoading() {
		super.startLoading();
		// The footer shows its loading state only for a pull-up load with scroll loading on. A
		// pull-down refresh leaves the footer alone.
		if (isScrollLoadEnabled() && isPullLoading() && mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setState(State.REFRESHING);
		}
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		// NO_MORE_DATA survives the end of a load, so a last page reported through
		// setHasMoreData(false) is not turned back into the normal hint.
		if (mLoadMoreFooterLayout != null && mLoadMoreFooterLayout.getState() != State.NO_MORE_DATA) {
			mLoadMoreFooterLayout.setState(State.RESET);
		}
	}

	@Override
	public void setHasMoreData(boolean hasMoreData) {
		super.setHasMoreData(hasMoreData);
		if (mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setState(hasMoreData ? State.RESET : State.NO_MORE_DATA);
		}
	}

	@Override
	protected boolean hasMoreData() {
		// Once the footer says NO_MORE_DATA, this reports false whatever the base says, which
		// stops onScrollStateChanged from starting further loads.
		if (mLoadMoreFooterLayout != null && mLoadMoreFooterLayout.getState() == State.NO_MORE_DATA) {
			return false;
		}
		return super.hasMoreData();
	}

	@Override
	protected boolean isReadyForPullUp() {
		return isLastItemVisible();
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isFirstItemVisible();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads start on IDLE or FLING but not during a touch scroll. FLING lets a load begin
		// while the list is still coasting toward its end.
		if (isScrollLoadEnabled() && hasMoreData()) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					|| scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				if (isReadyForPullUp()) {
					startLoading();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	private boolean isFirstItemVisible() {
		final Adapter adapter = mListView.getAdapter();
		// A list with no adapter or no items counts as being both at the top and at the end, so
		// either pull can start.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (mListView.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = mListView.getChildAt(0);
		// The list is at the top when position 0 is the first visible row and its top is at or
		// below the top padding. A missing child, before layout, also counts as at the top.
		return first == null || first.getTop() >= mListView.getPaddingTop();
	}

	private boolean isLastItemVisible() {
		final Adapter adapter = mListView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// The count comes from the adapter the list reports, so once the footer row is added it
		// includes that row. For example, 20 data rows plus the footer give lastItemPosition 20.
		final int lastItemPosition = adapter.getCount() - 1;
		final int lastVisiblePosition = mListView.getLastVisiblePosition();
		if (lastVisiblePosition < lastItemPosition) {
			return false;
		}
		// This turns an adapter position into a child index, clamped to the last child. For
		// example, first visible 12 and last visible 20 give child 8.
		final int childIndex = lastVisiblePosition - mListView.getFirstVisiblePosition();
		final View lastVisibleChild = mListView.getChildAt(Math.min(childIndex,
				mListView.getChildCount() - 1));
		// The last row counts as fully in view when its bottom is no lower than the list height
		// minus the bottom padding.
		return lastVisibleChild == null
				|| lastVisibleChild.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
	}
}
