/*
 * Holds one setting, a property name with a string, an integer and a boolean value, and converts
 * it between JSON, Parcel and ContentValues forms. Every constructor fills all four fields, and
 * writeToParcel and getContentValues rely on that.
 */
package de.brabevia.android.settings;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import de.brabevia.android.downloader.cache.ICacheable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelSettings implements Parcelable, ICacheable {
    private String prop;
    private String valstring;
    private Integer valint;
    private Boolean valbit;

    public ModelSettings(
            final JSONObject modelJsonObject) throws JSONException {
        // org.json getters throw JSONException when a key is missing or cannot be converted, so
        // one bad field rejects the whole object.
        prop = modelJsonObject.getString(TableSettingsDefinition.COLUMN_PROP);
        valstring = modelJsonObject.getString(TableSettingsDefinition.COLUMN_VALSTRING);
    	valint = modelJsonObject.getInt(TableSettingsDefinition.COLUMN_VALINT);
    	valbit = modelJsonObject.getBoolean(TableSettingsDefinition.COLUMN_VALBIT);
    }

    public ModelSettings(String prop, String valstring, int valint, boolean valbit) {
        this.prop = prop;
        this.valstring = valstring;
        this.valint = valint;
        this.valbit = valbit;
    }

    public String getProp() {
        return prop;
    }

    public String getValstring() {
        return valstring;
    }

    public Integer getValint() {
        return valint;
    }

    public Boolean getValbit() {
        return valbit;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one order without the
     * other misreads the parcel.
     */
    protected ModelSettings(Parcel in) {
        prop = in.readString();
        valstring = in.readString();
        valint = in.readInt();
        // The boolean travels as an int, 1 for true and 0 for false.
        valbit = in.readInt() > 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(prop);
        out.writeString(valstring);
        // The Integer and Boolean fields are unboxed here, so they must be non-null.
        out.writeInt(valint);
        out.writeInt(valbit ? 1 : 0);
    }

    /**
     * Lets Android rebuild instances from a parcel through the protected constructor.
     */
    public static final Parcelable.Creator<ModelSettings> CREATOR = new Parcelable.Creator<ModelSettings>() {
        @Override
        public ModelSettings createFromParcel(Parcel in) {
            return new ModelSettings(in);
        }

        @Override
        public ModelSettings[] newArray(int size) {
            return new ModelSettings[size];
        }
    };

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(TableSettingsDefinition.COLUMN_PROP, prop);
        values.put(TableSettingsDefinition.COLUMN_VALSTRING, valstring);
        values.put(TableSettingsDefinition.COLUMN_VALINT, valint);
        // The Boolean goes into the int valbit column, which BrabeviaSettingsDatabase reads back
        // as getInt greater than zero.
        values.put(TableSettingsDefinition.COLUMN_VALBIT, valbit);

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
