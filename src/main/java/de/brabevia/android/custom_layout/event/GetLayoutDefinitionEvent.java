/*
 * Bus request asking for the layout definitions of one job, identified by its job id.
 */
package de.brabevia.android.custom_layout.event;

public class GetLayoutDefinitionEvent {

	private int jobId;

	public GetLayoutDefinitionEvent(int jobId) {
		this.jobId = jobId;
	}

	public int getJobId() {
		return jobId;
	}
}
