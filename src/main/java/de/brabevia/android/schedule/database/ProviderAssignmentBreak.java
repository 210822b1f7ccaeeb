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
 * assignment_break ---- the breaks of the assignments. A trailing number in the URI is an
 * assignment id (tms), not the id of a break.
 */
public class ProviderAssignmentBreak extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher: BREAKS for the whole table, ASSIGNMENT_ID for the breaks of one
	 * assignment.
	 */
	private static final int BREAKS = 10;
	private static final int ASSIGNMENT_ID = 20;

	private static final String AUTHORITY = "de.brabevia.android.schedule.contentprovider_assignment_break";

	private static final String BASE_PATH = "assignment_breaks";

	/**
	 * Callers pass CONTENT_URI for all breaks, or CONTENT_URI plus "/<assignment id>" for the
	 * breaks of that assignment.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Columns a query may request; checkColumns rejects any others. begin and end keep their
	 * brackets, as in TableAssignmentBreak.
	 */
	public static final String[] available = { TableAssignmentBreak.COLUMN_LOCAL_ID,
			TableAssignmentBreak.COLUMN_ID, TableAssignmentBreak.COLUMN_TMS,
			TableAssignmentBreak.COLUMN_BEGIN, TableAssignmentBreak.COLUMN_END,
			TableAssignmentBreak.COLUMN_ACTUAL_BEGIN, TableAssignmentBreak.COLUMN_ACTUAL_END,
			TableAssignmentBreak.COLUMN_IS_SAVED, TableAssignmentBreak.COLUMN_MODIFICATION_DATE };

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, BREAKS);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. For example, .../assignment_breaks/7 restricts to tms=7.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ASSIGNMENT_ID);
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

		queryBuilder.setTables(TableAssignmentBreak.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case BREAKS:
			// All breaks, e.g. filtered by is_saved
			break;
		case ASSIGNMENT_ID:
			// Only the breaks of one assignment
			queryBuilder.appendWhere(TableAssignmentBreak.COLUMN_TMS + "="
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
		// Both URI forms insert the same way; the assignment id in an ASSIGNMENT_ID URI is not
		// applied to the row, so tms must come from the values.
		case BREAKS:
		case ASSIGNMENT_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// A break written again with its local _id replaces the stored row.
		long breakId = db.insertWithOnConflict(TableAssignmentBreak.TABLE_NAME,
				null, values, SQLiteDatabase.CONFLICT_REPLACE);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + breakId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case BREAKS:
		case ASSIGNMENT_ID:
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
				long breakId = db.insertWithOnConflict(TableAssignmentBreak.TABLE_NAME,
						null, value, SQLiteDatabase.CONFLICT_REPLACE);
				if (breakId != -1)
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
		case BREAKS:
			// With a null selection, every break is deleted; tms IN(?,...) deletes the breaks of
			// those assignments.
			rowsAffected = db.delete(TableAssignmentBreak.TABLE_NAME, selection,
					selectionArgs);
			break;
		case ASSIGNMENT_ID:
			String assignmentId = uri.getLastPathSegment();
			// The assignment condition is ANDed in front of any caller selection.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableAssignmentBreak.TABLE_NAME,
						TableAssignmentBreak.COLUMN_TMS + "=" + assignmentId, null);
			} else {
				rowsAffected = db.delete(TableAssignmentBreak.TABLE_NAME,
						TableAssignmentBreak.COLUMN_TMS + "=" + assignmentId + " AND ("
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
		case BREAKS:
			// With a null selection, every row receives the values.
			rowsAffected = db.update(TableAssignmentBreak.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case ASSIGNMENT_ID:
			String assignmentId = uri.getLastPathSegment();
			// As in delete, the assignment restriction is ANDed with any caller selection.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableAssignmentBreak.TABLE_NAME, values,
						TableAssignmentBreak.COLUMN_TMS + "=" + assignmentId, null);
			} else {
				rowsAffected = db.update(TableAssignmentBreak.TABLE_NAME, values,
						TableAssignmentBreak.COLUMN_TMS + "=" + assignmentId + " AND ("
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
