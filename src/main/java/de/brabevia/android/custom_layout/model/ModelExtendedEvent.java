/*
 * Holds one recorded event for a custom layout: the job, the scan time, the type, the description,
 * the attached image paths and the filled-in extra fields, keyed by field id. Tour, checkpoint,
 * sort position and a local id are set after construction. The data leaves the object three ways:
 * as a Parcel for passing between Android components, as ContentValues for the cache, and as JSON
 * with the fields nested as an array. The Parcel constructor must read values in exactly the order
 * writeToParcel writes them.
 */
package de.brabevia.android.custom_layout.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.models.IModelJsonable;
import de.brabevia.android.util.ParcelableSparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelExtendedEvent implements Parcelable, ICacheable, IModelJsonable {

    /**
     * Android uses this to rebuild events from a Parcel and to size arrays of them.
     */
    public static final Creator<ModelExtendedEvent> CREATOR = new Creator<ModelExtendedEvent>() {
        @Override
        public ModelExtendedEvent createFromParcel(Parcel in) {
            return new ModelExtendedEvent(in);
        }

        @Override
        public ModelExtendedEvent[] newArray(int size) {
            return new ModelExtendedEvent[size];
        }
    };

    private int jobId, type, checkpointId, checkpointTourSort, tourId;
    private Date createTime;
    private String description;
    private List<String> images;
    private int layoutId;
    /**
     * Keyed by each field's id, so the map holds at most one field per id.
     */
    private ParcelableSparseArray<ModelExtendedField> fields;

    /**
     * localId is not written to the parcel, the JSON or the ContentValues, so a parceled copy
     * comes back with 0.
     */
    private int localId;

    /**
     * type, description, tour and checkpoint values start at 0 or null until their setters run.
     * The image list and the field map start empty.
     */
    public ModelExtendedEvent(int layoutId, int jobId, Date scanTime) {
        this.jobId = jobId;
        this.createTime = scanTime;
        this.layoutId = layoutId;
        this.images = new ArrayList<>();
        this.fields = new ParcelableSparseArray<>();
    }


    public void setCheckpointId(int checkpointId) {
        this.checkpointId = checkpointId;
    }

    public void setCheckpointTourSort(int checkpointTourSort) {
        this.checkpointTourSort = checkpointTourSort;
    }

    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    public void setBasicInfo(int type, String description) {
        this.type = type;
        this.description = description;
    }

    public boolean addImage(String path) {
        // Returns false when the path is already present; the path is then not added again.
        boolean scanned = !images.contains(path);

        if (scanned) {
            images.add(path);
        }

        return scanned;
    }

    public void removeImage(String imagePath) {
        images.remove(imagePath);
    }
    
    public List<String> getImages() {
        return images;
    }
    
    public void addExtraField(ModelExtendedField extraField) {
        // A field whose id is already present replaces the earlier one.
        fields.put(extraField.getId(), extraField);
    }

    public void clearExtraFields() {
        fields.clear();
    }

    public int getLayoutId() {
        return layoutId;
    }

    public ModelExtendedField getExtraField(int id) {
        return fields.get(id);
    }

    public int getTourId() {
        return tourId;
    }

    public int getCheckpointId() {
        return checkpointId;
    }

    public int getCheckpointTourSort() {
        return checkpointTourSort;
    }

    public int getJobId() {
        return jobId;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreateDate() {
        return createTime;
    }

    /**
     * Returns the map itself, so changes made through it change this event.
     */
    public SparseArray<ModelExtendedField> getExtraFields() {
        return fields;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getLocalId() {
        return localId;
    }

    protected ModelExtendedEvent(Parcel in) {
        jobId = in.readInt();
        long tmpCreateDate = in.readLong();
        // -1 is the marker writeToParcel uses for a missing date.
        createTime = tmpCreateDate != -1 ? new Date(tmpCreateDate) : null;
        type = in.readInt();
        description = in.readString();
        // A flag byte of 0x01 means a list follows. 0x00 means the list was null when written.
        if (in.readByte() == 0x01) {
            images = new ArrayList<String>();
            in.readList(images, String.class.getClassLoader());
        } else {
            images = null;
        }
        tourId = in.readInt();
        checkpointId = in.readInt();
        layoutId = in.readInt();
        checkpointTourSort = in.readInt();

        //noinspection unchecked
        fields = (ParcelableSparseArray) in.readValue(ParcelableSparseArray.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jobId);
        // Writes epoch milliseconds, or -1 when no date is set.
        dest.writeLong(createTime != null ? createTime.getTime() : -1);
        dest.writeInt(type);
        dest.writeString(description);
        if (images == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(images);
        }
        dest.writeInt(tourId);
        dest.writeInt(checkpointId);
        dest.writeInt(layoutId);
        dest.writeInt(checkpointTourSort);
        // writeValue stores the value's class along with it, which is why the reading side passes
        // a class loader.
        dest.writeValue(fields);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("layout_id", layoutId);
        values.put("job_id", jobId);
        values.put("occ_type", type);
        values.put("description", description);
        // createTime must be set before this is called. scan_date is stored as epoch milliseconds.
        values.put("scan_date", createTime.getTime());

        // An id of 0 or below is left out of the values entirely. checkpoint_tour_sort is written
        // every time.
        if (checkpointId > 0)
            values.put("checkpoint_id", checkpointId);

        if (tourId > 0)
            values.put("tour_id", tourId);

        values.put("checkpoint_tour_sort", checkpointTourSort);

        return values;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("layout_id", layoutId);
            // Unlike getContentValues, the JSON carries tour_id and checkpoint_id even when they
            // are 0.
            object.put("tour_id", tourId);
            object.put("checkpoint_id", checkpointId);
            object.put("job_id", jobId);
            object.put("type", type);
            object.put("description", description);
            object.put("create_date", createTime.getTime());
            object.put("checkpoint_tour_sort", checkpointTourSort);
            JSONArray jsonArray = new JSONArray();
            // SparseArray walks its keys in ascending order, so the fields appear sorted by id.
            for(int i = 0; i < fields.size(); i++){
                jsonArray.put(fields.valueAt(i).toJson());
            }
            object.put("fields", jsonArray);

        } catch (JSONException e) {
            // A JSONException is only logged. The caller still gets the object, without the keys
            // from the failing put onward.
            e.printStackTrace();
        }

        return object;
    }
}
