/*
 * Fetches hot and new articles for the user's channels, stores them locally, posts a notification
 * for one unread hot article and then stops itself. It is started by the alarm that
 * scheduleDailyAlarm registers. onCreate joins the channel ids and asks NewsApi for both lists.
 * Its response handler parses each array into Article objects and saves them through
 * NewsRepository, then calls showNotification. showNotification picks an unread hot article from
 * the store, posts it and reschedules the alarm. scheduleDailyAlarm chooses the next configured
 * time and registers a repeating wake-up that restarts this service.
 */
package com.ralrivo.readzo.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.Html;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.news.JsonResponseHandler;
import com.td.news.NewsApi;
import com.td.util.AppPrefs;
import com.ralrivo.readzo.NotifyDetail2Activity;
import com.ralrivo.readzo.R;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyDailyService extends Service {
	/**
	 * A fixed id, so each new notification replaces the previous one instead of stacking beside
	 * it.
	 */
	public static int notificationId = 291;

	/**
	 * Thumbnails preloaded in onCreate are kept in both the memory and disk caches, with EXIF
	 * orientation applied.
	 */
	DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

	NewsRepository newsCache;

	/**
	 * Comma-separated channel ids. onCreate builds them, and the response callbacks read them when
	 * choosing which article to announce.
	 */
	String catIds = "";

	@Override
	public IBinder onBind(Intent intent) {
		onRebind(intent);
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind on later binds.
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			newsCache = new NewsRepository(DatabaseFactory.getInstance(this));
			final Context context = getApplicationContext();
			catIds = "";
			AppPrefs prefs = new AppPrefs(context);
			try {
				// Joins the id of each entry in the stored channel JSON array with ", ":
				// [{"id":3},{"id":7}] gives "3, 7". An entry without an id is skipped, and an
				// unreadable channel value leaves catIds empty.
				JSONArray jsonArr = new JSONArray(prefs.getChannel());
				for (int i = 0; i < jsonArr.length(); i++) {
					try {
						JSONObject chJson = jsonArr.getJSONObject(i);
						if (i < jsonArr.length() - 1) {
							catIds += chJson.getString("id") + ", ";
						} else {
							catIds += chJson.getString("id");
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			new NewsApi(new JsonResponseHandler() {
				@Override
				public void onParsed(JSONObject jsonObj) {
					jsonObj.toString();
					try {
						// Lists are saved only when the status is 200. Any other status, or a
						// failure to read the envelope, still ends in showNotification below,
						// which then draws on articles stored earlier.
						if (jsonObj.getInt("status") == 200) {
							JSONArray articles = jsonObj.getJSONObject("data")
									.getJSONArray("hot");
							ArrayList<Article> list = new ArrayList<Article>();
							// Each hot article keeps its feed position in orderHot. A missing
							// thumbnail, title, description, url_smart or url_source throws and
							// drops just that article. A failure on id or timestamp is logged and
							// the article is kept without that value. Every other field is copied
							// only when present.
							for (int i = 0; i < articles.length(); i++) {
								try {
									JSONObject articleObj = articles
											.getJSONObject(i);
									Article article = new Article();
									try {
										article.setId(articleObj.getInt("id"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									article.setThumbnail(articleObj
											.getString("thumbnail"));
									if (articleObj.has("thumbnail_full")) {
										article.setThumbnailFull(articleObj
												.getString("thumbnail_full"));
									}
									article.setTitle(articleObj.getString("title"));
									article.setDescription(articleObj.getString("description"));
									try {
										if (articleObj.has("cat_id")) {
											article.setCatId(articleObj.getInt("cat_id"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									article.setIsHot(1);
									article.setOrderHot(i);
									article.setUrlSmart(
											articleObj.getString("url_smart"));
									article.setUrlSource(
											articleObj.getString("url_source"));
									if (articleObj.has("url_share")) {
										article.setUrl247(
												articleObj.getString("url_share"));
									}
									if (articleObj.has("data")) {
										article.setContent(
												articleObj.getString("data"));
									}
									if (articleObj.has("website")) {
										article.setWebsite(
												articleObj.getString("website"));
									}
									try {
										article.setTimestamp(
												articleObj.getInt("timestamp"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (articleObj.has("views")) {
										article.setViews(
												articleObj.getString("views"));
									}
									if (articleObj.has("author")) {
										article.setAuthor(
												articleObj.getString("author"));
									}
									try {
										list.add(article);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							try {
								// The hot list is saved with true and the new list with false. A
								// failed save is ignored, so the other list and the notification
								// still go ahead.
								newsCache.saveNewsList(list, true);
							} catch (Exception e) {
							}
							articles = jsonObj.getJSONObject("data").getJSONArray(
									"new");
							list = new ArrayList<Article>();
							// Uses the same mapping as the hot list, except these articles are not
							// marked hot and views and author are not read.
							for (int i = 0; i < articles.length(); i++) {
								try {
									JSONObject articleObj = articles
											.getJSONObject(i);
									Article article = new Article();
									try {
										article.setId(articleObj.getInt("id"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									article.setThumbnail(articleObj
											.getString("thumbnail"));
									if (articleObj.has("thumbnail_full")) {
										article.setThumbnailFull(articleObj
												.getString("thumbnail_full"));
									}
									// Preload the article image
									try {
										// Runs with a null listener, so the loaded image only
										// lands in the loader's caches.
										ImageLoader.getInstance()
												.loadImage(article.getThumbnail(),
														imageOptions, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
									article.setTitle(articleObj.getString("title"));
									article.setDescription(articleObj.getString("description"));
									try {
										if (articleObj.has("cat_id")) {
											article.setCatId(articleObj.getInt("cat_id"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									article.setUrlSmart(
											articleObj.getString("url_smart"));
									article.setUrlSource(
											articleObj.getString("url_source"));
									if (articleObj.has("url_share")) {
										article.setUrl247(
												articleObj.getString("url_share"));
									}
									if (articleObj.has("data")) {
										article.setContent(
												articleObj.getString("data"));
									}
									try {
										article.setTimestamp(
												articleObj.getInt("timestamp"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (articleObj.has("website")) {
										article.setWebsite(
												articleObj.getString("website"));
									}
									try {
										list.add(article);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							try {
								newsCache.saveNewsList(list, false);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// onDone below also calls showNotification with the same ids.
					showNotification(catIds);
				}

				@Override
				public void onDone() {
					showNotification(catIds);
				}

			}, context).loadHotNew(catIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void showNotification(String catIds) {
		try {
			// Prefers an unread hot article in the user's channels and then retries with an empty
			// id list. If neither finds one, nothing is posted and the alarm is not rescheduled
			// here.
			Article unreadArticle = newsCache.getUnreadHotNews(catIds);
			if (unreadArticle == null) {
				unreadArticle = newsCache.getUnreadHotNews("");
			}
			if (unreadArticle != null) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification mNotification = new Notification(
						R.drawable.ic_launcher, "DailyNews - Cập nhật tin tức",
						System.currentTimeMillis());
				// Auto-cancel removes the notification once it is tapped.
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

				Intent actionIntent = new Intent(this,
						NotifyDetail2Activity.class);
				actionIntent.putExtra("url_smart", unreadArticle.getUrlSmart());
				actionIntent.putExtra("url_source", unreadArticle.getUrlSource());
				actionIntent.putExtra("url_247", unreadArticle.getUrl247());
				actionIntent.putExtra("title", unreadArticle.getTitle());
				actionIntent.putExtra("id", unreadArticle.getId());
				actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// SINGLE_TOP together with CLEAR_TOP reuses an existing NotifyDetail2Activity and
				// clears the activities above it, rather than stacking another copy.
				actionIntent
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				actionIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String contentStr;
				// When a website is set, the body reads as a source line. Otherwise the body is
				// the description with its HTML markup stripped.
				if (unreadArticle.getWebsite() == null
						|| unreadArticle.getWebsite().equals("")) {
					contentStr = unreadArticle.getDescription();
					contentStr = Html.fromHtml(contentStr).toString();
				} else {
					contentStr = "Nguồn: " + unreadArticle.getWebsite();
				}
				// Request code 0 with CANCEL_CURRENT discards any earlier pending intent for this
				// activity, so a tap always carries this article's extras.
				PendingIntent operation = PendingIntent
						.getActivity(this, 0,
								actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				mNotification.setLatestEventInfo(this,
						Html.fromHtml(unreadArticle.getTitle()).toString(), contentStr, operation);
				mNotificationManager.notify(notificationId, mNotification);
				// The alarm is rescheduled after each posted notification, so the next configured
				// time ahead of now is chosen.
				scheduleDailyAlarm(getApplicationContext());
			}
			// Stops with nothing to show too, so the next alarm creates the service again.
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Schedules the next of the morning, daily and evening times still ahead today,
	// falling back to tomorrow's morning time
	public static void scheduleDailyAlarm(final Context context) {
		try {
			AppPrefs prefs = new AppPrefs(context);
			String morningTimeValue = prefs.getMorningTime();
			String dailyTimeValue = prefs.getDailyTime();
			String eveningTimeValue = prefs.getEveningTime();
			// Each time is an "H:mm" string. A value that does not split into exactly two parts is
			// skipped. A non-numeric part throws, and the exception is logged with nothing
			// scheduled.
			String[] morningTimeArr = morningTimeValue.split(":");
			String[] dailyTimeArr = dailyTimeValue.split(":");
			String[] eveningTimeArr = eveningTimeValue.split(":");
			int hour = 0;
			int minute = 0;
			Date now = new Date(System.currentTimeMillis());
			int currentHour = now.getHours();
			int currentMinute = now.getMinutes();
			// A time counts as ahead only if it is strictly later than now, so a time equal to the
			// current minute has passed. Checks run in the order morning, daily, evening. With
			// 07:00, 12:00 and 19:00 at 13:30, the first two have passed and 19:00 is chosen. At
			// 20:10 none is ahead, and the fallback takes 07:00.
			if (morningTimeArr.length == 2
					&& (currentHour < Integer.parseInt(morningTimeArr[0]) || (currentHour == Integer
							.parseInt(morningTimeArr[0]))
							&& currentMinute < Integer.parseInt(morningTimeArr[1]))) {
				hour = Integer.parseInt(morningTimeArr[0]);
				minute = Integer.parseInt(morningTimeArr[1]);
			} else if (dailyTimeArr.length == 2
					&& (currentHour < Integer.parseInt(dailyTimeArr[0]) || (currentHour == Integer
							.parseInt(dailyTimeArr[0]))
							&& currentMinute < Integer.parseInt(dailyTimeArr[1]))) {
				hour = Integer.parseInt(dailyTimeArr[0]);
				minute = Integer.parseInt(dailyTimeArr[1]);
			} else if (eveningTimeArr.length == 2
					&& (currentHour < Integer.parseInt(eveningTimeArr[0]) || (currentHour == Integer
							.parseInt(eveningTimeArr[0]))
							&& currentMinute < Integer.parseInt(eveningTimeArr[1]))) {
				hour = Integer.parseInt(eveningTimeArr[0]);
				minute = Integer.parseInt(eveningTimeArr[1]);
			} else if (morningTimeArr.length == 2) {
				hour = Integer.parseInt(morningTimeArr[0]);
				minute = Integer.parseInt(morningTimeArr[1]);
			} else {
				// With no usable morning time and no other time ahead, hour and minute of -1 skip
				// the scheduling below.
				hour = minute = -1;
			}
			if (hour >= 0 && minute >= 0) {
				Intent intent = new Intent(context, NotifyDailyService.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The same intent and request code are used on every call, so the cancel below
				// removes the alarm set on the previous run before the new one is registered.
				PendingIntent pendingIntent = PendingIntent.getService(context,
						0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				try {
					// Continuing the example: at 20:10 the calendar is first set to 07:00 today,
					// which is before now, so one day is added.
					GregorianCalendar cal = new GregorianCalendar();
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minute);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					// Add one day to get tomorrow's wake-up times if they have
					// passed
					// today
					if (cal.before(new GregorianCalendar())) {
						cal.add(Calendar.DAY_OF_MONTH, 1);
					}

					// Wakes the device and repeats every day at the chosen time. Each run of
					// showNotification then re-registers the alarm, possibly at a different
					// configured time.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
							cal.getTimeInMillis(),
							AlarmManager.INTERVAL_DAY, pendingIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
