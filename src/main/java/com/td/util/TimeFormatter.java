/*
 * Turns a Unix timestamp in seconds into a relative Vietnamese phrase, using minutes, hours or
 * days for up to a week and a dd-MM-yyyy date after that.
 */
package com.td.util;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public final class TimeFormatter
{
	public static String formatTimeAgo(long time)
	{
		String result = "";
		long secondsAgo = System.currentTimeMillis() / 1000 - time;
		// Future timestamps give a negative difference and also land here. For example, 7200
		// seconds ago falls in the hour branch as 2.
		if (secondsAgo <= 60)
		{
			result = "vừa cập nhật";
		} else if (secondsAgo <= 60 * 60)
		{
			result = (secondsAgo / 60) + " phút trước";
		} else if (secondsAgo <= 24 * 60 * 60)
		{
			result = (secondsAgo / 3600) + " giờ trước";
		} else if (secondsAgo <= 24 * 60 * 60 * 7)
		{
			result = (secondsAgo / (24 * 3600)) + " ngày trước";
		} else
		{
			Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
			calendar.setTimeInMillis(time * 1000);
			result = DateFormat.format("dd-MM-yyyy", calendar).toString();
		}
		return result;
	}
}
