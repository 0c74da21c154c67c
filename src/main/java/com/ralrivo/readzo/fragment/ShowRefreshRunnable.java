/*
 * Turns on the fragment's refresh spinner; loadPage runs it on the UI thread, and any failure is
 * ignored.
 */
package com.ralrivo.readzo.fragment;

final class ShowRefreshRunnable implements Runnable {
	final CategoryFragment2 fragment;
	
	ShowRefreshRunnable(CategoryFragment2 fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void run(){
		try {
			fragment.refreshLayout.setRefreshing(true);
		} catch (Exception e) {
		}
	}
}
