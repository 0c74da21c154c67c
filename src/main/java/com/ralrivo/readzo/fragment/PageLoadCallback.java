/*
 * Turns a loaded page into ranked hot rows for CategoryFragment3, and provides markHot, which
 * LoadCallback also uses.
 */
package com.ralrivo.readzo.fragment;

import com.ralrivo.readzo.model.Article;
import com.td.news.LoadCompleteCallback;

import java.util.ArrayList;

/**
 * Handed to NewsApi by CategoryFragment3 for one hot page: stores the page's articles as hot, then
 * AddPageRunnable reads the page back on the fragment's handler.
 */
final class PageLoadCallback extends LoadCompleteCallback {
	/**
	 * Unix second of the latest hot page 0. getHotNews orders by update_time DESC, order_hot ASC,
	 * so later pages are stored under the same time with higher ranks to come after it.
	 */
	static long hotTime;

	final CategoryFragment3 fragment;
	private final int page;

	PageLoadCallback(CategoryFragment3 fragment, int page) {
		this.fragment = fragment;
		this.page = page;
	}

	static void markHot(ArrayList<Article> list, int page) {
		// Page 0 starts a new batch stamped with the current second. Later pages keep that batch's
		// time, and a later page that comes before any page 0 (hotTime still 0) starts a batch of
		// its own.
		if (page == 0 || hotTime == 0) hotTime = System.currentTimeMillis() / 1000;
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setIsHot(1);
			// Ranks assume 20 articles per page. Page 2, index 5 gets 2*20+5 = 45, which comes
			// after every rank of pages 0 and 1.
			list.get(i).setOrderHot(page * 20 + i);
			list.get(i).setUpdateTime(hotTime);
		}
	}

	@Override
	public void complete(ArrayList<Article> list) {
		if (list != null) {
			markHot(list, page);
			// The true argument saves the list as hot rows, the same as in LoadCallback.
			fragment.articleDao.saveNewsList(list, true);
			fragment.handler.post(new AddPageRunnable(this, page));
		}
		fragment.finishLoading();
	}
}
