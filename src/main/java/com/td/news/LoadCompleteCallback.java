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
				JSONObject o = data.getJSONObject(i);
				Article article = new Article();
				article.setId(o.getInt("id"));
				article.setCatId(o.optInt("cat_id"));
				article.setTitle(o.getString("title"));
				article.setDescription(o.getString("description"));
				article.setThumbnail(o.getString("thumbnail"));
				article.setThumbnailFull(o.optString("thumbnail_full"));
				article.setUrlSmart(o.getString("url_smart"));
				article.setUrlSource(o.getString("url_source"));
				article.setUrl247(o.optString("url_share"));
				article.setContent(o.optString("data"));
				article.setWebsite(o.optString("website"));
				article.setTimestamp(o.optLong("timestamp"));
				article.setViews(o.optString("views"));
				article.setAuthor(o.optString("author"));
				list.add(article);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		complete(list);
	}

	@Override
	public void onDone()
	{
		failed("request failed");
	}
}
