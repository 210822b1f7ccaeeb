/*
 * Models one scan occasion, a checkpoint scan, an event or a missed scan, with its time, tour,
 * job, sort and storage flags. The status field decides the kind, and isCheckpoint treats every
 * status other than STATUS_EVENT as a checkpoint. Instances come from a scan, a known occasion id
 * or server JSON, and leave through toJson or getContentValues; ModelEvent extends this class and
 * replaces both outputs.
 */
package de.brabevia.android.checkpoint.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.models.IModelJsonable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelOccasion implements IModelJsonable, Serializable, ICacheable {

	/**
	 * Source-only marker for status ints; it lists no values, so it documents STATUS_* use without
	 * limiting which ints are accepted.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface OccasionScanStatus {}

	/**
	 * A regular scan belongs to a tour. Special occasions does not belongs to
	 * tours.
	 */
	public static final int TOUR_UNKNOWN = 0;

	/**
	 * Occasion does not belong to a tour.
	 */
	public static final int TOUR_NOT_BELONG = -1;

	/**
	 * Event occurred. Optional tour could be assigned.
	 */
	public static final int STATUS_EVENT = 0;
	/**
	 * Checkpoint scanned
	 */
	public static final int STATUS_SCANNED = 1;

	/**
	 * Occasion scans missed
	 */
	public static final int STATUS_MISSED = 2;

	public static final int STORED = 1;
	public static final int NOT_STORED = 0;

	private static final long serialVersionUID = 5014056447670757215L;

	private Date scanDate;
	/**
	 * Starts at -1 and changes only through setLocalId.
	 */
	private int localId = -1;
	private int checkpointId;
	private boolean isStored;
	private int tourId = TOUR_UNKNOWN;
	private int status;
	private int jobId;
	/**
	 * occId is set by constructors and returned by getOccasionId; occ_id below is a separate
	 * field, set by setOccId and written by toJson and getContentValues.
	 */
	private int occId;
	private int checkpointSort = -1;
	private int occ_id = -1;
	private boolean newTourStarted;

	/**
	 * Creates checkpoint.
	 * @param checkpointId
	 * @param scanDate
	 */
	public ModelOccasion(int checkpointId, Date scanDate) {
		// Defaults to STATUS_SCANNED, so the result counts as a checkpoint.
		this(checkpointId, scanDate, STATUS_SCANNED);
	}
	
	/**
	 * Creates new checkpoint occasion when scanning checkpoint.
	 * 
	 * @param checkpointId
	 * @param scanDate
	 * @param occasionType
	 */
	public ModelOccasion(int checkpointId, Date scanDate, @OccasionScanStatus int occasionType) {
		this.checkpointId = checkpointId;
		this.scanDate = scanDate;
		this.tourId = TOUR_UNKNOWN;
		this.status = occasionType;
	}

	/**
	 * Creates new occasion with a known occasion id.
	 * 
	 * @param scanDate
	 * @param occId
	 */
	public ModelOccasion(Date scanDate, int occId) {
		// checkpointId and status stay 0; since 0 equals STATUS_EVENT, isCheckpoint() returns
		// false for such an occasion.
		this.scanDate = scanDate;
		this.occId = occId;
	}

	/**
	 * Creates new occasion from JSON.
	 * @param jsonOcc
	 * @throws JSONException 
	 */
	public ModelOccasion(JSONObject jsonOcc) throws JSONException {
		// isCheckpoint and scanTimeMilis are required and throw JSONException when missing; id is
		// optional and checkpointId is not read, so it stays 0. toJson writes neither isCheckpoint
		// nor id, so its output cannot be read back here as is.
		boolean isCheckpoint = jsonOcc.getBoolean("isCheckpoint");
		if (!isCheckpoint) {
			this.status = ModelOccasion.STATUS_EVENT;
		} else {
			this.status = ModelOccasion.STATUS_SCANNED;
		}
		this.scanDate = new Date(jsonOcc.getLong("scanTimeMilis"));

		if (jsonOcc.has("id")) {
			this.occId = jsonOcc.getInt("id");
		}
	}

	public void setTourId(int id) {
		this.tourId = id;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getJobId() {
		return this.jobId;
	}

	public String getFormattedDate() {
		// Uses the default locale's date-time style; scanDate must be non-null.
		DateFormat shortDateF = DateFormat.getDateTimeInstance();
		return shortDateF.format(this.scanDate);
	}

	public int getTourId() {
		return this.tourId;
	}

	public int getCheckpointId() {
		return this.checkpointId;
	}

	public void setCheckpointSort(int sort) {
		this.checkpointSort = sort;
	}

	/**
	 * Occasion id from checkpoint_occasion table.
	 */
	public void setOccId(int occId) {
		// Writes occ_id, not occId, so getOccasionId keeps returning the constructor's value.
		this.occ_id = occId;
	}

	public void setNewTourStarted(boolean isStarted) {
		this.newTourStarted = isStarted;
	}

	public void setStored(boolean stored) {
		this.isStored = stored;
	}

	public boolean isStored() {
		return this.isStored;
	}

	/**
	 * True unless this occasion is an event.
	 */
	public boolean isCheckpoint() {
		// Missed occasions (STATUS_MISSED) also count as checkpoints here.
		return this.status != STATUS_EVENT;
	}

	/**
	 * Check if {@link ModelOccasion} represents regular checkpoint, event,
	 * missed checkpoint.
	 */
	public @OccasionScanStatus int getStatus() {
		return this.status;
	}

	public Date getScanTime() {
		return this.scanDate;
	}

	public void setScanTime(Date scanTime) {
		this.scanDate = scanTime;
	}

	public int getLocalId() {
		return this.localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}
	
	public int getOccasionId() {
		return occId;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("checkpointId", this.checkpointId);
			// scanDate must be set: a null date throws NullPointerException, which the
			// JSONException catch does not handle.
			json.put("scanTimeMilis", this.scanDate.getTime());
			json.put("storedInDatabase", this.isStored);
			json.put("tourId", this.tourId);
			// The status goes out under both type and status; ModelEvent.toJson then overwrites
			// type with its event type.
			json.put("type", this.status);
			json.put("checkpointSort", this.checkpointSort);
			json.put("jobId", this.jobId);
			json.put("occId", this.occ_id);
			json.put("newTourStarted", this.newTourStarted);
			json.put("status", this.status);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("checkpoint_id",
				this.getCheckpointId());
		// Needs a non-null scanDate, as toJson does.
		values.put("scan_date", this
				.getScanTime().getTime());
		values.put("tour_id",
				this.getTourId());
		values.put("is_stored",
				this.isStored());
		values.put("occasion_status", this.status);
		values.put("checkpoint_sort",
				this.checkpointSort);
		values.put("job_id", this.jobId);
		values.put("occ_id", this.occ_id);
		values.put("newTourStarted",
				this.newTourStarted);

		return values;
	}
}
