/*
 * Activity base that locks screen orientation from the "orientation" entry in default shared
 * preferences. "portrait" and "landscape" fix the matching orientation, and any other value,
 * including the "auto" default, leaves it unspecified. It then passes the application context to
 * MyApplication.setAppContext.
 */
package com.ralrivo.readzo;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (readOrientation().equals("portrait")) {
			BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (readOrientation().equals("landscape")) {
			BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		MyApplication.setAppContext(getApplicationContext());

	}

	/**
	 * Reads the preference afresh on each call, so onCreate reads it twice when the value is not
	 * "portrait".
	 */
	private String readOrientation() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String orientation = sharedPref.getString("orientation", "auto");
		return orientation;
	}

}
