/*
 * Pager adapter that turns a list of Tab entries into fragments. The last tab is always settings
 * and the one before it is the read category; positions 0, 1 and the rest get a category fragment
 * chosen by whether layout_view is "list" or anything else. Each fragment receives its tab's url,
 * id and position as arguments. setData swaps the tab list and removes the fragments the pager
 * created; because getItemPosition returns POSITION_NONE, the pager then rebuilds every page.
 */
package com.ralrivo.readzo.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.ralrivo.readzo.fragment.CategoryFragment;
import com.ralrivo.readzo.fragment.CategoryFragment2;
import com.ralrivo.readzo.fragment.NewCategoryFragment;
import com.ralrivo.readzo.fragment.ReadCategoryFragment;
import com.ralrivo.readzo.fragment.NewsListFragment;
import com.ralrivo.readzo.fragment.SettingsHostFragment;
import com.ralrivo.readzo.fragment.CategoryFragment3;
import com.ralrivo.readzo.fragment.CategoryFragment4;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
	public static String colors[] = { "#ffe74c3c", "#ff3498db", "#ff2ecc71", "#fff39c12", "#ff9b59b6" };

	private  ArrayList<Tab> tabs = new ArrayList<Tab>();
	private String layout_view = "grid";
	private FragmentManager fm;

	public TabPagerAdapter(FragmentManager fm, ArrayList<Tab> _tabs, String _layout_view) {
		super(fm);
		this.fm = fm;
		// The tabs are copied into this adapter's own list, so later changes to the caller's list
		// do not reach it.
		tabs.clear();
		tabs.addAll(_tabs);
		layout_view = _layout_view;
	}

	/**
	 * FragmentPagerAdapter reuses fragments already created for a position, so the pages made for
	 * the old tabs are removed and every position is built again from its new tab.
	 */
	public void setData(ArrayList<Tab> _tabs) {
		tabs.clear();
		tabs.addAll(_tabs);
		FragmentTransaction transaction = fm.beginTransaction();
		for (Fragment fragment : fm.getFragments()) {
			// FragmentPagerAdapter tags the fragments it adds with this prefix, so only pager
			// pages are removed here.
			if (fragment.getTag() != null && fragment.getTag().startsWith("android:switcher:")) {
				transaction.remove(fragment);
			}
		}
		// commitNow finishes the removal before notifyDataSetChanged asks for fresh fragments;
		// otherwise the old ones could be found again and reused.
		transaction.commitNowAllowingStateLoss();
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// Tells the pager to take every page again from getItem after setData.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).getTitle();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment currentCategoryFragment = null;

		// The last two positions are checked first, so with two tabs position 0 is the read
		// category, and with one tab it is settings.
		if (position == (tabs.size() - 1)) {
			currentCategoryFragment = new SettingsHostFragment();
		} else if (position == (tabs.size() - 2)) {
			currentCategoryFragment = new ReadCategoryFragment();
		} else {
			if (position == 1) {
				// Any value other than "list" selects the grid fragment.
				if (layout_view.equals("list")) {
					currentCategoryFragment = new CategoryFragment2();
				} else {
					currentCategoryFragment = new CategoryFragment3();
				}
			} else if (position == 0) {
				if (layout_view.equals("list")) {
					currentCategoryFragment = new NewCategoryFragment();
				} else {
					currentCategoryFragment = new CategoryFragment4();
				}
			} else{
				if (layout_view.equals("list")) {
					currentCategoryFragment = new NewsListFragment();
				} else {
					currentCategoryFragment = new CategoryFragment();
				}
			}
		}

		Bundle data = new Bundle();
		data.putString("url", tabs.get(position).getUrl());
		data.putInt("id", tabs.get(position).getId());
		data.putInt("position",position);

		currentCategoryFragment.setArguments(data);

		return currentCategoryFragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	public Tab getTabAt(int position) {
		return tabs.get(position);
	}
}
