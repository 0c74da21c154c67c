/*
 * Calls showRows on the fragment reached through the wrapped AddPageRunnable's callback.
 */
package com.ralrivo.readzo.fragment;

final class RetryRunnable implements Runnable {
	final AddPageRunnable addPage;
	RetryRunnable(AddPageRunnable addPage) {
		this.addPage = addPage;		
	}

	
	@Override
	public void run() {
		addPage.callback.fragment.showRows();
	}
	
}
