/*
 * Bus reply carrying the layout definitions downloaded for a job, together with that job id. A
 * null list marks a failed download, and isSuccess then reports false.
 */
package de.brabevia.android.custom_layout.event;

import de.brabevia.android.custom_layout.model.ModelLayoutDefinition;

import java.util.List;

public class GotLayoutDefinitionEvent {
	
	private List<ModelLayoutDefinition> layouts;
	private int jobId;

	public GotLayoutDefinitionEvent(int jobId, List<ModelLayoutDefinition> layouts) {
		this.layouts = layouts;
		this.jobId = jobId;
	}
	
	public List<ModelLayoutDefinition> getLayouts() {
		return layouts;
	}
	
	public boolean isSuccess() {
		return layouts != null;
	}

	public int getJobId() {
		return jobId;
	}
}
