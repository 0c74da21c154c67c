/*
 * Checks three helpers under Robolectric: Md5Util's hex text of an MD5 digest, TimeFormatter's
 * relative times in Vietnamese with a date fallback, and AppPrefs' stored flag, channels, times
 * and values. Most values are read back through a new AppPrefs to show that they persist.
 */
package com.td.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void md5IsLowercaseHexWithLeadingZerosKept() {
		// The digest of "abc" holds the byte 0x01
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
	}

	@Test
	public void timeAgoSaysJustNowMinutesHoursDaysThenTheDate() {
		// formatTimeAgo takes Unix seconds. Each offset sits 20 s past a whole unit (320 s for
		// five minutes), so the unit still reads the same if a few seconds pass during the test.
		long now = System.currentTimeMillis() / 1000;
		assertEquals("vừa cập nhật", TimeFormatter.formatTimeAgo(now - 30));
		assertEquals("5 phút trước", TimeFormatter.formatTimeAgo(now - 5 * 60 - 20));
		assertEquals("3 giờ trước", TimeFormatter.formatTimeAgo(now - 3 * 3600 - 20));
		assertEquals("2 ngày trước", TimeFormatter.formatTimeAgo(now - 2 * 86400 - 20));
		// 2 January 2025, 12:00 UTC
		assertEquals("02-01-2025", TimeFormatter.formatTimeAgo(1735819200L));
	}

	@Test
	public void prefsKeepTheIntroFlagChannelsTimesAndValues() {
		// Robolectric gives each test a fresh application, so the intro flag starts unset here.
		assertFalse(new AppPrefs(context).isChecked());
		new AppPrefs(context).markChecked();
		assertTrue(new AppPrefs(context).isChecked());

		AppPrefs prefs = new AppPrefs(context);
		// An unset channel list reads as the JSON empty array.
		assertEquals("[]", prefs.getChannel());
		prefs.setChannel("[1,3]");
		assertEquals("[1,3]", new AppPrefs(context).getChannel());

		// The defaults are matched loosely: only the hour is fixed, and any minute from 00 to 09
		// passes.
		assertTrue(prefs.getMorningTime().matches("6:0\\d"));
		assertTrue(prefs.getDailyTime().matches("12:0\\d"));
		assertTrue(prefs.getEveningTime().matches("18:0\\d"));
		prefs.setMorningTime("7:15");
		prefs.setDailyTime("11:30");
		prefs.setEveningTime("20:45");
		prefs = new AppPrefs(context);
		assertEquals("7:15", prefs.getMorningTime());
		assertEquals("11:30", prefs.getDailyTime());
		assertEquals("20:45", prefs.getEveningTime());

		assertEquals("", prefs.getValue("regid"));
		prefs.putValue("regid", "abc");
		assertEquals("abc", new AppPrefs(context).getValue("regid"));
		// A key holding no string reads as missing
		assertEquals("", prefs.getValue("checked"));
	}
}
