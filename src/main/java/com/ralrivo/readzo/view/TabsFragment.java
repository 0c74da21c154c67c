/*
 * Builds the tab strip in code and keeps it in step with a ViewPager. setViewPager must run after
 * onCreateView, because it fills tabsLayout, and the pager's adapter must be a TabPagerAdapter.
 * currentPosition records the page last shown, so that on a change the page being left can be
 * told.
 */
package com.ralrivo.readzo.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip of the main screen: one coloured tab per page of the pager. A tap selects the page,
 * and on a page change the page left and the page shown are told through MyFragmentInterface.
 */
public class TabsFragment extends Fragment implements ViewPager.OnPageChangeListener {
	HorizontalScrollView scrollView;
	LinearLayout tabsLayout;
	ViewPager viewPager;
	/**
	 * Index of the page shown last. onPageSelected reads it before replacing it.
	 */
	int currentPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scrollView = new HorizontalScrollView(getActivity());
		scrollView.setHorizontalScrollBarEnabled(false);
		tabsLayout = new LinearLayout(getActivity());
		scrollView.addView(tabsLayout);
		return scrollView;
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
		// 8dp turned into pixels: 16 px at density 2.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		// Clearing first lets setViewPager be called again without doubling the tabs.
		tabsLayout.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy, so that each click listener keeps its own index.
			final int position = i;
			Tab tab = adapter.getTabAt(i);
			TextView tabView = new TextView(getActivity());
			tabView.setText(tab.getTitle());
			tabView.setTextColor(Color.WHITE);
			tabView.setBackgroundColor(tab.getColor());
			tabView.setGravity(Gravity.CENTER);
			tabView.setPadding(padding, padding, padding, padding);
			tabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabsLayout.addView(tabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// This replaces any page-change listener set on the pager before.
		pager.setOnPageChangeListener(this);
		// Starting from the pager's current page makes the first onPageSelected tell the right
		// page it was left.
		currentPosition = pager.getCurrentItem();
		showSelected(currentPosition);
	}

	/**
	 * The selected tab is drawn opaque and the others faded, and the strip scrolls to centre it.
	 */
	private void showSelected(int position) {
		for (int i = 0; i < tabsLayout.getChildCount(); i++) {
			// The selected tab is fully opaque and the rest are at 60%.
			tabsLayout.getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
		}
		View tabView = tabsLayout.getChildAt(position);
		// Example: with a 300 px strip and a 100 px tab at left 500, the strip scrolls to 500 -
		// (300-100)/2 = 400, which puts the tab in the middle. Before layout the widths are 0.
		scrollView.smoothScrollTo(tabView.getLeft() - (scrollView.getWidth() - tabView.getWidth()) / 2, 0);
	}

	@Override
	public void onPageSelected(int position) {
		// instantiateItem returns the fragment the adapter already holds for a position, as in
		// MainActivity.onResume. The settings page is not a MyFragmentInterface.
		PagerAdapter adapter = viewPager.getAdapter();
		// Looked up before currentPosition changes, because it still names the page being left.
		Object left = adapter.instantiateItem(viewPager, currentPosition);
		if (left instanceof MyFragmentInterface) {
			((MyFragmentInterface) left).fragmentBecameInVisiable(currentPosition);
		}
		Object shown = adapter.instantiateItem(viewPager, position);
		if (shown instanceof MyFragmentInterface) {
			((MyFragmentInterface) shown).fragmentBecameVisiable(position);
		}
		// Updated only after both pages have been told.
		currentPosition = position;
		showSelected(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
