/*
 * Builds a GET for the occasions of one checkpoint, with the checkpoint's id in the query string;
 * nothing is read from or written to the cache.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseOccasions;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestOccasions extends IHttpRequest<ResponseOccasions>
{

	private int checkpointId;
	
	public RequestOccasions(int checkpointId)
	{
		this.checkpointId = checkpointId;
	}
	
	@Override
	public HttpRequestBase createRequest()
	{
		String url = HOST + "CheckpointService.svc/getOccasions?id=";
		// Any int is accepted here, including zero or negative values, and is sent as its decimal
		// text.
		url += String.valueOf(this.checkpointId);
		
		HttpGet get = new HttpGet(url);
		
		addHeaders(get);
		
		return get;
	}

	@Override
	public IHttpResponse getResponseFromCache()
	{
		return null;
	}

	@Override
	public boolean writeToCache()
	{
		return false;
	}

	@Override
	public void writeResponseToCache(ResponseOccasions res)
	{

	}
}
