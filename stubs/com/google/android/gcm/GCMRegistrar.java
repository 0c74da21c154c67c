// A stand-in for GCM registration: no push service is behind it. register makes a registration id
// on this machine and keeps it for the app, as the service would, and getRegistrationId returns it.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	/** The stand-in's own preferences, in the app's data, where the registration id is kept. */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** Checks the manifest for the push setup; with no push service there is nothing to check. */
	public static void checkManifest(Context context) { }

	/** The stored registration id, or "" when the app has not registered. */
	public static String getRegistrationId(Context context) { return prefs(context).getString("regId", ""); }

	/** Registers at once: a new id made on this machine is kept for the app. */
	public static void register(Context context, String senderId) {
		// The id is stored at once and no onRegistered callback follows. The GCM library asks the
		// push service for it and gets the answer later through the intent service.
		prefs(context).edit().putString("regId", "local-" + UUID.randomUUID()).commit();
	}
}
