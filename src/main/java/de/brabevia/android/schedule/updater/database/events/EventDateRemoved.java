/*
 * Holds one success flag, set once in the constructor and returned unchanged by isSuccess.
 */
package de.brabevia.android.schedule.updater.database.events;

public class EventDateRemoved implements IEvent {

    public EventDateRemoved(boolean success) {
        this.success = success;
    }

    private boolean success;

    @Override
    public boolean isSuccess() {
        return success;
    }
}
