package de.brabevia.android.qr.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.brabevia.android.database.DatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Content provider for the cached storages
 */
public class ProviderStorage extends ContentProvider
{
	/**
	 * Used for the UriMatcher. STORAGES matches the whole table, the only form callers use.
	 */
	private static final int STORAGES = 10;

	private static final String AUTHORITY = "de.brabevia.android.qr.contentprovider_storage";

	private static final String BASE_PATH = "storages";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	/**
	 * Projection whitelist of checkColumns. RequestStorageList passes this array as its
	 * projection and reads the columns by name.
	 */
	public static final String[] available = { TableStorage.COLUMN_ID, TableStorage.COLUMN_NAME,
			TableStorage.COLUMN_ICODE };

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		uriMatcher.addURI(AUTHORITY, BASE_PATH, STORAGES);
	}

	private DatabaseHelper database;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = database.getWritableDatabase();
		int rowsDeleted = 0;
		switch(uriMatcher.match(uri))
		{
			case STORAGES:
				rowsDeleted = db.delete(TableStorage.TABLE_NAME, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri insertId = null;
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		long id;
		switch(uriMatcher.match(uri))
		{
			case STORAGES:
				// Storages come with their server id as _id, and every download stores them
				// again without deleting, so an existing row is replaced.
				id = sqlDB.insertWithOnConflict(
						TableStorage.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE
				);
				getContext().getContentResolver().notifyChange(uri, null);
				insertId = Uri.parse(BASE_PATH + "/" + id);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return insertId;
	}

	@Override
	public boolean onCreate()
	{
		database = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		checkColumns(projection);
		queryBuilder.setTables(TableStorage.TABLE_NAME);
		switch(uriMatcher.match(uri))
		{
			case STORAGES:
				break;
			default:
				throw new IllegalArgumentException("Uknown URI: " + uri);
		}
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowUpdated = 0;
		switch(uriMatcher.match(uri))
		{
			case STORAGES:
				rowUpdated = sqlDB.update(
						TableStorage.TABLE_NAME, values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowUpdated;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		switch(uriMatcher.match(uri))
		{
			case STORAGES:
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		int insertedLines = 0;
		// All rows commit together in one transaction, and observers get a single notification
		// afterwards.
		sqlDB.beginTransaction();
		try
		{
			for(ContentValues value : values)
			{
				if(sqlDB.insertWithOnConflict(
						TableStorage.TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE
				) != -1)
				{
					insertedLines++;
				}
			}
			sqlDB.setTransactionSuccessful();
		}
		finally
		{
			sqlDB.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return insertedLines;
	}

	private void checkColumns(String[] projection)
	{
		// A null projection means all columns and is accepted without a check.
		if(projection != null)
		{
			HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));
			// check if all columns which are requested are available
			if(!availableColumns.containsAll(requestedColumns))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}

}
