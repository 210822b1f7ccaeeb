/*
 * Pairs a success flag with an event model; the flag is stored exactly as given and does not
 * depend on whether the event is null.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.checkpoint.models.ModelEvent;

public class EventAddedEvent {

    private boolean success;
    private ModelEvent event;

    public EventAddedEvent(boolean success, ModelEvent event) {
        this.success = success;
        this.event = event;
    }

    public boolean isSuccess() {
        return success;
    }

    public ModelEvent getEvent() {
        return event;
    }
}
