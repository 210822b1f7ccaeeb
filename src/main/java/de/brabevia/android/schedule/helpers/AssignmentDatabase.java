/*
 * Reads and writes work assignments and their breaks through the Android content resolver, using
 * the URIs and column list from ProviderAssignment and ProviderAssignmentBreak. Confirmation
 * writes set need_update together with a start_confirm or end_confirm timestamp, and touch only
 * rows whose can_be_modified flag is 1. Query methods filter rows by a LIKE match on the
 * identification column and by millisecond timestamps in start_hour and end_hour. The results then
 * go back as an open cursor, are copied into model objects, or are reduced to the _id of the first
 * row of a sorted result. Methods that return a Cursor leave closing it to the caller, and every
 * other method closes its cursor before returning.
 */
package de.brabevia.android.schedule.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps no state besides the context, so each call runs its own resolver query, insert or update,
 * and nothing is cached between calls.
 */
public class AssignmentDatabase {

    /**
     * Selection fragment shared by the two confirmation updates and the four too-early/too-late
     * lookups, so those methods neither change nor find a row whose can_be_modified is anything
     * other than 1.
     */
    private static final String WHERE_CAN_BE_MODIFIED = "can_be_modified=1";

    /**
     * Used only to reach the content resolver, and held for the object's whole life.
     */
    private Context mContext;

    /**
     * Only stores the context; the provider is first touched by the first query or update.
     */
    public AssignmentDatabase(Context context) {
        mContext = context;
        ZLog.i("Database initialized");
    }

