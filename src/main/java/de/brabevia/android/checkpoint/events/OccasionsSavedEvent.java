/*
 * Holds one success flag, set once in the constructor and returned by isSuccess.
 */
package de.brabevia.android.checkpoint.events;

public class OccasionsSavedEvent {

    private boolean success;

    public OccasionsSavedEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
