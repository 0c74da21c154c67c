/*
 * Gives the whole app one DatabaseFactory for each application context. Every operation goes
 * through db(), which asks NewsDbHelper for the writable database. A count of open transactions,
 * guarded by the instance lock, is raised in beginTransaction and lowered in endTransaction, and
 * close() reads it. Callers must pair every beginTransaction with an endTransaction, or close()
 * will never close the helper again.
 */
package com.ralrivo.readzo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The one database of the application, over NewsDbHelper. Every call opens it again when a screen
 * closed it, so closing never breaks the next caller.
 */
public class DatabaseFactory {

	/**
	 * Shared by all callers and replaced only by getInstance.
	 */
	private static DatabaseFactory instance;

	private final Context context;
	private final NewsDbHelper helper;
	/**
	 * Transactions begun but not yet ended. It is changed and read only while holding this
	 * instance's lock.
	 */
	private int transactions = 0;

	private DatabaseFactory(Context context) {
		this.context = context;
		helper = new NewsDbHelper(context);
	}

	public static synchronized DatabaseFactory getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The key is the application context and not the caller's, so all activities and fragments
		// get the same instance.
		if (instance == null || instance.context != app) {
			instance = new DatabaseFactory(app);
		}
		return instance;
	}

	/**
	 * Drops both tables and creates them again empty.
	 */
	public void resetDatabase() {
		SQLiteDatabase database = db();
		database.execSQL("DROP TABLE IF EXISTS news");
		database.execSQL("DROP TABLE IF EXISTS cats");
		helper.onCreate(database);
	}

	/**
	 * Any SQLite error from opening the database is passed on to the caller of every operation.
	 */
	SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	public void open() {
		db();
	}

	/**
	 * Leaves the database open while a transaction runs on another thread, so a screen closing it
	 * does not break a save in progress.
	 */
	public synchronized void close() {
		if (transactions == 0) {
			helper.close();
		}
	}

	/**
	 * Rows as column name to value: INTEGER as Integer, TEXT as String, NULL as null.
	 */
	public ArrayList<LinkedHashMap<String, Object>> query(String table, String[] columns, String where, String orderBy, int limit, int offset) {
		ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<LinkedHashMap<String, Object>>();
		// The LIMIT clause is written as "offset,limit": offset 20 and limit 10 give "20,10",
		// which is rows 21 to 30. The where text is raw SQL with no bound arguments.
		Cursor cursor = db().query(table, columns, where, null, null, null, orderBy, offset + "," + limit);
		try {
			while (cursor.moveToNext()) {
				LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					int type = cursor.getType(i);
					// Only INTEGER stays numeric, and it is read as an int. Every type other than
					// INTEGER and NULL is read as a string.
					row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getInt(i)
							: type == Cursor.FIELD_TYPE_NULL ? null : cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	public void insert(String table, ContentValues values) {
		// insertOrThrow throws on a constraint failure, where insert would return -1.
		db().insertOrThrow(table, null, values);
	}

	public void update(String table, ContentValues values, String where) {
		db().update(table, values, where, null);
	}

	public void delete(String table, String where) {
		db().delete(table, where, null);
	}

	public boolean exists(String table, String column, String where) {
		// LIMIT 1 is enough, since only whether a first row exists matters.
		Cursor cursor = db().query(table, new String[] { column }, where, null, null, null, null, "1");
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public void beginTransaction() {
		synchronized (this) {
			// The count rises before the SQLite transaction begins, so a close() on another thread
			// between these two steps already sees the transaction.
			transactions++;
		}
		db().beginTransaction();
	}

	public void setTransactionSuccessful() {
		db().setTransactionSuccessful();
	}

	public void endTransaction() {
		try {
			db().endTransaction();
		} finally {
			// The decrement is in finally, so a failing endTransaction still lets a later close()
			// go ahead.
			synchronized (this) {
				transactions--;
			}
		}
	}
}
