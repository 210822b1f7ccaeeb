/*
 * Builds a JSON POST to the checkpoint service's findTours endpoint from one occasion, then stores
 * part of the reply locally. createRequest serializes the occasion given to the constructor.
 * writeResponseToCache saves the returned tours to the checkpoint database only when the list
 * holds exactly one entry. It saves the response's tms value to the checkpoint preferences in
 * every case. No cached response is offered, and writeToCache reports false.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.checkpoint.helpers.CheckpointDatabase;
import de.brabevia.android.checkpoint.helpers.CheckpointPreferenceHelper;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseTours;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class RequestTours extends IHttpRequest<ResponseTours> {

	/**
	 * Set once by the constructor; its toJson output becomes the request body.
	 */
	private ModelOccasion occasion;
	
	public RequestTours(final ModelOccasion occasion){
		
		this.occasion = occasion;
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
		String requestUrl = IHttpRequest.HOST
				+ "CheckpointService.svc/findTours";
		
		HttpPost request = new HttpPost(requestUrl);
		this.addHeaders(request);
		
		// setHeader replaces any Content-Type header that addHeaders may have added just before,
		// so the body is always declared as JSON.
		request.setHeader("Content-Type", "application/json");
		try {
			request.setEntity(new StringEntity(occasion.toJson().toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return request;
	}

	@Override
	public void writeResponseToCache(ResponseTours response) {
		// Store tours in database only if exactly one tour was found
		if (response.getTours().size() == 1)
		{
			new CheckpointDatabase(BrabeviaApplication.getContext()).saveTours(response.getTours());
		}
		
		// This runs whatever the tour count, so the tms value is saved even when zero or several
		// tours come back.
		CheckpointPreferenceHelper preferenceHelper = new CheckpointPreferenceHelper(BrabeviaApplication.getContext());
		preferenceHelper.saveTms(response.getTms());
	}
}
