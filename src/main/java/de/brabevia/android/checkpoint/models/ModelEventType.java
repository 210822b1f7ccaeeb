package de.brabevia.android.checkpoint.models;

import android.content.ContentValues;

import de.brabevia.android.checkpoint.database.TableEventType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event type the server offers for events (e.g. damage). Stored in the events_type table,
 * which fills the type spinners of the event forms.
 */
public class ModelEventType {

	private int id;
	private String name;

	/**
	 * The keys id and name are both required; a missing one throws JSONException.
	 */
	public ModelEventType(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.name = json.getString("name");
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(TableEventType.COLUMN_ID, id);
		values.put(TableEventType.COLUMN_NAME, name);
		return values;
	}
}
