/*
 * An abstract FrameLayout that holds one inflated content view and a small state machine. setState
 * records the previous state and, only on a real change, calls onStateChanged, whose switch picks
 * a single hook. PullToRefreshBase drives setState and reads getContentSize to decide when a pull
 * has gone far enough.
 */
package com.melvorio.app.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the pull-to-refresh header and footer: holds the current {@link ILoadingLayout.State}
 * and turns each state change into one of the on* calls below.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private View mContainer;
	/**
	 * Both fields start at NONE, which has no hook, so the first setState to any other state
	 * always fires.
	 */
	private State mCurState = State.NONE;
	private State mPreState = State.NONE;

	public LoadingLayout(Context context) {
		this(context, null);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Called from this constructor, before any subclass field initializers or constructor body
		// have run, so the subclass implementation must not rely on its own fields.
		mContainer = createLoadingView(context, attrs);
		if (mContainer == null) {
			throw new NullPointerException("Loading view can not be null.");
		}
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mContainer, params);
	}

	/** Shows or hides the content (the row itself keeps its place). */
	public void show(boolean show) {
		// Returns early when the content is already in the requested state; for example,
		// show(true) on a visible view does nothing.
		if (show == (View.VISIBLE == mContainer.getVisibility())) {
			return;
		}
		ViewGroup.LayoutParams params = mContainer.getLayoutParams();
		if (params != null) {
			// A height of 0 collapses the content while it is hidden; WRAP_CONTENT lets it measure
			// again when shown.
			params.height = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
			mContainer.setLayoutParams(params);
		}
		mContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/** Text of the "last updated" line; only the header shows one. */
	public void setLastUpdatedLabel(CharSequence label) {
	}

	@Override
	public void setState(State state) {
		// Setting the same state twice does nothing, so a hook never runs twice in a row for one
		// state, and mPreState always holds the last different state.
		if (mCurState != state) {
			mPreState = mCurState;
			mCurState = state;
			onStateChanged(state, mPreState);
		}
	}

	@Override
	public State getState() {
		return mCurState;
	}

	@Override
	public void onPull(float scale) {
	}

	protected State getPreState() {
		return mPreState;
	}

	protected void onStateChanged(State curState, State oldState) {
		switch (curState) {
		case RESET:
			onReset();
			break;
		case RELEASE_TO_REFRESH:
			onReleaseToRefresh();
			break;
		case PULL_TO_REFRESH:
			onPullToRefresh();
			break;
		case REFRESHING:
		// LOADING and REFRESHING share onRefreshing.
		case LOADING:
			onRefreshing();
			break;
		case NO_MORE_DATA:
			onNoMoreData();
			break;
		default:
			break;
		}
	}

	protected void onReset() {
	}

	protected void onPullToRefresh() {
	}

	protected void onReleaseToRefresh() {
	}

	protected void onRefreshing() {
	}

	protected void onNoMoreData() {
	}

	/** Height in pixels that must be pulled out before a release refreshes. */
	@Override
	public abstract int getContentSize();

	protected abstract View createLoadingView(Context context, AttributeSet attrs);
}
