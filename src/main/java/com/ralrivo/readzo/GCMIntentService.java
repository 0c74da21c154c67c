/*
 * Turns each incoming push message into a status-bar notification. onMessage parses the JSON
 * string in the "data" extra and copies its url_smart, url_source, url_share, title and id fields
 * into the extras DetailActivity also reads; url_share is stored under "url_247". The intent
 * targets NotifyDetail2Activity and is wrapped in a PendingIntent. A missing field or malformed
 * JSON throws inside the inner try, the error is printed, and no notification is posted. The
 * registration and error callbacks do nothing beyond the default recoverable-error handling.
 */
package com.ralrivo.readzo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralrivo.readzo.service.NotifyDailyService;

import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected final void onRegistered(final String regId) {
	}

	@Override
	protected final void onMessage(final Context context, final Intent intent) {
		try{
			// A message with no extras throws here and is ignored silently by the outer catch.
			String data = intent.getExtras().getString("data");
			try{
				JSONObject parentObject = new JSONObject(data);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Trigger the notification
				Notification notification = new Notification(R.drawable.ic_launcher, "Tin247 - Cập nhật tin tức", System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL; // Cancel the notification after its selected

				// Redirect to NotifyDetail2Activity
				Intent notificationIntent = new Intent(context, NotifyDetail2Activity.class);

				notificationIntent.putExtra("url_smart", parentObject.getString("url_smart"));
				notificationIntent.putExtra("url_source", parentObject.getString("url_source"));
				notificationIntent.putExtra("url_247", parentObject.getString("url_share"));
				notificationIntent.putExtra("title", parentObject.getString("title"));
				notificationIntent.putExtra("id", parentObject.getInt("id"));
				
				// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
				// SINGLE_TOP reuses an existing NotifyDetail2Activity instead of stacking a new
				// one.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The request code is always 0, so FLAG_CANCEL_CURRENT cancels the previous
				// PendingIntent and a tap always carries the newest message's extras.
				PendingIntent pi = PendingIntent.getActivity(context, 0,
						notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				// The title and the website name have their HTML markup stripped before display.
				// The website is shown after a fixed prefix.
				notification.setLatestEventInfo(context,
						Html.fromHtml(parentObject.getString("title")).toString(),
						"Nguồn: " + Html.fromHtml(parentObject.getString("website")).toString(), pi);

				// This reuses the id owned by NotifyDailyService, so a push replaces whatever
				// notification is currently posted under that id, and that one replaces it in
				// turn.
				manager.notify(NotifyDailyService.notificationId, notification);
			}catch(Exception e){ e.printStackTrace(); }
		
		}catch(Exception ex){
			
		}
	}

	@Override
	public final void onError(final String errorId) {
	}

	@Override
	protected final boolean onRecoverableError(final Context context, final String errorId) {
		return super.onRecoverableError(context, errorId);
	}

}
