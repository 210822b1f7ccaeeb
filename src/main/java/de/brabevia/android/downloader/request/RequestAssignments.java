/*
 * Downloads the assignment data with a single authenticated GET and mirrors it into local content
 * providers. There is no offline path: no cached response and nothing stored for later.
 * writeResponseToCache stores jops, then workers, then assignments with their breaks, then
 * last/next schedules, turning each list into ContentValues and bulk-inserting it.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.custom_layout.model.ModelLastNextSchedule;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseAssignments;
import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;
import de.brabevia.android.schedule.database.ProviderAssignmentLastNext;
import de.brabevia.android.schedule.database.ProviderJop;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestAssignments extends
		IHttpRequest<ResponseAssignments> {

	@Override
	public HttpRequestBase createRequest() {
		// The URL has no per-call parts, so every call builds the same request.
		HttpRequestBase request = new HttpGet(IHttpRequest.HOST
				+ "AssignmentService.svc/get?increment=0");
		addHeaders(request);
		return request;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		// No local answer exists for this request; callers get null.
		return null;
	}

	@Override
	public boolean writeToCache() {
		// Nothing is stored for a later send, which is reported as false.
		return false;
	}

	@Override
	public void writeResponseToCache(final ResponseAssignments httpResponse) {
		// Jops and workers are only inserted, with no delete before; assignments, breaks and
		// last/next rows are cleared and replaced.
		insertJops(httpResponse.getJops());
		insertWorkers(httpResponse.getWorkers());
		insertAssignments(httpResponse.getAssignments());
		insertAssignmentsLastNext(httpResponse.getAssignmentsOffline());
	}

	private void insertJops(final List<ModelJop> jops) {
		// An empty list gives a zero-length array that is still passed to bulkInsert.
		int size = jops.size();
		ContentValues[] cv = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			cv[i] = jops.get(i).getContentValues();
		}
		BrabeviaApplication.getContext().getContentResolver().bulkInsert(
				ProviderJop.CONTENT_URI,
				cv);
	}

	private void insertWorkers(final List<ModelWorker> workers) {
		int size = workers.size();
		ContentValues[] cv = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			cv[i] = workers.get(i).getContentValues();
		}
		BrabeviaApplication.getContext().getContentResolver().bulkInsert(
				ProviderWorker.CONTENT_URI,
				cv);
	}

	private void insertAssignments(final List<ModelScheduleAssignment> assignmentList
			) {
		int size = assignmentList.size();
		ContentValues[] cvAssignment = new ContentValues[size];
		// The break count is unknown up front, so breaks are gathered in a list and flattened
		// later; e.g. two assignments with 3 and 1 breaks give 2 assignment rows and 4 break rows.
		List<ContentValues> cvBreaks = new LinkedList<ContentValues>();
		for (int i = 0; i < size; i++) {
			cvAssignment[i] = assignmentList.get(i).getContentValues();
			//create ContentValues for assignment breaks
			for (ModelScheduleAssignmentBreak breaks : assignmentList.get(i)
					.getBreaks()) {
				cvBreaks.add(breaks.getContentValues());
			}
		}
		ContentResolver cr = BrabeviaApplication.getContext()
				.getContentResolver();

		//first delete the breaks, which have a reference to the parent assignment
		cr.delete(
				ProviderAssignmentBreak.CONTENT_URI,
				null,
				null);
		// A null selection deletes every row, so the tables hold only what this response carries.
		cr.delete(
				ProviderAssignment.CONTENT_URI,
				null,
				null);

		//then insert the new rows
		cr.bulkInsert(
				ProviderAssignment.CONTENT_URI,
				cvAssignment);
		// Breaks go in after their parent assignments so the rows they reference already exist.
		cr.bulkInsert(
				ProviderAssignmentBreak.CONTENT_URI,
				cvBreaks.toArray(new ContentValues[cvBreaks.size()]));
	}

	private void insertAssignmentsLastNext(final List<ModelLastNextSchedule> lastNext
			) {
		int size = lastNext.size();
		ContentValues[] cv = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			cv[i] = lastNext.get(i).getContentValues();
		}
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// The table is cleared first so only the server's latest set remains; an empty list leaves
		// the table empty.
		resolver.delete(ProviderAssignmentLastNext.CONTENT_URI, null, null);
		resolver.bulkInsert(ProviderAssignmentLastNext.CONTENT_URI,
				cv);
	}
}
