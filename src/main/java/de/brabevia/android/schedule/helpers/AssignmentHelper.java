package de.brabevia.android.schedule.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.brabevia.android.database.DatabaseHelper;
import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;
import de.brabevia.android.schedule.database.ProviderJop;
import de.brabevia.android.schedule.database.TableAssignment;
import de.brabevia.android.schedule.database.TableAssignmentBreak;
import de.brabevia.android.schedule.database.TableJop;
import de.brabevia.android.util.DateHelper;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AssignmentHelper {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. setUserLeft compares the start/end difference
     * against this value.
     */
    public static final long DAY_MILLIS = 86400000L;



    /**
     * Thrown by canConfirmDate when the difference exceeds MAX_MINUTE_DIFFERENCE minutes.
     */
    public static class TimeDifferenceException extends Exception {
        public TimeDifferenceException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown by getAssignment(String, Calendar) when more than one assignment matches the scan.
     */
    public static class MultipleAssignmentException extends Exception {
        public MultipleAssignmentException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown by getAssignment(String, Calendar) when no assignment matches the scan.
     */
    public static class NoAssignmentException extends Exception {
        public NoAssignmentException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**Maximum amount of time for user input, after which no confirming is allowed anymore*/
    public static final int MAX_MINUTE_DIFFERENCE = 30;

    private Context context;

    /**String that holds a where clause that should only match assignments, which can be modified, like status end date*/
    private static final String WHERE_CAN_BE_MODIFIED = TableAssignment.COLUMN_CAN_BE_MODIFIED + "=1";
    
    /**
     * Holds only the columns getSimpleAssignment reads back, plus _id.
     */
    private static final String[] SIMPLE_ASSIGNMENT_PROJECTION = {TableAssignment.COLUMN_ID, TableAssignment.COLUMN_CAN_BE_MODIFIED, 
    	TableAssignment.COLUMN_START_CONFIRM, TableAssignment.COLUMN_END_CONFIRM, TableAssignment.COLUMN_START_HOUR, TableAssignment.COLUMN_END_HOUR};

    public AssignmentHelper(Context cxt) {
        this.context = cxt;
    }

    /**
     * Sets the assignment start date, so that this gets transmitted to the server on the next sync.
     * Also sets the Assignment need-update column to true
     * @param assignmentId
     * @param date
     * @return true on success, false otherwise.
     */
    public boolean setUserArrived(int assignmentId, Date date) {
        ContentValues cv = new ContentValues(2);
        // ContentValues stores the Boolean, and it reaches SQLite as 1, which the need_update!=0
        // queries treat as pending.
        cv.put(TableAssignment.COLUMN_NEED_UPDATE, true);
        // date must not be null, because getTime() is called on it directly.
        cv.put(TableAssignment.COLUMN_START_CONFIRM, date.getTime());
        // The id URI is combined with a can_be_modified=1 selection. A result of 0 means no
        // modifiable row with this id was updated.
        int updated = context.getContentResolver().update(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentId)), cv, WHERE_CAN_BE_MODIFIED, null);
        return updated > 0;
    }

    /**
     * This is the standard setUserLeft function, which is used in norm cases where a user sets his "departure" date
     *
     * @param assignmentId The id of the assignment.
     * @param date The date that should be used for the departure date.
     *
     * @return True if the data has been successfully updated, false if not.
     */
    public boolean setUserLeft(int assignmentId, Date date) {
        return setUserLeft(assignmentId, date, false);
    }

    /**
     * Sets the time at which the user left/ended his duty. This is saved in the database, so that this gets transmitted
     * to the server on the next possibility. Nothing is set if the assignment can not be modified or has no confirmed
     * start date. If the given date lies before the confirmed start date, it is moved forward by one or two days.
     *
     * @param assignmentId the id of the assignment. This needs to be in database
     * @param date Timestamp for end
     *
     * @param checkStartDate Determines if we should check/compare to the assignments start date. If the end date is
     *            more than one day after the start date, nothing is set
     *
     * @return true if data has been updated, false if not.
     */
    private boolean setUserLeft(int assignmentId, Date date, boolean checkStartDate) {
        boolean res = false;
        // getSimpleAssignment returns null for an unknown id, so the id has to exist, or the next
        // line throws NullPointerException.
        final ModelScheduleAssignment assignmentCheck = getSimpleAssignment(assignmentId);
        if (assignmentCheck.canBeModified() && assignmentCheck.getConfirmedStartDate() != null) {
            // diff is positive when the given end lies before the confirmed start. For example,
            // start 22:00 and end 06:00 on the same day give diff = 16 h.
            long diff = assignmentCheck.getConfirmedStartDate().getTime() - date.getTime();
            // This rejects ends more than a day after the start. For example, start Mon 08:00 and
            // end Tue 09:00 give diff = -25 h, so nothing is written.
            if (checkStartDate && diff + DAY_MILLIS < 0) {
                return res;
            }
            //Start date is more than one day after the end date, move end date two days forward
            if (diff > DAY_MILLIS) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar.add on DAY_OF_YEAR keeps the wall-clock time across daylight-saving
                // changes, so the shift is two calendar days, not always exactly 48 h.
                cal.add(Calendar.DAY_OF_YEAR, 2);
                date = cal.getTime();
            } else if (diff > 0) {
                //End date is before start date, assume it ended one day after
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // For example, start 22:00 and end 06:00 on the same day give diff = 16 h, so the
                // end becomes 06:00 the next day.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                date = cal.getTime();
            }
            
            ContentValues cv = new ContentValues(2);
            cv.put(TableAssignment.COLUMN_NEED_UPDATE, true);
            // The stored end is the shifted date, not the caller's original value.
            cv.put(TableAssignment.COLUMN_END_CONFIRM, date.getTime());
            int updated = context.getContentResolver().update(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentId)), cv, WHERE_CAN_BE_MODIFIED, null);
            res = updated > 0;
        }
        return res;
    }

    /**
     * Sets the user times to null. Returns true if any of the provided assignment was change successfully
     *
     * @param assignmentId the assignment id of the assignment that the user times should be changed
     * @param start a boolean specifying if the arrival date (true) or the departure date (false) should be removed
     */
    public boolean removeUserDate(int assignmentId, boolean start) {
        boolean res = true;
        ContentValues cv = new ContentValues(2);
        cv.put(TableAssignment.COLUMN_NEED_UPDATE, true);
        if (start) {
            // Writing SQL NULL makes the date count as unset again: setNewStartDate's "IS NULL"
            // filter and the isNull checks when loading both see it that way.
            cv.putNull(TableAssignment.COLUMN_START_CONFIRM);
        } else {
            cv.putNull(TableAssignment.COLUMN_END_CONFIRM);
        }
        // The call is limited to modifiable rows. need_update is set in the same write, so the
        // clearing is also sent on the next sync.
        int updated = context.getContentResolver().update(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentId)), cv, WHERE_CAN_BE_MODIFIED, null);
        res = updated > 0;
        return res;
    }

    /**
     * This checks if the date, that is given as parameter can be confirmed to the assignment date.
     * <br/> I.e. this checks if the specified assignment is in a good range of the current date, so that it is possible
     * to set the start or end date.
     * <br/> If the user time of given assignment is not null, this returns false.
     * <br/> Only after this returns true, setUserArrived or setUserLeft should be called.
     *
     * @param assignmentDate The actual assignment start or end date
     * @param userDate The date, that the user times holds
     * @param currentDate The date that should be confirmed
     *
     * @return True if date can be set. False if not
     *
     * @throws TimeDifferenceException if the difference between the dates is bigger than {@link #MAX_MINUTE_DIFFERENCE} minutes
     */
    public boolean canConfirmDate(Date assignmentDate, Date userDate, Date currentDate) throws AssignmentHelper.TimeDifferenceException {
        // An already confirmed date returns false before any time check, so it can never be
        // overwritten through this path.
        if (userDate != null)
            return false;
        long min = DateHelper.getDateDiff(assignmentDate, currentDate, TimeUnit.MINUTES);
        //Is minutes difference bigger than max ?
        if (min > MAX_MINUTE_DIFFERENCE) {
            throw new AssignmentHelper.TimeDifferenceException("Max time difference exceed");
        }
        return true;
    }







    /**
     * Loads the assignment details from the DB, together with its worker and jop. <br/>
     * <br/>
     * Also make sure that we are not in the UI thread, because this could take some time.
     *
     * @param assignmentId The id of the assignment you wish to load.
     *
     * @return a valid ModelScheduleAssignment, or null if something went wrong.
     */
    public ModelScheduleAssignment getAssignment(int assignmentId) {
        ModelScheduleAssignment assignment = null;
        // Reads the assignment row first; the worker and jop are then loaded by the ids stored in
        // it.
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentId)), ProviderAssignment.available, null, null, null);
        if (cursor.moveToFirst()) {
            int userColumnId = cursor.getColumnIndex(TableAssignment.COLUMN_USER_ID);
            int jopColumnId = cursor.getColumnIndex(TableAssignment.COLUMN_JOP_ID);
            int startHourId = cursor.getColumnIndex(TableAssignment.COLUMN_START_HOUR);
            int startConfirmId = cursor.getColumnIndex(TableAssignment.COLUMN_START_CONFIRM);
            int endHourId = cursor.getColumnIndex(TableAssignment.COLUMN_END_HOUR);
            int endConfirmId = cursor.getColumnIndex(TableAssignment.COLUMN_END_CONFIRM);
            int canBeModifiedId = cursor.getColumnIndex(TableAssignment.COLUMN_CAN_BE_MODIFIED);

            // user_id and jop_id are declared NOT NULL, so these reads always have a value.
            int userId = cursor.getInt(userColumnId);
            int jopId = cursor.getInt(jopColumnId);
            //Build worker Model by directly making a query to workers
            Cursor workerCursor = context.getContentResolver().query(Uri.withAppendedPath(ProviderWorker.CONTENT_URI, String.valueOf(userId)), ProviderWorker.available, null, null, null);
            ModelWorker worker = null;
            if (workerCursor.moveToFirst()) {
                int nameId = workerCursor.getColumnIndex("name");
                int firstNameId = workerCursor.getColumnIndex("first_name");
                int identificationId = workerCursor.getColumnIndex("identification");
                int numberId = workerCursor.getColumnIndex("number");
                int hasImageId = workerCursor.getColumnIndex("has_image");


                worker = new ModelWorker(userId, workerCursor.getString(numberId), workerCursor.getString(nameId),
                        workerCursor.getString(firstNameId), workerCursor.getString(identificationId), workerCursor.getInt(hasImageId) == 1);

                workerCursor.close();
            } else {
                // A missing worker makes the whole result null. Both cursors are closed before
                // returning.
                cursor.close();
                workerCursor.close();
                return null; //incomplete res
            }
            //Build jop model
            Cursor jopCursor = context.getContentResolver().query(Uri.withAppendedPath(ProviderJop.CONTENT_URI, String.valueOf(jopId)), ProviderJop.available, null, null, null);
            ModelJop jop = null;
            if (jopCursor.moveToFirst()) {
                int jopNameId = jopCursor.getColumnIndex(TableJop.COLUMN_NAME);
                int icodeId = jopCursor.getColumnIndex(TableJop.COLUMN_ICODE);
                int jobNameId = jopCursor.getColumnIndex(TableJop.COLUMN_JOB_NAME);
                jop = new ModelJop(jopId, jopCursor.getString(jopNameId), jopCursor.getString(icodeId), jopCursor.getString(jobNameId));
                jopCursor.close();
            } else {
                // A missing jop also returns null. The worker cursor was already closed in the
                // branch above.
                cursor.close();
                workerCursor.close();
                jopCursor.close();
                return null; //incomplete res
            }
            // can_be_modified defaults to 1 in the table, so rows inserted without it load as
            // modifiable.
            boolean canBeModified = cursor.getInt(canBeModifiedId) == 1;
            
            assignment = new ModelScheduleAssignment(assignmentId, jop, worker, new Date(cursor.getLong(startHourId)), new Date(cursor.getLong(endHourId)), canBeModified);
            // Confirmed dates are set only when the column is non-NULL, so unconfirmed times stay
            // null on the model.
            if (!cursor.isNull(startConfirmId))
                assignment.setConfirmedStartDate(new Date(cursor.getLong(startConfirmId)));
            if (!cursor.isNull(endConfirmId))
                assignment.setConfirmedEndDate(new Date(cursor.getLong(endConfirmId)));
        }
        cursor.close();
        return assignment;
    }

    /**
     * Returns simple assignment, without any model jop and model worker set
     * @param assignmentId
     * @return the assignment, or null if it was not found
     */
    private ModelScheduleAssignment getSimpleAssignment(int assignmentId) {
        ModelScheduleAssignment assignment = null;
        // This reads the assignment table only, with no worker or jop lookup, so it is cheaper
        // than getAssignment(int).
        final Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentId)), SIMPLE_ASSIGNMENT_PROJECTION, null, null, null);
        if (cursor.moveToFirst()) {
        	int startHourId = cursor.getColumnIndex(TableAssignment.COLUMN_START_HOUR);
            int startConfirmId = cursor.getColumnIndex(TableAssignment.COLUMN_START_CONFIRM);
            int endHourId = cursor.getColumnIndex(TableAssignment.COLUMN_END_HOUR);
            int endConfirmId = cursor.getColumnIndex(TableAssignment.COLUMN_END_CONFIRM);
            int canBeModifiedId = cursor.getColumnIndex(TableAssignment.COLUMN_CAN_BE_MODIFIED);
            boolean canBeModified = cursor.getInt(canBeModifiedId) == 1;
            assignment = new ModelScheduleAssignment(assignmentId, null, null, new Date(cursor.getLong(startHourId)), new Date(cursor.getLong(endHourId)), canBeModified);
            if (!cursor.isNull(startConfirmId))
            	assignment.setConfirmedStartDate(new Date(cursor.getLong(startConfirmId)));
            if (!cursor.isNull(endConfirmId))
            	assignment.setConfirmedEndDate(new Date(cursor.getLong(endConfirmId)));
        }
        cursor.close();
        return assignment;
    }

    /**
     * Change the assigned worker for assignment with it's ID to the new assigned worker with it's ID. This assignment is
     * set to need_update=true
     *
     * @param assignmentId
     * @param workerId
     * @return true if the assignment was updated
     */
    public boolean changeAssignedUser(int assignmentId, int workerId) {
        ContentValues cv = new ContentValues(2);
        cv.put(TableAssignment.COLUMN_NEED_UPDATE, true);
        cv.put(TableAssignment.COLUMN_USER_ID, workerId);
        // Unlike the date setters, no can_be_modified selection is passed, so reassignment applies
        // regardless of that flag.
        int updated = context.getContentResolver().update(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentId)), cv, null, null);
        return updated > 0;
    }

    /**
     * Set the start date of all given assignments. The date only gets set to assignments, which end date is null (i.e.
     * user has not yet left duty), and which can be modified.
     *
     * @param assignmentIds Assignment ids, that the date should be set to.
     *
     * @param date start date
     *
     * @return the number of changed assignments.
     */
    public int setNewStartDate(int[] assignmentIds, Date date) {

        // There is one placeholder per id. Rows that already have an end or that cannot be
        // modified are skipped and not counted.
        final String where = TableAssignment.COLUMN_ID
                + " IN(" + DatabaseHelper.makePlaceholders(assignmentIds.length) + ")"
                + " AND " + TableAssignment.COLUMN_END_CONFIRM + " IS NULL" + " AND " + WHERE_CAN_BE_MODIFIED;
        // The ids are bound as text. SQLite applies _id's integer affinity to them, so "5" matches
        // _id 5.
        String[] whereArr = new String[assignmentIds.length];
        for (int i = 0; i < assignmentIds.length; i++) {
            whereArr[i] = String.valueOf(assignmentIds[i]);
        }
        ZLog.e("setNewStartDate where: " + where + " , whereArgs: " + whereArr.toString());
        ContentValues cv = new ContentValues(2);
        cv.put(TableAssignment.COLUMN_NEED_UPDATE, true);
        cv.put(TableAssignment.COLUMN_START_CONFIRM, date.getTime());
        // The update goes to the directory URI, so the selection alone decides which rows change.
        // The return value is the row count.
        int updatedId = context.getContentResolver().update(ProviderAssignment.CONTENT_URI, cv, where, whereArr);

        return updatedId;
    }

    /**
     * Set the end date of all given assignments.
     *
     * @param assignmentIds Assignment ids, that the date should be set to.
     *
     * @param date end date
     *
     * @return the number of changed assignments.
     */
    public int setNewEndDate(int[] assignmentIds, Date date) {
        int updated = 0;
        for (int id : assignmentIds) {
            // Each id goes through the full setUserLeft checks with the start-date check on. Ids
            // without a confirmed start, or ending over a day after it, are not counted.
            boolean up = setUserLeft(id, date, true);
            if (up)
                updated++;
        }

        return updated;
    }

    /**
     * Checks if in the assignment data table are any assignments, that need to be send to the server
     */
    public boolean hasUnsavedAssignments() {
        // need_update is checked as !=0 here and in getUnsavedAssignments, so any non-zero value
        // counts as pending.
        Cursor c = context.getContentResolver().query(ProviderAssignment.CONTENT_URI_UPDATE, new String[]{TableAssignment.COLUMN_ID}, TableAssignment.COLUMN_NEED_UPDATE + "!=0", null, null);
        boolean vals = c.moveToFirst();
        c.close();
        return vals;
    }

    /**
     * Checks if in the assignment break table are any assignments, that need to be send to the server
     */
    public boolean hasUnsavedBreaks() {
        // is_saved defaults to 1, so only rows explicitly set to another value are reported.
        Cursor c = context.getContentResolver().query(ProviderAssignmentBreak.CONTENT_URI, new String[]{TableAssignmentBreak.COLUMN_ID}, TableAssignmentBreak.COLUMN_IS_SAVED + "!=1", null, null);
        boolean vals = c.moveToFirst();
        c.close();
        return vals;
    }

    /**
     * Fetches all unsaved assignments from the Database, that should be send to the cloud. I.e all assignments that
     * have the needsUpdate flag set. If you want to mark as send, call {@link #markAllAssignmentsAsSaved(long)}, make
     * sure that you pass the latest modification date, because on return of the data it may have been changed for some
     * assignments!
     *
     * @return List of model assignments
     */
    public List<ModelScheduleAssignment> getUnsavedAssignments() {
        final String[] mProjection = {
                TableAssignment.COLUMN_ID,
                TableAssignment.COLUMN_JOP_ID,
                TableAssignment.COLUMN_USER_ID,
                TableAssignment.COLUMN_START_HOUR,
                TableAssignment.COLUMN_END_HOUR,
                TableAssignment.COLUMN_START_CONFIRM,
                TableAssignment.COLUMN_END_CONFIRM
        };
        Cursor cursor = context.getContentResolver().query(ProviderAssignment.CONTENT_URI_UPDATE, mProjection, TableAssignment.COLUMN_NEED_UPDATE + "!=0", null, null);
        List<ModelScheduleAssignment> unsaved = new ArrayList<ModelScheduleAssignment>();

        while (cursor.moveToNext()) {
            // The column indexes are the same for every row; they are looked up from the
            // projection by name.
            int idId = cursor.getColumnIndex(TableAssignment.COLUMN_ID);
            int userId = cursor.getColumnIndex(TableAssignment.COLUMN_USER_ID);
            int jopId = cursor.getColumnIndex(TableAssignment.COLUMN_JOP_ID);
            int startDate = cursor.getColumnIndex(TableAssignment.COLUMN_START_HOUR);
            int startAssigned = cursor.getColumnIndex(TableAssignment.COLUMN_START_CONFIRM);
            int endDate = cursor.getColumnIndex(TableAssignment.COLUMN_END_HOUR);
            int endAssigned = cursor.getColumnIndex(TableAssignment.COLUMN_END_CONFIRM);

            int uId = cursor.getInt(userId);
            int jId = cursor.getInt(jopId);
            //Only the ids of worker and jop are needed here, the other fields stay null
            ModelWorker user = new ModelWorker(uId, null, null, null, null, false);
            ModelJop jop = new ModelJop(jId, null, null, null);
            // can_be_modified is not read here, and the model always receives true.
            ModelScheduleAssignment assignment = new ModelScheduleAssignment(cursor.getInt(idId), jop, user, new Date(cursor.getLong(startDate)), new Date(cursor.getLong(endDate)), true);
            if (!cursor.isNull(startAssigned))
                assignment.setConfirmedStartDate(new Date(cursor.getLong(startAssigned)));
            if (!cursor.isNull(endAssigned))
                assignment.setConfirmedEndDate(new Date(cursor.getLong(endAssigned)));
            unsaved.add(assignment);
        }
        cursor.close();
        return unsaved;
    }

    /**
     * Get all assignment breaks that needs to be saved, i.e. those that are marked as <code>not saved</code>
     * in the local database.
     *
     * @return list of models
     */
    public List<ModelScheduleAssignmentBreak> getUnsavedBreaks() {
        List<ModelScheduleAssignmentBreak> rows = new ArrayList<ModelScheduleAssignmentBreak>();
        final String[] projection = {
                TableAssignmentBreak.COLUMN_ID, TableAssignmentBreak.COLUMN_ACTUAL_BEGIN,
                TableAssignmentBreak.COLUMN_ACTUAL_END, TableAssignmentBreak.COLUMN_LOCAL_ID,
                TableAssignmentBreak.COLUMN_TMS
        };
        Cursor cursor = context.getContentResolver().query(ProviderAssignmentBreak.CONTENT_URI, projection, TableAssignmentBreak.COLUMN_IS_SAVED + "=0", null, null);
        // A null cursor yields an empty list instead of an exception.
        while (cursor != null && cursor.moveToNext()) {
            // The numeric indexes follow the projection order: 0 remote_id, 1 actualBegin, 2
            // actualEnd, 3 _id, 4 tms. Reordering the projection means changing these indexes too.
            ModelScheduleAssignmentBreak row = new ModelScheduleAssignmentBreak(cursor.getInt(3), //local id for this assignment break
                    cursor.getInt(0), //id on the server
                    cursor.getInt(4), //tms
                    cursor.isNull(1) ? null : new Date(cursor.getLong(1)),
                    cursor.isNull(2) ? null : new Date(cursor.getLong(2))
            );
            rows.add(row);
        }
        if (cursor != null)
            cursor.close();
        return rows;
    }

    /**
     * Marks all entries of the Assignment table, that were modified not later than the given date, as saved.
     *
     */
    public void markAllAssignmentsAsSaved(long lastModification) {
        ContentValues cv = new ContentValues(1);
        cv.put(TableAssignment.COLUMN_NEED_UPDATE, false);
        // Only rows modified at or before lastModification are cleared, so edits made after the
        // upload snapshot stay pending. Rows with NULL modified_on never match, because a
        // comparison with NULL is not true.
        context.getContentResolver().update(ProviderAssignment.CONTENT_URI, cv, TableAssignment.COLUMN_NEED_UPDATE + "!=0 AND " + TableAssignment.COLUMN_MODIFICATION_DATE + "<=" + lastModification, null);
    }

    /**
     * Marks the given entries of the AssignmentBreak table as saved.
     *
     */
    public void markAllBreaksAsSaved(List<ModelScheduleAssignmentBreak> breaks) {
        ContentValues cv = new ContentValues(1);
        cv.put(TableAssignmentBreak.COLUMN_IS_SAVED, true);
        // Only the uploaded rows, and each only while it still holds the uploaded end: a break
        // begun or ended after getUnsavedBreaks ran stays unsaved for the next save.
        for (ModelScheduleAssignmentBreak b : breaks) {
            String end = b.getActualEnd() == null ? null : String.valueOf(b.getActualEnd().getTime());
            context.getContentResolver().update(ProviderAssignmentBreak.CONTENT_URI, cv,
                    TableAssignmentBreak.COLUMN_LOCAL_ID + "=? AND " + TableAssignmentBreak.COLUMN_ACTUAL_END + (end == null ? " IS NULL" : "=?"),
                    end == null ? new String[]{String.valueOf(b.getLocalId())} : new String[]{String.valueOf(b.getLocalId()), end});
        }
    }

    /**
     * This gets the assignment from the database, but assumes that we have scanned the worker with the given
     * identification at the given date.
     * <p/>
     * The assignment is not loaded from the server, let's assume all assignment are in our database so that apps work
     * offline also.
     *
     * @return assignment
     */
    public ModelScheduleAssignment getAssignment(String identification, final Calendar date) throws MultipleAssignmentException, NoAssignmentException {
        //Match assignments that started before date+30minutes and end after date-30minutes
        Calendar now = Calendar.getInstance();
        // For example, a scan at 10:00 matches assignments starting before 10:30 and ending after
        // 09:30.
        now.setTime(date.getTime());
        now.add(Calendar.MINUTE, 30);
        Calendar before = Calendar.getInstance();
        before.setTime(date.getTime());
        before.add(Calendar.MINUTE, -30);
        // LIKE with % on both sides is a substring match, so "12" also matches "3123". In SQLite
        // it ignores ASCII case, and % or _ inside the identification act as wildcards.
        final String where = "identification LIKE?"
                + " AND " + TableAssignment.COLUMN_START_HOUR + "<?"
                + " AND " + TableAssignment.COLUMN_END_HOUR + ">?";
        String[] whereArgs = new String[]{"%" + identification + "%", String.valueOf(now.getTimeInMillis()), String.valueOf(before.getTimeInMillis())};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = contentResolver.query(
                ProviderAssignment.CONTENT_URI,
                new String[]{TableAssignment.COLUMN_ID},
                where,
                whereArgs,
                null);
        ModelScheduleAssignment assignment = null;
        try {
            // Exactly one match is required: a second row throws MultipleAssignmentException, and
            // no row throws NoAssignmentException.
            if (query.moveToFirst()) {
                //ok
                if (query.moveToNext()) {
                    throw new MultipleAssignmentException("Multiple assignments found");
                } else {
                    // Probing for a second row moved the cursor, so it is rewound before reading
                    // the id.
                    query.moveToFirst(); //return read position to first
                    //Now get whole assignment from database
                    assignment = getAssignment(query.getInt(0));
                }
            } else {
                throw new NoAssignmentException("Could not find assignment");
            }
        } finally {
            // Runs on both exceptions as well as on success, so the cursor is always closed.
            query.close();
        }

        // This can still be null when getAssignment(int) finds no worker or jop for the matched
        // row.
        return assignment;
    }

}
