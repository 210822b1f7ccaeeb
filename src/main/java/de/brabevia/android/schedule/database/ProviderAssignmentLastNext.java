package de.brabevia.android.schedule.database;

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

/*
 * schedule_assign_last_next ---- the last and next assignment of each worker, for the offline
 * scan result. The table has no _id, so only the directory URI exists.
 */
public class ProviderAssignmentLastNext extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match code for uriMatcher. It only needs to differ from UriMatcher.NO_MATCH.
	 */
	private static final int LAST_NEXT = 10;

	private static final String AUTHORITY = "de.brabevia.android.schedule.contentprovider_assignment_last_next";

	private static final String BASE_PATH = "assignments_last_next";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Columns a query may request; checkColumns rejects any others. The description column keeps
	 * the table's spelling, next_schedule_decription.
	 */
	public static final String[] available = { TableAssignmentLastNext.COLUMN_TMS_ID,
			TableAssignmentLastNext.COLUMN_STF_ID, TableAssignmentLastNext.COLUMN_LAST_SCHEDULE,
			TableAssignmentLastNext.COLUMN_NEXT_SCHEDULE, TableAssignmentLastNext.COLUMN_NEXT_SCHEDULE_END,
			TableAssignmentLastNext.COLUMN_CURRENT_SCHEDULE_END,
			TableAssignmentLastNext.COLUMN_NEXT_SCHEDULE_JOPNAME,
			TableAssignmentLastNext.COLUMN_NEXT_SCHEDULE_DESCRIPTION };

	/**
	 * Any URI other than the directory yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, LAST_NEXT);
	}

	@Override
	public boolean onCreate() {
		database = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Runs before any SQL is built. A null projection passes and selects all columns.
		checkColumns(projection);

		queryBuilder.setTables(TableAssignmentLastNext.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case LAST_NEXT:
			// The rows are chosen by the caller's selection, e.g. stf_id =? AND last_schedule<?
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = database.getWritableDatabase();

		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);

		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = database.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case LAST_NEXT:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Nothing in the table is unique, so there is no conflict to resolve. The returned
		// number is SQLite's rowid, or -1 on error.
		long rowId = db.insert(TableAssignmentLastNext.TABLE_NAME, null, values);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		return Uri.parse(BASE_PATH + "/" + rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case LAST_NEXT:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// All rows commit together in one transaction. A row that fails (tms_id or stf_id NULL)
		// is skipped and not counted; the others are kept.
		db.beginTransaction();
		for (ContentValues value : values) {
			long rowId = db.insert(TableAssignmentLastNext.TABLE_NAME, null, value);
			if (rowId != -1)
				insertedLines++;
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return insertedLines;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case LAST_NEXT:
			// With a null selection, every row is deleted.
			rowsAffected = db.delete(TableAssignmentLastNext.TABLE_NAME, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case LAST_NEXT:
			// With a null selection, every row receives the values.
			rowsAffected = db.update(TableAssignmentLastNext.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * A null projection means all columns and is allowed. Duplicate names collapse in the set.
	 */
	private void checkColumns(String[] projection) {
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(
					Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(
					Arrays.asList(available));
			// Check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException(
						"Unknown columns in projection");
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
