/*
 * Describes an employee's schedule around the present: the last assignment start, the next
 * assignment with its end, name and description, and the end of the assignment running now. It is
 * built from server JSON, from given values, or by getLastNextScheduleFromDb. That method reads
 * the ProviderAssignmentLastNext content provider in three steps: the latest past entry, the
 * earliest future entry, then a walk through back-to-back entries to find where the current
 * assignment ends. getContentValues gives the row form of the same data.
 */
package de.brabevia.android.custom_layout.model;

import android.content.ContentValues;
import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.schedule.database.ProviderAssignmentLastNext;

import java.util.Date;

import org.json.JSONObject;

public class ModelLastNextSchedule {
    private Date lastSchedule;
    private Date nextSchedule;
    private Date nextScheduleEnd;
    private Date currentScheduleEnd;
    private String nextScheduleDescription;
    private String nextScheduleJopName;
    /**
     * tmsId and stfId are set only by the JSON constructor. The other constructors leave them at
     * 0.
     */
    private int tmsId;
    private int stfId;

    public ModelLastNextSchedule(JSONObject jsonObject) {
        tmsId = jsonObject.optInt("tmsId");
        stfId = jsonObject.optInt("stfId");
        // A missing key gives Date(0) for the last and next start. The two end dates below are set
        // only when nonzero and are otherwise null.
        lastSchedule = new Date(jsonObject.optLong("lastAssignment", 0));
        nextSchedule = new Date(jsonObject.optLong("nextAssignment", 0));

        long nextEnd = jsonObject.optLong("nextAssignmentEnd", 0);
        if (nextEnd != 0) {
            nextScheduleEnd = new Date(nextEnd);
        } else {
            nextScheduleEnd = null;
        }

        long currentScheduleEndTime = jsonObject.optLong("currentAssignmentEnd", 0);
        if (currentScheduleEndTime != 0) {
            currentScheduleEnd = new Date(currentScheduleEndTime);
        } else {
            currentScheduleEnd = null;
        }

        nextScheduleDescription = jsonObject.optString("nextAssignmentDescription", "");
        nextScheduleJopName = jsonObject.optString("nextAssignmentJopName", "");
    }

    /**
     * Unlike the JSON constructor, this sets every date to Date(0), never null.
     */
    public ModelLastNextSchedule() {
        lastSchedule = new Date(0);
        nextSchedule = new Date(0);
        nextScheduleEnd = new Date(0);
        currentScheduleEnd = new Date(0);
        nextScheduleDescription = "";
        nextScheduleJopName = "";
    }

    public ModelLastNextSchedule(Date lastScan) {
        this.lastSchedule = lastScan;
        nextSchedule = new Date(0);
        nextScheduleEnd = new Date(0);
        currentScheduleEnd = new Date(0);
        nextScheduleDescription = "";
        nextScheduleJopName = "";
    }

    public ModelLastNextSchedule(Date nextScan, Date nextScanEnd, String nextScheduledJobName, String nextScheduledJobDes) {
        this.lastSchedule = new Date(0);
        this.nextSchedule = nextScan;
        this.nextScheduleEnd = nextScanEnd;
        this.currentScheduleEnd = new Date(0);
        this.nextScheduleDescription = nextScheduledJobDes;
        this.nextScheduleJopName = nextScheduledJobName;
    }

    public Date getLastSchedule() {
        return lastSchedule;
    }

    public Date getNextSchedule() {
        return nextSchedule;
    }

    public Date getNextScheduleEnd() {
        return nextScheduleEnd;
    }

    public String getNextScheduleJopName() {
        return nextScheduleJopName;
    }

    public String getNextScheduleDescription() {
        return nextScheduleDescription;
    }

    public Date getCurrentScheduleEnd() {
        return currentScheduleEnd;
    }

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues(8);

        contentValues.put("tms_id", tmsId);
        contentValues.put("stf_id", stfId);
        // A null date is stored as SQL NULL, not 0.
        contentValues.put("last_schedule", lastSchedule == null ? null : lastSchedule.getTime());
        contentValues.put("next_schedule", nextSchedule == null ? null : nextSchedule.getTime());
        contentValues.put("next_schedule_end", nextScheduleEnd == null ? null : nextScheduleEnd.getTime());
        contentValues.put("current_schedule_end", currentScheduleEnd == null ? null : currentScheduleEnd.getTime());
        contentValues.put("next_schedule_jopname", nextScheduleJopName);
        contentValues.put("next_schedule_decription", nextScheduleDescription);

