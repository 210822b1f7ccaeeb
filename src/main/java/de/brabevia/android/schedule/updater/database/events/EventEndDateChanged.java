/*
 * Holds one success flag, set once in the constructor and returned unchanged by isSuccess.
 */
package de.brabevia.android.schedule.updater.database.events;

public class EventEndDateChanged implements IEvent {
    private boolean success;

    public EventEndDateChanged(boolean success) {
        this.success = success;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }
}
