/*
 * Carries the result of one hot page load from NewsApi back into CategoryFragment2.
 */
package com.ralrivo.readzo.fragment;

import com.ralrivo.readzo.model.Article;
import com.td.news.LoadCompleteCallback;

import java.util.ArrayList;

/**
 * Handed to NewsApi by CategoryFragment2 for one hot page: stores the page's articles as hot, then
 * LoadPageRunnable reads the page back on the fragment's handler.
 */
final class LoadCallback extends LoadCompleteCallback {
	final CategoryFragment2 fragment;
	private final int page;

	LoadCallback(CategoryFragment2 fragment, int page) {
		this.fragment = fragment;
		this.page = page;
	}

	@Override
	public void complete(ArrayList<Article> list) {
		if (list != null) {
			// Hot rank and time are set before saving, so the stored rows sort in page order. This
			// uses the static hotTime shared with CategoryFragment3.
			PageLoadCallback.markHot(list, page);
			fragment.store.saveNewsList(list, true);
			fragment.handler.post(new LoadPageRunnable(this, page));
		}
		// finishRefreshing runs whether or not the load succeeded, so the refresh state always
		// ends.
		fragment.finishRefreshing();
	}
}
