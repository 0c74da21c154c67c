package com.td.util;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public final class TimeFormatter
{
	/**
	 * time is in epoch seconds. Anything up to a week old gets relative text. Anything older gets
	 * a dd-MM-yyyy date.
	 */
	public static String formatTimeAgo(long time)
	{
		String result = "";
		// For example, 5400 s ago gives 5400/3600 = 1 hour. A future time gives a negative value
		// and lands in the first branch.
		long _t = System.currentTimeMillis() / 1000 - time;
		if (_t <= 60)
		{
			result = "vừa cập nhật";
		} else if (_t <= 60 * 60)
		{
			result = (_t / 60) + " phút trước";
		} else if (_t <= 24 * 60 * 60)
		{
			result = (_t / 3600) + " giờ trước";
		} else if (_t <= 24 * 60 * 60 * 7)
		{
			result = (_t / (24 * 3600)) + " ngày trước";
		} else
		{
			Calendar calo = Calendar.getInstance(Locale.ENGLISH);
			calo.setTimeInMillis(time * 1000);
			result = DateFormat.format("dd-MM-yyyy", calo).toString();
		}
		return result;
	}
}
