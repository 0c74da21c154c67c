/*
 * Carries the result of one page load from NewsApi back into NewCategoryFragment.
 */
package com.ralrivo.readzo.fragment;

import com.ralrivo.readzo.model.Article;
import com.td.news.LoadCompleteCallback;

import java.util.ArrayList;

/**
 * Handed to NewsApi by NewCategoryFragment for one page: stores the page's articles, then
 * RenderTask reads the page back on the fragment's handler.
 */
final class NewCategoryCallback extends LoadCompleteCallback {
	final NewCategoryFragment fragment;
	private final int page;

	NewCategoryCallback(NewCategoryFragment fragment, int page) {
		this.fragment = fragment;
		this.page = page;
	}

	@Override
	public void complete(ArrayList<Article> list) {
		// A null list means the load failed: nothing is saved or posted, and stopRefreshing still
		// runs.
		if (list != null) {
			fragment.store.saveNewsList(list, false);
			// The task is posted only after the save has returned, so RenderTask can read the page
			// back from storage.
			fragment.handler.post(new RenderTask(this, page));
		}
		fragment.stopRefreshing();
	}
}
