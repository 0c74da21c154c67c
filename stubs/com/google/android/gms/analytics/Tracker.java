// A stand-in for the Google Analytics tracker: screen names and hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	/** Sets the screen name of the following hits. */
	public void setScreenName(String screenName) { }

	/** Sends a hit. */
	public void send(Map<String, String> hit) { }
}
