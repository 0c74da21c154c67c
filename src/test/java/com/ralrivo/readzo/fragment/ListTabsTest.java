/*
 * Drives MainActivity under Robolectric with a local NewsServer, set as the HTTP proxy, that
 * serves a generated JSON file of articles and channels. open() starts the server, optionally puts
 * a delaying HttpServer in front of it, sets the layout preference, saves channel 2 as selected
 * and builds the activity on the chosen tab. Tests then poll with until(), which advances the main
 * looper and sleeps in real time so background loads can finish, and they read titles from list
 * rows or grid cells. Between steps the server is stopped and restarted on the same port with new
 * data. The fields delay and count must be set before open() to take effect, and @After stops
 * whatever servers were started.
 */
package com.ralrivo.readzo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrivo.readzo.Detail2Activity;
import com.ralrivo.readzo.DetailActivity;
import com.ralrivo.readzo.MainActivity;
import com.ralrivo.readzo.R;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;
import com.sun.net.httpserver.HttpServer;
import com.td.slideactivity.SlideTransition;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's list tabs, each through the fragment TabPagerAdapter puts there for the
 * "layout_view" mode, in MainActivity with one chosen channel (tabs: new, hot, channel, read,
 * settings), against the news server stand-in (as http proxy) serving generated articles.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {
	/**
	 * The same string is saved as channel 2's url and served in the channel data, so the app's
	 * request matches what the server knows.
	 */
	static final String CAT_URL = "http://news.example/api/v2/category.php?iCat=2";
	final Application app = RuntimeEnvironment.getApplication();
	NewsServer server;
	/**
	 * Kept so that restarted servers listen where the proxy, or the slow forwarder, still sends
	 * requests.
	 */
	int port;
	ActivityController<MainActivity> screen;
	MainActivity main;
	/** When above 0, the app reaches the server through a proxy that answers this many ms late. */
	int delay;
	HttpServer slow;
	/**
	 * Articles generated per channel by data(); it is read at each call, so setting it before
	 * open() changes every data file.
	 */
	int count = 45;

	@After
	public void stopServer() {
		server.stop();
		if (slow != null)
			slow.stop(0);
	}

	@Test
	public void newTabGrid() throws Exception {
		// Tab 0 is the new tab; in grid mode the pager puts CategoryFragment4 there.
		tab("grid", 0, CategoryFragment4.class);
	}

	@Test
	public void newTabList() throws Exception {
		tab("list", 0, NewCategoryFragment.class);
	}

	@Test
	public void hotTabGrid() throws Exception {
		tab("grid", 1, CategoryFragment3.class);
	}

	@Test
	public void hotTabList() throws Exception {
		tab("list", 1, CategoryFragment2.class);
	}

	@Test
	public void channelTabGrid() throws Exception {
		tab("grid", 2, CategoryFragment.class);
	}

	@Test
	public void channelTabList() throws Exception {
		tab("list", 2, NewsListFragment.class);
	}

	/**
	 * Page 0 fills the empty tab with all its 20 articles; its first two articles open the detail
	 * screens; page 1 fetched at the bottom comes after page 0; a pull while the server fails
	 * (down, or a 404 for the channel) stops the spinner and keeps what is shown; the next pull
	 * brings the server's new page 0.
	 */
	void tab(String mode, int pos, Class<?> type) throws Exception {
		// The first load must both reach 20 titles and stop the spinner before the shown titles
		// are compared.
		final Fragment f = open(mode, pos);
		assertEquals(type, f.getClass());
		final SwipeRefreshLayout spinner = f.getView().findViewById(R.id.swipe_container);
		until(() -> titles(f).size() == 20 && !spinner.isRefreshing());
		List<String> shown = titles(f);
		assertEquals(expected(pos, false).subList(0, 20), shown);
		for (int i = 0; i < 2; i++)
			check(tap(f, i), shown.get(i));

		bottom(f);
		until(() -> titles(f).size() == 40);
		shown = titles(f);
		assertEquals(expected(pos, false).subList(0, 40), shown);

		server.stop();
		// The channel tab gets a running server with no channels, so its failure is the channel's
		// 404 rather than a refused connection.
		if (pos == 2)
			server = NewsServer.start(port, data(false, false));
		pull(f);
		until(() -> !spinner.isRefreshing());
		assertEquals(shown, titles(f));
		server.stop();
		server = NewsServer.start(port, data(true, true));
		pull(f);
		// The fresh data adds one article at the top; the wait and checks accept 18 to 20 titles
		// with the first 18 in fresh order, so the 40 shown before are replaced by a single page.
		until(() -> titles(f).size() >= 18 && titles(f).get(0).equals(expected(pos, true).get(0)));
		shown = titles(f);
		assertTrue(shown.size() <= 20);
		assertEquals(expected(pos, true).subList(0, 18), shown.subList(0, 18));
	}

	/**
	 * With a server that answers in 150 ms, a channel grid of 10 articles fills while the retry
	 * waits for it.
	 */
	@Test
	public void channelGridWithASlowServer() throws Exception {
		delay = 150;
		count = 10;
		// With count 10 the channel has only Tin 50..59, so the grid fills with 10 once the 150 ms
		// answers arrive.
		final Fragment f = open("grid", 2);
		until(() -> titles(f).size() == 10);
	}

	/** After the bottom brings nothing new, the channel grid's next pull reaches the server. */
	@Test
	public void channelGridPullsAfterItsLastPage() throws Exception {
		final CategoryFragment f = (CategoryFragment) open("grid", 2);
		until(() -> titles(f).size() == 20);
		// The channel's 45 articles fill pages of 20, 20 and 5, so three bottoms reach past the
		// last page; each waits for the load flag to clear.
		for (int i = 0; i < 3; i++) {
			bottom(f);
			until(() -> !f.isLoading);
		}
		server.stop();
		server = NewsServer.start(port, data(true, true));
		pull(f);
		until(() -> titles(f).get(0).equals("Tin 95"));
	}

	/** After a pull the server fails, the channel list's bottom brings the page after those shown. */
	@Test
	public void channelListPagesOnAfterAFailedPull() throws Exception {
		final Fragment f = open("list", 2);
		final SwipeRefreshLayout spinner = f.getView().findViewById(R.id.swipe_container);
		until(() -> titles(f).size() == 20 && !spinner.isRefreshing());
		server.stop();
		pull(f);
		until(() -> !spinner.isRefreshing());
		server = NewsServer.start(port, data(false, true));
		bottom(f);
		// The wait ends when the first title changes or the list grows, and the assertion then
		// requires exactly page 0 followed by page 1 (Tin 50..89).
		until(() -> !titles(f).get(0).equals("Tin 50") || titles(f).size() > 20);
		assertEquals(expected(2, false).subList(0, 40), titles(f));
	}

	/**
	 * The hot grid shown again while its pull waits for a server that now answers in 3 s keeps the
	 * pull running.
	 */
	@Test
	public void hotGridKeepsItsPullWhenShownAgain() throws Exception {
		// A delay of 1 ms makes open() install the forwarder; raising the delay later takes effect
		// because the forwarder reads the field on each request.
		delay = 1;
		final Fragment f = open("grid", 1);
		final SwipeRefreshLayout spinner = f.getView().findViewById(R.id.swipe_container);
		until(() -> titles(f).size() == 20 && !spinner.isRefreshing());
		delay = 3000;
		pull(f);
		// Switching to the new tab and back, then a second of looper time, must leave the 3 s pull
		// still running.
		select(0);
		select(1);
		idle(1000);
		assertTrue(spinner.isRefreshing());
	}

	/**
	 * Leaving the main screen stops the check the shown grid tab repeats each second, and coming
	 * back starts it again: new, hot and channel tab.
	 */
	@Test
	public void gridChecksStopWhilePaused() throws Exception {
		CategoryFragment4 fresh = (CategoryFragment4) open("grid", 0);
		paused(fresh.handler, fresh.updateTask);
		select(1);
		CategoryFragment3 hot = (CategoryFragment3) fragment(1);
		paused(hot.handler, hot.reloadCheckTask);
		select(2);
		CategoryFragment channel = (CategoryFragment) fragment(2);
		paused(channel.handler, channel.retryTask);
	}

	void paused(Handler handler, Runnable check) {
		// hasCallbacks shows the repeating task is posted; pausing must remove it and resuming
		// must post it again.
		assertTrue(handler.hasCallbacks(check));
		screen.pause();
		assertFalse(handler.hasCallbacks(check));
		screen.resume();
		assertTrue(handler.hasCallbacks(check));
	}

	/** An article read on its detail screen shows in the read tab, which reopens and shares it. */
	@Test
	public void readTab() throws Exception {
		final Fragment f = open("grid", 0);
		until(() -> titles(f).size() >= 18);
		// Opening the detail screen for Tin 0 records it as read.
		Robolectric.buildActivity(DetailActivity.class, tap(f, 0)).setup();
		idle(1000);
		select(3);
		final Fragment read = fragment(3);
		assertEquals(ReadCategoryFragment.class, read.getClass());
		until(() -> titles(read).size() > 0);
		assertEquals(Arrays.asList("Tin 0"), titles(read));

		// Choice 0 in the read tab's dialog opens the detail screen and choice 1 shares the
		// article, wrapped in a chooser, as its title and share url.
		check(tap(read, 0, 0), "Tin 0");
		Intent chooser = tap(read, 0, 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Tin 0 http://share.example/0", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * A list tab leaves out articles read before the app was restarted, or with the
	 * "hiddenReadNews" setting off marks them.
	 */
	@Test
	public void listHidesReadNews() throws Exception {
		final Fragment f = open("list", 0);
		until(() -> titles(f).size() == 20);
		Robolectric.buildActivity(DetailActivity.class, tap(f, 0)).setup();
		idle(1000);
		// A new MainActivity stands for the restart, and select and fragment now work on it while
		// screen still holds the first controller.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		select(0);
		final Fragment again = fragment(0);
		// Tin 0, read before the restart, is left out, so 19 of the 20 remain.
		until(() -> titles(again).size() == 19);
		assertEquals(expected(0, false).subList(1, 20), titles(again));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hiddenReadNews", false).commit();
		pull(again);
		until(() -> titles(again).size() == 20);
		ListView list = again.getView().findViewById(R.id.list);
		// With the setting off, the read article returns at the top with its read marker visible,
		// while the next row's marker is gone.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.read).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.read).getVisibility());
	}

	/** Starts the server and MainActivity in the given layout mode and shows tab pos. */
	Fragment open(String mode, int pos) throws Exception {
		server = NewsServer.start(0, data(false, true));
		// The port is stored for later restarts; with a delay, the proxy is switched to the
		// forwarder below.
		NewsServer.useAsProxy(port = server.port());
		if (delay > 0) {
			slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			slow.createContext("/", exchange -> {
				try {
					// The delay is read at request time, and forwarding goes to whatever server
					// the field holds at that moment.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				server.handle(exchange);
			});
			slow.start();
			NewsServer.useAsProxy(slow.getAddress().getPort());
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layout_view", mode).commit();
		Channel channel = new Channel();
		channel.setCatId(2);
		channel.setName("Thể thao");
		channel.setUrl(CAT_URL);
		channel.setSelected(1);
		// The channel is saved before the activity is built, so MainActivity starts with one
		// chosen channel.
		new NewsRepository(DatabaseFactory.getInstance(app)).saveCat(channel);
		main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		select(pos);
		return fragment(pos);
	}

	/**
	 * Taps the tab's label in the strip and lets the refresh a tab starts a second after it shows
	 * begin (on its own thread).
	 */
	void select(int pos) throws InterruptedException {
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(pos).performClick();
		// 1.5 s of looper time passes the one-second delay before a shown tab refreshes; the real
		// sleep lets its thread start.
		idle(1500);
		Thread.sleep(200);
	}

	/** The page the pager holds at pos, as FragmentPagerAdapter tags it. */
	Fragment fragment(int pos) {
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and position.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
	}

	/**
	 * Articles 0-44 of channel 1 (newest first, 10*i views) and 50-94 of channel 2, older and
	 * unviewed (count of each); fresh adds 45 (newest, most viewed) and 95 (channel 2's newest).
	 */
	File data(boolean fresh, boolean channel) throws Exception {
		JSONArray articles = new JSONArray();
		// Channel 1 gets i below count and channel 2 gets 50 to 50 + count - 1; fresh adds 45 and
		// 95, and ids are 100 + i.
		for (int i = 0; i < 96; i++)
			if (i < count || i >= 50 && i < 50 + count || fresh && (i == 45 || i == 95))
				articles.put(new JSONObject().put("id", 100 + i).put("cat_id", i < 50 ? 1 : 2).put("title", "Tin " + i)
						.put("description", "").put("thumbnail", "").put("url_smart", "http://m.example/" + i)
						.put("url_source", i % 2 == 0 ? "http://src.example/" + i : "")
						.put("url_share", "http://share.example/" + i)
						.put("timestamp", 1735000000 - 60 * (i == 45 ? -1 : i == 95 ? 47 : i))
						.put("views", "" + (i == 45 ? 9999 : i < 50 ? 10 * i : 0)));
		JSONArray channels = new JSONArray();
		if (channel)
			channels.put(new JSONObject().put("cat_id", 2).put("name", "Thể thao").put("url", CAT_URL));
		File file = File.createTempFile("news", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(),
				new JSONObject().put("channels", channels).put("articles", articles).toString().getBytes("UTF-8"));
		return file;
	}

	/** Titles in the order the tab at pos (new, hot, channel 2) must show them. */
	static List<String> expected(int pos, boolean fresh) {
		List<String> titles = new ArrayList<String>();
		if (fresh)
			titles.add(pos == 2 ? "Tin 95" : "Tin 45");
		for (int i = 0; i < 45; i++)
			titles.add("Tin " + (pos == 0 ? i : pos == 1 ? 44 - i : 50 + i));
		return titles;
	}

	/** The article titles the tab shows, in order: list rows, or the grid cells' titles. */
	static List<String> titles(Fragment f) {
		List<String> out = new ArrayList<String>();
		ListView list = f.getView().findViewById(R.id.list);
		if (list != null)
			for (int i = 0; i < list.getCount(); i++)
				out.add(((Article) list.getItemAtPosition(i)).getTitle());
		else
			for (TextView title : cells(f.getView(), new ArrayList<TextView>()))
				out.add(title.getText().toString());
		return out;
	}

	/**
	 * Visits the view tree depth first, collecting visible title1 to title4 views in layout order.
	 */
	static List<TextView> cells(View v, List<TextView> out) {
		int id = v.getId();
		if ((id == R.id.title1 || id == R.id.title2 || id == R.id.title3 || id == R.id.title4)
				&& v.getVisibility() == View.VISIBLE)
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				cells(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** Taps shown article i (then, in the read tab's dialog, item choice) and gives the started intent. */
	Intent tap(Fragment f, int i, int... choice) {
		// Drains earlier started activities so the intent returned below comes from this tap.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		ListView list = f.getView().findViewById(R.id.list);
		if (list != null) {
			// The child index is offset by the first visible position because the list only holds
			// views for visible rows.
			list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
		} else {
			View cell = cells(f.getView(), new ArrayList<TextView>()).get(i);
			// Climbs from the title to the nearest parent that handles clicks, the grid cell.
			while (!cell.hasOnClickListeners())
				cell = (View) cell.getParent();
			cell.performClick();
		}
		for (int c : choice)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(c);
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The intent opens the detail screen of the article titled "Tin n", with its extras and a
	 * picture of the list.
	 */
	static void check(Intent intent, String title) {
		// substring(4) drops "Tin " to leave the number n.
		int n = Integer.parseInt(title.substring(4));
		// Even n has a source url and opens DetailActivity; odd n has none and opens
		// Detail2Activity.
		assertEquals((n % 2 == 0 ? DetailActivity.class : Detail2Activity.class).getName(),
				intent.getComponent().getClassName());
		assertEquals(100 + n, intent.getIntExtra("id", 0));
		assertEquals("Tin " + n, intent.getStringExtra("title"));
		assertEquals(n % 2 == 0 ? "http://src.example/" + n : "", intent.getStringExtra("url_source"));
		assertEquals("http://m.example/" + n, intent.getStringExtra("url_smart"));
		assertEquals("http://share.example/" + n, intent.getStringExtra("url_247"));
		byte[] preview = intent.getByteArrayExtra(SlideTransition.EXTRA_PREVIEW);
		// The preview bytes must decode to a bitmap.
		assertNotNull(BitmapFactory.decodeByteArray(preview, 0, preview.length));
	}

	static void bottom(Fragment f) {
		ListView list = f.getView().findViewById(R.id.list);
		if (list != null)
			list.setSelection(list.getCount() - 1);
		else
			f.getView().findViewById(R.id.scrollview).scrollTo(0, 100000);
	}

	/**
	 * Scrolls to the top and pulls. A drag ends in SwipeRefreshLayout's listener once its spinner
	 * animation has run, which needs drawing Robolectric does not do; so the listener is called.
	 */
	static void pull(Fragment f) throws Exception {
		ListView list = f.getView().findViewById(R.id.list);
		if (list != null)
			list.setSelection(0);
		else
			f.getView().findViewById(R.id.scrollview).scrollTo(0, 0);
		idle(500);
		SwipeRefreshLayout spinner = f.getView().findViewById(R.id.swipe_container);
		// mListener is the private field SwipeRefreshLayout keeps the refresh listener in; the
		// assertion that follows requires the listener to start the spinner.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner)).onRefresh();
		assertTrue(spinner.isRefreshing());
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms, running every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the app until the condition holds (bounded), then one more second. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 50 ms of looper time and a 10 ms real sleep, then one more second
		// lets any work the condition triggered settle.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			idle(50);
			Thread.sleep(10);
		}
		idle(1000);
	}
}
