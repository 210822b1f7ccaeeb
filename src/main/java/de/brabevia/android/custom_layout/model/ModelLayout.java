/*
 * Describes a custom layout: its id, name, description, end date and the ordered field definitions
 * that an event based on it fills in. It is built either from a JSON object, with each entry of
 * the fields array parsed as a ModelLayoutField, or empty and then filled through addField. It can
 * be passed through a Parcel, with the read order matching the write order.
 */
package de.brabevia.android.custom_layout.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelLayout implements Parcelable {

    public static final Creator<ModelLayout> CREATOR = new Creator<ModelLayout>() {
        @Override
        public ModelLayout createFromParcel(Parcel in) {
            return new ModelLayout(in);
        }

        @Override
        public ModelLayout[] newArray(int size) {
            return new ModelLayout[size];
        }
    };
    private int id;
    private String name;
    private String description;
    private Date endDate;
    private List<ModelLayoutField> fields;

    /**
     * Uses the strict getters, so a missing or mistyped id, name, description, end or fields key
     * throws JSONException. end is read as epoch milliseconds.
     */
    public ModelLayout(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        name = jsonObject.getString("name");
        description = jsonObject.getString("description");
        endDate = new Date(jsonObject.getLong("end"));

        JSONArray fieldsArray = jsonObject.getJSONArray("fields");

        fields = new ArrayList<>(fieldsArray.length());

        for (int i = 0; i < fieldsArray.length(); i++) {
            fields.add(new ModelLayoutField(fieldsArray.getJSONObject(i)));
        }
    }

    public ModelLayout(int id, String name, String description, Date endDate) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.endDate = endDate;
        this.fields = new ArrayList<>();
    }

    /**
     * Uses the list created by the constructors. A copy parceled while its list was null comes
     * back with null fields.
     */
    public void addField(ModelLayoutField field) {
        fields.add(field);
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
     * Returns the list itself, so changes made through it alter this layout.
     */
    public List<ModelLayoutField> getFields() {
        return fields;
    }

    protected ModelLayout(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        long tmpEndDate = in.readLong();
        // -1 stands for a null end date, as written by writeToParcel.
        endDate = tmpEndDate != -1 ? new Date(tmpEndDate) : null;
        // A flag byte of 0x01 comes before the list. 0x00 marks a null list.
        if (in.readByte() == 0x01) {
            fields = new ArrayList<ModelLayoutField>();
            in.readList(fields, ModelLayoutField.class.getClassLoader());
        } else {
            fields = null;
        }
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
        dest.writeLong(endDate != null ? endDate.getTime() : -1);
        if (fields == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(fields);
        }
    }
}
