/*
 * Drives the settings tab, the channel screen and the delivery screen through Robolectric against
 * the shared server, checking both what the views show and what lands in the repository and in
 * preferences. Each test starts from three saved channels, two of them selected. The settings page
 * is reached by paging the main screen's pager to its last tab, and preference rows and
 * list-dialog entries are tapped through their ListViews. A changed layout or orientation is
 * followed by rebuilding the main screen from the intent it restarts with.
 */
package com.ralrivo.readzo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.td.util.AppPrefs;
import com.td.widget.DragNDropExpandableListView;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.fragment.NewsListFragment;
import com.ralrivo.readzo.fragment.SettingsFragment;
import com.ralrivo.readzo.fragment.SettingsHostFragment;
import com.ralrivo.readzo.model.Channel;

import java.time.Duration;
import java.util.ArrayList;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab of the main screen and the two channel screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsChannelsTest extends ServerTest {
	/**
	 * Repository over the application's database, used to seed channels and to read back what the
	 * screens stored.
	 */
	NewsRepository repo;

	@Before
	public void seed() {
		// restartRequested is static, so it is cleared before and after each test; otherwise a
		// value set by one test would show in the next.
		MainActivity.restartRequested = false;
		repo = new NewsRepository(DatabaseFactory.getInstance(RuntimeEnvironment.getApplication()));
		// Channels 1 and 2 are selected and 3 is not, in sort order 0, 1, 2. The counts asserted
		// below (three rows, three selected after one toggle) rest on this.
		repo.saveCat(cat(1, "Thời sự", 1, 0));
		repo.saveCat(cat(2, "Thể thao", 1, 1));
		repo.saveCat(cat(3, "Giải trí", 0, 2));
	}

	@After
	public void reset() {
		MainActivity.restartRequested = false;
	}

	static Channel cat(int id, String name, int selected, int order) {
		Channel c = new Channel();
		c.setCatId(id);
		c.setName(name);
		c.setSelected(selected);
		c.setSortOrder(order);
		c.setUrl("http://news.example/api/v2/category.php?iCat=" + id);
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next() {
		// Takes the next intent the application started off Robolectric's queue, so each call sees
		// a later one, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static SharedPreferences defaults() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The settings page of the main screen's last tab. */
	static SettingsFragment settingsTab(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The settings tab is always the pager's last page, at count minus one.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof SettingsHostFragment)
				return (SettingsFragment) f.getChildFragmentManager().findFragmentById(R.id.container);
		throw new AssertionError("no settings tab");
	}

	/** Taps the row of that preference in the settings list. */
	static void tap(SettingsFragment settings, String key) {
		// The preference screen's view is the ListView holding one row per Preference; the row
		// index is found by matching the key.
		ListView list = (ListView) settings.getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list preference and picks the entry at that index in its dialog. */
	static void choose(SettingsFragment settings, String key, int index) {
		tap(settings, key);
		// A list preference answers the tap with an AlertDialog, and picking by index relies on
		// the order of the entries in that dialog.
		ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		choices.performItemClick(null, index, index);
		idle();
	}

	static MainActivity restart(MainActivity main) {
		// Changing layout or orientation finishes the main screen and starts it anew; the new
		// instance is built from that same intent.
		assertTrue(main.isFinishing());
		Intent again = next();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, again).setup().get();
	}

	@Test
	public void settingsTabShowsVersionAndOpensChannelAndDeliveryScreens() {
		SettingsFragment settings = settingsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("1.0", settings.findPreference("version").getSummary());
		// Hiding read news is only for the list layout; grid is the default
		assertFalse(settings.findPreference("hiddenReadNews").isEnabled());
		tap(settings, "channel");
		assertEquals(CustomChannelActivity.class.getName(), next().getComponent().getClassName());
		tap(settings, "delivery");
		assertEquals(NotifyChannelActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void listLayoutRestartsWithListPagesAndLetsReadNewsBeShown() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		choose(settingsTab(main), "layout_view", 1);
		assertEquals("list", defaults().getString("layout_view", null));
		// The layout change only takes effect in the restarted main screen, whose third page, the
		// first channel tab, is then a NewsListFragment.
		MainActivity list = restart(main);
		ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		idle();
		boolean listPage = false;
		for (Fragment f : list.getSupportFragmentManager().getFragments())
			listPage |= f instanceof NewsListFragment;
		assertTrue("channel tab is a news list", listPage);
		SettingsFragment settings = settingsTab(list);
		assertTrue(settings.findPreference("hiddenReadNews").isEnabled());
		// Read-news hiding starts checked, so one tap clears it; reading with a default of true
		// shows that false was really written.
		tap(settings, "hiddenReadNews");
		assertFalse(((CheckBoxPreference) settings.findPreference("hiddenReadNews")).isChecked());
		assertFalse(defaults().getBoolean("hiddenReadNews", true));
	}

	@Test
	public void orientationChoiceLocksEveryScreenOpenedAfterIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
		// Entry 2 of the orientation choice stores "landscape", which the restarted screen then
		// requests.
		choose(settingsTab(main), "orientation", 2);
		assertEquals("landscape", defaults().getString("orientation", null));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, restart(main).getRequestedOrientation());
		// The sliding screens read the same setting
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				Robolectric.buildActivity(DetailActivity.class).setup().get().getRequestedOrientation());
	}

	static ArrayList<String> names(ArrayList<Channel> channels) {
		ArrayList<String> names = new ArrayList<String>();
		for (Channel c : channels)
			names.add(c.getName());
		return names;
	}

	static String rowName(View row) {
		return ((TextView) row.findViewById(R.id.nameTextView)).getText().toString();
	}

	static boolean rowChecked(View row) {
		return ((CompoundButton) row.findViewById(R.id.iconTextView)).isChecked();
	}

	/** Long-presses row `from` and drags it onto row `to`, by touch. */
	static void drag(DragNDropExpandableListView list, int from, int to) {
		View a = list.getChildAt(from), b = list.getChildAt(to);
		// Touch points are the horizontal middle of the dragged row and the vertical middles of
		// both rows, in the list's own coordinates.
		float x = a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f, y1 = b.getTop() + b.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Holding still for 1 s of clock lets the long-press fire and the drag start. The move and
		// the release carry event times 1.1 s and 1.2 s after the down, so they come after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y1, 0));
		idle();
	}

	@Test
	public void channelScreenTogglesAndReordersChannelsByDragging() {
		CustomChannelActivity screen = Robolectric.buildActivity(CustomChannelActivity.class).setup().get();
		DragNDropExpandableListView list = (DragNDropExpandableListView) screen.findViewById(android.R.id.list);
		// All three channels are listed, selected or not; row 2 is the unselected third one.
		assertEquals(3, list.getChildCount());
		assertFalse(rowChecked(list.getChildAt(2)));
		// Selecting a channel is written at once and asks the main screen to restart, so its tabs
		// follow.
		list.performItemClick(list.getChildAt(2), 2, 0);
		idle();
		assertTrue(rowChecked(list.getChildAt(2)));
		assertEquals(3, repo.getSelectedCats().size());
		assertTrue(MainActivity.restartRequested);

		// Dragging the first row onto the third moves it there and shifts the other two up: order
		// 1, 2, 3 becomes 2, 3, 1, both in the repository and on screen. Dragging it back from row
		// 2 onto row 1 then gives 2, 1, 3.
		drag(list, 0, 2);
		assertEquals("[Thể thao, Giải trí, Thời sự]", names(repo.getActiveCats()).toString());
		assertEquals("Thời sự", rowName(list.getChildAt(2)));
		drag(list, 2, 1);
		assertEquals("[Thể thao, Thời sự, Giải trí]", names(repo.getActiveCats()).toString());
		assertEquals("Thời sự", rowName(list.getChildAt(1)));
	}

	@Test
	public void autoSortTakesTheServersChannelsAndLocksTheList() throws Exception {
		// Channel 1 is re-saved with sort order 5, so locally it comes last. Finding it first
		// afterwards shows the order came from the server, which also adds a fourth channel.
		repo.saveCat(cat(1, "Thời sự", 1, 5));
		final CustomChannelActivity screen = Robolectric.buildActivity(CustomChannelActivity.class).setup().get();
		final DragNDropExpandableListView list = (DragNDropExpandableListView) screen.findViewById(android.R.id.list);
		CheckBox auto = (CheckBox) screen.findViewById(R.id.auto_sort);
		auto.performClick();
		// The click shows a progress dialog at once, and the fetch finishes later, so the test
		// waits for the dialog to close and the fourth row to appear.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		await(() -> !progress.isShowing() && list.getChildCount() == 4);
		assertEquals("Kinh tế - Tài chính", rowName(list.getChildAt(3)));
		assertEquals("[Thời sự, Thể thao, Giải trí, Kinh tế - Tài chính]", names(repo.getActiveCats()).toString());
		assertEquals(3, repo.getSelectedCats().size());
		// The disabled list and the stored "1" are what a reopened screen reads back below.
		assertFalse(list.isEnabled());
		assertEquals("1", new AppPrefs(screen).getValue("auto_sort"));

		// Reopened, the screen stays in auto sort; turning it off unlocks the list
		CustomChannelActivity again = Robolectric.buildActivity(CustomChannelActivity.class).setup().get();
		auto = (CheckBox) again.findViewById(R.id.auto_sort);
		assertTrue(auto.isChecked());
		assertFalse(again.findViewById(android.R.id.list).isEnabled());
		// Turning auto sort off unlocks the list within the same click, with no wait, and stores
		// "0".
		auto.performClick();
		assertTrue(again.findViewById(android.R.id.list).isEnabled());
		assertEquals("0", new AppPrefs(screen).getValue("auto_sort"));
	}

	/** With auto sort on, leaving the main screen takes the server's channels, at most every 12 hours. */
	@Test
	public void leavingTheMainScreenAutoSortsTheChannelsOnceIn12Hours() throws Exception {
		final AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
		// Auto sort is switched on by preference alone, without opening the channel screen.
		prefs.putValue("auto_sort", "1");
		repo.saveCat(cat(1, "Thời sự", 1, 5));
		// Destroying the main screen is what starts the sort; the test then waits until a last
		// sort time is stored.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		await(() -> !prefs.getValue("auto_sort_lasttime").equals(""));
		assertEquals("[Thời sự, Thể thao, Giải trí, Kinh tế - Tài chính]", names(repo.getActiveCats()).toString());

		String last = prefs.getValue("auto_sort_lasttime");
		// Channel 1 is pushed back to order 5 and the main screen is left again. The stored time
		// stays the same and channel 1 stays last, so no second fetch ran within the 12 hours. The
		// 500 ms real sleep and the idle give a fetch time to show if one had started.
		repo.saveCat(cat(1, "Thời sự", 1, 5));
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		Thread.sleep(500);
		idle();
		assertEquals(last, prefs.getValue("auto_sort_lasttime"));
		assertEquals("[Thể thao, Giải trí, Kinh tế - Tài chính, Thời sự]", names(repo.getActiveCats()).toString());
	}

	@Test
	public void autoSortWithoutServerKeepsTheChannels() throws Exception {
		// With the app pointed at a port nothing listens on, the fetch fails. After the progress
		// dialog closes, the three channels and their order are as seeded.
		NewsServer.useAsProxy(deadPort());
		CustomChannelActivity screen = Robolectric.buildActivity(CustomChannelActivity.class).setup().get();
		((CheckBox) screen.findViewById(R.id.auto_sort)).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing());
		assertEquals("[Thời sự, Thể thao, Giải trí]", names(repo.getActiveCats()).toString());
		assertEquals(3, ((ListView) screen.findViewById(android.R.id.list)).getChildCount());
	}

	@Test
	public void deliveryChannelsAreToggledAndKeptAcrossPauseAndResume() throws Exception {
		ActivityController<NotifyChannelActivity> c = Robolectric.buildActivity(NotifyChannelActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		assertEquals(3, list.getChildCount());
		assertFalse(rowChecked(list.getChildAt(0)));
		// Row 0 is clicked once and row 1 twice, so only row 0 ends up checked.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 0);
		list.performItemClick(list.getChildAt(1), 1, 0);
		idle();
		assertTrue(rowChecked(list.getChildAt(0)));
		assertFalse(rowChecked(list.getChildAt(1)));
		// Pausing writes the checked channels to AppPrefs as a JSON array of id and name objects;
		// here it holds just channel 1.
		c.pause().resume();
		JSONArray stored = new JSONArray(new AppPrefs(c.get()).getChannel());
		assertEquals(1, stored.length());
		assertEquals(1, stored.getJSONObject(0).getInt("id"));
		assertEquals("Thời sự", stored.getJSONObject(0).getString("name"));
		c.pause().stop().destroy();

		// A new screen restores the same checks from that stored array.
		list = (ListView) Robolectric.buildActivity(NotifyChannelActivity.class).setup().get().findViewById(R.id.list);
		assertTrue(rowChecked(list.getChildAt(0)));
		assertFalse(rowChecked(list.getChildAt(1)));
	}

	@Test
	public void deliverySkipsABadStoredEntryAndKeepsTheRest() throws Exception {
		// The first stored entry has a non-numeric id and the second is channel 2. The screen
		// checks row 1 only, and on pause writes back just the valid entry.
		new AppPrefs(RuntimeEnvironment.getApplication()).setChannel("[{\"id\":\"x\"},{\"id\":2,\"name\":\"Thể thao\"}]");
		ActivityController<NotifyChannelActivity> c = Robolectric.buildActivity(NotifyChannelActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		assertFalse(rowChecked(list.getChildAt(0)));
		assertTrue(rowChecked(list.getChildAt(1)));
		c.pause();
		assertEquals("[{\"id\":2,\"name\":\"Thể thao\"}]", new AppPrefs(c.get()).getChannel());
	}
}
