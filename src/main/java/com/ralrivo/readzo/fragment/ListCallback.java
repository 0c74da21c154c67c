/*
 * Carries the result of one page load from NewsApi back into CategoryFragment4.
 */
package com.ralrivo.readzo.fragment;

import com.ralrivo.readzo.model.Article;
import com.td.news.LoadCompleteCallback;

import java.util.ArrayList;

/**
 * Handed to NewsApi by CategoryFragment4 for one page: stores the page's articles, then
 * AddArticlesTask reads the page back on the fragment's handler.
 */
final class ListCallback extends LoadCompleteCallback {
	final CategoryFragment4 fragment;
	private final int page;

	ListCallback(CategoryFragment4 fragment, int page) {
		this.fragment = fragment;
		this.page = page;
	}

	@Override
	public void complete(ArrayList<Article> list) {
		// A null list means the load failed: nothing is saved or posted, but finishLoading runs on
		// both paths.
		if (list != null) {
			fragment.articleDb.saveNewsList(list, false);
			// The read-back is posted after the save has returned, so AddArticlesTask finds the
			// page's articles stored.
			fragment.handler.post(new AddArticlesTask(this, page));
		}
		fragment.finishLoading();
	}
}
