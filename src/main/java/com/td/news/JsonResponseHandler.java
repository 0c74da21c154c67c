/*
 * Receives HTTP responses, stores each response's ETag in AppPrefs under the request URL, and
 * passes the body to subclasses as JSON. A subclass overrides onParsed and onDone. setTag and
 * setContext must be called before the response arrives, or no ETag is stored. A 304 reply goes
 * straight to onDone, as do transport failures and exceptions thrown by onParsed.
 */
package com.td.news;

import android.content.Context;

import com.net.http.HttpResponse;
import com.net.http.ResponseHandler;
import com.td.util.AppPrefs;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponseHandler extends ResponseHandler
{
	JSONObject json = new JSONObject();
	JSONArray jsonArray = new JSONArray();
	private Context context;
	private String tag = "";

	public void onParsed(JSONObject json)
	{
	}

	public void onDone()
	{
	}

	@Override
	public final void onResponse(HttpResponse response)
	{
		if (this.context != null)
		{
			try
			{
				// Remember the ETag returned for this request URL
				AppPrefs prefs = new AppPrefs(context);				
				// Brackets are stripped so a list-style rendering such as [abc] is stored as abc;
				// any exception here leaves the stored value unchanged.
				String etag = response.getHeaders().get("ETag").toString();
				etag = etag.replace("[", "").replace("]", "");
				
				
				prefs.putValue(this.tag, etag);				
			} catch (Exception x)
			{

			}
		}

		// 304: content not modified, nothing new to parse
		if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
		{
			onDone();
		} else
		{
			json = new JSONObject();
			jsonArray = new JSONArray();

			String result = null;
			try {
				result = response.getBody();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try
			{
				json = new JSONObject(result);
			} catch (Exception e)
			{
				json = null;
			}

			try
			{
				jsonArray = new JSONArray(result);
			} catch (Exception e)
			{
				jsonArray = null;
			}
			// Both branches pass json to onParsed, so onParsed gets null when the body is not a
			// JSON object; onDone runs here only if onParsed throws.
			if (json != null)
			{
				try
				{
					onParsed(json);
				} catch (Exception e)
				{
					e.printStackTrace();
					onDone();
				}
			} else
			{
				try
				{
					onParsed(json);
				} catch (Exception e)
				{
					e.printStackTrace();
					onDone();
				}
			}
		}
	}

	@Override
	public final void onFailure(Exception error)
	{
		error.printStackTrace();
		onDone();
	}

	public final void setTag(String tag)
	{
		this.tag = tag;
	}

	public final void setContext(Context context)
	{
		this.context = context;
	}
}
