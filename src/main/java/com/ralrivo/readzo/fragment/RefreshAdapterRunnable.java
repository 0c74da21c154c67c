/*
 * Pushes the fragment's merged items into its adapter, which filters them and notifies the list.
 */
package com.ralrivo.readzo.fragment;

final class RefreshAdapterRunnable implements Runnable {
	
	final LoadPageRunnable loadPage;
	
	RefreshAdapterRunnable(LoadPageRunnable loadPage) {
		this.loadPage = loadPage;
	}
	
	@Override
	public final void run() {
		loadPage.callback.fragment.adapter.setItems(loadPage.callback.fragment.items);
	}
}
