/*
 * Holds one resource line of a receipt: name, begin and end time, count and id. It is built from a
 * JSON object or from plain values, moved between Android components through a Parcel, and sent
 * back as JSON holding only id and count. A set end time marks the resource as returned.
 */
package de.brabevia.android.qr.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.brabevia.android.models.IModelJsonable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelReceiptResource implements Parcelable, IModelJsonable {

    private String resourceName;
    private Date beginDate;
    private Date endDate;
    private int count;
    private int id;

    public ModelReceiptResource(JSONObject data) throws JSONException {
        resourceName = data.getString("name");
        beginDate = new Date(data.getLong("beginTime"));
        // endTime is optional; when it is absent, endDate stays null and isReturned reports false.
        if(data.has("endTime")) {
            endDate = new Date(data.getLong("endTime"));
        }
        count = data.getInt("count");
        id = data.getInt("id");
    }

    /**
     * id is not set here and stays 0, which writeToParcel and toJson then carry.
     */
    public ModelReceiptResource(String resourceName, Date beginDate, Date endDate, int count) {
        this.resourceName = resourceName;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.count = count;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getCount() {
        return count;
    }

    public boolean isReturned()
    {
        return endDate != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and turns a stored -1 back
     * into a null date.
     */
    protected ModelReceiptResource(Parcel in) {
        resourceName = in.readString();
        long dateLong = in.readLong();
        beginDate = dateLong == -1 ? null : new Date(dateLong);
        dateLong = in.readLong();
        endDate = dateLong == -1 ? null : new Date(dateLong);
        count = in.readInt();
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(resourceName);
        // -1 marks a null date, because a long cannot hold null.
        dest.writeLong(beginDate != null ? beginDate.getTime() : -1);
        dest.writeLong(endDate != null ? endDate.getTime() : -1);
        dest.writeInt(count);
        dest.writeInt(id);
    }

    @SuppressWarnings("unused")
    public static final Creator<ModelReceiptResource> CREATOR = new Creator<ModelReceiptResource>() {
        @Override
        public ModelReceiptResource createFromParcel(Parcel in) {
            return new ModelReceiptResource(in);
        }

        @Override
        public ModelReceiptResource[] newArray(int size) {
            return new ModelReceiptResource[size];
        }
    };

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
