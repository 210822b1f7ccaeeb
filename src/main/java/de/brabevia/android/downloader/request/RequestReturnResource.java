/*
 * Reports that a user hands back a quantity of a resource, captured once in the constructor as a
 * single ModelToPlanResource. createRequest posts that record as JSON to the resource service's
 * return endpoint. writeToCache inserts the same record into the to-plan provider and registers a
 * ResourceSynchronizator with the application's synchronization helper. The cached read and the
 * response write both work on the planned-resource row keyed by resource id and target user.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseReturnResource;
import de.brabevia.android.downloader.synchronize.ResourceSynchronizator;
import de.brabevia.android.models.ModelPlanedResource;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.models.ModelToPlanResource;
import de.brabevia.android.nfc.database.ProviderPlanedResource;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RequestReturnResource extends IHttpRequest<ResponseReturnResource> {

	private ModelToPlanResource toPlanResource;

	/**
	 * The record takes the session's user id along with the given source user, count and target;
	 * its fifth argument is the epoch and its sixth is the moment of construction.
	 */
	public RequestReturnResource(int resId, int fromUser, int to, int count) {
		this.toPlanResource = new ModelToPlanResource(resId,
													  Session.userid,
													  fromUser,
													  count,
													  new Date(0),
													  Calendar.getInstance().getTime(),
													  to);
	}
	
	@Override
	public HttpRequestBase createRequest() {
		StringBuilder builder = new StringBuilder(HOST);
		builder.append("ResourceService.svc/return");
		
		HttpPost post = new HttpPost(builder.toString());
		addHeaders(post);
		post.setHeader("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// If the encoding exception occurs, only the stack trace is printed and the post is
		// returned without a body.
		try {
			post.setEntity(new StringEntity(this.toPlanResource.toJson().toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		ZLog.e(builder.toString());
		return post;
	}

	@Override
	public boolean writeToCache() {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// A resource id of 0 is resolved through the record's NFC number; if no resource matches,
		// the record is inserted with id 0.
		if(this.toPlanResource.getResourceId() == 0) {
			ModelResource resource = ModelResource.getResourceFromDb(resolver, this.toPlanResource.getResourceNfc());
			if(resource != null)
				this.toPlanResource.setResourceId(resource.getResspcId());
		}
		
		resolver.insert(ProviderToPlanResource.CONTENT_URI, this.toPlanResource.getContentValues());
		
		BrabeviaApplication.getSynchronizationHelper().registerSynchronizer(new ResourceSynchronizator());
		
		return true;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		ModelPlanedResource planedResource = ModelPlanedResource.getCurrentPlanedResourceFromDb(this.toPlanResource.getResourceId(),
																				this.toPlanResource.getToUser(),
																				resolver);
		
		return new ResponseReturnResource(planedResource);
	}

	@Override
	public void writeResponseToCache(ResponseReturnResource response) {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		if(!response.isSuccess())
			return;
		
		ModelPlanedResource planedResource = response.getResource();
		String[] sel = { String.valueOf(planedResource.getResource().getResspcId()), String.valueOf(planedResource.getToUser()) };
		// The existing row for this resource and target user is removed first, so at most one
		// fresh row is written for the pair here.
		resolver.delete(ProviderPlanedResource.CONTENT_URI, "res_id=? AND to_user=?", sel); //$NON-NLS-1$
		
		// A count of zero or below means no row is inserted, which removes the pair from the
		// planned table.
		if(planedResource.getCount() > 0)
			resolver.insert(ProviderPlanedResource.CONTENT_URI, planedResource.getContentValues());
	}

}
