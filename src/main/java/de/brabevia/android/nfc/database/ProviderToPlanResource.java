/*
 * Serves the to_plan_resources table through an Android ContentProvider at CONTENT_URI. A
 * UriMatcher sorts each request into either the whole table or one row whose numeric id is the
 * last path segment, and any other URI throws IllegalArgumentException. Every operation uses the
 * one DatabaseHelper made in onCreate. Every write then calls notifyChange on the request URI, and
 * query registers its cursor on that URI so observers can reload.
 */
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
 * Content provider for the resources to plan
 */
public class ProviderToPlanResource extends ContentProvider
{
	// used for the UriMatcher
	private static final int RESOURCES = 10;
	private static final int RESOURCE_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.resource.to_plan_resource.provider";

	private static final String BASE_PATH = "to_plan_resources";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	/**
	 * Whitelist for checkColumns: it names the same ten columns TableToPlanResource creates, so
	 * any projection naming another column is rejected.
	 */
	public static String[] available = { TableToPlanResource.COLUMN_ID, TableToPlanResource.COLUMN_RES_ID,
			TableToPlanResource.COLUMN_RES_NFC, TableToPlanResource.COLUMN_TO_USER, TableToPlanResource.COLUMN_FROM_USER,
			TableToPlanResource.COLUMN_JOB_ID, TableToPlanResource.COLUMN_DATE_BEGIN, TableToPlanResource.COLUMN_DATE_END,
			TableToPlanResource.COLUMN_COUNT, TableToPlanResource.COLUMN_STORAGE };

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		uriMatcher.addURI(AUTHORITY, BASE_PATH, RESOURCES);
		// '#' matches only a numeric segment, so to_plan_resources/7 yields RESOURCE_ID and
		// to_plan_resources/abc matches nothing.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", RESOURCE_ID);
	}

	private DatabaseHelper database;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = database.getWritableDatabase();
		int rowsDeleted = 0;
		String id;
		// For RESOURCES the caller's selection is used as it stands, so a null selection removes
		// every row. For RESOURCE_ID the id is ANDed with any selection: .../7 with "count=?"
		// deletes where _id=7 AND (count=?).
		switch(uriMatcher.match(uri))
		{
			case RESOURCES:
				rowsDeleted = db.delete(TableToPlanResource.TABLE_NAME, selection, selectionArgs);
				break;
			case RESOURCE_ID:
				id = uri.getLastPathSegment();
				if(TextUtils.isEmpty(selection))
				{
					rowsDeleted = db.delete(TableToPlanResource.TABLE_NAME, TableToPlanResource.COLUMN_ID + "=" + id, null);
				}
				else
				{
					rowsDeleted = db.delete(TableToPlanResource.TABLE_NAME, TableToPlanResource.COLUMN_ID + "=" + id +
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
			case RESOURCES:
			case RESOURCE_ID:
				// REPLACE removes an existing row with the same _id before inserting. The call
				// returns the new row id, or -1 on error, so a failure yields the path
				// to_plan_resources/-1.
				id = sqlDB.insertWithOnConflict(
						TableToPlanResource.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE
				);
				getContext().getContentResolver().notifyChange(uri, null);
				// The result is relative, BASE_PATH plus the id (for example
				// to_plan_resources/12), with no scheme or authority.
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
		// Runs before the URI match, so an unknown column is rejected even for an unknown URI; a
		// null projection passes and selects every column.
		checkColumns(projection);
		queryBuilder.setTables(TableToPlanResource.TABLE_NAME);
		switch(uriMatcher.match(uri))
		{
			case RESOURCE_ID:
				// The builder ANDs this _id condition with the caller's selection, so one-row
				// queries can still be narrowed further.
				queryBuilder.appendWhere(TableToPlanResource.COLUMN_ID + "=" + uri.getLastPathSegment());
				break;
			case RESOURCES:
				break;
			default:
				throw new IllegalArgumentException("Uknown URI: " + uri);
		}
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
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
			case RESOURCES:
				rowUpdated = sqlDB.update(
						TableToPlanResource.TABLE_NAME, values, selection, selectionArgs);
				break;
			case RESOURCE_ID:
				id = uri.getLastPathSegment();
				// Same id rule as delete: _id=<id> alone, or _id=<id> AND (selection) with
				// selectionArgs.
				if(TextUtils.isEmpty(selection))
				{
					rowUpdated = sqlDB.update(
							TableToPlanResource.TABLE_NAME, values, TableToPlanResource.COLUMN_ID + "=" + id, null
					);
				}
				else
				{
					rowUpdated = sqlDB.update(
							TableToPlanResource.TABLE_NAME, values, TableToPlanResource.COLUMN_ID + "=" + id +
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
			case RESOURCES:
			case RESOURCE_ID:
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// The whole batch runs in one transaction. endTransaction commits only if
		// setTransactionSuccessful was reached, so an exception thrown mid-loop rolls back the
		// earlier rows too.
		sqlDB.beginTransaction();
		try
		{
			for(ContentValues value : values)
			{
				sqlDB.insertWithOnConflict(
						TableToPlanResource.TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE
				);
			}
			sqlDB.setTransactionSuccessful();
		}
		finally
		{
			sqlDB.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// Counts the ContentValues passed in, not rows written: an insert that returns -1 still
		// counts, and an empty array gives 0.
		return values.length;
	}

	private void checkColumns(String[] projection)
	{
		if(projection != null)
		{
			// Comparing sets ignores order and duplicates: {_id, count} passes, while {_id, name}
			// throws because name is not in available.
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
