/*
 * Checks NewsRepository against the Robolectric application's SQLite database by saving articles
 * or channels and reading them back through its queries. The tests pin down sort order, paging,
 * overwrite rules, read marks, retention and reset. A new repository is opened before each test.
 * The article() helper builds minimal rows, and ids() and range() turn results into id lists so a
 * whole page is compared in one assertion. Some tests reach the shared DatabaseFactory instance
 * directly for a bulk insert, a second repository or a reset, so they depend on it being the same
 * database the repository writes to.
 */
package com.ralrivo.readzo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsRepositoryTest {
	/**
	 * Seconds since the epoch, taken once when the class loads; update times below are set
	 * relative to it so that age-based queries see the intended ages.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;
	NewsRepository repo;

	@Before
	public void open() {
		// Each test gets its own repository over the database handle that NewsRepository.open
		// returns for the application.
		repo = new NewsRepository(NewsRepository.open(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Only the id, category, title ("Tin " plus the id) and timestamp are set; every other field
	 * keeps the Article default.
	 */
	static Article article(int id, int cat, long timestamp) {
		Article a = new Article();
		a.setId(id);
		a.setCatId(cat);
		a.setTitle("Tin " + id);
		a.setTimestamp(timestamp);
		return a;
	}

	static ArrayList<Integer> ids(ArrayList<Article> list) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Article a : list)
			ids.add(a.getId());
		return ids;
	}

	/**
	 * Both ends are inclusive and the sign of step picks the direction, so step must not be zero;
	 * for example range(45, 26, -1) gives the 20 ids 45 down to 26.
	 */
	static ArrayList<Integer> range(int from, int to, int step) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = from; step > 0 ? i <= to : i >= to; i += step)
			ids.add(i);
		return ids;
	}

	@Test
	public void savedArticlesComeBackNewestFirstInPagesOfTwenty() {
		ArrayList<Article> list = new ArrayList<Article>();
		// ids 1..45: the higher the id, the newer; odd ids in category 1, even in 2
		for (int i = 1; i <= 45; i++)
			list.add(article(i, 2 - i % 2, 1700000000L + i * 60));
		// Index 44 is id 45; it gets every optional field so the round trip through getNewsById
		// covers each column.
		Article full = list.get(44);
		full.setDescription("Tóm tắt");
		full.setContent("<p>Giá & lãi</p>");
		full.setUrlSmart("http://m.example/45");
		full.setUrlSource("http://src.example/45");
		full.setUrl247("http://share.example/45");
		full.setThumbnail("http://img.example/45.jpg");
		full.setThumbnailFull("http://img.example/45-full.jpg");
		full.setWebsite("src.example");
		full.setViews("123");
		full.setAuthor("PV");
		// The return value counts rows newly inserted, here all 45.
		assertEquals(45, repo.saveNewsList(list, false));

		// Pages hold 20 rows, newest timestamp first: page 0 is 45..26, page 1 is 25..6, and page
		// 2 holds only the last 5.
		assertEquals(range(45, 26, -1), ids(repo.getTopNews(0)));
		assertEquals(range(25, 6, -1), ids(repo.getTopNews(1)));
		assertEquals(range(5, 1, -1), ids(repo.getTopNews(2)));
		// Category 1 has the 23 odd ids, so page 0 runs from 45 down to 45 - 2*19 = 7 and page 1
		// keeps 5, 3 and 1.
		assertEquals(range(45, 7, -2), ids(repo.getNewsByCatId(1, 0)));
		assertEquals(range(5, 1, -2), ids(repo.getNewsByCatId(1, 1)));
		assertEquals(range(44, 6, -2), ids(repo.getNewsByCatId(2, 0)));

		Article back = repo.getNewsById(45);
		assertEquals(1, back.getCatId());
		assertEquals("Tin 45", back.getTitle());
		assertEquals("Tóm tắt", back.getDescription());
		assertEquals("<p>Giá & lãi</p>", back.getContent());
		assertEquals(1700000000L + 45 * 60, back.getTimestamp());
		assertEquals("http://m.example/45", back.getUrlSmart());
		assertEquals("http://src.example/45", back.getUrlSource());
		assertEquals("http://share.example/45", back.getUrl247());
		assertEquals("http://img.example/45.jpg", back.getThumbnail());
		assertEquals("http://img.example/45-full.jpg", back.getThumbnailFull());
		assertEquals("src.example", back.getWebsite());
		assertEquals("123", back.getViews());
		assertEquals("PV", back.getAuthor());
		// An unknown id yields null rather than an empty article.
		assertNull(repo.getNewsById(99));

		// Reading on: the next article is the newest strictly older one of the same category
		assertEquals(43, repo.getNextNews(back).getId());
		// Id 1 is the oldest article in category 1, so there is no next one.
		assertNull(repo.getNextNews(repo.getNewsById(1)));
		ArrayList<Article> after = repo.getNewsListAfter(repo.getNewsById(41));
		// The list starts with the given article itself and holds 21 ids (41 down to 1), more than
		// one page, so it is not cut at 20.
		assertEquals(range(41, 1, -2), ids(after));
	}

	@Test
	public void savingAgainOverwritesOnlyWhenCached() {
		ArrayList<Article> list = new ArrayList<Article>();
		list.add(article(1, 1, 100));
		repo.saveNewsList(list, false);
		list.get(0).setTitle("Sửa");
		list.add(article(2, 1, 200));
		// With the flag false only the new id 2 is inserted and counted; the existing id 1 keeps
		// its stored title.
		assertEquals(1, repo.saveNewsList(list, false));
		assertEquals("Tin 1", repo.getNewsById(1).getTitle());
		// With the flag true id 1 is overwritten, yet the count is 0 because no row is new.
		assertEquals(0, repo.saveNewsList(list, true));
		assertEquals("Sửa", repo.getNewsById(1).getTitle());
	}

	@Test
	public void savingAgainWhenCachedKeepsTheReadMark() {
		ArrayList<Article> list = new ArrayList<Article>();
		list.add(article(1, 1, 100));
		repo.saveNewsList(list, false);
		// As ArticleDetailFragment records it
		Article read = repo.getNewsById(1);
		read.setDownload(1);
		repo.updateNews(read);
		list.get(0).setTitle("Sửa");
		repo.saveNewsList(list, true);
		assertEquals("Sửa", repo.getNewsById(1).getTitle());
		assertEquals(1, repo.getNewsById(1).getDownload());
	}

	@Test
	public void hotNewsComeLatestUpdateFirstThenByRank() {
		ArrayList<Article> list = new ArrayList<Article>();
		for (int i = 1; i <= 25; i++) {
			Article a = article(i, 1, 1000 + i);
			a.setIsHot(1);
			a.setOrderHot(26 - i);
			a.setUpdateTime(NOW - 100);
			list.add(a);
		}
		Article newer = article(30, 1, 1);
		newer.setIsHot(1);
		newer.setOrderHot(99);
		newer.setUpdateTime(NOW);
		list.add(newer);
		list.add(article(31, 1, 5000));
		repo.saveNewsList(list, false);

		ArrayList<Integer> expected = range(25, 7, -1);
		expected.add(0, 30);
		assertEquals(expected, ids(repo.getHotNews(0)));
		assertEquals(range(6, 1, -1), ids(repo.getHotNews(1)));
	}

	@Test
	public void articleMarkedReadComesBackAsRead() {
		ArrayList<Article> list = new ArrayList<Article>();
		for (int i = 1; i <= 3; i++)
			list.add(article(i, 1, 100 * i));
		repo.saveNewsList(list, false);
		assertTrue(repo.getReadNews().isEmpty());
		// As ArticleDetailFragment records it
		for (int id : new int[] { 1, 3 }) {
			Article a = repo.getNewsById(id);
			a.setDownload(1);
			repo.updateNews(a);
		}
		ArrayList<Integer> expected = new ArrayList<Integer>();
		expected.add(3);
		expected.add(1);
		assertEquals(expected, ids(repo.getReadNews()));
	}

	@Test
	public void deleteOldNewsKeepsTheThousandNewest() {
		// Rows 1..1000 in one statement (1000 saves one by one take seconds here)
		DatabaseFactory.getInstance(RuntimeEnvironment.getApplication()).db().execSQL(
				"INSERT INTO news(id, title, cat_id, content, update_time) WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL"
						+ " SELECT i + 1 FROM n WHERE i < 1000) SELECT i, 't', 1, '', ? + i FROM n",
				new Object[] { NOW - 2000 });
		// At exactly 1000 rows nothing is removed.
		repo.deleteOldNews();
		assertNotNull("1000 rows are all kept", repo.getNewsById(1));

		ArrayList<Article> list = new ArrayList<Article>();
		for (int i = 1001; i <= 1005; i++) {
			Article a = article(i, 1, i);
			a.setUpdateTime(NOW - 2000 + i);
			list.add(a);
		}
		repo.saveNewsList(list, false);
		// Ids 1001..1005 bring the total to 1005 with the latest update times, so the oldest rows
		// by update time go: ids 1 to 4 are gone, while 6 and 1005 remain.
		repo.deleteOldNews();
		for (int id = 1; id <= 4; id++)
			assertNull(repo.getNewsById(id));
		assertNotNull(repo.getNewsById(6));
		assertNotNull(repo.getNewsById(1005));
	}

	@Test
	public void unreadHotNewsIsFreshUnreadAndInTheCategories() {
		ArrayList<Article> list = new ArrayList<Article>();
		int[][] rows = { // id, cat, hot, read, seconds since update
				{ 1, 1, 1, 0, 7 * 3600 }, { 2, 1, 1, 1, 10 }, { 3, 1, 0, 0, 10 }, { 4, 2, 1, 0, 60 },
				{ 5, 3, 1, 0, 30 } };
		for (int[] r : rows) {
			Article a = article(r[0], r[1], 100);
			a.setIsHot(r[2]);
			a.setDownload(r[3]);
			a.setUpdateTime(NOW - r[4]);
			list.add(a);
		}
		repo.saveNewsList(list, false);
		assertEquals(4, repo.getUnreadHotNews("1,2").getId());
		assertNull(repo.getUnreadHotNews("1"));
		assertEquals(5, repo.getUnreadHotNews("").getId());
	}

	@Test
	public void channelsComeBackActiveSelectedAndByIdAndStayActiveWhenSavedAgain() {
		int[][] rows = { // id, selected, active, sort order
				{ 1, 1, 1, 3 }, { 2, 0, 1, 1 }, { 3, 1, 0, 0 }, { 4, 1, 1, 2 } };
		for (int[] r : rows) {
			Channel c = new Channel();
			c.setCatId(r[0]);
			c.setName("Kênh " + r[0]);
			c.setIconText("0x26" + r[0]);
			c.setUrl("http://news.example/c?iCat=" + r[0]);
			c.setSelected(r[1]);
			c.setActive(r[2]);
			c.setSortOrder(r[3]);
			repo.saveCat(c);
		}
		ArrayList<Channel> active = repo.getActiveCats();
		assertEquals("2,4,1", catIds(active));
		assertEquals("4,1", catIds(repo.getSelectedCats()));
		Channel four = repo.getCatById(4);
		assertEquals("Kênh 4", four.getName());
		assertEquals("0x264", four.getIconText());
		assertEquals("http://news.example/c?iCat=4", four.getUrl());
		assertEquals(2, four.getSortOrder());
		assertNull(repo.getCatById(9));

		// As CustomChannelActivity does after a drag: the read channels are saved with new choices
		active.get(0).setSelected(1);
		active.get(0).setSortOrder(5);
		for (Channel c : active)
			repo.saveCat(c);
		assertEquals("4,1,2", catIds(repo.getActiveCats()));
		assertEquals("4,1,2", catIds(repo.getSelectedCats()));
	}

	/**
	 * Joins category ids with commas so an order can be compared as one string, such as "2,4,1".
	 */
	static String catIds(ArrayList<Channel> list) {
		StringBuilder s = new StringBuilder();
		for (Channel c : list)
			s.append(s.length() > 0 ? "," : "").append(c.getCatId());
		return s.toString();
	}

	@Test
	public void closingByOneScreenDoesNotBreakTheNextCallerNorASaveUnderWay() {
		// A second repository over the same DatabaseFactory instance, so closing it affects the
		// database that repo is using.
		final NewsRepository other = new NewsRepository(DatabaseFactory.getInstance(RuntimeEnvironment.getApplication()));
		ArrayList<Article> list = new ArrayList<Article>();
		list.add(article(1, 1, 100));
		// Another screen closes the shared database while this save is in its transaction
		list.add(new Article() {
			{
				setId(2);
				setTimestamp(200);
			}

			@Override
			public int getCatId() {
				// The save reads each article's category while it writes, so this closes the
				// shared database in the middle of the save.
				other.close();
				return 1;
			}
		});
		list.add(article(3, 1, 300));
		assertEquals(3, repo.saveNewsList(list, false));
		other.close();
		assertEquals(range(3, 1, -1), ids(repo.getTopNews(0)));
		assertNotNull(other.getNewsById(2));
	}

	@Test
	public void resetDatabaseEmptiesBothTables() {
		ArrayList<Article> list = new ArrayList<Article>();
		list.add(article(1, 1, 100));
		repo.saveNewsList(list, false);
		Channel c = new Channel();
		c.setCatId(1);
		c.setName("Kênh");
		repo.saveCat(c);
		// The reset empties both tables, and the repository can still save afterwards without
		// being reopened.
		DatabaseFactory.getInstance(RuntimeEnvironment.getApplication()).resetDatabase();
		assertTrue(repo.getTopNews(0).isEmpty());
		assertTrue(repo.getActiveCats().isEmpty());
		repo.saveNewsList(list, false);
		assertNotNull(repo.getNewsById(1));
	}
}
