package de.brabevia.android.custom_layout.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import de.brabevia.android.downloader.cache.ICacheable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layout offered for a job: id, name and description only. Its fields come with the
 * {@link ModelLayout} that is downloaded once the layout is chosen.
 */
public class ModelLayoutDefinition implements Parcelable, ICacheable {

	/**
	 * Used when a job offers no layout. The form then has no custom fields, and no layout is
	 * downloaded for it. Its id 0 is saved as the event's layout id.
	 */
	public static final ModelLayoutDefinition DEFAULT = new ModelLayoutDefinition(0, "", "");

	private int id;
	private String name;
	private String description;

	/**
	 * The keys id, name and description are all required; any missing one throws
	 * JSONException.
	 */
	public ModelLayoutDefinition(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.name = json.getString("name");
		this.description = json.getString("description");
	}

	public ModelLayoutDefinition(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Reads must follow the exact order of writeToParcel.
	 */
	protected ModelLayoutDefinition(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
	}

	public static final Creator<ModelLayoutDefinition> CREATOR = new Creator<ModelLayoutDefinition>() {
		@Override
		public ModelLayoutDefinition createFromParcel(Parcel in) {
			return new ModelLayoutDefinition(in);
		}

		@Override
		public ModelLayoutDefinition[] newArray(int size) {
			return new ModelLayoutDefinition[size];
		}
	};

	/**
	 * The id is stored under layout_id. The job the definition belongs to is not part of the
	 * model, so the caller adds job_id.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("layout_id", id);
		values.put("name", name);
		values.put("description", description);
		return values;
	}
}
