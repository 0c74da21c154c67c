package com.td.news;

import android.content.Context;

import com.net.http.HttpResponse;
import com.net.http.ResponseHandler;
import com.td.util.AppPrefs;

import java.util.List;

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
	public final void onResponse(HttpResponse arg1)
	{
		if (this.context != null)
		{
			try
			{
				// Remember the ETag returned for this request URL
				AppPrefs prefs = new AppPrefs(context);				
				String etag = ((List<?>)arg1.getHeaders().get("ETag")).toString();
				etag = etag.replace("[", "").replace("]", "");
				
				
				prefs.putValue(this.tag, etag);				
				etag = this.tag + " - ETag:" + prefs.getValue(this.tag);
			} catch (Exception x)
			{

			}
		}

		// 304: content not modified, nothing new to parse
		if (arg1.getStatusCode() == 304)
		{
			String status = this.tag + " - 304";
			onDone();
		} else
		{
			json = new JSONObject();
			jsonArray = new JSONArray();

			String result = null;
			try {
				result = arg1.getBody();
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
	public final void onFailure(Exception paramThrowable)
	{
		paramThrowable.printStackTrace();
		onDone();
	}

	public final void setTag(String tag)
	{
		this.tag = tag;
	}

	public final void setContext(Context paramContext)
	{
		this.context = paramContext;
	}
}
