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

	public NewsApi(JsonResponseHandler paramAsyncTaskCallback, Context paramContext)
	{
		this.callback = paramAsyncTaskCallback;
		client.setTimeout(30000);
		paramAsyncTaskCallback.setContext(paramContext);
		this.context = paramContext;
		if (context != null)
		{
			this.prefs = new AppPrefs(paramContext);

			try
			{
				versionCode = paramContext.getPackageManager().getPackageInfo(
						paramContext.getPackageName(), 0).versionCode;
			} catch (Exception e)
			{
			}
		}

	}

	public final void setTimeout(int paramInt)
	{
		client.setTimeout(paramInt);
	}

	private void sendRequest(String paramString, JsonResponseHandler paramAsyncTaskCallback, Context paramContext)
	{
		paramAsyncTaskCallback.setTag(paramString);
		if (paramContext != null)
		{
			try
			{
				if (paramString.contains("?"))
				{
					paramString = paramString + "&hash="+Md5Util.md5(prefs.getValue("regid"));
				} else
				{
					paramString = paramString + "?hash="+Md5Util.md5(prefs.getValue("regid"));
				}
				paramString = paramString + "&v=" + versionCode;
			} catch (Exception x)
			{
			}
		}
		client.request(paramString, paramAsyncTaskCallback);
	}

	public final void loadChannels()
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/channel.php";
		sendRequest(apiUrl, this.callback, this.context);
	}

	public final void loadAd(String AppId)
	{
		String apiUrl = "http://ads.example/api/v2/getad.php";
		String params = String.format("?appid=%s", AppId);	
		sendRequest(apiUrl + params, this.callback, this.context);
	}

	public final void loadPage(String paramString, int paramInt)
	{
		paramInt = paramInt + 1;
		
		String limitParam = "limit=" + 20;
		if (paramString.contains("?"))
		{
			paramString = paramString + "&" + limitParam;
		} else
		{
			paramString = paramString + "?" + limitParam;
		}

		if (paramInt >= 0)
		{
			String pageParam = "page=" + paramInt;
			if (paramString.contains("?"))
			{
				paramString = paramString + "&" + pageParam;
			} else
			{
				paramString = paramString + "?" + pageParam;
			}
		}

		sendRequest(paramString, this.callback, this.context);
	}

	public final void loadHot(int paramInt)
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/hot.php";
		paramInt = paramInt + 1;
		
		String limitParam = "limit=" + 20;
		if (apiUrl.contains("?"))
		{
			apiUrl = apiUrl + "&" + limitParam;
		} else
		{
			apiUrl = apiUrl + "?" + limitParam;
		}

		if (paramInt >= 0)
		{
			String pageParam = "page=" + paramInt;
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

	public final void loadNew(int paramInt1, int paramInt2, int content)
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/new.php";
		paramInt2 = paramInt2 + 1;
		
		if (paramInt1 > 0)
		{
			String limitParam = "limit=" + paramInt1;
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

		if (paramInt2 >= 0)
		{
			String pageParam = "page=" + paramInt2;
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
	
	public final void loadHotNew(String paramString)
	{
		String apiUrl = "http://content.example/mobile_app_api/news_api/hotnew.php";
		int paramInt2 = 0 ;
		
		String limitParam = "limit=" + 20;
		if (apiUrl.contains("?"))
		{
			apiUrl = apiUrl + "&" + limitParam;
		} else
		{
			apiUrl = apiUrl + "?" + limitParam;
		}

		 paramInt2 = paramInt2 + 1;

		if (paramInt2 >= 0)
		{
			String pageParam = "page=" + paramInt2;
			if (apiUrl.contains("?"))
			{
				apiUrl = apiUrl + "&" + pageParam;
			} else
			{
				apiUrl = apiUrl + "?" + pageParam;
			}
		}

		if (paramString != null && !paramString.equals(""))
		{
			String channelIdParam = "list_cat=" + paramString;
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

	public final void loadUrl(String paramString)
	{
		sendRequest(paramString, this.callback, this.context);
	}
	
	public final void register(String paramString1, String paramString2,
			String paramString3)
	{
		try
		{
			JSONObject localJSONObject = new JSONObject();
			localJSONObject.put("deviceId", paramString1);
			localJSONObject.put("regId", paramString2);
			localJSONObject.put("appId", paramString3);

			RequestParams localRequestParams = new RequestParams();
			localRequestParams.put("data", localJSONObject.toString());
			String apiUrl = "http://register.example/services_in/mobile_reg.php?event=register";
			Context paramContext = this.context;
			this.callback.setTag(apiUrl);
			if (paramContext != null)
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
			this.client.request(apiUrl, localRequestParams, this.callback);
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}
}
