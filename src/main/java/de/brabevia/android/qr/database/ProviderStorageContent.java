package de.brabevia.android.qr.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.brabevia.android.database.DatabaseHelper;
import de.brabevia.android.nfc.database.TableResource;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Content provider for the contents of the storages. Writes go to the storage_content table
 * (storage_id, res_id, count). Queries read storage_content joined with the cached resources, so a
 * row carries the count together with the resource's _id, name, nfc_num, respcs_id,
 * can_be_negative and stock_warning.
 */
public class ProviderStorageContent extends ContentProvider
{
	// used for the UriMatcher
	private static final int CONTENT = 10;
	/**
	 * CONTENT matches the whole table. STORAGE_ID matches all rows of one storage: the number at
	 * the end of the URI is a storage id, not a row id.
	 */
	private static final int STORAGE_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.qr.contentprovider_storagecontent";

	private static final String BASE_PATH = "storage_content";

	/**
	 * Callers pass CONTENT_URI for the whole table, or CONTENT_URI plus "/<storage id>" for the
	 * contents of one storage.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	/**
	 * Queries read the content rows together with their resource. Only content rows whose resource
	 * is cached are returned.
	 */
	private static final String TABLES_JOINED = TableStorageContent.TABLE_NAME + " JOIN " + TableResource.TABLE_NAME +
			" ON " + TableStorageContent.TABLE_NAME + "." + TableStorageContent.COLUMN_RES_ID + "=" +
			TableResource.TABLE_NAME + "." + TableResource.COLUMN_ID;

	/**
	 * This is the projection whitelist used by checkColumns: the count and storage of the content
	 * row, and the columns of its resource. _id is the resource id.
	 */
	private static final String[] available = { TableStorageContent.COLUMN_STORAGE_ID, TableStorageContent.COLUMN_COUNT,
			TableResource.COLUMN_ID, TableResource.COLUMN_NAME, TableResource.COLUMN_NFC_NUM, TableResource.COLUMN_RES_ID,
			TableResource.COLUMN_CAN_BE_NEGATIVE, TableResource.COLUMN_STOCK_WARNING };

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		uriMatcher.addURI(AUTHORITY, BASE_PATH, CONTENT);
		// "#" matches only numeric segments, so in STORAGE_ID branches getLastPathSegment is all
		// digits, e.g. "7" for ".../storage_content/7".
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", STORAGE_ID);
	}

	private DatabaseHelper database;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = database.getWritableDatabase();
		int rowsDeleted = 0;
		String id;
		switch(uriMatcher.match(uri))
		{
			case CONTENT:
				rowsDeleted = db.delete(TableStorageContent.TABLE_NAME, selection, selectionArgs);
				break;
			case STORAGE_ID:
				id = uri.getLastPathSegment();
				// Deletes all rows of that storage. A caller selection is ANDed after the storage
				// restriction.
				if(TextUtils.isEmpty(selection))
				{
					rowsDeleted = db.delete(TableStorageContent.TABLE_NAME,
							TableStorageContent.COLUMN_STORAGE_ID + "=" + id, null);
				}
				else
				{
					rowsDeleted = db.delete(TableStorageContent.TABLE_NAME,
							TableStorageContent.COLUMN_STORAGE_ID + "=" + id + " AND (" + selection + ")", selectionArgs
					);
				}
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
			case CONTENT:
			case STORAGE_ID:
				// The storage comes from the values, not from the URI. A row for the same storage
				// and resource replaces the old count.
				id = sqlDB.insertWithOnConflict(
						TableStorageContent.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE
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
		queryBuilder.setTables(TABLES_JOINED);
		switch(uriMatcher.match(uri))
		{
			case STORAGE_ID:
				// appendWhere is ANDed with the selection passed to query below.
				queryBuilder.appendWhere(TableStorageContent.COLUMN_STORAGE_ID + "=" + uri.getLastPathSegment());
				break;
			case CONTENT:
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
		String id;
		switch(uriMatcher.match(uri))
		{
			case CONTENT:
				rowUpdated = sqlDB.update(
						TableStorageContent.TABLE_NAME, values, selection, selectionArgs);
				break;
			case STORAGE_ID:
				id = uri.getLastPathSegment();
				if(TextUtils.isEmpty(selection))
				{
					rowUpdated = sqlDB.update(
							TableStorageContent.TABLE_NAME, values,
							TableStorageContent.COLUMN_STORAGE_ID + "=" + id, null
					);
				}
				else
				{
					rowUpdated = sqlDB.update(
							TableStorageContent.TABLE_NAME, values,
							TableStorageContent.COLUMN_STORAGE_ID + "=" + id + " AND (" + selection + ")",
							selectionArgs
					);
				}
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
			case CONTENT:
			case STORAGE_ID:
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
						TableStorageContent.TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE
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
