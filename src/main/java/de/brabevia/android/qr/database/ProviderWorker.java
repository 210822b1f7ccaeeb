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

import java.util.Arrays;
import java.util.HashSet;

/**
 * Content provider for the workers (staff members). The base path addresses all rows, and a
 * trailing number addresses the worker with that _id.
 */
public class ProviderWorker extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher: WORKERS for the whole table, WORKER_ID for one worker.
	 */
	private static final int WORKERS = 10;
	private static final int WORKER_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.qr.contentprovider_worker";

	private static final String BASE_PATH = "workers";

	/**
	 * Callers pass CONTENT_URI for the whole table, or CONTENT_URI plus "/<id>" for one worker.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Columns a query may request; checkColumns rejects any others. Callers pass this array as
	 * their projection and read the columns by name.
	 */
	public static final String[] available = { TableWorker.COLUMN_ID,
			TableWorker.COLUMN_NAME, TableWorker.COLUMN_FIRST_NAME,
			TableWorker.COLUMN_NUMBER, TableWorker.COLUMN_IDENTIFICATION,
			TableWorker.COLUMN_HAS_IMAGE };

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, WORKERS);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. For example, .../workers/7 restricts to _id=7.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", WORKER_ID);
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

		queryBuilder.setTables(TableWorker.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case WORKERS:
			// All workers, e.g. filtered by identification LIKE ? or name LIKE ?
			break;
		case WORKER_ID:
			// Only one worker
			queryBuilder.appendWhere(TableWorker.COLUMN_ID + "="
					+ uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = database.getWritableDatabase();

		// The caller's selection is ANDed with the restriction added by appendWhere.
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
		// Both URI forms insert the same way; the id in a WORKER_ID URI is not applied to the row.
		case WORKERS:
		case WORKER_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Workers arrive again with every download and lookup, so a row with the same _id is
		// replaced instead of failing.
		long workerId = db.insertWithOnConflict(TableWorker.TABLE_NAME, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + workerId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case WORKERS:
		case WORKER_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// All rows commit together in one transaction, and observers get a single notification
		// afterwards.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				long workerId = db.insertWithOnConflict(TableWorker.TABLE_NAME,
						null, value, SQLiteDatabase.CONFLICT_REPLACE);
				if (workerId != -1)
					insertedLines++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return insertedLines;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case WORKERS:
			// With a null selection, every worker is deleted.
			rowsAffected = db.delete(TableWorker.TABLE_NAME, selection,
					selectionArgs);
			break;
		case WORKER_ID:
			String workerId = uri.getLastPathSegment();
			// The id condition is ANDed in front of any caller selection, so the delete never
			// reaches other rows.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableWorker.TABLE_NAME,
						TableWorker.COLUMN_ID + "=" + workerId, null);
			} else {
				rowsAffected = db.delete(TableWorker.TABLE_NAME,
						TableWorker.COLUMN_ID + "=" + workerId + " AND ("
								+ selection + ")", selectionArgs);
			}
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
		case WORKERS:
			// With a null selection, every row receives the values.
			rowsAffected = db.update(TableWorker.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case WORKER_ID:
			String workerId = uri.getLastPathSegment();
			// As in delete, the id restriction is ANDed with any caller selection.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableWorker.TABLE_NAME, values,
						TableWorker.COLUMN_ID + "=" + workerId, null);
			} else {
				rowsAffected = db.update(TableWorker.TABLE_NAME, values,
						TableWorker.COLUMN_ID + "=" + workerId + " AND ("
								+ selection + ")", selectionArgs);
			}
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
