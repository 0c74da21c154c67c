/*
 * Checks the app from launch to the main screen with Robolectric: where the splash routes, how the
 * intro loads, shows and picks channels, and how the main screen builds a tab and page per
 * selected channel. It also checks when the main screen adds an ad view and that it registers the
 * device with the server. State is set up through AppPrefs and the repository before an activity
 * is built. The outcome is read back from views, from those same stores and from the devices the
 * server recorded. Pointing the app at a dead port, or at a server with its own channels,
 * exercises failed and partial replies.
 */
package com.ralrivo.readzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.fragment.CategoryFragment;
import com.ralrivo.readzo.fragment.CategoryFragment3;
import com.ralrivo.readzo.fragment.CategoryFragment4;
import com.ralrivo.readzo.fragment.IntroFinalFragment;
import com.ralrivo.readzo.fragment.ReadCategoryFragment;
import com.ralrivo.readzo.fragment.SettingsHostFragment;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;
import com.ralrivo.readzo.view.Tab;
import com.td.util.AppPrefs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** Splash routing, the intro, the main screen's tabs, its ad, and device registration. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends ServerTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** The intro's welcome icons float forever: frames come only as the clock is moved. */
	static IntroActivity intro() {
		// With the choreographer paused, frames come only as idleFor moves the clock, so the
		// looper can go idle despite the endless animation; 100 ms of clock are then run.
		ShadowChoreographer.setPaused(true);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		idle(100);
		return intro;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A port nothing listens on. */
	static NewsRepository db(Context context) {
		// A new repository over the application's database on each call.
		return new NewsRepository(DatabaseFactory.getInstance(context));
	}

	static void saveChannel(Context context, int id, String name, int selected, int order) {
		Channel c = new Channel();
		c.setCatId(id);
		c.setName(name);
		c.setUrl("http://news.example/api/v2/category.php?iCat=" + id);
		c.setSelected(selected);
		c.setSortOrder(order);
		// Saving a channel with an existing id replaces it, which the tests use to change
		// selection or order.
		db(context).saveCat(c);
	}

	static String next(Activity activity) {
		// The intent this activity started, or null when it started none.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	String splash() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 2000 ms of clock is enough for the splash to choose and start the next screen and to
		// finish.
		idle(2000);
		assertTrue(splash.isFinishing());
		return next(splash);
	}

	@Test
	public void splashOpensTheIntroFirstAndTheMainScreenOnceTheIntroIsDone() {
		// A fresh install goes to the intro. Once the intro is marked done and a selected channel
		// exists, the splash goes to the main screen.
		assertEquals(IntroActivity.class.getName(), splash());
		new AppPrefs(app).markChecked();
		saveChannel(app, 1, "Thời sự", 1, 0);
		assertEquals(MainActivity.class.getName(), splash());
	}

	@Test
	public void splashNeedsBothTheIntroDoneAndAChosenChannel() {
		saveChannel(app, 1, "Thời sự", 1, 0);
		assertEquals(IntroActivity.class.getName(), splash());
		// Re-saving channel 1 unselected leaves no chosen channel, so even with the intro done the
		// splash still opens the intro.
		saveChannel(app, 1, "Thời sự", 0, 0);
		new AppPrefs(app).markChecked();
		assertEquals(IntroActivity.class.getName(), splash());
	}

	static List<String> names(List<Channel> channels) {
		List<String> names = new ArrayList<String>();
		for (Channel c : channels)
			names.add(c.getName());
		return names;
	}

	@Test
	public void introRetriesAFailedLoadTogglesChannelsAndItsLastPageOpensMain() throws Exception {
		// A load from a dead port fails: the retry button appears, the grid stays empty, a toast
		// reports the failed connection, and paging is still unlocked.
		NewsServer.useAsProxy(deadPort());
		final IntroActivity intro = intro();
		final View retry = intro.findViewById(R.id.retryBtn);
		final GridView grid = (GridView) intro.findViewById(R.id.gridview);
		// Paging is unlocked even when nothing loaded
		await(() -> retry.getVisibility() == View.VISIBLE && intro.isPagingUnlocked());
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("Kết nối không thành công!", ShadowToast.getTextOfLatestToast());

		// Retrying against the shared server lists its four channels and selects all of them.
		NewsServer.useAsProxy(server.port());
		retry.performClick();
		await(() -> grid.getAdapter().getCount() == 4);
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(4, db(app).getSelectedCats().size());
		// Cell 3 is deselected and then selected again, then cell 0 is deselected, leaving
		// channels 2, 3 and 4 selected.
		grid.performItemClick(null, 3, 0);
		assertEquals(Arrays.asList("Thời sự", "Thể thao", "Giải trí"), names(db(app).getSelectedCats()));
		grid.performItemClick(null, 3, 0);
		grid.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("Thể thao", "Giải trí", "Kinh tế - Tài chính"), names(db(app).getSelectedCats()));

		((View) grid.getParent().getParent()).findViewById(R.id.welcomeNextButton).performClick();
		idle(1000);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		assertEquals(2, pager.getCurrentItem());
		Fragment last = pager(intro, 2);
		assertEquals(IntroFinalFragment.class, last.getClass());
		assertFalse(new AppPrefs(app).isChecked());
		((ViewGroup) last.getView()).getChildAt(0).performClick();
		assertTrue(new AppPrefs(app).isChecked());
		assertEquals(MainActivity.class.getName(), next(intro));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void introListsOnlyActiveChannelsAndChoosesTheFirstTwelve() throws Exception {
		JSONArray channels = new JSONArray();
		// Fourteen channels with ids 1 to 14, none selected by the server; the one at index 5 is
		// inactive.
		for (int i = 0; i < 14; i++)
			channels.put(new JSONObject().put("cat_id", i + 1).put("name", "Kênh " + i).put("new_icon", "0x2605")
					.put("active", i == 5 ? 0 : 1).put("selected", 0).put("url", "http://news.example/c" + i));
		NewsServer own = serve(channels);
		try {
			IntroActivity intro = intro();
			final GridView grid = (GridView) intro.findViewById(R.id.gridview);
			await(() -> grid.getAdapter().getCount() > 0);
			// 13 active channels, at most twelve cells
			assertEquals(12, grid.getAdapter().getCount());
			// The intro selects the channels among the first twelve served, skipping the inactive
			// one: indices 0 to 4 and 6 to 11, eleven in all, the eleventh being "Kênh 11". All 13
			// active channels are still stored.
			List<String> chosen = names(db(app).getSelectedCats());
			assertEquals(11, chosen.size());
			assertEquals("Kênh 11", chosen.get(10));
			assertFalse(chosen.contains("Kênh 5"));
			assertEquals(13, db(app).getActiveCats().size());
		} finally {
			own.stop();
		}
	}

	/** Loads again after a reply broken off past two channels: each channel is listed once, a choice made stays. */
	@Test
	public void introLoadingAgainListsEachChannelOnceAndKeepsTheChoices() throws Exception {
		JSONArray channels = new JSONArray();
		for (int i = 1; i <= 3; i++)
			channels.put(new JSONObject().put("cat_id", i).put("name", "Kênh " + i).put("active", 1).put("url", "u" + i));
		// The third channel has no url. Only the first two reach the grid, and retry appears.
		channels.getJSONObject(2).remove("url");
		NewsServer own = serve(channels);
		try {
			IntroActivity intro = intro();
			final View retry = intro.findViewById(R.id.retryBtn);
			final View progress = intro.findViewById(R.id.progressBar);
			final GridView grid = (GridView) intro.findViewById(R.id.gridview);
			await(() -> retry.getVisibility() == View.VISIBLE);
			assertEquals(2, grid.getAdapter().getCount());
			// Cell 0 deselects "Kênh 1", whose id 1 is also the shared server's first channel.
			grid.performItemClick(null, 0, 0);

			// After the retry, the shared server's four channels replace the two with ids 1 and 2
			// instead of being added beside them. Channel 1 stays deselected, because the choice
			// made before the reload is kept.
			NewsServer.useAsProxy(server.port());
			retry.performClick();
			await(() -> progress.getVisibility() == View.GONE);
			assertEquals(4, grid.getAdapter().getCount());
			assertEquals(Arrays.asList("Thể thao", "Giải trí", "Kinh tế - Tài chính"), names(db(app).getSelectedCats()));
		} finally {
			own.stop();
		}
	}

	/** Starts a server of these channels and no articles, which the app reaches as its proxy. */
	static NewsServer serve(JSONArray channels) throws Exception {
		// Writes a temp JSON file with the given channels and an empty article list, starts a
		// server on a free port from it and makes that server the proxy. The caller stops it, and
		// the base class points the app back at the shared server before the next test.
		File data = File.createTempFile("channels", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), new JSONObject().put("channels", channels).put("articles", new JSONArray())
				.toString().getBytes("UTF-8"));
		NewsServer own = NewsServer.start(0, data);
		NewsServer.useAsProxy(own.port());
		return own;
	}

	static Fragment pager(android.support.v4.app.FragmentActivity activity, int pos) {
		// Looks a page up by the tag the support FragmentPagerAdapter gives its fragments, built
		// from the pager's id and the position; null when that page has not been built.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
	}

	@Test
	public void mainScreenHasATabPerChosenChannelAndEachTabReachesItsPage() throws Exception {
		new AppPrefs(app).markChecked();
		// Channel 4 at order 1 and channel 1 at order 3 are selected; channel 2 is not. The strip
		// shows two fixed tabs, then the selected channels in sort order, then the read and
		// settings tabs, with channel 4's name on two lines.
		saveChannel(app, 4, "Kinh tế - Tài chính", 1, 1);
		saveChannel(app, 2, "Thể thao", 0, 2);
		saveChannel(app, 1, "Thời sự", 1, 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(500);
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++)
			titles.add(((TextView) strip.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("Bài viết\nmới", "ReadZo\nđề xuất", "Kinh tế\nTài chính", "Thời sự", "Đã đọc", "Cài đặt"),
				titles);
		ViewPager viewPager = (ViewPager) main.findViewById(R.id.pager);
		Class<?>[] pages = { CategoryFragment4.class, CategoryFragment3.class, CategoryFragment.class,
				CategoryFragment.class, ReadCategoryFragment.class, SettingsHostFragment.class };
		// Channel pages carry their channel id in the id argument; every other page carries -1.
		int[] ids = { -1, -1, 4, 1, -1, -1 };
		for (int i = 0; i < pages.length; i++) {
			strip.getChildAt(i).performClick();
			idle(300);
			assertEquals(i, viewPager.getCurrentItem());
			assertEquals(pages[i], pager(main, i).getClass());
			assertEquals(ids[i], pager(main, i).getArguments().getInt("id"));
			assertTrue(pager(main, i).getView().isShown());
		}
		// The read page, already built and empty, reloads when its tab is shown again
		final ListView read = (ListView) pager(main, 4).getView().findViewById(R.id.list);
		assertEquals(0, read.getAdapter().getCount());
		// Article 9001 in channel 1 is inserted after the read page was built empty, so it appears
		// only if showing the tab again reloads the list.
		Article article = new Article();
		article.setId(9001);
		article.setCatId(1);
		article.setTitle("Bài đã đọc");
		article.setDownload(1);
		db(app).insertNews(article);
		strip.getChildAt(4).performClick();
		await(() -> read.getAdapter().getCount() == 1);
		assertEquals(9001, ((Article) read.getAdapter().getItem(0)).getId());
		// The daily notification is scheduled
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm().interval);
	}

	@Test
	public void newTabsGetPagesOfTheirOwn() throws Exception {
		saveChannel(app, 1, "Thời sự", 1, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager viewPager = (ViewPager) main.findViewById(R.id.pager);
		// Visiting pages 0 to 4 builds their fragments and keeps them in the fragment manager.
		for (int i = 0; i < 5; i++) {
			viewPager.setCurrentItem(i);
			idle(300);
		}
		// A second channel before the first moves the later tabs on by one
		ArrayList<Tab> tabs = new ArrayList<Tab>();
		for (int i = 0; i < 5; i++)
			tabs.add(main.pagerAdapter.getTabAt(i));
		// A new tab is inserted at position 2, moving the channel 1, read and settings pages to 3,
		// 4 and 5. Each of positions 2 to 5 must then get a page for its new tab, not the fragment
		// kept for the old one at that position.
		tabs.add(2, new Tab("Thể thao", 0, "http://news.example/api/v2/category.php?iCat=2", 2, ""));
		main.pagerAdapter.setData(tabs);
		main.tabsFragment.setViewPager(viewPager);
		Class<?>[] pages = { CategoryFragment.class, CategoryFragment.class, ReadCategoryFragment.class, SettingsHostFragment.class };
		int[] ids = { 2, 1, -1, -1 };
		for (int i = 2; i < 6; i++) {
			viewPager.setCurrentItem(i);
			idle(300);
			assertEquals(pages[i - 2], pager(main, i).getClass());
			assertEquals(ids[i - 2], pager(main, i).getArguments().getInt("id"));
			assertTrue(pager(main, i).getView().isShown());
		}
	}

	@Test
	public void mainScreenPutsAnAdViewInItsContainerOnceTheServerGivesAnAdId() throws Exception {
		// The server answers with ad id "readzo-banner", which the screen stores under "aid" and
		// for which it adds an AdView to the container.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewGroup ads = (ViewGroup) main.findViewById(R.id.adLeo);
		await(() -> ads.getChildCount() > 0);
		assertEquals("readzo-banner", new AppPrefs(app).getValue("aid"));
		assertTrue(ads.getChildAt(0) instanceof AdView);
		// The stand-in serves no ad, so the container stays hidden
		assertEquals(View.GONE, ads.getVisibility());
	}

	@Test
	public void aStoredAdIdThatTheServerGivesAgainShowsOneAd() throws Exception {
		// With the same id already stored, the stored id and the server's reply together lead to
		// one AdView only. The real sleep and the extra clock give a late reply time to add a
		// second one.
		new AppPrefs(app).putValue("aid", "readzo-banner");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewGroup ads = (ViewGroup) main.findViewById(R.id.adLeo);
		await(() -> ads.getChildCount() > 0);
		Thread.sleep(500);
		idle(1000);
		assertEquals(1, ads.getChildCount());
	}

	@Test
	public void noAdViewWithoutAnAdId() throws Exception {
		// With no server reply and no stored id, no AdView is added and "aid" stays empty.
		NewsServer.useAsProxy(deadPort());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(2000);
		Thread.sleep(500);
		idle(1000);
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.adLeo)).getChildCount());
		assertEquals("", new AppPrefs(app).getValue("aid"));
	}

	@Test
	public void mainScreenRegistersTheDeviceWithTheServer() throws Exception {
		// A device with Google services has this package (without it the main screen skips registration),
		// and every device has an Android id
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// The package name is the Google services framework package the main screen looks for
		// before registering.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The main screen's poll sends the id about a second after it arrives
		await(() -> server.device("device-1") != null);
		JSONObject device = server.device("device-1");
		// The id stored under "regid" must be non-empty and equal to the one the server recorded,
		// which also holds the app's package name as appId.
		String regId = new AppPrefs(app).getValue("regid");
		assertFalse(regId.isEmpty());
		assertEquals(regId, device.getString("regId"));
		assertEquals("com.ralrivo.readzo", device.getString("appId"));
	}
}
