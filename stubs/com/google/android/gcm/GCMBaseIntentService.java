// A stand-in for GCM's intent service: no push service is behind it; an intent handed to the
// service is passed to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String senderId) { super("GCMIntentService-" + senderId); }

	/**
	 * Every intent goes to onMessage whatever its action, so onRegistered and onError are never
	 * called here. The GCM library's service picks the callback from the intent's action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) { onMessage(getApplicationContext(), intent); }

	protected abstract void onMessage(Context context, Intent intent);

	/** Called with the id of a new registration. */
	protected abstract void onRegistered(String regId);

	/** Called with the error of a failed registration. */
	public abstract void onError(String errorId);

	/** Returns true to have the failed operation tried again. */
	protected boolean onRecoverableError(Context context, String errorId) { return true; }
}
