/*
 * Reads one page of hot news from the callback fragment's store and merges it into the fragment's
 * items. If new articles arrived, it posts an adapter refresh 100 ms later.
 */
package com.ralrivo.readzo.fragment;

final class LoadPageRunnable implements Runnable {
	final LoadCallback callback;
	private final int page;
	
	LoadPageRunnable(LoadCallback callback, int page) {
		this.callback = callback;
		this.page = page;
	}
	
	@Override
	public final void run() {
		try {
			if (callback.fragment.addNewItems(callback.fragment.store.getHotNews(page))) {
				callback.fragment.handler.postDelayed(new RefreshAdapterRunnable(this), 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
