// A stand-in for the Google ad view: no ad service is rebuilt, so it serves no ad and stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) { super(context); }

	/**
	 * The unit id and the size are dropped, so loadAd never checks them, while Google's AdView
	 * throws if either is missing when loadAd runs.
	 */
	public void setAdUnitId(String adUnitId) { }

	public void setAdSize(AdSize adSize) { }

	/** Serves no ad: nothing is loaded and the listener is never told of an ad. */
	public void loadAd(AdRequest request) { }

	public void setAdListener(AdListener listener) { }
}
