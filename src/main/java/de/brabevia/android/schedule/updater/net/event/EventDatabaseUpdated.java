/*
 * Reports through IEvent.isSuccess whether a database update succeeded; the flag is set once in
 * the constructor.
 */
package de.brabevia.android.schedule.updater.net.event;

import de.brabevia.android.schedule.updater.database.events.IEvent;

public class EventDatabaseUpdated implements IEvent {

    private boolean success;

    public EventDatabaseUpdated(boolean success) {
        this.success = success;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }
}
