/*
 * Carries the result of creating a schedule assignment. The success constructor stores the
 * assignment and identification with error -1. The error constructor stores only the code, so the
 * assignment and identification stay null until setIdentification is called.
 */
package de.brabevia.android.schedule.updater.net.event;

import de.brabevia.android.models.ModelScheduleAssignment;

public class EventAssignmentCreated {
    private ModelScheduleAssignment assignment;
    private int error;
    private String identification;

    public EventAssignmentCreated(ModelScheduleAssignment assignment, String identification) {
        this.assignment = assignment;
        this.error = -1;
        this.identification = identification;
    }

    public EventAssignmentCreated(int error) {
        this.error = error;
    }

    public ModelScheduleAssignment getAssignment() {
        return assignment;
    }

    public int getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == -1;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }
}
