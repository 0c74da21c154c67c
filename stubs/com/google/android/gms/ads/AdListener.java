// A stand-in for the Google ad listener: the ad events the main screen handles, doing nothing here.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() { }

	public void onAdOpened() { }

	public void onAdFailedToLoad(int errorCode) { }
}
