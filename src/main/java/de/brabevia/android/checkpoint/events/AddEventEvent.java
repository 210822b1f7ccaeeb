/*
 * Wraps a single extended event model set at construction; getEvent hands back that same
 * reference, and no setter replaces it.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.custom_layout.model.ModelExtendedEvent;

public class AddEventEvent {

    private ModelExtendedEvent event;

    public AddEventEvent(ModelExtendedEvent event) {
        this.event = event;
    }

    public ModelExtendedEvent getEvent() {
        return event;
    }
}
