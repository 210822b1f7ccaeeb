package de.brabevia.android.nfc.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.brabevia.android.database.DatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Content provider for the cached jobs
 */
public class ProviderJob extends ContentProvider
{
	// used for the UriMatcher
	private static final int JOBS = 10;
	/**
	 * JOBS matches the whole table and JOB_ID matches one row by its _id.
	 */
	private static final int JOB_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.nfc.contentprovider_job";

	private static final String BASE_PATH = "jobs";

	/**
	 * Callers pass CONTENT_URI for the whole table, or CONTENT_URI plus "/<job id>" for a single
	 * job.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	/**
	 * Projection whitelist of checkColumns. Callers pass this array as their projection and read
	 * the cursor by position: 0 is _id, 1 the name and 2 the number, so keep this order.
	 */
	public static final String[] available = { TableJob.COLUMN_ID, TableJob.COLUMN_NAME, TableJob.COLUMN_NUMBER };

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		uriMatcher.addURI(AUTHORITY, BASE_PATH, JOBS);
		// "#" matches only numeric segments, so in JOB_ID branches getLastPathSegment is all
		// digits.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", JOB_ID);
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
			case JOBS:
				rowsDeleted = db.delete(TableJob.TABLE_NAME, selection, selectionArgs);
				break;
			case JOB_ID:
				id = uri.getLastPathSegment();
				// A caller selection is ANDed after the id restriction.
				if(TextUtils.isEmpty(selection))
				{
					rowsDeleted = db.delete(TableJob.TABLE_NAME, TableJob.COLUMN_ID + "=" + id, null);
				}
				else
				{
					rowsDeleted = db.delete(TableJob.TABLE_NAME, TableJob.COLUMN_ID + "=" + id +
							" AND (" + selection + ")", selectionArgs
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
			case JOBS:
			case JOB_ID:
				// Jobs come with their server id as _id, and searches store the same jobs again,
				// so an existing row is replaced.
				id = sqlDB.insertWithOnConflict(
						TableJob.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE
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
		queryBuilder.setTables(TableJob.TABLE_NAME);
		switch(uriMatcher.match(uri))
		{
			case JOB_ID:
				// appendWhere is ANDed with the selection passed to query below.
				queryBuilder.appendWhere(TableJob.COLUMN_ID + "=" + uri.getLastPathSegment());
				break;
			case JOBS:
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
			case JOBS:
				rowUpdated = sqlDB.update(
						TableJob.TABLE_NAME, values, selection, selectionArgs);
				break;
			case JOB_ID:
				id = uri.getLastPathSegment();
				if(TextUtils.isEmpty(selection))
				{
					rowUpdated = sqlDB.update(
							TableJob.TABLE_NAME, values, TableJob.COLUMN_ID + "=" + id, null
					);
				}
				else
				{
					rowUpdated = sqlDB.update(
							TableJob.TABLE_NAME, values, TableJob.COLUMN_ID + "=" + id +
									" AND (" + selection + ")",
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
			case JOBS:
			case JOB_ID:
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
						TableJob.TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE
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
