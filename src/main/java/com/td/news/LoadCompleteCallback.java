/*
 * Turns a news API reply into Articles for subclasses, through one abstract method, complete.
 */
package com.td.news;

import com.ralrivo.readzo.model.Article;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a {"status":200,"data":[article, ...]} reply into Articles and hands them to complete.
 * A failed request or any other reply gives complete(null).
 */
public abstract class LoadCompleteCallback extends JsonResponseHandler
{
	public abstract void complete(ArrayList<Article> list);

	/**
	 * Failures arrive here with a reason. By default the reason is dropped and complete(null) is
	 * called, and NewsCallBack overrides this to keep the reason.
	 */
	void failed(String message)
	{
		complete(null);
	}

	@Override
	public void onParsed(JSONObject json)
	{
		JSONArray data;
		try
		{
			// getInt throws when status is missing or not a number, and that also ends in failed.
			if (json.getInt("status") != 200)
			{
				failed("status " + json.get("status"));
				return;
			}
			data = json.getJSONArray("data");
		} catch (JSONException e)
		{
			failed(e.getMessage());
			return;
		}
		ArrayList<Article> list = new ArrayList<Article>();
		for (int i = 0; i < data.length(); i++)
		{
			// An article missing a required key is skipped, the rest of the page is kept
			try
			{
				JSONObject item = data.getJSONObject(i);
				Article article = new Article();
				// Keys read with get* are required and skip the item when they are missing; opt*
				// keys fall back to 0 or an empty string.
				article.setId(item.getInt("id"));
				article.setCatId(item.optInt("cat_id"));
				article.setTitle(item.getString("title"));
				article.setDescription(item.getString("description"));
				article.setThumbnail(item.getString("thumbnail"));
				article.setThumbnailFull(item.optString("thumbnail_full"));
				article.setUrlSmart(item.getString("url_smart"));
				article.setUrlSource(item.getString("url_source"));
				article.setUrl247(item.optString("url_share"));
				article.setContent(item.optString("data"));
				article.setWebsite(item.optString("website"));
				article.setTimestamp(item.optLong("timestamp"));
				article.setViews(item.optString("views"));
				article.setAuthor(item.optString("author"));
				list.add(article);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// An empty data array still reaches complete, as an empty list and not null.
		complete(list);
	}

	@Override
	public void onDone()
	{
		// onDone always ends in failed, so it yields complete(null) unless a subclass overrides
		// failed.
		failed("request failed");
	}
}
