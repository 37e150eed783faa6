/*
 * Measures every child to exactly this view's size, lays out the visible children side by side,
 * and shows one of them by scrolling horizontally to that child's offset. mCurScreen is shared by
 * setToScreen and onLayout, so the chosen screen is applied again on every layout, such as after a
 * rotation changes the width.
 */
package com.melvorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal pager of child screens, each as large as this view. Only one screen shows at a
 * time; {@link #setToScreen(int)} switches to another at once. Screens are switched by code only
 * (main's footer tabs), so a horizontal drag inside a screen stays with that screen's content.
 */
public class ScrollLayout extends ViewGroup {

	private int mCurScreen;

	public ScrollLayout(Context context) {
		super(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The sizes in the specs are used whatever their mode, so with WRAP_CONTENT the view takes
		// the full size it is offered.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		int left = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Children sit one width apart, e.g. a width of 1080 gives offsets 0, 1080 and
				// 2160; GONE children take no slot.
				child.layout(left, 0, left + width, height);
				left += width;
			}
		}
		// A screen chosen before the first layout (width 0) is applied now.
		scrollTo(mCurScreen * width, 0);
	}

	/** Shows screen whichScreen (clamped to 0..childCount-1) at once. */
	public void setToScreen(int whichScreen) {
		// With no children the upper bound is -1, so the index becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
		invalidate();
	}

	/** Index of the screen shown. */
	public int getCurSreen() {
		return mCurScreen;
	}
}
