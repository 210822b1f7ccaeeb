/*
 * SQLiteOpenHelper calls onCreate when the database file does not yet exist and onUpgrade when the
 * stored version is below DATABASE_VERSION, inside a transaction, so a failure in any table step
 * rolls back the whole run. Both methods delegate to each table class in the same order, passing
 * old and new versions so every table decides its own migration. makePlaceholders is a separate
 * helper for building bound-parameter lists.
 */
package de.brabevia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.brabevia.android.checkpoint.database.TableCheckpoint;
import de.brabevia.android.checkpoint.database.TableEvent;
import de.brabevia.android.checkpoint.database.TableEventFields;
import de.brabevia.android.checkpoint.database.TableEventImages;
import de.brabevia.android.checkpoint.database.TableEventType;
import de.brabevia.android.checkpoint.database.TableOccasion;
import de.brabevia.android.checkpoint.database.TableTagTime;
import de.brabevia.android.checkpoint.database.TableTour;
import de.brabevia.android.checkpoint.database.TableTourSpec;
import de.brabevia.android.custom_layout.database.TableLayoutDefinition;
import de.brabevia.android.custom_layout.database.TableLayoutField;
import de.brabevia.android.nfc.database.TableJob;
import de.brabevia.android.nfc.database.TablePlanedResource;
import de.brabevia.android.nfc.database.TableResource;
import de.brabevia.android.nfc.database.TableToPlanResource;
import de.brabevia.android.qr.database.TableStorage;
import de.brabevia.android.qr.database.TableStorageContent;
import de.brabevia.android.qr.database.TableWorker;
import de.brabevia.android.schedule.database.TableAssignment;
import de.brabevia.android.schedule.database.TableAssignmentBreak;
import de.brabevia.android.schedule.database.TableAssignmentLastNext;
import de.brabevia.android.schedule.database.TableJop;
import de.brabevia.android.settings.TableSettingsDefinition;
import de.brabevia.android.writer.database.TableResourceHeading;
import de.brabevia.android.writer.database.TableScanPicture;
import de.brabevia.android.writer.database.TableStaffCard;

/**
 * Owns brabevia.db. Every module's tables are created and migrated through this one helper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "brabevia.db";
	/**
	 * Raising this number is what makes onUpgrade run on installed apps. Every table's onUpdate
	 * then receives the old and new versions and must key its changes on them.
	 */
	public static final int DATABASE_VERSION = 77;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		TableCheckpoint.onCreate(db);
		TableTour.onCreate(db);
		TableTourSpec.onCreate(db);
		TableOccasion.onCreate(db);
		TableEvent.onCreate(db);
		TableEventType.onCreate(db);
		TableEventImages.onCreate(db);
		TableEventFields.onCreate(db);
		TableTagTime.onCreate(db);
		TableCheckpoint.onCreateView(db);
		TableJob.onCreate(db);
		TableResource.onCreate(db);
		TablePlanedResource.onCreate(db);
		TableToPlanResource.onCreate(db);
		TableWorker.onCreate(db);
		TableStorage.onCreate(db);
		TableStorageContent.onCreate(db);
		TableResourceHeading.onCreate(db);
		TableStaffCard.onCreate(db);
		TableJop.onCreate(db);
		TableAssignment.onCreate(db);
		TableAssignmentBreak.onCreate(db);
		TableScanPicture.onCreate(db);
		TableAssignmentLastNext.onCreate(db);

		TableLayoutDefinition.onCreate(db);
		TableLayoutField.onCreate(db);

		TableSettingsDefinition.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TableCheckpoint.onUpdate(db, oldVersion, newVersion);
		TableTour.onUpdate(db, oldVersion, newVersion);
		TableTourSpec.onUpdate(db, oldVersion, newVersion);
		TableOccasion.onUpdate(db, oldVersion, newVersion);
		TableEvent.onUpdate(db, oldVersion, newVersion);
		TableEventType.onUpdate(db, oldVersion, newVersion);
		TableEventImages.onUpdate(db, oldVersion, newVersion);
		TableEventFields.onUpdate(db, oldVersion, newVersion);
		TableTagTime.onUpdate(db, oldVersion, newVersion);
		TableCheckpoint.onUpdateView(db, oldVersion, newVersion);
		TableJob.onUpdate(db, oldVersion, newVersion);
		TableResource.onUpdate(db, oldVersion, newVersion);
		TablePlanedResource.onUpdate(db, oldVersion, newVersion);
		TableToPlanResource.onUpdate(db, oldVersion, newVersion);
		TableWorker.onUpdate(db, oldVersion, newVersion);
		TableStorage.onUpdate(db, oldVersion, newVersion);
		TableStorageContent.onUpdate(db, oldVersion, newVersion);
		TableResourceHeading.onUpdate(db, oldVersion, newVersion);
		TableStaffCard.onUpdate(db, oldVersion, newVersion);
		TableJop.onUpdate(db, oldVersion, newVersion);
		TableAssignment.onUpdate(db, oldVersion, newVersion);
		TableAssignmentBreak.onUpdate(db, oldVersion, newVersion);
		TableScanPicture.onUpdate(db, oldVersion, newVersion);
		TableAssignmentLastNext.onUpdate(db, oldVersion, newVersion);

		TableLayoutDefinition.onUpdate(db, oldVersion, newVersion);
		TableLayoutField.onUpdate(db, oldVersion, newVersion);

		TableSettingsDefinition.onUpdate(db, oldVersion, newVersion);
	}

	/**
	 * Builds a comma-separated list of "?" for binding len values, for example len 3 gives
	 * "?,?,?". A len below 1 throws RuntimeException, so callers must handle empty lists before
	 * calling.
	 */
	public static String makePlaceholders(int len) {
	    if (len < 1) {
	        throw new RuntimeException("No placeholders");
	    } else {
	        // Capacity len*2-1 is the exact result length: one "?" plus len-1 ",?" pairs, so 3
	        // gives 5 chars.
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        return sb.toString();
	    }
	}	
}
