/*
 * Retrieves the resources that belong to one heading id, held as resId, either from the resource
 * service or from the local resource provider. The same id serves as the respcs_id filter when
 * reading and as the delete scope when writing. Caching one heading's list therefore replaces only
 * that heading's rows and leaves the resources of other headings in place.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseResourcesList;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.nfc.database.ProviderResource;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestResourcesList extends IHttpRequest<ResponseResourcesList> {

	private int resId;

	public RequestResourcesList(int resId) {
		this.resId = resId;
	}
	
	@Override
	public HttpRequestBase createRequest() {
		String url = HOST + "ResourceService.svc/resources?resId="; //$NON-NLS-1$
		url += String.valueOf(this.resId);
		
		HttpGet get = new HttpGet(url);
		addHeaders(get);
		
		return get;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		List<ModelResource> resources = new ArrayList<ModelResource>();

		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// No sort order is given, so rows come back in the provider's default order.
		Cursor cursor = resolver.query(ProviderResource.CONTENT_URI, ProviderResource.available, "respcs_id=?", new String[] { String.valueOf(this.resId) }, null); //$NON-NLS-1$
		
		// Indexes are resolved by column name once, before the loop, so the order of
		// ProviderResource.available does not matter.
		final int idIndex = cursor.getColumnIndex("_id"); //$NON-NLS-1$
		final int headingIndex = cursor.getColumnIndex("respcs_id"); //$NON-NLS-1$
		final int nameIndex = cursor.getColumnIndex("name"); //$NON-NLS-1$
		final int nfcIndex = cursor.getColumnIndex("nfc_num"); //$NON-NLS-1$
		final int negativeIndex = cursor.getColumnIndex("can_be_negative"); //$NON-NLS-1$
		final int warningIndex = cursor.getColumnIndex("stock_warning"); //$NON-NLS-1$
		
		ModelResource resource;
		// Each row becomes a ModelResource; can_be_negative is stored as an integer, and any
		// nonzero value maps to true.
		while(cursor.moveToNext()) {
			resource = new ModelResource(cursor.getInt(idIndex),
									cursor.getInt(headingIndex),
									cursor.getString(nameIndex),
									cursor.getString(nfcIndex),
									(cursor.getInt(negativeIndex) == 0 ? false : true),
									cursor.getInt(warningIndex));
			
			resources.add(resource);
		}
		
		cursor.close();
		return new ResponseResourcesList(resources);
	}

	@Override
	public void writeResponseToCache(ResponseResourcesList response) {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// Deleting first means that rows the server no longer returns for this heading do not
		// survive the refresh; an empty response leaves the heading with no cached resources.
		resolver.delete(ProviderResource.CONTENT_URI, "respcs_id=?", new String[] { String.valueOf(this.resId) }); //$NON-NLS-1$
		
		final int N = response.getResources().size();
		ContentValues[] values = new ContentValues[N]; 
		
		for(int i = 0; i < N; i++) {
			values[i] = response.getResources().get(i).getContentValues();
		}
		
		resolver.bulkInsert(ProviderResource.CONTENT_URI, values);
	}

	@Override
	public boolean writeToCache() {
		return false;
	}
	
	

}
