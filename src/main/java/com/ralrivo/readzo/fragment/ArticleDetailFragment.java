/*
 * Shows the article page through WebViewFragment and writes the read mark when the page first
 * becomes visible to the user.
 */
package com.ralrivo.readzo.fragment;

import android.os.Bundle;
import android.view.View;

import com.ralrivo.readzo.Detail2Activity;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Article;

/**
 * Shows an article's smart URL (argument "url") like WebViewFragment, and records the article
 * (argument "id") as read, which lists it in the read tab.
 */
public final class ArticleDetailFragment extends WebViewFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This page already is the article view, so the button that switches to it is not shown.
		switchViewButton.setVisibility(View.GONE);
		// Detail2Activity's pager builds the next article's page in advance; that page is marked
		// read once it is shown. The other screens show only this article, so opening them reads it.
		if (getUserVisibleHint() || !(getActivity() instanceof Detail2Activity))
			markRead();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager can set the hint before the view exists, and onViewCreated covers that case.
		// This branch acts only once the view is there.
		if (isVisibleToUser && getView() != null)
			markRead();
	}

	void markRead() {
		try {
			NewsRepository repository = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
			Article article = repository.getNewsById(getArguments().getInt("id"));
			if (article != null) {
				// The read mark is download set to 1, written back through updateNews. If no
				// article has the id, nothing is written.
				article.setDownload(1);
				repository.updateNews(article);
			}
		} catch (Exception e) {
			// A failure is only logged, so a database error never stops the page from showing.
			e.printStackTrace();
		}
	}
}
