// A stand-in for GCM registration: no push service is behind it, so no device is ever registered.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	/** Checks the manifest for the push setup; with no push service there is nothing to check. */
	public static void a(Context context) { }

	/** The stored registration id: always none, since nothing registers. */
	public static String getRegistrationId(Context context) { return ""; }

	/** Asks for a registration; no push service answers. */
	public static void register(Context context, String senderId) { }
}
