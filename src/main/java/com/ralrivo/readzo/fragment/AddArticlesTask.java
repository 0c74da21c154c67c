/*
 * Fetches the repository's top-news page for its page number into the callback's fragment and, if
 * any unseen article was added, schedules that fragment's rendering 100 ms later.
 */
package com.ralrivo.readzo.fragment;

final class AddArticlesTask implements Runnable {

	private final int page;
	final ListCallback listCallback;

	AddArticlesTask(ListCallback listCallback, int page) {
		this.listCallback = listCallback;
		this.page = page;
	}

	@Override
	public void run() {
		if (listCallback.fragment
				.addArticles(listCallback.fragment.articleDb.getTopNews(page))) {
			
			listCallback.fragment.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listCallback.fragment.showArticles();
				}
			}, 100);
		}
	}
}
