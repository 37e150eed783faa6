/*
 * Shows the pull-to-refresh header and keeps its arrow, hint and spinner in step with how far the
 * list is pulled. The list drives it through setVisiableHeight, which resizes the outer container,
 * and through setState, whose arrow animation depends on the previous state kept in mState.
 * setTime only changes the time text.
 */
package com.melvorio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvorio.R;

/**
 * The pull-down header row of {@link XListView}. Its visible height follows the finger; the
 * content below it (hint, last update time, arrow or spinner) is laid out at the bottom so that it
 * slides into view as the row grows.
 */
public class XListViewHeader extends LinearLayout {
	/** Idle or pulled less than the content height: "pull down to refresh". */
	public final static int STATE_NORMAL = 0;
	/** Pulled past the content height: "release to refresh". */
	public final static int STATE_READY = 1;
	/** Refreshing: spinner shown. */
	public final static int STATE_REFRESHING = 2;

	/**
	 * Length of each arrow flip in milliseconds.
	 */
	private static final int ROTATE_ANIM_DURATION = 180;

	private LinearLayout mContainer;
	private View mContent;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mState = STATE_NORMAL;

	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// The row starts with no visible height, so the list shows no gap until it is pulled.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		addView(mContainer, lp);
		setGravity(Gravity.BOTTOM);

		mContent = mContainer.findViewById(R.id.xlistview_header_content);
		// These lookups run on this view rather than on mContainer; they find the children only
		// because mContainer was added just above.
		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) findViewById(R.id.xlistview_header_time);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

		// Both rotations pivot on the arrow's centre and keep their end angle, so the arrow stays
		// flipped up in READY and returns to its start angle when rotated back.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);
	}

	/** The view whose height is the pull distance needed to trigger a refresh. */
	View getContentView() {
		return mContent;
	}

	public void setState(int state) {
		// Asking for the current state again does nothing, so repeated calls during a drag don't
		// restart the arrow animation.
		if (state == mState)
			return;

		if (state == STATE_REFRESHING) {
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		switch (state) {
		case STATE_NORMAL:
			// Only a return from READY rotates the arrow back down; coming from REFRESHING, any
			// leftover rotation is simply cleared.
			if (mState == STATE_READY) {
				mArrowImageView.startAnimation(mRotateDownAnim);
			} else {
				mArrowImageView.clearAnimation();
			}
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			if (mState != STATE_READY) {
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mRotateUpAnim);
				mHintTextView.setText(R.string.xlistview_header_hint_ready);
			}
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
		}

		// Stored last, because the branches above compare against the previous state.
		mState = state;
	}

	public void setTime(CharSequence time) {
		mTimeTextView.setText(time);
	}

	public void setVisiableHeight(int height) {
		// Negative heights are clamped to 0, e.g. -15 gives 0; otherwise -1 or -2 would be read as
		// MATCH_PARENT or WRAP_CONTENT.
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Reads the height last set on the container's params, which is 0 until the first pull.
		return mContainer.getLayoutParams().height;
	}
}
