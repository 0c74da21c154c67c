/*
 * Reads and writes the news and cats tables through a DatabaseFactory handle, which open obtains
 * and the constructor receives. Article content is HTML-encoded on every write and passed through
 * Html.fromHtml on every read, so callers get plain text back. Readers turn each row map into an
 * Article or Channel field by field, and the paged readers return 20 rows per page. On an
 * exception, readers print the trace and return what they built so far, an empty list, or null.
 * saveNewsList batches insertNews and updateNews in one transaction, and deleteOldNews trims the
 * news table.
 */
package com.ralrivo.readzo.db;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NewsRepository {

    private static final String TAG = NewsRepository.class.getSimpleName();

	/**
	 * Selecting every column lets the readers pick fields by name. A new schema column is ignored
	 * until a matching setter call is added to each reader.
	 */
	String[] allColumns = new String[] { "*" };

    // Six hours ago, in Unix seconds
    long updateCutoff = (System.currentTimeMillis() / 1000) - 360 * 60;

	/**
	 * Handle used by every query. Nothing in this class opens it, so open must already have run on
	 * it.
	 */
	private DatabaseFactory dbAccess;

    public NewsRepository(DatabaseFactory con) {
		dbAccess = con;
	}

    /**
     * Fetches the factory instance for the context and opens it. Pass the result to the
     * constructor, and call close on the repository when done.
     */
    public static DatabaseFactory open(Context context) {
        DatabaseFactory con;
        con = DatabaseFactory.getInstance(context);
        con.open();
        return con;
    }

    public final void deleteOldNews() {
        // Delete old news
        try {
            String[] columns = new String[] { "id", "update_time" };
            // getTopNews passes 20 and page*20, so the last two arguments are a row count and a
            // skip count. This call therefore reads the single row 1000 places down in update_time
            // order, the 1001st newest. With 1000 or fewer articles nothing comes back and nothing
            // is deleted.
            ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", columns, null, "update_time DESC", 1, 1000);
            if (rows.size() > 0) {
                // The cast expects an Integer. Any failure here is printed, and the method returns
                // without deleting.
                int lastUpdateTimeUnix = (int)rows.get(0).get("update_time");
                // Removes rows whose update_time is strictly below that row's. Rows sharing its
                // value survive, so more than 1001 can remain. Example: if the 1001st row has
                // 5000, every row with 4999 or less goes.
                dbAccess.delete("news", "update_time<"+lastUpdateTimeUnix);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Inserts one article unless a row with its id exists. It returns true only when the insert
	 * call finished without throwing. False covers a null article, an existing id, and any failure
	 * while building or inserting, so callers cannot tell these apart.
	 */
	public final boolean insertNews(Article article) {
		if (article == null)
			return false;
		ContentValues values;
		try {
            // The int id is concatenated into the WHERE text, giving a numeric test such as id=42.
            if(dbAccess.exists("news", "id", "id=" + article.getId())) return false;
			values = new ContentValues();
			values.put("id", article.getId());
            values.put("download", article.getDownload());
            values.put("download_image", article.getDownloadImage());
			values.put("cat_id", article.getCatId());
			values.put("title", article.getTitle());
			values.put("description", article.getDescription());
			values.put("timestamp", article.getTimestamp());
			values.put("url_source", article.getUrlSource());
            values.put("url_smart", article.getUrlSmart());
            values.put("url_247", article.getUrl247());
            values.put("is_hot", article.getIsHot());
			values.put("thumbnail", article.getThumbnail());
			values.put("thumbnail_full", article.getThumbnailFull());
            values.put("order_hot", article.getOrderHot());
            values.put("update_time", article.getUpdateTime());
			values.put("website",  article.getWebsite());
			values.put("views",  article.getViews());
            values.put("author",  article.getAuthor());
			// Content is stored HTML-encoded, and every reader reverses this with Html.fromHtml,
			// which also turns any markup into plain text.
			values.put("content", TextUtils.htmlEncode(article.getContent()));
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			dbAccess.insert("news", values);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Saves all articles in one transaction and returns how many became new rows. With isCached
	 * false, articles already stored are left as they are; with true they are overwritten, keeping
	 * their read mark.
	 */
	public final int saveNewsList(ArrayList<Article> mArticles, boolean isCached) {
		int nInsert = 0;
		int nUpdate = 0;
		try {
			// Exceptions for single articles are caught inside the loop, so a bad article only
			// skips itself, and the transaction is still marked successful once the loop ends.
			dbAccess.beginTransaction();
			// A null list throws here, the outer catch absorbs it, and 0 is returned.
			int count = mArticles.size();
			for (int i = 0; i < count; i++) {
				Article article = mArticles.get(i);

                try {
                    // A false from insertNews is treated as "already stored", although it also
                    // follows a failed insert. With isCached false, such an article is left
                    // untouched.
                    if (!insertNews(article)) {
                        if (isCached) {
                            // updateNews writes the download column, so the stored value is copied
                            // onto the incoming article first to keep the read mark. If no row is
                            // found, getNewsById returns null and this line throws; the inner
                            // catch then skips the article.
                            article.setDownload(getNewsById(article.getId()).getDownload());
                            updateNews(article);
                            ++nUpdate;
                        }
                    } else {
                        ++nInsert;
                    }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
            }

			String msg1 = "Insert news " + nInsert;
			String msg2 = "Update news " + nUpdate;

			// Reached only when nothing threw outside the per-article catch. Otherwise
			// endTransaction runs without it.
			dbAccess.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			dbAccess.endTransaction();
		}
		// Counts inserts only; updated articles are not included. An empty list gives 0.
		return nInsert;
	}

	/**
	 * Overwrites every column except id on the row matching the article's id, including download.
	 * A caller that wants to keep the stored read mark must copy it in first, as saveNewsList
	 * does. A missing row, a null article or a failure is ignored apart from the printed trace.
	 */
	public final void updateNews(Article article) {
		if (article == null)
			return;
		try {
			ContentValues values = new ContentValues();
            values.put("download", article.getDownload());
            values.put("download_image", article.getDownloadImage());
			values.put("cat_id", article.getCatId());
			values.put("title", article.getTitle());
			values.put("description", article.getDescription());
			values.put("timestamp", article.getTimestamp());
			values.put("url_source", article.getUrlSource());
            values.put("is_hot", article.getIsHot());
            values.put("url_smart", article.getUrlSmart());
            values.put("url_247", article.getUrl247());
			values.put("thumbnail", article.getThumbnail());
			values.put("thumbnail_full", article.getThumbnailFull());
            values.put("order_hot", article.getOrderHot());
            values.put("update_time", article.getUpdateTime());
			values.put("website",  article.getWebsite());
			// Encoded the same way as in insertNews, so the shared readers decode both paths
			// alike.
			values.put("content", TextUtils.htmlEncode(article.getContent()));
			values.put("views",  article.getViews());
            values.put("author",  article.getAuthor());
			dbAccess.update("news",  values, "id=" + article.getId());
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns one page of the 20 newest articles across all categories, with pages counted from 0.
	 * Page 2 gives offset 40, which is rows 41 to 60. A page past the end gives an empty list.
	 */
	public final ArrayList<Article> getTopNews(int page) {
		int offset = page * 20;
		ArrayList<Article> mArticles = new ArrayList<Article>();
		try {
			ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, null, "timestamp DESC", 20, offset);
			for (int i = 0; i < rows.size(); i++) {
				LinkedHashMap<String, Object> map = rows.get(i);
				Article article = new Article();
				article.setId((int) map.get("id"));
				article.setCatId((int) map.get("cat_id"));
				article.setTitle((String) map.get("title"));
				article.setDescription((String) map.get("description"));
				// Values come back boxed as Integer, so the cast goes to int first and then widens
				// to long. A NULL in any int column, such as cat_id, which the schema allows,
				// throws here, and the list returned then holds only the rows before it.
				article.setTimestamp((long) (int) map.get("timestamp"));
				article.setUrlSource((String) map.get("url_source"));
                article.setUrlSmart((String) map.get("url_smart"));
                article.setUrl247((String) map.get("url_247"));
				article.setThumbnail((String) map.get("thumbnail"));
				article.setThumbnailFull((String) map.get("thumbnail_full"));
				String content = (String) map.get("content");
				// Decodes the entities that htmlEncode added on save. Any tags in the text are
				// dropped, leaving plain text.
				content = Html.fromHtml(content).toString();
				article.setContent(content);
                article.setDownload((int) map.get("download"));
                article.setIsHot((int) map.get("is_hot"));
		        article.setDownloadImage((int) map.get("download_image"));
                article.setOrderHot((int) map.get("order_hot"));
				article.setWebsite((String) map.get("website"));
		        article.setViews((String)map.get("views"));
                article.setAuthor((String)map.get("author"));
				mArticles.add(article);
			}
			return mArticles;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mArticles;
	}
	
	/**
	 * Returns hot articles (is_hot=1), 20 per page from page 0. They are sorted by newest
	 * update_time first and, within one update_time, by lowest order_hot first.
	 */
	public final ArrayList<Article> getHotNews(int page) {
		final int offset = page * 20;
		ArrayList<Article> mArticles = new ArrayList<Article>();
		try {
			String where = "is_hot=1";
			// Get Hot News
			ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, where, "update_time DESC, order_hot ASC",
					20, offset);
			for (int i = 0; i < rows.size(); i++) {
				LinkedHashMap<String, Object> map = rows.get(i);
				Article article = new Article();
				article.setId((int) map.get("id"));
				article.setCatId((int) map.get("cat_id"));
				article.setTitle((String) map.get("title"));
				article.setDescription((String) map.get("description"));
				article.setTimestamp((long) (int) map.get("timestamp"));
				article.setUrlSource((String) map.get("url_source"));
                article.setUrlSmart((String) map.get("url_smart"));
                article.setUrl247((String) map.get("url_247"));
				article.setThumbnail((String) map.get("thumbnail"));
				article.setThumbnailFull((String) map.get("thumbnail_full"));
				article.setIsHot((int) map.get("is_hot"));
				String content = (String) map.get("content");
				content = Html.fromHtml(content).toString();
				article.setContent(content);
				article.setDownload((int) map.get("download"));
                article.setDownloadImage((int) map.get("download_image"));
                article.setOrderHot((int) map.get("order_hot"));
				article.setWebsite((String) map.get("website"));
				article.setViews((String)map.get("views"));
                article.setAuthor((String)map.get("author"));
				mArticles.add(article);
			}
			return mArticles;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mArticles;
	}

	/**
	 * Same mapping as getTopNews, limited to one category. Example: catId 4, page 1 queries
	 * cat_id=4 with offset 20.
	 */
	public final ArrayList<Article> getNewsByCatId(int catId, int page) {

		final int offset = page * 20;
		ArrayList<Article> mArticles = new ArrayList<>();
		try {
			String where = "cat_id=" + catId;
			ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, where, "timestamp DESC", 20, offset);
            for (int i = 0; i < rows.size(); i++) {
                LinkedHashMap<String, Object> map = rows.get(i);
                Article article = new Article();
                article.setId((int) map.get("id"));
                article.setCatId((int) map.get("cat_id"));
                article.setTitle((String) map.get("title"));
                article.setDescription((String) map.get("description"));
                article.setTimestamp((long) (int) map.get("timestamp"));
                article.setUrlSource((String) map.get("url_source"));
                article.setUrlSmart((String) map.get("url_smart"));
                article.setUrl247((String) map.get("url_247"));
                article.setThumbnail((String) map.get("thumbnail"));
                article.setThumbnailFull((String) map.get("thumbnail_full"));
                article.setIsHot((int) map.get("is_hot"));
                String content = (String) map.get("content");
                content = Html.fromHtml(content).toString();
                article.setContent(content);
                article.setDownload((int) map.get("download"));
                article.setDownloadImage((int) map.get("download_image"));
                article.setOrderHot((int) map.get("order_hot"));
                article.setWebsite((String) map.get("website"));
                article.setViews((String)map.get("views"));
                article.setAuthor((String)map.get("author"));
                mArticles.add(article);
			}
			return mArticles;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mArticles;
	}

    /**
     * Returns articles whose download flag is 1, newest timestamp first, capped at 30 with no
     * paging.
     */
    public final ArrayList<Article> getReadNews() {

        ArrayList<Article> mArticles = new ArrayList<Article>();
        try {
            String where = "download=1";
            ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, where, "timestamp DESC", 30, 0);
            for (int i = 0; i < rows.size(); i++) {
                LinkedHashMap<String, Object> map = rows.get(i);
                Article article = new Article();
                article.setId((int) map.get("id"));
                article.setCatId((int) map.get("cat_id"));
                article.setTitle((String) map.get("title"));
                article.setDescription((String) map.get("description"));
                article.setTimestamp((long) (int) map.get("timestamp"));
                article.setUrlSource((String) map.get("url_source"));
                article.setUrlSmart((String) map.get("url_smart"));
                article.setUrl247((String) map.get("url_247"));
                article.setThumbnail((String) map.get("thumbnail"));
                article.setThumbnailFull((String) map.get("thumbnail_full"));
                article.setIsHot((int) map.get("is_hot"));
                String content = (String) map.get("content");
                content = Html.fromHtml(content).toString();
                article.setContent(content);
                article.setDownload((int) map.get("download"));
                article.setDownloadImage((int) map.get("download_image"));
                article.setOrderHot((int) map.get("order_hot"));
                article.setWebsite((String) map.get("website"));
                article.setViews((String)map.get("views"));
                article.setAuthor((String)map.get("author"));
                mArticles.add(article);
            }
            return mArticles;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mArticles;
    }

    /**
     * Returns the single best unread hot article, or null when none qualifies or something fails.
     * catIds is a comma-separated id list placed directly inside IN(...). An empty string drops
     * the category filter, and a null throws and also yields null.
     */
    public final Article getUnreadHotNews(String catIds) {
        try {
            // updateCutoff is set once, six hours before the repository was built, so a long-lived
            // instance still filters against that moment. Example: built at 100000 seconds, the
            // cutoff is 78400, and only rows with update_time above 78400 count.
            String where = "is_hot=1 AND download=0 AND update_time>"+updateCutoff;
            // For catIds "3,7" the clause gains AND cat_id in (3,7).
            if (!catIds.equals("")) {
                where += " AND cat_id in (" + catIds + ")";
            }
            ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, where, "update_time DESC, order_hot ASC",
                    1, 0);
            if (rows.size() > 0) {
                LinkedHashMap<String, Object> map = rows.get(0);
                Article article = new Article();
                article.setId((int) map.get("id"));
                article.setCatId((int) map.get("cat_id"));
                article.setTitle((String) map.get("title"));
                article.setDescription((String) map.get("description"));
                article.setTimestamp((long) (int) map.get("timestamp"));
                article.setUrlSource((String) map.get("url_source"));
                article.setUrlSmart((String) map.get("url_smart"));
                article.setUrl247((String) map.get("url_247"));
                article.setThumbnail((String) map.get("thumbnail"));
                article.setThumbnailFull((String) map.get("thumbnail_full"));
                String content = (String) map.get("content");
                content = Html.fromHtml(content).toString();
                article.setContent(content);
                article.setDownload((int) map.get("download"));
                article.setIsHot((int) map.get("is_hot"));
                article.setDownloadImage((int) map.get("download_image"));
                article.setOrderHot((int) map.get("order_hot"));
                article.setWebsite((String) map.get("website"));
                article.setViews((String) map.get("views"));
                article.setAuthor((String) map.get("author"));
                return article;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * id is unique, so at most one row matches and the ordering has no effect. Returns null when
     * the row is absent or something fails.
     */
    public final Article getNewsById(int id) {
		try {
			ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, "id="+id, "timestamp DESC", 1, 0);
			if (rows.size() > 0) {
				LinkedHashMap<String, Object> map = rows.get(0);
				Article article = new Article();
				article.setId((int) map.get("id"));
				article.setCatId((int) map.get("cat_id"));
				article.setTitle((String) map.get("title"));
				article.setDescription((String) map.get("description"));
				article.setTimestamp((long) (int) map.get("timestamp"));
				article.setUrlSource((String) map.get("url_source"));
                article.setUrlSmart((String) map.get("url_smart"));
                article.setUrl247((String) map.get("url_247"));
				article.setThumbnail((String) map.get("thumbnail"));
				article.setThumbnailFull((String) map.get("thumbnail_full"));
				article.setIsHot((int) map.get("is_hot"));
                String content = (String) map.get("content");
                content = Html.fromHtml(content).toString();
                article.setContent(content);
				article.setDownload((int) map.get("download"));
                article.setDownloadImage((int) map.get("download_image"));
                article.setOrderHot((int) map.get("order_hot"));
				article.setWebsite((String) map.get("website"));
				article.setViews((String)map.get("views"));
                article.setAuthor((String)map.get("author"));
				return article;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Finds the article just older than the given one in the same category: the newest row with a
	 * strictly smaller timestamp. Rows sharing the given timestamp are skipped. Null means there
	 * is no such row or something failed; a null argument throws inside the try and also gives
	 * null.
	 */
	public final Article getNextNews(Article article) {
		try {
			// For an article in category 4 at timestamp 500, this reads cat_id=4 AND
			// timestamp<500.
			String where = "cat_id=" + (article.getCatId()) + " AND timestamp<" + article.getTimestamp();
			ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, where, "timestamp DESC", 1, 0);
			if (rows.size() > 0) {
				LinkedHashMap<String, Object> map = rows.get(0);
				Article nextArticle = new Article();
				nextArticle.setId((int) map.get("id"));
				nextArticle.setCatId((int) map.get("cat_id"));
				nextArticle.setTitle((String) map.get("title"));
				nextArticle.setDescription((String) map.get("description"));
				nextArticle.setTimestamp((long) (int) map.get("timestamp"));
				nextArticle.setUrlSource((String) map.get("url_source"));
                nextArticle.setUrlSmart((String) map.get("url_smart"));
                nextArticle.setUrl247((String) map.get("url_247"));
				nextArticle.setThumbnail((String) map.get("thumbnail"));
				nextArticle.setThumbnailFull((String) map.get("thumbnail_full"));
				nextArticle.setIsHot((int) map.get("is_hot"));
                String content = (String) map.get("content");
                content = Html.fromHtml(content).toString();
                nextArticle.setContent(content);
				nextArticle.setDownload((int) map.get("download"));
                nextArticle.setDownloadImage((int) map.get("download_image"));
                nextArticle.setOrderHot((int) map.get("order_hot"));
				nextArticle.setWebsite((String) map.get("website"));
				nextArticle.setViews((String)map.get("views"));
                nextArticle.setAuthor((String)map.get("author"));
				return nextArticle;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
		
	/**
	 * Returns up to 50 articles from the same category whose timestamp is at or below the given
	 * one, newest first. Because the test is <=, the list includes the given article itself and
	 * any others with the same timestamp.
	 */
	public final ArrayList<Article> getNewsListAfter(Article afterArticle) {
		ArrayList<Article> mArticles = new ArrayList<Article>();
		try {
			String where = "cat_id=" + (afterArticle.getCatId()) + " AND timestamp<=" + afterArticle.getTimestamp();
			ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("news", allColumns, where, "timestamp DESC", 50, 0);
			for (int i = 0; i < rows.size(); i++) {
				LinkedHashMap<String, Object> map = rows.get(i);
				Article article = new Article();
				article.setId((int) map.get("id"));
				article.setCatId((int) map.get("cat_id"));
				article.setTitle((String) map.get("title"));
				article.setDescription((String) map.get("description"));
				article.setTimestamp((long) (int) map.get("timestamp"));
				article.setUrlSource((String) map.get("url_source"));
                article.setUrlSmart((String) map.get("url_smart"));
                article.setUrl247((String) map.get("url_247"));
				article.setThumbnail((String) map.get("thumbnail"));
				article.setThumbnailFull((String) map.get("thumbnail_full"));
				article.setIsHot((int) map.get("is_hot"));
                String content = (String) map.get("content");
                content = Html.fromHtml(content).toString();
                article.setContent(content);			
				article.setDownload((int) map.get("download"));
                article.setDownloadImage((int) map.get("download_image"));
                article.setOrderHot((int) map.get("order_hot"));
                article.setWebsite((String) map.get("website"));
				article.setViews((String)map.get("views"));
				article.setAuthor((String)map.get("author"));
			    mArticles.add(article);
			}
			return mArticles;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mArticles;
	}
	
	/**
	 * Reads one category, or returns null. The column list leaves out active, so the returned
	 * Channel's active value is never set here.
	 */
	public final Channel getCatById(int catId) {
		try {
			String[] Columns = new String[] { "cat_id", "name", "icon_text", "url", "selected", "sort_order" };
			String where = "cat_id=" + catId;
			ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("cats", Columns, where, null, 1, 0);
			if (rows.size() > 0) {
				LinkedHashMap<String, Object> map = rows.get(0);
				Channel cat = new Channel();
							
				cat.setCatId((int) map.get("cat_id"));
				cat.setName((String) map.get("name"));	
				cat.setIconText((String) map.get("icon_text"));
				cat.setUrl((String) map.get("url"));									
				cat.setSelected((int) map.get("selected"));
				cat.setSortOrder((int) map.get("sort_order"));
				return cat;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inserts or updates keyed by cat_id and writes every column, including active. A null channel
	 * is ignored. The existence check and the write are separate statements.
	 */
	public final void saveCat(Channel cat) {
		if(cat == null) return;
		try {
			if (!dbAccess.exists("cats", "cat_id", "cat_id="+cat.getCatId())) {
				ContentValues values = new ContentValues();
				values.put("cat_id", cat.getCatId());
				values.put("name", cat.getName());
				values.put("icon_text",  cat.getIconText());
				values.put("url", cat.getUrl());
				values.put("selected", cat.getSelected());
                values.put("active", cat.getActive());
                values.put("sort_order", cat.getSortOrder());
				dbAccess.insert("cats", values);
			} else {
				ContentValues values = new ContentValues();
				values.put("cat_id", cat.getCatId());
				values.put("name", cat.getName());
				values.put("icon_text",  cat.getIconText());
				values.put("url", cat.getUrl());
				values.put("selected", cat.getSelected());
                values.put("active", cat.getActive());
                values.put("sort_order", cat.getSortOrder());
				dbAccess.update("cats",  values, "cat_id=" + cat.getCatId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns active categories in ascending sort_order, at most 20. Any beyond the twentieth are
	 * not returned.
	 */
	public final ArrayList<Channel> getActiveCats() {
        ArrayList<Channel> lstCats = new ArrayList<Channel>();
        try {
            String[] Columns = new String[] { "cat_id", "name", "icon_text", "url", "selected", "sort_order" };
            String where = "active=1";
            ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("cats", Columns, where, "sort_order ASC", 20, 0);
            for (int i = 0; i < rows.size() ; i++) {
            	LinkedHashMap<String, Object> map = rows.get(i);
				Channel cat = new Channel();
				
				cat.setCatId((int) map.get("cat_id"));
				cat.setName((String) map.get("name"));	
				cat.setIconText((String) map.get("icon_text"));
				cat.setUrl((String) map.get("url"));									
				cat.setSelected((int) map.get("selected"));
				cat.setSortOrder((int) map.get("sort_order"));
				
				lstCats.add(cat);
            }
            return lstCats;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return lstCats;
    }

	/**
	 * Like getActiveCats, but a category must also have selected=1. Same 20-row cap and order.
	 */
	public final ArrayList<Channel> getSelectedCats() {
        ArrayList<Channel> lst = new ArrayList<Channel>();
        try {
            String[] Columns = new String[] { "cat_id", "name", "icon_text", "url", "selected", "sort_order" };
            String where = "active=1 AND selected=1";
            ArrayList<LinkedHashMap<String, Object>> rows = dbAccess.query("cats", Columns, where, "sort_order ASC", 20, 0);
            for (int i = 0; i < rows.size() ; i++) {
            	LinkedHashMap<String, Object> map = rows.get(i);
				Channel cat = new Channel();
								
				cat.setCatId((int) map.get("cat_id"));
				cat.setName((String) map.get("name"));	
				cat.setIconText((String) map.get("icon_text"));
				cat.setUrl((String) map.get("url"));									
				cat.setSelected((int) map.get("selected"));
				cat.setSortOrder((int) map.get("sort_order"));
				
				lst.add(cat);
            }
            return lst;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    /**
     * Closes the factory handed to the constructor. A repository built with null skips the call.
     */
    public final void close() {
        if (dbAccess!= null) {
            dbAccess.close();
        }
    }
	
}
