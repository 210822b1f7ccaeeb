package de.brabevia.android.checkpoint.database;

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
 * checkpoints ---- the checkpoints of the downloaded tours, plus the list view of the current tour
 */
public class ProviderCheckpoint extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher. The values only need to differ from each other and from
	 * UriMatcher.NO_MATCH.
	 */
	private static final int CHECKPOINTS = 10;
	private static final int AVAILABLE = 20;

	private static final String AUTHORITY = "de.brabevia.android.checkpoint.contentprovider_checkpoint";

	private static final String BASE_PATH = "checkpoints";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Any URI not registered below yields NO_MATCH, which every operation turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, CHECKPOINTS);
		// .../checkpoints/available reads the checkpoints_list_view. It can only be queried.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/available", AVAILABLE);
	}

	/**
	 * Allowed columns of the checkpoints table.
	 */
	private static final String[] available = { TableCheckpoint.COLUMN_ID,
			TableCheckpoint.COLUMN_CHECKPOINT_ID, TableCheckpoint.COLUMN_NAME,
			TableCheckpoint.COLUMN_DESCRIPTION, TableCheckpoint.COLUMN_JOB_ID,
			TableCheckpoint.COLUMN_LAST_WRITTEN, TableCheckpoint.COLUMN_SORT,
			TableCheckpoint.COLUMN_OCC_ID, TableCheckpoint.COLUMN_SCAN_TIME };

	/**
	 * Allowed columns of the list view: the checkpoint columns without _id, plus the scan date and
	 * status of the occasion of the unfinished tour.
	 */
	private static final String[] availableList = {
			TableCheckpoint.COLUMN_CHECKPOINT_ID, TableCheckpoint.COLUMN_NAME,
			TableOccasion.COLUMN_DATE, TableOccasion.COLUMN_STATUS,
			TableCheckpoint.COLUMN_DESCRIPTION, TableCheckpoint.COLUMN_JOB_ID,
			TableCheckpoint.COLUMN_LAST_WRITTEN, TableCheckpoint.COLUMN_SORT,
			TableCheckpoint.COLUMN_OCC_ID, TableCheckpoint.COLUMN_SCAN_TIME };

	@Override
	public boolean onCreate() {
		database = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// The table and the view offer different columns, so the projection is checked against
		// the source the URI names. A null projection passes and selects all columns.
		switch (uriMatcher.match(uri)) {
		case CHECKPOINTS:
			// All checkpoints
			checkColumns(projection, available);
			queryBuilder.setTables(TableCheckpoint.TABLE_NAME);
			break;
		case AVAILABLE:
			// The checkpoints of the tour specs, with their scans. Without a sortOrder the rows
			// keep the order of the view: scanned ones by date first, then by spec sort.
			checkColumns(projection, availableList);
			queryBuilder.setTables(TableCheckpoint.VIEW_AVAILABLE_LIST_NAME);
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

		// check that URI is ok
		switch (uriMatcher.match(uri)) {
		case CHECKPOINTS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		long checkpointID = db.insert(TableCheckpoint.TABLE_NAME, null, values);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + checkpointID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		// With a null selection, SQLiteDatabase.delete removes every row of the table.
		case CHECKPOINTS:
			// Delete all checkpoints, possible with parameters
			rowsAffected = db.delete(TableCheckpoint.TABLE_NAME, selection,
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
		// With a null selection, every row receives the values.
		case CHECKPOINTS:
			// Update all checkpoints, possible with parameters
			rowsAffected = db.update(TableCheckpoint.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		// check that URI is ok
		switch (uriMatcher.match(uri)) {
		case CHECKPOINTS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// The whole batch runs in one transaction. It is committed only if every insert returned a
		// positive row id; otherwise endTransaction rolls back all rows.
		db.beginTransaction();
		for (ContentValues value : values) {
			long checkpointId = db.insert(TableCheckpoint.TABLE_NAME, null, value);
			if (checkpointId > 0)
				insertedLines++;
		}
		if (insertedLines == values.length) {
			db.setTransactionSuccessful();
		} else {
			insertedLines = 0;
		}

		db.endTransaction();

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return insertedLines;
	}

	/**
	 * Throws if the projection asks for a column the given source does not offer. Repeating a
	 * valid column is accepted because the set collapses duplicates.
	 */
	private void checkColumns(String[] projection, String[] available) {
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
