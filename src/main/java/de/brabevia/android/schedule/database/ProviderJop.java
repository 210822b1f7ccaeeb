package de.brabevia.android.schedule.database;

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

/*
 * jops ---- the jops (shifts of a job) that assignments refer to. The base path addresses all rows,
 * and a trailing number addresses the jop with that _id.
 */
public class ProviderJop extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher: JOPS for the whole table, JOP_ID for one jop.
	 */
	private static final int JOPS = 10;
	private static final int JOP_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.schedule.contentprovider_jop";

	private static final String BASE_PATH = "jops";

	/**
	 * Callers pass CONTENT_URI for the whole table, or CONTENT_URI plus "/<id>" for one jop.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Columns a query may request; checkColumns rejects any others. Callers pass this array as
	 * their projection and read the columns by name.
	 */
	public static final String[] available = { TableJop.COLUMN_ID,
			TableJop.COLUMN_ICODE, TableJop.COLUMN_NAME,
			TableJop.COLUMN_JOB_NAME };

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, JOPS);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. For example, .../jops/7 restricts to _id=7.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", JOP_ID);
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

		queryBuilder.setTables(TableJop.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case JOPS:
			// All jops
			break;
		case JOP_ID:
			// Only one jop
			queryBuilder.appendWhere(TableJop.COLUMN_ID + "="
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
		// Both URI forms insert the same way; the id in a JOP_ID URI is not applied to the row.
		case JOPS:
		case JOP_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Jops arrive again with every download, so a row with the same _id is replaced instead
		// of failing.
		long jopId = db.insertWithOnConflict(TableJop.TABLE_NAME, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + jopId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case JOPS:
		case JOP_ID:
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
				long jopId = db.insertWithOnConflict(TableJop.TABLE_NAME,
						null, value, SQLiteDatabase.CONFLICT_REPLACE);
				if (jopId != -1)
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
		case JOPS:
			// With a null selection, every jop is deleted.
			rowsAffected = db.delete(TableJop.TABLE_NAME, selection,
					selectionArgs);
			break;
		case JOP_ID:
			String jopId = uri.getLastPathSegment();
			// The id condition is ANDed in front of any caller selection, so the delete never
			// reaches other rows.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableJop.TABLE_NAME,
						TableJop.COLUMN_ID + "=" + jopId, null);
			} else {
				rowsAffected = db.delete(TableJop.TABLE_NAME,
						TableJop.COLUMN_ID + "=" + jopId + " AND ("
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
		case JOPS:
			// With a null selection, every row receives the values.
			rowsAffected = db.update(TableJop.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case JOP_ID:
			String jopId = uri.getLastPathSegment();
			// As in delete, the id restriction is ANDed with any caller selection.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableJop.TABLE_NAME, values,
						TableJop.COLUMN_ID + "=" + jopId, null);
			} else {
				rowsAffected = db.update(TableJop.TABLE_NAME, values,
						TableJop.COLUMN_ID + "=" + jopId + " AND ("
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
