/*
 * Carries a single success flag fixed at construction; no setter changes it.
 */
package de.brabevia.android.checkpoint.events;

public class EventSavedEvent {

    private boolean success;

    public EventSavedEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
