/*
 * Reports through IEvent.isSuccess whether saving assignments succeeded; the flag is fixed when
 * the event is constructed.
 */
package de.brabevia.android.schedule.updater.net.event;

import de.brabevia.android.schedule.updater.database.events.IEvent;

public class EventAssignmentsSaved implements IEvent {

    private boolean success;

    public EventAssignmentsSaved(boolean success) {
        this.success = success;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }
}