    /**
     * Update a given assignment in the database using the PROVIDER interface.
     * Marks the assignment for synchronisation and stores the confirmed start.
     *
     * @param assignmentID The unique identifier of the assignment.
     * @param actualStart  The actual begin of the work.
     * @return boolean indicating success or failure
     */
    public boolean setUserArrived(int assignmentID, Date actualStart) {
        ZLog.i("setUserArrived for assignment ID=" + assignmentID + ", date=" + actualStart);
        int affectedRows;

        // Write start confirmation in database
        ContentValues assignmentValues = new ContentValues(2);
        // need_update marks the row as changed locally, and it is written in the same update call
        // as the confirmation timestamp.
        assignmentValues.put("need_update", true);
        // The timestamp is stored as epoch milliseconds from Date.getTime(), and a null
        // actualStart throws NullPointerException here before any database work.
        assignmentValues.put("start_confirm", actualStart.getTime());
        ZLog.d("Setting START_CONFIRM=" + actualStart + " for assignment ID=" + assignmentID);

        // The row is addressed by appending the ID to the content URI, and the WHERE clause adds
        // can_be_modified=1, so an ID with no row and a locked row both give 0 affected rows.
        affectedRows = mContext.getContentResolver()
                               .update(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI,
                                                            String.valueOf(assignmentID)),
                                       assignmentValues,
                                       WHERE_CAN_BE_MODIFIED,
                                       null);
        if (affectedRows != 1) {
            ZLog.e("setUserArrived failed for assignmentId=" + assignmentID + ", affectedRows=" + affectedRows);
        }
        // Success means exactly one changed row; for example, ID 17 with can_be_modified=0 updates
        // nothing and the method returns false.
        boolean success = affectedRows == 1;
        ZLog.i("setUserArrived for assignment ID=" + assignmentID +
                (success ? " SUCCESSFUL" : " FAILED - affected rows: " + affectedRows));
        return success;
    }

    /**
     * Mirrors setUserArrived but writes end_confirm, and it does not check start_confirm, so an
     * end can be stored for an assignment whose start was never confirmed.
     */
    public boolean setUserLeft(int assignmentID, Date actualEnd) {
        ZLog.i("setUserLeft for assignment ID=" + assignmentID + ", date=" + actualEnd);
        int affectedRows;

        // Write end confirmation in database
        ContentValues assignmentValues = new ContentValues(2);
        assignmentValues.put("need_update", true);
        // Stored as epoch milliseconds; a null actualEnd throws NullPointerException before the
        // update runs.
        assignmentValues.put("end_confirm", actualEnd.getTime());
        ZLog.d("Setting END_CONFIRM=" + actualEnd + " for assignment ID=" + assignmentID);

        // Same ID-in-URI addressing and can_be_modified=1 guard as setUserArrived, so a missing or
        // locked row yields 0.
        affectedRows = mContext.getContentResolver()
                               .update(Uri.withAppendedPath(ProviderAssignment.CONTENT_URI,
                                                            String.valueOf(assignmentID)),
                                       assignmentValues,
                                       WHERE_CAN_BE_MODIFIED,
                                       null);
        if (affectedRows != 1) {
            ZLog.e("setUserLeft failed for assignmentId=" + assignmentID + ", affectedRows=" + affectedRows);
        }
        // Only a count of exactly one counts as success; 0 or more than one returns false.
        boolean success = affectedRows == 1;
        ZLog.i("setUserLeft for assignment ID=" + assignmentID +
                (success ? " SUCCESSFUL" : " FAILED - affected rows: " + affectedRows));
        return success;
    }

    /**
     * Create a database cursor with all ASSIGNMENTS in the given period for the given worker.
     *
     * @param userID The user ID selecting the assignments.
     * @param from   The start time of the interval.
     * @param to     The end time of the interval.
     * @return Cursor with all jobs for the selected user in the interval, ordered by start_hour.
     */
    public Cursor getUserInformationCursor(String userID, long from, long to) {
        ZLog.i("getUserInformationCursor for user=" + userID +
                ", fromBegin=" + new Date(from) + ", toEnd=" + new Date(to));

        // Both bounds are strict, so only assignments lying wholly inside the open interval match:
        // with from=08:00 and to=18:00, a row from 08:00 to 12:00 is left out because start_hour
        // must be greater than from. can_be_modified is not checked here.
        String selection = "start_hour> ? AND end_hour< ? AND identification LIKE ?";
        // The values are bound as strings in placeholder order: lower bound, upper bound, then the
        // wildcard pattern for the user.
        String[] selectionArguments = new String[]{String.valueOf(from), String.valueOf(to), buildIdentificationLike(userID)};

        ZLog.d("Query WHERE: " + selection + ", Args: " + String.join(", ", selectionArguments));

        // The cursor is returned open and the caller must close it; it may be null, in which case
        // the log reports 0 records.
        Cursor c = mContext.getContentResolver()
                           .query(ProviderAssignment.CONTENT_URI,
                                  ProviderAssignment.available,
                                  selection,
                                  selectionArguments,
                                  "start_hour");
        ZLog.i("getUserInformationCursor found " + (c != null ? c.getCount() : 0) + " records");
        return c;
    }

    /**
     * Create cursor with Assignments in the given time slice for user worker.
     *
     * @param userID    The selected employee user ID.
     * @param fromBegin The start date for the open begin time slot.
     * @param toBegin   The end date for the open begin time slot.
     * @param fromEnd   The start date for the open end time slot.
     * @param toEnd     The end date for the open end time slot.
     * @param bStart    Boolean - true if more recent assignment should be selected,
     *                  false if more recent for end confirmation should be searched.
     * @return A cursor with all assignments in the given time slot which need confirmation.
     */
    public Cursor getNotConfirmedAssignmentsCursor(String userID, long fromBegin, long toBegin, long fromEnd, long toEnd,
                                                   long notPlannedMargin, boolean bStart) {
        ZLog.i("=== getNotConfirmedAssignmentsCursor START ===");
        ZLog.i("userId=" + userID +
                ", bStart=" + bStart +
                ", fromBegin=" + fromBegin + " (" + new Date(fromBegin) + "), " +
                "toBegin=" + toBegin + " (" + new Date(toBegin) + "), " +
                "fromEnd=" + fromEnd + " (" + new Date(fromEnd) + "), " +
                "toEnd=" + toEnd + " (" + new Date(toEnd) + "), " +
                "notPlannedMargin=" + notPlannedMargin + " (" + new Date(notPlannedMargin) + ")");
        String selection;
        String[] selectionArguments;

        if (bStart) {
            // Planned rows match in two cases: the start is unconfirmed and start_hour lies
            // strictly between fromBegin and toBegin, or the start is confirmed, the end is not,
            // and end_hour lies strictly between fromEnd and toEnd. Unplanned rows match while
            // end_confirm is null and start_hour is after notPlannedMargin. AND binds tighter than
            // OR, so that last group needs no extra parentheses. For example, fromBegin=07:30 and
            // toBegin=08:30 pick up an unconfirmed 08:00 start.
            selection = "identification LIKE ? AND can_be_modified=1"
                    + " AND ((is_planned=1"
                    + " AND ((start_confirm IS NULL AND start_hour > ? AND start_hour < ?)"
                    + " OR (end_confirm IS NULL AND start_confirm IS NOT NULL AND end_hour > ? AND end_hour < ?)))"
                    + " OR is_planned=0 AND end_confirm IS NULL AND start_hour > ?)";
            // The order must follow the placeholders: identification pattern, the two begin
            // bounds, the two end bounds, then notPlannedMargin.
            selectionArguments = new String[]{
                    buildIdentificationLike(userID),
                    String.valueOf(fromBegin),
                    String.valueOf(toBegin),
                    String.valueOf(fromEnd),
                    String.valueOf(toEnd),
                    String.valueOf(notPlannedMargin)
            };
        } else {
            // Only planned rows still lacking end_confirm match, with start_hour before fromEnd
            // and end_hour strictly between fromEnd and toEnd. start_confirm is not tested, and
            // fromBegin, toBegin and notPlannedMargin take no part in this branch.
            selection = "identification LIKE ? AND can_be_modified=1"
                    + " AND ((is_planned=1 AND end_confirm IS NULL"
                    + " AND start_hour < ? AND end_hour > ? AND end_hour < ?))";
            // fromEnd fills two placeholders: once as the upper bound for start_hour and once as
            // the lower bound for end_hour. With fromEnd=15:30 and toEnd=16:30, a 07:00–16:00
            // shift matches.
            selectionArguments = new String[]{
                    buildIdentificationLike(userID),
                    String.valueOf(fromEnd),
                    String.valueOf(fromEnd),
                    String.valueOf(toEnd)
            };
        }
        ZLog.i("WHERE = " + selection);
        ZLog.i("ARGS  = " + Arrays.toString(selectionArguments));
        // Both branches sort by start_hour ascending, so callers see the earliest scheduled
        // assignment first.
        Cursor c = mContext.getContentResolver()
                           .query(ProviderAssignment.CONTENT_URI,
                                  ProviderAssignment.available,
                                  selection,
                                  selectionArguments,
                                  "start_hour");

        // A null cursor goes back to the caller as null, and getNotConfirmedAssignments treats
        // that as an empty result.
        if (c == null) {
            ZLog.e("Query failed \u2013 cursor is null");
            ZLog.i("=== getNotConfirmedAssignmentsCursor END(null) ===");
            return null;
        }

        ZLog.i("Rows returned: " + c.getCount());
        if (c.getCount() > 0) {
            // getColumnIndex returns -1 for a column not in the projection; only the job name is
            // guarded, and it is printed as "n/a" when absent.
            int idCol = c.getColumnIndex("_id");
            int startCol = c.getColumnIndex("start_hour");
            int endCol = c.getColumnIndex("end_hour");
            int startConfCol = c.getColumnIndex("start_confirm");
            int endConfCol = c.getColumnIndex("end_confirm");
            int plannedCol = c.getColumnIndex("is_planned");
            int jobNameCol = c.getColumnIndex("jop_name");

            int i = 0;
            c.moveToFirst();
            // Walks every row only to log it, which leaves the cursor positioned after the last
            // row.
            while (!c.isAfterLast()) {
                ZLog.i(String.format(
                        Locale.US,
                        "-- Row %d | ID=%d | Job=%s | Start=%s | End=%s | SConf=%b | EConf=%b | Planned=%d",
                        i,
                        c.getInt(idCol),
                        (jobNameCol >= 0 ? c.getString(jobNameCol) : "n/a"),
                        new Date(c.getLong(startCol)),
                        new Date(c.getLong(endCol)),
                        !c.isNull(startConfCol),
                        !c.isNull(endConfCol),
                        c.getInt(plannedCol)
                ));
                c.moveToNext();
                i++;
            }
            // Rewinds to before the first row so that a caller iterating with moveToNext, as
            // getNotConfirmedAssignments does, still sees every row; without this the caller would
            // start past the end and read nothing.
            c.moveToPosition(-1);
        }

        ZLog.i("=== getNotConfirmedAssignmentsCursor END(ok) ===");
        return c;
    }

    /**
     * Overload that passes null for the clock time array.
     */
    public List<ModelScheduleAssignment> getNotConfirmedAssignments(String userID, long fromBegin, long toBegin, long fromEnd, long toEnd,
                                                                    long notPlannedMargin, boolean bStart) {
        return getNotConfirmedAssignments(userID, fromBegin, toBegin, fromEnd, toEnd, notPlannedMargin, bStart, null);
    }

    /**
     * Turns the rows from getNotConfirmedAssignmentsCursor into model objects in start_hour order
     * and closes the cursor. It returns an empty list, never null, when the query fails or finds
     * nothing.
     */
    public List<ModelScheduleAssignment> getNotConfirmedAssignments(String userID, long fromBegin, long toBegin, long fromEnd, long toEnd,
                                                                    long notPlannedMargin, boolean bStart, Long[] klockTime) {
        ZLog.i("getNotConfirmedAssignments for user=" + userID + ", bStart=" + bStart);
        Cursor c = getNotConfirmedAssignmentsCursor(userID, fromBegin, toBegin, fromEnd, toEnd, notPlannedMargin, bStart);
        List<ModelScheduleAssignment> assignments = new ArrayList<>();

        if (c != null) {
            // One worker object is built from the first row and attached to each assignment; the
            // worker columns of later rows are never read.
            ModelWorker worker = null;
            int idxJopId = c.getColumnIndex("jop_id");
            int idxJopName = c.getColumnIndex("jop_name");
            int idxWorkerId = c.getColumnIndex("worker_id");
            int idxWorkerName = c.getColumnIndex("name");
            int idxWorkerFirstName = c.getColumnIndex("first_name");
            int idxWorkerHasImage = c.getColumnIndex("has_image");
            int idxAssignmentId = c.getColumnIndex("_id");
            int idxStart = c.getColumnIndex("start_hour");
            int idxStartConfirmed = c.getColumnIndex("start_confirm");
            int idxEnd = c.getColumnIndex("end_hour");
            int idxEndConfirmed = c.getColumnIndex("end_confirm");
            int idxCanBeModified = c.getColumnIndex("can_be_modified");
            int idxIsPlanned = c.getColumnIndex("is_planned");
            int idxDescription = c.getColumnIndex("description");

            // Starting from position -1, moveToNext visits the first row too, which depends on the
            // cursor method having rewound the cursor.
            while (c.moveToNext()) {
                ModelJop jop;
                ModelScheduleAssignment assignment;

                if (worker == null) {
                    // The empty second argument and the userID in fifth place come from this
                    // method, not from the row.
                    worker = new ModelWorker(
                            c.getInt(idxWorkerId),
                            "",
                            c.getString(idxWorkerName),
                            c.getString(idxWorkerFirstName),
                            userID,
                            c.getInt(idxWorkerHasImage) == 1
                    );
                    ZLog.d("Found worker: " + worker.getFirstName() + " " + worker.getName());
                }

                // Only the job ID and name come from the row; the two remaining fields are set to
                // empty strings.
                jop = new ModelJop(c.getInt(idxJopId), c.getString(idxJopName), "", "");
                // The start and end are converted from stored epoch milliseconds, and the two
                // flags become true only when their column holds exactly 1.
                assignment = new ModelScheduleAssignment(
                        c.getInt(idxAssignmentId),
                        jop,
                        worker,
                        new Date(c.getLong(idxStart)),
                        new Date(c.getLong(idxEnd)),
                        c.getInt(idxCanBeModified) == 1,
                        c.getInt(idxIsPlanned) == 1,
                        c.getString(idxDescription)
                );

                // Confirmation times are optional; a null column leaves the confirmed date unset
                // instead of creating a Date at epoch 0.
                if (!c.isNull(idxStartConfirmed)) {
                    assignment.setConfirmedStartDate(new Date(c.getLong(idxStartConfirmed)));
                }
                if (!c.isNull(idxEndConfirmed)) {
                    assignment.setConfirmedEndDate(new Date(c.getLong(idxEndConfirmed)));
                }

                ZLog.d("Found assignment ID=" + assignment.getId() +
                        ", Jop=" + assignment.getJop() +
                        ", StartTime=" + assignment.getStartDate() +
                        ", EndTime=" + assignment.getEndDate() +
                        ", ConfirmedStart=" + assignment.getConfirmedStartDate() +
                        ", ConfirmedEnd=" + assignment.getConfirmedEndDate() +
                        ", IsPlanned=" + assignment.isPlanned());
                assignments.add(assignment);
            }
        }

        if (c != null) {
            // Closed once all rows are copied, so the returned list holds no reference to the
            // cursor.
            c.close();
        }
        if (assignments.isEmpty()) {
            ZLog.i("getNotConfirmedAssignments returned zero assignments for user=" + userID);
        }
        ZLog.i("getNotConfirmedAssignments returning " + assignments.size() + " assignments");
        return assignments;
    }

    /**
     * Returns the _id of the earliest planned, modifiable assignment whose start is unconfirmed
     * and scheduled after toBegin, or null when none matches.
     */
    public Integer getBeginTooEarlyAssignments(String userID, long toBegin) {
        ZLog.i("getBeginTooEarlyAssignments for user=" + userID + ", toBegin=" + new Date(toBegin));
        // With toBegin=09:00 and unconfirmed starts at 10:00 and 13:00, both rows match, and the
        // ascending start_hour sort makes the 10:00 row's ID the result.
        String selection = "identification LIKE?"
                + " AND " + WHERE_CAN_BE_MODIFIED
                + " AND ((is_planned=1"
                + " AND ("
                + "start_confirm IS NULL AND "
                + "start_hour>?"
                + ")))";
        String[] selectionArguments = new String[]{buildIdentificationLike(userID), String.valueOf(toBegin)};

        ZLog.d("BeginTooEarly query WHERE: " + selection);
        ZLog.d("Args: [userID=%" + userID + "%, toBegin=" + new Date(toBegin) + "]");

        Cursor c = mContext.getContentResolver()
                           .query(ProviderAssignment.CONTENT_URI,
                                  ProviderAssignment.available,
                                  selection,
                                  selectionArguments,
                                  "start_hour");
        Integer result = getFirstIdAndCloseCursor(c);
        ZLog.i("getBeginTooEarlyAssignments result: " + (result != null ? "Found ID=" + result : "None found"));
        return result;
    }

    /**
     * Returns the _id of a planned, modifiable assignment that is already under way at fromBegin,
     * with its start still unconfirmed, or null.
     */
    public Integer getBeginTooLateAssignments(String userID, long fromBegin) {
        ZLog.i("getBeginTooLateAssignments for user=" + userID + ", fromBegin=" + new Date(fromBegin));
        // start_hour before fromBegin and end_hour after it means the scheduled start has passed
        // but the shift has not ended.
        String selection = "identification LIKE?"
                + " AND " + WHERE_CAN_BE_MODIFIED
                + " AND ((is_planned=1"
                + " AND ("
                + "start_confirm IS NULL AND "
                + "start_hour<?"
                + " AND "
                + "end_hour>?"
                + ")))";
        // fromBegin fills both placeholders, once as the upper bound for start_hour and once as
        // the lower bound for end_hour.
        String[] selectionArguments = new String[]{buildIdentificationLike(userID), String.valueOf(fromBegin), String.valueOf(fromBegin)};

        ZLog.d("BeginTooLate query WHERE: " + selection);
        ZLog.d("Args: [userID=%" + userID + "%, fromBegin=" + new Date(fromBegin) + "]");

        // The descending sort picks the latest start: at fromBegin=09:00, rows 06:00–14:00 and
        // 08:00–12:00 both match, and the 08:00 row's ID is returned.
        Cursor c = mContext.getContentResolver()
                           .query(ProviderAssignment.CONTENT_URI,
                                  ProviderAssignment.available,
                                  selection,
                                  selectionArguments,
                                  "start_hour DESC");
        Integer result = getFirstIdAndCloseCursor(c);
        ZLog.i("getBeginTooLateAssignments result: " + (result != null ? "Found ID=" + result : "None found"));
        return result;
    }

    /**
     * Returns the _id of a started but unfinished planned assignment whose scheduled end is still
     * after toEnd, or null.
     */
    public Integer getEndTooEarlyAssignments(String userID, long toEnd) {
        ZLog.i("getEndTooEarlyAssignments for user=" + userID + ", toEnd=" + new Date(toEnd));
        // start_confirm IS NOT NULL limits this lookup to assignments whose arrival was already
        // recorded.
        String selection = "identification LIKE?"
                + " AND " + WHERE_CAN_BE_MODIFIED
                + " AND ((is_planned=1"
                + " AND (end_confirm IS NULL"
                + " AND start_confirm IS NOT NULL"
                + " AND end_hour>?"
                + ")))";
        String[] selectionArguments = new String[]{buildIdentificationLike(userID), String.valueOf(toEnd)};

        ZLog.d("EndTooEarly query WHERE: " + selection);
        ZLog.d("Args: [userID=%" + userID + "%, toEnd=" + new Date(toEnd) + "]");

        // The ascending end_hour sort gives the nearest end: with toEnd=15:00 and ends at 16:00
        // and 18:00, the 16:00 row wins.
        Cursor c = mContext.getContentResolver()
                           .query(ProviderAssignment.CONTENT_URI,
                                  ProviderAssignment.available,
                                  selection,
                                  selectionArguments,
                                  "end_hour");
        Integer result = getFirstIdAndCloseCursor(c);
        ZLog.i("getEndTooEarlyAssignments result: " + (result != null ? "Found ID=" + result : "None found"));
        return result;
    }

    /**
     * Returns the _id of a started but unfinished planned assignment whose scheduled end is
     * already before fromEnd, or null.
     */
    public Integer getEndTooLateAssignments(String userID, long fromEnd) {
        ZLog.i("getEndTooLateAssignments for user=" + userID + ", fromEnd=" + new Date(fromEnd));
        String selection = "identification LIKE?"
                + " AND " + WHERE_CAN_BE_MODIFIED
                + " AND ((is_planned=1"
                + " AND (end_confirm IS NULL"
                + " AND start_confirm IS NOT NULL"
                + " AND end_hour<?"
                + ")))";
        String[] selectionArguments = new String[]{buildIdentificationLike(userID), String.valueOf(fromEnd)};

        ZLog.d("EndTooLate query WHERE: " + selection);
        ZLog.d("Args: [userID=%" + userID + "%, fromEnd=" + new Date(fromEnd) + "]");

        // The descending end_hour sort gives the end that passed most recently: with fromEnd=17:00
        // and ends at 12:00 and 16:00, the 16:00 row wins.
        Cursor c = mContext.getContentResolver()
                           .query(ProviderAssignment.CONTENT_URI,
                                  ProviderAssignment.available,
                                  selection,
                                  selectionArguments,
                                  "end_hour DESC");
        Integer result = getFirstIdAndCloseCursor(c);
        ZLog.i("getEndTooLateAssignments result: " + (result != null ? "Found ID=" + result : "None found"));
        return result;
    }

    /**
     * Reads _id from the first row in whatever order the query chose, returns null for a null or
     * empty cursor, and always closes the cursor, so callers must not use it afterwards.
     */
    private Integer getFirstIdAndCloseCursor(Cursor c) {
        Integer result = null;
        if (c != null && c.getCount() > 0) {
            int idx_id = c.getColumnIndex("_id");
            c.moveToFirst();
            result = c.getInt(idx_id);
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Get the start time of specified assignment ID.
     *
     * @param assignmentID Identifier of the assignment.
     * @return Time in milliseconds when the start of the assignment was scheduled.
     */
    public long getAssignmentStartTime(Integer assignmentID) {
        // A null ID returns 0 without querying. 0 is also the result when no row is found, so
        // callers cannot tell a missing assignment from one scheduled at epoch 0.
        if (assignmentID == null) {
            return 0;
        }

        ZLog.d("getAssignmentStartTime for ID=" + assignmentID);
        long startTime = 0;
        Uri assignment = Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentID));
        String[] projection = {"start_hour"};
        // The row is addressed by the ID appended to the URI, with no selection, and only
        // start_hour is projected.
        Cursor c = mContext.getContentResolver().query(assignment, projection, null, null, null);

        // moveToFirst returns false on an empty cursor, which leads to the warning and a result of
        // 0.
        if (c != null && c.moveToFirst()) {
            int idx_startTime = c.getColumnIndex("start_hour");
            startTime = c.getLong(idx_startTime);
            ZLog.d("Found start time: " + new Date(startTime));
        } else {
            ZLog.w("Assignment ID=" + assignmentID + " not found");
        }

        if (c != null) {
            c.close();
        }
        return startTime;
    }

    /**
     * Get the end time of specified assignment ID.
     *
     * @param assignmentID Identifier of the assignment.
     * @return Time in milliseconds when the end of the assignment was scheduled.
     */
    public long getAssignmentEndTime(Integer assignmentID) {
        // Same as the start lookup: a null ID or a missing row both give 0.
        if (assignmentID == null) {
            return 0;
        }

        ZLog.d("getAssignmentEndTime for ID=" + assignmentID);
        long endTime = 0;
        Uri assignment = Uri.withAppendedPath(ProviderAssignment.CONTENT_URI, String.valueOf(assignmentID));
        String[] projection = {"end_hour"};
        // The row is addressed by the ID in the URI, and only end_hour is projected.
        Cursor c = mContext.getContentResolver().query(assignment, projection, null, null, null);

        if (c != null && c.moveToFirst()) {
            int idx_endTime = c.getColumnIndex("end_hour");
            endTime = c.getLong(idx_endTime);
            ZLog.d("Found end time: " + new Date(endTime));
        } else {
            ZLog.w("Assignment ID=" + assignmentID + " not found");
        }

        if (c != null) {
            c.close();
        }
        return endTime;
    }

    /**
     * Returns the breaks stored for one assignment, ordered by actualBegin, or an empty list when
     * the cursor is null or has no rows.
     */
    public List<ModelScheduleAssignmentBreak> getBreaks(int assignmentId) {
        ZLog.d("getBreaks for assignment ID=" + assignmentId);
        List<ModelScheduleAssignmentBreak> result = new ArrayList<>();
        ModelScheduleAssignmentBreak msab;
        Uri uri;
        // The loop reads columns by position: 0 remote_id, 1 actualBegin, 2 actualEnd, 3 _id.
        // Reordering this array changes which value lands in each constructor argument.
        String[] pro = new String[]{"remote_id",
                "actualBegin",
                "actualEnd",
                "_id"
        };

        // The assignment ID is appended to the break URI and no selection is given, so choosing
        // the rows is left to how the provider handles that URI.
        uri = Uri.withAppendedPath(ProviderAssignmentBreak.CONTENT_URI, String.valueOf(assignmentId));
        Cursor c = mContext.getContentResolver()
                           .query(uri,
                                  pro,
                                  null, null,
                                  "actualBegin");
        // The null check is part of the loop condition, so a null cursor simply yields an empty
        // list.
        while (c != null && c.moveToNext()) {
            // Position 3 (_id) goes first and position 0 (remote_id) second, and a null begin or
            // end stays null, so a break without an end keeps no end date.
            msab = new ModelScheduleAssignmentBreak(
                    c.getInt(3),
                    c.getInt(0),
                    assignmentId,
                    c.isNull(1) ? null : new Date(c.getLong(1)),
                    c.isNull(2) ? null : new Date(c.getLong(2)));
            result.add(msab);
            ZLog.d("Found break ID=" + msab.getId() + ", Begin=" + msab.getActualBegin() + ", End=" + msab.getActualEnd());
        }

        if (c != null) {
            c.close();
        }
        ZLog.d("getBreaks found " + result.size() + " breaks for assignment ID=" + assignmentId);
        return result;
    }

    /**
     * Inserts the model's values with is_saved forced to false, overriding any value that
     * getContentValues put there. The returned URI is only logged, so a null result from insert is
     * not reported to the caller.
     */
    public void addBreak(ModelScheduleAssignmentBreak msab) {
        ZLog.i("addBreak for tms ID=" + msab.getTmsId() + ", Begin=" + msab.getActualBegin() + ", End=" + msab.getActualEnd());
        ContentValues cv = msab.getContentValues();
        cv.put("is_saved", false);
        Uri r = mContext.getContentResolver().insert(ProviderAssignmentBreak.CONTENT_URI, cv);
        ZLog.i("Break added, URI=" + r);
    }

    /**
     * Sends the values through insert on the break content URI, exactly as addBreak does, with
     * is_saved set to false; the returned URI is only logged.
     */
    public void updateBreak(ModelScheduleAssignmentBreak msab) {
        ZLog.i("updateBreak ID=" + msab.getId() + " for tms ID=" + msab.getTmsId() + ", Begin=" + msab.getActualBegin() + ", End=" + msab.getActualEnd());
        ContentValues cv = msab.getContentValues();
        cv.put("is_saved", false);
        Uri r = mContext.getContentResolver().insert(ProviderAssignmentBreak.CONTENT_URI, cv);
        ZLog.i("Break updated, URI=" + r);
    }

    /**
     * Get all assignments for a specific user without time filtering.
     *
     * @param userID The user ID selecting the assignments.
     * @return List of all assignments for the user.
     */
    public List<ModelScheduleAssignment> getUserAssignments(String userID) {
        // Applies no time window and no can_be_modified filter, so locked and unplanned rows are
        // included, in start_hour order.
        ZLog.i("getUserAssignments for user=" + userID);
        String selection = "identification LIKE?";
        String[] selectionArguments = new String[]{buildIdentificationLike(userID)};

        ZLog.d("getUserAssignments query WHERE: " + selection + ", Args: [userID=%" + userID + "%]");

        Cursor c = mContext.getContentResolver()
                           .query(ProviderAssignment.CONTENT_URI,
                                  ProviderAssignment.available,
                                  selection,
                                  selectionArguments,
                                  "start_hour");
        
        // Stays empty when the resolver returns null or no rows; the method never returns null.
        List<ModelScheduleAssignment> assignments = new ArrayList<>();
        
        if (c != null) {
            ZLog.d("Found " + c.getCount() + " assignment records");
            
            // Get column indices
            int idxJopId = c.getColumnIndex("jop_id");
            int idxJopName = c.getColumnIndex("jop_name");
            int idxWorkerId = c.getColumnIndex("worker_id");
            int idxWorkerName = c.getColumnIndex("name");
            int idxWorkerFirstName = c.getColumnIndex("first_name");
            int idxWorkerHasImage = c.getColumnIndex("has_image");
            int idxAssignmentId = c.getColumnIndex("_id");
            int idxStart = c.getColumnIndex("start_hour");
            int idxStartConfirmed = c.getColumnIndex("start_confirm");
            int idxEnd = c.getColumnIndex("end_hour");
            int idxEndConfirmed = c.getColumnIndex("end_confirm");
            int idxCanBeModified = c.getColumnIndex("can_be_modified");
            int idxIsPlanned = c.getColumnIndex("is_planned");
            
            // The same single-worker reuse as in getNotConfirmedAssignments: only the first row's
            // worker columns are read.
            ModelWorker worker = null;
            while (c.moveToNext()) {
                if (worker == null) {
                    worker = new ModelWorker(
                        c.getInt(idxWorkerId),
                        "",
                        c.getString(idxWorkerName),
                        c.getString(idxWorkerFirstName),
                        userID,
                        c.getInt(idxWorkerHasImage) == 1
                    );
                    ZLog.d("Found worker: " + worker.getFirstName() + " " + worker.getName());
                }
                
                ModelJop jop = new ModelJop(
                    c.getInt(idxJopId),
                    c.getString(idxJopName),
                    "",
                    ""
                );
                
                // This constructor form takes no description, and the description column is not
                // read in this method.
                ModelScheduleAssignment assignment = new ModelScheduleAssignment(
                    c.getInt(idxAssignmentId),
                    jop,
                    worker,
                    new Date(c.getLong(idxStart)),
                    new Date(c.getLong(idxEnd)),
                    c.getInt(idxCanBeModified) == 1,
                    c.getInt(idxIsPlanned) == 1
                );
                
                // Set confirmed times if available
                if (!c.isNull(idxStartConfirmed)) {
                    assignment.setConfirmedStartDate(new Date(c.getLong(idxStartConfirmed)));
                }
                if (!c.isNull(idxEndConfirmed)) {
                    assignment.setConfirmedEndDate(new Date(c.getLong(idxEndConfirmed)));
                }
                
                ZLog.d("Found assignment ID=" + assignment.getId() + 
                       ", Jop=" + assignment.getJop().getName() + 
                       ", StartTime=" + assignment.getStartDate() + 
                       ", EndTime=" + assignment.getEndDate() + 
                       ", ConfirmedStart=" + assignment.getConfirmedStartDate() + 
                       ", ConfirmedEnd=" + assignment.getConfirmedEndDate() +
                       ", IsPlanned=" + assignment.isPlanned());
                assignments.add(assignment);
            }
        }
        
        if (c != null) {
            // Closed after copying, so the list does not depend on the cursor.
            c.close();
        }
        ZLog.i("getUserAssignments returning " + assignments.size() + " assignments");
        return assignments;
    }

    /**
     * Wraps the ID in % wildcards, so "42" becomes "%42%" and matches any identification that
     * contains 42 anywhere. A null ID gives "%null%", and % or _ inside the ID also act as
     * wildcards.
     */
    private String buildIdentificationLike(String userID) {
        return "%" + userID + "%";
    }
}
