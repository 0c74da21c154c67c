/*
 * Defines the SQLite schema for a news cache: a news table of articles, a cats table of
 * categories, and three indexes on news. The table and index statements are format strings whose
 * %s is filled with the table name in onCreate. Every statement uses IF NOT EXISTS, so running
 * onCreate over an existing database only adds what is missing. Raising the version makes
 * onUpgrade drop news and rerun onCreate, which leaves cats and its rows as they were.
 */
package com.ralrivo.readzo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsDbHelper extends SQLiteOpenHelper {
    private static final String TAG = NewsDbHelper.class.getSimpleName();

	/**
	 * Changing this number makes the framework call onUpgrade on the next open, and that discards
	 * every stored article.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * The database lives in a file named data.db in the app's database directory, with the default
	 * cursor factory.
	 */
	public NewsDbHelper(Context context) {
		super(context, "data.db", null, DATABASE_VERSION);
	}

	final String TABLE_NEWS_FORMAT = "CREATE TABLE IF NOT EXISTS %s(" +
            "id INTEGER UNIQUE PRIMARY KEY NOT NULL, " +
            "title VARCHAR(255) NOT NULL, " +
            "cat_id INTEGER, " +
            "description TEXT, " +
            "thumbnail VARCHAR(255), " +
            "thumbnail_full VARCHAR(255), " +
            "content TEXT, " +
            "timestamp INTEGER DEFAULT 0, " +
            "url_source VARCHAR(255), " +
            "url_smart VARCHAR(255), " +
            "url_247 VARCHAR(255), " +
            "download INTEGER DEFAULT 0, " +
            "download_image INTEGER DEFAULT 0, " +
            "is_hot INTEGER DEFAULT 0, " +
            "order_hot INTEGER DEFAULT 50000, " +
            "update_time INTEGER DEFAULT 50000, " +
            "website VARCHAR(255), " +
            "views VARCHAR(50), " +
            "author VARCHAR(255))";

    final String TABLE_CATS_FORMAT = "CREATE TABLE IF NOT EXISTS %s("+
            "cat_id INTEGER UNIQUE PRIMARY KEY NOT NULL, "+
            "name VARCHAR(255) NOT NULL, "+
            "icon_text VARCHAR(255), "+
            "url VARCHAR(255), "+
            "selected INTEGER DEFAULT 0, "+
            "active INTEGER DEFAULT 1, "+
            "sort_order INTEGER DEFAULT 0)";

	/**
	 * Only the table name is substituted. The index names are fixed, and SQLite index names are
	 * database-wide, so formatting these for a second table would hit IF NOT EXISTS and create
	 * nothing.
	 */
	final String CREATE_INDEX_CATID = "CREATE INDEX IF NOT EXISTS cat_id_time ON %s(cat_id, timestamp)";
	final String CREATE_INDEX_TIME = "CREATE INDEX IF NOT EXISTS _time ON %s(timestamp)";
	final String CREATE_INDEX_HOT_ORDER = "CREATE INDEX IF NOT EXISTS hot_time ON %s(is_hot, update_time, order_hot)";
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(String.format(TABLE_NEWS_FORMAT, "news"));
		database.execSQL(String.format(TABLE_CATS_FORMAT, "cats"));
		database.execSQL(String.format(CREATE_INDEX_CATID, "news"));
		database.execSQL(String.format(CREATE_INDEX_TIME, "news"));
		database.execSQL(String.format(CREATE_INDEX_HOT_ORDER, "news"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the news table is rebuilt; categories are kept
		db.execSQL("DROP TABLE IF EXISTS news");
		// Dropping the table also removed its indexes, so onCreate rebuilds them along with news.
		onCreate(db);
	}

}
