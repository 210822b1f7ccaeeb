/*
 * Loads everything held in one storage: the resources it contains and the count of each. Both the
 * content service and the storage-content provider yield a list of ModelResource plus a
 * SparseIntArray that maps resource id to count. The cache write splits this back into resource
 * rows and storage-content rows tied to this storage id.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseIntArray;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseStorageContent;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.nfc.database.ProviderResource;
import de.brabevia.android.qr.database.ProviderStorageContent;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestStorageContent extends IHttpRequest<ResponseStorageContent> {

	private int storageId;

	public RequestStorageContent(int storageId) {
		this.storageId = storageId;
	}
	
	@Override
	public HttpRequestBase createRequest() {
		StringBuilder builder = new StringBuilder(HOST);
		builder.append("StorageService.svc/content?")
		.append("id=")
		.append(this.storageId);
		
		HttpGet get = new HttpGet(builder.toString());
		addHeaders(get);
		
		return get;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		List<ModelResource> resources = new ArrayList<ModelResource>();
		SparseIntArray content = new SparseIntArray();

		final String[] columns = new String[] {
				"_id", //$NON-NLS-1$
				"name", //$NON-NLS-1$
				"nfc_num", //$NON-NLS-1$
				"respcs_id", //$NON-NLS-1$
				"count", //$NON-NLS-1$
				"can_be_negative", //$NON-NLS-1$
				"stock_warning" //$NON-NLS-1$
		};
		
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// Rows are filtered by storage_id and sorted by name; the projection mixes resource fields
		// with the per-storage count, all read from the storage-content provider.
		Cursor cursor = resolver.query(ProviderStorageContent.CONTENT_URI, columns, "storage_id=?", new String[] { String.valueOf(this.storageId) }, "name"); //$NON-NLS-1$ //$NON-NLS-2$
		
		final int idIndex = cursor.getColumnIndex("_id"); //$NON-NLS-1$
		final int nameIndex = cursor.getColumnIndex("name"); //$NON-NLS-1$
		final int nfcIndex = cursor.getColumnIndex("nfc_num"); //$NON-NLS-1$
		final int headingIndex = cursor.getColumnIndex("respcs_id"); //$NON-NLS-1$
		final int countIndex = cursor.getColumnIndex("count"); //$NON-NLS-1$
		final int canBeNegativeIndex = cursor.getColumnIndex("can_be_negative"); //$NON-NLS-1$
		final int warningIndex = cursor.getColumnIndex("stock_warning"); //$NON-NLS-1$
		
		while(cursor.moveToNext()) {
			int id = cursor.getInt(idIndex);
			ModelResource r = new ModelResource(id, cursor.getInt(headingIndex), cursor.getString(nameIndex), cursor.getString(nfcIndex), (cursor.getInt(canBeNegativeIndex) == 0 ? false : true), cursor.getInt(warningIndex));
			resources.add(r);
			// Counts are keyed by resource id, so if two rows shared an id, the later row's count
			// would replace the earlier one.
			content.put(id, cursor.getInt(countIndex));
			
			ZLog.e("resId: " + id);
		}
		
		cursor.close();
		return new ResponseStorageContent(resources, content);
	}

	@Override
	public void writeResponseToCache(ResponseStorageContent response) {
		ContentValues[] resources = new ContentValues[response.getResources().size()];
		ContentValues[] storagecontent = new ContentValues[response.getContent().size()];
		
		ModelResource temp;
		final int N = response.getContent().size();
		// The loop bound is the content map's size, and the resource list is read at the same
		// index. Each count is then looked up by the resource's id, and SparseIntArray.get returns
		// 0 for an id it does not hold. For resource 7 with count 4 in storage 2, this yields a
		// row with res_id 7, storage_id 2 and count 4.
		for(int i = 0; i < N; i++) {
			temp = response.getResources().get(i);
			resources[i] = temp.getContentValues();
			
			storagecontent[i] = new ContentValues();
			storagecontent[i].put("res_id", temp.getResspcId()); //$NON-NLS-1$
			storagecontent[i].put("storage_id", this.storageId); //$NON-NLS-1$
			storagecontent[i].put("count", response.getContent().get(temp.getResspcId())); //$NON-NLS-1$
		}
		
		ContentResolver resolver = BrabeviaApplication.getContext().getContentResolver();
		// Resources go in first. The storage's old content is then deleted through the URI with
		// the storage id appended, and the new counts are inserted after that delete so the delete
		// cannot remove them.
		resolver.bulkInsert(ProviderResource.CONTENT_URI, resources);
		resolver.delete(Uri.withAppendedPath(ProviderStorageContent.CONTENT_URI, String.valueOf(this.storageId)), null, null);
		resolver.bulkInsert(ProviderStorageContent.CONTENT_URI, storagecontent);
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
