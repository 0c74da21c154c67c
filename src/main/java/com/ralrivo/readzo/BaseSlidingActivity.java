/*
 * Applies the same preference-driven orientation lock as BaseActivity, on top of SlidingActivity.
 * Any value other than "portrait" or "landscape", including the "auto" default, leaves orientation
 * unspecified, and the application context is then handed to MyApplication.
 */
package com.ralrivo.readzo;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.td.slideactivity.SlidingActivity;

public class BaseSlidingActivity extends SlidingActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (readOrientation().equals("portrait")) {
			BaseSlidingActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (readOrientation().equals("landscape")) {
			BaseSlidingActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			BaseSlidingActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		MyApplication.setAppContext(getApplicationContext());

	}

	/**
	 * Returns "auto" when the key has never been set, which falls through to the unspecified
	 * branch.
	 */
	private String readOrientation() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String orientation = sharedPref.getString("orientation", "auto");
		return orientation;
	}

}
