/*
 * Turns ModelOccasionDetails into rows of an occasion list, each either a normal item or a header,
 * told apart by the int type. Both factory methods copy the same values from the details and
 * differ only in that type. The constructor is private, so these two factories are the only way to
 * build a row.
 */
package de.brabevia.android.custom_layout.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class OccasionListItem {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_HEADER = 1;

	/**
	 * Source retention means the annotation is dropped at compile time and has no effect at
	 * runtime; it only marks which ints are meant as item types.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ItemType {}

	@ItemType
	private int type;
	private String title;
	private String description;
	private Date scanTime;
	private String jobName;
	private String checkpointName;
	private int id;
	private int jobId;
	private int sort;

	private int occAtt;
	/**
	 * The title comes from the details' job name, and a null description is replaced by "" so
	 * getDescription does not return null.
	 */
	private OccasionListItem(@ItemType int type, String title, String description,
							 Date scanTime, int id, int occAtt, String checkpointName) {
		this.title = title;
		this.description = description;
		this.scanTime = scanTime;
		this.type = type;
		this.id = id;
		this.occAtt = occAtt;
		this.checkpointName = checkpointName;

		if(description == null) this.description = "";
	}

	/**
	 * Builds a TYPE_ITEM row; isHeader returns false for it.
	 */
	public static OccasionListItem normalItem(ModelOccasionDetails d) {
		return new OccasionListItem(TYPE_ITEM, d.getJobName(), d.getDescription(), d.getScanTime(),
				d.getOccId(), d.getOccAtt(), d.getCheckpointName());
	}

	/**
	 * Same arguments as normalItem, but TYPE_HEADER makes isHeader return true.
	 */
	public static OccasionListItem headerItem(ModelOccasionDetails d) {
		return new OccasionListItem(TYPE_HEADER, d.getJobName(), d.getDescription(),
				d.getScanTime(), d.getOccId(), d.getOccAtt(), d.getCheckpointName());
	}

	public boolean isHeader() {
		return type == TYPE_HEADER;
	}

	@ItemType
	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public int getJobId() {
		return jobId;
	}

	public int getSort() {
		return sort;
	}

	public Date getScanTime() {
		return scanTime;
	}

	public int getOccAtt() {
		return occAtt;
	}

	public String getCheckpointName() {
		return checkpointName;
	}
}
