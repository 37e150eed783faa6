/*
 * Serves a list of views owned by the caller to a ViewPager, one view per page. It adds views to
 * the pager's container and removes them as pages are created and destroyed, and each view is its
 * own page key.
 */
package com.melvorio.app.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

/**
 * Pages through a list of views, one page each. The list is read live: after views are added to
 * it, {@link #notifyDataSetChanged()} shows them.
 */
public class mainNavTopPagerAdapter extends PagerAdapter {

	private final List<View> mViews;

	public mainNavTopPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		// A view can have only one parent, and addView throws for a view that already has one, so
		// a view still attached elsewhere is detached first.
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Views still in the list report their current index. Views removed from the list report
		// POSITION_NONE, so the pager drops them after notifyDataSetChanged.
		int index = mViews.indexOf(object);
		return index >= 0 ? index : POSITION_NONE;
	}
}
