/*
 * Robolectric tests of the notification entry points: CheckNotifyActivity opening an article from
 * a view URL's id, the NotifyDetail screens, NotifyDailyService's hot-article notification and
 * daily alarm, and GCMIntentService push messages. store inserts articles straight into the
 * database that StartFlowTest.db returns. checkNotify, open and target build or read the intents
 * the screens exchange. Tests that need the server unreachable first point NewsServer's proxy at a
 * dead port, and await and idle wait for the screens' asynchronous work.
 */
package com.ralrivo.readzo;

import static com.ralrivo.readzo.StartFlowTest.db;
import static com.ralrivo.readzo.StartFlowTest.idle;
import static com.ralrivo.readzo.StartFlowTest.next;
import static com.ralrivo.readzo.StartFlowTest.saveChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralrivo.readzo.fragment.ArticleDetailFragment;
import com.ralrivo.readzo.fragment.WebFragment;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.service.NotifyDailyService;
import com.td.util.AppPrefs;

import java.util.Calendar;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Opening articles from notifications, the daily notification and the push message. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest extends ServerTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * updateTime is in seconds, as callers pass currentTimeMillis / 1000. hot, order and read set
	 * the flags the daily choice filters and sorts on.
	 */
	Article store(int id, int cat, String title, int hot, int order, int read, long updateTime) {
		Article a = new Article();
		a.setId(id);
		a.setCatId(cat);
		a.setTitle(title);
		a.setUrlSmart("http://m.example/" + id);
		a.setUrlSource("http://src.example/" + id);
		a.setUrl247("http://share.example/" + id);
		a.setIsHot(hot);
		a.setOrderHot(order);
		a.setDownload(read);
		a.setUpdateTime(updateTime);
		db(app).insertNews(a);
		return a;
	}

	Activity checkNotify(String id) {
		// The article id travels as the iNew query parameter of a view intent's URL.
		return Robolectric.buildActivity(CheckNotifyActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://newsportal.example/tin?iNew=" + id))).setup().get();
	}

	static void assertOpens(Class<?> screen, int id, String title, String smart, String share, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("id", 0));
		assertEquals(title, intent.getStringExtra("title"));
		assertEquals(smart, intent.getStringExtra("url_smart"));
		assertEquals(share, intent.getStringExtra("url_247"));
	}

	@Test
	public void checkNotifyOpensAStoredArticleAtOnce() {
		// Already stored, so the activity starts the detail screen and finishes during setup, with
		// no waiting.
		store(1003, 3, "Bài đã lưu", 0, 0, 0, System.currentTimeMillis() / 1000);
		Activity check = checkNotify("1003");
		assertTrue(check.isFinishing());
		assertOpens(NotifyDetailActivity.class, 1003, "Bài đã lưu", "http://m.example/1003", "http://share.example/1003",
				shadowOf(check).getNextStartedActivity());
	}

	@Test
	public void checkNotifyFetchesStoresAndOpensAnArticleNotStored() throws Exception {
		final Activity check = checkNotify("1003");
		// Not stored, so the article comes from the server and the test waits for both the start
		// and the finish.
		await(() -> shadowOf(check).peekNextStartedActivity() != null && check.isFinishing());
		assertOpens(NotifyDetailActivity.class, 1003, "Phim truyền hình mới gây sốt khán giả trẻ",
				"http://m.news.example/1003.html", "http://news.example/tin/1003",
				shadowOf(check).getNextStartedActivity());
		Article stored = db(app).getNewsById(1003);
		assertEquals(3, stored.getCatId());
		assertEquals("http://baomoi.example/1003.html", stored.getUrlSource());
		assertEquals("http://m.news.example/1003.html", stored.getUrlSmart());
		// An id with spaces around it is stored under that id
		final Activity spaced = checkNotify("%201007");
		await(() -> shadowOf(spaced).peekNextStartedActivity() != null && spaced.isFinishing());
		assertEquals("http://m.news.example/1007.html", db(app).getNewsById(1007).getUrlSmart());
	}

	@Test
	public void checkNotifyClosesWhenThereIsNothingToOpen() throws Exception {
		// An empty or non-numeric id finishes the activity during setup.
		assertTrue(checkNotify("").isFinishing());
		assertTrue(checkNotify("abc").isFinishing());
		final Activity unknown = checkNotify("999");
		await(unknown::isFinishing);
		// From here on the server is unreachable, so 1004 cannot be fetched.
		NewsServer.useAsProxy(deadPort());
		final Activity down = checkNotify("1004");
		await(down::isFinishing);
		// Gives any late work time to start an activity, which the next asserts rule out.
		idle(500);
		assertNull(next(unknown));
		assertNull(next(down));
		// Neither the unknown id nor the failed fetch leaves a stored row behind.
		assertNull(db(app).getNewsById(999));
		assertNull(db(app).getNewsById(1004));
	}

	Intent open(Class<? extends FragmentActivity> screen, int id) {
		return new Intent(app, screen).putExtra("id", id).putExtra("title", "T").putExtra("url_smart", "http://m.example/" + id)
				.putExtra("url_source", "http://src.example/" + id).putExtra("url_247", "http://share.example/" + id);
	}

	@Test
	public void notifyDetailShowsSourceAndArticleAndBackOpensMain() {
		store(1001, 1, "Bài", 0, 0, 0, System.currentTimeMillis() / 1000);
		saveChannel(app, 1, "Thời sự", 1, 0);
		MainActivity.isResumed = false;
		FragmentActivity detail = Robolectric.buildActivity(NotifyDetailActivity.class, open(NotifyDetailActivity.class, 1001))
				.setup().get();
		idle(500);
		// Page 0 is a WebFragment given the source URL. The smart page is checked after the tab
		// switch has built it.
		assertEquals(WebFragment.class, StartFlowTest.pager(detail, 0).getClass());
		assertEquals("http://src.example/1001", StartFlowTest.pager(detail, 0).getArguments().getString("url"));
		detail.findViewById(R.id.btn_tab2).performClick();
		idle(500);
		Bundle args = StartFlowTest.pager(detail, 1).getArguments();
		assertEquals(ArticleDetailFragment.class, StartFlowTest.pager(detail, 1).getClass());
		assertEquals("http://m.example/1001", args.getString("url"));
		assertEquals(1001, args.getInt("id"));
		// Showing the article page marks it read.
		assertEquals(1, db(app).getNewsById(1001).getDownload());

		detail.findViewById(R.id.back_btn).performClick();
		assertTrue(detail.isFinishing());
		// isResumed is false and a channel is selected, so back opens MainActivity.
		assertEquals(MainActivity.class.getName(), next(detail));
	}

	@Test
	public void notifyDetailBackOpensSplashWithoutChannelsAndNothingWhileMainIsShown() {
		MainActivity.isResumed = false;
		FragmentActivity detail = Robolectric.buildActivity(NotifyDetail2Activity.class,
				open(NotifyDetail2Activity.class, 1001)).setup().get();
		idle(500);
		// The notify pager holds a single page.
		assertEquals(1, ((android.support.v4.view.ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		// No channel is saved yet, so back opens the splash screen.
		assertEquals(SplashActivity.class.getName(), next(detail));

		saveChannel(app, 1, "Thời sự", 1, 0);
		MainActivity.isResumed = true;
		detail = Robolectric.buildActivity(NotifyDetail2Activity.class, open(NotifyDetail2Activity.class, 1001)).setup().get();
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		assertNull(next(detail));
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The notification's tap target. */
	Intent target(Notification n) {
		// The intent saved in the notification's content PendingIntent.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void dailyServiceStoresNewsNotifiesAnUnreadHotArticleOfTheChosenChannelsAndSchedulesTheNext() throws Exception {
		// The chosen channels are stored in prefs as a JSON list of id and name pairs, here 2 and
		// 3.
		new AppPrefs(app).setChannel("[{\"id\":2,\"name\":\"Thể thao\"},{\"id\":3,\"name\":\"Giải trí\"}]");
		Robolectric.buildService(NotifyDailyService.class).create();
		// The test takes a scheduled alarm as the sign that the service's run has finished.
		await(() -> alarms().peekNextScheduledAlarm() != null);
		// The articles of channels 2 and 3, most viewed first, are stored as hot
		int[] hot = { 1022, 1010, 1027, 1015, 1003, 1018, 1006, 1023, 1011, 1026, 1014, 1002, 1019, 1007 };
		// The order index equals the position in this list, 0 for the most viewed.
		for (int i = 0; i < hot.length; i++) {
			assertEquals(1, db(app).getNewsById(hot[i]).getIsHot());
			assertEquals(i, db(app).getNewsById(hot[i]).getOrderHot());
		}
		// 1001 is not stored, so articles outside the chosen channels are not saved.
		assertNull(db(app).getNewsById(1001));
		Notification n = shadowOf(notifications()).getNotification(NotifyDailyService.notificationId);
		Intent tap = target(n);
		Article shown = db(app).getNewsById(tap.getIntExtra("id", 0));
		assertTrue(shown.getCatId() == 2 || shown.getCatId() == 3);
		// The notified article must be unread.
		assertEquals(0, shown.getDownload());
		assertOpens(NotifyDetail2Activity.class, shown.getId(), shown.getTitle(), shown.getUrlSmart(), shown.getUrl247(), tap);
		assertEquals(shown.getTitle(), shadowOf(n).getContentTitle().toString());
		// The text is the article's website prefixed with "Nguồn: ".
		assertEquals("Nguồn: " + shown.getWebsite(), shadowOf(n).getContentText().toString());

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// Repeats once a day and fires this service again.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(NotifyDailyService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void dailyNotificationTakesTheNewestUnreadRecentHotArticleChosenChannelsFirst() throws Exception {
		// With the server dead, the choice comes only from the articles stored below.
		NewsServer.useAsProxy(deadPort());
		new AppPrefs(app).setChannel("[{\"id\":2,\"name\":\"Thể thao\"}]");
		long now = System.currentTimeMillis() / 1000;
		// Channel 2 holds only ineligible articles: 1 is read, 2 is seven hours old and 3 is not
		// hot. Among channel 1's eligible articles, 4 is newer than 5, so 4 is chosen.
		store(1, 2, "đã đọc", 1, 0, 1, now);
		store(2, 2, "cũ", 1, 0, 0, now - 7 * 3600);
		store(3, 2, "không nóng", 0, 0, 0, now);
		store(4, 1, "kênh khác, mới hơn", 1, 1, 0, now);
		store(5, 1, "kênh khác, cũ hơn", 1, 0, 0, now - 60);
		assertEquals(4, daily());
		// An eligible article in a chosen channel beats the newer one from channel 1. At one hour
		// old it still counts as recent, unlike the seven hours of article 2.
		store(6, 2, "kênh đã chọn", 1, 9, 0, now - 3600);
		assertEquals(6, daily());
	}

	/** Runs the daily service with the server down; the id it notifies. */
	int daily() throws Exception {
		Robolectric.buildService(NotifyDailyService.class).create();
		// Waits for the notification and reads its target id. Cancelling it makes the next call
		// wait for a fresh one.
		await(() -> shadowOf(notifications()).getNotification(NotifyDailyService.notificationId) != null);
		int id = target(shadowOf(notifications()).getNotification(NotifyDailyService.notificationId)).getIntExtra("id", 0);
		notifications().cancelAll();
		return id;
	}

	@Test
	public void dailyServiceNotifiesNothingWithoutNewsAndSchedulesNothing() throws Exception {
		NewsServer.useAsProxy(deadPort());
		NotifyDailyService service = Robolectric.buildService(NotifyDailyService.class).create().get();
		// Real time for the background attempt to fail, then the looper tasks it posted.
		Thread.sleep(1000);
		idle(1000);
		assertEquals(0, shadowOf(notifications()).size());
		assertNull(alarms().peekNextScheduledAlarm());
		// It stops, so the next alarm creates it again
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** The next alarm's time of day as "H:M", and whether it is tomorrow. */
	String schedule(String morning, String noon, String evening) {
		AppPrefs prefs = new AppPrefs(app);
		prefs.setMorningTime(morning);
		prefs.setDailyTime(noon);
		prefs.setEveningTime(evening);
		// Schedules from the three times saved in prefs; the shadow records the trigger time read
		// below.
		NotifyDailyService.scheduleDailyAlarm(app);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().getNextScheduledAlarm().triggerAtTime);
		Calendar today = Calendar.getInstance();
		// Minutes print without padding, so 0:00 gives "0:0". " tomorrow" is added when the day of
		// year differs from today's.
		return at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE)
				+ (at.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ? "" : " tomorrow");
	}

	@Test
	public void alarmIsTheNextOfMorningNoonAndEveningElseTomorrowMorning() {
		Calendar now = Calendar.getInstance();
		boolean last = now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59;
		// At exactly 23:59 that time counts as passed, so tomorrow's midnight is expected instead.
		assertEquals(last ? "0:0 tomorrow" : "23:59", schedule("0:00", "23:59", "0:00"));
		// All three times at midnight have already passed today, so the alarm is tomorrow at 0:00.
		assertEquals("0:0 tomorrow", schedule("0:00", "0:00", "0:00"));
	}

	@Test
	public void pushMessagePostsANotificationOpeningItsArticle() throws Exception {
		JSONObject data = new JSONObject().put("id", 1005).put("title", "Mưa <b>lớn</b>").put("url_smart", "http://m.example/1005")
				.put("url_source", "http://src.example/1005").put("url_share", "http://share.example/1005")
				.put("website", "docbao.example");
		GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
		// The payload is one JSON string extra named data.
		push.onMessage(app, new Intent().putExtra("data", data.toString()));
		Notification n = shadowOf(notifications()).getNotification(NotifyDailyService.notificationId);
		// The shown title has its tags removed, while the tap intent keeps the raw title.
		assertEquals("Mưa lớn", shadowOf(n).getContentTitle().toString());
		assertEquals("Nguồn: docbao.example", shadowOf(n).getContentText().toString());
		assertOpens(NotifyDetail2Activity.class, 1005, "Mưa <b>lớn</b>", "http://m.example/1005", "http://share.example/1005",
				target(n));
	}

	@Test
	public void pushMessageWithoutItsDataPostsNothing() throws Exception {
		GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
		// An intent with no data extra at all.
		push.onMessage(app, new Intent());
		// No "website"
		JSONObject partial = new JSONObject().put("id", 1).put("title", "t").put("url_smart", "a").put("url_source", "b")
				.put("url_share", "c");
		push.onMessage(app, new Intent().putExtra("data", partial.toString()));
		// Neither message posts anything; a missing website field alone is enough to post nothing.
		assertEquals(0, shadowOf(notifications()).size());
	}
}
