/*
 * Holds one success flag, set once in the constructor and returned unchanged by isSuccess.
 */
package de.brabevia.android.schedule.updater.database.events;

public class EventUserChanged implements IEvent {
    private boolean success;

    public EventUserChanged(boolean success) {
        this.success = success;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }
}
