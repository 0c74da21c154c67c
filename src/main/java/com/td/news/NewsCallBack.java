/*
 * Passes LoadCompleteCallback results on as onSuccess or onFailed.
 */
package com.td.news;

import com.ralrivo.readzo.model.Article;

import java.util.ArrayList;

/**
 * LoadCompleteCallback split into onSuccess(articles) and onFailed(message).
 */
public abstract class NewsCallBack extends LoadCompleteCallback
{
	public abstract void onSuccess(ArrayList<Article> list);

	public abstract void onFailed(String message);

	@Override
	public final void complete(ArrayList<Article> list)
	{
		onSuccess(list);
	}

	@Override
	final void failed(String message)
	{
		onFailed(message);
	}
}
