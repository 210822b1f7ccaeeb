/*
 * Parses a schedule sync reply: it first indexes jops and users by id, then links each assignment
 * to its worker and jop through those maps. It also collects removed assignment ids, an update
 * counter and an optional settings array. Assignments with a non-positive id are not kept; their
 * nested "listLastNextAssignmentsOffline" entries are collected as offline last/next schedules
 * instead.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.custom_layout.model.ModelLastNextSchedule;
import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseAssignments extends IHttpResponse {

	private Map<Integer, ModelJop> jops;
	private Map<Integer, ModelWorker> workers;
	private List<ModelLastNextSchedule> assignmentsLastNext;
	private List<ModelScheduleAssignment> assignments;
	private List<Integer> deletedAssignments;
	private int lastUpdateIncrement;
	private Integer[] jobSettings;

	public ResponseAssignments(JSONObject response) {
		super(response);
	}

	@Override
	protected void readFromResponse() {
		// The collections are created only here, so on a failed reply every collection getter sees
		// null.
		jops = new HashMap<>();
		workers = new HashMap<>();
		assignments = new ArrayList<>();
		deletedAssignments = new ArrayList<>();
		assignmentsLastNext = new ArrayList<>();
			
		try {
			final JSONObject data = getRawResponse().getJSONObject("data");
			
			// read jops and workers
			JSONArray jopsJson = data.getJSONArray("jops");
			final JSONArray usersJson = data.getJSONArray("users");

			// Jops must be indexed before assignments are read; a repeated id keeps the later
			// entry.
			for (int i = 0; i < jopsJson.length(); i++) {
				final ModelJop jop = new ModelJop(jopsJson.getJSONObject(i));
				this.jops.put(jop.getId(), jop);
			}

			for (int i = 0; i < usersJson.length(); i++) {
				final ModelWorker worker = new ModelWorker(usersJson.getJSONObject(i));
				this.workers.put(worker.getId(), worker);
			}
			
			// read assignments
			final JSONArray assignmentsJson = data.getJSONArray("assignments");
			for (int i = 0; i < assignmentsJson.length(); i++) {
				final JSONObject a = assignmentsJson.getJSONObject(i);
				final int workerId = a.getInt("user");
				final int jopId = a.getInt("jop");
				int assignmentId = a.getInt("id");
				// Ids of 0 or below go to the else branch, so such entries never appear in
				// getAssignments.
				if(assignmentId > 0){
					// If the assignment's user or jop id is not in the indexed arrays, the map
					// lookup passes null to the model.
					this.assignments.add(new ModelScheduleAssignment(a, this.workers.get(workerId), this.jops.get(jopId)));				
				}else{
					JSONArray assignmentJsonArray = a.getJSONArray("listLastNextAssignmentsOffline");
					for(int j = 0; j < assignmentJsonArray.length(); j++){
						JSONObject tem = assignmentJsonArray.getJSONObject(j);
						assignmentsLastNext.add(new ModelLastNextSchedule(tem));
					}
				}
			}
			
			// read removed assignments
			final JSONArray deletedAssignmentsJson = data.getJSONArray("removedAssignments");
			for (int i = 0; i < deletedAssignmentsJson.length(); i++) {
				final Integer id = deletedAssignmentsJson.getInt(i);
				this.deletedAssignments.add(id);
			}
			
			// read last update increment and job settings
			this.lastUpdateIncrement = data.getInt("lastUpdateIncrement");
			
			// Without this key jobSettings stays null; with it the array always has 9 slots.
			if(data.has("job_assignment_settings")){
				jobSettings = new Integer[9];
				JSONArray jos = data.getJSONArray("job_assignment_settings");
				// optInt falls back per slot when the array is short or a value is not numeric,
				// e.g. [30] yields [30, 15, 5, 15, 15, 5, 15, 60, 0].
				jobSettings[0] = jos.optInt(0, 60);
				jobSettings[1] = jos.optInt(1, 15);
				jobSettings[2] = jos.optInt(2, 5);
				jobSettings[3] = jos.optInt(3, 15);
				jobSettings[4] = jos.optInt(4, 15);
				jobSettings[5] = jos.optInt(5, 5);
				jobSettings[6] = jos.optInt(6, 15);
				jobSettings[7] = jos.optInt(7, 60);
				jobSettings[8] = jos.optInt(8, 0);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<ModelScheduleAssignment> getAssignments() {
		return this.assignments;
	}
	
	public List<ModelLastNextSchedule> getAssignmentsOffline(){
		return this.assignmentsLastNext;
	}
	
	/**
	 * Returns a new list each call, in HashMap iteration order rather than reply order.
	 */
	public List<ModelJop> getJops() {
		return new ArrayList<>(this.jops.values());
	}

	public List<ModelWorker> getWorkers() {
		return new ArrayList<>(this.workers.values());
	}

	public int getLastUpdateIncrement() {
		return this.lastUpdateIncrement;
	}

	public List<Integer> getDeletedAssignments() {
		return this.deletedAssignments;
	}

	public Integer[] getJobSettings() {
		return jobSettings;
	}
	
}
