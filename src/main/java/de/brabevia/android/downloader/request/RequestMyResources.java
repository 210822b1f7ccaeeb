/*
 * Builds the list of resources planned for the session user, optionally narrowed to one job,
 * either from the ResourceService "my" endpoint or from local content providers. The cache read
 * merges two provider tables, planned resources and to-plan resources, and memoizes each job and
 * resource it looks up. The cache write replaces the user's planned rows with the server's list.
 * Both paths build the same where clause from Session.userid and jobId.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseMyResources;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.nfc.database.ProviderJob;
import de.brabevia.android.nfc.database.ProviderPlanedResource;
import de.brabevia.android.nfc.database.ProviderResource;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.android.util.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestMyResources extends IHttpRequest<ResponseMyResources>
{

	/**
	 * Zero or negative means all jobs: neither the URL nor the where clauses then filter by job.
	 */
	private int jobId;

	public RequestMyResources(int jobId)
	{
		this.jobId = jobId;
	}
	
	@Override
	public HttpRequestBase createRequest()
	{
		String url = HOST + "ResourceService.svc/my";
		if (jobId > 0)
			url += "?jobid="+String.valueOf(jobId);

		HttpGet get = new HttpGet(url);

		addHeaders(get);
		return get;
	}

	@Override
	public IHttpResponse getResponseFromCache()
	{
		// Keyed by resource id and kept in insertion order, so a later put for the same key
		// replaces the value; the order is reversed before returning.
		Map<Integer, ModelPlanedResource> resources = new LinkedHashMap<Integer, ModelPlanedResource>();
        // Per-call memos, so a repeated id reuses the model already read instead of querying its
        // provider again.
        SparseArray<ModelJob> jobs = new SparseArray<>();
        SparseArray<ModelResource> resourcess = new SparseArray<>();

		ContentResolver cr = BrabeviaApplication.getContext().getContentResolver();

		StringBuilder whereJobId = new StringBuilder("to_user=?");
		String[] args;
		// args must line up with the ? placeholders: the user id first, then the job id only when
		// the job filter is appended.
		if (jobId > 0)
		{
			args = new String[] { String.valueOf(Session.userid), String.valueOf(jobId) };
			whereJobId.append(" AND job_id=?");
		}else{
			args = new String[] { String.valueOf(Session.userid) };
		}

		ModelJob job;
		ModelResource resource;

		// get all persisted resources
		Cursor cr_all = cr.query(ProviderPlanedResource.CONTENT_URI, ProviderPlanedResource.available,
						whereJobId.toString(),
						args,
						"date_begin ASC");

		while (cr_all.moveToNext())
		{
			// Column positions follow ProviderPlanedResource.available: 1 is the resource id and 5
			// the job id, while 2 and 3 hold epoch-millisecond dates.
			int resourceid = cr_all.getInt(1);
			int jobid = cr_all.getInt(5);

			// use already saved jobs & resources
			job = jobs.get(jobid);
			if (job == null)
			{
				job = getJobFromDb(cr, jobid);
				jobs.put(jobid, job);
			}

			resource = resourcess.get(resourceid);
			if (resource == null)
			{
				resource = getResourceFromDb(cr, resourceid);
				resourcess.put(resourceid, resource);
			}


			ModelPlanedResource res = new ModelPlanedResource(
					new Date(cr_all.getLong(2)),
					new Date(cr_all.getLong(3)),
					cr_all.getInt(4),
					cr_all.getInt(6),
					cr_all.getInt(7),
					cr_all.getInt(8),
					job,
					resource
			);

			resources.put(resourceid, res);
		}

        // Maps resource id 0 to the unknown placeholder, so to-plan rows without a resource (read
        // as 0 below) take it from the memo instead of getResourceFromDb, which returns null for
        // ids below 1.
        resourcess.append(0, ModelResource.getUnknown());

		// from new resources table
		Cursor cr_new = cr.query(ProviderToPlanResource.CONTENT_URI, ProviderToPlanResource.available,
				whereJobId.toString(),
				args,
				"date_begin ASC");


		ModelPlanedResource res;
		while (cr_new.moveToNext())
		{
			// Null ids are read as 0; a job id of 0 makes getJobFromDb return null, so such
			// entries carry no job.
			int resourceid = cr_new.isNull(1) ? 0 : cr_new.getInt(1);
			int jobid = cr_new.isNull(5) ? 0 : cr_new.getInt(5);


			// use already saved jobs & resources
			job = jobs.get(jobid);
			if (job == null)
			{
				job = getJobFromDb(cr, jobid);
				jobs.put(jobid, job);
			}

			resource = resourcess.get(resourceid);
			if (resource == null)
			{
				resource = getResourceFromDb(cr, resourceid);
				resourcess.put(resourceid, resource);
			}

			// This table's columns sit elsewhere: the dates are at 6 and 7, and the fixed 1 and 0
			// fill the slots that planned rows read from columns 7 and 8.
			res = new ModelPlanedResource(
					new Date(cr_new.getLong(6)),
					new Date(cr_new.getLong(7)),
					cr_new.getInt(4),
					cr_new.getInt(3),
					1,
					0,
					job,
					resource
			);

			// A to-plan row for a resource already in the map replaces the planned entry; removing
			// it first moves the entry to the end of the insertion order instead of keeping the
			// old slot.
			if (resourceid != 0 && resources.containsKey(resourceid))
			{
				resources.remove(resourceid);
			}
			// Rows without a resource get a negative key from the current map size so they don't
			// overwrite one another; with three entries the key is -3, and the next such row, once
			// the map holds four, gets -4.
			if (resourceid == 0)
			{
				resourceid -= resources.size();
			}

			resources.put(resourceid, res);
		}

		// Reversing puts the last-inserted entry first; both queries sort by ascending date_begin,
		// so the result runs from late to early, with to-plan entries ahead of planned ones.
		List<ModelPlanedResource> result = new ArrayList<ModelPlanedResource>(resources.values());
		Collections.reverse(result);

		ResponseMyResources ret = new ResponseMyResources(result);

		cr_all.close();
		cr_new.close();

		return ret;
	}

	/**
	 * Returns null for ids below 1 and for ids with no row, and the cursor is closed in finally on
	 * both paths. Column 2 becomes ModelJob's second argument and column 1 its third.
	 */
	private ModelJob getJobFromDb(ContentResolver cr, int id)
	{
		if (id < 1)
			return null;

		Cursor job = cr.query(
				Uri.withAppendedPath(ProviderJob.CONTENT_URI, String.valueOf(id)),
				ProviderJob.available, null, null, null);

		try
		{
			if (job.moveToNext())
			{
				String name = job.getString(1);
				String ident = job.getString(2);

				ModelJob ret = new ModelJob(id, ident, name);
				return ret;
			}

			return null;
		}finally{
			job.close();
		}
	}

	/**
	 * Same contract as getJobFromDb; column 4 becomes a boolean, where any nonzero value is true.
	 */
	private ModelResource getResourceFromDb(ContentResolver cr, int id)
	{
		if (id < 1)
			return null;

		Cursor job = cr.query(
				Uri.withAppendedPath(ProviderResource.CONTENT_URI, String.valueOf(id)),
				ProviderResource.available, null, null, null);


		try
		{
			if (job.moveToNext())
			{
				ModelResource res = new ModelResource(
						id,
						job.getInt(2),
						job.getString(1),
						job.getString(3),
						job.getInt(4) == 0 ? false : true,
                        job.getInt(5));
				return res;
			}

			return null;
		}finally{
			job.close();
		}
	}


	@Override
	public boolean writeToCache()
	{
		return false;
	}
	
	@Override
	public void writeResponseToCache(ResponseMyResources res)
	{

		// A failed response leaves the local tables untouched.
		if (!res.isSuccess())
			return;

		ContentResolver cr = BrabeviaApplication.getContext().getContentResolver();

		StringBuilder whereJobId = new StringBuilder("to_user=?");
		String[] args;
		if (jobId > 0)
		{
			args = new String[] { String.valueOf(Session.userid), String.valueOf(jobId) };
			whereJobId.append(" AND job_id=?");
		}else{
			args = new String[] { String.valueOf(Session.userid) };
		}

		// delete old assignments
		cr.delete(ProviderPlanedResource.CONTENT_URI, whereJobId.toString(), args);

		Map<Integer, ContentValues> jobs = new HashMap<Integer, ContentValues>();
		Map<Integer, ContentValues> resources = new HashMap<Integer, ContentValues>();
		List<ContentValues> assignments = new ArrayList<ContentValues>();

		// Jobs are deduplicated by id and resources by getResspcId, so each goes into the bulk
		// insert once; entries with no job add none, while every entry must have a resource.
		for (ModelPlanedResource pl : res.getResources())
		{
			// put new job
			if (pl.getJob() != null && jobs.containsKey(pl.getJob().getId()) == false)
				jobs.put(pl.getJob().getId(), pl.getJob().getContentValues());
			
			// put new resource
			if (resources.containsKey(pl.getResource().getResspcId()) == false)
				resources.put(pl.getResource().getResspcId(), pl.getResource().getContentValues());

			assignments.add(pl.getContentValues());
		}

		// insert jobs
		cr.bulkInsert(ProviderJob.CONTENT_URI, jobs.values().toArray(new ContentValues[] {}));

		// insert resources
		cr.bulkInsert(ProviderResource.CONTENT_URI, resources.values().toArray(new ContentValues[] {}));

		// insert assignments
		cr.bulkInsert(ProviderPlanedResource.CONTENT_URI, assignments.toArray(new ContentValues[] {}));
	}

}
