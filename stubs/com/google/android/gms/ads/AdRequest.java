// A stand-in for the Google ad request: holds nothing, since no ad service is behind it.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		/**
		 * The device id is dropped here; Google's builder keeps it for the request.
		 */
		public Builder addTestDevice(String deviceId) { return this; }

		public AdRequest build() { return new AdRequest(); }
	}
}
