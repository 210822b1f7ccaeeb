/*
 * Fetches how many units of one resource a single storage holds, either as a GET to the storage
 * service or from the local content providers. The cached path starts from the stored count for
 * the storage and resource pair. It then applies every planned movement of that resource recorded
 * for that storage, so the local answer includes movements stored on the device. A server answer
 * is cached as a new storage-content row holding only the pair and the count.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseResourceQuantityInStorage;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.android.qr.database.ProviderStorageContent;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestResourceQuantityInStorage extends IHttpRequest<ResponseResourceQuantityInStorage> {

	private int storageId;
	private int resourceId;

	/**
	 * The constructor takes the resource id first and the storage id second, while the query
	 * string lists storageId before resId.
	 */
	public RequestResourceQuantityInStorage(int resId, int storageId) {
		this.storageId = storageId;
		this.resourceId = resId;
	}

	@Override
	public HttpRequestBase createRequest() {
		StringBuilder builder = new StringBuilder(HOST);
		builder.append("StorageService.svc/quantity?")
		.append("storageId=")
		.append(this.storageId)
		.append("&resId=")
		.append(this.resourceId);
		
		HttpGet get = new HttpGet(builder.toString());
		addHeaders(get);
		
		return get;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		String[] sel = {
			String.valueOf(this.storageId),
			String.valueOf(this.resourceId)
		};
		
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		Cursor cursor = resolver.query(ProviderStorageContent.CONTENT_URI, new String[] {
			"count", //$NON-NLS-1$
			"can_be_negative" //$NON-NLS-1$
		}, "storage_id=? AND _id=?", //$NON-NLS-1$
		sel, null);
		
		int quantity = 0;
		boolean canBeNegative = false;
		boolean inDb = false;
		// Only the first matching row is read; can_be_negative is stored as an integer, and any
		// nonzero value maps to true.
		if(cursor.moveToFirst()) {
			quantity = cursor.getInt(0);
			canBeNegative = (cursor.getInt(1) == 0 ? false : true);
			inDb = true;
		}
		
		cursor.close();
		
		if(inDb) {
			Cursor curs = resolver.query(ProviderToPlanResource.CONTENT_URI, new String[] {
					"date_end", //$NON-NLS-1$
					"count" //$NON-NLS-1$
			}, "res_id=? AND storage=?", //$NON-NLS-1$
			new String[] { String.valueOf(this.resourceId), String.valueOf(this.storageId) }, null);
			
			// Rows with date_end 0 subtract their count and all others add it; for a stored count
			// of 10, a row with date_end 0 and count 3, and another row with count 2, the result
			// is 10 - 3 + 2 = 9.
			while(curs.moveToNext()) {
				if(curs.getLong(0) == 0) {
					quantity -= curs.getInt(1);
				}else{
					quantity += curs.getInt(1);
				}
			}
			
			curs.close();
			
			return new ResponseResourceQuantityInStorage(quantity, canBeNegative);
		}else{
			// When the pair has no stored row, the planned movements are skipped and a zero
			// quantity comes back with error code 3 rather than as a plain success.
			ResponseResourceQuantityInStorage response = new ResponseResourceQuantityInStorage(0, false);
			response.setErrorMessage(3, "Unavailable in selected storage"); //$NON-NLS-1$
			
			return response;
		}
	}

	@Override
	public void writeResponseToCache(ResponseResourceQuantityInStorage response) {
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("res_id", this.resourceId); //$NON-NLS-1$
		values.put("storage_id", this.storageId); //$NON-NLS-1$
		values.put("count", response.getQuantity()); //$NON-NLS-1$

		resolver.insert(ProviderStorageContent.CONTENT_URI, values);
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
