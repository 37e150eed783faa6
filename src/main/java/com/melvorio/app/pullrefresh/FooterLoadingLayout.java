/*
 * The footer view for PullToRefreshBase. LoadingLayout's constructor inflates pull_to_load_footer
 * through createLoadingView, then init finds the views inside it and forces RESET. On each state
 * change onStateChanged first hides the spinner and the hint, then the base class calls the single
 * hook for the new state, which shows only what that state needs.
 */
package com.melvorio.app.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvorio.R;

/**
 * Pull-up / load-more footer (layout pull_to_load_footer): a hint, a spinner while loading, or
 * "no more data".
 */
public class FooterLoadingLayout extends LoadingLayout {
	private View mContainer;
	private ProgressBar mProgressBar;
	private TextView mHintView;

	public FooterLoadingLayout(Context context) {
		super(context);
		init();
	}

	public FooterLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs after super() has already added the inflated layout, which is why findViewById finds
	 * these children. setState(RESET) is a change from NONE, so onReset runs and the hint shows at
	 * once.
	 */
	private void init() {
		mContainer = findViewById(R.id.pull_to_load_footer_content);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
		mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
		setState(State.RESET);
	}

	@Override
	protected View createLoadingView(Context context, AttributeSet attrs) {
		return LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer, null);
	}

	@Override
	public int getContentSize() {
		// Uses the real height once laid out; before that it uses 40 dp in pixels, for example 120
		// at density 3.0.
		if (mContainer != null && mContainer.getHeight() > 0) {
			return mContainer.getHeight();
		}
		return (int) (getResources().getDisplayMetrics().density * 40);
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		// Hiding both first means each hook only has to turn on what it needs. INVISIBLE keeps the
		// hint's space, so the footer's height does not jump between states.
		mProgressBar.setVisibility(View.GONE);
		mHintView.setVisibility(View.INVISIBLE);
		super.onStateChanged(curState, oldState);
	}

	@Override
	protected void onReset() {
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(R.string.pull_to_refresh_header_hint_normal2);
	}

	@Override
	protected void onPullToRefresh() {
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(R.string.pull_to_refresh_header_hint_normal2);
	}

	@Override
	protected void onReleaseToRefresh() {
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(R.string.pull_to_refresh_footer_hint_ready);
	}

	@Override
	protected void onRefreshing() {
		mProgressBar.setVisibility(View.VISIBLE);
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(R.string.pull_to_refresh_header_hint_loading);
	}

	@Override
	protected void onNoMoreData() {
		// Shows the no-more-data text. No spinner is shown, because onStateChanged has just hidden
		// it.
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(R.string.pull_to_refresh_no_more_data);
	}
}
