/*
 * Reads and writes the app's checkpoint, tour, tour-spec, occasion, event, event-image and
 * event-field rows through the Context's ContentResolver, turning cursor rows into model objects
 * and model objects into ContentValues. Read methods close each cursor before returning. Tours are
 * put together in memory from three queries (tours, checkpoints, tour specs), and events from
 * three queries (events, images, extra fields) keyed by the event's local id. Occasions carry
 * is_stored and tour_finished flags: the update methods set them, and removeFinishedOccasions,
 * removeUnsavedOccasionsFromTour and getUnsavedOccasions filter on them. The only state held is
 * the Context.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import de.brabevia.android.checkpoint.database.ProviderCheckpoint;
import de.brabevia.android.checkpoint.database.ProviderEvent;
import de.brabevia.android.checkpoint.database.ProviderEventFields;
import de.brabevia.android.checkpoint.database.ProviderEventImages;
import de.brabevia.android.checkpoint.database.ProviderOccasion;
import de.brabevia.android.checkpoint.database.ProviderTour;
import de.brabevia.android.checkpoint.database.ProviderTourSpec;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.checkpoint.models.ModelTour;
import de.brabevia.android.custom_layout.model.ModelExtendedEvent;
import de.brabevia.android.custom_layout.model.ModelExtendedField;
import de.brabevia.android.custom_layout.model.ModelLayoutField;
import de.brabevia.android.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckpointDatabase {

    /**
     * Used only to reach the ContentResolver on each call.
     */
    private Context context;

    public CheckpointDatabase(Context context) {
        this.context = context;
    }

    /**
     * Get all currently available checkpoints and related information from database.
     */
    public ArrayList<ModelCheckpointDetails> getAvailableCheckpoints() {
        ArrayList<ModelCheckpointDetails> resultCheckpointList = new ArrayList<ModelCheckpointDetails>();

        // Besides the checkpoint data, this projection asks the "available" query for the last
        // scan's date, time, status and job.
        final String fields[] = { "checkpoint_id",
                "checkpoint_name",
                "checkpoint_description",
                "scan_date",
                "occasion_status",
                "job_id",
                "last_written",
                "chk_sort",
                "occ_id",
                "scan_time"
        };

        // The cursor is used without a null check, so this method depends on the provider
        // returning a cursor for the "available" path.
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ProviderCheckpoint.CONTENT_URI, "available"), fields, null, null, null);

        // Columns are looked up by name because the "available" query decides column order;
        // getColumnIndex gives -1 for a column the result lacks.
        int checkpointIdIndex = cursor.getColumnIndex("checkpoint_id");
        int checkpointNameIndex = cursor.getColumnIndex("checkpoint_name");
        int checkpointDescriptionIndex = cursor.getColumnIndex("checkpoint_description");
        int lastScanDateIndex = cursor.getColumnIndex("scan_date");
        int lastScanStatusIndex = cursor.getColumnIndex("occasion_status");
        int lastScanJobIndex = cursor.getColumnIndex("job_id");
        int lastScanWrittenIndex = cursor.getColumnIndex("last_written");
        int lastScanSortIndex = cursor.getColumnIndex("chk_sort");
        int occAddIndex = cursor.getColumnIndex("occ_id");
        int lastScanTimeIndex = cursor.getColumnIndex("scan_time");

        while(cursor.moveToNext()) {
            int lastScanStatus = cursor.getInt(lastScanStatusIndex);

            // scan_date takes priority and scan_time is the fallback, with a zero scan_time
            // meaning no scan yet. For example, scan_date NULL with scan_time 0 gives a null date,
            // while scan_date NULL with scan_time 1500 gives Date(1500).
            Date lastScanDate;
            if (cursor.isNull(lastScanDateIndex)) {
                if(cursor.getLong(lastScanTimeIndex) == 0)
                    lastScanDate = null;
                else
                    lastScanDate = new Date(cursor.getLong(lastScanTimeIndex));
            } else {
                lastScanDate = new Date(cursor.getLong(lastScanDateIndex));
            }

            ModelCheckpoint checkpoint = new ModelCheckpoint(cursor.getInt(checkpointIdIndex),
                    cursor.getString(checkpointNameIndex),
                    cursor.getString(checkpointDescriptionIndex),
                    cursor.getInt(lastScanJobIndex),
                    cursor.getLong(lastScanWrittenIndex),
                    cursor.getInt(lastScanSortIndex),
                    cursor.getInt(occAddIndex)
            );

            // The last scan date may be null here, for checkpoints that have not been scanned.
            ModelCheckpointDetails details = new ModelCheckpointDetails(checkpoint, lastScanDate, lastScanStatus);

            resultCheckpointList.add(details);
        }
        cursor.close();

        return resultCheckpointList;
    }

    //---------------------------------------------------------------------------------
    //   Tours Table Operations
    //---------------------------------------------------------------------------------

    /**
     * Get all tours saved in the database
     */
    public List<ModelTour> getTours() {
        // Keyed by tour id so that each tour-spec row further down can find its tour directly.
        Map<Integer, ModelTour> tours = new HashMap<>();

        String[] toursProjection = new String[]{
                "_id",
                "name",
                "description",
                "tour_order"
        };

        Cursor cursor = context.getContentResolver().query(ProviderTour.CONTENT_URI, toursProjection, null, null, "_id");
        while(cursor.moveToNext()) {
            // Columns are read by position, so the indexes 0 to 3 must match the order of
            // toursProjection.
            int sort = cursor.getInt(3);
            ModelTour tour = new ModelTour(cursor.getInt(0), sort, cursor.getString(1), cursor.getString(2));

            tours.put(tour.getId(), tour);
        }
        cursor.close();

        String[] checkpointsProjection = new String[] {
                "checkpoint_id",
                "checkpoint_name",
                "checkpoint_description",
                "job_id",
                "last_written",
                "chk_sort",
                "occ_id",
                "scan_time"
        };

        cursor = context.getContentResolver().query(ProviderCheckpoint.CONTENT_URI, checkpointsProjection, null, null, null);
        // Keyed by checkpoint id; append is cheapest when ids arrive in ascending order and
        // otherwise behaves like put, so a repeated id keeps the last row.
        SparseArray<ModelCheckpoint> checkpoints = new SparseArray<>();
        while(cursor.moveToNext()) {
            ModelCheckpoint checkpoint = new ModelCheckpoint(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getInt(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6));

            checkpoints.append(checkpoint.getCheckpointId(), checkpoint);
        }
        cursor.close();

        String[] tourSpecProjection = new String[] {
                "tour_id",
                "checkpoint_id",
                "sort"
        };
        // Ordered by sort, so each tour gets its checkpoints in ascending sort order as
        // addCheckpoint is called.
        cursor = context.getContentResolver().query(ProviderTourSpec.CONTENT_URI, tourSpecProjection, null, null, "sort");
        while(cursor.moveToNext()) {
            int tourId = cursor.getInt(0);
            int checkpointId = cursor.getInt(1);

            // Expects every tour_id in the tour specs to exist in the tours table; an unknown
            // checkpoint_id passes null to addCheckpoint, because SparseArray.get returns null for
            // a missing key.
            tours.get(tourId).addCheckpoint(checkpoints.get(checkpointId));
        }
        cursor.close();

        // The list follows HashMap iteration order, not the _id order of the tours query.
        return new ArrayList<>(tours.values());
    }

    /**
     * Save all given tours to database, together with their checkpoints and
     * tour-specs.
     * @param tours List of populated tours to save.
     */
    public void saveTours(List<ModelTour> tours) {
        ContentValues[] tourCv = new ContentValues[tours.size()];
        // Collects checkpoints across all tours so that a checkpoint used by several tours is
        // written once; duplicates are detected through ModelCheckpoint's equals and hashCode.
        Set<ModelCheckpoint> tourSpecs = new HashSet<>();

        List<ContentValues> tourSpecCv = new ArrayList<>();

        for(int i = 0; i < tourCv.length; i++) {
            final ModelTour tour = tours.get(i);
            tourCv[i] = tour.getContentValues();

            for(int spec = 0; spec < tour.getCheckpoints().size(); spec++) {
                final ModelCheckpoint checkpoint = tour.getCheckpoints().get(spec);
                tourSpecs.add(checkpoint);

                // One tour-spec row per tour and checkpoint pair, taking its position from the
                // checkpoint's own sort. For example, tour 5 holding checkpoints 10 (sort 1) and
                // 11 (sort 2) gives two rows: (10, 1, 5) and (11, 2, 5).
                ContentValues cv = new ContentValues(3);
                cv.put("checkpoint_id", checkpoint.getCheckpointId());
                cv.put("sort", checkpoint.getSort());
                cv.put("tour_id", tour.getId());
                tourSpecCv.add(cv);
            }
        }

        // Sized from the deduplicated set, so it has one entry per distinct checkpoint.
        ContentValues[] checkpointCv = new ContentValues[tourSpecs.size()];
        int index = 0;
        for(ModelCheckpoint checkpoint : tourSpecs) {
            checkpointCv[index] = checkpoint.getContentValues();
            index++;
        }

        // Three separate bulk inserts (tours, then checkpoints, then tour specs) with no
        // transaction spanning them.
        context.getContentResolver().bulkInsert(ProviderTour.CONTENT_URI, tourCv);
        context.getContentResolver().bulkInsert(ProviderCheckpoint.CONTENT_URI, checkpointCv);
        context.getContentResolver().bulkInsert(ProviderTourSpec.CONTENT_URI, tourSpecCv.toArray(new ContentValues[tourSpecCv.size()]));
    }

    /**
     * Deletes tours and refering tourspecs from database based on given ids. Checkpoints are not
     * affected.
     * @param tourIds The ids to delete.
     */
    public void deleteToursDetails(List<Integer> tourIds) {
        // An empty list returns early, because the IN clause would otherwise be empty.
        if(tourIds.size() == 0)
            return;

        // Built with one placeholder per id, so that it lines up with tourIdsString, which holds
        // one bound argument per id.
        String inStmt = " IN (" + DatabaseHelper.makePlaceholders(tourIds.size()) + ")";

        String[] tourIdsString = new String[tourIds.size()];
        for(int i = 0; i < tourIds.size(); i++)
            tourIdsString[i] = String.valueOf(tourIds.get(i));

        context.getContentResolver().delete(ProviderTour.CONTENT_URI,
                "_id" + inStmt,
                tourIdsString);

        // The same id arguments are reused to remove the tour-spec rows of these tours, while
        // their checkpoint rows are left in place.
        context.getContentResolver().delete(ProviderTourSpec.CONTENT_URI,
                "tour_id" + inStmt,
                tourIdsString);
    }

    /**
     * Delete all tours, tour-specs and checkpoints from database.
     */
    public void deleteAllToursDetails() {
        // Deletes every row with no selection, in this order: tours, tour specs, then checkpoints.
        context.getContentResolver().delete(ProviderTour.CONTENT_URI, null, null);
        context.getContentResolver().delete(ProviderTourSpec.CONTENT_URI, null, null);
        context.getContentResolver().delete(ProviderCheckpoint.CONTENT_URI, null, null);
    }

    //---------------------------------------------------------------------------------
    //   Occasion Table Operations
    //---------------------------------------------------------------------------------

    /**
     * Save a single occasion to the database.
     * @param occasion {@link de.brabevia.android.checkpoint.models.ModelOccasion} to be saved.
     */
    public void saveOccasion(ModelOccasion occasion) {
        context.getContentResolver().insert(ProviderOccasion.CONTENT_URI, occasion.getContentValues());
    }

    /**
     * Delete an occasion from the database based on its occasion id.
     * @param occasion {@link de.brabevia.android.checkpoint.models.ModelOccasion} to be deleted.
     */
    public void deleteOccasion(ModelOccasion occasion) {
        String[] args = new String[] { String.valueOf(occasion.getOccasionId()) };

        // A single placeholder bound to the occasion id.
        context.getContentResolver().delete(ProviderOccasion.CONTENT_URI, "_id=" + DatabaseHelper.makePlaceholders(1), args);
    }

    /**
     * Set the given tour id on all occasions whose tour is not finished yet.
     * @param tourId The tourId of the downloaded tour.
     */
    public void setTourIdToOccasions(int tourId) {
        ContentValues cv = new ContentValues(1);
        cv.put("tour_id", tourId);

        // Updates every unfinished occasion, including ones that already have a tour id, which
        // this overwrites.
        context.getContentResolver().update(ProviderOccasion.CONTENT_URI, cv, "tour_finished=0", null);
    }

    /**
     * Read all occasions from database that have not yet been saved to the
     * backend and convert to ModelOccasion for the caller.
     * @return List of all unsaved occasions.
     */
    public List<ModelOccasion> getUnsavedOccasions() {
        List<ModelOccasion> result = new ArrayList<>();

        // Returns only occasions that are attached to a tour and not yet stored, oldest scan_date
        // first.
        Cursor cursor = context.getContentResolver().query(ProviderOccasion.CONTENT_URI,
                ProviderOccasion.available,
                "tour_id!=0 AND is_stored=0",
                null,
                "scan_date");

        int localIdIndex = cursor.getColumnIndex("_id");
        int checkpointIdIndex = cursor.getColumnIndex("checkpoint_id");
        int tourIdIndex = cursor.getColumnIndex("tour_id");
        int actualTimeIndex = cursor.getColumnIndex("scan_date");
        int statusCodeIndex = cursor.getColumnIndex("occasion_status");
        int checkpointSortIndex = cursor.getColumnIndex("checkpoint_sort");
        int jobIdIndex = cursor.getColumnIndex("job_id");
        int occIdIndex = cursor.getColumnIndex("occ_id");
        int newTourIndex = cursor.getColumnIndex("newTourStarted");

        while(cursor.moveToNext()) {
            int statusCode = cursor.getInt(statusCodeIndex);
            ModelOccasion occ = new ModelOccasion(cursor.getInt(checkpointIdIndex),
                    new Date(cursor.getLong(actualTimeIndex)), statusCode);

            // _id is guarded because it may be absent from the ProviderOccasion.available
            // projection; the remaining columns are read without a guard.
            if(localIdIndex >= 0)
                occ.setLocalId(cursor.getInt(localIdIndex));

            occ.setTourId(cursor.getInt(tourIdIndex));
            occ.setCheckpointSort(cursor.getInt(checkpointSortIndex));
            occ.setJobId(cursor.getInt(jobIdIndex));
            occ.setOccId(cursor.getInt(occIdIndex));
            // The flag is stored as an integer, and any value above 0 counts as true.
            occ.setNewTourStarted(cursor.getInt(newTourIndex) > 0);
            result.add(occ);
        }

        cursor.close();

        return result;
    }

    /**
     * Set IsStored flag on the occasions with the given local ids.
     * @param localOccsasionIds Occasions that have been sent to backend.
     */
    public void setOccasionsAsSavedByIds(List<Integer> localOccsasionIds) {
        // Null or empty input returns early, so that no empty IN clause is built.
        if(localOccsasionIds == null || localOccsasionIds.isEmpty())
            return;

        ContentValues cv = new ContentValues(1);
        // A boolean in ContentValues is written to SQLite as 1, which is the value
        // removeFinishedOccasions matches with is_stored=1.
        cv.put("is_stored", true);

        // One placeholder per id, bound from paramAr in the same order.
        String placeholder = DatabaseHelper.makePlaceholders(localOccsasionIds.size());
        String whereStmt = "_id IN (" + placeholder + ")";
        String[] paramAr = new String[localOccsasionIds.size()];
        for(int i = 0; i < localOccsasionIds.size(); i++)
            paramAr[i] = String.valueOf(localOccsasionIds.get(i));

        context.getContentResolver().update(ProviderOccasion.CONTENT_URI, cv, whereStmt, paramAr);
    }

    /**
     * Set saved flag on all occasions scanned up to the given date.
     * @param lastScanDate Date of last occasion entry.
     */
    public void setOccasionsAsSaved(long lastScanDate) {
        ContentValues cv = new ContentValues(1);
        cv.put("is_stored", true);

        // The comparison includes the boundary: with lastScanDate 1000, rows with scan_date 1000
        // and earlier are marked stored and later rows are not.
        context.getContentResolver().update(ProviderOccasion.CONTENT_URI, cv, "scan_date<=" + lastScanDate, null);
    }

    /**
     * Mark all available occasions as belonging to a finished tour.
     */
    public void setTourAsFinished() {
        ContentValues cv = new ContentValues(1);
        cv.put("tour_finished", true);

        // With no selection, every occasion row is marked finished, stored or not.
        context.getContentResolver().update(ProviderOccasion.CONTENT_URI, cv, null, null);
    }

    /**
     * Remove all occasions of finished tours that are already stored.
     */
    public void removeFinishedOccasions() {
        // Both flags must be set, so finished occasions that have not been uploaded yet stay until
        // they are stored.
        context.getContentResolver().delete(ProviderOccasion.CONTENT_URI, "tour_finished=1 AND is_stored=1", null);
    }

    //---------------------------------------------------------------------------------
    //   Event Table Operations
    //---------------------------------------------------------------------------------

    /**
     * Save a single event with its images to the database.
     * @param event {@link de.brabevia.android.custom_layout.model.ModelExtendedEvent} to be saved.
     */
    public void saveEvent(ModelExtendedEvent event) {
        // Relies on insert returning a URI whose last path segment is the new row's id, which then
        // links the image and field rows to this event.
        int localId = Integer.valueOf(context.getContentResolver().insert(ProviderEvent.CONTENT_URI, event.getContentValues()).getLastPathSegment());

        // Image rows are written only for a non-negative id and a non-empty image list, one row
        // per path, each pointing at the new event.
        if(localId > -1 && event.getImages().size() > 0) {
            ContentValues[] imageCV = new ContentValues[event.getImages().size()];
            for(int i = 0; i < imageCV.length; i++) {
                imageCV[i] = new ContentValues(2);
                imageCV[i].put("event_id", localId);
                imageCV[i].put("image_path", event.getImages().get(i));
            }

            context.getContentResolver().bulkInsert(ProviderEventImages.CONTENT_URI, imageCV);
        }

        if(localId > -1 && event.getExtraFields().size() > 0) {
            SparseArray<ModelExtendedField> fieldList = event.getExtraFields();
            ContentValues[] fieldsCV = new ContentValues[fieldList.size()];

            for(int i = 0; i < fieldList.size(); i++) {
                // Each field's own ContentValues is extended with event_id, so every field row
                // points at the new event.
                fieldsCV[i] = fieldList.valueAt(i).getContentValues();
                fieldsCV[i].put("event_id", localId);
            }

            context.getContentResolver().bulkInsert(ProviderEventFields.CONTENT_URI, fieldsCV);
        }
    }

    /**
     * Get all events that need to be uploaded to backend.
     * @return List of ModelExtendedEvents
     */
    public List<ModelExtendedEvent> getEventsToSave() {
        // Keyed by local event id so that image and field rows, which carry event_id, can be
        // attached in later passes.
        Map<Integer, ModelExtendedEvent> eventMap = new HashMap<>();

        // Read main events (basic data)
        Cursor cursor = context.getContentResolver().query(ProviderEvent.CONTENT_URI, ProviderEvent.available, null, null, null);

        // A null cursor yields an empty list instead of failing.
        if(cursor == null)
            return new ArrayList<>(eventMap.values());

        int localIdIndex = cursor.getColumnIndex("_id");
        int checkpointIndex = cursor.getColumnIndex("checkpoint_id");
        int scanDateIndex = cursor.getColumnIndex("scan_date");
        int tourIndex = cursor.getColumnIndex("tour_id");
        int occTypeIndex = cursor.getColumnIndex("occ_type");
        int descIndex = cursor.getColumnIndex("description");
        int jobIndex = cursor.getColumnIndex("job_id");
        int layoutIndex = cursor.getColumnIndex("layout_id");
        int tourSortIndex = cursor.getColumnIndex("checkpoint_tour_sort");

        while(cursor.moveToNext()) {
            ModelExtendedEvent event = new ModelExtendedEvent(
                    cursor.getInt(layoutIndex),
                    cursor.getInt(jobIndex),
                    new Date(cursor.getLong(scanDateIndex))
            );

            event.setLocalId(cursor.getInt(localIdIndex));
            event.setBasicInfo(
                    cursor.getInt(occTypeIndex),
                    cursor.getString(descIndex)
            );

            // The optional columns are set only when not NULL, so the model keeps its own defaults
            // for missing tour, checkpoint or sort values.
            if(!cursor.isNull(tourIndex))
                event.setTourId(cursor.getInt(tourIndex));

            if(!cursor.isNull(checkpointIndex))
                event.setCheckpointId(cursor.getInt(checkpointIndex));

            if(!cursor.isNull(tourSortIndex))
                event.setCheckpointTourSort(cursor.getInt(tourSortIndex));

            eventMap.put(event.getLocalId(), event);
        }
        cursor.close();

        // With no events there is nothing to attach images or fields to, so the remaining two
        // queries are skipped.
        if(eventMap.size() == 0)
            return new ArrayList<>(eventMap.values());

        // Read all images associated with the events
        String[] imageProjection = new String[] {
                "event_id",
                "image_path"
        };
        // Every image row is read without a filter; rows whose event_id is not in the map are
        // ignored below.
        cursor = context.getContentResolver().query(ProviderEventImages.CONTENT_URI, imageProjection, null, null, null);

        if(cursor == null)
            return new ArrayList<>(eventMap.values());

        while(cursor.moveToNext()) {
            int eventId = cursor.getInt(0);

            if(eventMap.containsKey(eventId))
                eventMap.get(eventId).addImage(cursor.getString(1));
        }
        cursor.close();

        // Read all extra fields from database and create appropriate extra fields
        cursor = context.getContentResolver().query(ProviderEventFields.CONTENT_URI, ProviderEventFields.available, null, null, "event_id");

        // If the field cursor is null, the events are returned with their images but without extra
        // fields.
        if(cursor == null)
            return new ArrayList<>(eventMap.values());

        int eventIdIndex = cursor.getColumnIndex("event_id");
        int valueIndex = cursor.getColumnIndex("value");
        int typeIndex = cursor.getColumnIndex("type");
        int fieldIdIndex = cursor.getColumnIndex("field_id");

        while(cursor.moveToNext()) {
            ModelExtendedEvent event = eventMap.get(cursor.getInt(eventIdIndex));

            // Field rows belonging to events that were not loaded are skipped.
            if(event == null)
                continue;

            // Values are stored as text and parsed according to the type code: Int with
            // Integer.valueOf, Decimal with Double.valueOf, Bit with Boolean.valueOf (true only
            // for "true", ignoring case) and DateTime as epoch milliseconds, so "1500" becomes
            // Date(1500).
            ModelLayoutField.Type type = ModelLayoutField.Type.fromCode(cursor.getInt(typeIndex));
            int fieldId = cursor.getInt(fieldIdIndex);
            String value = cursor.getString(valueIndex);

            switch(type) {
                case Int:
                    event.addExtraField(ModelExtendedField.getIntField(fieldId, Integer.valueOf(value)));
                    break;
                case Decimal:
                    event.addExtraField(ModelExtendedField.getDecimalField(fieldId, Double.valueOf(value)));
                    break;
                case Bit:
                    event.addExtraField(ModelExtendedField.getBitField(fieldId, Boolean.valueOf(value)));
                    break;
                case StringShort:
                case StringLong:
                case StringMax:
                    // A text field rejected by getTextField is logged and left off the event;
                    // parse errors in the other cases are not caught here.
                    try {
                        event.addExtraField(ModelExtendedField.getTextField(fieldId, type, value));
                    } catch (ModelExtendedField.IncorrectTypeException e) {
                        e.printStackTrace();
                    }
                    break;
                case DateTime:
                    event.addExtraField(ModelExtendedField.getDateField(fieldId, new Date(Long.parseLong(value))));
                    break;
            }
        }
        cursor.close();

        return new ArrayList<>(eventMap.values());
    }

    /**
     * Delete a saved event with all its data from database.
     * @param localEventId Event to remove from database.
     */
    public void removeSavedEvent(int localEventId) {
        // The same local event id is appended to all three URIs; how the field and image providers
        // match that id to their rows is decided by those providers.
        context.getContentResolver().delete(ContentUris.withAppendedId(ProviderEvent.CONTENT_URI, localEventId), null, null);
        context.getContentResolver().delete(ContentUris.withAppendedId(ProviderEventFields.CONTENT_URI, localEventId), null, null);
        context.getContentResolver().delete(ContentUris.withAppendedId(ProviderEventImages.CONTENT_URI, localEventId), null, null);
    }

    /**
     * Remove all occasions of the given tour that have not been stored yet.
     * @param tourId TourID to search for and remove.
     */
    public void removeUnsavedOccasionsFromTour(int tourId) {
        // Only rows of this tour with is_stored 0 are removed, while occasions already stored
        // stay.
        context.getContentResolver().delete(ProviderOccasion.CONTENT_URI,
                "tour_id=" + tourId + " AND is_stored= 0",
                null);
    }
}
