/*
 * Exposes the tours_spec table, which links tours to checkpoints with a sort position, as a
 * ContentProvider. Each URI is mapped to one of three codes: the whole table, rows of one tour id,
 * or rows of one checkpoint id. Every operation switches on that code and throws
 * IllegalArgumentException for a URI that does not match. The DatabaseHelper created in onCreate
 * is used by all operations. Each write notifies the URI, so cursors returned by query, which
 * register on their URI, learn of the change.
 */
package de.brabevia.android.checkpoint.database;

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
 * tours_spec ---- define which checkpoints are in which order in the tours
 */
public class ProviderTourSpec extends ContentProvider {

	// Database
	private DatabaseHelper database;

	/**
	 * Match codes returned by uriMatcher; they only need to differ from each other and from
	 * UriMatcher.NO_MATCH (-1).
	 */
	private static final int TOURS = 10;
	private static final int TOUR_ID = 20;
	private static final int CHECKPOINT_ID = 30;

	private static final String AUTHORITY = "de.brabevia.android.checkpoint.contentprovider_tourspec";

	private static final String BASE_PATH = "tours_spec";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * The "#" wildcard matches only digits, so tours_spec/tour/7 maps to TOUR_ID, while
	 * tours_spec/tour/abc gets NO_MATCH and is rejected by every operation.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, TOURS);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/tour/#", TOUR_ID);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/checkpoint/#", CHECKPOINT_ID);
	}

	@Override
	public boolean onCreate() {
		// The helper is built here rather than in a field initializer because getContext() is only
		// available once the provider is attached; returning true reports a successful load.
		database = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Runs before any database access, so a projection naming an unknown column fails fast
		// with IllegalArgumentException.
		checkColumns(projection);

		queryBuilder.setTables(TableTourSpec.TABLE_NAME);

		// If there is an URI with a special request, then load only the
		// corresponding data
		switch (uriMatcher.match(uri)) {
		case TOURS:
			// All Tours
			break;
		// For tours_spec/tour/7 this adds tour_id=7, and SQLiteQueryBuilder ANDs it with the
		// caller's selection.
		case TOUR_ID:
			// Only one tour
			queryBuilder.appendWhere(TableTourSpec.COLUMN_TOUR_ID + "="
					+ uri.getLastPathSegment());
			break;
		case CHECKPOINT_ID:
			// Only one checkpoint
			queryBuilder.appendWhere(TableTourSpec.COLUMN_CHECKPOINT_ID + "="
					+ uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Uknown URI: " + uri);
		}

		// The writable handle also serves reads, so all operations share one kind of connection
		// from the helper.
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
		case TOURS:
		case TOUR_ID:
		case CHECKPOINT_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The returned path is BASE_PATH plus the new row id, for example tours_spec/12. The id
		// segment of a TOUR_ID or CHECKPOINT_ID URI does not reach the inserted values.
		long tourSpecID = db
				.insert(TableTourSpec.TABLE_NAME, null, values);

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);

		// return the URI to the new content
		return Uri.parse(BASE_PATH + "/" + tourSpecID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();

		// Every matched branch overwrites this, and the default branch throws, so the initial 0 is
		// never returned.
		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		case TOURS:
			// Delete all tours, possible with parameters
			rowsAffected = db.delete(TableTourSpec.TABLE_NAME, selection,
					selectionArgs);
			break;
		case TOUR_ID:
			// Delete all tours with one TourId, possible with parameters
			String tourId = uri.getLastPathSegment();
			// With no caller selection only the id filter applies. Otherwise the selection is
			// wrapped in parentheses so an OR stays inside it: "sort>2 OR sort<0" becomes
			// tour_id=7 AND (sort>2 OR sort<0).
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableTourSpec.TABLE_NAME,
						TableTourSpec.COLUMN_TOUR_ID + "=" + tourId, null);
			} else {
				rowsAffected = db.delete(TableTourSpec.TABLE_NAME,
						TableTourSpec.COLUMN_TOUR_ID + "=" + tourId + " AND ("
								+ selection + ")", selectionArgs);
			}
			break;
		case CHECKPOINT_ID:
			// Delete all tours with one CheckpointId, possible with parameters
			String checkpointId = uri.getLastPathSegment();
			// Same composition as the tour branch, filtering on checkpoint_id instead.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(TableTourSpec.TABLE_NAME,
						TableTourSpec.COLUMN_CHECKPOINT_ID + "=" + checkpointId,
						null);
			} else {
				rowsAffected = db.delete(TableTourSpec.TABLE_NAME,
						TableTourSpec.COLUMN_CHECKPOINT_ID + "=" + checkpointId
								+ " AND (" + selection + ")", selectionArgs);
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
		case TOURS:
			// Update all tours, possible with parameters
			rowsAffected = db.update(TableTourSpec.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case TOUR_ID:
			// Update all tours with one TourId, possible with parameters
			String tourId = uri.getLastPathSegment();
			// Built the same way as in delete: the id filter alone, or ANDed with the
			// parenthesised caller selection.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableTourSpec.TABLE_NAME, values,
						TableTourSpec.COLUMN_TOUR_ID + "=" + tourId, null);
			} else {
				rowsAffected = db.update(TableTourSpec.TABLE_NAME, values,
						TableTourSpec.COLUMN_TOUR_ID + "=" + tourId + " AND ("
								+ selection + ")", selectionArgs);
			}
			break;
		case CHECKPOINT_ID:
			// Update all tours with one CheckpointId, possible with parameters
			String checkpointId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(TableTourSpec.TABLE_NAME, values,
						TableTourSpec.COLUMN_CHECKPOINT_ID + "=" + checkpointId,
						null);
			} else {
				rowsAffected = db.update(TableTourSpec.TABLE_NAME, values,
						TableTourSpec.COLUMN_CHECKPOINT_ID + "=" + checkpointId
								+ " AND (" + selection + ")", selectionArgs);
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
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();

		// check that URI is ok
		switch (uriMatcher.match(uri)) {
		case TOURS:
		case TOUR_ID:
		case CHECKPOINT_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int insertedLines = 0;
		// One transaction covers all rows, so the batch is committed as a whole or not at all.
		db.beginTransaction();
		for (ContentValues value : values) {
			long tourId = db.insert(TableTourSpec.TABLE_NAME, null, value);
			// SQLiteDatabase.insert returns -1 on failure, so only positive row ids count as
			// successes.
			if (tourId > 0)
				insertedLines++;
		}
		// For 5 values with 4 successes, the transaction is not marked successful, nothing is
		// stored and 0 is returned. An empty array gives 0 == 0, commits nothing and returns 0.
		if (insertedLines == values.length) {
			db.setTransactionSuccessful();
		} else {
			insertedLines = 0;
		}

		// Rolls back unless setTransactionSuccessful ran. This line must follow beginTransaction
		// on every path.
		db.endTransaction();

		// Standard notification
		getContext().getContentResolver().notifyChange(uri, null);
		return insertedLines;
	}

	/**
	 * A null projection means all columns and passes. Otherwise every requested name must be one
	 * of the four table columns, and duplicate names collapse in the set.
	 */
	private void checkColumns(String[] projection) {
		String[] available = { TableTourSpec.COLUMN_ID,
				TableTourSpec.COLUMN_CHECKPOINT_ID, TableTourSpec.COLUMN_SORT,
				TableTourSpec.COLUMN_TOUR_ID };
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
