/*
 * Looks up a resource on ResourceService by NFC number, id and serial number in one GET. All three
 * parameters are sent every time. Nothing is cached.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseResourceInformation;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestResourceInformation extends IHttpRequest<ResponseResourceInformation>
{

	private int resId;
	private String nfcNum, serialNumber;

	public RequestResourceInformation(int resId, String nfcNum, String serialNumber)
	{
		this.resId = resId;
		this.nfcNum = nfcNum;
		this.serialNumber = serialNumber;
	}

	@Override
	public HttpRequestBase createRequest()
	{
		// Null strings become empty values: nfcNum null, resId 12 and serialNumber "S1" give
		// "get?nfcNum=&id=12&serialNumber=S1". The strings are inserted without URL encoding.
		String url =
				String.format(HOST + "ResourceService.svc/get?nfcNum=%s&id=%d&serialNumber=%s",
						nfcNum != null ? nfcNum : "", resId,
						serialNumber != null ? serialNumber : "");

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
	public void writeResponseToCache(ResponseResourceInformation res)
	{


	}

}
