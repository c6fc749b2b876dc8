/*
 * Owns the single SQLite connection to vss.db, at schema version 1, that every store in this
 * package uses. initialize opens the connection once per application context and creates all
 * tables when the file is new. The stores' getInstance methods call initialize, while the static
 * stores assume it has already run. query copies each cursor row into a String array so callers
 * never hold a cursor; column keeps only the first value of each row; exec runs statements with
 * bound arguments.
 */
package com.valbevan.vssmobile.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Opens the app's one SQLite database; the stores read and write it through query and exec. */
public class AppInitializer {
	private static Context appContext;
	private static SQLiteDatabase db;

	/**
	 * Synchronized, so two threads calling at once cannot both open the database.
	 */
	public static synchronized void initialize(Context context) {
		Context app = context.getApplicationContext();
		// Calls from different Activities resolve to the same application context and return here,
		// so the tables are opened only once.
		if (db != null && app == appContext) {
			return;
		}
		appContext = app;
		db = new SQLiteOpenHelper(app, "vss.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				// onCreate runs only when the database file is first created, so these tables are
				// made once.
				d.execSQL("CREATE TABLE account (type INTEGER PRIMARY KEY, name TEXT, password TEXT)");
				d.execSQL("CREATE TABLE alarm_config (id INTEGER PRIMARY KEY, push_value INTEGER, app_device_token TEXT,"
						+ " device_token TEXT, sleep_begin TEXT, sleep_end TEXT, state INTEGER)");
				d.execSQL("CREATE TABLE device (uuid TEXT PRIMARY KEY, name TEXT, password TEXT, user_name TEXT,"
						+ " device_type INTEGER, channels TEXT, online TEXT, add_mode INTEGER, seq INTEGER)");
				d.execSQL("CREATE TABLE push_type (uuid TEXT PRIMARY KEY, type INTEGER)");
				d.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY, type INTEGER, path TEXT)");
				d.execSQL("CREATE TABLE geo (time TEXT, latitude TEXT, longitude TEXT)");
				d.execSQL("CREATE TABLE click (time TEXT, item TEXT)");
				d.execSQL("CREATE TABLE cache (name TEXT)");
				d.execSQL("CREATE TABLE contact (name TEXT)");
				d.execSQL("CREATE TABLE channel (name TEXT)");
				d.execSQL("CREATE TABLE item (kind INTEGER, owner INTEGER, id TEXT, status INTEGER, PRIMARY KEY (kind, owner, id))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	static SQLiteDatabase db() {
		// A store used before initialize fails here with a clear message rather than a
		// NullPointerException.
		if (db == null) {
			throw new IllegalStateException("AppInitializer.initialize has not run");
		}
		return db;
	}

	static List<String[]> query(String sql, String... args) {
		List<String[]> rows = new ArrayList<String[]>();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				String[] row = new String[c.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					// getString returns every column as text, so an INTEGER 3 comes back as "3"
					// and SQL NULL comes back as null.
					row[i] = c.getString(i);
				}
				rows.add(row);
			}
		} finally {
			// The finally block closes the cursor even when reading a row throws.
			c.close();
		}
		return rows;
	}

	static List<String> column(String sql, String... args) {
		List<String> values = new ArrayList<String>();
		for (String[] row : query(sql, args)) {
			values.add(row[0]);
		}
		return values;
	}

	/**
	 * Arguments bind in order to the ? placeholders; execSQL is for statements that return no
	 * rows, so reads go through query.
	 */
	static void exec(String sql, Object... args) {
		db().execSQL(sql, args);
	}
}
