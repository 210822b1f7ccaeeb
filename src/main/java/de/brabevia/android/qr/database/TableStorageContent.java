package de.brabevia.android.qr.database;

import android.database.sqlite.SQLiteDatabase;

import de.brabevia.zlog.ZLog;

/**
 * Schema of the "storage_content" table: how many of a resource (res_id = resources._id) a storage
 * holds. A resource appears at most once per storage, so a new count for the same pair replaces
 * the old row. The table has no _id of its own; ProviderStorageContent joins it with the
 * resources table, whose _id then names the resource.
 */
public class TableStorageContent
{

	// Database table
	public static final String TABLE_NAME = "storage_content";

	public static final String COLUMN_STORAGE_ID = "storage_id";
	public static final String COLUMN_RES_ID = "res_id";
	public static final String COLUMN_COUNT = "count";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" +
			COLUMN_STORAGE_ID + " integer not null, " +
			COLUMN_RES_ID + " integer not null, " +
			COLUMN_COUNT + " integer not null, " +
			"unique (" + COLUMN_STORAGE_ID + ", " + COLUMN_RES_ID + "));";

	public static void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change drops and recreates the table, losing all stored counts.
	 */
	public static void onUpdate(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		ZLog.e("Drop table, old version: " + oldVersion + " new version: " + newVersion);
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}
}
