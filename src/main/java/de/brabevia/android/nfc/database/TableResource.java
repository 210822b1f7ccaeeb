/*
 * Defines the resources table, with the NFC number kept as text. onCreate builds it, and onUpdate
 * logs an error, drops it and rebuilds it, wiping its rows on each version change.
 */
package de.brabevia.android.nfc.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableResource
{

	// Database table
	public static final String TABLE_NAME = "resources";

	public static final String COLUMN_ID = "_id";
	/**
	 * The column name is respcs_id, unlike res_id in the planning tables.
	 */
	public static final String COLUMN_RES_ID = "respcs_id";
	public static final String COLUMN_NFC_NUM = "nfc_num";
	public static final String COLUMN_NAME = "name";
	/**
	 * SQLite has no boolean type; this declared type gives NUMERIC affinity, so flags are stored
	 * as numbers.
	 */
	public static final String COLUMN_CAN_BE_NEGATIVE = "can_be_negative";
	public static final String COLUMN_STOCK_WARNING = "stock_warning";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
			COLUMN_ID + " integer primary key, " +
			COLUMN_RES_ID + " integer, " +
			COLUMN_NFC_NUM + " text, " +
			COLUMN_NAME + " text, " +
			COLUMN_CAN_BE_NEGATIVE + " boolean, " +
			COLUMN_STOCK_WARNING + " integer);";

	public static void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL(DATABASE_CREATE);
	}

	public static void onUpdate(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}
}
