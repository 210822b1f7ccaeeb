/*
 * Requests a user's receipt resources from ReceiptService, choosing inbound or outbound by a type
 * code; no cache is used.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseReceiptResources;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestReceiptResources extends IHttpRequest<ResponseReceiptResources>
{

	private int userId;
	private int type; // 0 => inbound, 1 => outbound
	
	public RequestReceiptResources(int userId, int type)
	{
		this.type = type;
		this.userId = userId;
	}
	
	@Override
	public HttpRequestBase createRequest()
	{
		String url = HOST + "ReceiptService.svc/?id=" + userId + "&type=";
		
		// Only 0 and 1 are mapped; any other type leaves the URL ending in "type=" with no value,
		// while the id parameter is always sent.
		switch(type){
			case 0:
				url += "inbound";
				break;
			case 1:
				url += "outbound";
				break;
		}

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
	public void writeResponseToCache(ResponseReceiptResources res)
	{


	}

}
