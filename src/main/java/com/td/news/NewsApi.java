/*
 * Builds request URLs for the news, ad and registration endpoints and sends them through one
 * HttpClient, with every reply going to the single JsonResponseHandler given to the constructor.
 * Each call goes through sendRequest, or through the same steps in register. The handler's tag is
 * set to the bare URL, then a hash of the stored regid and the app version code are appended. The
 * paging methods take a zero-based page and send it one higher, with a default limit of 20.
 */
package com.td.news;

import android.content.Context;

import com.net.http.RequestParams;
import com.net.http.client.HttpClient;
import com.td.util.AppPrefs;
import com.td.util.Md5Util;

import org.json.JSONObject;

public final class NewsApi
{
	AppPrefs prefs;

	private HttpClient client = new HttpClient();
	private JsonResponseHandler callback;
	Context context;
	int versionCode = 0;

	/**
	 * Passes the context to the handler so it can store ETags; prefs exist only when context is
	 * non-null, and versionCode stays 0 if the package lookup fails.
	 */
	public NewsApi(JsonResponseHandler callback, Context context)
	{
		this.callback = callback;
		client.setTimeout(30000);
		callback.setContext(context);
		this.context = context;
		if (context != null)
		{
			this.prefs = new AppPrefs(context);

			try
			{
				versionCode = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
			} catch (Exception e)
			{
			}
		}

	}

	public final void setTimeout(int millis)
	{
		client.setTimeout(millis);
	}

	private void sendRequest(String url, JsonResponseHandler callback, Context context)
	{
		// The tag is set before hash and v are added, so the ETag is keyed by the URL as the
		// caller gave it.
		callback.setTag(url);
		if (context != null)
		{
			try
			{
				if (url.contains("?"))
				{
					url = url + "&hash="+Md5Util.md5(prefs.getValue("regid"));
				} else
				{
					url = url + "?hash="+Md5Util.md5(prefs.getValue("regid"));
				}
				// No separator check is needed, because the previous step always leaves a ?. If
				// hashing throws, the request still goes out with whatever was appended so far.
				url = url + "&v=" + versionCode;
			} catch (Exception x)
			{
			}
		}
		client.request(url, callback);
	}

	public final void loadChannels()
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/channel.php";
		sendRequest(apiUrl, this.callback, this.context);
	}

	public final void loadAd(String appId)
	{
		String apiUrl = "http://ads.example/api/v2/getad.php";
		String params = String.format("?appid=%s", appId);	
		sendRequest(apiUrl + params, this.callback, this.context);
	}

	public final void loadPage(String url, int page)
	{
		page = page + 1;
		
		String limitParam = "limit=" + 20;
		if (url.contains("?"))
		{
			url = url + "&" + limitParam;
		} else
		{
			url = url + "?" + limitParam;
		}

		if (page >= 0)
		{
			String pageParam = "page=" + page;
			if (url.contains("?"))
			{
				url = url + "&" + pageParam;
			} else
			{
				url = url + "?" + pageParam;
			}
		}

		sendRequest(url, this.callback, this.context);
	}

	public final void loadHot(int page)
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/hot.php";
		page = page + 1;
		
		String limitParam = "limit=" + 20;
		if (apiUrl.contains("?"))
		{
			apiUrl = apiUrl + "&" + limitParam;
		} else
		{
			apiUrl = apiUrl + "?" + limitParam;
		}

		if (page >= 0)
		{
			String pageParam = "page=" + page;
			if (apiUrl.contains("?"))
			{
				apiUrl = apiUrl + "&" + pageParam;
			} else
			{
				apiUrl = apiUrl + "?" + pageParam;
			}
		}

		sendRequest(apiUrl, this.callback, this.context);
	}

	public final void loadNew(int limit, int page, int content)
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/new.php";
		page = page + 1;
		
		// limit and content are sent only when positive, so loadNew(10, 2, 0) produces
		// new.php?limit=10&page=3.
		if (limit > 0)
		{
			String limitParam = "limit=" + limit;
			if (apiUrl.contains("?"))
			{
				apiUrl = apiUrl + "&" + limitParam;
			} else
			{
				apiUrl = apiUrl + "?" + limitParam;
			}
		}
		
		if (content > 0)
		{
			String contentParam = "content=" + content;
			if (apiUrl.contains("?"))
			{
				apiUrl = apiUrl + "&" + contentParam;
			} else
			{
				apiUrl = apiUrl + "?" + contentParam;
			}
		}

		if (page >= 0)
		{
			String pageParam = "page=" + page;
			if (apiUrl.contains("?"))
			{
				apiUrl = apiUrl + "&" + pageParam;
			} else
			{
				apiUrl = apiUrl + "?" + pageParam;
			}
		}
		
		sendRequest(apiUrl, this.callback, this.context);
	}
	
	public final void loadHotNew(String catIds)
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/hotnew.php";
		int page = 0 ;
		
		String limitParam = "limit=" + 20;
		if (apiUrl.contains("?"))
		{
			apiUrl = apiUrl + "&" + limitParam;
		} else
		{
			apiUrl = apiUrl + "?" + limitParam;
		}

		 // The page starts at 0 and is never changed by the caller, so this always asks for
		 // page=1; list_cat is added only for a non-empty catIds.
		 page = page + 1;

		if (page >= 0)
		{
			String pageParam = "page=" + page;
			if (apiUrl.contains("?"))
			{
				apiUrl = apiUrl + "&" + pageParam;
			} else
			{
				apiUrl = apiUrl + "?" + pageParam;
			}
		}

		if (catIds != null && !catIds.equals(""))
		{
			String channelIdParam = "list_cat=" + catIds;
			if (apiUrl.contains("?"))
			{
				apiUrl = apiUrl + "&" + channelIdParam;
			} else
			{
				apiUrl = apiUrl + "?" + channelIdParam;
			}
		}

		sendRequest(apiUrl, this.callback, this.context);
	}

	public final void loadUrl(String url)
	{
		sendRequest(url, this.callback, this.context);
	}
	
	public final void register(String deviceId, String regId,
			String appId)
	{
		try
		{
			// The device fields travel as one JSON string in the data parameter; the URL already
			// has a query, so hash is joined with &.
			JSONObject device = new JSONObject();
			device.put("deviceId", deviceId);
			device.put("regId", regId);
			device.put("appId", appId);

			RequestParams params = new RequestParams();
			params.put("data", device.toString());
			String apiUrl = "http://register.example/services_in/mobile_reg.php?event=register";
			this.callback.setTag(apiUrl);
			if (this.context != null)
			{
				try
				{
					if (apiUrl.contains("?"))
					{
						apiUrl = apiUrl + "&hash="+Md5Util.md5(prefs.getValue("regid"));
					} else
					{
						apiUrl = apiUrl + "?hash="+Md5Util.md5(prefs.getValue("regid"));
					}
					apiUrl = apiUrl + "&v=" + versionCode;
				} catch (Exception x)
				{
				}
			}
			this.client.request(apiUrl, params, this.callback);
		} catch (Exception e)
		{
			// Any exception here is printed and the call returns without calling the handler's
			// onDone.
			e.printStackTrace();
			return;
		}
	}
}
