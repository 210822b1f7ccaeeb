/*
 * Loads the list of resource headings, either from a GET on the resource service or from the local
 * heading provider sorted by name. A server response fully replaces the cached table: every
 * existing row is deleted before the new headings are bulk-inserted.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseResourcesHeadings;
import de.brabevia.android.writer.database.ProviderResourceHeading;
import de.brabevia.android.writer.models.ModelResourceHeading;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestResourcesHeadings extends IHttpRequest<ResponseResourcesHeadings> {

	@Override
	public HttpRequestBase createRequest() {
		String url = HOST + "ResourceService.svc/headings"; //$NON-NLS-1$
		
		HttpGet get = new HttpGet(url);
		addHeaders(get);
		
		return get;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		Cursor cursor = resolver.query(ProviderResourceHeading.CONTENT_URI, ProviderResourceHeading.available, null, null, "name"); //$NON-NLS-1$
		// Column indexes are looked up by name after the query, so the order of
		// ProviderResourceHeading.available does not matter here.
		int id = cursor.getColumnIndex("_id"); //$NON-NLS-1$
		int name = cursor.getColumnIndex("name"); //$NON-NLS-1$
		
		List<ModelResourceHeading> headings = new ArrayList<ModelResourceHeading>();
		while(cursor.moveToNext()) {
			headings.add(new ModelResourceHeading(cursor.getInt(id), cursor.getString(name)));
		}
		cursor.close();
		
		return new ResponseResourcesHeadings(headings);
	}

	@Override
	public void writeResponseToCache(ResponseResourcesHeadings response) {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// The delete has no selection, so it clears all headings; an empty response therefore
		// leaves the table empty.
		resolver.delete(ProviderResourceHeading.CONTENT_URI, null, null);
		
		// The array is sized from the response list, and each heading supplies its own
		// ContentValues.
		ContentValues[] values = new ContentValues[response.getHeadings().size()];
		final int N = response.getHeadings().size();
		for(int i = 0; i < N; i++) {
			values[i] = response.getHeadings().get(i).getContentValues();
		}
		resolver.bulkInsert(ProviderResourceHeading.CONTENT_URI, values);
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
