/*
 * Robolectric tests of the article screens, run against the test server that ServerTest provides.
 * seed stores one selected channel before each test, and loadChannel fills the repository with
 * that channel's first page through NewsApi. open builds the intent a list row would build, and
 * swipe drives a pager with synthetic touch events. Tests then check started intents, pager
 * positions, loaded web view URLs, page-count titles and the read flag kept in the repository.
 * reset restores MainActivity's static fields so one test's values do not reach the next.
 */
package com.ralrivo.readzo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.news.NewsApi;
import com.td.news.NewsCallBack;
import com.td.slideactivity.SlideTransition;
import com.td.widget.CustomViewPager;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.fragment.ArticleDetailFragment;
import com.ralrivo.readzo.fragment.NewsListFragment;
import com.ralrivo.readzo.fragment.WebViewFragment;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;

import java.time.Duration;
import java.util.ArrayList;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The article screens: DetailActivity (source page and smart view) and the pager Detail2Activity. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest extends ServerTest {
	/**
	 * Rebuilt in seed over the application's database instance; tests read stored articles back
	 * through it.
	 */
	NewsRepository repo;

	@Before
	public void seed() {
		repo = new NewsRepository(DatabaseFactory.getInstance(RuntimeEnvironment.getApplication()));
		Channel c = new Channel();
		c.setCatId(1);
		c.setName("Thời sự");
		c.setSelected(1);
		c.setUrl("http://news.example/api/v2/category.php?iCat=1");
		repo.saveCat(c);
	}

	@After
	public void reset() {
		// One test sets isResumed to true; clearing it lets later tests see the main screen as not
		// shown.
		MainActivity.isResumed = false;
		MainActivity.readArticleIds.clear();
	}

	static void idle() {
		// Runs every task queued on the main looper, such as the fragment work a tab click posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next() {
		// Takes the next started activity's intent, or null if there is none; each call consumes
		// one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Stores channel 1's first page from the server, as the list fragments do. */
	void loadChannel() throws Exception {
		// A one-element array, so the anonymous callback can set it. await polls it until either
		// callback has run, so a failed load also ends the wait but stores nothing.
		final boolean[] done = { false };
		new NewsApi(new NewsCallBack() {
			@Override
			public void onSuccess(ArrayList<Article> list) {
				repo.saveNewsList(list, false);
				done[0] = true;
			}

			@Override
			public void onFailed(String message) {
				done[0] = true;
			}
		}, RuntimeEnvironment.getApplication()).loadPage("http://news.example/api/v2/category.php?iCat=1", 0);
		await(() -> done[0]);
	}

	/** The intent a list row builds for that article (without the picture of the list). */
	Intent open(Class<? extends Activity> screen, int id) {
		Article a = repo.getNewsById(id);
		// The extras are the ones the detail screens read back: both URLs, the share URL, the
		// title and the id.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url_smart", a.getUrlSmart())
				.putExtra("url_source", a.getUrlSource()).putExtra("url_247", a.getUrl247())
				.putExtra("title", a.getTitle()).putExtra("id", a.getId());
	}

	static WebView web(Fragment page) {
		return (WebView) page.getView().findViewById(R.id.webview);
	}

	static Fragment page(android.support.v4.app.FragmentActivity screen, Class<?> type) {
		// Matches the exact class only, so subclasses of type are not returned.
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f.getClass() == type)
				return f;
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** A finger drag across the pager, from 90% of its width to 10% (dir -1) or back (dir 1). */
	static void swipe(ViewPager pager, int dir) {
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		// Example: width 1000 with dir -1 drags from 900 to 100, and dir 1 drags from 100 to 900.
		// The 800 px of travel exceeds a quarter of the width, so at the first or last page
		// CustomViewPager reports a swipe out.
		float from = dir < 0 ? w * 0.9f : w * 0.1f, to = w - from;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
		// Lets the release and any posted callbacks run before the settling scroll is driven.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Nothing draws here, so the pager's settling scroll is run as drawing would run it
		pager.computeScroll();
		pager.computeScroll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void articleOpenedFromTheListShowsSourceAndSmartViewAndIsMarkedRead() throws Exception {
		// The list layout makes the channel page show a ListView, whose first row the test clicks.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("layout_view", "list").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		final ListView rows = (ListView) page(main, NewsListFragment.class).getView().findViewById(R.id.list);
		// Waits until the server's page is loaded and at least one row is laid out.
		await(() -> rows.getAdapter().getCount() > 0 && rows.getChildCount() > 0);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent intent = next();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1001, intent.getIntExtra("id", 0));
		// The list adds a non-empty preview picture for the slide transition, which DetailActivity
		// then shows in iv_preview.
		assertTrue(intent.getByteArrayExtra(SlideTransition.EXTRA_PREVIEW).length > 0);

		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		assertNotNull(((ImageView) detail.findViewById(R.id.iv_preview)).getDrawable());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		// Page 0 loads the source URL with a hash query appended.
		assertTrue(shadowOf(web(page(detail, WebViewFragment.class))).getLastLoadedUrl()
				.startsWith("http://tintuc.example/1001.html?hash="));
		detail.findViewById(R.id.btn_tab2).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.indicator2).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.indicator1).getVisibility());
		assertTrue(shadowOf(web(page(detail, ArticleDetailFragment.class))).getLastLoadedUrl()
				.startsWith("http://m.news.example/1001.html?hash="));
		// Showing the smart view stores the article as read: it heads the read list and its
		// download value is 1.
		assertEquals(1001, repo.getReadNews().get(0).getId());
		assertEquals(1, repo.getNewsById(1001).getDownload());
	}

	@Test
	public void detailSharesTheArticleAndGoesBack() throws Exception {
		loadChannel();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open(DetailActivity.class, 1005)).setup().get();
		detail.findViewById(R.id.share_btn).performClick();
		// The share button starts a chooser whose EXTRA_INTENT holds the actual send.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text is the title, a space and the article's share URL.
		assertEquals(repo.getNewsById(1005).getTitle() + " http://news.example/tin/1005", send.getStringExtra(Intent.EXTRA_TEXT));
		detail.findViewById(R.id.back_btn).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void swipingPastTheEndOpensTheNextArticlesInThePager() throws Exception {
		loadChannel();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open(DetailActivity.class, 1001)).setup().get();
		CustomViewPager pager = (CustomViewPager) detail.findViewById(R.id.pager);
		// The first swipe moves from the source page to the smart view. The second goes past the
		// last page, which finishes this screen and starts the pager screen.
		swipe(pager, -1);
		assertEquals("source page swipes to the smart view", 1, pager.getCurrentItem());
		assertNull(next());
		swipe(pager, -1);
		Intent intent = next();
		assertTrue(detail.isFinishing());
		assertEquals(Detail2Activity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1001, intent.getIntExtra("id", 0));
		// The pager opens on the article after 1001. Its title counts that page as 2 of 7, and
		// article 1005 is marked read.
		assertEquals(1, intent.getIntExtra("position", 0));

		final Detail2Activity pages = Robolectric.buildActivity(Detail2Activity.class, intent).setup().get();
		final TextView title = (TextView) pages.findViewById(R.id.title);
		await(() -> title.getText().toString().equals("Thời sự (2/7)"));
		assertEquals(1, repo.getNewsById(1005).getDownload());
	}

	@Test
	public void lastArticleHasNoNextAndSwipingBackFromTheSourcePageCloses() throws Exception {
		loadChannel();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open(DetailActivity.class, 1025)).setup().get();
		CustomViewPager pager = (CustomViewPager) detail.findViewById(R.id.pager);
		detail.findViewById(R.id.btn_tab2).performClick();
		swipe(pager, -1);
		// 1025 is the channel's last article, so swiping past the smart view shows a toast and
		// keeps the screen open.
		assertEquals("Không có bản tin nào tiếp theo.", ShadowToast.getTextOfLatestToast());
		assertNull(next());
		assertFalse(detail.isFinishing());
		detail.findViewById(R.id.btn_tab1).performClick();
		idle();
		// Swiping right from the source page, the first page, closes the screen.
		swipe(pager, 1);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void pagerCountsPagesSharesTheShownArticleAndExits() throws Exception {
		loadChannel();
		Detail2Activity pages = Robolectric.buildActivity(Detail2Activity.class, open(Detail2Activity.class, 1009)).setup().get();
		final TextView title = (TextView) pages.findViewById(R.id.title);
		// Opened directly on 1009, the count shows it as page 1 of 5.
		await(() -> title.getText().toString().equals("Thời sự (1/5)"));
		CustomViewPager pager = (CustomViewPager) pages.findViewById(R.id.pager);
		swipe(pager, -1);
		assertEquals("Thời sự (2/5)", title.getText().toString());
		// The exit button is hidden away from the first page and shown again on return to it.
		assertEquals(View.GONE, pages.findViewById(R.id.btn_exit).getVisibility());
		pages.findViewById(R.id.share_btn).performClick();
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		// Share uses the shown article 1013, not 1009, and its source URL rather than the share
		// URL.
		assertEquals(repo.getNewsById(1013).getTitle() + " http://tintuc.example/1013.html", send.getStringExtra(Intent.EXTRA_TEXT));
		// Forward to the last article and back to the first, past pages whose views were dropped
		for (int i = 0; i < 3; i++)
			swipe(pager, -1);
		assertEquals("Thời sự (5/5)", title.getText().toString());
		for (int i = 0; i < 4; i++)
			swipe(pager, 1);
		assertEquals("Thời sự (1/5)", title.getText().toString());
		assertEquals(View.VISIBLE, pages.findViewById(R.id.btn_exit).getVisibility());
		// Closing with the main screen gone reopens it
		pages.findViewById(R.id.btn_exit).performClick();
		assertTrue(pages.isFinishing());
		// reset left isResumed false, so exiting starts MainActivity.
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void pagerSharesNothingWhenItsArticleIsNotStored() throws Exception {
		Detail2Activity pages = Robolectric.buildActivity(Detail2Activity.class,
				new Intent().putExtra("id", 4242).putExtra("title", "T")).setup().get();
		// No loadChannel here, so article 4242 is absent. The sleep and idle let any lookup finish
		// before the share is tried.
		Thread.sleep(200);
		idle();
		pages.findViewById(R.id.share_btn).performClick();
		assertNull(next());
	}

	@Test
	public void pagerMarksReadOnlyThePageShown() throws Exception {
		loadChannel();
		Detail2Activity pages = Robolectric.buildActivity(Detail2Activity.class, open(Detail2Activity.class, 1009)).setup().get();
		final TextView title = (TextView) pages.findViewById(R.id.title);
		await(() -> title.getText().toString().equals("Thời sự (1/5)"));
		idle();
		assertEquals(1, repo.getNewsById(1009).getDownload());
		assertEquals("the next page is built but not shown", 0, repo.getNewsById(1013).getDownload());
		swipe((CustomViewPager) pages.findViewById(R.id.pager), -1);
		assertEquals(1, repo.getNewsById(1013).getDownload());
	}

	@Test
	public void pagerBackReopensSplashWithoutChannelsAndNothingWhenMainIsShown() throws Exception {
		loadChannel();
		Channel none = repo.getCatById(1);
		// Deselecting the only channel makes back start SplashActivity instead of the main screen.
		none.setSelected(0);
		repo.saveCat(none);
		Detail2Activity pages = Robolectric.buildActivity(Detail2Activity.class, open(Detail2Activity.class, 1025)).setup().get();
		final TextView title = (TextView) pages.findViewById(R.id.title);
		await(() -> title.getText().toString().endsWith("(1/1)"));
		pages.findViewById(R.id.back_btn).performClick();
		assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());

		// With the main screen reported as shown, back only finishes the pager.
		MainActivity.isResumed = true;
		pages = Robolectric.buildActivity(Detail2Activity.class, open(Detail2Activity.class, 1025)).setup().get();
		pages.findViewById(R.id.back_btn).performClick();
		assertTrue(pages.isFinishing());
		assertNull(next());
	}
}