        return contentValues;
    }

    public static ModelLastNextSchedule getLastNextScheduleFromDb(int employeeId, int tmsId, long now) {
        ModelLastNextSchedule scanInfo = null;
        // The selection args are, in order, stf_id, the time cutoff and tms_id. The cutoff is the
        // current clock time, not the now parameter, and the given tmsId is excluded from both of
        // the first two queries.
        String[] projections = new String[]{String.valueOf(employeeId), String.valueOf(new Date().getTime()), String.valueOf(tmsId)};

        // Fetch lastScan
        Cursor cursor = BrabeviaApplication.getContext().getContentResolver().query(ProviderAssignmentLastNext.CONTENT_URI,
                ProviderAssignmentLastNext.available, "stf_id =?" +
                        " AND last_schedule<?" +
                        " AND tms_id<>?",
                projections,
                "last_schedule DESC");

        int lastScheduleColumnIndex = cursor.getColumnIndex("last_schedule");

        // Rows are sorted newest first, so the first row is the latest start before the cutoff.
        // Only its last_schedule value is used.
        if (cursor.moveToFirst()) {
            scanInfo = new ModelLastNextSchedule(new Date(cursor.getLong(lastScheduleColumnIndex)));
        }

        cursor.close();

        // fetch nextScan
        cursor = BrabeviaApplication.getContext().getContentResolver().query(ProviderAssignmentLastNext.CONTENT_URI,
                ProviderAssignmentLastNext.available, "stf_id =?" +
                        " AND next_schedule>?" +
                        " AND tms_id<>?",
                projections,
                "next_schedule ASC");

        int nextScheduleColumnIndex = cursor.getColumnIndex("next_schedule");
        int nextScheduleJopNameColumnIndex = cursor.getColumnIndex("next_schedule_jopname");
        int nextScheduleEndColumnIndex = cursor.getColumnIndex("next_schedule_end");
        int nextScheduleDecriptionColumnIndex = cursor.getColumnIndex("next_schedule_decription");


        // Rows are sorted ascending, so the first row is the soonest upcoming entry.
        if (cursor.moveToFirst()) {
            if (scanInfo == null) {
                // No last schedule found
                scanInfo = new ModelLastNextSchedule(new Date(cursor.getLong(nextScheduleColumnIndex)), new Date(cursor.getLong(nextScheduleEndColumnIndex)), cursor.getString(nextScheduleJopNameColumnIndex), cursor.getString(nextScheduleDecriptionColumnIndex));
            } else {
                // Last schedule found. Add the next schedule data to it

                long nextSchedule = cursor.getLong(nextScheduleColumnIndex);
                long nextScanEnd = cursor.getLong(nextScheduleEndColumnIndex);
                String jopName = cursor.getString(nextScheduleJopNameColumnIndex);
                String decription = cursor.getString(nextScheduleDecriptionColumnIndex);

                scanInfo.nextSchedule = new Date(nextSchedule);
                scanInfo.nextScheduleEnd = new Date(nextScanEnd);
                scanInfo.nextScheduleJopName = jopName;
                scanInfo.nextScheduleDescription = decription;
            }
        }

        cursor.close();

        // If schedule info exists and the initial currentScheduleEnd is greater than 0
        if (scanInfo != null && now > 0) {
            boolean searchEnd = true;
            // The walk starts at now. Each pass looks for an entry that starts exactly at the end
            // point reached so far.
            long netxLoop = now;

            // Follow directly adjoining assignments to find the end of the current one
            while (searchEnd) {
                // This lookup matches on the employee and start time only. It does not exclude
                // tmsId.
                String[] projections2 = new String[]{String.valueOf(employeeId), String.valueOf(netxLoop)};
                cursor = BrabeviaApplication.getContext().getContentResolver().query(ProviderAssignmentLastNext.CONTENT_URI,
                        ProviderAssignmentLastNext.available, "stf_id =?" +
                                " AND next_schedule=?",
                        projections2,
                        null);

                int nextScheduleEndColumnIndex2 = cursor.getColumnIndex("next_schedule_end");
                // The end must be later than the start point, so each pass moves forward and the
                // loop ends. Example: with now=1000, rows 1000→2000 and 2000→3000, and none
                // starting at 3000, the end becomes 2000, then 3000, then the loop stops at 3000.
                if (cursor.moveToFirst() && cursor.getLong(nextScheduleEndColumnIndex2) > netxLoop) {
                    scanInfo.currentScheduleEnd = new Date(cursor.getLong(nextScheduleEndColumnIndex2));

                } else {
                    // With no continuing entry, the current assignment ends at the last point
                    // reached. That is now itself if the first lookup finds nothing.
                    scanInfo.currentScheduleEnd = new Date(netxLoop);
                    searchEnd = false;
                }

                netxLoop = scanInfo.getCurrentScheduleEnd().getTime();
                cursor.close();
            }
        }

        // If nothing was found, this returns an empty object whose current end is now. If now is 0
        // or less, the method returns null when nothing was found, and otherwise leaves
        // currentScheduleEnd at the constructor's Date(0).
        if (scanInfo == null && now > 0) {
            scanInfo = new ModelLastNextSchedule();
            scanInfo.currentScheduleEnd = new Date(now);
        }

        return scanInfo;
    }
}
