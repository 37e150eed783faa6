/*
 * Turns vertical drags at an edge of the wrapped view into scrolls of this container, and turns
 * releases into refresh or load callbacks. onInterceptTouchEvent uses wantsPull to decide when to
 * take a drag from T. onTouchEvent then feeds each move, divided by OFFSET_RADIO, to
 * pullHeaderLayout or pullFooterLayout, which scroll the container and set the header or footer
 * state. On release an armed state starts the callback, and a reset method animates to the resting
 * or refreshing offset through mScroller and mSmoothScroll. A negative scrollY means the header is
 * showing; a positive one means the footer is.
 */
package com.melvorio.app.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.melvorio.app.pullrefresh.ILoadingLayout.State;

/**
 * A vertical container that wraps a scrollable view T between a pull-down header and a pull-up
 * footer. The header and footer sit just outside the visible area (negative padding); pulling
 * scrolls this container to reveal them.
 * <p>
 * Pulling down at the top of T past the header's height and releasing calls
 * {@link OnRefreshListener#onPullDownToRefresh}; the header stays visible until
 * {@link #onPullDownRefreshComplete()}. With {@link #setPullLoadEnabled(boolean)} on, pulling up
 * at the bottom past the footer's height and releasing calls
 * {@link OnRefreshListener#onPullUpToRefresh}, until {@link #onPullUpRefreshComplete()}.
 * A pull-down refresh and a pull-up load never run at the same time.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Told when the user asks for a refresh (pull down) or for more (pull up). */
	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	private static final int SCROLL_DURATION = 250;
	/** Finger travel is divided by this, so the header follows with resistance. */
	private static final float OFFSET_RADIO = 2.5f;

	/**
	 * The last Y used for deltaY. It is set on ACTION_DOWN and moved forward as moves are
	 * consumed, so deltas are per step, not measured from the gesture start.
	 */
	private float mLastMotionY = -1;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	/**
	 * Set once a drag is claimed as a pull. While it is true, every later event is intercepted
	 * without checking again; ACTION_UP and ACTION_CANCEL clear it.
	 */
	private boolean mIsHandledTouchEvent = false;
	private int mTouchSlop;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	/**
	 * The measured heights of the header and footer, stored by onMeasure and used as the negative
	 * top and bottom padding. They are also the fallback arming heights.
	 */
	private int mHeaderHeight;
	private int mFooterHeight;
	private State mPullDownState = State.NONE;
	private State mPullUpState = State.NONE;
	private T mRefreshableView;
	private FrameLayout mRefreshableViewWrapper;
	private Scroller mScroller;

	/** Moves this view to the scroller's position, one animation frame at a time. */
	private final Runnable mSmoothScroll = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset returns false once the animation is done, so the runnable stops
			// reposting itself; until then it steps once per frame.
			if (mScroller.computeScrollOffset()) {
				scrollTo(0, mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context, new DecelerateInterpolator());

		mHeaderLayout = new HeaderLoadingLayout(context);
		mFooterLayout = new FooterLoadingLayout(context);
		// Called from init, which runs inside the constructor, so a subclass's own fields are not
		// yet initialized when this runs.
		mRefreshableView = createRefreshableView(context, attrs);
		if (mRefreshableView == null) {
			throw new NullPointerException("Refreshable view can not be null.");
		}

		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Child order matters for the negative padding: the header goes first at index 0, then T's
		// wrapper, then the footer last.
		addView(mHeaderLayout, 0, wrap);
		// onMeasure overwrites this height of 10 with this view's own height whenever that height
		// is positive and different.
		addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 10));
		addView(mFooterLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The header and footer hang outside the visible area: the wrapper of T gets exactly this
		// view's height, and negative padding pushes the header above the top and the footer
		// below the bottom.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The header and footer are measured with an UNSPECIFIED height so they report their
		// natural size, which then sets the padding.
		int widthSpec = getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeaderLayout.measure(widthSpec, unspecified);
		mFooterLayout.measure(widthSpec, unspecified);
		int headerHeight = mHeaderLayout.getMeasuredHeight();
		int footerHeight = mFooterLayout.getMeasuredHeight();
		// Padding is set only when a height or the current padding differs. For example, a header
		// measuring 180 px gives a top padding of -180, so at scrollY 0 it lies just above the top
		// edge.
		if (headerHeight != mHeaderHeight || footerHeight != mFooterHeight
				|| getPaddingTop() != -headerHeight || getPaddingBottom() != -footerHeight) {
			mHeaderHeight = headerHeight;
			mFooterHeight = footerHeight;
			setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), -footerHeight);
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRefreshableViewWrapper
				.getLayoutParams();
		// lp.height is changed in place, and super.onMeasure reads it in the same pass, so T's
		// wrapper is exactly as tall as this view. A height of 0 leaves the wrapper's height as it
		// was.
		if (height > 0 && lp.height != height) {
			lp.height = height;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Pull-down height that arms a refresh: the header's content height. */
	private int headerPullHeight() {
		// Prefers the layout's content height; a value of 0 or less falls back to the full
		// measured height.
		int h = mHeaderLayout.getContentSize();
		return h > 0 ? h : mHeaderHeight;
	}

	private int footerPullHeight() {
		int h = mFooterLayout.getContentSize();
		return h > 0 ? h : mFooterHeight;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// UP and CANCEL are never intercepted here; they only clear the claim flag, and the child
		// keeps them.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsHandledTouchEvent = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
			break;

		case MotionEvent.ACTION_MOVE:
			final float deltaY = event.getY() - mLastMotionY;
			// Once the header or footer shows, any move belongs to the pull.
			if (Math.abs(deltaY) > mTouchSlop || getScrollY() != 0) {
				// mLastMotionY moves only once the drag passes the slop or the view is already
				// scrolled, so a slow drag accumulates. For example, with a slop of 24 px, three
				// 10 px moves cross it on the third.
				mLastMotionY = event.getY();
				mIsHandledTouchEvent = wantsPull(deltaY);
			}
			break;

		default:
			break;
		}
		return mIsHandledTouchEvent;
	}

	/** Whether a drag of deltaY (down is positive) should move the header or footer. */
	private boolean wantsPull(float deltaY) {
		// Checks run in this order. A showing header claims any move; a showing footer claims
		// moves only when pull-load is on. At rest, the direction and T's edge decide, and the
		// ±0.5 px band keeps a near-zero delta from claiming.
		int scrollY = getScrollY();
		if (scrollY < 0) {
			return true;
		}
		if (scrollY > 0) {
			return isPullLoadEnabled();
		}
		if (deltaY > 0.5f) {
			return isReadyForPullDown();
		}
		if (deltaY < -0.5f) {
			return isPullLoadEnabled() && isReadyForPullUp();
		}
		return false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			mIsHandledTouchEvent = false;
			// Taking the gesture here lets a pull start even when T did not want the touch.
			return true;

		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getY() - mLastMotionY;
			mLastMotionY = ev.getY();
			if (wantsPull(deltaY)) {
				// Routes by the current offset. If the header is already out, or the view is at
				// rest and the drag goes down, the move goes to the header. Every other move goes
				// to the footer, including a downward drag while the footer shows, which lets the
				// footer close.
				if (getScrollY() < 0 || (getScrollY() == 0 && deltaY > 0)) {
					pullHeaderLayout(deltaY / OFFSET_RADIO);
				} else {
					pullFooterLayout(deltaY / OFFSET_RADIO);
				}
				mIsHandledTouchEvent = true;
			}
			// Returns true for moves even when not pulling, so this view keeps the gesture it took
			// on ACTION_DOWN.
			return true;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsHandledTouchEvent = false;
			// The header side is checked first. An armed RELEASE_TO_REFRESH starts the refresh
			// before the reset, so resetHeaderLayout sees REFRESHING and parks the header instead
			// of hiding it.
			if (getScrollY() < 0 || mPullDownState == State.PULL_TO_REFRESH
					|| mPullDownState == State.RELEASE_TO_REFRESH) {
				if (mPullDownState == State.RELEASE_TO_REFRESH) {
					startRefreshing();
				}
				resetHeaderLayout();
			} else if (getScrollY() > 0 || mPullUpState == State.PULL_TO_REFRESH
					|| mPullUpState == State.RELEASE_TO_REFRESH) {
				// The footer side works the same way: startLoading runs first, so
				// resetFooterLayout keeps the footer out while loading.
				if (mPullUpState == State.RELEASE_TO_REFRESH) {
					startLoading();
				}
				resetFooterLayout();
			}
			return true;

		default:
			return false;
		}
	}

	/** Turns pulling up at the end of the list to load more on or off. */
	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/** Turns loading more when the list is scrolled to its end on or off. */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isPullLoadEnabled() {
		return mPullLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	/** Ends a pull-down refresh: the header slides away. */
	public void onPullDownRefreshComplete() {
		// Has no effect unless a pull-down refresh is running, so a second call, or a call during
		// a load, changes nothing.
		if (isPullRefreshing()) {
			mPullDownState = State.RESET;
			mHeaderLayout.setState(State.RESET);
			resetHeaderLayout();
		}
	}

	/** Ends a pull-up load: the footer slides away. */
	public void onPullUpRefreshComplete() {
		if (isPullLoading()) {
			mPullUpState = State.RESET;
			// Leaves NO_MORE_DATA in place, so a setHasMoreData(false) made during the load still
			// shows after the load ends.
			if (mFooterLayout.getState() != State.NO_MORE_DATA) {
				mFooterLayout.setState(State.RESET);
			}
			resetFooterLayout();
		}
	}

	/** The wrapped scrollable view. */
	public T getRefreshableView() {
		return mRefreshableView;
	}

	/** Text of the header's "last updated" line. */
	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when T is scrolled to its top, so a downward drag pulls the header. */
	protected abstract boolean isReadyForPullDown();

	/** True when T is scrolled to its end, so an upward drag pulls the footer. */
	protected abstract boolean isReadyForPullUp();

	protected boolean isPullRefreshing() {
		return mPullDownState == State.REFRESHING;
	}

	protected boolean isPullLoading() {
		return mPullUpState == State.REFRESHING;
	}

	protected void startRefreshing() {
		// Either operation running blocks both starts. The listener is called synchronously from
		// onTouchEvent on the UI thread, and the refresh stays on until onPullDownRefreshComplete
		// is called.
		if (isPullRefreshing() || isPullLoading()) {
			return;
		}
		mPullDownState = State.REFRESHING;
		mHeaderLayout.setState(State.REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	protected void startLoading() {
		if (isPullLoading() || isPullRefreshing()) {
			return;
		}
		mPullUpState = State.REFRESHING;
		mFooterLayout.setState(State.REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	/**
	 * false shows "no more data" in the footer and stops loading more; true turns loading more
	 * back on.
	 */
	public void setHasMoreData(boolean hasMoreData) {
		// Changes only the footer's state, not mPullUpState. hasMoreData reads it back, so
		// pullFooterLayout stops arming while the footer is in NO_MORE_DATA.
		mFooterLayout.setState(hasMoreData ? State.RESET : State.NO_MORE_DATA);
	}

	/** Whether a pull-up may still load (false once the footer shows "no more data"). */
	protected boolean hasMoreData() {
		return mFooterLayout.getState() != State.NO_MORE_DATA;
	}

	private void pullHeaderLayout(float delta) {
		int oldScrollY = getScrollY();
		// An upward move while the header shows stops at 0 instead of crossing into the footer
		// side. For example, scrollY -20 with delta -30 gives -20 + 30 = 10, which is ≥ 0, so the
		// view snaps to 0.
		if (delta < 0 && (oldScrollY - delta) >= 0) {
			mScroller.forceFinished(true);
			scrollTo(0, 0);
			return;
		}
		mScroller.forceFinished(true);
		// The delta is negated because dragging down (a positive delta) must lower scrollY to
		// reveal the header. The int cast drops fractions, so a 2 px finger move, divided by 2.5
		// to 0.8, does not scroll.
		scrollBy(0, -(int) delta);

		int pulled = Math.abs(getScrollY());
		int armHeight = headerPullHeight();
		if (armHeight != 0) {
			mHeaderLayout.onPull(pulled / (float) armHeight);
		}
		if (!isPullRefreshing() && !isPullLoading()) {
			// Arms once the pull exceeds the arm height. For example, with an arm height of 180
			// px, 181 gives RELEASE_TO_REFRESH while 180 stays PULL_TO_REFRESH. The state is
			// skipped while busy, so a drag then moves the header without changing its state.
			mPullDownState = pulled > armHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			mHeaderLayout.setState(mPullDownState);
		}
	}

	private void pullFooterLayout(float delta) {
		int oldScrollY = getScrollY();
		// Mirrors the header check: a downward move while the footer shows stops at 0. For
		// example, scrollY 15 with delta 20 gives -5, which is ≤ 0.
		if (delta > 0 && (oldScrollY - delta) <= 0) {
			mScroller.forceFinished(true);
			scrollTo(0, 0);
			return;
		}
		mScroller.forceFinished(true);
		scrollBy(0, -(int) delta);

		int pulled = Math.abs(getScrollY());
		int armHeight = footerPullHeight();
		if (armHeight != 0) {
			mFooterLayout.onPull(pulled / (float) armHeight);
		}
		// The footer arms only when pull-load is on, nothing is running and more data remains;
		// otherwise it still moves but keeps its state.
		if (isPullLoadEnabled() && !isPullLoading() && !isPullRefreshing() && hasMoreData()) {
			mPullUpState = pulled > armHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			mFooterLayout.setState(mPullUpState);
		}
	}

	private void resetHeaderLayout() {
		final int scrollY = Math.abs(getScrollY());
		final boolean refreshing = isPullRefreshing();
		if (refreshing && scrollY <= headerPullHeight()) {
			// Pushed back up while refreshing: the list gets the whole view again.
			smoothScrollTo(0);
			return;
		}
		if (refreshing) {
			// While refreshing past the arm height, the header settles with exactly its content
			// showing, at scrollY = -armHeight.
			smoothScrollTo(-headerPullHeight());
		} else {
			// When not refreshing, any pull state drops back to RESET; NONE is left alone, so a
			// header that was never pulled keeps its state.
			if (mPullDownState != State.RESET && mPullDownState != State.NONE) {
				mPullDownState = State.RESET;
				mHeaderLayout.setState(State.RESET);
			}
			smoothScrollTo(0);
		}
	}

	private void resetFooterLayout() {
		final int scrollY = Math.abs(getScrollY());
		final boolean loading = isPullLoading();
		if (loading && scrollY <= footerPullHeight()) {
			smoothScrollTo(0);
			return;
		}
		if (loading) {
			// The offset is positive here, because the footer lies below the bottom edge.
			smoothScrollTo(footerPullHeight());
		} else {
			if (mPullUpState != State.RESET && mPullUpState != State.NONE) {
				mPullUpState = State.RESET;
				if (mFooterLayout.getState() != State.NO_MORE_DATA) {
					mFooterLayout.setState(State.RESET);
				}
			}
			smoothScrollTo(0);
		}
	}

	private void smoothScrollTo(int newScrollY) {
		int oldScrollY = getScrollY();
		if (!mScroller.isFinished()) {
			mScroller.forceFinished(true);
		}
		if (oldScrollY != newScrollY) {
			// Scroller works in deltas: it moves from oldScrollY by newScrollY - oldScrollY over
			// 250 ms. For example, going from -200 to -180 is a delta of 20.
			mScroller.startScroll(0, oldScrollY, 0, newScrollY - oldScrollY, SCROLL_DURATION);
			// Removing the callback first keeps a single frame-callback chain, so two animations
			// never step the view at once.
			removeCallbacks(mSmoothScroll);
			postOnAnimation(mSmoothScroll);
		}
	}
}
