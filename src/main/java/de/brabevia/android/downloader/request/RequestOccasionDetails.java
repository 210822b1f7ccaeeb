/*
 * Builds a GET for WarningService occasion details of the session user and organisation; it takes
 * no constructor arguments and caches nothing.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseOccasionDetails;
import de.brabevia.android.util.Session;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestOccasionDetails extends IHttpRequest<ResponseOccasionDetails>
{

	@Override
	public HttpRequestBase createRequest()
	{
		String url = HOST + "WarningService.svc/getOccasionsDetails";
        // Both values are read from Session when createRequest runs, not when the request object
        // is built.
        url += "?stfid="+Session.userid+"&orgid="+Session.userorg;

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
	public void writeResponseToCache(ResponseOccasionDetails res)
	{


	}
}
