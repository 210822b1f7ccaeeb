package de.brabevia.android.checkpoint.models;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelEvent extends ModelOccasion {

	private static final long serialVersionUID = -1297255153003810962L;

	/** Additional information for more granular information. */
	private String description = "";

	/** Event type */
	private int type;

	/** Event id */
	private int id;

	/** Job that is connected with event. */
	private int jobId = ModelOccasion.TOUR_UNKNOWN;

	private List<String> imagePaths;

	/**
	 * Creates a local event when scanning a checkpoint.
	 * 
	 * @param checkpointId
	 * @param scanTime
	 */
	public ModelEvent(int checkpointId, Date scanTime) {
		super(checkpointId, scanTime, ModelOccasion.STATUS_EVENT);
		this.imagePaths = new ArrayList<String>();
	}

	/**
	 * Creates a local event from an occasion.
	 * 
	 * @param occasion
	 */
	public ModelEvent(ModelOccasion occasion) {
		super(occasion.getCheckpointId(), occasion.getScanTime(),
				ModelOccasion.STATUS_EVENT);
		this.setTourId(occasion.getTourId());
		this.imagePaths = new ArrayList<String>();
	}

	/**
	 * Use to create event not connected with checkpoints.
	 * 
	 * @param scanTime
	 */
	public ModelEvent(Date scanTime) {
		super(0, scanTime,
				ModelOccasion.STATUS_EVENT);
		this.setTourId(ModelOccasion.TOUR_NOT_BELONG);
		this.imagePaths = new ArrayList<String>();
	}

	/**
	 * Creates new event from JSON.
	 * @param jsonEvent
	 * @throws JSONException
	 */
	public ModelEvent(JSONObject jsonEvent) throws JSONException {
		super(jsonEvent);
		this.imagePaths = new ArrayList<String>();
	}

	/**
	 * Use only to set premade description DO NOT write descriptions from user
	 * to this field.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public String getDescription() {
		return this.description;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	@Override
	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	/**
	 * If the job is connected with the event. Event must not belongs to tour.
	 * 
	 * @return 0 if unknown.
	 */
	@Override
	public int getJobId() {
		return this.jobId;
	}
	
	/**
	 * Adds image path to this event.
	 * @param imgPath Path to image.
	 * @return False if already contained.
	 */
	public boolean addImagePath(String imgPath) {
		if (this.imagePaths.contains(imgPath)) {
			return false;
		}
		this.imagePaths.add(imgPath);
		return true;
	}
	
	public void setImagesPath(List<String> imagePaths) {
		this.imagePaths = imagePaths;
	}
	
	public List<String> getImagePaths() {
		return this.imagePaths;
	}
	
	public void removeImagePath(String imgPath) {
		this.imagePaths.remove(imgPath);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			json.put("description", this.description);
			json.put("type", this.type);
			json.put("jobId", this.jobId);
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
		values.put("scan_date", this
				.getScanTime().getTime());
		values.put("description",
				this.getDescription());
		values.put("tour_id",
				this.getTourId());
		values.put("occ_type",
				this.getType());
		values.put("job_id",
				this.getJobId());

		return values;
	}

}
