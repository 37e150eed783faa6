/*
 * The header view for PullToRefreshBase. It inflates pull_to_refresh_header, finds the arrow,
 * spinner and text views, and builds two 150 ms rotations of the arrow about its center. As a pull
 * crosses the arming height the state moves from PULL_TO_REFRESH to RELEASE_TO_REFRESH and the
 * arrow flips; going back flips it again; REFRESHING swaps the arrow for the spinner.
 * onStateChanged restores the arrow and spinner visibility before the base class calls the hook
 * for the new state.
 */
package com.melvorio.app.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;

/**
 * Pull-down header (layout pull_to_refresh_header): arrow, hint, "last updated" line and a
 * spinner while refreshing.
 */
public class HeaderLoadingLayout extends LoadingLayout {
	private static final int ROTATE_ANIM_DURATION = 150;

	private RelativeLayout mHeaderContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mHeaderTimeView;
	private TextView mHeaderTimeViewTitle;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	public HeaderLoadingLayout(Context context) {
		super(context);
		init();
	}

	public HeaderLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mHeaderContainer = (RelativeLayout) findViewById(R.id.pull_to_refresh_header_content);
		mArrowImageView = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
		mHeaderTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		mHeaderTimeViewTitle = (TextView) findViewById(R.id.pull_to_refresh_last_update_time_text);

		// A pivot of 0.5 of the arrow's own size is its center. The up animation turns from 0 to
		// -180 degrees, and the down animation runs the reverse, from -180 back to 0.
		float pivotValue = 0.5f;
		float toDegree = -180f;
		mRotateUpAnim = new RotateAnimation(0.0f, toDegree, Animation.RELATIVE_TO_SELF, pivotValue,
				Animation.RELATIVE_TO_SELF, pivotValue);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		// setFillAfter keeps the arrow at its end angle after the run; without it the arrow would
		// snap back to its start angle.
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(toDegree, 0.0f, Animation.RELATIVE_TO_SELF,
				pivotValue, Animation.RELATIVE_TO_SELF, pivotValue);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		// The "last updated" caption is hidden until there is a time to show.
		boolean empty = label == null || label.length() == 0;
		mHeaderTimeViewTitle.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
		mHeaderTimeView.setText(label);
	}

	@Override
	public int getContentSize() {
		if (mHeaderContainer != null && mHeaderContainer.getHeight() > 0) {
			return mHeaderContainer.getHeight();
		}
		// Fallback before layout: 60 dp in pixels, truncated, for example 90 at density 1.5.
		return (int) (getResources().getDisplayMetrics().density * 60);
	}

	@Override
	protected View createLoadingView(Context context, AttributeSet attrs) {
		return LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		// Runs before every hook, so the arrow is shown and the spinner hidden by default and only
		// onRefreshing has to swap them. NO_MORE_DATA has no hook here, so this reset is all it
		// does to the header.
		mArrowImageView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		super.onStateChanged(curState, oldState);
	}

	@Override
	protected void onReset() {
		// Drops the filled rotation, so the arrow is drawn unrotated again after a refresh or a
		// cancelled pull.
		mArrowImageView.clearAnimation();
		mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal);
	}

	@Override
	protected void onPullToRefresh() {
		// Flips the arrow back only when leaving RELEASE_TO_REFRESH. On the first move from RESET
		// the arrow is already at rest, so no animation plays.
		if (State.RELEASE_TO_REFRESH == getPreState()) {
			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mRotateDownAnim);
		}
		mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal);
	}

	@Override
	protected void onReleaseToRefresh() {
		// Clears any running or filled rotation so that the up flip always starts from 0 degrees.
		mArrowImageView.clearAnimation();
		mArrowImageView.startAnimation(mRotateUpAnim);
		mHintTextView.setText(R.string.pull_to_refresh_header_hint_ready);
	}

	@Override
	protected void onRefreshing() {
		// Clears the rotation as well as hiding the arrow, so the arrow is unrotated when it next
		// becomes visible.
		mArrowImageView.clearAnimation();
		mArrowImageView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mHintTextView.setText(R.string.pull_to_refresh_header_hint_loading);
	}
}
