/*
 * Holds the jobs table's name, column names and CREATE statement. onCreate runs the statement, and
 * onUpdate logs an error, drops the table and recreates it, so any version change discards every
 * stored job.
 */
package de.brabevia.android.nfc.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

public class TableJob
{

	// Database table
	public static final String TABLE_NAME = "jobs";

	/**
	 * integer primary key makes _id the SQLite rowid, so an insert without an id gets one.
	 */
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_NAME = "name";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key, " +
            COLUMN_NUMBER + " text, " +
            COLUMN_NAME + " text);";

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
