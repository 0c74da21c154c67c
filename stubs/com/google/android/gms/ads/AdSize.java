// A stand-in for the Google ad sizes: the one size the app asks for, with no dimensions behind it.
package com.google.android.gms.ads;

public final class AdSize {
	/** The banner size the main screen asks for. */
	public static final AdSize g = new AdSize();
}
