/*
 * Posts a list of ModelToPlanResource records to the resource service's synchronize endpoint as a
 * JSON array of each record's own JSON. Nothing is read from the local cache, and nothing is
 * written to it.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseSynchronizeResources;
import de.brabevia.android.models.ModelToPlanResource;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

public class RequestSynchronizeResources extends IHttpRequest<ResponseSynchronizeResources> {

	private List<ModelToPlanResource> resources;

	public RequestSynchronizeResources(List<ModelToPlanResource> exportToBrabevia) {
		this.resources = exportToBrabevia;
	}

	@Override
	public HttpRequestBase createRequest() {
		String url = HOST + "ResourceService.svc/synchronize"; //$NON-NLS-1$
		
		HttpPost post = new HttpPost(url);
		addHeaders(post);
		post.setHeader("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// An empty list still produces a request, with the body [].
		JSONArray array = new JSONArray();
		for(ModelToPlanResource resource : this.resources) {
			array.put(resource.toJson());
		}
		
		// The full array is logged at error level before the entity is set.
		ZLog.e("content:");
		ZLog.e(array.toString());
		
		// If the encoding fails, only the stack trace is printed and the post is returned without
		// a body.
		try {
			post.setEntity(new StringEntity(array.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return post;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		return null;
	}

	@Override
	public void writeResponseToCache(ResponseSynchronizeResources response) {
		
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
