/*
 * Sends a batch of schedule assignments and their breaks to the assignment service as one JSON
 * object. It then refreshes the locally cached breaks from what the server sends back. There is no
 * cached read, because getResponseFromCache returns null. The write replaces breaks by assignment
 * id, using the ids of the returned assignments.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.database.DatabaseHelper;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseSaveAssignments;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestSaveAssignments extends IHttpRequest<ResponseSaveAssignments> {

	private List<ModelScheduleAssignment> assignments;
	private List<ModelScheduleAssignmentBreak> breaks;
	
	public RequestSaveAssignments(List<ModelScheduleAssignment> assignments, List<ModelScheduleAssignmentBreak> breaks) {
		this.assignments = assignments;
		this.breaks = breaks;
	}

	@Override
	public HttpRequestBase createRequest() {
		HttpPost post = new HttpPost(HOST + "AssignmentService.svc/synchronize");
		post.setHeader("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The body has the shape {"assignments": [...], "breaks": [...]}, with each element built
		// from the model's own JSON; empty lists give empty arrays.
		JSONObject json = new JSONObject();
		JSONArray assignmentsArray = new JSONArray();
		for(ModelScheduleAssignment a : this.assignments) {
			assignmentsArray.put(a.toJson());
		}
		
		JSONArray breaksArray = new JSONArray();
		for(ModelScheduleAssignmentBreak b : this.breaks) {
			breaksArray.put(b.toJson());
		}
		
		try {
			json.put("assignments", assignmentsArray); //$NON-NLS-1$
			json.put("breaks", breaksArray); //$NON-NLS-1$
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			post.setEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		addHeaders(post);
		
		return post;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		return null;
	}

	@Override
	public void writeResponseToCache(ResponseSaveAssignments response) {
		List<ContentValues> values = new ArrayList<ContentValues>();
		String[] ids = new String[response.getAssignments().size()];
		
		// Breaks from every returned assignment are gathered into one list, while ids holds one
		// entry per assignment, including assignments with no breaks.
		for(int i = 0; i < response.getAssignments().size(); i++) {
			for(ModelScheduleAssignmentBreak b : response.getAssignments().get(i).getBreaks()) {
				values.add(b.getContentValues());
			}
			
			ids[i] = String.valueOf(response.getAssignments().get(i).getId());
		}
		
		// The refresh runs only when at least one break came back. For assignments 5 and 8 with
		// two breaks and none, the delete matches tms in ("5","8") and two rows are inserted. If
		// neither assignment had breaks, the old rows would remain.
		if(values.size() > 0) {
			ContentResolver cr = BrabeviaApplication.getContext().getContentResolver();
			cr.delete(ProviderAssignmentBreak.CONTENT_URI, "tms IN (" + DatabaseHelper.makePlaceholders(ids.length) + ")", ids); //$NON-NLS-1$ //$NON-NLS-2$
			cr.bulkInsert(ProviderAssignmentBreak.CONTENT_URI, (ContentValues[])values.toArray(new ContentValues[values.size()]));
		}
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
