/*
 * Holds one field definition of a custom layout, built either from a server JSON object or from
 * explicit values, and carries it across Android components as a Parcelable and into a database
 * row through getContentValues. Status and Type travel as integer codes in JSON and ContentValues,
 * which fromCode maps back to constants, but as constant names in a Parcel, which valueOf maps
 * back. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package de.brabevia.android.custom_layout.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import de.brabevia.android.downloader.cache.ICacheable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelLayoutField implements Parcelable, ICacheable {

	public enum Type {
		Bit(0), Int(1),  Decimal(2), StringShort(3), StringLong(4), StringMax(5), DateTime(6), AutoMail(7);

		private int code;

		Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Linear scan over the constants; any code with no match falls back to StringMax instead
		 * of throwing, so code 9 yields StringMax.
		 */
		public static Type fromCode(int code) {
			for(Type e :values() ) {
				if(e.code == code) {
					return e;
				}
			}
			return StringMax;
		}
	}

	public enum Status {
		HIDDEN(0), NORMAL(1), REQUIRED(2), DISABLED(3);

		private int code;

		Status(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Unknown codes fall back to HIDDEN, so a code of -1 from the server yields a field that
		 * is not shown.
		 */
		public static Status fromCode(int code) {
			for(Status e :values() ) {
				if(e.code == code) {
					return e;
				}
			}
			return HIDDEN;
		}
	}

	private int id;
	private String name;
	private String description;
	private int layoutId;
	private int sort;
	private Status status;
	private Type type;

	/**
	 * getInt and getString throw JSONException when a key is missing or cannot be converted.
	 * Status and type go through fromCode, so an unknown code is mapped to a fallback rather than
	 * failing.
	 */
	public ModelLayoutField(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.name = json.getString("name");
		this.description = json.getString("description");
		this.layoutId = json.getInt("layoutId");
		this.sort = json.getInt("sort");
		this.status = Status.fromCode(json.getInt("status"));
		this.type = Type.fromCode(json.getInt("type"));
	}

	public ModelLayoutField(int id, String name, String description,
							int layoutId, int sort, Status status, Type type) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.layoutId = layoutId;
		this.sort = sort;
		this.status = status;
		this.type = type;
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

	public int getLayoutId() {
		return layoutId;
	}

	public int getSort() {
		return sort;
	}

	public Status getStatus() {
		return status;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Mirrors writeToParcel field by field; reordering either side shifts every later read.
	 * valueOf throws IllegalArgumentException if a written name no longer matches a constant.
	 */
	protected ModelLayoutField(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		layoutId = in.readInt();
		sort = in.readInt();
		status = Status.valueOf(in.readString());
		type = Type.valueOf(in.readString());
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
		dest.writeInt(layoutId);
		dest.writeInt(sort);
		// Names rather than codes are written here, so the Parcel constructor has to use valueOf,
		// not fromCode.
		dest.writeString(status.name());
		dest.writeString(type.name());
	}

	public static final Creator<ModelLayoutField> CREATOR = new Creator<ModelLayoutField>() {
		@Override
		public ModelLayoutField createFromParcel(Parcel in) {
			return new ModelLayoutField(in);
		}

		@Override
		public ModelLayoutField[] newArray(int size) {
			return new ModelLayoutField[size];
		}
	};

	/**
	 * The id goes into the "field_id" column, and type and status are stored as their codes so
	 * fromCode can restore them when rows are read back.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("field_id", id);
		values.put("layout_id", layoutId);
		values.put("name", name);
		values.put("description", description);
		values.put("type", type.getCode());
		values.put("status", status.getCode());
		values.put("sort", sort);
		return values;
	}
}
