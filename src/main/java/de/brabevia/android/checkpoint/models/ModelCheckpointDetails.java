/*
 * Pairs a checkpoint with a scan time and a status code, forwarding id, job, name and description
 * lookups to the checkpoint.
 */
package de.brabevia.android.checkpoint.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Combines checkpoint details and scan status (missed, scan, event).
 * 
 */
public class ModelCheckpointDetails implements Serializable {

	private ModelCheckpoint checkpoint;
	private int status;
	private Date scanTime;

	public ModelCheckpointDetails(ModelCheckpoint checkpoint, Date scanTime,
			int status) {
		this.checkpoint = checkpoint;
		this.scanTime = scanTime;
		this.status = status;

		// Without a scan time the status is forced to 0; the setters do not repeat this, so
		// setScanTime(null) keeps the old status.
		if (scanTime == null) {
			this.status = 0;
		}
	}

	public ModelCheckpoint getCheckpoint() {
		return checkpoint;
	}

	/**
	 * These delegating getters throw NullPointerException if the checkpoint passed in was null.
	 */
	public int getCheckpointId() {
		return checkpoint.getCheckpointId();
	}

	public int getJobId() {
		return checkpoint.getJobId();
	}

	/**
	 * Scanned state depends only on scanTime, not on status.
	 */
	public boolean isScanned() {
		return this.scanTime != null;
	}

	public int getStatus() {
		return this.status;
	}

	public Date getScanTime() {
		return scanTime;
	}

	public String getCheckpointName() {
		return this.checkpoint.getName();
	}

	public String getCheckpointDescription() {
		return this.checkpoint.getDescription();
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setScanTime(Date _scanTime) {
		this.scanTime = _scanTime;
	}
}
