/*
 * Defines the to_plan_resources table that ProviderToPlanResource serves, and its available list
 * names the same ten columns. The layout matches planed_resources plus a res_nfc text column.
 * onCreate executes the CREATE statement, and onUpdate logs an error, drops the table and
 * recreates it empty.
 */
package de.brabevia.android.nfc.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableToPlanResource
{

	// Database table
	public static final String TABLE_NAME = "to_plan_resources";

	/**
	 * autoincrement keeps _id values unique for the table's lifetime, and the provider's
	 * RESOURCE_ID URIs address rows by this column.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_RES_ID = "res_id";
	public static final String COLUMN_RES_NFC = "res_nfc";
	public static final String COLUMN_TO_USER = "to_user";
	public static final String COLUMN_FROM_USER = "from_user";
	public static final String COLUMN_JOB_ID = "job_id";
	public static final String COLUMN_DATE_BEGIN = "date_begin";
	public static final String COLUMN_DATE_END = "date_end";
	public static final String COLUMN_COUNT = "count";
	public static final String COLUMN_STORAGE = "storage";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RES_ID + " integer not null, " +
            COLUMN_RES_NFC + " text, " +
            COLUMN_JOB_ID + " integer, " +
            COLUMN_FROM_USER + " integer not null, " +
            COLUMN_TO_USER + " integer not null, " +
            COLUMN_DATE_BEGIN + " long, " +
            COLUMN_DATE_END + " long, " +
            COLUMN_COUNT + " int not null, " +
            COLUMN_STORAGE + " int);";

	public static void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL(DATABASE_CREATE);
	}

	/**
	 * oldVersion and newVersion are only logged; the schema is always rebuilt from
	 * DATABASE_CREATE.
	 */
	public static void onUpdate(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}
}
