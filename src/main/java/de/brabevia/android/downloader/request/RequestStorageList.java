/*
 * Loads the list of storages, either from the storage service or from the local storage provider
 * sorted by name, and caches a server list by bulk-inserting it.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseStorageList;
import de.brabevia.android.qr.database.ProviderStorage;
import de.brabevia.android.qr.models.ModelStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestStorageList extends IHttpRequest<ResponseStorageList> {

	@Override
	public HttpRequestBase createRequest() {
		String url = HOST + "StorageService.svc/storages"; //$NON-NLS-1$
		
		HttpGet get = new HttpGet(url);
		addHeaders(get);
		
		return get;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// Column indexes are resolved by name after the query, so the order of
		// ProviderStorage.available does not matter.
		Cursor cursor = resolver.query(ProviderStorage.CONTENT_URI, ProviderStorage.available, null, null, "name");  //$NON-NLS-1$
		List<ModelStorage> storages = new ArrayList<ModelStorage>();
		
		final int ID_INDEX = cursor.getColumnIndex("_id"); //$NON-NLS-1$
		final int NAME_INDEX = cursor.getColumnIndex("name"); //$NON-NLS-1$
		final int NFC_INDEX = cursor.getColumnIndex("icode"); //$NON-NLS-1$
		
		while(cursor.moveToNext()) {
			// Each storage is built from its id, its name and the icode column, which is passed as
			// the constructor's third argument.
			storages.add(new ModelStorage(cursor.getInt(ID_INDEX), cursor.getString(NAME_INDEX), cursor.getString(NFC_INDEX)));
		}
		cursor.close();
		
		return new ResponseStorageList(storages);
	}

	@Override
	public void writeResponseToCache(ResponseStorageList response) {
		// Each storage model supplies its own ContentValues; no delete precedes this insert, so
		// rows already in the table are not cleared by this method.
		ContentValues[] toInsert = new ContentValues[response.getStorages().size()];
		
		final int N = response.getStorages().size();
		for(int i = 0; i < N; i++) {
			toInsert[i] = response.getStorages().get(i).getContentValues();
		}
		
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		resolver.bulkInsert(ProviderStorage.CONTENT_URI, toInsert);
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
