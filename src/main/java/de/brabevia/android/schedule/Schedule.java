/*
 * Holds display strings for one schedule entry: worker, job, scheduled and confirmed times,
 * status, info text and details of the previous and next assignment, plus the end time as a Date
 * and the worker object. Each field but endTime has a getter and a setter, some under differing
 * names. Values pass through unchanged, with no checks or formatting.
 */
package de.brabevia.android.schedule;

import de.brabevia.android.models.ModelWorker;

import java.util.Date;

public class Schedule
{
    private String beginEnd;
    private String workerName;
    private String jopName;
    private String scheduledTime;
    private String description;
    private String confirmedTime;
    private String status;
    /**
     * Kept apart from workerName, so setting one does not change the other.
     */
    private ModelWorker worker;
    private String infotext;
    private String lastAssignment;
    private String nextAssignment;
    /**
     * The only field the constructor leaves unset, so it is null until setNextAssignmentJopName is
     * called.
     */
    private String nextAssignmentJopName;
    private String nextAssignmentScheduleDescription;
    private String nextAssignmentScheduleTime;
    private Date endTime;
    private String currentAssignmentEnd;

    /**
     * Takes twelve arguments, ten of them Strings in a fixed order, so swapping two still
     * compiles. nextAssignmentScheduleTime, nextAssignmentScheduleDescription and
     * currentAssignmentEnd start as empty strings.
     */
    public Schedule(String beginEnd, String workerName, String jopName,
                    String scheduledTime, String description, String confirmedTime, String status
            , ModelWorker worker, String infotext, String lastAssignment, String nextAssignment, Date endTime)
    {
        this.beginEnd = beginEnd;
        this.workerName = workerName;
        this.jopName = jopName;
        this.scheduledTime = scheduledTime;
        this.description = description;
        this.confirmedTime = confirmedTime;
        this.status = status;
        this.worker = worker;
        this.infotext = infotext;
        this.lastAssignment = lastAssignment;
        this.endTime = endTime;
        this.nextAssignment = nextAssignment;
        nextAssignmentScheduleTime = "";
        nextAssignmentScheduleDescription="";
        currentAssignmentEnd="";
    }


    public String getBeginEnd()
    {
        return beginEnd;
    }

    public void setBeginEnd(String beginEnd)
    {
        this.beginEnd = beginEnd;
    }

    public String getWorkerName()
    {
        return workerName;
    }

    public void setWorkerName(String workerName)
    {
        this.workerName = workerName;
    }

    /**
     * getjopName and setjopName keep the lower-case j, and callers must use these exact names.
     */
    public String getjopName()
    {
        return jopName;
    }

    public void setjopName(String jopName)
    {
        this.jopName = jopName;
    }

    public String getScheduledTime()
    {
        return scheduledTime;
    }

    public void setScheduledTime(String scheduledTime)
    {
        this.scheduledTime = scheduledTime;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getConfirmedTime()
    {

        return confirmedTime;
    }

    public void setConfirmedTime(String confirmedTime)
    {
        this.confirmedTime = confirmedTime;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public ModelWorker getWorker()
    {
        return worker;
    }

    public void setWorker(ModelWorker worker)
    {
        this.worker = worker;
    }

    public String getInfotext() { return infotext; }

    /**
     * Sets infotext, which getInfotext reads back.
     */
    public void setInfotetxt(String infotext) { this.infotext = infotext; }

    public String getLastAssignment() { return lastAssignment; }

    public void setLastAssignment(String lastAssignment) { this.lastAssignment = lastAssignment; }

    public String getNextAssignment() { return nextAssignment;}

    public void setNextAssignment(String nextAssignment) { this.nextAssignment = nextAssignment; }

    public String getNextAssignmentJopName() { return nextAssignmentJopName; }

    public void setNextAssignmentJopName(String nextAssignmentJopName) { this.nextAssignmentJopName = nextAssignmentJopName; }

    public String getNextAssignmentScheduleDescription() { return nextAssignmentScheduleDescription; }

    public void setNextAssignmentScheduleDescription(String nextAssignmentScheduleDescription) { this.nextAssignmentScheduleDescription = nextAssignmentScheduleDescription; }

    /**
     * Returns the value set by setNextAssignmentScheduleTime, which starts as an empty string.
     */
    public String getNextAssignmentFollowUp() { return nextAssignmentScheduleTime; }

    public void setNextAssignmentScheduleTime(String nextAssignmentScheduleTime) { this.nextAssignmentScheduleTime = nextAssignmentScheduleTime; }

    /**
     * endTime has no setter and comes only from the constructor, so it is null if null was passed.
     * The stored Date object itself is returned, so changes made to it show here.
     */
    public Date getEndTime(){return endTime;}

    public String getCurrentAssignmentEnd(){return currentAssignmentEnd;}

    /**
     * Starts as an empty string, not null.
     */
    public void setCurrentAssignmentEnd(String s){this.currentAssignmentEnd = s;}



}
