/*
 * Reads and replaces custom layout data through a ContentResolver, keeping definition rows in one
 * provider table and field rows in another. Each write first calls delete on the provider URI with
 * the id appended, then bulk inserts the new rows, so an update replaces what was stored. Reads
 * query by a job_id or layout_id selection and build model objects from the cursors. Each cursor
 * is closed in a finally block.
 */
package de.brabevia.android.custom_layout.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import de.brabevia.android.custom_layout.database.ProviderLayoutDefinition;
import de.brabevia.android.custom_layout.database.ProviderLayoutField;
import de.brabevia.android.custom_layout.model.ModelLayout;
import de.brabevia.android.custom_layout.model.ModelLayoutDefinition;
import de.brabevia.android.custom_layout.model.ModelLayoutField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CustomLayoutDatabase {
	
	private ContentResolver resolver;

	public CustomLayoutDatabase(ContentResolver resolver) {
		this.resolver = resolver;
	}
	
	/**
	 * Delete runs before the insert. job_id is added to every row's values so getLayoutDefinitions
	 * can find the rows again by its job_id filter. An empty list still runs the delete and then
	 * bulk inserts an empty array.
	 */
	public void updateLayoutDefinitions(int jobId, List<ModelLayoutDefinition> definitions) {
		resolver.delete(ContentUris.withAppendedId(ProviderLayoutDefinition.CONTENT_URI, jobId), null, null);
		
		ContentValues[] values = new ContentValues[definitions.size()];
		for (int i = 0; i < definitions.size(); i++) {
			values[i] = definitions.get(i).getContentValues();
			values[i].put("job_id", jobId);
		}
		
		resolver.bulkInsert(ProviderLayoutDefinition.CONTENT_URI, values);

	}
	
	/**
	 * Unlike updateLayoutDefinitions, an empty field list skips bulkInsert entirely. Field values
	 * are stored exactly as getContentValues returns them, with no layout id added here.
	 */
	public void updateLayout(ModelLayout layout) {
		resolver.delete(
				ContentUris.withAppendedId(ProviderLayoutField.CONTENT_URI, layout.getId()),
				null,
				null);

		if (layout.getFields().size() > 0) {
			ContentValues[] values = new ContentValues[layout.getFields().size()];
			for (int i = 0; i < layout.getFields().size(); i++) {
				values[i] = layout.getFields().get(i).getContentValues();
			}

			resolver.bulkInsert(ProviderLayoutField.CONTENT_URI, values);
		}
	}
	
	/**
	 * Returns an empty list, never null, when the query yields no cursor or no rows. The selection
	 * is built by concatenating the integer id, with no selection arguments.
	 */
	public List<ModelLayoutDefinition> getLayoutDefinitions(int jobId) {
		
		Cursor cursor = resolver.query(ProviderLayoutDefinition.CONTENT_URI, 
				ProviderLayoutDefinition.available,
				"job_id=" + jobId,
				null, 
				null);
		
		List<ModelLayoutDefinition> result = new ArrayList<>();
		
		if (cursor != null) {
			try {
				int indexLayoutId = cursor.getColumnIndex("layout_id");
				int indexName = cursor.getColumnIndex("name");
				int indexDescription = cursor.getColumnIndex("description");

				ModelLayoutDefinition def;
				while (cursor.moveToNext()) {
					def = new ModelLayoutDefinition(cursor.getInt(indexLayoutId),
							cursor.getString(indexName),
							cursor.getString(indexDescription));

					result.add(def);
				}
			} finally {
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Combines the first matching definition row (name and description) with all field rows for
	 * the layout. The layout's date is set to the current time, not read from storage. If no
	 * definition is found, result stays null and the method returns null.
	 */
	public ModelLayout getLayout(int layoutId) {
		ModelLayout result = null;

		Cursor cursor = resolver.query(ProviderLayoutDefinition.CONTENT_URI, 
				ProviderLayoutDefinition.available,
				"layout_id=" + layoutId,
				null, 
				null);

		if (cursor != null) {
			try {
				int indexName = cursor.getColumnIndex("name");
				int indexDescription = cursor.getColumnIndex("description");

				// The return value is not checked. With no row, getString throws, the catch prints
				// it, and result stays null.
				cursor.moveToFirst();

				result = new ModelLayout(layoutId,
						cursor.getString(indexName),
						cursor.getString(indexDescription),
						Calendar.getInstance().getTime());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		// The same variable is reused for the field query; the first cursor is already closed.
		cursor = resolver.query(ProviderLayoutField.CONTENT_URI,
				ProviderLayoutField.available,
				"layout_id=" + layoutId,
				null,
				null);

		if (cursor != null) {
			try {
				int indexId = cursor.getColumnIndex("field_id");
				int indexName = cursor.getColumnIndex("name");
				int indexDescription = cursor.getColumnIndex("description");
				int indexSort = cursor.getColumnIndex("sort");
				int indexStatus = cursor.getColumnIndex("status");
				int indexType = cursor.getColumnIndex("type");

				ModelLayoutField field;
				// If result is null here, addField throws, the catch ends the loop, and null is
				// returned.
				while (cursor.moveToNext()) {
					// Status and type are stored as their codes (ModelLayoutField.getContentValues).
					field = new ModelLayoutField(cursor.getInt(indexId),
							cursor.getString(indexName),
							cursor.getString(indexDescription),
							layoutId,
							cursor.getInt(indexSort),
							ModelLayoutField.Status.fromCode(cursor.getInt(indexStatus)),
							ModelLayoutField.Type.fromCode(cursor.getInt(indexType)));

					result.addField(field);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return result;
	}
}
