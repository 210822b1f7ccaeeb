/*
 * Defines the ScanPicture table: public column names for code that reads and writes scan rows, and
 * static create and upgrade hooks a database helper calls with an open SQLiteDatabase. Both hooks
 * run their SQL at once, and the upgrade hook recreates the table through onCreate.
 */
package de.brabevia.android.writer.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableScanPicture{
	public static final String TABLE_NAME = "ScanPicture";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TRANSACTIONTYPE = "transactionType";
	public static final String COLUMN_TMS = "tms";
	public static final String COLUMN_STF = "stf";
	public static final String COLUMN_PICTURE = "picture";
	public static final String COLUMN_SCANDATETIME = "scanDateTime";
	public static final String COLUMN_CHECKIN_CHECKOUT = "checkinCheckout";
	public static final String COLUMN_TOO_EARLY_TOO_LATE = "tooEarlyTooLate";

	/**
	 * Only id is constrained; AUTOINCREMENT keeps SQLite from handing out the id of a deleted row
	 * again, and every other column accepts null.
	 */
	private static final String DATABASE_CREATE = "create table "
		      + TABLE_NAME + "("
		      + COLUMN_ID + " integer primary key autoincrement not null, "
		      + COLUMN_TRANSACTIONTYPE + " text, "
		      + COLUMN_TMS + " int, "
		      + COLUMN_STF + " text, "
		      + COLUMN_SCANDATETIME + " DATETIME , "
		      + COLUMN_PICTURE + " byte , "
		      + COLUMN_CHECKIN_CHECKOUT + " int , "
		      + COLUMN_TOO_EARLY_TOO_LATE + " int "
		      + ");";

	/**
	 * Creates the ScanPicture table.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops the ScanPicture table and creates it anew.
	 */
	public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		// IF EXISTS lets the upgrade run even when the table was never created; every stored scan
		// row is discarded either way.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
