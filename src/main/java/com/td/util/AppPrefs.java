/*
 * Thin wrapper over the private "budly" SharedPreferences file, holding a checked flag, a channel
 * string, three notification times and free key/value strings. Every setter commits synchronously.
 * It also builds a shared static map from remote asset URLs to a local asset path and MIME type.
 */
package com.td.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Random;

public final class AppPrefs
{
	private final String userInfoKey = "user_info";
	private final String checkedKey = "checked";
	private final String locationKey = "location";
	private SharedPreferences prefs;
	private static HashMap<String, String[]> assetMap = null;

	public AppPrefs(Context context)
	{
		this.prefs = context.getSharedPreferences("budly", Context.MODE_PRIVATE);
	}

	public final void markChecked()
	{
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean("checked", true);
		editor.commit();
	}

	public final boolean isChecked()
	{
		return this.prefs.getBoolean("checked", false);
	}

	public final void setChannel(String channels)
	{
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("m_channel", channels);
		editor.commit();
	}

	public final String getChannel()
	{
		// Defaults to "[]" so callers always receive a string even before any channel is saved.
		return this.prefs.getString("m_channel", "[]");
	}

	public final void setMorningTime(String time)
	{
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("morning_time", time);
		editor.commit();
	}

	public final String getMorningTime()
	{
		// While unset, each call returns a fresh default between "6:00" and "6:09"; the random
		// default is never stored.
		return this.prefs.getString("morning_time", "6:0" + Integer.toString(randomDigit()));
	}

	public final String getDailyTime()
	{
		return this.prefs.getString("daily_time", "12:0" + Integer.toString(randomDigit()));
	}

	private static int randomDigit()
	{
		// Yields 0 through 9, the last minute digit of the default times.
		return new Random().nextInt(10) + 0;
	}

	public final void setDailyTime(String time)
	{
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("daily_time", time);
		editor.commit();
	}

	public final String getEveningTime()
	{
		return this.prefs.getString("evening_time", "18:0" + Integer.toString(randomDigit()));
	}

	public final void putValue(String key, String value)
	{
		try
		{
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final String getValue(String key)
	{
		String value = "";
		try
		{
			// Returns "" both for a missing key and when reading fails, for example when the key
			// holds a non-string value.
			value = this.prefs.getString(key, "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	public final void setEveningTime(String time)
	{
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("evening_time", time);
		editor.commit();
	}

	/**
	 * The map is created once and shared statically. Its three entries are re-put on every call,
	 * so they overwrite any caller change to those keys while other keys are kept.
	 */
	public static HashMap<String, String[]> getAssetMap()
	{
		if (assetMap == null)
		{
			assetMap = new HashMap<String, String[]>();
		}
		assetMap.put("http://static.newsportal.example:8080/themes/mobile/js/functions.js", new String[] { "static/js/functions.js", "text/javascript" });
		assetMap.put("http://static.newsportal.example:8080/js/jquery.js", new String[] { "static/js/jquery.js", "text/javascript" });
		assetMap.put("http://static.newsportal.example:8080/themes/mobile/css/FSmain.css?v=1", new String[] { "static/css/FSmain.css", "text/css" });
		return assetMap;
	}
}
