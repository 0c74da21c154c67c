/*
 * Appends the stored hot-news page to the callback's fragment, and if any article was new,
 * schedules row rendering 100 ms later.
 */
package com.ralrivo.readzo.fragment;

final class AddPageRunnable implements Runnable{
	final PageLoadCallback callback;
	private final int page;
	
	
	AddPageRunnable(PageLoadCallback callback, int page) {
		this.callback = callback;
		this.page = page;
		
	}

	@Override
	public void run() {
		if(callback.fragment.appendArticles(callback.fragment.articleDao.getHotNews(page)))
			callback.fragment.handler.postDelayed(new RetryRunnable(this), 100);

	}
	
	
	
}
