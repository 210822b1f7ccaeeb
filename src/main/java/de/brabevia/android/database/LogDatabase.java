/*
 * Keeps application logs in their own database, separate from the main one, with a single AppLog
 * table indexed on timestamp and on the synced flag. The index on the synced flag makes lookups by
 * sync state efficient. One shared instance comes from getInstance. Write-ahead logging is turned
 * on at construction. Any version upgrade drops the table and recreates it, so stored log rows do
 * not survive a schema change.
 */
package de.brabevia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabase extends SQLiteOpenHelper {
	public static final String DATABASE_NAME   = "brabevia_logs.db";
	private static final int    DATABASE_VERSION = 1;

	public static final String TABLE_APP_LOG      = "AppLog";
	public static final String COLUMN_ID          = "id";
	public static final String COLUMN_TIMESTAMP   = "timestamp";
	public static final String COLUMN_LEVEL       = "level";
	public static final String COLUMN_TAG         = "tag";
	public static final String COLUMN_MESSAGE     = "message";
	public static final String COLUMN_SYNCED      = "synced";

	private static final String CREATE_TABLE_APP_LOG =
		"CREATE TABLE " + TABLE_APP_LOG + " (" +
		COLUMN_ID          + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		COLUMN_TIMESTAMP   + " INTEGER NOT NULL, " +
		COLUMN_LEVEL       + " TEXT NOT NULL, " +
		COLUMN_TAG         + " TEXT NOT NULL, " +
		COLUMN_MESSAGE     + " TEXT NOT NULL, " +
		COLUMN_SYNCED      + " INTEGER DEFAULT 0" +
		")";

	private static final String CREATE_INDEX_TIMESTAMP =
		"CREATE INDEX idx_timestamp ON " + TABLE_APP_LOG + " (" + COLUMN_TIMESTAMP + ")";

	private static final String CREATE_INDEX_SYNCED =
		"CREATE INDEX idx_synced ON " + TABLE_APP_LOG + " (" + COLUMN_SYNCED + ")";

	/**
	 * Only assigned inside the synchronized getInstance, so concurrent first calls still create a
	 * single helper.
	 */
	private static LogDatabase instance = null;

	private LogDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		try {
			// getWritableDatabase opens or creates the file right away, which runs onCreate on
			// first use. Any error is swallowed, so construction still succeeds, but write-ahead
			// logging may then stay off.
			getWritableDatabase().enableWriteAheadLogging();
		} catch (Throwable ignored) {}
	}

	public static synchronized LogDatabase getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's, so the long-lived singleton
			// does not hold on to an Activity.
			instance = new LogDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_APP_LOG);
		db.execSQL(CREATE_INDEX_TIMESTAMP);
		db.execSQL(CREATE_INDEX_SYNCED);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade drops AppLog, including rows whose synced flag is still 0, before recreating
		// the table and its indexes.
		if (oldVersion < newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_LOG);
			onCreate(db);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// The SQLite foreign_keys setting applies per connection, so it is set again each time the
		// database is opened.
		db.execSQL("PRAGMA foreign_keys=ON");
	}
}
