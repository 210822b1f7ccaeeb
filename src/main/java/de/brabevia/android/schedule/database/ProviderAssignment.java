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
 * schedule_assign ---- the assignments of the workers to the jops. Queries read the view
 * schedule_assign_view, which adds the worker's and the jop's columns; writes go to the table.
 */
public class ProviderAssignment extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes for uriMatcher. ASSIGNMENTS and ASSIGNMENT_ID read the view, ASSIGNMENTS_UPDATE
	 * reads the table itself.
	 */
	private static final int ASSIGNMENTS = 10;
	private static final int ASSIGNMENT_ID = 20;
	private static final int ASSIGNMENTS_UPDATE = 30;

	private static final String AUTHORITY = "de.brabevia.android.schedule.contentprovider_assignment";

	private static final String BASE_PATH = "assignments";
	private static final String UPDATE_PATH = "update";

	/**
	 * Callers pass CONTENT_URI for all assignments, or CONTENT_URI plus "/<id>" for one
	 * assignment.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Queries the table schedule_assign instead of the view, so columns that the view leaves out,
	 * like need_update, can be used in the selection. It lies below CONTENT_URI, so the
	 * notifications of the writes reach it too.
	 */
	public static final Uri CONTENT_URI_UPDATE = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH + "/" + UPDATE_PATH);

	/**
	 * The columns of schedule_assign_view, in the order the view selects them. checkColumns
	 * rejects any other column in a projection on CONTENT_URI.
	 */
	public static final String[] available = { TableAssignment.COLUMN_ID,
			TableAssignment.COLUMN_USER_ID, TableAssignment.COLUMN_START_HOUR,
			TableAssignment.COLUMN_END_HOUR, TableAssignment.COLUMN_START_CONFIRM,
			TableAssignment.COLUMN_END_CONFIRM, "first_name", "name",
			TableAssignment.COLUMN_JOP_ID, TableJop.COLUMN_NAME, "identification",
			"has_image", TableAssignment.COLUMN_VIEW_WORKER_ID,
			TableAssignment.COLUMN_CAN_BE_MODIFIED, TableJop.COLUMN_JOB_NAME,
			TableAssignment.COLUMN_MODIFICATION_DATE, TableAssignment.COLUMN_IS_PLANNED,
			TableAssignment.COLUMN_DESCRIPTION };

	/**
	 * The columns of the table schedule_assign, allowed in a projection on CONTENT_URI_UPDATE.
	 */
	private static final String[] availableTable = { TableAssignment.COLUMN_ID,
			TableAssignment.COLUMN_USER_ID, TableAssignment.COLUMN_JOP_ID,
			TableAssignment.COLUMN_START_HOUR, TableAssignment.COLUMN_END_HOUR,
			TableAssignment.COLUMN_START_CONFIRM, TableAssignment.COLUMN_END_CONFIRM,
			TableAssignment.COLUMN_NEED_UPDATE, TableAssignment.COLUMN_CAN_BE_MODIFIED,
			TableAssignment.COLUMN_MODIFICATION_DATE, TableAssignment.COLUMN_IS_PLANNED,
			TableAssignment.COLUMN_DESCRIPTION };

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, ASSIGNMENTS);
		// "#" matches only a numeric segment, so the last path segment pasted into WHERE clauses
		// below is always digits. For example, .../assignments/7 restricts to _id=7. The text
		// segment "update" never matches it.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ASSIGNMENT_ID);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/" + UPDATE_PATH, ASSIGNMENTS_UPDATE);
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

		switch (uriMatcher.match(uri)) {
		case ASSIGNMENTS:
			// All assignments, with their worker and jop
			checkColumns(projection, available);
			queryBuilder.setTables(TableAssignment.VIEW_NAME);
			break;
		case ASSIGNMENT_ID:
			// Only one assignment, with its worker and jop
			checkColumns(projection, available);
			queryBuilder.setTables(TableAssignment.VIEW_NAME);
			queryBuilder.appendWhere(TableAssignment.COLUMN_ID + "="
					+ uri.getLastPathSegment());
			break;
		case ASSIGNMENTS_UPDATE:
			// The table itself, e.g. for the rows with need_update!=0
			checkColumns(projection, availableTable);
			queryBuilder.setTables(TableAssignment.TABLE_NAME);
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
		// Both URI forms insert the same way; the id in an ASSIGNMENT_ID URI is not applied to the
		// row, so _id must come from the values.
		case ASSIGNMENTS:
		case ASSIGNMENT_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The server sends known assignments again, so a row with the same _id is replaced.
		long assignmentId = db.insertWithOnConflict(TableAssignment.TABLE_NAME,
				null, withModificationDate(values), SQLiteDatabase.CONFLICT_REPLACE);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + assignmentId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case ASSIGNMENTS:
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
				long assignmentId = db.insertWithOnConflict(TableAssignment.TABLE_NAME,
						null, withModificationDate(value), SQLiteDatabase.CONFLICT_REPLACE);
				if (assignmentId != -1)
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
		case ASSIGNMENTS:
			// With a null selection, every assignment is deleted.
			rowsAffected = db.delete(TableAssignment.TABLE_NAME, selection,
					selectionArgs);
			break;
		case ASSIGNMENT_ID:
			String assignmentId = uri.getLastPathSegment();
			// The id condition is ANDed in front of any caller selection, so the delete never
			// reaches other rows.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableAssignment.TABLE_NAME,
						TableAssignment.COLUMN_ID + "=" + assignmentId, null);
			} else {
				rowsAffected = db.delete(TableAssignment.TABLE_NAME,
						TableAssignment.COLUMN_ID + "=" + assignmentId + " AND ("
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
		case ASSIGNMENTS:
			// The selection alone decides which rows change, e.g. _id IN(?,?) or need_update!=0.
			rowsAffected = db.update(TableAssignment.TABLE_NAME,
					withModificationDate(values), selection, selectionArgs);
			break;
		case ASSIGNMENT_ID:
			String assignmentId = uri.getLastPathSegment();
			// The id restriction is ANDed with any caller selection, e.g. can_be_modified=1.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableAssignment.TABLE_NAME,
						withModificationDate(values),
						TableAssignment.COLUMN_ID + "=" + assignmentId, null);
			} else {
				rowsAffected = db.update(TableAssignment.TABLE_NAME,
						withModificationDate(values),
						TableAssignment.COLUMN_ID + "=" + assignmentId + " AND ("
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
	 * Returns a copy of the values with modified_on set to now, unless the caller set it.
	 * markAllAssignmentsAsSaved only clears need_update on rows whose modified_on is not later
	 * than the upload, so every write has to stamp it.
	 */
	private ContentValues withModificationDate(ContentValues values) {
		ContentValues stamped = new ContentValues(values);
		if (!stamped.containsKey(TableAssignment.COLUMN_MODIFICATION_DATE)) {
			stamped.put(TableAssignment.COLUMN_MODIFICATION_DATE,
					System.currentTimeMillis());
		}
		return stamped;
	}

	/**
	 * A null projection means all columns and is allowed. Duplicate names collapse in the set.
	 */
	private void checkColumns(String[] projection, String[] columns) {
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(
					Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(
					Arrays.asList(columns));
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
