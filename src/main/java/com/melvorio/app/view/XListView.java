/*
 * onTouchEvent tracks the raw finger position. Once a move goes past the touch slop, it becomes
 * header height at the top or footer bottom margin at the end, and the list's own handling of the
 * gesture is cancelled. On release it decides whether to refresh or load, then animates the header
 * or footer back through a Scroller stepped by mScrollBackRunnable. onScroll records the item
 * count that isLastRowVisible needs. An outside scroll listener is chained behind this one and
 * does not replace it.
 */
package com.melvorio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * A ListView with a pull-down-to-refresh header and a load-more footer.
 * <p>
 * The refresh header is added in the constructor, so it is always the first header row: callers
 * that add their own headers see their data start one row later (position 0 is this header, which
 * is not selectable). Pulling the list down past the header's content height and releasing calls
 * {@link IXListViewListener#onRefresh()}; {@link #stopRefresh()} hides the header again.
 * <p>
 * The footer is added the first time an adapter is set and is shown only while
 * {@link #setPullLoadEnable(boolean)} is on. Tapping it, pulling up past the end, or scrolling a
 * list that overflows the screen to its end calls {@link IXListViewListener#onLoadMore()};
 * {@link #stopLoadMore()} ends the loading state. A refresh and a load-more never run at once.
 */
public class XListView extends ListView implements OnScrollListener {

	/** Implemented by the screen that owns the list. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * These tell which view mScrollBackRunnable animates, and startScrollBack sets the choice.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	/**
	 * The length of the scroll-back animation in milliseconds.
	 */
	private static final int SCROLL_DURATION = 400;
	/** Pull-up distance in dp beyond which releasing loads more. */
	private static final int PULL_LOAD_MORE_DELTA_DP = 50;
	/** Finger travel is divided by this, so the header follows with some resistance. */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means no gesture is in progress, and onTouchEvent then takes its starting point from the
	 * first event it sees.
	 */
	private float mLastY = -1;
	/**
	 * The point where the current gesture went down, used only for the touch-slop test.
	 */
	private float mDownY;
	/**
	 * True from the first move that pulls the header or footer until the gesture ends.
	 */
	private boolean mPulling;
	private int mTouchSlop;
	private Scroller mScroller;
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	private View mHeaderViewContent;
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Guards the one-time addFooterView in setAdapter.
	 */
	private boolean mIsFooterReady = false;
	private int mPullLoadMoreDelta;

	/**
	 * The item count from the last onScroll, including the header and footer rows. It is 0 until
	 * the first callback.
	 */
	private int mTotalItemCount;
	private int mScrollBack;

	/** Moves the header or footer back, one animation frame at a time. */
	private final Runnable mScrollBackRunnable = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset returns false once the animation is over, which ends the chain
			// of reposts.
			if (mScroller.computeScrollOffset()) {
				if (mScrollBack == SCROLLBACK_HEADER) {
					mHeaderView.setVisiableHeight(mScroller.getCurrY());
				} else {
					mFooterView.setBottomMargin(mScroller.getCurrY());
				}
				postOnAnimation(this);
			}
		}
	};

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The list registers itself through super. The overridden setOnScrollListener only stores
		// an outside listener, so it cannot displace this one.
		super.setOnScrollListener(this);
		// For example, at density 2.0 this is 50 × 2 + 0.5 = 100.5, cast to 100 px.
		mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA_DP
				* context.getResources().getDisplayMetrics().density + 0.5f);

		mHeaderView = new XListViewHeader(context);
		mHeaderViewContent = mHeaderView.getContentView();
		// Not selectable: a tap on the (usually collapsed) header reaches no item click listener.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new XListViewFooter(context);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer starts hidden and not clickable, and callers turn it on themselves.
		setPullLoadEnable(false);

		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The content height is unknown until layout. The listener stays
						// registered until it sees a positive height, then removes itself.
						int h = mHeaderViewContent.getHeight();
						if (h > 0) {
							mHeaderViewHeight = h;
							mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the first adapter, so it follows any footer added
		// earlier.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/** Turns the load-more footer on (shown, tappable) or off (collapsed). */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Toggling also clears a running load flag, so a later stopLoadMore has nothing to end.
		mPullLoading = false;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setClickable(false);
		} else {
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setClickable(true);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** Text shown under the header hint, e.g. the time of the last refresh. */
	public void setRefreshTime(String time) {
		mHeaderView.setTime(time);
	}

	/** Ends a refresh: the header slides away. */
	public void stopRefresh() {
		// It acts only during a refresh, so calling it twice or with no refresh changes nothing.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			resetHeaderHeight();
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
		}
	}

	/** Ends a load-more: the footer shows its hint again. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	private int getHeaderHeight() {
		// It prefers the height recorded after layout. Before that it reads the current height or
		// measures the content unconstrained. A result of 0 is not kept, so the next call tries
		// again.
		if (mHeaderViewHeight <= 0) {
			int h = mHeaderViewContent.getHeight();
			if (h <= 0) {
				mHeaderViewContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				h = mHeaderViewContent.getMeasuredHeight();
			}
			mHeaderViewHeight = h;
		}
		return mHeaderViewHeight;
	}

	private void updateHeaderHeight(float delta) {
		// The header grows by the damped finger move. For example, with a 60 px header, a visible
		// height of 50 plus a delta of 20 gives 70, which shows READY.
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			if (mHeaderView.getVisiableHeight() > getHeaderHeight()) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisiableHeight();
		if (height == 0)
			return;
		// While refreshing, a header pulled less than its full height stays where it is.
		if (mPullRefreshing && height <= getHeaderHeight()) {
			return;
		}
		// For example, during a refresh a header pulled to 150 with 60 px of content scrolls back
		// by -90 to 60. When not refreshing it scrolls back to 0.
		int finalHeight = 0;
		if (mPullRefreshing && height > getHeaderHeight()) {
			finalHeight = getHeaderHeight();
		}
		startScrollBack(SCROLLBACK_HEADER, height, finalHeight - height);
	}

	private void updateFooterHeight(float delta) {
		// The bottom margin grows as the finger moves up, and READY shows once it passes
		// mPullLoadMoreDelta.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			if (height > mPullLoadMoreDelta) {
				mFooterView.setState(XListViewFooter.STATE_READY);
			} else {
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		// A footer at rest, with a margin of 0 or less, needs no animation.
		if (bottomMargin > 0) {
			startScrollBack(SCROLLBACK_FOOTER, bottomMargin, -bottomMargin);
		}
	}

	private void startScrollBack(int which, int from, int delta) {
		mScrollBack = which;
		// Only the y axis is used, and from and delta are heights, not scroll offsets.
		mScroller.startScroll(0, from, 0, delta, SCROLL_DURATION);
		// Any queued step is dropped first, so two chains never step the same Scroller.
		removeCallbacks(mScrollBackRunnable);
		postOnAnimation(mScrollBackRunnable);
	}

	private void startRefresh() {
		// A refresh and a load-more exclude each other, so a refresh asked for during a load is
		// ignored.
		if (mPullRefreshing || mPullLoading)
			return;
		mPullRefreshing = true;
		mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// A tap, a pull and a scroll to the end all come through here, so these checks hold for
		// every trigger.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing)
			return;
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private boolean isLastRowVisible() {
		// This uses the adapter position, so with the footer added the last row is the footer
		// itself.
		return mTotalItemCount > 0 && getLastVisiblePosition() == mTotalItemCount - 1;
	}

	/** True when the rows do not all fit, i.e. the list really scrolled to reach its end. */
	private boolean isOverflowing() {
		if (getFirstVisiblePosition() > 0)
			return true;
		View first = getChildAt(0);
		// A first row partly above the top padding means the list has scrolled.
		return first != null && first.getTop() < getPaddingTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When no DOWN was seen for this gesture, the first event seen becomes the starting point.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mDownY = mLastY;
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Small moves stay with the list, so a slightly moving tap is still a tap.
			if (!mPulling && Math.abs(ev.getRawY() - mDownY) <= mTouchSlop) {
				break;
			}
			// At the top, the header takes the move when it is already open or the finger moves
			// down. Dividing by OFFSET_RADIO means 90 px of finger travel opens the header by 50
			// px.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
				startPulling(ev);
				return true;
			} else if (mEnablePullLoad && isLastRowVisible()
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
				startPulling(ev);
				return true;
			}
			// Once pulling has started, moves outside both zones are still kept from the list.
			if (mPulling) {
				return true;
			}
			break;
		// UP, CANCEL and every other action end the gesture.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A release past the full header height starts a refresh. resetHeaderHeight then
				// either holds the header open at its content height or closes it.
				if (mEnablePullRefresh && mHeaderView.getVisiableHeight() > getHeaderHeight()) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (isLastRowVisible()) {
				// For example, with a 100 px threshold, a margin of 120 at release starts a load.
				// The footer scrolls back to 0 either way.
				if (mEnablePullLoad && mFooterView.getBottomMargin() > mPullLoadMoreDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			// A pulled gesture is not passed on, because the list's own handling was cancelled
			// when the pull began.
			if (mPulling) {
				mPulling = false;
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** From the first pulling move on, the gesture is the header's or footer's, not the list's. */
	private void startPulling(MotionEvent ev) {
		if (!mPulling) {
			mPulling = true;
			// A copy of the event with ACTION_CANCEL ends the list's pressed state, scrolling and
			// item click for this gesture. The copy is recycled straight after.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// This needs overflow because a short list always shows its last row and would otherwise
		// load every time a scroll stops.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && isLastRowVisible()
				&& isOverflowing()) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// The count is recorded before forwarding, so isLastRowVisible always sees the current
		// value.
		mTotalItemCount = totalItemCount;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
