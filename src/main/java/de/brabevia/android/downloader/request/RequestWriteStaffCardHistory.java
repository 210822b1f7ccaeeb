/*
 * Posts one staff card's JSON, encoded as UTF-8, to the staff card service's staffcard endpoint.
 * The card is fixed at construction and serialized in createRequest, and no response data is
 * cached.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseWriteStaffCardHistory;
import de.brabevia.android.models.ModelStaffCard;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RequestWriteStaffCardHistory extends IHttpRequest<ResponseWriteStaffCardHistory> {

	/**
	 * The field is final and set only by the constructor, so a given request instance always sends
	 * the same card.
	 */
	private final ModelStaffCard staffCard;

	public RequestWriteStaffCardHistory(final ModelStaffCard staffCard){
		this.staffCard = staffCard;
	}
	
	@Override
	public boolean writeToCache() {
		return false;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		return null;
	}

	@Override
	public HttpRequestBase createRequest() {
		final String requestUrl = IHttpRequest.HOST + "StaffCardService.svc/staffcard";
		
		final HttpPost request = new HttpPost(requestUrl);
		request.setHeader("Content-Type", "application/json");
		try {
			// The explicit "UTF-8" charset puts any non-ASCII characters in the card data into the
			// body as UTF-8.
			request.setEntity(new StringEntity(this.staffCard.toJson().toString(), "UTF-8"));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// The shared headers are added after Content-Type and the body have been set.
		this.addHeaders(request);
		return request;
	}

	@Override
	public void writeResponseToCache(final ResponseWriteStaffCardHistory response) {
	}

}
